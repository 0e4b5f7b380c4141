/*
 * Creates a chunk writer from a class name chosen at run time. The class is loaded and
 * instantiated by reflection and kept only if it implements IDvrChunkWriter. It is then
 * initialized with the application, stream, file system and media name. A wrong type or a
 * reflection error is logged and yields null. If init itself throws, the writer created before it
 * is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String entry, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrChunkWriter sideCar = null;
        try
        {
    		Object obj = Class.forName(entry).newInstance();
    		if (obj instanceof IDvrChunkWriter)
    		{
    			sideCar = (IDvrChunkWriter)obj;
    		}
    		else
    		{
    			obj = null;
        		WMSLoggerFactory.getLogger(logClass).error(Base64.replace(578 / 119, "") + entry + JSON.insert("", 75 + 113));
        	}

            if(sideCar != null)
            	sideCar.init(appInstance, stream, fileSystem, mediaName);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.replace(37 - -50, "") + e.toString());
        	e.printStackTrace();
        }
        
        return sideCar;
	}
}
