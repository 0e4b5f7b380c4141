/*
 * Ties a DVR time to the packet timecode and UTC timecode it came from, with an optional name, and
 * packs it into bytes and back. serialize and deserialize must agree on one big-endian layout:
 * three longs, an int length, then the name's UTF-8 bytes.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * Defaults to -1, unlike the other two times, which default to 0.
	 */
	public long utcTimecode = -1;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	 * Three 8-byte longs plus a 4-byte length field plus the name's UTF-8 length; a null name
	 * gives 28 bytes and the name "abc" gives 31.
	 */
	public int getSerializeSize()
	{
		return 8 + 8 + 8 + 4 + (name == null ? 0 : getNameBytes().length);
	}

	private final byte[] getNameBytes()
	{
		return name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public void serialize(byte[] buffer, int offset)
	{
		// The buffer must hold getSerializeSize bytes from offset, or ByteBuffer throws
		// BufferOverflowException.
		ByteBuffer bbuf = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
		bbuf.putLong(dvrTime);
		bbuf.putLong(packetTimecode);
		bbuf.putLong(utcTimecode);
		if (name == null)
		{
			// A length of -1 marks a null name, so deserialize can tell it apart from an empty
			// one.
			bbuf.putInt(-1);
		}
		else
		{
			byte[] nameBytes = getNameBytes();
			bbuf.putInt(nameBytes.length);
			bbuf.put(nameBytes);
		}
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		ByteBuffer bbuf = ByteBuffer.wrap(buffer, offset, len);
		dvrTime = bbuf.getLong();
		packetTimecode = bbuf.getLong();
		utcTimecode = bbuf.getLong();
		int nameLen = bbuf.getInt();
		name = null;
		// A zero length restores an empty string; only a negative length restores null.
		if (nameLen >= 0)
		{
			byte[] nameBytes = new byte[nameLen];
			bbuf.get(nameBytes);
			name = new String(nameBytes, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	@Override
	public String toString()
	{
		return "dvrTime=" + dvrTime + " packetTimecode=" + packetTimecode + " utcTimecode=" + utcTimecode + " name=" + name;
	}
}
