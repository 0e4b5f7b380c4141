/*
 * Checks the RTMP chunk writers with a chunk size of 4 on chunk stream 5. The first message gets a
 * full header, and later messages get shorter fmt 1 headers.
 */
package com.lanteza.wms.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

public class StreamUtilsTest
{
	@Test
	public void writesRTMPChunksWithFullThenDeltaHeaders()
	{
		AMFObj amfObj = new AMFObj(5, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

		// The 12-byte header is 0x05 (fmt 0, stream 5), timestamp 1000 = 00 03 E8, length 10, type
		// 9 and stream id 1 in little-endian. After it, 0xC5 opens each later chunk, for 12 + 4 +
		// 1 + 4 + 1 + 2 = 24 bytes.
		int written = StreamUtils.directOutput(data, new int[] { 9, data.length, 1000 }, true, 1, out, amfObj, new byte[4], 4);
		assertEquals(24, written);
		assertArrayEquals(new byte[] { 0x05, 0, 0x03, (byte) 0xE8, 0, 0, 10, 9, 1, 0, 0, 0, 1, 2, 3, 4, (byte) 0xC5, 5, 6, 7, 8, (byte) 0xC5, 9, 10 }, out.toByteArray());

		out.reset();
		StreamUtils.directOutput(new byte[] { 11, 12 }, new int[] { 9, 2, 0 }, false, 1, out, amfObj, new byte[4], 4);
		// 0x45 is fmt 1 on stream 5: a timestamp field, length 2 and type 9, with no stream id.
		assertArrayEquals(new byte[] { 0x45, 0, 0, 0, 0, 0, 2, 9, 11, 12 }, out.toByteArray());

		out.reset();
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.setSrc(1);
		StreamUtils.packetOutput(out, stream, new AMFPacket(9, 1, 0), 1040, amfObj, new byte[4], 4, false);
		// The packet has no body, so only the fmt 1 header is written, with a timestamp field of
		// 40 and a length of 0.
		assertArrayEquals(new byte[] { 0x45, 0, 0, 40, 0, 0, 0, 9 }, out.toByteArray());
	}
}
