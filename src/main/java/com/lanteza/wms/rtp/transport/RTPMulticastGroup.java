package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

// One joined multicast group of a shared multicast listener, with the handler its datagrams go to
public class RTPMulticastGroup
{
	private String address = null;
	private int port = -1;
	private IUDPMessageHandler handler = null;
	private AtomicLong packetCount = new AtomicLong();
	private UDPRunner runner = new UDPRunner();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.address = address;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress source, Object message)
	{
		runner.setExecutor(executor);
		runner.handleMessage(source, handler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

}
