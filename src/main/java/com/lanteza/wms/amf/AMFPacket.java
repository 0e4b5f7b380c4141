/*
 * Holds one packet: type, source, declared size, a byte array filled up to dataLevel, two
 * timecodes and a sequence number. Callers append with addData until getMissing reaches zero, or
 * place bytes at a given position with addDataEx. The data array is created at the declared size
 * on first use.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	private int dataLevel = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	@Override
	public AMFPacket clone()
	{
		return clone(false);
	}

	/**
	 * With copyData false the clone shares the same data array, so writes through either packet
	 * show in both; true copies the array when there is one.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.data = copyData && data != null ? data.clone() : data;
		packet.dataLevel = dataLevel;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	/**
	 * Copies at most the missing bytes and returns how many were taken, e.g. size 10, level 7, len
	 * 5 copies 3 and returns 3; a full packet copies nothing and returns 0.
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		if (data == null)
			data = new byte[size];
		int count = Math.min(len, size - dataLevel);
		if (count > 0)
		{
			System.arraycopy(buf, offset, data, dataLevel, count);
			dataLevel += count;
		}
		return count;
	}

	public int addDataEx(byte[] buf, int offset, int dataPos, int len)
	{
		if (data == null)
			data = new byte[size];
		if (buf != null && len > 0)
			System.arraycopy(buf, offset, data, dataPos, len);
		// The level becomes dataPos plus len even when buf is null or len is 0, so this can move
		// the fill mark without copying.
		dataLevel = dataPos + len;
		return len;
	}

	public int getMissing()
	{
		return size - dataLevel;
	}

	/**
	 * Only shrinks; the data array keeps its length and the level is clamped to the new size.
	 */
	public void truncatePacket(int size)
	{
		if (size < this.size)
		{
			this.size = size;
			if (dataLevel > size)
				dataLevel = size;
		}
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		byte[] buf = new byte[dataBuffer.remaining()];
		// duplicate() reads the remaining bytes without moving the source buffer's position.
		dataBuffer.duplicate().get(buf);
		setDataBuffer(buf);
	}

	public void setDataBuffer(byte[] dataBuffer)
	{
		this.data = dataBuffer;
		this.size = dataBuffer.length;
		this.dataLevel = dataBuffer.length;
	}

	public int getFirstByte()
	{
		return size > 0 && data != null ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return size > 1 && data != null ? data[1] & 0xff : 0;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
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

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	@Override
	public String toString()
	{
		return "type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode;
	}
}
