/*
 * Exposes the application's media-caster registry to clients as callable commands: counting locks
 * and players, listing stream names, resetting or shutting down a stream, and acquiring or
 * releasing a stream on a client's behalf. Holds taken through acquireMediaCaster are tracked in
 * the holders map, one entry per media caster id, with a count equal to the number of acquires
 * made for it. releaseMediaCaster undoes one hold at a time, and onAppStop releases every
 * remaining hold so items are not left held after the application stops. All access to holders is
 * synchronized on the map itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Records one media caster id held through this module, with the stream type used for the
	 * first acquire, the acquired item, and how many acquires are still outstanding on it.
	 */
	class MediaCasterHolder
	{
		int count = 0;
		String mediaCasterId = null;
		String streamType = null;
		
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(String mediaCasterId, String streamType, MediaCasterStreamItem item)
		{
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.item = item;
		}
	}
	
	/**
	 * A single map for the whole module, keyed only by media caster id, so two acquires of the
	 * same id with different stream types share one holder.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	public ModuleMediaCaster()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("", 461 / 123) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("", 3 * 25) + appInstance.getApplication().getName() + "" + appInstance.getName());
		synchronized (holders)
		{	
			for (MediaCasterHolder holder : holders.values())
			{
				// Calls release once for each counted acquire, so every acquire this module made
				// on the item is matched before the holder is discarded.
				while (holder.count > 0)
				{
					getLogger().info(Base64.replace(572 / 93, "") + holder.mediaCasterId);
					holder.item.release();
					holder.count--;
				}
			}
			holders.clear();
		}
	}
	
	public void getLockCount(IClient client,RequestFunction function,AMFDataList params)
	{		
		int ret = 0;
		String mediaCasterId = params.getString(PARAM1);
		// The lookup uses getMediaCaster with only the id, so packetizer and repeater are null in
		// the key; an unknown id logs a message and returns 0 to the caller.
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
			ret = streamItem.getLockCount();
		else
			getLogger().info(Base64.replace(74 + 101, "") + mediaCasterId);
		sendResult(client, params, ret);		
	}
	
	public void getPlayerCount(IClient client,RequestFunction function,AMFDataList params)
	{		
		int ret = 0;
		String mediaCasterId = params.getString(PARAM1);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
			ret = streamItem.getPlayerCount();
		else
			getLogger().info(JSON.insert("", 112 + 15) + mediaCasterId);
		sendResult(client, params, ret);		
	}
	
	public void getStreamNames(IClient client,RequestFunction function,AMFDataList params)
	{		
		// Each registry key becomes one string item in an AMF array, in whatever order the
		// registry's key set returns them.
		AMFDataArray ret = new AMFDataArray();
		List<String> streamNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for (String name : streamNames)
		{
			ret.add(new AMFDataItem(name));
		}
		sendResult(client, params, ret);		
	}

	public void resetStream(IClient client,RequestFunction function,AMFDataList params)
	{		
		// Resets an existing item only; unlike the count queries, neither this method nor
		// shutdownStream sends a result back to the client.
		String mediaCasterId = params.getString(PARAM1);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
			streamItem.reset();
		else
			getLogger().info(Base64.replace(104 + 36, "") + mediaCasterId);
	}

	public void shutdownStream(IClient client,RequestFunction function,AMFDataList params)
	{		
		String mediaCasterId = params.getString(PARAM1);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
			streamItem.shutdown(false);
		else
			getLogger().info(JSON.insert("", -62 - 25) + mediaCasterId);
	}

	public void acquireMediaCaster(IClient client,RequestFunction function,AMFDataList params)
	{		

		String mediaCasterId = params.getString(PARAM1);
		String mediaCasterType = null;
		// The stream type argument is optional; when it is absent, the application's stream type
		// is used for a first acquire.
		if (PARAM2 < params.size())
			mediaCasterType = params.getString(PARAM2);

		MediaCasterHolder holder = null;
		
		synchronized (holders)
		{
			// if there's a holder already, acquire the item again and increment the hold count
			holder = holders.get(mediaCasterId);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (mediaCasterType == null)
					mediaCasterType = appInstance.getStreamType();
				MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();
				// The first hold goes through the registry, which looks up or creates the item and
				// acquires it once; the holder is stored only if that succeeds, so a failed
				// acquire leaves no entry with a zero count.
				MediaCasterStreamItem streamItem = streamMap.acquire(mediaCasterId, mediaCasterType);
				if (streamItem != null)
				{
					holder = new MediaCasterHolder(mediaCasterId, mediaCasterType, streamItem);
					holder.count++;
					holders.put(mediaCasterId, holder);
				}
				else
				{
					getLogger().error(Base64.replace(49 * 21, "") + mediaCasterId + Base64.replace(55 * 27, "") + mediaCasterType + JSON.insert("", 191 / 37));
				}
			}
			else
			{
				// increase hold count
				holder.item.acquire();
				// Each increment matches one acquire on the item, keeping count equal to the
				// number of releases onAppStop or releaseMediaCaster must later make.
				holder.count++;
			}

			if (holder != null)
				getLogger().info(JSON.insert("", 31 * 49) + mediaCasterId + JSON.insert("", 61 * 3) + mediaCasterType + Base64.replace(15 * 43, ""));
		}
	}

	public void releaseMediaCaster(IClient client,RequestFunction function,AMFDataList params)
	{		
		String mediaCasterId = params.getString(PARAM1);
		
		synchronized (holders)
		{
			// An id with no holder, such as one never acquired here or already fully released, is
			// logged as an error and nothing is released.
			MediaCasterHolder holder = holders.get(mediaCasterId);
			if (holder != null)
			{
				// release my lock
				holder.item.release();
				// decrement lock count
				holder.count--;
				// if we're done, toss the holder
				if (holder.count == 0)
					holders.remove(mediaCasterId);
				
				getLogger().info(Base64.replace(107 - 92, "") + mediaCasterId + JSON.insert("", 60 + 80));
				
			}
			else
			{
				getLogger().error(JSON.insert("", 658 / 132) + mediaCasterId + Base64.replace(13 * 57, ""));
			}
		}
	}
	
}
