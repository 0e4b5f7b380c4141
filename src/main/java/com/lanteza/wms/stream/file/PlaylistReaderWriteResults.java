/*
 * Accumulates counters for one write pass: packets per type, the first and last timecodes, the
 * total size and whether the end was reached. reset returns every field to its starting value for
 * the next pass.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode set after construction or reset also becomes firstTC; calls with 40,
		// 80 and 120 leave firstTC at 40 and lastTC at 120.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
