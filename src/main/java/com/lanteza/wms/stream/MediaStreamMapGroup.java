/*
 * Holds a named group of stream names, with an id, an optional media list and lazily created
 * properties. The name set is guarded by its own monitor. toHashString caches a canonical string
 * of the group's name and its sorted names, and every change to the set clears that cache.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{	
    /**
     * Only accessed under its own lock; callers get copies, never the set itself.
     */
    private Set<String> nameSet = new HashSet<String>();
    private String name = Base64.replace(15*23,",4022)1");
    private long id = -1;
    /**
     * Cleared by add, addAll and remove.
     */
    private String cachedHashString = null;
    private MediaList mediaList = null;
    private WMSProperties properties = null;

    public MediaStreamMapGroup()
    {
    	
    }
    
    public boolean add(String streamName)
    {
        synchronized(nameSet)
        {
            cachedHashString = null;
            return nameSet.add(streamName);
        }
    }

    public boolean addAll(Collection<String> streamNames)
    {
        synchronized(nameSet)
        {
            cachedHashString = null;
            return nameSet.addAll(streamNames);
        }
    }

    public boolean remove(String streamName)
    {
        synchronized(nameSet)
        {
            cachedHashString = null;
            return nameSet.remove(streamName);
        }
    }
    
    public boolean contains(String streamName)
    {
        synchronized(nameSet)
        {
            return nameSet.contains(streamName);
        }
    }
    
    /**
     * Adds this group's names into the caller's set, e.g. to union several groups.
     */
    public void addNamesToSet(Set<String> namesSet)
    {
        synchronized(nameSet)
        {
            namesSet.addAll(nameSet);
        }
    }
    
    /**
     * Returns a new set, so the caller may change it freely.
     */
    public Set<String> getNames()
    {
        Set<String> mergedSet = new HashSet<String>();
        synchronized(nameSet)
        {
            mergedSet.addAll(nameSet);
        }
        
        return mergedSet;
    }
    
    /**
     * Returns the cached string when set; otherwise builds it, sorting so that insertion order
     * does not matter.
     */
    public String toHashString()
    {
        synchronized(nameSet)
        {
            if (cachedHashString != null)
                return cachedHashString;
        }
        
        // E.g. name "g" with names {"b", "a"} gives "|g|a|b|".
        String checkStr = "|" + name + "|";
        List<String> mergedList = new ArrayList<String>();
        
        synchronized(nameSet)
        {
            mergedList.addAll(nameSet);
            
            Collections.sort(mergedList);
            
        	for (String streamName : mergedList)
        	{
        	    checkStr += streamName + "|";
        	}
        	
        	cachedHashString = checkStr;
        }
        
        return checkStr;
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * With create true, a missing properties object is created and kept; the other getter never
	 * creates one.
	 */
	public WMSProperties getProperties(boolean create)
	{
		if (create && properties == null)
			properties = new WMSProperties();
		
		return properties;
	}
	
}
