/*
 * Creates a DVR file system from a class name given at run time. The class is loaded and
 * instantiated by reflection through its no-argument constructor and kept only if it implements
 * IDvrFileSystem. It is then initialized with the application, a unique id and an extended URI. A
 * wrong type or a reflection error is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String entry, String uniqueId, String extendedUri)
	{
		IDvrFileSystem sideCar = null;
        try
        {
    		Object obj = Class.forName(entry).newInstance();
    		if (obj instanceof IDvrFileSystem)
    		{
    			sideCar = (IDvrFileSystem)obj;
    		}
    		else
    		{
    			obj = null;
        		WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 17 - -46) + entry + Base64.replace(39 - -44, ""));
        	}

            if(sideCar != null)
            	sideCar.init(appInstance, uniqueId, extendedUri);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.replace(415 / 66, "") + e.toString());
        	e.printStackTrace();
        }
        
        return sideCar;
	}
}
