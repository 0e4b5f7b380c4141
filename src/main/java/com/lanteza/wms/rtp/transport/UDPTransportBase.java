package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public void copyContext(IUDPTransport transport)
	{
		this.rtpContext = transport.getRTPContext();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
		this.loggingContextStr = transport.getLoggingContextStr();
	}

	public Executor getExecutor()
	{
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	public boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext.releaseSocketAddress(socketAddress);
	}

	public long getReceivedPacketCount(InetSocketAddress addr)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress addr)
	{
		return 0;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
