/*
 * Holds a named live ingest definition: a name, the timed text type it refers to, and a
 * WMSProperties bag of extra settings. setProperty, clearProperty and getProperty work on that
 * bag, and getProperties returns the same object rather than a copy, so a change made through
 * either path is seen through the other.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextLiveIngestTypeItem
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextLiveIngestTypeItem> ownerClass = TimedTextLiveIngestTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String name, String timedTextType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public void setProperty(String propName, String propValue)
	{
		properties.setProperty(propName, propValue);
	}

	public void clearProperty(String propName)
	{
		properties.remove(propName);
	}

	/**
	 * Reads the value through getPropertyStr on the shared bag.
	 */
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Describes the item with its name and timed text type.
		return String.format(Base64.replace(1149 / 246, ""), Base64.replace(5 - -28, ""), name, timedTextType);
	}
}
