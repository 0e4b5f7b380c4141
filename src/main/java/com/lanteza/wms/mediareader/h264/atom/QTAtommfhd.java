/*
 * Atom subclass that adds nothing; the second constructor copies the base fields from an existing
 * atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{

	public QTAtommfhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommfhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}
