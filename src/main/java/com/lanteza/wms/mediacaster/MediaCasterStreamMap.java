/*
 * Keeps the per-application registry of live media-caster stream items, keyed by an id string
 * built from stream name, packetizer and repeater, plus a second map from a player key to the id
 * string that player is attached to. Both maps are guarded by the application's clients read/write
 * lock, so any other code holding that lock also blocks this registry. Callers get items through
 * acquire or acquireAndRelease, which route through getOrCreateItem, and pair them with release.
 * The watchdog and shutdown paths snapshot the map under the lock and call into items outside it,
 * so item callbacks never run while the lock is held.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	
	private IApplicationInstance appInstance = null;
	/**
	 * Map from id string to the item serving it; an entry is reused until it is marked invalid,
	 * removed, or dropped by the watchdog.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Map from the long built by getPlayKey to the id string of the item that player was last
	 * registered on; registerPlayer uses it to detect a player moving to another stream.
	 */
	private Map<Long, String> srcIdMap = new HashMap<Long, String>();
	/**
	 * Taken from appInstance.getClientsLockObj() in the constructor, not created here, so this
	 * registry shares its lock with the application's client handling.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	

	/**
	 * Incremented under the write lock before each new item is built, so the first item gets
	 * unique id 1 and no two items from this map share an id.
	 */
	private long idCounter = 0L;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		super();
		this.appInstance = appInstance;
		this.lock = appInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	/**
	 * The count of MediaCasterStreamItem in the list
	 */
	public int getMediaCasterCount()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = mediaCasters.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 16 - 19) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Tell the MediaCasterStreamItem objects to do a watchdog check and remove the ones that report they should stop.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> validItems = null;
		// Only a copy of the values is taken under the read lock; the watchdog calls below may be
		// slow or call back into this map, so they run after the lock is released.
		lock.readLock().lock();
		try
		{
			validItems = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 118 - 95) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> shutdownList = new ArrayList<MediaCasterStreamItem>();

		// do the watchdog checks outside the lock
		if (validItems != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				validator.onValidateMediaCastersStart(appInstance);

			// An item whose doWatchdog returns true is queued for removal from the map; this
			// method does not shut it down.
			for (MediaCasterStreamItem streamItem : validItems)
			{
				if (streamItem.doWatchdog())
					shutdownList.add(streamItem);
			}

			if (validator != null)
				validator.onValidateMediaCastersStop(appInstance);
		}

		// remove these from the map
		if (shutdownList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{

				// Between the snapshot and this write lock, getOrCreateItem may have replaced an
				// entry under the same key; comparing unique ids removes only the exact item that
				// asked to stop and leaves a newer replacement in place.
				for (MediaCasterStreamItem streamItem : shutdownList)
				{
					String name = streamItem.getMediaCasterId();
					MediaCasterStreamItem mapItem = mediaCasters.get(name);
					if (mapItem != null && mapItem.getUniqueId() == streamItem.getUniqueId())
						mediaCasters.remove(name);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 39 * 43) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
		}
		
		
	}

	/**
	 * Shutdown all the MediaCasterStreamItem objects and remove them from our map.
	 */
	public void shutdown(boolean waitForShutdown)
	{
		List<MediaCasterStreamItem> validItems = null;
		// The maps are emptied under the write lock so no new lookup finds a closing item; each
		// item is then shut down after the lock is released, and a failure in one item is logged
		// without stopping the others.
		lock.writeLock().lock();
		try
		{
			validItems = new ArrayList<MediaCasterStreamItem>();
			
			validItems.addAll(mediaCasters.values());
			
			mediaCasters.clear();
			srcIdMap.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 33 * 17) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (validItems != null)
		{
			for (MediaCasterStreamItem streamItem : validItems)
			{
				try
				{
					streamItem.shutdown(waitForShutdown);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(-1 - 46, "") + e.toString());
				}
			}
		}
	}

	private final String getPlayIdString(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = streamPlay.getParent();
		// The id is computed from the parent stream's name, packetizer and repeater; the
		// mediaCasterDef argument plays no part in it.
		String streamIdString = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());

		return streamIdString;
	}
	
	private final String buildIdString(String streamName, String packetizer,
			String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, packetizer, streamRepeater);
	}
	
	public List<String> getMediaCasterNames()
	{
		List<String> ret = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			// Returns a copy of the current keys, so callers can iterate it without holding the
			// lock.
			ret.addAll(mediaCasters.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(34 - -41, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	// returns a MediaCasterStreamItem found in the map, or a new one
	private final MediaCasterStreamItem getOrCreateItem(String streamIdString, String streamExt, MediaCasterItem mediaCasterDef, String packetizer, String streamRepeater)
	{
		
		MediaCasterStreamItem streamItem = null;
		// Lookup and insert happen under a single write lock, so two threads asking for the same
		// new id end up with one shared item rather than two.
		lock.writeLock().lock();
		try
		{
			streamItem = mediaCasters.get(streamIdString);
			// An entry that is present but reports isValid() false is treated as absent and is
			// replaced by a fresh item under the same key.
			if (streamItem != null && !streamItem.isValid())
				streamItem = null;
			if (streamItem == null)
			{
				idCounter++;
				streamItem = new MediaCasterStreamItem(idCounter);
				streamItem.init(streamIdString, streamExt, mediaCasterDef, this, packetizer, streamRepeater);
				mediaCasters.put(streamIdString, streamItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(25 * 39, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return streamItem;

	}
	
	public MediaCasterStreamItem getMediaCaster(String mediaCasterId)
	{
		return getMediaCaster(mediaCasterId, null, null);
	}
	
	/**
	 * Looks up an existing item only and never creates one; the two-argument overload passes null
	 * packetizer and repeater to build the key.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterId, String packetizer, String streamRepeater)
	{
		String streamIdString = MediaCasterItem.getIdString(mediaCasterId, packetizer, streamRepeater);

		MediaCasterStreamItem ret = null;

		lock.readLock().lock();
		try
		{
			ret = mediaCasters.get(streamIdString);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(24 - -51, "") + streamIdString + Base64.replace(65 - 48, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
		
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterStreamName, String packetizer, String streamRepeater)
	{
		return acquire(mediaCasterStreamName, packetizer, streamRepeater, (String) null);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterStreamName)
	{
		return acquire(mediaCasterStreamName, (String) null, (String) null, (String) null);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterStreamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(mediaCasterStreamName, null, null, mediaCasterDef);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterStreamName, String packetizer, String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem streamItem = null;
		String streamName = null;
		String streamExt = null;

		streamName = mediaCasterStreamName;
		streamExt = Base64.replace(810 / 144, "");

		// decodeStreamExtension returns the name and extension as a two-element array; the
		// extension handed to getOrCreateItem is the one decoded here.
		String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamAndExt[0];
		streamExt = streamAndExt[1];

		int gindex = streamName.indexOf(JSON.insert("", 294 / 88));
		boolean hasGroupName = gindex >= 0;
		
		int sindex = streamName.indexOf("");
		if (!hasGroupName && sindex >= 0)
		{
			streamName.substring(sindex + 1);
			streamName = streamName.substring(0, sindex);
		}

		
		String streamIdString = buildIdString(streamName, packetizer, streamRepeater, mediaCasterDef);

		// If an item already exists for the id, the extension and definition passed here are
		// ignored, because they are used only when a new item is built.
		streamItem = getOrCreateItem(streamIdString, streamExt, mediaCasterDef, packetizer, streamRepeater);

		// lock this item while we are handing it to the caller
		if (streamItem != null)
			streamItem.acquire();

		return streamItem;
	}

	public MediaCasterStreamItem acquireAndRelease(String mediaCasterStreamName, String packetizer, String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem streamItem = null;
		String streamName = null;
		String streamExt = null;

		streamName = mediaCasterStreamName;
		streamExt = JSON.insert("", 43 * 29);

		String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamAndExt[0];
		streamExt = streamAndExt[1];

		int gindex = streamName.indexOf(Base64.replace(957 / 209, ""));
		boolean hasGroupName = gindex >= 0;
		
		int sindex = streamName.indexOf("");
		if (!hasGroupName && sindex >= 0)
		{
			streamName.substring(sindex + 1);
			streamName = streamName.substring(0, sindex);
		}

		
		String streamIdString = buildIdString(streamName, packetizer, streamRepeater, mediaCasterDef);

		// Same lookup as acquire, but the item's acquireAndRelease is called instead of acquire,
		// so the caller does not take on a matching release.
		streamItem = getOrCreateItem(streamIdString, streamExt, mediaCasterDef, packetizer, streamRepeater);

		if (streamItem != null)
			streamItem.acquireAndRelease();

		return streamItem;
	}

	public MediaCasterStreamItem acquire(String mediaCasterStreamName, String mediaCasterItemName)
	{
		return acquire(mediaCasterStreamName, null, null, mediaCasterItemName);
	}

	public MediaCasterStreamItem acquire(String mediaCasterStreamName, String packetizer, String streamRepeater, String mediaCasterItemName)
	{
		MediaCasterStreamItem streamItem = null;
		String streamName = null;
		String streamExt = null;

		streamName = mediaCasterStreamName;
		streamExt = JSON.insert("", -42 - -18);

		String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamAndExt[0];
		streamExt = streamAndExt[1];

		int gindex = streamName.indexOf(JSON.insert("", 45 * 53));
		boolean hasGroupName = gindex >= 0;
		
		int sindex = streamName.indexOf("");
		if (!hasGroupName && sindex >= 0)
		{
			streamName.substring(sindex + 1);
			streamName = streamName.substring(0, sindex);
		}

		IVHost vhost = appInstance.getVHost();
		
		// A null item name falls back to the application's configured stream type; the name is
		// then resolved through the vhost's stream types to a stream definition, a caster name
		// read from its properties, and finally a media caster definition, and any missing link
		// logs an error and returns null without touching the map.
		if (mediaCasterItemName==null)
			mediaCasterItemName = appInstance.getStreamType();
		
		StreamItem si = vhost.getStreamTypes().getStreamDef(mediaCasterItemName);
		if (si==null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(15 * 23, "") + mediaCasterItemName);
			return null;
		}
		
		String streamCasterName = null;
		
		WMSProperties props = si.getProperties();
		if (props != null)
			streamCasterName = props.getPropertyStr(JSON.insert("", 246 / 74), streamCasterName);
 
		if (streamCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 1769 / 254) + mediaCasterItemName);
			return null;
		}
		
		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(streamCasterName);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", -38 - -48) + streamCasterName);
			return null;
		}

		// get the stream-specific MediaCasterStreamItem
		String streamIdString = buildIdString(streamName, packetizer, streamRepeater, mediaCasterDef);

		streamItem = getOrCreateItem(streamIdString, streamExt, mediaCasterDef, packetizer, streamRepeater);

		// lock this item while we are handing it to the caller
		if (streamItem != null)
			streamItem.acquire();
		
		
		return streamItem;
	}

	public void release(MediaCasterStreamItem streamItem)
	{
		streamItem.release();
	}

	public void release(MediaCasterStreamItem streamItem, boolean shutdownIfNotUsed)
	{
		boolean shutdown = false;
		// The release and the zero-count check happen under the write lock, so no acquire can slip
		// in between and pick up an item that is about to be removed.
		lock.writeLock().lock();
		try
		{
			streamItem.release();
			if (shutdownIfNotUsed && streamItem.getLockCount() == 0)
			{
				// Marking the item invalid makes getOrCreateItem replace it rather than reuse it,
				// even if some path still reaches the old instance.
				streamItem.setValid(false);
				mediaCasters.remove(streamItem.getMediaCasterId());
				shutdown = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 12 + 112) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// The shutdown runs after the lock is released, so a slow item shutdown does not block
		// other registry users.
		if (shutdown)
			streamItem.shutdown(false);
	}
	
	public void remove(MediaCasterStreamItem streamItem)
	{
		lock.writeLock().lock();
		try
		{
			// Removes by the item's media caster id, the same key the watchdog uses for removal;
			// srcIdMap entries that point to it stay in place.
			mediaCasters.remove(streamItem.getMediaCasterId());			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 267 / 69) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public String streamSrcToMediaCaster(long streamSrc)
	{
		String ret = null;
		
		// Keys of zero or below are never stored; getPlayKey returns -1 when there is no play or
		// parent stream, so such players are not looked up.
		if(streamSrc<=0L)
			return ret;
		
		lock.readLock().lock();
		try
		{
			ret = srcIdMap.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(-50 - -1, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;

	}
	

	public void addStreamSrcToMediaCaster(long streamSrc, String streamIdString)
	{
		if(streamSrc<=0L)
			return;
		lock.writeLock().lock();
		try
		{
			srcIdMap.put(new Long(streamSrc), streamIdString);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 40 - -60) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if(streamSrc<=0L)
			return;
		lock.writeLock().lock();
		try
		{
			srcIdMap.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(-47 - 45, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	private final long getPlayKey(IMediaStreamPlay streamPlay)
	{
		
		// The key packs the client id into the upper 32 bits and adds the stream source, e.g.
		// client 3 with src 5 gives (3 << 32) + 5 = 12884901893; with no client it is just the src
		// value.
		long playId = -1L;
		if(streamPlay!=null)
		{
			IMediaStream stream = streamPlay.getParent();
			if(stream!=null)
			{
				playId = stream.getSrc();
				IClient client = stream.getClient();
				if(client != null)
				{
					playId+=((long)client.getClientId())<<32;
				}
			}
		}
		return playId;
	}
	
	private final boolean isSameString(String a, String b)
	{
		// Null never equals anything, including another null, so a player with no recorded id
		// always goes through registration.
		if(a==null)
			return false;
		if(b==null)
			return false;
		return a.equals(b);
		
	}
	
	public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem streamCasterDef)
	{
		long srcId = getPlayKey(streamPlay);

		String oldIdString = streamSrcToMediaCaster(srcId);
		
		String idString = getPlayIdString(streamPlay, streamCasterDef);
		
		String streamExt = streamPlay.getParent().getExt();
		String packetizer = streamPlay.getParent().getLiveStreamPacketizer();
		String streamRepeater = streamPlay.getParent().getLiveStreamRepeater();
		
		// Work is done only when the player is new or has moved: e.g. a key recorded as "a" now
		// resolving to "b" unregisters the player from "a", registers it on "b", and records "b";
		// if it still resolves to "a", nothing changes.
		if(!isSameString(oldIdString, idString))
		{
			MediaCasterStreamItem oldStreamItem = null;
			if(oldIdString!=null)
			{
				// The old item is reached through getOrCreateItem, so if the old id has already
				// left the map, an item is created for it before the player is unregistered.
				oldStreamItem = getOrCreateItem(oldIdString, streamExt, streamCasterDef, packetizer, streamRepeater);
				if(oldStreamItem!=null)
					oldStreamItem.unregisterPlayer(streamPlay);
			}
			
			MediaCasterStreamItem newStreamItem = getOrCreateItem(idString, streamExt, streamCasterDef, packetizer, streamRepeater);
			if(newStreamItem!=null)
				newStreamItem.registerPlayer(streamPlay);
			
			addStreamSrcToMediaCaster(srcId,idString);
		}
		
	}
	
	public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem streamCasterDef)
	{
		// The key is computed before the item lookup so the srcIdMap entry for this player can be
		// cleared whatever happens to the item.
		long srcId = getPlayKey(streamPlay);
		
		String idString = getPlayIdString(streamPlay, streamCasterDef);
		
		String streamExt = streamPlay.getParent().getExt();
		String packetizer = streamPlay.getParent().getLiveStreamPacketizer();
		String streamRepeater = streamPlay.getParent().getLiveStreamRepeater();
			
		MediaCasterStreamItem streamItem = getOrCreateItem(idString, streamExt, streamCasterDef, packetizer, streamRepeater);
		if(streamItem!=null)
			streamItem.unregisterPlayer(streamPlay);
		
		clearStreamSrcToMediaCaster(srcId);
	}
	
	

	


}
