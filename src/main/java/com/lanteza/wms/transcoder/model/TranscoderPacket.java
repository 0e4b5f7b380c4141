/*
 * Raw packet buffer with its length, timecode, timecode offset and frame type.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
