/*
 * Keeps one virtual host's RTP sessions in a map keyed by session id and passes session create and
 * destroy events to registered listeners. Session ids come from the server-wide client id
 * generator and go back to it when a session is removed. The session map and the listener list
 * each have their own lock. The two-argument notify methods call the listeners, then the
 * application instance, then its module functions, logging any exception so the later steps still
 * run.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * The id is a number from the shared server generator, returned as a string, so
	 * releaseSessionId must hand it back before it can be reused.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	public List<String> getSessionIds()
	{
		// Returns a copy taken under the lock, so callers can iterate while sessions are added or
		// removed.
		List<String> result = new ArrayList<String>();
		synchronized (sessions)
		{
			result.addAll(sessions.keySet());
		}
		return result;
	}

	public void releaseSessionId(String sessionId)
	{
		// A non-numeric or null id makes parseInt throw and leaves -1, so nothing is released;
		// negative ids are skipped too. For example "42" releases 42, while "abc" releases
		// nothing.
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}

		if (id >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(id);
		}
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized (sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized (sessions)
		{
			session = sessions.remove(sessionId);
		}
		// The id is released even when no session was mapped to it.
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession rtpSession = null;
		synchronized (sessions)
		{
			rtpSession = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return rtpSession;
	}

	public RTPSession addSession(RTPSession session)
	{
		synchronized (sessions)
		{
			// The host is set before the session enters the map, so any session found there
			// already has its host. A session with the same id replaces the old one.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			this.notifySessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.replace(45 * 3, "") + e.toString());
		}

		try
		{
			appInstance.notifyRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.replace(53 * 7, "") + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.replace(15 * 5, "") + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			this.notifySessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.replace(7 - 55, "") + e.toString());
		}

		try
		{
			appInstance.notifyRTPSessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.insert("", 271 / 39) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.insert("", 118+116) + e.toString());
		}
	}

	public void notifySessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listenersShadow = null;
		synchronized (sessionListeners)
		{
			// Copying under the lock lets the callbacks run unlocked, so a listener may add or
			// remove listeners without a ConcurrentModificationException. An exception from one
			// listener stops the rest.
			listenersShadow = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for (IRTPSessionNotify listener : listenersShadow)
			listener.onRTPSessionCreate(rtpSession);
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listenersShadow = null;
		synchronized (sessionListeners)
		{
			listenersShadow = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for (IRTPSessionNotify listener : listenersShadow)
			listener.onRTPSessionDestroy(rtpSession);
	}
}
