/*
 * Snapshot of the three track positions; the defaults mean no sample and every track at its end.
 */
package com.lanteza.wms.mediareader.h264;

public class H264CursorPosition
{
	public long audioSample = -1;
	public long videoSample = -1;
	public long dataSample = -1;
	public boolean audioAtEnd = true;
	public boolean videoAtEnd = true;
	public boolean dataAtEnd = true;
}
