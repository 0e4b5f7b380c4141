/*
 * Registry of timed text settings held in five name-keyed HashMaps: VOD providers, live providers,
 * timed text types, output types and live ingest types. The class has no add or remove methods;
 * entries are put in through the maps that the get...Defs methods return, which are the fields
 * themselves. The get...Names methods return new lists of the current keys in HashMap order, which
 * is unordered. Single lookups return null for an unknown name, and the contains... methods tell a
 * missing name apart from one mapped to null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimedTextProviderConfiguration
{
	/**
	 * Keyed by provider name, the same string the VOD lookup and contains methods take.
	 */
	private Map<String, VODTimedTextProviderItem> vodProviders = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveProviders = new HashMap<String, LiveTimedTextProviderItem>();
	
	private Map<String, TimedTextTypeItem> timedTextTypes = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> outputTypes = new HashMap<String, TimedTextOutputTypeItem>();
	private Map<String, TimedTextLiveIngestTypeItem> liveIngestTypes = new HashMap<String, TimedTextLiveIngestTypeItem>();
    
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypes;
	}

	/**
	 * A snapshot copy: editing the list does not change the map, and later map changes do not
	 * reach the list.
	 */
	public List<String> getTimedTextTypeNames()
	{
		return new ArrayList<String>(timedTextTypes.keySet());
	}
	
	public TimedTextTypeItem getTimedTextTypeDef(String timedTextName)
	{
		return timedTextTypes.get(timedTextName);
	}

	public boolean containsTimedTextTypeDef(String timedTextName)
	{
		return timedTextTypes.containsKey(timedTextName);
	}
	
	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return outputTypes;
	}

	public List<String> getTimedTextOutputTypeNames()
	{
		return new ArrayList<String>(outputTypes.keySet());
	}
	
	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String timedTextOutputName)
	{
		return outputTypes.get(timedTextOutputName);
	}
	
	public boolean containsTimedTextOutputTypeDef(String timedTextOutputName)
	{
		return outputTypes.containsKey(timedTextOutputName);
	}
	
	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodProviders;
	}

	public List<String> getVODTimedTextProviderNames()
	{
		return new ArrayList<String>(vodProviders.keySet());
	}
	
	public VODTimedTextProviderItem getVODTimedTextProviderDef(String timedTextProviderName)
	{
		return vodProviders.get(timedTextProviderName);
	}
	
	public boolean containsVODTimedTextProviderDef(String timedTextProviderName)
	{
		return vodProviders.containsKey(timedTextProviderName);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveProviders;
	}

	public List<String> getLiveTimedTextProviderNames()
	{
		return new ArrayList<String>(liveProviders.keySet());
	}
	
	public LiveTimedTextProviderItem getLiveTimedTextProviderDef(String timedTextProviderName)
	{
		return liveProviders.get(timedTextProviderName);
	}
	
	public boolean containsLiveTimedTextProviderDef(String timedTextProviderName)
	{
		return liveProviders.containsKey(timedTextProviderName);
	}
	
	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return liveIngestTypes;
	}

	public List<String> getTimedTextLiveIngestTypeNames()
	{
		return new ArrayList<String>(liveIngestTypes.keySet());
	}
	
	/**
	 * Live ingest types have a lookup but no contains method, so a null result here can mean
	 * either no entry or an entry mapped to null.
	 */
	public TimedTextLiveIngestTypeItem getTimedTextLiveIngestTypeDef(String timedTextLiveIngestName)
	{
		return liveIngestTypes.get(timedTextLiveIngestName);
	}
}
