/*
 * Holds a named item's description, base class string and a WMSProperties bag, with plain getters
 * and setters and a formatted toString.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrStoreItem(String Name)
	{
		name = Name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		// Fills a format template with name, description, baseClass and properties, in that order;
		// properties is rendered through its own toString, and a null name prints as null.
		return String.format(JSON.insert("",124-22), name, description, baseClass, properties);
	}
}
