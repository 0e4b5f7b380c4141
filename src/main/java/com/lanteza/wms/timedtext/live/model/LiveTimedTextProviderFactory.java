/*
 * Builds a live timed-text provider from a provider item. It loads the class named by the item's
 * base class, creates an instance with the class's no-argument constructor, then calls init with
 * the item's name, the item itself and the live context. Exceptions are logged as errors instead
 * of being thrown. A failure before construction finishes leaves the result null, so callers must
 * check for null.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory 
{
	private final static Class<LiveTimedTextProviderFactory> loggerClass = LiveTimedTextProviderFactory.class;
	
	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext timedTextContext, LiveTimedTextProviderItem providerItem)
	{
		ILiveTimedTextProvider retval = null;
		try
		{
			String providerName = providerItem.getName();
			String className = providerItem.getBaseClass();
		    
		    Class<?> theClass = Class.forName(className);
		    if (theClass == null)
		    {
		    	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 27 * 53)+className);
		    }
		    else
		    {
			    // newInstance needs an accessible no-argument constructor. A class that does not
			    // implement ILiveTimedTextProvider fails this cast with ClassCastException, which
			    // the catch below logs.
			    retval = (ILiveTimedTextProvider)theClass.newInstance();
			    if (retval == null)
			    {
			    	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -17 - 35)+className);
			    }
			    else
			    {
			    	// init runs only once construction has succeeded, and binds the provider to
			    	// its name, its configuration item and the application context.
			    	retval.init(providerName, providerItem, timedTextContext);
			    }
		    }
		}
		catch(Exception e){WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", -49 + 68) + e.toString());}
		return retval; 
	}
}
