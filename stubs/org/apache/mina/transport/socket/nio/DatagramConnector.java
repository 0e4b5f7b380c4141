// Stands in for the network library's DatagramConnector (org.apache.mina.transport.socket.nio.DatagramConnector):
// binds a UDP socket to the local address and, when a remote address is given, connects it there.
package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.DefaultIoFuture;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;
import org.apache.mina.transport.socket.nio.support.NioProcessor;

public class DatagramConnector implements IoConnector
{
	private final NioProcessor processor = new NioProcessor("DatagramConnector");

	public DatagramConnector()
	{
	}

	/**
	 * The executor is ignored here; the library's DatagramConnector runs its I/O work on it.
	 */
	public DatagramConnector(Executor executor)
	{
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		DatagramConnectorConfig connectorConfig = config instanceof DatagramConnectorConfig ? (DatagramConnectorConfig)config : new DatagramConnectorConfig();
		DatagramSessionConfig sessionConfig = (DatagramSessionConfig)connectorConfig.getSessionConfig();
		DefaultIoFuture future = new DefaultIoFuture(null);
		DatagramChannel channel = null;
		try
		{
			channel = DatagramAcceptor.open(sessionConfig, localAddress);
			if (address != null)
				channel.connect(address);
			DatagramSessionImpl session = new DatagramSessionImpl(processor, channel, handler, sessionConfig, connectorConfig.getSessionRecycler());
			connectorConfig.getFilterChain().buildFilterChain(session.getFilterChain());
			session.start();
			future.setValue(session);
		}
		catch (Exception e)
		{
			try
			{
				if (channel != null)
					channel.close();
			}
			catch (java.io.IOException ignored)
			{
			}
			// Here a failure is thrown straight out of connect; the library's DatagramConnector
			// returns a future that carries the failure instead.
			throw new RuntimeIOException(e);
		}
		return future;
	}
}
