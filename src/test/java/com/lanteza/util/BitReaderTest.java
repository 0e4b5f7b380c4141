/*
 * Checks that the bit readers read most significant bit first across byte boundaries and honour an
 * offset and length, and that BitWriter output reads back through BitReaderFast.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class BitReaderTest
{
	@Test
	public void readsBitsAcrossByteEdges()
	{
		BitReader reader = new BitReader(new byte[]{(byte)0xAB, (byte)0xCD, (byte)0xEF});
		assertEquals(24, reader.remaining());
		// The bits are 10101011 11001101 11101111: 101 is 5, the next seven bits 0101111 are 0x2F,
		// and bit 10 is 0.
		assertEquals(0x5, reader.getInt(3));
		assertEquals(0x2F, reader.getInt(7));
		assertEquals(0, reader.getBit());
		assertEquals(11, reader.count());
		reader.skip(5);
		// After skipping bits 11 to 15, the top bits of 0xEF are 11, which reads as -1 when
		// signed; 6 bits remain.
		assertEquals(-1, reader.getIntSigned(2));
		assertEquals(6, reader.remaining());
	}

	@Test
	public void readsFromAnOffsetAndLength()
	{
		BitReader reader = new BitReader(new byte[]{0x00, (byte)0xF0, 0x0F}, 1, 1);
		assertEquals(8, reader.remaining());
		assertEquals(0xF, reader.getInt(4));
		assertEquals(0, reader.getInt(4));
		assertEquals(0, reader.remaining());
	}

	@Test
	public void writtenBitsReadBack()
	{
		byte[] buf = new byte[2];
		BitWriter writer = new BitWriter(buf);
		writer.putInt(5, 0x13);
		writer.putInt(4, 0x9);
		writer.putInt(7, 0x55);

		BitReaderFast reader = new BitReaderFast(buf, 0, buf.length);
		// peekInt does not advance, so the same 5 bits are read again.
		assertEquals(0x13, reader.peekInt(5));
		assertEquals(0x13, reader.getInt(5));
		assertEquals(0x9, reader.getInt(4));
		assertEquals(0x55, reader.getInt(7));
		assertEquals(0, reader.remaining());
	}
}
