// Stands in for the network library's SocketAcceptor (org.apache.mina.transport.socket.nio.SocketAcceptor), with the
// suspend of this project's modified copy: listens on TCP addresses and hands each accepted connection to a session.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.support.NioProcessor;
import org.apache.mina.transport.socket.nio.support.SocketSessionImpl;

public class SocketAcceptor implements IoAcceptor
{
	private final NioProcessor acceptProcessor = new NioProcessor("SocketAcceptor");
	private final NioProcessor[] processors;
	private final Map<SocketAddress, Binding> bindings = new ConcurrentHashMap<SocketAddress, Binding>();
	private int nextProcessor = 0;

	public SocketAcceptor()
	{
		this(1, null);
	}

	public SocketAcceptor(int processorCount, Executor executor)
	{
		// A processor count below one becomes one here; the library's SocketAcceptor throws
		// IllegalArgumentException for such a count.
		processors = new NioProcessor[Math.max(processorCount, 1)];
		for (int i = 0; i < processors.length; i++)
			processors[i] = new NioProcessor("SocketAcceptorIoProcessor-" + i, executor);
	}

	private class Binding implements NioProcessor.Channel
	{
		private final ServerSocketChannel channel;
		private final SocketAddress address;
		private final IoHandler handler;
		private final SocketAcceptorConfig config;
		private final Set<SocketSessionImpl> sessions = ConcurrentHashMap.newKeySet();

		Binding(ServerSocketChannel channel, SocketAddress address, IoHandler handler, SocketAcceptorConfig config)
		{
			this.channel = channel;
			this.address = address;
			this.handler = handler;
			this.config = config;
		}

		public void ready(SelectionKey key) throws IOException
		{
			SocketChannel accepted;
			while ((accepted = channel.accept()) != null)
			{
				NioProcessor processor = processors[nextProcessor++ % processors.length];
				SocketSessionImpl session = new SocketSessionImpl(processor, accepted, address, handler, copyOf((SocketSessionConfig)config.getSessionConfig()));
				config.getFilterChain().buildFilterChain(session.getFilterChain());
				sessions.removeIf(s -> !s.isConnected());
				sessions.add(session);
				session.start();
			}
		}

		public void failed(Throwable cause)
		{
			cause.printStackTrace();
		}

		public void tick(long now)
		{
		}

		void close(boolean disconnect)
		{
			acceptProcessor.remove(this);
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
			}
			if (disconnect)
				for (SocketSessionImpl session : sessions)
					session.close();
		}
	}

	static SocketSessionConfig copyOf(SocketSessionConfig config)
	{
		SocketSessionConfigImpl copy = new SocketSessionConfigImpl();
		copy.setReuseAddress(config.isReuseAddress());
		copy.setReceiveBufferSize(config.getReceiveBufferSize());
		copy.setSendBufferSize(config.getSendBufferSize());
		copy.setReadBufferSize(config.getReadBufferSize());
		copy.setTrafficClass(config.getTrafficClass());
		copy.setKeepAlive(config.isKeepAlive());
		copy.setOobInline(config.isOobInline());
		copy.setSoLinger(config.getSoLinger());
		copy.setTcpNoDelay(config.isTcpNoDelay());
		return copy;
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		SocketAcceptorConfig acceptorConfig = config instanceof SocketAcceptorConfig ? (SocketAcceptorConfig)config : new SocketAcceptorConfig();
		ServerSocketChannel channel = ServerSocketChannel.open();
		try
		{
			channel.configureBlocking(false);
			channel.socket().setReuseAddress(acceptorConfig.isReuseAddress());
			channel.bind(address, acceptorConfig.getBacklog());
			Binding binding = new Binding(channel, address, handler, acceptorConfig);
			acceptProcessor.register(channel, SelectionKey.OP_ACCEPT, binding);
			bindings.put(address, binding);
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
	}

	public void suspend(SocketAddress address)
	{
		Binding binding = bindings.remove(address);
		if (binding != null)
			binding.close(false);
	}

	public void unbind(SocketAddress address)
	{
		Binding binding = bindings.remove(address);
		if (binding != null)
			binding.close(binding.config.isDisconnectOnUnbind());
	}

	public void unbindAll()
	{
		for (SocketAddress address : new HashSet<SocketAddress>(bindings.keySet()))
			unbind(address);
	}

	public Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(bindings.keySet());
	}
}
