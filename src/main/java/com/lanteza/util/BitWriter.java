/*
 * Writes bit fields most significant bit first into a caller's array.
 */
package com.lanteza.util;

public class BitWriter
{
	private byte[] buffer = null;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int shift = 7 - (bitPos & 0x07);
			// Each bit is set or cleared, so old contents are overwritten and the array need not
			// start zeroed.
			if (((value >> i) & 0x01) != 0)
				buffer[index] |= (byte)(1 << shift);
			else
				buffer[index] &= (byte)~(1 << shift);
			bitPos++;
		}
	}
}
