/*
 * Creates a playlist request delegate by reflection from a class name. The class needs a public
 * no-argument constructor and must extend DvrBasePlaylistRequestDelegate; otherwise an error is
 * logged and null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private final static Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;
	
    /**
     * Any exception, such as an unknown class name or a failing constructor, is caught and logged,
     * so callers get null and must handle it.
     */
    public static DvrBasePlaylistRequestDelegate createInstance(String delegateClassName)
    {
		DvrBasePlaylistRequestDelegate delegateInstance = null;
    	
		try
		{
			Class<?> clazz = Class.forName(delegateClassName);
			Object classNewInstance = clazz.newInstance();
			if (classNewInstance instanceof DvrBasePlaylistRequestDelegate)
			{
				delegateInstance = (DvrBasePlaylistRequestDelegate)classNewInstance;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.replace(15 * 51, "") + delegateClassName + JSON.insert("", 35 + 71));
				classNewInstance = null;
			}			
		}
		catch (Exception factoryException)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 23 * 41) + factoryException.toString());
		}
		
		return delegateInstance;
	}
}
