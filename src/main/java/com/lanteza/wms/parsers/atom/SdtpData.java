/*
 * Pairs a version with raw bytes for display. toString reads data.length, so data must be set
 * before it is called, and it prints a short byte dump on one line.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{	
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.replace(45+42,""),version,data.length,DebugUtils.formatBytesShort(data).replaceAll("\n",""));
	}

}
