/*
 * Keeps a virtual host's HTTP streaming sessions by session id, and a map from HTTP origin ids to
 * the session ids handed out for them. One lock guards both maps, and getLock exposes it to
 * callers that need several calls to act as one. Sessions enter through addSession or
 * notifySessionCreate. checkTimeout, which doWatchdog runs with the current time, removes expired
 * or inactive sessions and shuts them down after the lock is released.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerSessions
{
	private IVHost vhost = null;
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private Random random = new Random();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public Object getLock()
	{
		return lock;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized (lock)
		{
			return sessions.get(sessionId);
		}
	}

	public void addSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			sessions.put(session.getSessionId(), session);
		}
	}

	public String getNextSessionId(String sessionId)
	{
		synchronized (lock)
		{
			String id = sessionId;
			// A given id is kept unless it is null or already taken. Otherwise random ids below
			// Integer.MAX_VALUE are drawn until one is free, but nothing reserves that id before
			// the session is added.
			while (id == null || sessions.containsKey(id))
				id = Integer.toString(random.nextInt(Integer.MAX_VALUE));
			return id;
		}
	}

	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized (lock)
		{
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				// This re-enters the lock the thread already holds. The origin id keeps this
				// session id until checkTimeout drops the mapping.
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	// a created session stays registered under the id it ended up with
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			if (session.getSessionId() != null)
				sessions.put(session.getSessionId(), session);
		}
	}

	public void checkTimeout(long timeNow)
	{
		List<IHTTPStreamerSession> timedOut = new ArrayList<IHTTPStreamerSession>();
		synchronized (lock)
		{
			Iterator<IHTTPStreamerSession> iter = sessions.values().iterator();
			while (iter.hasNext())
			{
				IHTTPStreamerSession session = iter.next();
				if (session.isTimeout(timeNow) || !session.isActive())
				{
					iter.remove();
					// Removes an origin mapping that points at this id, so that origin gets a
					// fresh session id on its next lookup.
					httpOriginIds.values().remove(session.getSessionId());
					timedOut.add(session);
				}
			}
		}
		for (IHTTPStreamerSession session : timedOut)
		{
			try
			{
				// A failure from either call is logged and the loop moves on to the next session.
				session.shutdownLocked();
				session.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.checkTimeout: " + e.toString());
			}
		}
	}

	public void doWatchdog()
	{
		checkTimeout(System.currentTimeMillis());
	}
}
