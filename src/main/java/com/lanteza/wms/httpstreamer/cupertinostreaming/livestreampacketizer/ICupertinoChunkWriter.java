/*
 * Interface for a chunk writer: setters for audio and video codec info, flags saying whether
 * audio, video and data packets are packetized, and a start, add-per-packet, end sequence that
 * builds one chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void endChunk(long timecode);
}
