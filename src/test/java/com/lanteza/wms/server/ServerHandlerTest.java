/*
 * Drives the server handler's idle callback for an open session and checks the order in which
 * requests reach the HTTP streamer adapter, and that the in-handler count ends at zero. The
 * adapter proxy records the type of each request. On its first call it queues a null entry and
 * then a default request, so more work arrives while the first request is still being handled.
 */
package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

public class ServerHandlerTest
{
	@Test
	public void dataQueuedBehindASecondIdleIsHandledInTurn()
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		info.setProtocol(37);
		info.setOpen(true);
		List<Integer> served = new ArrayList<Integer>();
		info.setHTTPStreamerAdapter((IHTTPStreamerAdapter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IHTTPStreamerAdapter.class}, (proxy, method, args) -> {
			served.add(((RtmpRequestMessage)args[1]).getType());
			if (served.size() == 1)
			{
				info.addMessageQueue(null);
				info.addMessageQueue(new RtmpRequestMessage());
			}
			return null;
		}));
		IoSession session = (IoSession)MediaStreamFilePlayTest.proxy(IoSession.class, Map.of("getAttribute", info));

		new ServerHandler("serverHandlerTest", false, null, null).sessionIdle(session, IdleStatus.BOTH_IDLE);

		// The idle request is type 3, the queued null entry is handled as a second idle of type 3,
		// and then comes the default request of type 2.
		assertEquals(List.of(3, 3, 2), served);
		assertEquals(0, info.getInHandler());
	}
}
