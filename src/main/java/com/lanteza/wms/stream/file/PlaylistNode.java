/*
 * Holds one playlist entry: the stream name, extension, query string and play window given at
 * construction, plus start and stop timecodes recorded later and a flag for whether a not-found
 * notice was sent. Both timecodes use -1 as unset, and getDuration gives a length only once both
 * are set.
 */
package com.lanteza.wms.stream.file;

public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private double playStart = 0.0;
	private double playLen = -1.0;
	private int playReset = 1;
	/**
	 * Both start at -1; the isXTCValid checks treat any negative value as not yet recorded.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		// A new name drops the old entry's timecodes, so a duration is never carried over to a
		// different stream.
		this.startTC = -1;
		this.stopTC = -1;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public long getDuration()
	{
		if (!isStartTCValid() || !isStopTCValid())
			return -1;
		// Clamped at zero: start 1000 and stop 4000 give 3000, while stop 500 after start 1000
		// gives 0 rather than -500.
		return Math.max(0, stopTC - startTC);
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
