/*
 * Contract for a writer that packs live packets into chunks. It receives audio and video codec
 * info, reports which media it packetizes and which codec ids it accepts, and has startChunk,
 * addToChunk and endChunk for a chunk's segment id, codecs, packet holders and timecodes.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int audioCodecId);
	public boolean isValidVideoCodec(int videoCodecId);
	public void startChunk(int segmentId, int videoCodecId, int audioCodecId, long timecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public void endChunk(long timecode);
}
