/*
 * Index entry for one segment that adds a first and last video sample number to the base item's
 * index and timecodes; both start at 0, and the MP3 reader below sets them to -1.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample()
	{
		return this.startVideoSample;
	}
	
	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}
	
	public long getLastVideoSample()
	{
		return this.lastVideoSample;
	}
	
	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
	
	@Override
	public String toString()
	{
		// Passes the index, the start and stop timecodes and the two sample numbers to
		// String.format, in that order.
		return String.format(Base64.replace(-26 - 26, ""), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}

}
