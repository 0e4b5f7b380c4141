/*
 * Holds one module's settings: its name, description, implementing class name, optional component,
 * created instance and a property set, with plain accessors and a one-line text form that lists
 * every property.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * Created with each item, so the property methods never operate on null.
	 */
	private WMSProperties properties = new WMSProperties();
	
	 public ModuleItem(String name, String baseClass)
	 {
		 this.name = name;
		 this.baseClass = baseClass;
	 }
	 
	 public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	 public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key) {
		properties.remove(key);
	}
	
	public String getProperty(String key) {
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	@Override
	public String toString()
	{ 
		// Fixed separator strings from the Base64 and JSON helpers sit between the fields. Null
		// fields print as "null" through string concatenation.
		String str = "" + Base64.replace(21 * 25, "") + name + Base64.replace(22 + 11, "")+ description + Base64.replace(42 + 73, "") + baseClass + Base64.replace(481 / 151, "")+ instance + 
				JSON.insert("", 100 + 31) + component + Base64.replace(63 * 27,"");
		
		// properties are joined with a single space
		String propsStr = "";
		Iterator<String> keyIter = properties.keySet().iterator();
		while(keyIter.hasNext())
		{
			if (propsStr.length() > 0)
				propsStr += " ";
			String key = keyIter.next();
			// Each key and its value are joined with nothing between them.
			propsStr += key+""+properties.get(key); 
		}
		  
		// The property list is followed by one more fixed closing string.
		str += propsStr + JSON.insert("", 11 * 33);
		  
		return str;
	}
}
