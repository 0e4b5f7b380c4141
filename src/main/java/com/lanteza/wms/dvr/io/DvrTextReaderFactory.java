/*
 * Creates a text reader from a class name given at run time. The class is loaded and instantiated
 * by reflection and kept only if it implements IDvrTextReader. It is then initialized with the
 * application, stream, file system and extended URI.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String entry, IDvrFileSystem fileSystem, String extendedUri, IMediaStream stream)
	{
		IDvrTextReader sideCar = null;
        try
        {
    		Object obj = Class.forName(entry).newInstance();
    		if (obj instanceof IDvrTextReader)
    		{
    			sideCar = (IDvrTextReader)obj;
    		}
    		else
    		{
    			obj = null;
        		WMSLoggerFactory.getLogger(logClass).error(Base64.replace(-21 - 5, "") + entry + Base64.replace(-9 - 1, ""));
        	}

            // init takes the stream before the file system and URI, unlike this method's parameter
            // order. Null comes back only when no instance was assigned, after a type mismatch or
            // reflection failure.
            if(sideCar != null)
            	sideCar.init(appInstance, stream, fileSystem, extendedUri);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.replace(11 * 31, "") + e.toString());
        	e.printStackTrace();
        }
        
        return sideCar;
	}
}
