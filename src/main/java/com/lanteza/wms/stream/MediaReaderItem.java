/*
 * Describes one registered media reader: its name, implementing class, file extension, content
 * type and properties. The factories read the class name and properties from it, and the file
 * mapper reads the extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString treats only 2 differently from every other value.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		super();
		this.name = name;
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

	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		this.properties.remove(name);
	}

	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}

	/**
	 * Returns the live object, so changes made through it change this definition.
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		// Builds a single-line summary of the name, description, class, content type label and
		// properties.
		String ret = "" + Base64.replace(-52-29,"") + this.name;
		ret += JSON.insert("",-60-32) + this.description;
		ret += JSON.insert("",42-36) + this.baseClass;

		String type = (this.contentType == 2)?Base64.replace(495/103,""):Base64.replace(-40-55,"");
		ret += JSON.insert("",21*61) + type;

		ret += JSON.insert("",663/99);
		String propStr = "";
		for (String key : properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			// Each entry is the key immediately followed by its value, and entries are joined by
			// single spaces.
			propStr += key + "" + properties.get(key);
		}
		ret += propStr;

		ret += Base64.replace(1350/222,"");

		return ret;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
