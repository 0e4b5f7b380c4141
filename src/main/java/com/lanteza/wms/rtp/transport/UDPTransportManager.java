/*
 * Hands out pooled MINA acceptors and connectors round-robin. Each pool entry is created on first
 * use, and the pool grows up to the configured processor count. Session closing is deferred:
 * killSession queues a session, and a later doIdle closes everything queued. The multicast counts
 * are only stored here and reported by toString.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	/**
	 * Guards both pools and both round-robin indices.
	 */
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	/**
	 * Sessions waiting to be closed, guarded by the list's own monitor and not by lock.
	 */
	private List<IoSession> killedSessions = new ArrayList<IoSession>();
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized (killedSessions)
		{
			killedSessions.add(session);
		}
	}
	
	/**
	 * The queue is drained under its monitor and the sessions are closed outside it, so
	 * killSession is not held up by a slow close. Close failures are ignored.
	 */
	public void doIdle()
	{
		List<IoSession> closingSessions = new ArrayList<IoSession>();
		synchronized (killedSessions)
		{
			closingSessions.addAll(killedSessions);
			killedSessions.clear();
		}
		for (IoSession session : closingSessions)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}
		closingSessions.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			// A slot is created only when the index has reached the pool size. With a count of 2,
			// successive calls give new A0, new A1, then A0, A1, A0 and so on.
			if (nextAcceptorIndex >= acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			acceptor = acceptors.get(nextAcceptorIndex);
			// The count must be positive, because zero makes the modulo throw. Raising the count
			// grows the pool on later calls; lowering it leaves the extra entries unused once the
			// index wraps.
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return acceptor;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (nextConnectorIndex >= connectors.size())
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			connector = connectors.get(nextConnectorIndex);
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return connector;
	}

	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * The new count takes effect the next time an acceptor index advances.
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	/**
	 * Lists the four processor counts, each after its label.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(316/63, ""));
		sb.append(JSON.insert("",14-(-11))+unicastIncomingProcessorCount+"");
		sb.append(Base64.replace(5*47, "")+unicastOutgoingProcessorCount+"");
		sb.append(JSON.insert("",34-40)+multicastIncomingProcessorCount+"");
		sb.append(Base64.replace(31-(-17), "")+multicastOutgoingProcessorCount+"");
		sb.append("");
		return sb.toString();
	}

}
