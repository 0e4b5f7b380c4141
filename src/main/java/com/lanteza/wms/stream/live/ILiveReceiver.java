/*
 * Defines the receiving side of a live stream. Packet bodies arrive per media type in pieces
 * through addAudioData, addVideoData and addDataData, and each piece carries the packet's total
 * size. startXPacket marks the start of a new packet, and getXMissing reports how much of a given
 * size is still owed. The other methods expose buffered packets, the last key frame, codec config
 * packets keyed by timecode, the last received, sent and flushed timecodes, codec ids and a
 * packetizer lookup by name. NullLiveReceiver shows the piece bookkeeping in its simplest form.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver extends IMediaStreamMetaDataProvider
{
	public void init(IMediaStream stream);
	public void setSrc(int src);
	/**
	 * NullLiveReceiver starts these at 8000 and 200 and only stores them.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	public int getAudioMissing(int size);
	public int getVideoMissing(int size);
	public int getDataMissing(int size);
	public void addAudioData(byte[] data, int offset, int size, int totalSize, long timecode);
	public void addVideoData(byte[] data, int offset, int size, int totalSize, long timecode);
	public void addDataData(byte[] data, int offset, int size, int totalSize, long timecode);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void flush();
	public void trim();
	public void shutdown();
	public void close();
	public void resetTimecodes();
	public void updateLoggingValues();
	public long getMaxTimecode();
	public int getPacketCount();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	public long getTimecodeOffset();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getAudioCodecId();
	public int getVideoCodecId();
	public void setAudioCodecId(int audioCodecId);
	public void setVideoCodecId(int videoCodecId);
	/**
	 * Takes which media types the caller needs; NullLiveReceiver always answers false.
	 */
	public boolean isPublishStreamReady(boolean useVideo, boolean useAudio);
}
