/*
 * Stores the per-chunk values shared by index items: start and stop timecodes, a chunk index,
 * encryption info and a creation date. The rest of IHTTPStreamerMPEGDashIndexItem is left to
 * subclasses.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	/**
	 * By-time lookups compare this value directly with a millisecond timecode, so a match requires
	 * it to be in milliseconds.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * By-time lookups return this value as a 1-based chunk number; the default 0 fails their range
	 * check and yields no chunk.
	 */
	private int index = 0;
	private MPEGDashEncInfo encInfo = null;
	private Date creationDate = null;
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long timecode)
	{
		startTimecode = timecode;
	}
	
	public long getStopTimecode()
	{
		return stopTimecode;
	}
	
	public void setStopTimecode(long timecode)
	{
		stopTimecode = timecode;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int value)
	{
		index = value;
	}
	
	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}
	
	public Date getCreationDate()
	{
		return creationDate;
	}

}
