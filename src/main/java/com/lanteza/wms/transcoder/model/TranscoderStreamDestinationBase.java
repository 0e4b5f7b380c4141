/*
 * Holds the encoder settings for one destination track: codec, implementation, bitrate as both a
 * number and a string, sample rate and GPU id, plus a one-shot flag for logging a stop. The codec
 * field also serves as the mode: pass-through is the default, and a separate value marks the track
 * disabled.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * With this default, a track counts as pass-through until setCodec assigns another value.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Reads the old value and sets the flag in one synchronized step. Only the first caller ever
	 * gets false, and every later caller gets true.
	 */
	public synchronized boolean getAndSetLogStop()
	{
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
