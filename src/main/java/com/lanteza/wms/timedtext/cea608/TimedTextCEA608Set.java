/*
 * Indexes CEA-608 captions by start time in a sorted map, so that they can be walked in time
 * order.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// CEA-608 captions keyed by start time
public class TimedTextCEA608Set
{
	private SortedMap<Long, TimedTextCEA608> captionMap = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set(List<TimedTextCEA608> captions)
	{
		// A null list gives an empty set.
		if (captions != null)
		{
			for (TimedTextCEA608 caption : captions)
				captionMap.put(Long.valueOf(caption.getStartTime()), caption);
		}
	}

	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		// Returns the map itself, not a copy, so synchronization covers only the fetch.
		return captionMap;
	}
}
