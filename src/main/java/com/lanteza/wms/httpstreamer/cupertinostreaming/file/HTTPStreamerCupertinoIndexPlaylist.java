/*
 * Builds the index for a media list. indexFile parses the list and keeps a bitrate-to-name map of
 * the first segment's renditions, and the name, bitrate and playlist queries read that map under
 * its own lock. A list with no renditions does not fail; it marks the index for reload. Parse
 * errors are only logged. The master playlist text lists the map's bitrates in their insertion
 * order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// a media list (SMIL): one rendition per bitrate, each served by its own file index
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Maps total bitrate to rendition name in first-insertion order. Two renditions with the same
	 * total bitrate share one key: the later name replaces the earlier one, and the key keeps its
	 * first position.
	 */
	private Map<Long, String> renditions = new LinkedHashMap<Long, String>();

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			MediaListSegment segment = mediaList == null ? null : mediaList.getFirstSegment();
			List<MediaListRendition> renditionList = segment == null ? null : segment.getRenditions();
			// A missing list, a missing first segment and an empty rendition list all land here.
			// The session's getIndex drops an index with reloadMediaList set and builds a new one
			// on its next call.
			if (renditionList == null || renditionList.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn("HTTPStreamerCupertinoIndexPlaylist.indexFile: no renditions: " + streamName);
				return;
			}
			reloadMediaList = false;
			// The map is cleared and refilled while the lock is held, and every reader takes the
			// same lock, so no reader sees a half-built map.
			synchronized (renditions)
			{
				renditions.clear();
				for (MediaListRendition rendition : renditionList)
				{
					// Only renditions of type 9 or audio-only renditions are kept; all others are
					// skipped without a log entry.
					if (rendition.getType() == 9 || rendition.isWowzaAudioOnly())
						renditions.put(Long.valueOf(rendition.getBitrateTotal()), rendition.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error("HTTPStreamerCupertinoIndexPlaylist.indexFile: " + streamName + ": " + e.toString());
		}
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		synchronized (renditions)
		{
			// A copy is returned so callers can iterate after the lock is released.
			return new ArrayList<String>(renditions.values());
		}
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (String name : getStreamNamesRaw())
		{
			String adjusted = adjustStreamName(name);
			// Falls back to the raw name when adjustStreamName gives null.
			names.add(adjusted == null ? name : adjusted);
		}
		return names;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		synchronized (renditions)
		{
			return new ArrayList<Long>(renditions.keySet());
		}
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		synchronized (renditions)
		{
			return renditions.get(Long.valueOf(bitrate));
		}
	}

	// the master playlist: one stream entry and chunklist URL per rendition
	@Override
	public String getPlaylistStr(boolean updateStreamMode)
	{
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		// Built once from the context's chunklist name and reused for every bitrate below.
		String videoBitrateAttrName = JSON.insert("", -3 - 18).replace("", cupertinoContext.getChunklistName());
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 4 + 37));
		// The version line is written only when the context's version is positive.
		if (cupertinoContext.getExtXVersion() > 0)
			sb.append(Base64.replace(-12 - 34, "").replace("", cupertinoContext.getExtXVersion()+"")+"\n");
		// Writes two lines per bitrate: one ending in the bitrate, then the chunklist line with
		// one marker replaced by a prefix plus the bitrate. Bitrates 800000 and 1500000 give four
		// lines, in map order.
		for (Long bitrate : getStreamBitrates())
		{
			sb.append(JSON.insert("", 35 * 33)+bitrate+"\n");
			sb.append((videoBitrateAttrName+JSON.insert("", 703 / 171)).replace(Base64.replace(37 * 31, ""), JSON.insert("", 17 * 49)+bitrate)+"\n");
		}
		return sb.toString();
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean useCache, long fileDuration, boolean isStorageDir)
	{
	}
}
