/*
 * Sorts a caption list by start time into a TreeMap; a null list gives an empty map.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// AMF captions keyed by start time
public class TimedTextAMFDataSet
{
	private SortedMap<Long, TimedTextAMF> captionMap = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet(List<TimedTextAMF> captions)
	{
		if (captions != null)
		{
			for (TimedTextAMF caption : captions)
				captionMap.put(Long.valueOf(caption.getStartTime()), caption);
		}
	}

	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return captionMap;
	}
}
