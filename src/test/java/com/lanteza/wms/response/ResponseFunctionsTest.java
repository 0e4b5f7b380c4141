package com.lanteza.wms.response;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Queues a raw one-byte response, a _result command whose body is longer than one 128-byte chunk,
 * and another raw byte, then writes them with ResponseFunctions.output. It checks the RTMP chunk
 * headers byte by byte, including the extended timestamp repeated on the continuation chunk. The
 * test also checks that the doBreak on the command stops output before the last response, which
 * stays pending. Finally it reassembles the two chunk payloads and decodes the AMF body back.
 */
public class ResponseFunctionsTest
{
	@Test
	public void messagesAreChunkedAndRawBytesPassThrough()
	{
		ResponseFunction raw = new ResponseFunction((IClient)null);
		raw.addBytes(new byte[]{0x42});

		ResponseFunction result = new ResponseFunction((IClient)null);
		result.createDefaultMessage("_result", 1.0);
		result.addBody(new AMFDataItem("x".repeat(200)));
		result.setSrc(1);
		result.setTimecode(0x1000000L);
		// doBreak makes output stop after this message, so the 0x43 byte is never written and
		// isPending stays true; the exact length assertion relies on this.
		result.doBreak = true;

		ResponseFunction later = new ResponseFunction((IClient)null);
		later.addBytes(new byte[]{0x43});

		ResponseFunctions functions = new ResponseFunctions();
		functions.add(raw);
		functions.add(result);
		functions.add(later);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 128 is the chunk size, so the roughly 220-byte body is split into a 128-byte first chunk
		// and a continuation.
		int len = functions.output(out, 128);
		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, len);
		assertTrue(functions.isPending());

		assertEquals(0x42, bytes[0]);
		assertEquals(0x03, bytes[1]);
		// The timecode 0x1000000 does not fit in 24 bits, so the timestamp field is 0xffffff and a
		// 4-byte extended timestamp follows the message header.
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xff, (byte)0xff}, Arrays.copyOfRange(bytes, 2, 5));
		int size = ((bytes[5] & 0xff) << 16) | ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff);
		assertEquals(20, bytes[8]);
		// The stream id is little-endian (1 = 01 00 00 00), while the following extended timestamp
		// is big-endian 0x01000000.
		assertArrayEquals(new byte[]{1, 0, 0, 0}, Arrays.copyOfRange(bytes, 9, 13));
		assertArrayEquals(new byte[]{1, 0, 0, 0}, Arrays.copyOfRange(bytes, 13, 17));
		int continuation = 17 + 128;
		// 0xc3 is format 3 on chunk stream 3. The extended timestamp is repeated after it, hence
		// the 5-byte continuation header.
		assertEquals((byte)0xc3, bytes[continuation]);
		// 1 raw byte, a 16-byte header (1 basic + 11 message + 4 extended), the body, and a 5-byte
		// continuation header add up to the whole output.
		assertEquals(1 + 16 + size + 5, bytes.length);

		byte[] body = new byte[size];
		System.arraycopy(bytes, 17, body, 0, 128);
		System.arraycopy(bytes, continuation + 5, body, 128, size - 128);
		AMFDataList list = new AMFDataList(body);
		assertEquals("_result", list.getString(0));
		assertEquals(200, list.getString(3).length());
	}
}
