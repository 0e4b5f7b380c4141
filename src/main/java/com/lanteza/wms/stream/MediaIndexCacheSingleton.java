/*
 * Caches media index items per key and file, so an index built once can be reused until the file
 * changes or goes unused. Callers hand freshly built items to addPending, and they become visible
 * to get only after doWatchdog runs: expired cached entries are dropped first, then pending items
 * are promoted. Both maps are keyed by toCacheId, and each is guarded by its own monitor. An
 * item's checksum and last-access time are changed only while holding that item's own lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton
{
	/**
	 * 1000 * 60 * 60 * 4 = 14,400,000 ms, i.e. four hours of no access before removeExpired drops
	 * an entry.
	 */
	public static final long TIMEOUT = 1000L * 60 * 60 * 4;
	
	private static MediaIndexCacheSingleton instance = null;
	
	/**
	 * Entries served by get; only promotePending adds to it.
	 */
	private Map cachedItems = new HashMap();
	/**
	 * Items from addPending waiting for the next watchdog pass; promotePending empties it on every
	 * pass.
	 */
	private Map pendingItems = new HashMap();
	
	/**
	 * Builds the instance lazily; after shutdown the next call builds a fresh, empty cache.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{	
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		
		return instance;
	}

	/**
	 * The key is followed by the reader's path, or by a fixed string when there is no reader, so
	 * the same key used with two files gives two separate entries.
	 */
	public static String toCacheId(String key, IRandomAccessReader reader)
	{
		return key + "" + (((reader == null)?JSON.insert("",39*63):reader.getPath()));
	}

	/**
	 * Joins length and last-modified time with no separator, e.g. 1024 bytes and 5000 gives
	 * "10245000". A null reader or a missing file gives a fixed string instead.
	 */
	public static String toChecksum(IRandomAccessReader reader)
	{
		if (reader == null)
			return JSON.insert("",-32-36);
		
		if (reader.exists())
			return reader.length()+""+reader.lastModified();

		return Base64.replace(19*53,"");
	}

	public void start()
	{
	}
	
	/**
	 * After this call this object's maps are null, so callers must go back through getInstance.
	 */
	public void shutdown()
	{
		synchronized(cachedItems)
		{
			cachedItems.clear();						
		}
		cachedItems = null;

		synchronized(pendingItems)
		{
			pendingItems.clear();			
		}
		pendingItems = null;

		instance = null;
	}
	
	/**
	 * Expiry runs first, so a pending item whose cached counterpart has just expired is promoted
	 * in the same pass, as if no entry existed.
	 */
	public void doWatchdog()
	{
		removeExpired();
		promotePending();
	}
	
	private final void logCacheItem(String header, String key, IMediaIndexItem itm)
	{
		long age = System.currentTimeMillis()-itm.getLastAccessed();
		String logStr = header + JSON.insert("",60+62)+key+""+Base64.replace(983/141,"")+age+Base64.replace(-20 - -61,"")+itm.getChecksum()+Base64.replace(-56-58,"")+itm.getExtent()+JSON.insert("",55*43)+itm.isHitEnd()+"";
		
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(logStr);
	}

	private final void removeExpired()
	{
		// Keys are snapshotted so the lock is not held across the whole scan; each entry is looked
		// up again under the lock.
		List<String> cacheIds = new ArrayList<String>();
		synchronized(cachedItems)
		{
			cacheIds.addAll(cachedItems.keySet());
		}

		long now = System.currentTimeMillis();
		for (String cacheId : cacheIds)
		{
			synchronized(cachedItems)
			{
				IMediaIndexItem itm = (IMediaIndexItem)cachedItems.get(cacheId);
				// The comparison is strict, so an item exactly TIMEOUT old survives until the next
				// pass.
				if (now-itm.getLastAccessed() > TIMEOUT)
					cachedItems.remove(cacheId);
			}
		}		
	}

	private final void promotePending()
	{
		Map tmpPendingItems = null;
		
		// Copying and clearing under one lock means items added during promotion wait for the next
		// pass rather than being lost.
		synchronized(this.pendingItems)
		{
			tmpPendingItems = new HashMap(this.pendingItems);
			this.pendingItems.clear();
		}
		
		Set<String> cacheIds = tmpPendingItems.keySet();
		for (String cacheId : cacheIds)
		{
			IMediaIndexItem newCachedItem = (IMediaIndexItem)tmpPendingItems.get(cacheId);
			IMediaIndexItem promotedItem = null;
			
			IMediaIndexItem cachedItem;
			synchronized(this.cachedItems)
			{
				cachedItem = (IMediaIndexItem)this.cachedItems.get(cacheId);
			}
			
			synchronized(newCachedItem)
			{
				if (cachedItem != null)
				{
					// A different checksum means the file changed, so the cached entry is replaced
					// whatever its extent.
					if (!newCachedItem.getChecksum().equals(cachedItem.getChecksum()))
					{
						cachedItem = null;
					}
					// pending item covers a larger extent than the cached one
					else if (newCachedItem.getExtent() > cachedItem.getExtent())
					{
						cachedItem = null;
					}
				}
				
				// When a matching entry with an equal or larger extent exists, the pending item is
				// simply dropped, because the pending map was already cleared.
				if (cachedItem == null)
				{
					// The clone, not the pending object, is what goes into the cache.
					promotedItem = (IMediaIndexItem)newCachedItem.clone();
				}
			}

			if (promotedItem != null)
			{
				synchronized(promotedItem)
				{
					// The promoted item's four-hour expiry window starts at promotion.
					promotedItem.setLastAccessed(System.currentTimeMillis());
				}

				synchronized(this.cachedItems)
				{
					this.cachedItems.put(cacheId, promotedItem);
				}
			}
		}
	}

	/**
	 * The checksum is stamped onto the item before it enters the pending map. get cannot return
	 * the item until doWatchdog has promoted it.
	 */
	public void addPending(String key, IRandomAccessReader reader, IMediaIndexItem item)
	{
		synchronized(item)
		{
			item.setChecksum(reader);
		}
		
		synchronized(pendingItems)
		{
			pendingItems.put(toCacheId(key, reader), item);			
		}
	}
	
	/**
	 * Returns a cached entry only when its stored checksum still matches the reader's current one;
	 * otherwise returns null and the caller must build a new index.
	 */
	public IMediaIndexItem get(String key, IRandomAccessReader reader)
	{
		IMediaIndexItem cachedItem = null;
		synchronized(cachedItems)
		{
			cachedItem = (IMediaIndexItem)cachedItems.get(toCacheId(key,reader));
			if (cachedItem != null)
			{
				String checksum= toChecksum(reader);
				
				// Also rejects the hit when the current checksum equals one specific fixed string.
				if (!cachedItem.getChecksum().equals(checksum) || checksum.equals(JSON.insert("",16-7)))
				{
					cachedItem = null;
				}
			}
		}
		
		if (cachedItem != null)
		{
			synchronized(cachedItem)
			{
				// A hit resets the expiry clock for this entry.
				cachedItem.setLastAccessed(System.currentTimeMillis());
			}
			
			String cacheId = Base64.replace(25*29,"")+toCacheId(key,reader)+Base64.replace(38+10,"");
			logCacheItem(cacheId,toCacheId(key,reader),cachedItem);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(Base64.replace(-39-23,"")+toCacheId(key,reader)+JSON.insert("",41*41));
		}
		
		return cachedItem;
	}
}
