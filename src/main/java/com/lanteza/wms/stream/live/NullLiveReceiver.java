/*
 * Implements ILiveReceiver without storing any media. It counts the bytes of each packet as pieces
 * arrive, so getXMissing can report what remains, and it keeps the latency, rate and codec
 * settings it is given. Every other query gets -1, zero, null, false or an empty list. flush,
 * trim, shutdown and close do nothing, and onStreamStart ignores its metadata.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Default limits, only stored; nothing in this class reads them back.
	 */
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;
	/**
	 * Bytes received so far of the current audio, video and data packet. Each is zeroed when a
	 * packet starts, when it completes, or when timecodes are reset.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public int getAudioMissing(int size)
	{
		// Expects size to be the full packet length. With 128 of 300 bytes received the result is
		// 172, and a fresh or just-completed packet gives the full 300.
		return size - audioLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public void addAudioData(byte[] data, int offset, int size, int totalSize, long timecode)
	{
		// Ignores data, offset and timecode. For totalSize 300 and 128-byte pieces the level goes
		// 128, then 256, then 384, which reaches the total and resets to 0 for the next packet.
		audioLevel += size;
		if (audioLevel >= totalSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int size, int totalSize, long timecode)
	{
		videoLevel += size;
		if (videoLevel >= totalSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int size, int totalSize, long timecode)
	{
		dataLevel += size;
		if (dataLevel >= totalSize)
			dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public void resetTimecodes()
	{
		// Clears only the partial-packet counters, because no timecodes are kept here.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new empty list on each call, so callers may add to it without affecting the
		// receiver.
		return new ArrayList<AMFPacket>();
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public boolean isPublishStreamReady(boolean useVideo, boolean useAudio)
	{
		// Always false, so a caller waiting for readiness never sees this receiver as ready.
		return false;
	}

	public void onStreamStart(List metaDataPackets, long timecode)
	{
	}
}
