/*
 * Wraps one packet read from an H.264 file with a second timecode, a codec, the offset where its
 * payload starts in the packet data, and a codec config flag. The sample-based constructor also
 * records sample numbers and forces the config flag to false. Type and timecode are read from the
 * wrapped packet, giving -1 and 0 when there is none.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	/**
	 * Kept separate from the packet's absolute timecode; MediaReaderH264SmoothStreamer uses it as
	 * the media packet timecode.
	 */
	private long timecodeAlt = 0;
	private int codec = -1;
	private int dataOffset = 0;
	private long sample = -1;
	private long sampleDesc = -1;
	private boolean codecConfig = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, boolean codecConfig)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.codecConfig = codecConfig;
	}

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, long sample, long sampleDesc)
	{
		this(packet, timecodeAlt, codec, dataOffset, false);
		this.sample = sample;
		this.sampleDesc = sampleDesc;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packet == null ? -1 : packet.getType();
	}

	public long getTimecode()
	{
		return packet == null ? 0 : packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}
}
