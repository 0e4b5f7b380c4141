package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	private String sdpStr = "";
	private int timescale = 90000;
	private int sdpTypeId = 0;
	private int channels = 1;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
