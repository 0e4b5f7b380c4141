/*
 * Reads bit fields most significant bit first from a window of a byte array, keeping a bit cursor
 * that only moves forward.
 */
package com.lanteza.util;

public class BitReader
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int length = 0;
	protected int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	public int getBit()
	{
		// bitPos 10 reads byte offset+1 shifted right by 5, its third bit from the top; nothing
		// checks length, so callers rely on remaining().
		int value = (buffer[offset + (bitPos >> 3)] >> (7 - (bitPos & 0x07))) & 0x01;
		bitPos++;
		return value;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Two's complement: with bits 4, 0b1110 is 14 and its sign bit is set, so 14 - 16 gives
		// -2.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return (length << 3) - bitPos;
	}

	public int count()
	{
		return bitPos;
	}
}
