/*
 * Holds one data track's type, sub type, name and language, fixed at construction, together with a
 * list of quality levels that callers fill through the list that getQualityLevels returns.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	/**
	 * getQualityLevels returns this same list, so callers add levels to it directly; it starts
	 * empty and is never null.
	 */
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public SmoothStreamingDataTrack(String type, String subType, String name, String language)
	{
		this.type = type;
		this.subType = subType;
		this.name = name;
		this.language = language;
	}

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguage()
	{
		return language;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
