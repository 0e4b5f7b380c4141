/*
 * Checks that when a request is already pending on the session, an incoming chunk holding an
 * interleaved frame is decoded by the SIP adapter once, so its two payload bytes reach the channel
 * 0 handler a single time.
 */
package com.lanteza.wms.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

public class SIPRequestAdapterTest
{
	@Test
	public void chunkArrivingWhileARequestWaitsIsDecodedOnce()
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		List<String> packets = new ArrayList<String>();
		info.addRTPInterleaveHandler(0, (address, data, offset, len) -> packets.add(new String(data, offset, len)));
		RtmpRequestMessage chunk = new RtmpRequestMessage(info, "sipTest", 40, false);
		// A dollar sign, channel 0, a two-byte length of 2, then the payload "ab".
		chunk.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 'a', 'b'}));
		// The pending request is a clone holding only a header terminator, so a request is already
		// waiting when the chunk arrives.
		info.setPendingRequest(chunk.clone("\r\n\r\n".getBytes(), 0, 4));

		SIPRequestAdapter.service(null, chunk, new RtmpResponseMessage("sipTest"));

		assertEquals(List.of("ab"), packets);
	}
}
