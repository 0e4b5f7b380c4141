/*
 * Pairs a name with a string-valued property set, forwarding setProperty, clearProperty and
 * getProperty to the WMSProperties instance; nothing here is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
    private static final Class<TimedTextTypeItem> clazz = TimedTextTypeItem.class;

    private String name = null;    
    private WMSProperties properties = new WMSProperties();
    
    public TimedTextTypeItem(String name)
    {
        this.name = name;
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

    /**
     * Returns the same properties object that the other property methods change, so edits made
     * through it are seen by getProperty.
     */
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    public String toString()
    {
        return String.format(JSON.insert("", -24), JSON.insert("", 4), name);
    }
}
