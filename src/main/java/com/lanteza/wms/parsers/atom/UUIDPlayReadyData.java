/*
 * Holds the fields read for a PlayReady-style record together with its raw payload, and renders
 * version, flags, width, height and a short byte dump for logs.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	private int recordCount;
	private int version;
	private int flags;
	private int width;
	private int height;
	public byte[] data;
	
	public UUIDPlayReadyData(int recordCount, int version, int flags, int width, int height, byte[] data)
	{
		this.recordCount = recordCount;
		this.version = version;
		this.flags = flags;
		this.width = width;
		this.height = height;
		this.data = data;
	}

	@Override
	public String toString()
	{
		// recordCount is stored by the constructor but is not part of this text.
		return String.format(Base64.replace(-63 - -56, ""),version,flags,width,height,DebugUtils.formatBytesShort(data));
	}


}
