/*
 * Base for outgoing UDP connections: a parent, a multicast flag and an open flag, which starts
 * true.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
