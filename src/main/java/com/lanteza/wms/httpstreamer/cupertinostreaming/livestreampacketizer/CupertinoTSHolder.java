/*
 * Points at one media frame inside a shared byte block and carries its type, codec, key flag,
 * duration and two timecodes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	/**
	 * The block is shared, not copied: offset and len select this frame's bytes.
	 */
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private int dataLen = 0;
	/**
	 * Duration and the key flag start at 0 and false, and only their setters change them.
	 */
	private int duration = 0;
	private boolean key = false;
	private long timecode = 0;
	private long timecode90 = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		// dataLen starts equal to len and can later be changed independently of it.
		this.dataLen = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
}
