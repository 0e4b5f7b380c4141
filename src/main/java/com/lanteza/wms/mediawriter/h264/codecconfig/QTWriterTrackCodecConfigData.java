/*
 * Codec config for a data track's sample entry that also keeps a list of data type strings. parse
 * accepts only the 16-byte entry header. Two configs are equal when they have the same data types
 * in the same order and the base class also finds them equal.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public QTWriterTrackCodecConfigData()
	{
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/*
	 * a data sample entry is only its header (size, type, reserved, data reference index)
	 */
	@Override
	public int parse(byte[] data)
	{
		// Returns 0 for a buffer under 16 bytes, or one whose size field in its first four bytes
		// is larger than the buffer; otherwise it reports 16 bytes consumed.
		if (data.length < 16 || BufferUtils.byteArrayToInt(data, 0, 4) > data.length)
			return 0;
		return 16;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigData))
			return false;
		return dataTypes.equals(((QTWriterTrackCodecConfigData)obj).dataTypes) && super.equals(obj);
	}
}
