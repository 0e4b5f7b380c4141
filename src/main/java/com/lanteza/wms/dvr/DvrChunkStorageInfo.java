/*
 * Public-field record of a stored chunk's index and the video, audio and data start, packet and
 * UTC times; -1 marks a value that has not been set.
 */
package com.lanteza.wms.dvr;

public class DvrChunkStorageInfo
{
	public long index = -1;
	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;
	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;
	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}
}
