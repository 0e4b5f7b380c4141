/*
 * Outcome of a seek: the requested timecode, the timecode and reader position found, a separate
 * video timecode and position, and an int result type and track.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultType = 0;
	private int resultTrack = 0;

	/**
	 * resultTimecode starts equal to the search timecode, so a seek that never calls setResults
	 * reports landing exactly where asked; resultVideoTimecode stays -1 until set.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Sets the main position, timecode, type and track together; the video timecode and video
	 * position are left untouched and must be set separately.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultTrack)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultTrack = resultTrack;
	}

	/**
	 * Changes only the search timecode; resultTimecode keeps its value, unlike the constructor,
	 * which copies one into the other.
	 */
	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
