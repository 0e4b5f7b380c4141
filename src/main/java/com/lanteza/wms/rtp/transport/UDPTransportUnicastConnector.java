/*
 * Pairs one MINA datagram connector with an expiring session recycler that is created together
 * with it. Only newInstance sets the connector, so an instance made with the plain constructor
 * returns null from getConnector.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// A datagram connector shared by the vhost's unicast RTP transports, with the recycler that keeps its sessions
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector transportConnector = new UDPTransportUnicastConnector();
		// Outgoing datagram I/O runs on the vhost's transport thread pool executor, so that pool
		// must exist before this call.
		transportConnector.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return transportConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
