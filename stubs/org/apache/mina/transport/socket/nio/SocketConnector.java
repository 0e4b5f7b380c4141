// Stands in for the network library's SocketConnector (org.apache.mina.transport.socket.nio.SocketConnector):
// opens TCP connections, with the config's connect timeout in seconds.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.support.DefaultIoFuture;
import org.apache.mina.transport.socket.nio.support.NioProcessor;
import org.apache.mina.transport.socket.nio.support.SocketSessionImpl;

public class SocketConnector implements IoConnector
{
	private final NioProcessor connectProcessor = new NioProcessor("SocketConnector");
	private final NioProcessor[] processors;
	private int nextProcessor = 0;

	public SocketConnector()
	{
		this(1, null);
	}

	public SocketConnector(int processorCount, Executor executor)
	{
		// A processor count below one becomes one here; the library's SocketConnector throws
		// IllegalArgumentException for such a count.
		processors = new NioProcessor[Math.max(processorCount, 1)];
		for (int i = 0; i < processors.length; i++)
			processors[i] = new NioProcessor("SocketConnectorIoProcessor-" + i);
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	public ConnectFuture connect(final SocketAddress address, final SocketAddress localAddress, final IoHandler handler, IoServiceConfig config)
	{
		final SocketConnectorConfig connectorConfig = config instanceof SocketConnectorConfig ? (SocketConnectorConfig)config : new SocketConnectorConfig();
		final DefaultIoFuture future = new DefaultIoFuture(null);
		final long deadline = System.currentTimeMillis() + connectorConfig.getConnectTimeout() * 1000L;
		connectProcessor.execute(new Runnable()
		{
			public void run()
			{
				SocketChannel channel = null;
				try
				{
					channel = SocketChannel.open();
					channel.configureBlocking(false);
					SocketSessionConfig sessionConfig = (SocketSessionConfig)connectorConfig.getSessionConfig();
					channel.socket().setReuseAddress(sessionConfig.isReuseAddress());
					if (localAddress != null)
						channel.bind(localAddress);
					final SocketChannel connecting = channel;
					NioProcessor.Channel pending = new NioProcessor.Channel()
					{
						public void ready(SelectionKey key) throws IOException
						{
							if (connecting.finishConnect())
							{
								key.cancel();
								connectProcessor.remove(this);
								connected(connecting, handler, connectorConfig, future);
							}
						}

						public void failed(Throwable cause)
						{
							connectProcessor.remove(this);
							close(connecting);
							future.setValue(cause);
						}

						public void tick(long now)
						{
							if (now >= deadline && !future.isReady())
							{
								failed(new ConnectException("Connection timed out"));
							}
						}
					};
					if (channel.connect(address))
						connected(channel, handler, connectorConfig, future);
					else
						connectProcessor.register(channel, SelectionKey.OP_CONNECT, pending);
				}
				catch (Throwable t)
				{
					close(channel);
					future.setValue(t);
				}
			}
		});
		return future;
	}

	private static void close(SocketChannel channel)
	{
		try
		{
			if (channel != null)
				channel.close();
		}
		catch (IOException e)
		{
		}
	}

	private void connected(SocketChannel channel, IoHandler handler, SocketConnectorConfig config, DefaultIoFuture future) throws IOException
	{
		NioProcessor processor = processors[nextProcessor++ % processors.length];
		SocketSessionImpl session = new SocketSessionImpl(processor, channel, channel.socket().getRemoteSocketAddress(), handler, SocketAcceptor.copyOf((SocketSessionConfig)config.getSessionConfig()));
		config.getFilterChain().buildFilterChain(session.getFilterChain());
		session.start();
		future.setValue(session);
	}
}
