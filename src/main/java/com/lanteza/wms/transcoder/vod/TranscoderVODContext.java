/*
 * Tracks the VOD transcoder sessions of one vhost and shuts them down when idle or when the
 * context shuts down.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderVODContext
{
	public static final long IDLE_TIMEOUT = 60000;

	private VHost vhost = null;
	private List<TranscoderVODSession> sessions = new ArrayList<TranscoderVODSession>();

	public TranscoderVODContext(VHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(TranscoderVODSession session)
	{
		sessions.add(session);
	}

	public synchronized void removeSession(TranscoderVODSession session)
	{
		sessions.remove(session);
	}

	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		List<TranscoderVODSession> idle = new ArrayList<TranscoderVODSession>();
		synchronized (this)
		{
			for (TranscoderVODSession session : sessions)
			{
				// A session is idle when more than 60000 ms have passed since its last touch.
				// Example: a gap of 60001 ms counts as idle, while exactly 60000 ms does not.
				if (now - session.getLastTouchTime() > IDLE_TIMEOUT)
					idle.add(session);
			}
		}
		// Idle sessions are gathered under the lock and shut down after it is released. A shutdown
		// that calls removeSession therefore never changes the list while this method iterates it.
		for (TranscoderVODSession session : idle)
			session.shutdown(null);
	}

	public void shutdown()
	{
		List<TranscoderVODSession> all = null;
		synchronized (this)
		{
			// Shuts down a copy of the list, for the same reason as in doWatchdog.
			all = new ArrayList<TranscoderVODSession>(sessions);
		}
		for (TranscoderVODSession session : all)
			session.shutdown(null);
	}
}
