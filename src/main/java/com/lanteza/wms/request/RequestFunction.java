package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;

/**
 * Accumulates the bytes of one incoming message until they reach the expected size, then parses
 * them on demand as an AMF list. setSize must hold the full length. isPartial compares it with the
 * bytes received, and getMessage returns null until the message is complete, then caches the
 * parse.
 */
public class RequestFunction
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public void addData(byte[] buf, int offset, int len)
	{
		data.write(buf, offset, len);
		// Drops the cached parse so a later getMessage sees the appended bytes.
		message = null;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}

	public boolean isPartial()
	{
		return data.size() < size;
	}

	public AMFDataList getMessage()
	{
		if (message == null && !isPartial())
		{
			byte[] bytes = getData();
			// For types 17 and 15, a leading 0 byte is skipped before parsing. Other types parse
			// from byte 0.
			int offset = (type == 17 || type == 15) && bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
			message = new AMFDataList(bytes, offset, bytes.length - offset);
		}
		return message;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
