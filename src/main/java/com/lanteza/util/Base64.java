/*
 * Base64 helpers built on java.util.Base64.
 */
package com.lanteza.util;

import java.util.Arrays;

public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	public static String replace(int key, String str)
	{
		return JSON.insert(str, key);
	}

	public static String encodeBytes(byte[] data)
	{
		return encodeBytes(data, 0, data.length, 0);
	}

	public static String encodeBytes(byte[] data, int options)
	{
		return encodeBytes(data, 0, data.length, options);
	}

	public static String encodeBytes(byte[] data, int offset, int len, int options)
	{
		// With DONT_BREAK_LINES set the output is one unbroken line; otherwise lines of 76
		// characters are separated by a bare newline.
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(76, new byte[]{'\n'});
		// Only offset to offset+len is encoded, copied out first.
		return encoder.encodeToString(Arrays.copyOfRange(data, offset, offset + len));
	}

	public static byte[] decode(String str)
	{
		// The MIME decoder skips characters outside the Base64 alphabet, so line breaks from
		// encodeBytes decode cleanly.
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
