/*
 * Bounds of one indexed fragment; MediaReaderMP3SmoothStreamer keys fragments by timecode and
 * reads frames until endTimecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = 0;

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
	}
}
