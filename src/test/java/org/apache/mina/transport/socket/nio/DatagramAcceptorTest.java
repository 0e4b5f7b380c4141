package org.apache.mina.transport.socket.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;
import org.junit.jupiter.api.Test;

public class DatagramAcceptorTest
{
	@Test
	public void datagramReachesHandlerAndReplyGoesToItsSender() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			port = probe.getLocalPort();
		}
		final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
		DatagramAcceptor acceptor = new DatagramAcceptor();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		acceptor.bind(address, new IoHandlerAdapter()
		{
			public void messageReceived(IoSession session, Object message)
			{
				received.add(new Object[] { session, message, session.getRemoteAddress() });
			}
		}, new DatagramAcceptorConfig());

		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			client.setSoTimeout(5000);
			byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
			client.send(new DatagramPacket(ping, ping.length, address));

			Object[] event = received.poll(5, TimeUnit.SECONDS);
			ByteBuffer message = (ByteBuffer)event[1];
			byte[] data = new byte[message.remaining()];
			message.get(data);
			assertEquals("ping", new String(data, StandardCharsets.US_ASCII));
			assertEquals(client.getLocalSocketAddress(), event[2]);

			((DatagramSessionImpl)event[0]).write(ByteBuffer.wrap("pong".getBytes(StandardCharsets.US_ASCII)), client.getLocalSocketAddress());
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			client.receive(reply);
			assertEquals("pong", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII));
		}
		acceptor.unbind(address);
	}
}
