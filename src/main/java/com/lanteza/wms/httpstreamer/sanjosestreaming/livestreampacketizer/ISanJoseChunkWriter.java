/*
 * Contract for a San Jose chunk writer. It takes metadata as a packet holder and audio and video
 * codec info, and reports which media it packetizes. It has startChunk with stream mode, frame
 * size and start timecode, addToChunk for holders, and endChunk with the end timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void setMetaData(SanJosePacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int streamMode, int width, int height, long startTimecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void endChunk(long timecode);
}
