package org.apache.mina.transport.socket.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.junit.jupiter.api.Test;

public class SocketAcceptorTest
{
	public static class LineDecoder extends MessageDecoderAdapter
	{
		public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
		{
			for (int i = 0; i < in.limit(); i++)
				if (in.get(i) == '\n')
					return OK;
			return NEED_DATA;
		}

		public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
		{
			int end = 0;
			while (in.get(end) != '\n')
				end++;
			byte[] line = new byte[end];
			in.get(line);
			in.position(end + 1);
			out.write(new String(line, StandardCharsets.US_ASCII));
			return OK;
		}
	}

	public static class LineEncoder implements MessageEncoder
	{
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
		{
			out.write(ByteBuffer.wrap((message + "\n").getBytes(StandardCharsets.US_ASCII)));
		}

		public Set getMessageTypes()
		{
			return Collections.singleton(String.class);
		}
	}

	public static class LineCodecFactory extends DemuxingProtocolCodecFactory
	{
		public LineCodecFactory()
		{
			register(LineDecoder.class);
			register(LineEncoder.class);
		}
	}

	private static InetSocketAddress freeAddress() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
		}
	}

	@Test
	public void linesSplitAcrossWritesAreDecodedAndEchoed() throws Exception
	{
		InetSocketAddress address = freeAddress();
		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
		acceptorConfig.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LineCodecFactory()));
		acceptor.bind(address, new IoHandlerAdapter()
		{
			public void messageReceived(IoSession session, Object message)
			{
				session.write("echo:" + message);
			}
		}, acceptorConfig);

		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		SocketConnectorConfig connectorConfig = new SocketConnectorConfig();
		connectorConfig.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LineCodecFactory()));
		ConnectFuture future = new SocketConnector().connect(address, new IoHandlerAdapter()
		{
			public void messageReceived(IoSession session, Object message)
			{
				received.add(message);
			}
		}, connectorConfig);
		future.join();
		IoSession session = future.getSession();

		final List<String> events = new CopyOnWriteArrayList<String>();
		session.addWriteListener(new IWriteListener()
		{
			public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				events.add("queue " + writeRequest.getWriteId());
			}

			public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
			{
				events.add("write " + writeRequest.getWriteId() + " " + bytesWritten);
			}

			public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				events.add("complete " + writeRequest.getWriteId());
			}
		});
		session.write(ByteBuffer.wrap("hel".getBytes(StandardCharsets.US_ASCII))).join();
		Thread.sleep(100);
		session.write("lo").join();

		assertEquals("echo:hello", received.poll(5, TimeUnit.SECONDS));
		assertEquals(List.of("queue 0", "write 0 3", "complete 0", "queue 1", "write 1 3", "complete 1"), events);
		assertEquals(6, session.getWrittenBytes());
		assertEquals(-1, session.getFirstWriteRequestId());
		session.close().join();
		acceptor.unbindAll();
	}

	@Test
	public void quietSessionGetsIdleEvents() throws Exception
	{
		InetSocketAddress address = freeAddress();
		final BlockingQueue<IdleStatus> idle = new LinkedBlockingQueue<IdleStatus>();
		SocketAcceptor acceptor = new SocketAcceptor();
		acceptor.bind(address, new IoHandlerAdapter()
		{
			public void sessionCreated(IoSession session)
			{
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 200);
			}

			public void sessionIdle(IoSession session, IdleStatus status)
			{
				idle.add(status);
			}
		}, new SocketAcceptorConfig());
		ConnectFuture future = new SocketConnector().connect(address, new IoHandlerAdapter(), new SocketConnectorConfig());
		future.join();
		assertNotNull(future.getSession());

		assertEquals(IdleStatus.BOTH_IDLE, idle.poll(5, TimeUnit.SECONDS));
		assertEquals(IdleStatus.BOTH_IDLE, idle.poll(5, TimeUnit.SECONDS));
		future.getSession().close().join();
		acceptor.unbindAll();
	}
}
