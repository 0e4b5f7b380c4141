package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportOutgoing
{
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localIP, int localPort, String remoteIP, int remotePort);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
