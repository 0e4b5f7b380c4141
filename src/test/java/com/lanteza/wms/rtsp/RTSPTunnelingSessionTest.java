/*
 * Sends base64 POST bodies to the tunneling session and checks that the decoded interleaved frame
 * reaches the handler registered on the response session's info. The response session proxy
 * returns that info for any attribute lookup. The first body has only two characters, fewer than
 * one four-character base64 group, so it has to be kept and decoded together with the second body.
 */
package com.lanteza.wms.rtsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

public class RTSPTunnelingSessionTest
{
	@Test
	public void postChunkShorterThanABase64QuadIsKeptForTheNext()
	{
		RtmpSessionInfo responseInfo = new RtmpSessionInfo(false, "");
		List<String> packets = new ArrayList<String>();
		responseInfo.addRTPInterleaveHandler(0, (address, data, offset, len) -> packets.add(new String(data, offset, len)));
		IVHost vhost = (IVHost)MediaStreamFilePlayTest.proxy(IVHost.class, Map.of("getName", "tunnelTest"));
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "tunnelTest");
		tunnel.setResponseSession((IoSession)MediaStreamFilePlayTest.proxy(IoSession.class, Map.of("getAttribute", responseInfo)));
		IoSession postSession = (IoSession)MediaStreamFilePlayTest.proxy(IoSession.class, Map.of());

		// "$", channel 0, length 4, then the four bytes "\r\n\r\n", in base64 and cut after two characters
		for (String chunk : new String[] {"JA", "AABA0KDQo="})
		{
			RtmpRequestMessage post = new RtmpRequestMessage(null, "tunnelTest", 39, false);
			post.setBody(ByteBuffer.wrap(chunk.getBytes()));
			// The content length equals the chunk length, so each POST body is taken whole.
			post.setContentLength(chunk.length());
			tunnel.handleMessage(postSession, post, new RtmpResponseMessage("tunnelTest"), false);
		}

		assertEquals(List.of("\r\n\r\n"), packets);
	}
}
