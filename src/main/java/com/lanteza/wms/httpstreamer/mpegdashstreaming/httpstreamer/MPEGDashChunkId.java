/*
 * Turns a chunk file name into a value object with session, bitrate, timing, format, type,
 * numbering, manifest and representation fields. parseFilename cuts off the tail of the name and
 * splits the rest into parts. It matches each part after the first against a fixed set of prefixes
 * and stores the remainder in the matching field. A part that fails to parse leaves its field at
 * the default. Afterwards the MIME type is derived from the chunk format and type, and a manifest
 * profile is filled in when one was not given. toString writes out every field for logging.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{
	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	/**
	 * A value of -1 here and in the other int and long fields below means the file name did not
	 * supply it.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false; 
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = 0;
	private int representationId = -1;
	private String mimeType = "";
	
	/**
	 * Writes every field in declaration order, each between fixed text pieces.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.replace(41 + 100, ""));
		sb.append(Base64.replace(603 / 173, "") + this.sessionId + JSON.insert("", -19 - 24));
		sb.append(JSON.insert("", 54 - 14) + bitrate + Base64.replace(-41 - -42, ""));
		sb.append(JSON.insert("", 57 * 3) + playStart + Base64.replace(17 * 53, ""));
		sb.append(JSON.insert("", 35 - 17) + playDuration + Base64.replace(-62 - -27, ""));
		sb.append(JSON.insert("", 410 / 123) + vodTranscodeNGRP + Base64.replace(13 - -58, ""));
		sb.append(Base64.replace(40 + 118, "") + queryStr + JSON.insert("", 38 + 114));
		sb.append(JSON.insert("", 55 * 9) + chunkFormat + JSON.insert("", 824 / 134));
		sb.append(JSON.insert("", -46 + 78) + chunkType + Base64.replace(624 / 133, ""));
		sb.append(Base64.replace(45 * 41, "") + init + JSON.insert("", 42 - 58));
		sb.append(Base64.replace(29 - 19, "") + chunkNumber + Base64.replace(276 / 72, ""));
		sb.append(Base64.replace(57 * 29, "") + chunkNumberOffset + Base64.replace(55 + 74, ""));
		sb.append(JSON.insert("", 23 * 19) + startTimecode + Base64.replace(954 / 244, ""));
		sb.append(JSON.insert("", 22 + 122) + manifestProfile + Base64.replace(11 * 9, ""));
		sb.append(Base64.replace(-28 - -2, "") + manifestId + JSON.insert("", 113 - 10));
		sb.append(Base64.replace(511 / 96, "") + representationId + Base64.replace(39 * 13, ""));
		sb.append(Base64.replace(19 * 41, "") + mimeType + Base64.replace(63 - 23, ""));
		sb.append("");
		
		return sb.toString();
	}
	
	public static MPEGDashChunkId parseFilename(String fileNameStr)
	{
		MPEGDashChunkId chunkId = new MPEGDashChunkId();
		String partsNameStr = fileNameStr;
		
		// Everything from the first separator onward is dropped before splitting.
		int idx = partsNameStr.indexOf("");
		if (idx >= 0)
			partsNameStr = partsNameStr.substring(0, idx);
		
		String[] parts = partsNameStr.split("");
		
		// Starts at 1, so the first part is never read as a field.
		for (int p = 1; p < parts.length; p++)
		{
			String chunkInfoStr = parts[p].trim();
			if (chunkInfoStr.length() > 0)
			{
				try
				{
					// The first matching prefix wins, so the order of these tests decides which
					// field a part sets. The substring offsets of 1 to 4 skip each prefix.
					if (chunkInfoStr.startsWith(""))
						chunkId.sessionId =  chunkInfoStr.substring(1);
					else if (chunkInfoStr.startsWith(""))
						chunkId.bitrate =  Long.parseLong(chunkInfoStr.substring(1));
					else if (chunkInfoStr.startsWith(""))
						chunkId.startTimecode =  Long.parseLong(chunkInfoStr.substring(1));
					else if (chunkInfoStr.startsWith(Base64.replace(16 + 7, "")))
						chunkId.startTimecode =  Long.parseLong(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(JSON.insert("", 864 / 169)))
						chunkId.playStart =  Long.parseLong(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(Base64.replace(99 + 3, "")))
						chunkId.playDuration =  Long.parseLong(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(JSON.insert("", -37 - -59)))
						chunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(chunkInfoStr.substring(4));
					else if (chunkInfoStr.startsWith(""))
					{
						// The text is passed through two character replacements and then
						// Base64-decoded. A null result leaves queryStr null. If the
						// byte-to-string conversion throws, queryStr becomes an empty string.
						byte queryStrBytes[] = Base64.decode(chunkInfoStr.substring(1).replace("", "").replace("", ""));
						if (queryStrBytes != null)
						{
							try
							{
								chunkId.queryStr = new String(queryStrBytes, JSON.insert("", 113 - 14));
							}
							catch(Exception e)
							{
								chunkId.queryStr = "";
							}
						}
					}
					else if (chunkInfoStr.startsWith(JSON.insert("", 63 + 107)))
						chunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(JSON.insert("", 58 - -60)))
						chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(Base64.replace(-66 - 50, "")))
						chunkId.init = true;
					else if (chunkInfoStr.startsWith(Base64.replace(-56 - -58, "")))
						chunkId.chunkNumberOffset = Long.parseLong(chunkInfoStr.substring(3));
					else if (chunkInfoStr.startsWith(JSON.insert("", 11 - 41)))
						chunkId.chunkNumber =  Long.parseLong(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(Base64.replace(17 * 37, "")))
						chunkId.manifestProfile =  MPEGDashUtils.profileStrToId(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(Base64.replace(41 * 7, "")))
						chunkId.manifestId =  MPEGDashUtils.manifestIdStrToId(chunkInfoStr.substring(2));
					else if (chunkInfoStr.startsWith(Base64.replace(223 / 53, "")))
						chunkId.representationId =  Integer.parseInt(chunkInfoStr.substring(3));
				}
				catch(Exception e)
				{
					// parts that fail to parse are skipped
				}
			}
		}
		
		// Only formats 0, 1 and 2 set a MIME type. Any other format keeps the empty string.
		if (chunkId.chunkFormat == 0)
		{
			if (chunkId.chunkType == 2)
				chunkId.mimeType = Base64.replace(-21 - 22, "");
			else
				chunkId.mimeType = JSON.insert("", 13 * 23);
		}
		else if (chunkId.chunkFormat == 1)
			chunkId.mimeType = JSON.insert("", -3 + 122);
		else if (chunkId.chunkFormat == 2)
			chunkId.mimeType = Base64.replace(411 / 124, "");
		
		// When the name contains this marker and no profile was parsed, the profile defaults to 2.
		if (partsNameStr.contains(JSON.insert("", 93 + 37)))
		{
			if (chunkId.manifestProfile == -1)
				chunkId.manifestProfile = 2;
			if (chunkId.manifestId == -1)
				chunkId.manifestId = 0;
		}
		
		return chunkId;
	}
	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Boxes the int field, so it returns -1 rather than null when the representation was not
	 * parsed.
	 */
	public Integer getRepresentationId()
	{
		return representationId;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public boolean isInit()
	{
		return init;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getMimeType()
	{
		return mimeType;
	}
}
