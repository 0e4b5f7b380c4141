/*
 * Thread-safe registry of StreamItem definitions keyed by name; a later put with the same name
 * replaces the earlier entry.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public synchronized void putStreamDef(StreamItem streamItem)
	{
		streamDefs.put(streamItem.getName(), streamItem);
	}

	public synchronized StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	public synchronized List<String> getStreamTypeNames()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		return new ArrayList<String>(streamDefs.keySet());
	}
}
