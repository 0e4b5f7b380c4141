/*
 * Bit reader that takes up to a whole byte per step instead of one bit at a time, and can peek
 * without moving the cursor.
 */
package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private int bitPos = 0;

	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	public int peekInt(int bits)
	{
		long value = 0;
		int pos = bitPos;
		int left = bits;
		while (left > 0)
		{
			int bytePos = offset + (pos >> 3);
			int bitInByte = pos & 0x07;
			// Takes the rest of the current byte or what is still needed, whichever is smaller: at
			// bitPos 6 reading 4 bits, 2 come from the low end of one byte and 2 from the top of
			// the next.
			int take = Math.min(8 - bitInByte, left);
			// Bytes past the window read as zero, so reading near the end pads with zero bits.
			int b = bytePos < offset + length ? (buffer[bytePos] & 0xff) : 0;
			value = (value << take) | ((b >> (8 - bitInByte - take)) & ((1 << take) - 1));
			pos += take;
			left -= take;
		}
		return (int)value;
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		bitPos += bits;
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
}
