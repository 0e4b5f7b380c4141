/*
 * Wraps a MINA session and its handler so that callers can send a slice of a byte array. With a
 * target address on a datagram session, the packet goes to that address; otherwise it goes to the
 * session's own peer. Failures are logged and not thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements
		IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}

	public void write(byte[] msg, int offset, int msgLen, SocketAddress targetAddress)
	{
		try
		{
			// Before init, session is null and write does nothing.
			if(session != null)
			{
				if(targetAddress != null && session instanceof DatagramSessionImpl)
				{
					((DatagramSessionImpl) session).write(ByteBuffer.wrap(msg, offset, msgLen), targetAddress);
				}
				else
				{
					session.write(ByteBuffer.wrap(msg, offset, msgLen));
				}

				// The sent count grows once per write call that did not throw, even if MINA sends
				// the data later.
				if(udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.replace(-43-(-4), "")+e.toString());
		}
	}
}
