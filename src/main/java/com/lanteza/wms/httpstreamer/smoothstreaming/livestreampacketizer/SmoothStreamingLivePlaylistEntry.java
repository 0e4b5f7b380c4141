/*
 * Describes one bitrate of a live playlist: its stream name and extension, its bitrate both as
 * given and as remapped, a numeric bitrate, per-entry bitrate totals and an entry type. All fields
 * are plain values with no checks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Position set by SmoothStreamingLivePlaylist.put when the bitrate is first added; stays 0
	 * otherwise.
	 */
	private int index = 0;
	/**
	 * Remapping the playlist does not change this value.
	 */
	private String bitrate = null;
	/**
	 * Set by SmoothStreamingLivePlaylist.remapBitrates to the key the entry ends up under; null
	 * until a remap.
	 */
	private String playlistBitrate = null;
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getBitrateNum()
	{
		return bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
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
