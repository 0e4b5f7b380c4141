package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destination)
	{
		listener.write(buffer, offset, length, destination);
	}
}
