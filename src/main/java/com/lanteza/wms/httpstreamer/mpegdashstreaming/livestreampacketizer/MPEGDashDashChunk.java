/*
 * Holds one chunk's packet fragments with its index, start timecode, duration, chunk type and
 * timescale; MPEGDashChunkSet files it by index and by timecode.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

public class MPEGDashDashChunk
{
	
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Stays -1 with the no-argument constructor until setChunkIndex is called.
	 */
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	private int chunkType = 0;
	/**
	 * Defaults to 1000 unless setTimescale changes it.
	 */
	private long timescale = 1000;
	/**
	 * Set when the chunk is created and has no setter.
	 */
	private Date creationDate = new Date();
	
	
	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}
	
	public MPEGDashDashChunk()
	{
	}

	public PacketFragmentList getFragments() {
		return fragments;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getChunkType() {
		return chunkType;
	}

	public void setChunkType(int chunkType) {
		this.chunkType = chunkType;
	}

	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	public long getChunkIndex() {
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	public Date getCreationDate() {
		return creationDate;
	}
		
}
