/*
 * Caches Verimatrix keys by position id and fetches them from the smooth or cupertino key server
 * chosen by resource type. getKey serves a cached key or makes a blocking request. preFetchKey
 * queues requests that this runnable drains on the thread pool, and runIfNeeded keeps at most one
 * drain running at a time. trim evicts entries not touched within trimTimeout, and deactivate
 * stops both draining and trimming. All shared state (queue, cache, isRunning, active) is guarded
 * by lock; no network call runs while the lock is held.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	/**
	 * init must supply the pool and module before getKey, preFetchKey or trim is used, or they
	 * fail on null.
	 */
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Pending prefetch requests, taken first-in first-out by run.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	/**
	 * Fetched keys by position id.
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Idle age in milliseconds after which trim evicts a key: 10*60*1000 = 600000, i.e. ten
	 * minutes.
	 */
	protected int trimTimeout = 10*60*1000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix drmModule)
	{
		this.threadPool = threadPool;
		this.module = drmModule;
	}
		
	public VerimatrixResource getKey(long startPosition, long positionCount, String resourceName)
	{
		return getKey(startPosition, positionCount, resourceName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}
	
	/**
	 * Returns the cached key for this range, or else requests it synchronously and caches it.
	 * Returns null when the server is marked unavailable, the response is not a good key, or the
	 * request throws.
	 */
	public VerimatrixResource getKey(long startPosition, long positionCount, String resourceName, int resourceType)
	{
		VerimatrixResource vuKey = null;
		String positionId = VerimatrixResource.getPositionId(startPosition, positionCount, resourceName, resourceType);
		if (vuKey==null)
		{
			synchronized(lock)
			{
				// Only the lookup holds the lock; the server request below runs outside it, so two
				// callers that both miss can both request the key, and the later put replaces the
				// earlier one.
				vuKey = resourceList.get(positionId);
			}
			if (vuKey!=null)
			{
                if (module.debugLog)
                    WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.replace(14 - -63, "")+positionId);
			}
		}

		if (vuKey==null)
		{
			try
			{				
				// When the module reports the server down, no request is made and the method
				// returns null without caching anything.
				if (module.isServerAvailable(resourceType))
				{
					VerimatrixKeyResponse response = null;
					// Smooth resources use the smooth server address, port, timeout and secure
					// flag; every other type uses the cupertino settings.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, startPosition, resourceName, positionCount, resourceType);						
					}
					else
					{
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, startPosition, resourceName, positionCount, resourceType);						
					}
	
					// Only good keys are cached, so a failed key is requested again on the next
					// call.
					if (response.isGoodKey())
					{
						vuKey = new VerimatrixResource(startPosition, positionCount, resourceName, resourceType);
						vuKey.key = response.key;
						vuKey.location = response.location;
						vuKey.locationBase = response.locationBase;
						vuKey.lastAccessTime = System.currentTimeMillis();
						
						// Key id and license URLs are kept only for smooth resources.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							vuKey.keyId = response.keyId;
							vuKey.laUrl = response.laurl;
							vuKey.lauUrl = response.lauurl;
						}
						
						synchronized(lock)
						{
							resourceList.put(positionId, vuKey);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.replace(-7 + 124, "")+e.toString());					
			}
			
			if (vuKey!=null)
			{
                if (module.debugLog)
                    WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.replace(9 * 37, "")+positionId);
			}
		}

		if (vuKey==null)
		{
            if (module.debugLog)
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.replace(709 / 142, "")+positionId);
		}
		return vuKey;
	}
	
	public void preFetchKey(long startPosition, long positionCount, String resourceName, int resourceType)
	{
		VerimatrixResource vuKey = new VerimatrixResource(startPosition, positionCount, resourceName, resourceType);
		preFetchKey(vuKey);
	}

	/**
	 * Refreshes a cached entry's access time, or queues the resource when it is not cached. A
	 * resource equal (by equals) to one already queued is not queued twice.
	 */
	public void preFetchKey(VerimatrixResource vuKey)
	{
		String positionId = vuKey.getPositionId();
		
		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			VerimatrixResource kv = resourceList.get(positionId);
			if (kv!=null)
			{
				// Touching the entry here keeps trim from evicting a key that is still being asked
				// for.
				kv.lastAccessTime = currentTime;
			}
			else
			{
				if (!fetchQueue.contains(vuKey))
					fetchQueue.add(vuKey);
			}
			
			// Called while holding lock; Java monitors are reentrant, so the nested synchronized
			// in runIfNeeded does not block.
			runIfNeeded();
		}
	}

	/**
	 * Empties the cache only; queued prefetches stay and will refill it.
	 */
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		boolean isRunning = false;
		synchronized(lock)
		{
			isRunning = this.isRunning;
		}
		return isRunning;
	}
	
	/**
	 * Submits this runnable when the runner is active, not already running and the queue is
	 * non-empty. isRunning is set before execute so a second caller in the meantime cannot submit
	 * a second drain; run clears it.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		boolean workWaiting = false;
		synchronized(lock)
		{
			if (fetchQueue.size()>0)
				workWaiting = true;
		}
		return workWaiting;
	}

	/**
	 * Sets active to false; a running drain exits after its current request, and trim returns at
	 * its next check.
	 */
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Copies the cache values under lock, then checks each entry under its own short lock so
	 * lookups are not held up for the whole pass. For example, with the default timeout an entry
	 * last accessed 11 minutes ago (660000 ms > 600000) is removed, one at 9 minutes is kept.
	 */
	public void trim()
	{
		List<VerimatrixResource> resourceListCopy = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;

			resourceListCopy.addAll(resourceList.values());
		}
		
		long currentTime = System.currentTimeMillis();
		for(VerimatrixResource kv : resourceListCopy)
		{
			String positionId = kv.getPositionId();
			boolean removedKey = false;

			synchronized(lock)
			{
				if (currentTime - kv.lastAccessTime>trimTimeout)
				{
					resourceList.remove(positionId);
					removedKey = true;
				}
				
				// A deactivation during the pass stops trimming right away, leaving later entries
				// unchecked.
				if (!active)
					return;
			}
			
			if (removedKey)
			{
                if (module.debugLog)
                    WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.insert("", 7 * 41)+positionId);
			}
		}
	}
	
	public void run()
	{
		// Null on the first pass, so the loop goes straight to taking the first queued item.
		VerimatrixResource vuKey = null;
		while(true)
		{
			try
			{
				if (vuKey!=null && module.isServerAvailable(vuKey.resourceType))
				{
					VerimatrixKeyResponse response = null;
					if (vuKey.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						// Prefetch requests use the module's pingTimeout, and endPosition is sent
						// as the position count.
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, vuKey.startPosition, vuKey.resourceName, vuKey.endPosition, vuKey.resourceType);						
					}
					else
					{
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, vuKey.startPosition, vuKey.resourceName, vuKey.endPosition, vuKey.resourceType);						
					}
	
					// A good response stores only key and location on the queued object and caches
					// it; failures are dropped without retry.
					if (response.isGoodKey())
					{
						String positionId = vuKey.getPositionId();
						vuKey.key = response.key;
						vuKey.location = response.location;
						vuKey.lastAccessTime = System.currentTimeMillis();
						synchronized(lock)
						{
							resourceList.put(positionId, vuKey);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.insert("", 27 + 100)+e.toString());					
			}
			
			synchronized(lock)
			{
				// isRunning is cleared in the same lock block that sees the queue empty; a
				// resource queued after this point finds isRunning false and runIfNeeded starts a
				// new drain, so no queued item is left waiting.
				if (!active || fetchQueue.size()<=0)
				{
					isRunning = false;
					break;
				}
				vuKey=fetchQueue.remove(0);
			}
		}
	}
}
