/*
 * Checks how HTTPStreamerRequest.parseByteRange turns a Range header into an
 * HTTPStreamerByteRange, and how HTTPStreamerAdapterBase.setResponseBody answers a ten-byte body
 * for such a range. The parsed range goes straight from the parser into the adapter, so a header
 * the parser rejects reaches setResponseBody as null.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

class HTTPStreamerRequestTest
{
	@Test
	void byteRangeHeaderForms()
	{
		// A closed range stores its length, not its end: 100 through 199 inclusive gives 199 - 100
		// + 1 = 100.
		HTTPStreamerByteRange range = HTTPStreamerRequest.parseByteRange("bytes=100-199");
		assertEquals(100, range.getRangeStart());
		assertEquals(100, range.getRangeLen());

		// "Bytes" with a capital letter is accepted, and an open end is stored as a length of -1.
		range = HTTPStreamerRequest.parseByteRange("Bytes=500-");
		assertEquals(500, range.getRangeStart());
		assertEquals(-1, range.getRangeLen());

		// a suffix range: the last 300 bytes
		range = HTTPStreamerRequest.parseByteRange("bytes=-300");
		// For a suffix range the sentinel moves to the start: the start is -1 and the length is
		// the suffix count.
		assertEquals(-1, range.getRangeStart());
		assertEquals(300, range.getRangeLen());

		// With several ranges only the first is checked here: 0-9 gives a length of 10.
		range = HTTPStreamerRequest.parseByteRange("bytes=0-9, 20-29");
		assertEquals(10, range.getRangeLen());

		// Null, a unit other than bytes, a reversed range, non-numeric bounds and a dash alone all
		// give null rather than an exception.
		assertNull(HTTPStreamerRequest.parseByteRange(null));
		assertNull(HTTPStreamerRequest.parseByteRange("items=0-9"));
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=9-0"));
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=a-b"));
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=-"));
	}

	@Test
	void openRangeTakesInALaterRange()
	{
		// The open range from 0 already covers 100-199, so extending reports an overlap and leaves
		// both the start 0 and the open length -1 unchanged.
		HTTPStreamerByteRange range = HTTPStreamerRequest.parseByteRange("bytes=0-");
		assertTrue(range.testForOverlapAndExtend(HTTPStreamerRequest.parseByteRange("bytes=100-199")));
		assertEquals(0, range.getRangeStart());
		assertEquals(-1, range.getRangeLen());
	}

	/**
	 * Serves the body "0123456789" through a bare adapter subclass, checks the byte count that
	 * setResponseBody reports, and returns the response so its headers can be checked.
	 */
	private static HTTPStreamerResponse answer(String rangeHeader, int written) throws Exception
	{
		HTTPStreamerAdapterBase adapter = new HTTPStreamerAdapterBase()
		{
			public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {}
		};
		HTTPStreamerResponse resp = new HTTPStreamerResponse(new RtmpResponseMessage(""));
		assertEquals(written, adapter.setResponseBody("0123456789".getBytes(), HTTPStreamerRequest.parseByteRange(rangeHeader), resp));
		return resp;
	}

	@Test
	void openEndedRangeIsAnsweredPartialWithItsContentRange() throws Exception
	{
		// From offset 4 of the ten bytes, both the open range and the closed 4-9 range cover six
		// bytes, so the open form must produce the same headers as the explicit one.
		HTTPStreamerResponse open = answer("bytes=4-", 6);
		HTTPStreamerResponse closed = answer("bytes=4-9", 6);
		assertEquals(206, open.getRTMPResponse().getResponseCode());
		assertEquals(6, open.getRTMPResponse().getBodyLength());
		assertEquals(closed.getHeaders(), open.getHeaders());
	}

	@Test
	void openRangeFromTheEndIsNotSatisfiable() throws Exception
	{
		// A start of 10 equals the body length, so no byte lies in the range: zero bytes are
		// written and the code is 416.
		assertEquals(416, answer("bytes=10-", 0).getRTMPResponse().getResponseCode());
	}
}
