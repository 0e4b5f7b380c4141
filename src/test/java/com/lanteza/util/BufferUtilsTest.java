/*
 * Checks byte-order conversion, hex encoding, and the widening of a 32-bit counter that wraps.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class BufferUtilsTest
{
	@Test
	public void byteOrderFollowsTheEndianFlag()
	{
		byte[] b = new byte[]{0x01, 0x02, 0x03, 0x04};
		assertEquals(0x01020304, BufferUtils.byteArrayToInt(b));
		// The true flag reads the bytes least significant first.
		assertEquals(0x04030201, BufferUtils.byteArrayToInt(b, 0, 4, true));
		// Offset 1 and length 3 read only 02 03 04.
		assertEquals(0x020304, BufferUtils.byteArrayToInt(b, 1, 3));

		byte[] out = new byte[4];
		BufferUtils.intToByteArray(0x0A0B, out, 1, 2, true);
		// 0x0A0B is written little-endian into indexes 1 and 2; the other bytes stay zero.
		assertArrayEquals(new byte[]{0, 0x0B, 0x0A, 0}, out);
		assertEquals(-2L, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(-2L)));
	}

	@Test
	public void hexStringsRoundTrip()
	{
		byte[] b = new byte[]{0x00, (byte)0xFF, 0x7A};
		assertEquals("00ff7a", BufferUtils.encodeHexString(b));
		assertArrayEquals(b, BufferUtils.decodeHexString("00FF7A"));
	}

	@Test
	public void rolloverLongExtendsWrappedTimestamps()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xFFFFFFF0L);
		// A drop from near the top to 0x10 counts as a wrap, adding 2^32.
		timestamp.set(0x10L);
		assertEquals(0x100000010L, timestamp.get());
		timestamp.set(0xFFFFFFFFL);
		// A step back across the edge undoes that wrap, so the extra 2^32 is removed again.
		assertEquals(0xFFFFFFFFL, timestamp.get());
	}
}
