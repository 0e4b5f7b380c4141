/*
 * Checks that MediaCasterSessionHandler keeps delivering messages after its receiver throws on one
 * of them. The IoSession proxy returns the same list for every getAttribute call and null for
 * everything else, and each call to session() makes a new list.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

public class MediaCasterSessionHandlerTest
{
	private static IoSession session()
	{
		List<Object> queue = new ArrayList<Object>();
		return (IoSession)Proxy.newProxyInstance(MediaCasterSessionHandlerTest.class.getClassLoader(), new Class[] {IoSession.class},
			(proxy, method, args) -> method.getName().equals("getAttribute") ? queue : null);
	}

	@Test
	public void messagesAreDeliveredAgainAfterTheReceiverThrewOnOne()
	{
		List<ByteBuffer> received = new ArrayList<ByteBuffer>();
		ByteBuffer bad = ByteBuffer.wrap(new byte[] {1});
		ByteBuffer good = ByteBuffer.wrap(new byte[] {2});
		// The receiver throws only for the bad buffer, which it compares by identity. That
		// exception must reach the caller, and the good buffer sent next must still be received.
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, data -> {
			if (data == bad)
				throw new IllegalStateException();
			received.add(data);
		});

		assertThrows(IllegalStateException.class, () -> handler.messageReceived(session(), bad));
		handler.messageReceived(session(), good);
		assertEquals(List.of(good), received);
	}
}
