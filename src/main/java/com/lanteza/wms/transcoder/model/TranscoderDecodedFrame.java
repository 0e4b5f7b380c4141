/*
 * Record of decoder and encoder frame indices, frame type and timecode; both indices start at -1.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long frameType = 0;
	public long timecode = 0;
}
