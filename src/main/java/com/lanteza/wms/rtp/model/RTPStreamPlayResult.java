package com.lanteza.wms.rtp.model;

public class RTPStreamPlayResult
{
	private double rangeStart = 0;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
