/*
 * Holds the raw profile-level bytes, the SPS and the PPS list of an H.264 config, and formats them
 * as text: a hex profile-level-id string and comma-joined Base64 parameter sets, as used in SDP.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public int nalUnitLen = 4;

	public String getProfileLevelIdStr()
	{
		if (profileLevel == null)
			return null;
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < profileLevel.length; i++)
		{
			// Each byte becomes two lowercase hex digits with a leading 0 where needed; example:
			// 0x4d, 0x40, 0x1f gives 4d401f.
			String hex = Integer.toHexString(profileLevel[i] & 0xff);
			if (hex.length() < 2)
				ret.append('0');
			ret.append(hex);
		}
		return ret.toString();
	}

	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
		{
			// A comma goes only between entries, so a missing SPS leaves no leading comma.
			if (ret.length() > 0)
				ret.append(',');
			ret.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return ret.toString();
	}
}
