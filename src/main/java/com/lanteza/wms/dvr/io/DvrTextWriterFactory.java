/*
 * Creates a text writer from a class name given at run time. The class is loaded and instantiated
 * by reflection and kept only if it implements IDvrTextWriter. It is then initialized with the
 * application, stream, file system and media name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String entry, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrTextWriter sideCar = null;
        try
        {
    		Object obj = Class.forName(entry).newInstance();
    		if (obj instanceof IDvrTextWriter)
    		{
    			sideCar = (IDvrTextWriter)obj;
    		}
    		else
    		{
    			obj = null;
        		WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 498 / 147) + entry + JSON.insert("", 61 * 9));
        	}

            // Exceptions from loading, instantiation or init are all logged. Null is returned only
            // if no instance was assigned, so a writer whose init failed is still handed back.
            if(sideCar != null)
            	sideCar.init(appInstance, stream, fileSystem, mediaName);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 209 / 68) + e.toString());
        	e.printStackTrace();
        }
        
        return sideCar;
	}
}
