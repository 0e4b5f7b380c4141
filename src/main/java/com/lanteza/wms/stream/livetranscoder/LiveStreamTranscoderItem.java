/*
 * Definition of one transcoder: its name, the class name the factory instantiates, a description,
 * and its own properties, which LiveStreamTranscoderBase copies over the application's properties
 * at init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = "";
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public WMSProperties getProperties()
	{
		// Returns the held set itself, so callers edit the definition's properties in place.
		return properties;
	}

	@Override
	public String toString()
	{
		return "LiveStreamTranscoderItem[name:" + name + " baseClass:" + baseClass + " properties:" + properties + "]";
	}
}
