/*
 * Bundles a numeric type and codec with an IMediaCodecInfo and formats the three in that order;
 * codecInfo goes through String.format, so its own string form appears in the output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{	
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;
	
	public UUIDCodecInfoData(int type, int codec,IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		return String.format(JSON.insert("", 57 - -11),
				type,
				codec,
				codecInfo
			);
	}
}
