/*
 * Holds the captions of one language, keyed by start time in a TreeMap, so every read comes back
 * in ascending start-time order. Entries enter through addTimedText, which also records the most
 * recently added entry, and leave through removeTimedText or clearTimedText. Methods that touch
 * the map synchronize on the instance. The list-returning readers build new lists, so callers can
 * iterate them without holding the lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextLanguageRendition> ownerClass = TimedTextLanguageRendition.class;

	protected String languageID = null;
	/**
	 * Keyed by each entry's start time, boxed to Long so keys compare by value; a second entry
	 * with the same start time replaces the first.
	 */
	private TreeMap<Long, TimedTextEntry> captionsByStartTime = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * The entry most recently passed to addTimedText, which need not have the latest start time;
	 * removeTimedText leaves it as it is, and only clearTimedText resets it.
	 */
	private TimedTextEntry lastEntry = null;

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}
	
	public synchronized void clearTimedText()
	{
		captionsByStartTime.clear();
		lastEntry = null;
	}

	public synchronized void addTimedText(TimedTextEntry timedTextEntry)
	{
		// A null entry is ignored and does not change lastEntry.
		if (timedTextEntry != null)
		{
			captionsByStartTime.put(new Long(timedTextEntry.getStartTime()), timedTextEntry);
			lastEntry = timedTextEntry;
		}
	}
	
	public synchronized TimedTextEntry removeTimedText(long timeStart)
	{
		return captionsByStartTime.remove(new Long(timeStart));
	}

	/**
	 * Adds in the collection's iteration order, so among entries with equal start times the last
	 * one stays in the map and becomes lastEntry; a null collection does nothing.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> timedTextEntries)
	{
		if (timedTextEntries == null)
			return;
		
		for(TimedTextEntry timedTextEntry : timedTextEntries)
		{
			addTimedText(timedTextEntry);
		}
	}
	
	public TimedTextEntry getLastTimedText()
	{
		return lastEntry;
	}
	
	public synchronized int getNumberCaptions()
	{
		if (captionsByStartTime == null)
			return 0;
		return captionsByStartTime.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> listItems = new ArrayList<Long>();
		// A snapshot of the start times in ascending order; later changes to the map do not show
		// in it.
		listItems.addAll(captionsByStartTime.keySet());
		return listItems;
	}

	public synchronized List<TimedTextEntry> getTimedText(long timeStart, long timeEnd)
	{
		try
		{
			// Both bounds are passed as inclusive; with entries at 0, 1000 and 2000, a call with
			// 1000 and 2000 returns the last two. Any exception from the copy gives an empty list
			// instead of propagating.
			TreeMap<Long, TimedTextEntry> treeMapItems = TreeMapUtils.subMapCopy(captionsByStartTime, timeStart, true, timeEnd, true);
			return new ArrayList<TimedTextEntry>(treeMapItems.values());
		}
		catch(Exception e)
		{
			return new ArrayList<TimedTextEntry>();
		}
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(captionsByStartTime.values());
	}

	public synchronized TimedTextEntry getTimedText(long timeStart)
	{
		if (captionsByStartTime != null && !captionsByStartTime.isEmpty())
			return captionsByStartTime.get(new Long(timeStart));
		return null;
	}

	@Override
	public String toString()
	{
		// Builds a description from the language ID and the properties as listed by
		// StringUtils.toStringList.
		return String.format(Base64.replace(35 + 111, ""), JSON.insert("", 52 - -64), languageID, StringUtils.toStringList(properties));
	}
}
