/*
 * Holds one sample's place in the media file: type, sample number, file offset, byte size and
 * description. After a read-ahead pass it also holds the shared byte buffer, this sample's start
 * offset inside it, and whether that start lies at or past the read-ahead trigger.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;

	public int boffset = -1;
	public boolean isAfterTrigger = false;
	/**
	 * Set by the read-ahead run to the request's single buffer, so many packets point at one array
	 * and boffset picks out this packet's slice.
	 */
	public byte[] buffer = null;
	
	public H264ReadAheadPacket(){}
	
	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}

	public String toString()
	{
		return String.format(JSON.insert("", 245 / 52), sample, type, size, foffset, boffset, desc, isAfterTrigger);
	}

	/**
	 * Copies every field but shares the buffer array rather than copying it. A caller that needs
	 * different bytes must assign a new buffer on the clone, as the data path in the read-ahead
	 * request does.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket();
		packet.type = type;
		packet.sample = sample;
		packet.foffset = foffset;
		packet.size = size;
		packet.desc = desc;
		packet.boffset = boffset;
		packet.isAfterTrigger = isAfterTrigger;
		packet.buffer = buffer;
		
		return packet;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}
}
