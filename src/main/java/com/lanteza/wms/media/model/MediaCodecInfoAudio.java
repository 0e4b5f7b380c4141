/*
 * Holds the parameters of an audio stream (sample rate, channel count, samples per frame and
 * object type) on top of the shared codec fields. It turns them into a fixed binary record, a log
 * string and a codecs string. serialize and deserialize first delegate to MediaCodecInfoBase,
 * which handles the common header and config bytes and returns the next offset. They then write or
 * read the four audio ints at that offset, so both sides must keep the same field order.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	
	/**
	 * All four audio values start at zero and are stored in the record as 4-byte ints in this
	 * declaration order.
	 */
	protected int			audioSampleFrequency = 0;
	protected int			audioChannels = 0;
	protected int			audioSamplesPerFrame = 0;
	protected int			audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		type=8;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the base hash of type, codecId and config bytes, then folds in the same four
		// fields that equals compares.
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}

	public boolean equals(final MediaCodecInfoAudio obj)
	{
		// super.equals returns false for a null argument, and the short-circuit && stops before
		// any field of obj is read.
		return super.equals(obj) && audioSampleFrequency == obj.audioSampleFrequency &&
				audioChannels == obj.audioChannels && audioSamplesPerFrame == obj.audioSamplesPerFrame && audioObjectType == obj.audioObjectType;
	}

	public void deepCopy(final MediaCodecInfoAudio codecInfo)
	{
		// The base copy gives this object its own array of config bytes but does not copy version.
		super.deepCopy(codecInfo);
		audioSampleFrequency=codecInfo.audioSampleFrequency;
		audioChannels=codecInfo.audioChannels;
		audioSamplesPerFrame=codecInfo.audioSamplesPerFrame;
		audioObjectType=codecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	@Override
	public int getSerializeSize()
	{
		// Adds four 4-byte ints to the base size: with no config bytes the base gives 12, so the
		// audio record is 28 bytes.
		return super.getSerializeSize() + 4*4;
	}
	
	@Override
	public int serialize(byte[] data, int offset)
	{
		// The base header comes first and returns the offset just past its config bytes, where the
		// audio ints begin.
		offset = super.serialize(data, offset);

		BufferUtils.intToByteArray(audioSampleFrequency, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioChannels, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioSamplesPerFrame, data, offset, 4);
		offset += 4;		
		
		BufferUtils.intToByteArray(audioObjectType, data, offset, 4);
		offset += 4;		
		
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
		
		audioSampleFrequency = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;		
		
		audioChannels = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		audioSamplesPerFrame = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		
		audioObjectType = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		
		return offset;
	}
	
	@Override
	public String toString()
	{
		String profileStr = audioObjectType+"";
		// Only codec ids 10 and 2 have the object type shown through
		// AACUtils.profileObjectTypeToString; any other id prints it as a number.
		if (codecId == 10 || codecId == 2)
			profileStr = AACUtils.profileObjectTypeToString(audioObjectType);
		
		// The pattern from the helper call takes, in order, codec name, channels, sample rate,
		// samples per frame and profile text.
		return String.format
		(
			Base64.replace(39 * 9, ""),
			FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, profileStr
		);
	}

	@Override
	public String toCodecsStr()
	{
		// This initial value is returned for any id the switch does not list, such as 12 to 14 or
		// the unset -1.
		String codecStr = Base64.replace(3 * 61, "");
		switch (getCodecId()) 
		{
		case 0:
			codecStr = JSON.insert("", -2 - -10);
			break;
		case 1:
			codecStr = Base64.replace(1336 / 210, "");
			break;
		case 2:
			// Cases 2, 10 and 15 append the object type as a decimal number to their prefix; the
			// other cases return a fixed string.
			codecStr = JSON.insert("", 76 + 31) + getAudioObjectType();
			break;
		case 3:
			codecStr = JSON.insert("", 57 * 43);
			break;
		case 4:
			codecStr = Base64.replace(981 / 188, "");
			break;
		case 5:			
			codecStr = Base64.replace(281 / 81, "");
			break;
		case 6:
			codecStr = JSON.insert("", 107 + 29);
			break;
		case 7:
			codecStr = Base64.replace(31 + 8, "");
			break;
		case 8:
			codecStr = JSON.insert("", 41 * 13);
			break;
		case 9:
			codecStr = JSON.insert("", 12 - 60);
			break;
		case 10:
			// An object type of zero or below, including the default 0, selects a string with no
			// number.
			if (getAudioObjectType() > 0)
				codecStr = JSON.insert("", 491 / 124) + getAudioObjectType();
			else
				codecStr = JSON.insert("", 1207 / 204);
			break;
		case 11:
			codecStr = JSON.insert("", 8 - -24);
			break;
		case 15:
			codecStr = Base64.replace(18 - 39, "") + getAudioObjectType();
			break;
		}
		
		return codecStr;
	}
}
