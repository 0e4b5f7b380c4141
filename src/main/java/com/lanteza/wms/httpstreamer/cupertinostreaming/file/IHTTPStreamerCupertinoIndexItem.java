/*
 * Describes one indexed segment by its position, its start and stop timecodes and its encryption
 * info, so index code can handle segment items of any format alike.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);
}
