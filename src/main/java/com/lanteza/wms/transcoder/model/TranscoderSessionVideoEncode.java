/*
 * Holds the encoder state for one named video rendition: the setup flag, the codec info,
 * frame-skip settings and counters, and the output size and frame rate. Skip count and the
 * key-frames-only flag are guarded by this object's monitor. The other fields are plain.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode extends TranscoderSessionDataEncode
{
	private boolean setup = false;
	private MediaCodecInfoVideo codecInfo = null;
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;

	public TranscoderSessionVideoEncode(String name)
	{
		super(name);
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	/**
	 * TranscoderStreamNameGroupMember counts this video encode as ready only once this value is
	 * non-null.
	 */
	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * These methods synchronize on the encode object itself, not on the lock from getLock, so
	 * holding that lock does not guard them.
	 */
	public synchronized int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public synchronized void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public synchronized boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	/**
	 * Empty hooks around encoding one frame. They do nothing unless a subclass overrides them.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameNumber)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameNumber)
	{
	}
}
