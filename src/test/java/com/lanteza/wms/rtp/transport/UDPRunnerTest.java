/*
 * Sends 500 messages through a UDPRunner backed by a four-thread pool to one handler that throws
 * on message 0. The test checks that messages 1 to 499 still all reach the handler, and in send
 * order. The latch counts only successful deliveries, so the wait ends once all 499 have arrived
 * or after ten seconds.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class UDPRunnerTest
{
	@Test
	public void datagramsReachTheirHandlerInOrderPastOneThatFails() throws Exception
	{
		List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
		// 499 because message 0 throws before countDown, so it never counts.
		CountDownLatch done = new CountDownLatch(499);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}

			public void handleMessage(SocketAddress source, Object message)
			{
				if (message.equals(0))
					throw new IllegalStateException("bad datagram");
				received.add(message);
				done.countDown();
			}
		};
		ExecutorService pool = Executors.newFixedThreadPool(4);
		UDPRunner runner = new UDPRunner();
		runner.setExecutor(pool);
		List<Object> sent = new ArrayList<Object>();
		for (int i = 0; i < 500; i++)
		{
			runner.handleMessage(null, handler, i);
			// sent leaves out 0, the message the handler refuses.
			if (i > 0)
				sent.add(i);
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
		pool.shutdown();
		// Equal lists prove order too: with four threads, any parallel delivery to this handler
		// could reorder the messages.
		assertEquals(sent, received);
	}
}
