/*
 * Tracks one stream backed by a media caster, along with that caster's lifetime.
 * MediaCasterFactory creates the caster lazily, the first time a player registers or the item is
 * acquired. The application instance is notified when the caster is created, when a player is
 * registered or unregistered, and when the caster is destroyed. Registered players and an acquire
 * count keep the item alive. doWatchdog shuts it down once neither remains and no activity has
 * happened for longer than the item's keep-alive time. One lock object, exposed by getLock, guards
 * the shared state, and init must run before anything creates the caster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.replace(1 - -57, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem item = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	/**
	 * Starts true. doWatchdog clears it on an idle shutdown and shutdown clears it, while setValid
	 * can set either value.
	 */
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	/**
	 * Zero means no activity has been recorded yet. doWatchdog never expires an item in that state
	 * on its own, so the decision then rests with the caster's own watchdog.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}



	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem item, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.item = item;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mediaCaster = null;

		synchronized (lock)
		{
			mediaCaster = this.mediaCaster;
		}
		return mediaCaster;
	}

	/**
	 * With created true and no caster yet, builds one under the lock, so concurrent callers end up
	 * sharing a single caster; the create notification also runs inside the lock. With false it
	 * only returns the current caster, which may be null. A null result from the factory is stored
	 * as-is, and a later call tries again.
	 */
	private final IMediaCaster obtainMediaCaster(boolean created)
	{
		IMediaCaster mediaCaster = null;
		synchronized (lock)
		{
			if (this.mediaCaster == null && created)
			{
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, item, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
			}
			
			mediaCaster = this.mediaCaster;
		}

		return mediaCaster;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		// Creates the caster if it does not exist yet, and returns without doing anything if none
		// could be made. The player list never holds duplicates, yet the caster's registerPlayer
		// and the notification run even for a player that is already listed.
		IMediaCaster mediaCaster = obtainMediaCaster(true);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			if (!players.contains(player))
				players.add(player);
		}

		mediaCaster.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// Never creates a caster. Stamping the activity time here makes the keep-alive countdown
		// start when the last player leaves.
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			if (players.contains(player))
				players.remove(player);
			lastActivityTime = System.currentTimeMillis();
		}

		mediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	/**
	 * Example with a keep-alive time of 2000: lastActivityTime 10000 and now 12500 give 2500 idle
	 * milliseconds, which is more than 2000. With no locks and no players, this calls
	 * shutdown(false) and returns true. With now 11500, the idle time is only 1500, so the result
	 * of the caster's own doWatchdog is returned instead.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return false;

		boolean doShutdown = false;
		long now = System.currentTimeMillis();
		int keepAliveTime = item.getKeepAliveTime();
		synchronized (lock)
		{
			if (lockCount == 0 && players.size() == 0)
			{
				if (keepAliveTime > 0)
				{
					if (lastActivityTime > 0 && (now - lastActivityTime) > keepAliveTime)
					{
						doShutdown = true;
						valid = false;
					}
				}
			}
		}

		if (doShutdown)
			shutdown(false);
		else
			doShutdown = mediaCaster.doWatchdog();

		return doShutdown;
	}

	public void reset()
	{
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return;

		mediaCaster.forceReset();
	}

	/**
	 * Marks the item invalid and clears its players before stopping the caster. Exceptions from
	 * the caster's shutdown and from the destroy notification are swallowed separately, so one
	 * failing does not skip the other. The caster reference is kept, so a later
	 * obtainMediaCaster(true) returns this same caster rather than building a new one.
	 */
	public void shutdown(boolean immediate)
	{
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			valid = false;
			players.clear();
		}

		try
		{
			mediaCaster.shutdown(immediate);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e)
		{
		}
	}

	public int getPlayerCount()
	{
		int playerCount = 0;
		synchronized (lock)
		{
			playerCount = players.size();
		}

		return playerCount;
	}

	public int getLockCount()
	{
		int lockCount = 0;
		synchronized (lock)
		{
			lockCount = this.lockCount;
		}

		return lockCount;
	}

	/**
	 * Works like an acquire immediately followed by a release. It creates the caster if needed and
	 * starts the keep-alive countdown, but leaves lockCount alone.
	 */
	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}

		obtainMediaCaster(true);
	}

	/**
	 * The count is raised before the caster is created, so a concurrent doWatchdog cannot judge
	 * the item idle in between. Each acquire needs a matching release.
	 */
	public void acquire()
	{
		synchronized (lock)
		{
			lockCount++;
		}

		obtainMediaCaster(true);
	}

	public void release()
	{
		synchronized (lock)
		{
			// The count is lowered with no floor and nothing shuts the caster down here. The
			// shutdown is left to doWatchdog once the keep-alive time has passed.
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
