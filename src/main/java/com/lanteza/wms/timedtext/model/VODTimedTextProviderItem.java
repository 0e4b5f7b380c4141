/*
 * Describes one timed-text provider entry: its name, its source type, the class name held in
 * baseClass, a description, the file extensions and output types it handles, and a properties bag.
 * The list setters copy array elements into new lists, while the list getters return those lists
 * directly. No member is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{
    private static final Class<VODTimedTextProviderItem> clazz = VODTimedTextProviderItem.class;
    
    private String name = null;
    private String sourceType = null;
    /**
     * Starts as an empty string, unlike the other string fields, which start as null.
     */
    private String description = "";
    private String baseClass = null;
    private ArrayList<String> fileExtensions = new ArrayList<String>();
    private ArrayList<String> outputTypes = new ArrayList<String>();
    private WMSProperties properties = new WMSProperties();
    
    public VODTimedTextProviderItem(String name, String sourceType, String baseClass)
    {
        this.name = name;
        this.sourceType = sourceType;
        this.baseClass = baseClass;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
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

   
    public void setProperty(String propName, String propValue)
    {
        properties.setProperty(propName, propValue);
    }

    public void clearProperty(String propName)
    {
        properties.remove(propName);
    }

    public String getProperty(String propName)
    {
        return properties.getPropertyStr(propName);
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
     * A null or empty array leaves the previous list in place. Otherwise a new list replaces it,
     * copying the elements in order with duplicates kept, so {"a","b"} after {"c"} yields [a, b].
     */
    public void setOutputTypes(String[] outputTypes)
    {
        if(ArrayUtils.isEmpty(outputTypes))
            return;
        
        this.outputTypes = new ArrayList<String>();
        
        for(String outputType : outputTypes)
        {
            this.outputTypes.add(outputType);
        }
    }
    
    /**
     * Returns the stored list itself, so a caller's changes alter this item's output types until
     * the next non-empty setOutputTypes.
     */
    public List<String> getOutputTypes()
    {
        return this.outputTypes;
    }

    /**
     * Follows the same replace rule as setOutputTypes: an empty array does not clear the
     * extensions.
     */
    public void setFileExtensions(String[] fileExtensions)
    {
        if(ArrayUtils.isEmpty(fileExtensions))
            return;
        
        this.fileExtensions = new ArrayList<String>();
        
        for(String fileExtension : fileExtensions)
        {
            this.fileExtensions.add(fileExtension);
        }
    }

    public List<String> getFileExtensions()
    {
        return this.fileExtensions;
    }
    
    public String getSourceType()
    {
        return sourceType;
    }

    /**
     * Assigns the value that getSourceType returns.
     */
    public void setType(String type)
    {
        this.sourceType = type;
    }
    
    public String toString()
    {
        return String.format(Base64.replace(60, ""), Base64.replace(675, ""), name, sourceType, baseClass, StringUtils.toStringList(outputTypes),  StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
    }
}
