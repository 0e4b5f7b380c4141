/*
 * Mutable record of one stream chunk: an ordered list of byte blocks with a running byte total,
 * plus counters, timing, codec and encryption settings that are filled in while the chunk is
 * built. addBlock keeps size equal to the sum of the block lengths, and setBlockList recomputes
 * that sum. The counters only grow and the first timecodes latch once, so each chunk is meant to
 * be built once. No method is synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Blocks are kept in the order they were added.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int chunkIndex = 0;
	/**
	 * Sum of the block lengths in bytes. Only addBlock and setBlockList change it.
	 */
	private int size = 0;
	/**
	 * Kept apart from size. The chunker adds raw packet sizes here, so this counts the media
	 * payload while size counts the bytes actually written out.
	 */
	private int dataSize = 0;
	/**
	 * -1 means not set. The chunker multiplies this value by 90 to get the chunk's 90 kHz start.
	 */
	private long startTimecode = -1;
	/**
	 * The chunker also scales this by 90 to stamp the footer data block.
	 */
	private long duration = 0;
	private boolean cacheable = false;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Defaults to 1, the mode the chunker writes as a transport stream. In the chunker, 2 selects
	 * MP3 audio, 4 selects AC3 audio, and any other value selects AAC.
	 */
	private int streamMode = 1;
	private boolean newCodecInfo = false;
	/**
	 * Both first timecodes stay at -1 until the matching newAudioTimecode or newVideoTimecode call
	 * latches a value.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Appends a block and adds len to size exactly as given; nothing checks len against the
	 * buffer.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	/**
	 * Returns the live list, not a copy. Adding to it directly leaves size unchanged.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list object itself, so later addBlock calls append to the caller's list. It
	 * then rebuilds size from the blocks' lengths: an empty list gives 0, and a null list throws
	 * NullPointerException.
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	/**
	 * Latches only while the stored value is negative. Example: newAudioTimecode(-5) stores -5,
	 * and a later newAudioTimecode(100) then overwrites it with 100.
	 */
	public void newAudioTimecode(long timecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
