/*
 * Converts between integers and byte arrays in either byte order, and between bytes and hex or
 * byte-per-char strings. Every integer conversion funnels through byteArrayToLong or
 * longToByteArray, with the int and short forms narrowing or widening around them; big-endian is
 * the default. Offsets and lengths are not checked, so out-of-range values end in
 * ArrayIndexOutOfBoundsException.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public class BufferUtils
{
	/**
	 * Lower-case letters followed by digits.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean littleEndian)
	{
		// Fewer than 4 bytes aren't sign-extended: {0xFF, 0xFF} with len 2 gives 65535, while
		// byteArrayToShort gives -1 through its short cast.
		return (int)byteArrayToLong(b, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] b, int offset)
	{
		return byteArrayToShort(b, offset, 2);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Little-endian starts from the last byte: {0x01, 0x02} gives 0x0102 = 258 big-endian
			// and 0x0201 = 513 little-endian.
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			value = (value << 8) | (b[index] & 0xff);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		intToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, b, offset, len, littleEndian);
	}

	/**
	 * The short is widened with its sign, so -1 with len 4 writes four 0xFF bytes.
	 */
	public static void intToByteArray(short value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// The lowest byte goes to the last index for big-endian or the first for
			// little-endian; the shift keeps the sign, so a negative value written into more than
			// 8 bytes fills the extra with 0xFF.
			int index = littleEndian ? offset + i : offset + len - 1 - i;
			b[index] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++)
			sb.append((char)(b[offset + i] & 0xff));
		return sb.toString();
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int v = b[offset + i] & 0xff;
			out[i * 2] = HEXCHARS[v >> 4];
			out[i * 2 + 1] = HEXCHARS[v & 0x0f];
		}
		return new String(out);
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd trailing character is dropped, since only whole pairs are read.
		int len = str.length() / 2;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return b;
	}

	public static int getUnsignedShort(ByteBuffer bb)
	{
		// Reads two bytes, moves the buffer position by 2 and drops the sign, giving 0 to 65535.
		return bb.getShort() & 0xffff;
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Null on either side gives false; an empty prefix matches any non-null data.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}
}
