package com.lanteza.wms.httpstreamer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HTTPStreamerRequestTest
{
	@Test
	void byteRangeHeaderForms()
	{
		HTTPStreamerByteRange range = HTTPStreamerRequest.parseByteRange("bytes=100-199");
		assertEquals(100, range.getRangeStart());
		assertEquals(100, range.getRangeLen());

		range = HTTPStreamerRequest.parseByteRange("Bytes=500-");
		assertEquals(500, range.getRangeStart());
		assertEquals(Long.MAX_VALUE, range.getRangeLen());

		// a suffix range: the last 300 bytes
		range = HTTPStreamerRequest.parseByteRange("bytes=-300");
		assertEquals(-1, range.getRangeStart());
		assertEquals(300, range.getRangeLen());

		range = HTTPStreamerRequest.parseByteRange("bytes=0-9, 20-29");
		assertEquals(10, range.getRangeLen());

		assertNull(HTTPStreamerRequest.parseByteRange(null));
		assertNull(HTTPStreamerRequest.parseByteRange("items=0-9"));
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=9-0"));
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=a-b"));
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=-"));
	}
}
