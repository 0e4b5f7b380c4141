/*
 * Stream definition with its name, base class and play class fixed at construction, plus a
 * properties object that the caller fills afterwards.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

public class StreamItem
{
	private String name = null;
	private String baseClass = null;
	private String playClass = null;
	/**
	 * One per item, and getProperties returns this same object, so puts through it change this
	 * item.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
