/*
 * Shared fields and binary record for codec descriptions: a record type (8 audio, 9 video), a
 * codec id and optional raw config bytes. Subclasses call serialize, deserialize, deepCopy, equals
 * and hashCode here first and then append their own fields. This fixes the start of every record
 * as a version byte, type, codecId, a 3-byte config length and the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from a record's first byte; serialize always writes 2, and equals,
	 * hashCode and deepCopy ignore it.
	 */
	protected int		version = -1;
	protected int		type = -1;
	protected int		codecId = -1;
	/**
	 * The setter and getter hand over the array itself, so caller and object share it; only
	 * deepCopy makes a separate array.
	 */
	protected byte[]	codecConfig = null;

	@Override
	public int hashCode()
	{
		final int prime = 31;		
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		// Arrays.hashCode hashes by content and gives 0 for null, in line with Arrays.equals in
		// equals.
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public boolean equals(final MediaCodecInfoBase obj)
	{
		return obj != null && type == obj.type && codecId == obj.codecId && Arrays.equals(codecConfig, obj.codecConfig);
	}
	
	public void deepCopy(final MediaCodecInfoBase codecInfo)
	{
		type=codecInfo.type;
		codecId=codecInfo.codecId;
		
		// Cleared first so that a null source leaves null here rather than the previous bytes.
		codecConfig = null;
        if (codecInfo.codecConfig != null)
        {
        	codecConfig = new byte[codecInfo.codecConfig.length];
            System.arraycopy(codecInfo.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
    	return type;
	}

	public boolean isAudio()
    {
    	return type == 8;
    }
    
    public boolean isVideo()
    {
    	return type == 9;
    }

	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public int getSerializeSize()
	{
		// A version byte, two 4-byte ints and a 3-byte length make 12 bytes; a 5-byte config gives
		// 17.
		int size = 1 + 2*4 + 3;

		if (codecConfig != null)
			size += codecConfig.length;

		return size;
	}
	
	public int serialize(byte[] data, int offset)
	{
		// format version
		data[offset] = 2;
		offset+=1;
		
		BufferUtils.intToByteArray(type, data, offset, 4);
		offset+=4;

		BufferUtils.intToByteArray(codecId, data, offset, 4);
		offset+=4;

		if (codecConfig != null)
		{
			// 3-byte config length followed by the config bytes
			BufferUtils.intToByteArray(codecConfig.length, data, offset, 3);
			offset+=3;
			
			System.arraycopy(codecConfig, 0, data, offset, codecConfig.length);
			offset+=codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, data, offset, 3);
			offset+=3;
		}
		
		return offset;
	}
	
	public int deserialize(byte[] data, int offset, int length)
	{
		// format version
		version = data[offset];
		offset+=1;
		
		type = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;

		codecId = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;

		int codecConfigLen = BufferUtils.byteArrayToInt(data, offset, 3);
		offset+=3;

		// With length zero codecConfig is not assigned and keeps whatever it held before the call.
		if (codecConfigLen > 0)
		{
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(data, offset, codecConfig, 0, codecConfigLen);
			offset+=codecConfigLen;
		}
		
		return offset;
	}

	public String toCodecsStr()
	{
		return Base64.replace(131 / 34, "");
	}
}
