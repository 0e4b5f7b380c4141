/*
 * Holds the RTP state for one virtual host: the session registry, a cache of RTP streams keyed by
 * stream id, default packetizer choices per audio, video and stream codec id, the depacketizer
 * list, and RTSP tunneling sessions keyed by id. Port and socket-address calls pass straight
 * through to the UDP port manager taken from the server instance at construction. Packetizer
 * lookups first check the application instance's RTP properties and fall back to the defaults
 * registered in the constructor. doWatchdog is the periodic sweep that shuts down and drops
 * tunneling sessions that have been closed for too long.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	/**
	 * Guarded by synchronizing on the map itself; caching a stream whose id is already present
	 * replaces the earlier stream.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager portManager = null;
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	
	/**
	 * Guarded by synchronizing on this map, which getRTSPTunnelingLock hands out so callers can
	 * hold the same lock across several calls.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String,RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vHost = vhost;
		sessions = new RTPSessions(this.vHost);
		portManager = Server.getInstance().getUDPPortManager();
		// Default packetizers keyed by codec id; a later put with the same id replaces the entry,
		// so registrations made after construction override these.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.insert("", 559 / 174)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.insert("", 444 / 143)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.insert("", 57 + 100)));
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.replace(699 / 130, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.replace(81 + 43, "")));
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.insert("", 61 * 5)));
	}

	public void doWatchdog()
	{
		List<RTSPTunnelingSession> aryRTSPTunnelingSessions = null;
		
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				// Copy the sessions so they can be checked without holding the lock
				aryRTSPTunnelingSessions = new ArrayList<RTSPTunnelingSession>();
				aryRTSPTunnelingSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (aryRTSPTunnelingSessions != null)
		{
			// One timestamp serves the whole sweep. A session is reaped when its close time is
			// zero or more and is over 50*200 = 10,000 ms old: closed at t=1000 and swept at
			// t=11001 it goes, at t=11000 it stays. Negative close times are never reaped.
			long time = System.currentTimeMillis();
			for(RTSPTunnelingSession rtspTunnelingSession : aryRTSPTunnelingSessions)
			{
				long closeTime = rtspTunnelingSession.getCloseTime();
				if (closeTime >= 0 && time-closeTime > 50*200)
				{
					String sessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
					// Shutdown runs without the map lock held, and the entry is removed afterwards
					// by the session's own id, so lookups can still find the session while it
					// shuts down.
					rtspTunnelingSession.shutdown();
				
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
				}
				
			}		
		}

	}
	
	public void init()
	{
		
	}
	
	public void shutdown()
	{
		
	}
	
	/**
	 * Builds a property name from a fixed prefix plus the codec's name. If the application's RTP
	 * properties hold a value under it, a fresh item is built from that value on every call;
	 * otherwise the registered default is returned, or null when the codec id has none. The video
	 * and stream variants below follow the same pattern with their own prefix, codec naming and
	 * map.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int trackCodecId)
	{
		String propertyName = Base64.replace(21 * 49, "")+FLVUtils.audioCodecToString(trackCodecId);
		String volatilePacketizer = appInstance.getRTPProperties().getPropertyStr(propertyName, null);
		RTPPacketizerItem packetizerItem =null;
		if (volatilePacketizer != null)
		{
			packetizerItem = new RTPPacketizerItem(8,trackCodecId,volatilePacketizer);
		}
		else
		{
			packetizerItem = audioPacketizerItems.get(new Integer(trackCodecId));
		}
		return packetizerItem;
	}

	public void putAudioPacketizerItem(int trackCodecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(trackCodecId), packetizerItem);
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int trackCodecId)
	{
		String propertyName = Base64.replace(583 / 148, "")+FLVUtils.videoCodecToString(trackCodecId);
		String volatilePacketizer = appInstance.getRTPProperties().getPropertyStr(propertyName, null);
		RTPPacketizerItem packetizerItem =null;
		if (volatilePacketizer != null)
		{
			packetizerItem = new RTPPacketizerItem(9,trackCodecId,volatilePacketizer);
		}
		else
		{
			packetizerItem = videoPacketizerItems.get(new Integer(trackCodecId));
		}
		return packetizerItem;
	}
	
	public void putVideoPacketizerItem(int trackCodecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(trackCodecId), packetizerItem);
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int trackCodecId)
	{
		String propertyName = Base64.replace(1 + 39, "")+FLVUtils.streamCodecToString(trackCodecId);
		String volatilePacketizer = appInstance.getRTPProperties().getPropertyStr(propertyName, null);
		RTPPacketizerItem packetizerItem =null;
		if (volatilePacketizer != null)
		{
			packetizerItem = new RTPPacketizerItem(0,trackCodecId,volatilePacketizer);
		}
		else
		{
			packetizerItem = streamPacketizerItems.get(new Integer(trackCodecId));
		}
		return packetizerItem;
	}
	
	public void putStreamPacketizerItem(int trackCodecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(trackCodecId), packetizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock, which belongs to the server-wide manager rather than this
	 * context, for callers that must make several port calls as one step.
	 */
	public Object getLock()
	{
		return portManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return portManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return portManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return portManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return portManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		portManager.releaseUDPPortPair(port);
	}

	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		
		synchronized(streams)
		{
			rtpStream = streams.remove(streamId);
		}
		
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList() {
		return dePacketizerList;
	}	
	
	/**
	 * Walks the depacketizer names in the list's iteration order and returns the first whose
	 * instance is non-null and accepts the track; returns null if none does, including when the
	 * list is empty.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;
		for (String n : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer p = dePacketizerList.getDePacketizerItem(n).getInstance();
			if (p != null)
			{
				if (p.canHandle(track))
				{
					dePacketizerName = n;
					break;
				}
			}
		}	
		
		return dePacketizerName;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String id)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(id);
		}
		return rtspTunnelingSession;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String id)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(id);
		}
		return rtspTunnelingSession;
	}

	public boolean existsRTSPTunnelingSession(String id)
	{
		boolean found = false;
		
		synchronized(rtspTunnelingSessions)
		{
			found = rtspTunnelingSessions.containsKey(id);
		}
		return found;
	}

	public void putRTSPTunnelingSession(String id, RTSPTunnelingSession session)
	{		
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(id,session);
		}
	}

	/**
	 * Order matters: listeners are notified before the session shuts down, and it leaves the
	 * registry only afterwards. If any step throws, the remaining steps are skipped and the error
	 * is logged with the session id instead of propagating.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(),rtpSession);

			rtpSession.shutdown();
			sessions.removeSession(rtpSession);

			// The disconnect is logged once per connect: the flag is cleared after logging so a
			// repeated shutdown does not log again.
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.replace(-58 - -38, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace(45 - 32, "")+sessionId+JSON.insert("", -52 - -49)+e.toString());
		}
		
	}

}
