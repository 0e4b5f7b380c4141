/*
 * Registry of writer definitions keyed by name, ignoring case, with each map call synchronized.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = Collections.synchronizedMap(new TreeMap<String, MediaWriterItem>(String.CASE_INSENSITIVE_ORDER));

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	/**
	 * A null name returns null without reaching the TreeMap, whose case-insensitive comparator can
	 * throw on null.
	 */
	public MediaWriterItem getMediaWriterDef(String name)
	{
		if (name == null)
			return null;
		return mediaWriterDefs.get(name);
	}
}
