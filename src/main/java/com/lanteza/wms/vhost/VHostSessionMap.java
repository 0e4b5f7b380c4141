/*
 * Tracks one virtual host's network sessions and attaches a protocol-specific idle handler to
 * each. A session is first added with a bare holder. When notifySessionOpen reports its protocol
 * and client, a matching handler is built and registered with the host's idle workers, and
 * removeSession unregisters it. The remaining methods copy the session keys under the lock, then
 * scan the sessions' queued-write and waiting-read counters outside it to give backlog figures for
 * the host.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap {
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself; each holder carries the session, host, client, protocol
	 * and idle handler.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The argument must be a BaseIoSession or this cast throws before anything is stored.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		sessionHolders.put(session, sessionHolder);
	}
	
	public synchronized void removeSession(Object session)
	{
		// Unknown or already-removed sessions are ignored, and a handler is unregistered only if
		// one was attached at open.
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if(sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}
	
	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		// Only the first open that attaches a handler takes effect; a session that was never added
		// is ignored.
		if(sessionHolder != null && sessionHolder.idleNotify == null)
		{
			IIdleNotify notify = null;
			// pick the idle handler by session protocol code
			switch(protocol)
			{
			case 1:
			case 4:
				notify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 34:
			case 38:
				notify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				notify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 17:
				notify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 37:
				notify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
			case 16:
				notify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 40:
				notify = new VHostSessionIdleSIP(sessionHolder);
				break;
			}
			
			// The holder fields are also set under the holder's own lock, since the idle handlers
			// read them.
			synchronized(sessionHolder)
			{
				// The client must be a Client or null, or the cast throws.
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocol;
				sessionHolder.idleNotify = notify;
			}
		
			// For a protocol code not listed above, notify stays null. Client and protocol are
			// still recorded, but no handler is registered, and a later open for the session
			// passes the check again.
			if(notify != null)
				vhost.getIdleWorkers().registerIdleClient(notify);
		}
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		long curWriteBytes = 0;
		long maxWriteBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			// Snapshot under the lock; the counters are read outside it so slow reads do not block
			// add or remove. This relies on every key being an IoSession, which the cast in
			// addSession ensures.
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				curWriteBytes = session.getScheduledWriteBytes();
				if(curWriteBytes > maxWriteBytes)
					maxWriteBytes = curWriteBytes;
			}
		}
		
		return maxWriteBytes;
	}
	
	/**
	 * Returns the client id of the session with the most queued write bytes, or 0 if no session
	 * has queued bytes or the top one lacks session info. Because the comparison is strict, ties
	 * keep the first session seen. For example, sessions with 100 and 300 bytes give the id of the
	 * 300-byte one.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long curWriteBytes = 0;
		long maxWriteBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				curWriteBytes = session.getScheduledWriteBytes();
				if(curWriteBytes > maxWriteBytes)
				{
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 496/123));
					if(rtmpSessionInfo!=null)
						clientId = rtmpSessionInfo.getClientId();
					else
						clientId = 0;
					maxWriteBytes = curWriteBytes;
				}
			}
		}
		
		return clientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long curReadBytes = 0;
		long maxReadBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				// Reads each session's inbound backlog of bytes waiting, not its scheduled writes.
				curReadBytes = session.getMessageBytesWaiting();
				if(curReadBytes > maxReadBytes)
					maxReadBytes = curReadBytes;
			}
		}
		
		return maxReadBytes;
	}

	public long getScheduledWriteSessions()
	{
		long sessionCount = 0;
		long curWriteRequests = 0;		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				curWriteRequests = session.getScheduledWriteRequests();
				// Counts sessions with at least one queued write request; for example, request
				// counts 0, 2 and 5 give 2.
				if(curWriteRequests > 0)
					sessionCount++;
			}
		}

		return sessionCount;
	}

	public long getScheduledWriteRequests()
	{
		long totalWriteRequests = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for (IoSession session : sessions)
				totalWriteRequests += session.getScheduledWriteRequests();
		}
		return totalWriteRequests;
	}
	
	public long getScheduledWriteBytes()
	{
		long totalWriteBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for (IoSession session : sessions)
				totalWriteBytes += session.getScheduledWriteBytes();
		}
		return totalWriteBytes;
	}

	public long getWaitingReadBytes() {
		
		long totalReadBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for (IoSession session : sessions)
				totalReadBytes += session.getMessageBytesWaiting();
		}
		return totalReadBytes;
	}
}
