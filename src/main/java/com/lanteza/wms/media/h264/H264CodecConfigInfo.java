/*
 * Holds values parsed from an H.264 codec config (profile, level, size of the NAL length prefix,
 * coded and display size, sample aspect ratio and frame rate) and exposes them through
 * ICodecConfigInfoVideo.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	/**
	 * Number of bytes in each NAL unit length prefix; defaults to 4.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * The sample aspect ratio defaults to 1:1, meaning square pixels.
	 */
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0.0;
	public int chromaFormatIDC = 1;

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return 7;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public String toString()
	{
		return "{profile:" + profileIDC + " level:" + levelIDC + " frame:" + width + "x" + height + " display:" + displayWidth + "x" + displayHeight + " fps:" + frameRate + " nalUnitLen:" + nalUnitLen + "}";
	}
}
