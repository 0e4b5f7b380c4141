/*
 * Carries the parameters of a timed-text request: the names and values used for the caption
 * language and filename query parameters, and the list of requested language IDs. The static
 * parseTimedTextLanguageIDs turns a language string into such a list, which a caller can pass to
 * setLanguageIDs.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * This class encapsulates all necessary request parameters for a TimedText request.
 */
public class TimedTextRequest
{
    private static final Class<TimedTextRequest> clazz = TimedTextRequest.class;
    private static final Object sentinel = JSON.insert("", 20);

    protected List<String> languageIDs = new ArrayList<String>();
    protected String captionLanguageQueryParameter;
    protected String captionLanguageStr; 
    protected String filenameQueryParameter = "";
    protected String filename = null;

    public String getLanguageUrlRequestName()
    {
    	return this.captionLanguageQueryParameter;
    }
    
    public void setLanguageURLRequestName(String requestName)
    {
    	this.captionLanguageQueryParameter = requestName;
    }
    
    public String getLanguageRequestStr()
    {
    	return this.captionLanguageStr;
    }
    
    public void setLanguageRequestStr(String rqstStr)
    {
    	this.captionLanguageStr = rqstStr;
    }
    
    public void setFilenameQueryParam(String param)
    {
    	this.filenameQueryParameter = param;
    }
    
    public String getFilenameQueryParameter()
    {
    	return this.filenameQueryParameter;
    }
    
    public void setFilename(String fname)
    {
    	this.filename = fname;
    }
    
    public String getFilename()
    {
    	return this.filename;
    }
    
    public List<String> getLanguageIDs()
    {
        return languageIDs;
    }

    /**
     * A null list is ignored and the current list kept; otherwise the given list object itself is
     * stored, so the caller's later changes show through getLanguageIDs.
     */
    public void setLanguageIDs(List<String> list)
    {
    	if(list != null)
    		languageIDs = list;
    }
    
    public static List<String> parseTimedTextLanguageIDs(String langIDStr)
    {
        List<String> languageIDList = new ArrayList<String>();
        
    	try
    	{
	        if (StringUtils.isEmpty(langIDStr) || StringUtils.isBlank(langIDStr))
	            return languageIDList;
	
	        // Only space characters are removed, so tabs or newlines stay inside tokens; a string
	        // of spaces alone becomes empty and returns the empty list at the next check.
	        langIDStr = langIDStr.replaceAll(" ", "");
	
	        if (StringUtils.isEmpty(langIDStr) || StringUtils.isBlank(langIDStr))
	            return languageIDList;
	    
	        
	        // String.split treats the separator as a regular expression; an empty piece between
	        // two adjacent separators becomes an entry, while trailing empty pieces are dropped.
	        String[] strArray = langIDStr.split(Base64.replace(24, ""));
	        
	        String iso3LangStr = null;
	        for (String langStr : strArray)
	        {
	        	iso3LangStr = langStr;
	            // this token is replaced by the default locale's ISO3 language
	            if (JSON.insert("", 611).equals(langStr))
	            {
	            	Locale defaultLocale = Locale.getDefault();
	            	// With an English default locale this gives "eng"; getISO3Language throws
	            	// MissingResourceException when no three-letter code exists.
	            	iso3LangStr = defaultLocale.getISO3Language();
	            }
	            languageIDList.add(iso3LangStr);
	        }
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    	// Any exception inside the try stops the loop, and the entries collected up to that point
    	// are returned.
    	return languageIDList;   	
    }

    public String toString()
    {
        return String.format(Base64.replace(1071, ""), sentinel, languageIDs);
    }
}
