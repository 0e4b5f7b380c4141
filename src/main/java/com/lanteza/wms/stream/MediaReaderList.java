/*
 * Registry of reader definitions keyed by name, ignoring case, with each map call synchronized.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = Collections.synchronizedMap(new TreeMap<String, MediaReaderItem>(String.CASE_INSENSITIVE_ORDER));

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	/**
	 * Returns null for a null name instead of passing it to the case-insensitive TreeMap, whose
	 * comparator can throw on null.
	 */
	public MediaReaderItem getMediaReaderDef(String name)
	{
		if (name == null)
			return null;
		return mediaReaderDefs.get(name);
	}
}
