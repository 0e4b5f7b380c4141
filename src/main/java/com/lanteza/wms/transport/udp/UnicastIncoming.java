/*
 * Binds incoming unicast UDP sockets and spreads them across at most maxConnectors MINA
 * DatagramAcceptors, counting how many sockets each acceptor serves. bind picks a slot, builds an
 * acceptor config that dispatches events through the virtual host's transport executor, and binds
 * the handler at the given address. If that fails, it retries on the port alone, then records the
 * connection. unbind reverses the counts and releases the socket. init must run before bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Per-acceptor fill level: a slot below it is taken at once, before looking for the least-used
	 * slot.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int maxConnectors = -1;
	/**
	 * Slots are filled lazily by selectConnectorIndex, and their counts are changed only under
	 * lock.
	 */
	private UnicastIncoming.ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
		;
	}

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;			
		connectors = new UnicastIncoming.ConnectorHolder[maxConnectors];
		this.vhost = vhost;	
		executor = vhost.getTransportThreadPool().getExecutor();
	}
	
	// picks the first empty or lightly used connector slot, creating an acceptor if needed
	private final int selectConnectorIndex()
	{
		// With maxConnectors 0 the loop never runs and 0 is returned, so bind's connectors[0]
		// access throws and bind returns null.
		int index = 0;
		int minCount = Integer.MAX_VALUE;
		for(int i = 0; i < connectors.length; i++)
		{
			if(connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				index = i;
				break;
			}
			
			if(connectors[i].count < MINCONNECTIONS)
			{
				index = i;
				break;
			}
			
			// Reached only when every slot so far holds at least MINCONNECTIONS; e.g. counts 25,
			// 30, 22 pick index 2, the first smallest.
			if(connectors[i].count < minCount)
			{
				minCount = connectors[i].count;
				index = i;
			}
		}
		
		return index;
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String hostIP, int port)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized (lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connector = connectors[connectorIndex];
				
				InetSocketAddress addr = null;
	
				if (hostIP == null)
				{
					// Null hostIP binds the wildcard address, and then addr.getAddress() is a
					// wildcard rather than null, so the retry below still runs.
					addr = new InetSocketAddress(port);
				}
				else
				{
					addr = new InetSocketAddress(hostIP, port);
				}
	
				DatagramAcceptorConfig dcConfig = new DatagramAcceptorConfig();
				// MANUAL leaves threading to the ExecutorFilter added next, so events run on the
				// virtual host's transport executor.
				dcConfig.setThreadModel(ThreadModel.MANUAL);
	
				dcConfig.getFilterChain().addLast(Base64.replace(27 * 11, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
	
				IoSessionConfig sessionConfig = dcConfig.getSessionConfig();
	
				if (config != null)
				{
					// The datagram config is applied only when MINA supplies a
					// DatagramSessionConfig.
					if (sessionConfig instanceof DatagramSessionConfig)
					{
						config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
					}
				}
	
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, addr, null);
	
				boolean isBound = false;
				String errStr = JSON.insert("", 13 * 7);

				try
				{
					connector.acceptor.bind(addr, handlerAdapter, dcConfig);
					isBound = true;
				}
				catch (Exception bindException)
				{
					errStr = bindException.toString();
				}
	
				// the ip address may not be bound to a network interface so try again only using the port
				if (!isBound && addr.getAddress() != null)
				{
					addr = new InetSocketAddress(addr.getPort());
					// A new adapter is built so it carries the port-only address actually used for
					// the second attempt.
					handlerAdapter = new RTPUDPHandler(handler, addr, null);
					
					try
					{
						connector.acceptor.bind(addr, handlerAdapter, dcConfig);
						isBound = true;
					}
					catch (Exception bindException)
					{
						errStr = bindException.toString();
					}
				}
	
				if (isBound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 376 / 102) + addr.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.replace(25 - 49, "") + addr.toString() + Base64.replace(645 / 180, "") + errStr);
				}
				
				connection = new UnicastIncomingConnection(this, connector.acceptor, connectorIndex, handlerAdapter);
				connections.add(connection);
				// These counts drive selectConnectorIndex and getConnectionCount.
				connector.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.replace(110 - 29, "") + e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection mica = null;
		
		try
		{
			synchronized(lock)
			{
				// The contains check makes a second unbind of the same connection leave the counts
				// alone.
				if(connection instanceof UnicastIncomingConnection && connections.contains(connection))
				{
					mica = (UnicastIncomingConnection) connection;
					int connectorIndex = mica.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					connections.remove(mica);
				}
			}
			
			if(mica != null)
			{
				// The socket is released outside lock, so a slow unbind does not hold up other
				// binds; locking the connection serializes teardown of that one connection.
				synchronized(mica)
				{
					mica.handlerAdapter.unbind();
					mica.acceptor.unbind(mica.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.replace(23 * 47, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	@Override
	public long getConnectionCount()
	{
		long count = 0;
		
		synchronized(lock)
		{
			// Read under lock because a long field is not guaranteed atomic to read in Java.
			count = connectionCount;
		}
		
		return count;
	}
	

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor a)
		{
			acceptor = a;
		}
	}

}
