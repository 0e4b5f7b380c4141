/*
 * Holds the per-host HTTP streaming state: the session registry, a random GUID used to derive
 * keys, and a worker that checks session timeouts. init registers this object with the host's idle
 * workers so that onIdle gets called, and shutdown unregisters it. onIdle skips calls that come
 * sooner than minIdleInterval after the last dispatched run. It hands the worker to the host's
 * handler thread pool only when no earlier run is still in flight.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

/**
 * This is a main context that is used for HTTP streaming.
 */
public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	/**
	 * Measured in the same units as the idle times passed to onIdle.
	 */
	private int minIdleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
		{
			sessions.doWatchdog();
		}
	}

	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new HTTPStreamerSessions(vHost);
		guid = UUID.randomUUID().toString();
	}

	/**
	 * A new GUID changes every key that getEncKey derives afterwards.
	 */
	public void regenerateGuid()
	{
		synchronized (guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized (guid)
		{
			return guid;
		}
	}

	/**
	 * Derives a 16-byte key from the MD5 of the GUID, application name, instance name and key
	 * name, so the same inputs give the same key until regenerateGuid runs. Returns null if
	 * hashing yields null.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String keyName)
	{
		byte[] re = null;

		String id = getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + keyName;

		byte[] md5 = MD5DigestUtils.generateHashBytes(id);

		if (md5 != null)
		{
			byte keyBytes[] = new byte[16];
			System.arraycopy(md5, 0, keyBytes, 0, keyBytes.length);
			re = keyBytes;
		}

		return re;
	}

	/**
	 * Manages live sessions.
	 * @return {@link HTTPStreamerSessions}
	 */
	public HTTPStreamerSessions getSessions()
	{
		return this.sessions;
	}

	/**
	 * @return {@link IVHost}
	 */
	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long lastIdleTime)
	{
		boolean runCalled = true;
		// The first call, while lastIdleTime is still -1, always passes this check; the time is
		// stored only when a run is actually dispatched.
		if (this.lastIdleTime != -1 && (lastIdleTime - this.lastIdleTime) < minIdleInterval)
		{
			runCalled = false;
		}

		if (runCalled)
		{
			boolean runIdle = false;
			// The flag is set under idleLock before execute, so a later onIdle cannot queue the
			// same worker while it runs; the worker clears the flag under the same lock when it
			// finishes.
			synchronized (idleLock)
			{
				if (!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.idleTime = lastIdleTime;
					runIdle = true;
				}
			}

			if (runIdle)
			{
				this.lastIdleTime = lastIdleTime;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	// checks session timeouts, started from onIdle
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean running = false;
		long idleTime = -1;

		public void run()
		{
			try
			{
				// An exception from checkTimeout is logged rather than thrown, so the flag below
				// is still cleared and later idle calls can dispatch again.
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.insert("", 91 + 40) + e.toString());
			}

			synchronized (idleLock)
			{
				running = false;
			}
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
