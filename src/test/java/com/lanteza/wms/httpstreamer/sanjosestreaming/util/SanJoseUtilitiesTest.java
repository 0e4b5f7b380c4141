/*
 * Checks two San Jose helpers. SanJoseUtilities must turn a held AMF packet into one complete FLV
 * tag. SanJoseRandomAccessBuffer must grow past its initial capacity and write each box's size
 * back at the box's start.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import org.junit.jupiter.api.Test;

class SanJoseUtilitiesTest
{
	@Test
	void packetBecomesOneFlvTagWithExtendedTimestampAndTagSize()
	{
		byte[] body = {0x17, 1, 0, 0, 0, 9, 9};
		AMFPacket packet = new AMFPacket(9, 0, body.length);
		packet.addData(body, 0, body.length);
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, 7, false, 0x12345678L);

		byte[] tag = SanJoseUtilities.holderToRTMPBlock(holder);

		assertEquals(11 + body.length + 4, tag.length);
		// The tag header holds type 9 and the 3-byte body size 7. Next come the low 24 bits of the
		// timestamp 0x12345678 (0x34 0x56 0x78) and then its top byte 0x12 as the extended byte,
		// followed by a zero 3-byte stream id.
		assertArrayEquals(new byte[] {9, 0, 0, 7, 0x34, 0x56, 0x78, 0x12, 0, 0, 0}, java.util.Arrays.copyOf(tag, 11));
		assertEquals(0x17, tag[11]);
		// The trailing previous-tag size covers header plus body: 11 + 7 = 18, small enough to
		// compare as one signed byte.
		assertEquals(11 + body.length, tag[tag.length - 1]);
		// A holder without a packet yields no tag at all.
		assertNull(SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(null, 9, 7, false, 0)));
		// Three characters give 4, one more than the string length.
		assertEquals(4, SanJoseUtilities.getABSTStringLength("abc"));
	}

	@Test
	void boxSizeIsWrittenAtTheBoxStartAndBufferGrows()
	{
		// A capacity of only 4 bytes forces the buffer to grow several times before the 25 bytes
		// are written.
		SanJoseRandomAccessBuffer out = new SanJoseRandomAccessBuffer(4);
		long outer = out.getFilePointer();
		out.write(new byte[4]);
		out.write("abst".getBytes());
		long inner = out.getFilePointer();
		out.write(new byte[4]);
		// Only the first 12 of the 20 bytes are copied.
		out.write(new byte[20], 0, 12);
		out.write(7);
		// The inner box starts at 8, so its size is 25 - 8 = 17, written at bytes 8 to 11; the
		// outer box's size, 25, lands at bytes 0 to 3.
		out.writeAtomSize(inner);
		out.writeAtomSize(outer);
		out.close();

		byte[] bytes = out.toArray();
		assertEquals(25, bytes.length);
		assertArrayEquals(new byte[] {0, 0, 0, 25}, java.util.Arrays.copyOf(bytes, 4));
		assertArrayEquals(new byte[] {0, 0, 0, 17}, java.util.Arrays.copyOfRange(bytes, 8, 12));
		assertEquals(7, bytes[24]);
	}
}
