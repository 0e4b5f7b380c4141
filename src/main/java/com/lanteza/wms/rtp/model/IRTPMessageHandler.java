package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, byte[] data, int offset, int len);
}
