/*
 * Unit of encoder work holding one of three kinds of item, chosen by the constructor: a decoded
 * frame reference, a media packet, or a metadata packet with its timecode and a set-data-frame
 * flag. The fields of the other kinds stay null, 0 or false, so readers can tell the kind by which
 * field is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = 0;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
