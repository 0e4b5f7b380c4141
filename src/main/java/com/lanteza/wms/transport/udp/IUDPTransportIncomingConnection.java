/*
 * An incoming UDP connection that reports its socket address.
 */
package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

public interface IUDPTransportIncomingConnection
{
	public InetSocketAddress getAddress();
}
