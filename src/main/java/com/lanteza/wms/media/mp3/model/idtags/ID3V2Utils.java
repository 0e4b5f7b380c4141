/*
 * Converts between ints and ID3v2 sync-safe integers, which use only the low 7 bits of each byte
 * so no byte has its top bit set.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2Utils
{
	/*
	 * ID3v2 sync safe integer: 7 bits in each byte, most significant byte first
	 */
	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int len)
	{
		// Fills from the last byte backwards, 7 bits per byte; bits beyond 7*len are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
