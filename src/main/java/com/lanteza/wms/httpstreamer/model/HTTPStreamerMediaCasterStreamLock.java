/*
 * Records the media caster stream items acquired on behalf of a caller so they can all be released
 * together. Items are acquired by stream name through the application instance's stream map and
 * stored in a list guarded by that list's own monitor. Unlocking swaps the list out under the
 * monitor and releases the items after leaving it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	private List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizerName, String repeaterName, String streamTypeStr)
	{
		if (streamNames == null || appInstance == null)
			return;
		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		synchronized (streamItems)
		{
			for (String streamName : streamNames)
			{
				// The list overload maps each name before acquiring it and passes the stream type.
				// The single-name overload passes its name unmapped and calls acquire without a
				// type.
				MediaCasterStreamItem item = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName), packetizerName, repeaterName, streamTypeStr);
				// Null results from acquire are not stored, so only items actually acquired are
				// released later.
				if (item != null)
					streamItems.add(item);
			}
		}
	}

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizerName, String repeaterName, String reason)
	{
		if (streamName == null || appInstance == null)
			return;
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(streamName, packetizerName, repeaterName);
		if (item != null)
		{
			synchronized (streamItems)
			{
				streamItems.add(item);
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = null;
		synchronized (streamItems)
		{
			// Copies and clears under the monitor, then releases outside it. Release calls
			// therefore never hold the monitor, and a second unlock finds nothing left to release.
			items = new ArrayList<MediaCasterStreamItem>(streamItems);
			streamItems.clear();
		}
		// With a null instance, the items are still cleared from the list, so this object never
		// releases them.
		if (appInstance == null)
			return;
		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		for (MediaCasterStreamItem item : items)
			mediaCasterStreams.release(item);
	}
}
