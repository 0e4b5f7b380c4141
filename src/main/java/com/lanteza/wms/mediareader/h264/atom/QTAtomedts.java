/*
 * Atom subclass with no fields of its own; the copy constructor takes the type, offset, size and
 * header size of another atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{

	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomedts(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}
