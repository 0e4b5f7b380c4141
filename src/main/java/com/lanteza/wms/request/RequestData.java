package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Carries a received buffer with two sizes and a lost-packet list. Fields are public and also
 * exposed through getters, and the constructor only stores the references it is given.
 */
public class RequestData
{
	public ByteBuffer buffer = null;
	public int size = 0;
	public int size2 = 0;
	public List lostPackets = null;

	public RequestData(ByteBuffer buffer, int size, int size2, List lostPackets)
	{
		this.buffer = buffer;
		this.size = size;
		this.size2 = size2;
		this.lostPackets = lostPackets;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getSize()
	{
		return size;
	}

	public int getSize2()
	{
		return size2;
	}

	public List getLostPackets()
	{
		return lostPackets;
	}
}
