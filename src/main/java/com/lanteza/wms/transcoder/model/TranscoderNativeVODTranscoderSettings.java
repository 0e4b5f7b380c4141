/*
 * Output settings of a VOD transcode. Video and audio codecs start as passthrough, the numeric
 * settings start at 0 and the codec config starts as null.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	public int videoImplementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	public int videoBitrate = 0;
	public int width = 0;
	public int height = 0;
	public double frameRate = 0.0;
	public int keyFrameInterval = 0;
	public int audioCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	public int audioBitrate = 0;
	public int audioSampleRate = 0;
	public byte[] videoCodecConfig = null;
}
