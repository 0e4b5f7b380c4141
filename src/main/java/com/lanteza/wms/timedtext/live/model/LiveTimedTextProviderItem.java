/*
 * Holds the configuration of one live timed-text provider: its name, type, ingest type, the class
 * name to instantiate, a description, a list of output types and a property set. The factory reads
 * the name and base class to build and initialize a provider. The caption lookup in
 * LiveTimedTextUtils selects an item by comparing ingest types. The getters return the internal
 * list and property object themselves, so changes made through them alter the item.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem 
{
	private final static Class<LiveTimedTextProviderItem> loggerClass = LiveTimedTextProviderItem.class;
		
	private String name = null;
	private String type = null;
	private String ingestType = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * Starts as an empty list, and setOutputTypes only ever replaces it with a new list, so
	 * getOutputTypes never returns null.
	 */
	private ArrayList<String> outputTypes = new ArrayList<String>();
	/**
	 * Created eagerly so that setProperty, clearProperty and getProperty work without a null
	 * check.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String className)
	{
		baseClass = className;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * A null or empty array is ignored and the current list is kept. Otherwise the list is
	 * replaced, not extended: setting {a, b} and then {c} leaves [c].
	 */
	public void setOutputTypes(String[] outputTypes)
	{
		if(ArrayUtils.isEmpty(outputTypes))
			return;
		this.outputTypes =  new ArrayList<String>();
		for(String type:outputTypes)
		{
			this.outputTypes.add(type);
		}			
	}
	
	public List<String> getOutputTypes()
	{
		return this.outputTypes;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIngestType()
	{
		return ingestType;
	}

	public void setIngestType(String ingestType)
	{
		this.ingestType = ingestType;
	}
	
    @Override
	public String toString()
	{
		// Fills a format pattern with a message prefix and the item's fields. The output types and
		// the properties are rendered through StringUtils.toStringList.
		return String.format(Base64.replace(423 / 100, ""), JSON.insert("", 51 * 21), name, type, ingestType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(properties));
	}

}
