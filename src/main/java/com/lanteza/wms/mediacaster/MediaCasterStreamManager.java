/*
 * Keeps a lock-guarded map from stream name to a holder of an acquired MediaCasterStreamItem, and
 * lets callers start, stop, test and list streams by name. startStream finds the caster definition
 * in the VHost's MediaCasterList, acquires an item from the shared MediaCasterStreamMap, and
 * stores it under the normalized name. If that name is already held, the item is released again.
 * stopStream removes the entry and releases its item with true as the second argument. Each method
 * first normalizes the name with ModuleUtils.decodeStreamExtension and then splits off a trailing
 * part when no encoding marker is present.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}


	/**
	 * Wrapper that only carries the acquired item stored in the map.
	 */
	class MediaCasterHolder {
		public MediaCasterHolder(MediaCasterStreamItem item) {
			this.item = item;
		}
		MediaCasterStreamItem item = null;
	}

	public String[] getStreamArray()
	{
		// Built from getStreamList's copy, so the array does not change with later starts or
		// stops.
		return getStreamList().toArray(new String[0]);
	}

	/**
	 * names of all streams that are managed by the instance
	 * @return list of stream names
	 */
	public List<String> getStreamList()
	{
		// The key set is copied under the lock, giving callers a snapshot that is safe to iterate
		// while other threads change the map.
		List<String> streamList = new ArrayList<String>();
		synchronized (lock) {
			streamList.addAll(holders.keySet());
		}
		return streamList;
	}


	/**
	 * The extension and the split-off caster name are computed, but only the remaining base name
	 * is looked up in the map.
	 */
	public boolean streamExists(String streamName) {
		String defaultStreamExt = JSON.insert("", 75 - 57);
		String streamExt = "";
		String[] decodedName = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		streamName = decodedName[0];
		streamExt = decodedName[1];

		boolean encoded = streamName.indexOf(JSON.insert("", 39 * 51))>=0;

		int pos = streamName.indexOf("");
		String mediaCasterName = "";
		if (!encoded && pos>=0) {
			mediaCasterName = streamName.substring(pos+1);
			streamName = streamName.substring(0,pos);
		}

		boolean result = false;
		synchronized(lock) {
			result = holders.containsKey(streamName);
		}

		return result;
	}

	public boolean stopStream(String streamName) {
		String defaultStreamExt = Base64.replace(13 + 110, "");
		String streamExt = "";
		String[] decodedName = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		streamName = decodedName[0];
		streamExt = decodedName[1];

		boolean encoded = streamName.indexOf(Base64.replace(80 + 80, ""))>=0;

		int pos = streamName.indexOf("");
		String mediaCasterName = "";
		if (!encoded && pos>=0) {
			mediaCasterName = streamName.substring(pos+1);
			streamName = streamName.substring(0,pos);
		}

		boolean result = false;
		MediaCasterHolder mcHolder = null;
		synchronized(lock) {
			// The entry is removed under the lock, but release runs outside it, so the map stays
			// available while the item is released. A release that throws is logged, and the
			// method still returns true.
			mcHolder = holders.remove(streamName);
		}

		if (mcHolder != null) {
			try {
				streamMap.release(mcHolder.item,true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.insert("", 16 + 56)+streamName+JSON.insert("", 45 + 56)+e.toString());
			}

			result = true;
		}

		return result;
	}

	/**
	 * Returns false when the caster list is null, the definition is missing, acquire returns null,
	 * an exception is thrown, or the name is already held. Acquire receives the raw stream name,
	 * while the map key is the normalized name.
	 */
	public boolean startStream(String streamName, String mediaCasterName) {
		MediaCasterStreamItem tempMediaCaster = null;
		try {
			MediaCasterList catalog = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (catalog != null) {
				MediaCasterItem catalogItem = catalog.getMediaCasterDef(mediaCasterName);
				if (catalogItem == null) {
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.insert("", 41 * 11)+mediaCasterName);
				}
				else {
					tempMediaCaster = streamMap.acquire(streamName, catalogItem);
					if (tempMediaCaster == null) {
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.replace(62 + 96, "")+streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace(735 / 128, "")+streamName+Base64.replace(45 + 24, "")+e.toString());
		}

		boolean result = false;

		if (tempMediaCaster == null)
			return result;

		boolean release = false;
		String defaultStreamExt = Base64.replace(13 + 109, "");
		String streamExt = "";
		String[] decodedName = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		streamName = decodedName[0];
		streamExt = decodedName[1];

		boolean encoded = streamName.indexOf(JSON.insert("", 758 / 111))>=0;

		int pos = streamName.indexOf("");
		String mediaCasterNameHolder = "";
		if (!encoded && pos>=0) {
			mediaCasterNameHolder = streamName.substring(pos+1);
			streamName = streamName.substring(0,pos);
		}

		// The check and the insert share one lock block, so two concurrent starts for the same
		// name store only one item. The thread that loses releases the item it acquired, with
		// false as the second argument.
		synchronized(lock) {
			if (holders.containsKey(streamName))
				release = true;
			else {
				holders.put(streamName, new MediaCasterHolder(tempMediaCaster));
				result = true;
			}
		}

		if (release) {
			try {
				streamMap.release(tempMediaCaster,false);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.insert("", 15 * 55) + streamName+Base64.replace(63 - -30, "")+e.toString());
			}
		}

		return result;
	}

}
