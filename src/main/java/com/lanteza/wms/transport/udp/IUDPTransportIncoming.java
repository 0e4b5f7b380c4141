/*
 * Incoming UDP transport that unbinds connections and counts them.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncoming
{
	public void unbind(IUDPTransportIncomingConnection connection);

	public long getConnectionCount();
}
