/*
 * Links an incoming unicast UDP connection to its parent transport, its MINA datagram acceptor, a
 * connector index and the RTP handler. Its address always comes from that handler.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getAddress();
	}
}
