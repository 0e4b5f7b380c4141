/*
 * Maps bitrate strings to playlist entries in insertion order and keeps a separate audio stream
 * name and bitrate, plus playlist-wide bitrate totals and an entry type. put numbers each new
 * bitrate by its position, get(int) finds entries by that position, and remapBitrates renames the
 * keys after entries have been added.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingLivePlaylist
{
	/**
	 * LinkedHashMap keeps insertion order, which both the assigned indexes and get(int) depend on.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a new key gets an index, equal to the current count. A replacement for an existing
		// key keeps whatever index it already carries and takes over the old slot's position.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values to reach the position, so each call walks the whole map.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Null names are skipped and duplicates are kept once; the audio stream name comes
			// last if it is not already listed.
			if (entry.getStreamName() != null && !names.contains(entry.getStreamName()))
				names.add(entry.getStreamName());
		}
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	// replaces each bitrate key with its mapped value, keeping the order
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> item : entries.entrySet())
		{
			// Unmapped keys stay as they are, and every entry's playlistBitrate is set to its
			// resulting key: {"300","600"} with "300"→"350" becomes {"350","600"}. If two keys map
			// to the same value, the later entry replaces the earlier one. Indexes are not
			// renumbered.
			String bitrate = bitrateMap.get(item.getKey());
			if (bitrate == null)
				bitrate = item.getKey();
			item.getValue().setPlaylistBitrate(bitrate);
			remapped.put(bitrate, item.getValue());
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
