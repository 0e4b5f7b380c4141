/*
 * Opens outbound RTMP socket connections for a virtual host using Apache MINA. On the first
 * connect, one SocketConnector and its config are built, sized and configured from the vhost and
 * given an RTMP codec filter. Every later connect on this instance reuses them. Each connect
 * blocks until the attempt finishes and returns the session, or null when it fails.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{

	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhostIn)
	{
		this.vhost = vhostIn;
	}

	private final SocketConnector getOrCreateConnector()
	{
		// The lock keeps two first calls from each building a connector. connectorConfig is set in
		// the same block, so it is ready once connector is non-null.
		synchronized (lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());

				connectorConfig = new SocketConnectorConfig();

				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);

				connectorConfig.getFilterChain().addLast(Base64.replace(125 - 65, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return connector;
	}

	public IoSession connect(INetConnection netConnection, String hostname, int port, int connectTimeout)
	{
		return connect(netConnection, hostname, port, connectTimeout, null);
	}

	public IoSession connect(INetConnection netConnection, String hostname, int port, int connectTimeout, IoHandlerAdapter handler)
	{
		// start off the socket connector
		SocketConnector connector = getOrCreateConnector();

		// and try to connect
		IoSession session = null;

		try
		{
			// With no handler given, a NetConnectionSessionHandler bound to the given connection
			// receives the session events.
			if (handler == null)
				handler = new NetConnectionSessionHandler(netConnection);
			
			// set connect timeout
			int connectTimeoutSecs = connectTimeout / 1000;
			// The timeout arrives in milliseconds, but the config takes whole seconds, rounded
			// down with a floor of one. For example, 500 ms becomes 1 s and 2500 ms becomes 2 s.
			if (connectTimeoutSecs == 0)
				connectTimeoutSecs = 1;

			connectorConfig.setConnectTimeout(connectTimeoutSecs);

			ConnectFuture connFuture = connector.connect(new InetSocketAddress(hostname, port), handler, connectorConfig);
			// join waits for the attempt to finish. In MINA, a failed connect surfaces as
			// RuntimeIOException when the session is fetched, which is handled below.
			connFuture.join();

			// now we're connected
			session = connFuture.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.insert("", 56 + 27) + hostname + "" + port + JSON.insert("", 344 / 68) + e.toString());
			session = null;
		}

		// return the session
		return session;
	}
}
