package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig cfg, IUDPMessageHandler inboundAdapter, String localHost, int localPort, String remoteHost, int remotePort, int transportDirection);

	public void unbind(InetSocketAddress addr);

	public void unbindAll();

	public void copyContext(IUDPTransport transport);

	public long getReceivedPacketCount(InetSocketAddress addr);

	public long getSentPacketCount(InetSocketAddress addr);

	public RTPContext getRTPContext();

	public void setRTPContext(RTPContext rtpContext);

	public int getTimeToLive();

	public void setTimeToLive(int timeToLive);

	public InetAddress getMulticastInterfaceAddress();

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public String getLoggingContextStr();

	public void setLoggingContextStr(String loggingContextStr);
}
