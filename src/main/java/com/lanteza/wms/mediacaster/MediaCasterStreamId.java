/*
 * Plain holder for the three parts of a parsed media caster id: stream name, packetizer and
 * repeater. MediaCasterItem.parseIdString fills it directly through the package-private fields.
 * toString joins the three parts with fixed labels, and a part that is null prints as "null".
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	@Override
	public String toString()
	{
		return JSON.insert("", -50 - -43) + name + JSON.insert("", 719 / 204) + liveStreamPacketizer + JSON.insert("", 19 * 7) + liveStreamRepeater + "";
	}
}
