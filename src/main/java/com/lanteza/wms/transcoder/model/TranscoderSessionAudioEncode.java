/*
 * Holds the encoder state for one named audio rendition: the setup flag, the codec info, the codec
 * private data, and the channel count and sample rate the encoder uses. All of it is filled in
 * through setters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode extends TranscoderSessionDataEncode
{
	private boolean setup = false;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		super(name);
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	/**
	 * TranscoderStreamNameGroupMember counts this encode as ready only once this value is
	 * non-null.
	 */
	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}
}
