/*
 * Builds a chunk reader from a class name given at run time. The named class is loaded and
 * instantiated by reflection and kept only if it implements IDvrChunkReader. It is then
 * initialized with the application, stream, file system and media name. If the reader also tracks
 * I/O performance and a stream is given, it is wired to the stream's I/O counters and, when a
 * client exists, to the client's totals.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String entry, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrChunkReader sideCar = null;
        try
        {
    		// Class.forName with newInstance needs a public no-argument constructor, and a null
    		// entry fails here. Any such exception is logged and null is returned.
    		Object obj = Class.forName(entry).newInstance();
    		if (obj instanceof IDvrChunkReader)
    		{
    			sideCar = (IDvrChunkReader)obj;
    		}
    		else
    		{
    			obj = null;
        		WMSLoggerFactory.getLogger(logClass).error(Base64.replace(49 - -12, "") + entry + Base64.replace(42 - 10, ""));
        	}

            if(sideCar != null)
            {
            	sideCar.init(appInstance, stream, fileSystem, mediaName);

            	// DvrChunkReaderUtils passes a null stream, so readers built there get no I/O
            	// trackers.
            	if(sideCar instanceof ITrackRandomAccessReaderPerformance && stream != null)
            	{
            		((ITrackRandomAccessReaderPerformance)sideCar).setStreamIOTracker(stream.getMediaIOPerformance());

                	IClient client = stream.getClient();
                	if(client != null)
                		((ITrackRandomAccessReaderPerformance)sideCar).setClientIOTracker(client.getTotalIOPerformanceCounter());
            	}
            }
        }
        catch (Exception e)
        {
    		// If init or a tracker setter throws, the reader is already assigned, so it is still
    		// returned after logging.
    		WMSLoggerFactory.getLogger(logClass).error(Base64.replace(173 / 33, "") + e.toString());
        	e.printStackTrace();
        }
        
        return sideCar;
	}
}
