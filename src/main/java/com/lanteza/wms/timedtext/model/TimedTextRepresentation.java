/*
 * Models one timed-text representation as three keyed collections (styles, regions and
 * per-language renditions), plus a properties bag and a table of data track indexes per media
 * title. The name, properties, style, region and rendition accessors all synchronize on the lock
 * object exposed by getLock, so a caller can hold it to make several calls atomic. The data track
 * methods instead synchronize on the instance itself, which is a separate monitor. Add methods
 * drop empty keys and null values, remove methods ignore empty keys, and key listings are copies
 * taken under the lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
    private static final Class<TimedTextRepresentation> clazz = TimedTextRepresentation.class;

    protected String name = null;
    protected String sourceType = null;
    protected String timedTextType = null;

    /**
     * Styles and regions use HashMap, so their key listings come back in no particular order.
     */
    protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
    protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
    /**
     * LinkedHashMap lists languages in the order they were first added; re-adding an existing
     * language replaces its value without moving it.
     */
    protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();

    protected WMSProperties properties = new WMSProperties();
    
    private HashMap<String, Integer> dataTrackIndexes = new HashMap<String, Integer>();
    
    /**
     * Not reassigned in this class, so a caller holding the object from getLock blocks every
     * locked accessor here.
     */
    protected Object lock = new Object();
    
    public TimedTextRepresentation(String timedTextType)
    {
        this.timedTextType = timedTextType;
    }
    
    public Object getLock()
    {
        return lock;
    }

    /**
     * Returns the live properties object; the lock covers only fetching the reference, so reads
     * and writes through it happen outside that lock.
     */
    public WMSProperties getProperties()
    {
        synchronized(lock)
        {        
            return properties;
        }
    }

    public String getName()
    {
        synchronized(lock)
        {        
            return name;
        }
    }

    public void setName(String name)
    {
        synchronized(lock)
        {        
           this.name = name;
        }
    }

    /**
     * Returns null both when no renditions exist and when the language has no entry.
     */
    public TimedTextLanguageRendition getLanguageRendition(String language)
    {
        synchronized(lock)
        {        
            if (renditions == null || renditions.isEmpty())
                return null;
            
            return renditions.get(language);
        }
    }    
    
    /**
     * A null or empty language or a null rendition is dropped silently; an existing language is
     * overwritten.
     */
    public void addLanguageRendition(String language, TimedTextLanguageRendition languageRendition)
    {
        synchronized(lock)
        {        
            if(StringUtils.isEmpty(language) || languageRendition == null)
                return;
            
            renditions.put(language, languageRendition);        
        }
    }

    public void removeLanguageRendition(String language)
    {
        synchronized (lock)
        {                        
            if(!StringUtils.isEmpty(language))
               renditions.remove(language);
        }
    }   
    
    /**
     * The list is created outside the lock and filled inside it, so the caller gets a copy that
     * later adds or removes do not change.
     */
    public List<String> getLanguageKeys()
    {        
        List<String> languages = new ArrayList<String>();
        
        synchronized(lock)
        {        
            languages.addAll(renditions.keySet());
        }
        
        return languages;
    }

    public void clearLanguageRenditions()
    {
        synchronized (lock)
        {                        
           renditions.clear();
        }
    }    
    
    
    public TimedTextStyle getStyle(String id)
    {
        synchronized(lock)
        {        
            if (styles == null || styles.isEmpty())
                return null;
            
            return styles.get(id);
        }
    }    
    
    public void addStyle(String id, TimedTextStyle style)
    {
        synchronized(lock)
        {        
            if(StringUtils.isEmpty(id) || style == null)
                return;
            
           styles.put(id, style);        
        }
    }

    public void removeStyle(String id)
    {
        synchronized (lock)
        {                        
            if(!StringUtils.isEmpty(id))
               styles.remove(id);
        }
    }   
    
    public List<String> getStyleKeys()
    {        
        List<String> styleKeys = new ArrayList<String>();
        
        synchronized(lock)
        {        
            styleKeys.addAll(styles.keySet());
        }
        
        return styleKeys;
    }

    public void clearStyles()
    {
        synchronized (lock)
        {                        
           styles.clear();
        }
    }     
    
    
    public TimedTextRegion getRegion(String region)
    {
        synchronized(lock)
        {        
            if (regions == null || regions.isEmpty())
                return null;
            
            return regions.get(region);
        }
    }    
    
    public void addRegion(String region, TimedTextRegion timedTextRegion)
    {
        synchronized(lock)
        {        
            if(StringUtils.isEmpty(region) || timedTextRegion == null)
                return;
            
            regions.put(region, timedTextRegion);        
        }
    }

    public void removeRegion(String region)
    {
        synchronized (lock)
        {                        
            if(StringUtils.isEmpty(region))
                return;
            
            regions.remove(region);
        }
    }   
    
    public List<String> getRegionKeys()
    {        
        List<String> regionKeys = new ArrayList<String>();
        
        synchronized(lock)
        {        
            regionKeys.addAll(regions.keySet());
        }
        
        return regionKeys;
    }

    public void clearRegions()
    {
        synchronized (lock)
        {                        
           regions.clear();
        }
    }      
    
    /**
     * timedTextType is set only by the constructor and has no setter; it and sourceType are read
     * and written without any lock.
     */
    public String getTimedTextType()
    {        
        return timedTextType;
    }
    
    public void setSourceType(String sourceType)
    {    
        this.sourceType = sourceType;
    }

    public String getSourceType()
    {    
        return sourceType;
    }
    
    /**
     * Returns the backing map itself, not a copy, so callers see and can change entries directly;
     * the synchronization covers only the return.
     */
    public synchronized Map<String, Integer> getSourceDataTracksInfo()
    {
    	return this.dataTrackIndexes;
    }
    
    /**
     * Adding the same title again replaces its earlier index.
     */
    public synchronized void addDataTrackIndex(String mediaTitle, int dataTrackIndex)
    {
    	this.dataTrackIndexes.put(mediaTitle, dataTrackIndex);
    }
    
    /**
     * A title with no recorded index yields a null Integer, and unboxing it to int throws
     * NullPointerException.
     */
    public synchronized int getDataTrackIndex(String mediaTitle)
    {
    	return this.dataTrackIndexes.get(mediaTitle);
    }
    
    /**
     * Formats the name and a string listing of the properties into a template built from the two
     * inserted strings.
     */
    public String toString()
    {
        return String.format(JSON.insert("", 35), JSON.insert("", 28), name, com.lanteza.util.StringUtils.toStringList(properties));
    }

}
