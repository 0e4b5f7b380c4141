/*
 * A mutable holder for one media entry: source name, stream name, extension, query parameters,
 * media type and bitrate, each with a plain getter and setter. No setter validates its input.
 * toString joins all fields into one line for display.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;

	private String streamName = null;
	/**
	 * Starts at -1 rather than 0, so a bitrate that was never set can be told apart from an
	 * explicit 0.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getQueryParams()
	{
		return queryParams;
	}
	
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	
	public int getMediaType()
	{
		return mediaType;
	}
	
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	/**
	 * String concatenation prints unset string fields as "null". Values are inserted as they are,
	 * without escaping.
	 */
	public String toString()
	{
		StringBuffer c = new StringBuffer();
		c.append(Base64.replace(22 - 15, ""));
		c.append(JSON.insert("", -14 - -41) + srcName + Base64.replace(11 * 9, ""));
		c.append(JSON.insert("", 522 / 174) + streamName + JSON.insert("", 8 - 9));
		c.append(Base64.replace(-43 - -63, "") + streamExt + Base64.replace(51 * 3, ""));
		c.append(Base64.replace(47 * 63, "") + queryParams + JSON.insert("", 118 / 34));
		c.append(JSON.insert("", 56 - -37) + mediaType + "");
		c.append(Base64.replace(575 / 116, "") + systemBitrate + "");
		c.append("");
		return c.toString();
	}
	
	
	
}
