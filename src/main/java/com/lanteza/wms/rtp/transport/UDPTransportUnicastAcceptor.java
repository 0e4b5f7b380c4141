/*
 * Pairs one MINA datagram acceptor with an expiring session recycler that is created together with
 * it. Only newInstance sets the acceptor, so an instance made with the plain constructor returns
 * null from getAcceptor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// A datagram acceptor shared by the vhost's unicast RTP transports, with the recycler that keeps its sessions
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor transportAcceptor = new UDPTransportUnicastAcceptor();
		// Datagram I/O runs on the vhost's transport thread pool executor, so that pool must exist
		// before this call.
		transportAcceptor.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return transportAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
