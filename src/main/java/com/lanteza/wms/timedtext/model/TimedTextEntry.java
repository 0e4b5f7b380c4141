/*
 * Base timed text item. It holds start and end times as given, the text, an optional region
 * reference and its own property set.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	protected long startTime = -1;
	protected long endTime = -1;
	protected String text = null;
	protected String regionRef = null;
	/**
	 * Each entry gets its own property set, so getProperties never returns null.
	 */
	protected WMSProperties properties = new WMSProperties();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
