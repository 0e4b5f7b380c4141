/*
 * User data atom holding a payt type (default -1) and string, a name, and hinf byte arrays keyed
 * by hint type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private int paytType = -1;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Adding the same hint type again replaces the earlier array; getHinfData returns null for a
	 * type never added.
	 */
	public void addHinfData(String hintType, byte[] hintData)
	{
		hinfData.put(hintType, hintData);
	}

	public byte[] getHinfData(String hintType)
	{
		return hinfData.get(hintType);
	}
}
