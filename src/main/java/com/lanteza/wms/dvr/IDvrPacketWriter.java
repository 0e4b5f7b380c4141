/*
 * Receives recorded media for writing. It reports which tracks it can record and takes codec info
 * and metadata. Packets are added between startChunk and endChunk, which bracket each chunk with
 * its video timecodes and, at the start, its UTC time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo);

	public void sendOnMetadata(long utcTimecode, AMFPacket amfPacket);

	public void startChunk(int chunkId, int vCodecId, int aCodecId, long vTimecode, long utcTimecode);

	public void endChunk(long vTimecode, long vNextTimecode);

	public void addToChunk(DvrPacketHolder holder);
}
