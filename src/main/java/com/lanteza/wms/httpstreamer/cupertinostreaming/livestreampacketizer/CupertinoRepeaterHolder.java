/*
 * Carries one entry for playlist or chunk output, ordered by a sequence number. An entry can hold
 * a chunk id and timecode, a TS holder, the stream mode and codec ids, encryption settings and
 * codec infos. Everything except the repeater type and the codec infos is set only by a
 * constructor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class CupertinoRepeaterHolder
{
	/**
	 * Set by every constructor; the other fields keep their defaults unless a constructor sets
	 * them.
	 */
	private long sequence = 0;
	/**
	 * Starts at 0 and, with the codec infos, is the only field that can change after construction.
	 */
	private int repeaterType = 0;
	/**
	 * The chunk id and codec ids default to -1, and the packetizer's getTSHeader treats a negative
	 * codec id as meaning there is no such stream.
	 */
	private int chunkId = -1;
	private int streamMode = 0;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private long timecode = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private CupertinoTSHolder tsHolder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		// The timecode is copied from the TS holder, so tsHolder must not be null here.
		this.timecode = tsHolder.getTimecode();
	}

	/**
	 * Full form: the stream mode, codec ids, encryption method, URL, byte arrays, key format and
	 * version, and header string are stored as given, with arrays kept by reference.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public CupertinoTSHolder getTSHolder()
	{
		return tsHolder;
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
