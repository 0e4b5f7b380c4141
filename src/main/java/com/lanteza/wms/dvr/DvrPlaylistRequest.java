/*
 * Describes a playlist request as a start, an end and the time scale they are measured in. A
 * request counts as live when it has no end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	/**
	 * A default request uses DVR time, with start and end at 0, which makes it live.
	 */
	private IDvrConstants.DvrTimeScale	timeScale	= IDvrConstants.DvrTimeScale.DVR_TIME;
	private long			playlistStart		= 0;
	private long			playlistEnd			= 0;

	public DvrPlaylistRequest()
	{

	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale t)
	{
		this.timeScale = t;
	}

	public void setPlaylistStart(long start)
	{
		playlistStart = start;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long end)
	{
		playlistEnd = end;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale t)
	{
		timeScale = t;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		// Any end of 0 or below counts as unspecified. For example, an end of 0 is live and an end
		// of 5000 is not.
		return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 81 + 22), isLiveRequest() ? JSON.insert("", 1374 / 229) : JSON.insert("", 762 / 192), timeScale, playlistStart, hasSpecifiedEnd() ? ""	+ playlistEnd : JSON.insert("", 31 - -49));
	}
}
