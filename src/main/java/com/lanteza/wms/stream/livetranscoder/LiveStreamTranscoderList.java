/*
 * Registry of transcoder definitions keyed by name, plus a maximum concurrent transcode count that
 * starts at 0.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> transcoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		// The map itself is returned, so definitions are added or removed through it.
		return transcoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		// Returns null for an unknown name, as any HashMap lookup does.
		return transcoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return transcoderDefs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
