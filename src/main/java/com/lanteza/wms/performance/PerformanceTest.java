/*
 * Holds a test's name and type with its own property set, which starts empty for each instance and
 * is changed through getProperties.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private String name = null;
	private String type = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
