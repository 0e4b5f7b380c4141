/*
 * Holds the state shared while reading one AMF stream. This is the current encoding, separate AMF0
 * and AMF3 object tables chosen by that encoding, string and traits tables, and a one-slot
 * hand-off for a header that was already read.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private boolean intDataSet = false;
	private int intData = 0;

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			objects.add(obj);
		else
			objects3.add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> list = isAMF0() ? objects : objects3;
		// An index past the end gives null, whereas getString and getTraits throw for a bad index.
		return index < list.size() ? list.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return strings.get(index);
	}

	public void addTraits(Object[] trait)
	{
		traits.add(trait);
	}

	public Object[] getTraits(int index)
	{
		return traits.get(index);
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * Returns the last stored value even when none is pending, so it must follow a setIntData.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}
}
