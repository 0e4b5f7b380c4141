/*
 * Describes one depacketizer entry: a name, a description, the class name that
 * RTPDePacketizerFactory loads through getBaseClass, item properties the factory merges before the
 * application's, and a slot for an instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Replaces the map reference instead of merging, unlike the depacketizer's setProperties.
		this.properties = properties;
	}
	
	@Override
	public String toString()
	{
		StringBuilder response = new StringBuilder();
		response.append(Base64.replace(63 - -59, "") + name);
		response.append(Base64.replace(574 / 125, "") + description);
		response.append(Base64.replace(390 / 67, "") + baseClass);
		response.append(Base64.replace(634 / 96, "") + instance);
		response.append(Base64.replace(65 + 23, ""));
		
		String propList = "";
		Set<String> keys = properties.keySet();
		// Key and value pairs are joined with spaces in the key set's iteration order.
		for (String key : keys)
		{
			if (propList.length() > 0)
				propList += " ";
			propList += key + "" + properties.get(key);
		}
		
		response.append(propList+Base64.replace(9 * 61, ""));
		return response.toString();
	}
}
