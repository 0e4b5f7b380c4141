/*
 * Describes a video stream (coded size, display size, profile, level and frame rate) on top of the
 * shared codec fields, for equality, copying, the binary record and display strings. serialize and
 * deserialize call MediaCodecInfoBase first and continue at the offset it returns with six 4-byte
 * ints and an 8-byte frame rate. deserialize relies on the version byte read by the base to decide
 * whether the frame rate is present. getFrameWidth, getProfile and the related getters return the
 * same fields as getVideoWidth and its peers, for the ICodecConfigInfoVideo interface.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int			videoWidth = 0;
	protected int			videoHeight = 0;
	protected int			displayWidth = 0;
	protected int			displayHeight = 0;
	protected int			videoProfile = 0;
	protected int			videoLevel = 0;
	protected double	    frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		// Type 9 marks a video record, which isVideo in the base class tests for.
		type=9;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		// The frame rate's IEEE bit pattern is folded in as its high and low 32-bit halves.
		long temp=Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public boolean equals(final MediaCodecInfoVideo obj)
	{
		return super.equals(obj) && videoWidth == obj.videoWidth &&
				videoHeight == obj.videoHeight && displayWidth == obj.displayWidth &&
				displayHeight == obj.displayHeight && videoProfile == obj.videoProfile &&
				videoLevel == obj.videoLevel && frameRate==obj.frameRate;
	}
	
	public void deepCopy(final MediaCodecInfoVideo codecInfo)
	{
		// The base copy makes a new config array; every video field, frame rate included, is then
		// copied by value.
		super.deepCopy(codecInfo);
		videoWidth=codecInfo.videoWidth;
		videoHeight=codecInfo.videoHeight;
		displayWidth=codecInfo.displayWidth;
		displayHeight=codecInfo.displayHeight;
		videoProfile=codecInfo.videoProfile;
		videoLevel=codecInfo.videoLevel;
		frameRate=codecInfo.frameRate;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints plus an 8-byte double add 32 bytes, so a record without config bytes is
		// 44 bytes.
		int size=super.getSerializeSize() + 6*4 + 8;		
		return size;
	}
	
	@Override
	public int serialize(byte[] data, int offset)
	{
		offset = super.serialize(data, offset);

		BufferUtils.intToByteArray(videoWidth, data, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(videoHeight, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(displayWidth, data, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(displayHeight, data, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(videoProfile, data, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(videoLevel, data, offset, 4);
		offset += 4;		

		// Stored as the 64-bit pattern so that longBitsToDouble in deserialize restores the exact
		// value.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), data, offset, 8);
		offset += 8;
		
		return offset;
	}
	
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}
	
	@Override
	public int deserialize(byte[] data, int offset, int length)
	{
		offset = super.deserialize(data, offset, length);
		
		videoWidth = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		
		videoHeight = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		displayWidth = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		
		displayHeight = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		videoProfile = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		
		videoLevel = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		
		// frame rate is only present in data written with format version 2 or later
		if (version > 1 && (offset+8) <= length)
		{
			frameRate=Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, offset, 8));
			offset += 8;	
		}
		
		return offset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	@Override
	public String toString()
	{
		String profileStr = videoProfile+"";
		String levelStr = videoLevel+"";
		// Only codec id 7 has profile and level turned into names by H264Utils; other ids print
		// both as numbers.
		if (codecId == 7)
		{
			profileStr = H264Utils.profileIDCToString(videoProfile);
			levelStr = H264Utils.levelIDCToString(videoLevel);
		}
		
		// The pattern from the helper call takes codec name, profile, level, coded width and
		// height, display width and height, then frame rate.
		return String.format
		(
			JSON.insert("", 53 * 33),
			FLVUtils.videoCodecToString(codecId), profileStr, levelStr, videoWidth, videoHeight, displayWidth, displayHeight, frameRate
		);
	}

	@Override
	public String toCodecsStr()
	{
		// Returned unchanged for any codec id outside 2 to 11.
		String codecStr = JSON.insert("", 59 * 19);
		switch (getCodecId()) 
		{
		case 2:
			codecStr = Base64.replace(768 / 133, "");
			break;
		case 3:
			codecStr = Base64.replace(30 - -48, "");
			break;
		case 4:
			codecStr = Base64.replace(37 * 15, "");
			break;
		case 5:
			codecStr = Base64.replace(5 * 45, "");
			break;
		case 6:
			codecStr = JSON.insert("", 38 - -54);
			break;
		case 7:
			// These locals shadow the fields but hold the same values, read through the getters.
			int videoLevel = getVideoLevel();
			int videoProfile = getVideoProfile();
			// Both must be positive; the prefix is then followed by profile and level as decimal
			// numbers, so profile 100 and level 31 append 10031.
			if (videoLevel > 0 && videoProfile > 0)
				codecStr = Base64.replace(125 + 83, "") + videoProfile + "" + videoLevel;
			else
				codecStr = Base64.replace(30 - -14, "");
			break;
		case 8:
			codecStr = JSON.insert("", 64 + 99);
			break;
		case 9:
			codecStr = Base64.replace(108 + 95, "");
			break;
		case 10:
			codecStr = Base64.replace(38 + 25, "");
			break;
		case 11:
			codecStr = Base64.replace(-41 - -54, "");
			break;
		}
		
		return codecStr;
	}

	/**
	 * Interface getter for the coded width, the same field getVideoWidth returns.
	 */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}

	public int getCodec()
	{
		return codecId;
	}

}
