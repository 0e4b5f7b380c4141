/*
 * Accessors for one segment entry: its sequence number, start and stop timecodes, encryption info
 * and creation date, as stored in lists such as the live index item's.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

public interface IHTTPStreamerMPEGDashIndexItem
{
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public int getIndex();
	public void setIndex(int index);
	public void setEncInfo(MPEGDashEncInfo encInfo);
	public MPEGDashEncInfo getEncInfo();
	public void setCreationDate(Date creationDate);
	public Date getCreationDate();

}
