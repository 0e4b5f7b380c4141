package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	private DatagramConnector[] connectors = null;
	private int[] counts = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;

	public void init(int maxConnectors, IVHost vhost)
	{
		connectors = new DatagramConnector[maxConnectors];
		counts = new int[maxConnectors];
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	private final int selectConnectorIndex()
	{
		int index = 0;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new DatagramConnector(executor);
				return i;
			}
			if (counts[i] < UnicastIncoming.MINCONNECTIONS)
				return i;
			if (counts[i] < counts[index])
				index = i;
		}
		return index;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localIP, int localPort, String remoteIP, int remotePort)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (lock)
			{
				int connectorIndex = selectConnectorIndex();
				InetSocketAddress localAddr = localIP == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localIP, localPort);
				InetSocketAddress remoteAddr = new InetSocketAddress(remoteIP, remotePort);

				DatagramConnectorConfig dcConfig = new DatagramConnectorConfig();
				dcConfig.setThreadModel(ThreadModel.MANUAL);
				dcConfig.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(executor)));
				if (config != null && dcConfig.getSessionConfig() instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)dcConfig.getSessionConfig());

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, localAddr, null);
				ConnectFuture connectFuture = connectors[connectorIndex].connect(remoteAddr, localAddr, handlerAdapter, dcConfig);
				connection = new UnicastOutgoingConnection(this, connectors[connectorIndex], connectorIndex, handlerAdapter, connectFuture);
				connections.add(connection);
				counts[connectorIndex]++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + e.toString());
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection outgoing = null;
		synchronized (lock)
		{
			if (connections.remove(connection))
			{
				outgoing = (UnicastOutgoingConnection)connection;
				counts[outgoing.connectorIndex]--;
			}
		}
		if (outgoing == null)
			return;
		synchronized (outgoing)
		{
			outgoing.isOpen = false;
			outgoing.handlerAdapter.unbind();
			IoSession session = outgoing.connectFuture.getSession();
			if (session != null)
				session.close();
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connections.size();
		}
	}
}
