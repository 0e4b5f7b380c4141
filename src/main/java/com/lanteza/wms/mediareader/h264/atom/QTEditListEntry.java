/*
 * Holds one edit-list entry of a track: its duration, media start time and playback rate, with
 * plain getters, setters and a labelled toString.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTEditListEntry
{
	/**
	 * All three fields are public and start at zero; the accessors below read and write them
	 * directly.
	 */
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;

	public QTEditListEntry()
	{
	}

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	@Override
	public String toString()
	{
		return Base64.replace(33 - 20, "")+trackDuration+Base64.replace(121 - 94, "")+mediaTime+JSON.insert("", 1199 / 191)+mediaRate+"";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
