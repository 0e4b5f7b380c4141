/*
 * Parses a fragment request URL into session, bitrate, start timecode, segment, fragment, play
 * window, query and transcode fields, and holds them for callers. parseURL first cuts off any
 * query part. When the caller says data is present, it peels off a trailing data part that carries
 * the segment and fragment numbers. It then drops trailing separators and splits the last path
 * name into prefixed tokens, each filling one field. Every parse error is caught per value, so a
 * bad token only leaves its field at the default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Stays -1 unless a duration token parses; every other numeric field defaults to 0.
	 */
	private long playDuration = -1;
	/**
	 * Empty rather than null when no query token is given or its decode fails.
	 */
	private String queryStr = "";
	private String vodTranscodeNgrp = null;

	public static SanJoseFragmentId parseURL(String url, boolean haveData)
	{
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();

		// A marker at index 0 is not cut, since the test needs an index above 0.
		int queryInx = url.indexOf("");
		if (queryInx > 0)
		{
			url = url.substring(0, queryInx);
		}

		if (haveData)
		{
			String data = null;
			// With haveData set but no data marker, the method returns at once with all defaults
			// and never reads the name tokens.
			int dataInx = url.lastIndexOf("");
			if (dataInx >= 0)
			{
				data = url.substring(dataInx + 1).trim();
				url = url.substring(0, dataInx);
			}
			else
			{
				return fragmentId;
			}

			String[] spd = data.split(JSON.insert("", 41 * 35));
			// The segment number is the text after the first three characters of the first part; a
			// short or non-numeric part leaves segmentId at 0.
			if (spd != null && spd.length >= 1 && spd[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(spd[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}
			if (spd != null && spd.length >= 2 && spd[1].length() > 3)
			{
				try
				{
					// The fragment number is read after a four-character prefix; a parse failure
					// keeps fragmentId at 0.
					fragmentId.fragmentId = Long.parseLong(spd[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
		}

		// Strips repeated trailing separators so that the last separator found below starts the
		// name, not an empty tail.
		while (url.length() != 0 && url.endsWith(""))
			url = url.substring(0, url.lastIndexOf(""));

		int begInx, endInx;

		begInx = url.lastIndexOf("");
		if (begInx >= 0)
		{
			String name = url.substring(begInx + 1);
			// The name ends at its last marker, so anything from that marker on is not read as a
			// token.
			endInx = name.lastIndexOf("");
			if (endInx >= 0)
			{
				name = name.substring(0, endInx);
				String[] spd = name.split("");
				for (int i = 0; i < spd.length; i++)
				{
					String val = spd[i].trim();
					if (val.length() > 0)
					{
						try
						{
							// The first matching prefix wins, so the order of these checks decides
							// which field a token fills when it could match more than one prefix.
							if (val.startsWith(""))
							{
								fragmentId.sessionId = val.substring(1);
							}
							else if (val.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(val.substring(1));
							}
							else if (val.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(val.substring(1));
							}
							else if (val.startsWith(JSON.insert("", 1346 / 227)))
							{
								fragmentId.playStart = Long.parseLong(val.substring(2));
							}
							else if (val.startsWith(JSON.insert("", 21 - 27)))
							{
								fragmentId.playDuration = Long.parseLong(val.substring(2));
							}
							else if (val.startsWith(Base64.replace(14 + 85, "")))
							{
								fragmentId.vodTranscodeNgrp = HTTPStreamerUtils.urlDecodeParam(val.substring(4));
							}
							else if (val.startsWith(""))
							{
								// Characters are replaced before the Base64 decode; a null result
								// leaves queryStr unchanged.
								byte[] bytes = Base64.decode(val.substring(1).replace("", "").replace("", ""));
								if (bytes != null)
								{
									try
									{
										fragmentId.queryStr = new String(bytes, Base64.replace(613 / 88, ""));
									}
									catch (Exception inner)
									{
										fragmentId.queryStr = "";
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}

		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of session, bitrate, segment, fragment and start timecode; the
		// play window, query and transcode fields are left out.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(58 + 88, ""));
		sb.append(JSON.insert("", 243 / 48) + sessionId + "");
		sb.append(JSON.insert("", 1404 / 241) + bitrate + "");
		sb.append(JSON.insert("", 23 * 29) + segmentId + "");
		sb.append(JSON.insert("", 55 * 15) + fragmentId + "");
		sb.append(JSON.insert("", 17 + 56) + startTimecode + "");
		sb.append("");
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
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

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNgrp;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNgrp = vodTranscodeNGRP;
	}
}
