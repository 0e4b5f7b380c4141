/*
 * Binds one UDP endpoint of an RTP track and passes datagrams between it and the track's handler.
 * bind picks the multicast or unicast transport of the track's stream, then applies the TTL, an
 * optional multicast interface and a datagram config. The transport reports its session through
 * sessionOpened and sessionClosed. Incoming datagrams go to the handler set with setHandler, and
 * sendResponse decides on its first use whether this port sends over UDP at all. setTrack must be
 * called before bind, getUDPTransport or sendResponse, since all of them dereference the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = JSON.insert("", -56 - 56);
	private String outIpAddress = Base64.replace(1231 / 195, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Selects the multicast transport in getUDPTransport; this is separate from inMulticast and
	 * outMulticast, which the constructor derives from the addresses.
	 */
	private boolean multicast = false;
	/**
	 * Applied to the transport at each bind, so a setTTL call after binding only takes effect on
	 * the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null only while bound; unbind clears it even when the transport call fails.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;

	private int responseState = 0; // 0 = unknown, 1 = interleaved, -1 = udp
	private boolean blockUDPOut = false; // suppresses outgoing UDP responses
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * Rebinding first releases the current address. connectMode 1 selects the vhost's incoming
	 * datagram config, and any other value selects the outgoing one. blockUDPOut is reloaded from
	 * the stream here, overwriting any earlier setBlockUDPOut. On failure the error is logged and
	 * boundAddress stays null.
	 */
	public void bind(int connectMode)
	{
		try
		{
			if (boundAddress != null)
			{
				unbind();
			}

			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();

			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(this.ttl);
			
			InetAddress multicastInterfaceAddr = null;
			// A missing application instance or an unresolvable interface name leaves the address
			// null; the lookup failure only logs a warning.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();				
				if(appInstance != null)
				{
					String multicastInterface = appInstance.getRTPProperties().getPropertyStr(Base64.replace(59 + 3, ""), null);
					if(multicastInterface != null)
						multicastInterfaceAddr = InetAddress.getByName(multicastInterface);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.replace(113 - 78, "")+e.toString());
			}
			udpTransport.setMulticastInterfaceAddress(multicastInterfaceAddr);
	 		
			RTPUDPDatagramConfig datagramConfig = null;
			
			if (connectMode == 1)
			{
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			}
			else
			{
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			}
			

			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				blockUDPOut = stream.isBlockUDPOut();
			}
			
			boundAddress = udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, connectMode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.replace(16 - -57, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.replace(48 + 52, "")+e.toString());
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Does nothing when no outgoing connection is set, and swallows send errors.
	 */
	public void sendMessage(byte[] buffer, int offset, int length)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(buffer, offset, length);
		}
		catch (Exception e)
		{

		}
	}

	public void sendResponse(byte[] buffer)
	{
		sendResponse(buffer, 0, buffer.length, null);
	}

	public void sendResponse(byte[] buffer, int offset, int length)
	{
		sendResponse(buffer, offset, length, null);
	}

	/**
	 * Runs under the port's lock, so the delivery decision and the write cannot race with
	 * sessionOpened or sessionClosed. While no transport session is open, the data is dropped with
	 * only a debug log.
	 */
	public void sendResponse(byte[] buffer, int offset, int length, SocketAddress remoteAddress)
	{
		synchronized(this)
		{
			if(transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.replace(53 - 42, ""));
				return;
			}
			
			// interleaved delivery: nothing is sent over UDP
			if(responseState > 0)
				return;
			
			// the first response decides between interleaved and UDP delivery
			if(responseState == 0)
			{
				RTPStream rtpStream = track.getRTPStream();
				// A playback stream forced to RTSP interleaved latches state 1, so this call and
				// every later one return without writing.
				if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					responseState = 1;
					return;
				}
				
				// Any other first call latches UDP delivery. With blockUDPOut set, the info
				// message is logged once here and every write is then dropped below.
				responseState = -1;
				if (blockUDPOut)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.insert("", 11 * 39));
				}
			}
				
			try
			{
				// outgoing UDP is blocked
				if (blockUDPOut && responseState < 0)
					return;
			
				transportSession.write(buffer, offset, length, remoteAddress);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.replace(51 - 54, "")+e.toString());
				return;
			}
		}
	}
	
	/**
	 * Stores the session before any checks, so responses work even when managed delivery stays
	 * off. Managed delivery attributes are set on the underlying MINA session only when the
	 * stream's delay and count are both positive, the session is the MINA-based type and the
	 * stream has an application instance.
	 */
	public synchronized void sessionOpened(IUDPTransportSession outgoingSession)
	{
		transportSession = outgoingSession;
		
		if (this.track == null)
			return;
		
		RTPStream stream = this.track.getRTPStream();
		if (stream == null)
			return;

		int managedWriteDelay = stream.getUDPManagedDeliveryDelay();
		int managedWriteSize = stream.getUDPManagedDeliveryCount();
		
		if (managedWriteDelay <= 0 || managedWriteSize <= 0)
			return;
		
		if (!(transportSession instanceof RTPUDPTransportMinaSession))
			return;
		
		IApplicationInstance appInstance = stream.getAppInstance();
		if (appInstance != null)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.replace(21 - -49, "")+appInstance.getContextStr()+""+stream.getStreamName()+Base64.replace(59 - -13, "")+managedWriteSize+JSON.insert("", 3 * 57)+managedWriteDelay);
			RTPUDPTransportMinaSession session = (RTPUDPTransportMinaSession)transportSession;
			session.session.setAttribute(JSON.insert("", 732 / 145), new Integer(managedWriteDelay));
			session.session.setAttribute(JSON.insert("", 609 / 172), new Integer(managedWriteSize));
		}
	}
	
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		transportSession = null;
	}
	
	/**
	 * Expects a MINA ByteBuffer; anything else throws ClassCastException, which is logged. It
	 * passes the buffer's backing array from index 0 up to its limit, and drops the datagram while
	 * no handler is set.
	 */
	public void handleMessage(SocketAddress recvSocket, Object message)
	{
		try
		{
			ByteBuffer buffer = (ByteBuffer) message;

			if (handler != null)
			{
				byte buf[] = buffer.array();
				handler.handleMessage(recvSocket, buf, 0, buffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.insert("", 36 + 75)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}
	
	/**
	 * The value holds only until the next bind, which reloads it from the stream.
	 */
	public void setBlockUDPOut(boolean block)
	{
		this.blockUDPOut = block;
	}
}
