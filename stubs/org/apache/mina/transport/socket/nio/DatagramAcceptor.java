// Stands in for the network library's DatagramAcceptor (org.apache.mina.transport.socket.nio.DatagramAcceptor):
// binds UDP sockets, each with the one session that receives its datagrams.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;
import org.apache.mina.transport.socket.nio.support.NioProcessor;

public class DatagramAcceptor implements IoAcceptor
{
	private final NioProcessor processor = new NioProcessor("DatagramAcceptor");
	private final Map<SocketAddress, DatagramSessionImpl> sessions = new ConcurrentHashMap<SocketAddress, DatagramSessionImpl>();
	private final Map<SocketAddress, DatagramAcceptorConfig> configs = new ConcurrentHashMap<SocketAddress, DatagramAcceptorConfig>();

	public DatagramAcceptor()
	{
	}

	/**
	 * The executor is ignored here; the library's DatagramAcceptor runs its I/O work on it.
	 */
	public DatagramAcceptor(Executor executor)
	{
	}

	static DatagramChannel open(DatagramSessionConfig config, SocketAddress localAddress) throws IOException
	{
		DatagramChannel channel = DatagramChannel.open();
		try
		{
			channel.configureBlocking(false);
			channel.socket().setReuseAddress(config.isReuseAddress());
			if (config.getReceiveBufferSize() > 0)
				channel.socket().setReceiveBufferSize(config.getReceiveBufferSize());
			if (config.getSendBufferSize() > 0)
				channel.socket().setSendBufferSize(config.getSendBufferSize());
			if (config.getTrafficClass() > 0)
				channel.socket().setTrafficClass(config.getTrafficClass());
			channel.bind(localAddress);
			return channel;
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		DatagramAcceptorConfig acceptorConfig = config instanceof DatagramAcceptorConfig ? (DatagramAcceptorConfig)config : new DatagramAcceptorConfig();
		DatagramSessionConfig sessionConfig = (DatagramSessionConfig)acceptorConfig.getSessionConfig();
		// Here one session per bound address receives every datagram, whereas the library's
		// DatagramAcceptor makes a session for each remote peer.
		DatagramSessionImpl session = new DatagramSessionImpl(processor, open(sessionConfig, address), handler, sessionConfig, acceptorConfig.getSessionRecycler());
		acceptorConfig.getFilterChain().buildFilterChain(session.getFilterChain());
		sessions.put(address, session);
		configs.put(address, acceptorConfig);
		session.start();
	}

	public void unbind(SocketAddress address)
	{
		DatagramSessionImpl session = sessions.remove(address);
		DatagramAcceptorConfig config = configs.remove(address);
		if (session != null && config.isDisconnectOnUnbind())
			session.close();
	}

	public void unbindAll()
	{
		for (SocketAddress address : getManagedServiceAddresses())
			unbind(address);
	}

	public Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(sessions.keySet());
	}
}
