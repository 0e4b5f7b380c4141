/*
 * Builds DVR chunks for audio, video and data from packet holders, given a DVR start, a sequence
 * number and a duration. Metadata chunks are built from a single AMF packet and its start
 * timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder audioHolder);

	public DvrChunk createDvrVideoChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder videoHolder);

	public DvrChunk createDvrDataChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long startTimecode, AMFPacket metaDataPacket);
}
