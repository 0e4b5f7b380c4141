/*
 * Binds the second multicast listener to a group on a free port and checks that a datagram sent to
 * that group reaches the handler. The port comes from a probe socket that is closed before
 * binding. The sender tries up to ten times with a 200 ms wait each time, so a datagram sent
 * before the listener is reading does not fail the test.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class RTPMulticastListener2Test
{
	@Test
	public void datagramsSentToABoundGroupReachItsHandler() throws Exception
	{
		CountDownLatch received = new CountDownLatch(1);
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
				received.countDown();
			}
		};
		int port;
		try (DatagramSocket probe = new DatagramSocket())
		{
			port = probe.getLocalPort();
		}
		RTPUDPDatagramConfig config = new RTPUDPDatagramConfig();
		config.setReceiveBufferSize(65536);
		// Runnable::run used as the executor runs each task at once on the thread that submits it.
		RTPMulticastListener2 listener = new RTPMulticastListener2(config, port, Runnable::run);
		assertEquals(1, listener.bind("239.255.36.54", handler));
		listener.setDaemon(true);
		listener.start();
		try (MulticastSocket sender = new MulticastSocket())
		{
			for (int i = 0; i < 10 && received.getCount() > 0; i++)
			{
				sender.send(new DatagramPacket(new byte[]{(byte)0x80, 96, 0, 1}, 4, InetAddress.getByName("239.255.36.54"), port));
				received.await(200, TimeUnit.MILLISECONDS);
			}
		}
		listener.quit();
		assertEquals(0, received.getCount());
	}
}
