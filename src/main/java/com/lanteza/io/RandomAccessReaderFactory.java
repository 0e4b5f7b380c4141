/*
 * Builds reader and read-optimizer objects by reflection from class names, using their no-argument
 * constructors. On any failure each method logs the exception, prints its stack trace and returns
 * whatever it had built so far. That is null if construction failed, or an object whose setup
 * threw partway.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory {

	
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassName, String basePath, String mediaName, String mediaExt, IMediaStream mediaStream)
	{
		IRandomAccessReader instance = null;
		
		try
		{
			instance = (IRandomAccessReader)Class.forName(readerClassName).newInstance();
			if (instance != null)
			{
				instance.init(appInstance, mediaStream, basePath, mediaName, mediaExt);
				// Performance counters are wired only when the reader supports them and a stream
				// is given; the client counter also needs the stream to have a client.
				if (instance instanceof ITrackRandomAccessReaderPerformance && mediaStream != null)
				{
					((ITrackRandomAccessReaderPerformance)instance).setStreamIOTracker(mediaStream.getMediaIOPerformance());
					IClient client = mediaStream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)instance).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.insert("", 111 + 92) + e.toString());
			e.printStackTrace();
		}
		
		return instance;
	}
	
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String readerClassName, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer instance = null;
		
		try
		{
			// readerClassName here names the optimizer class itself; the reader passed in is
			// attached to the new optimizer.
			instance = (IRandomAccessReadOptimizer)Class.forName(readerClassName).newInstance();
			if (instance != null)
			{
				instance.setReader(reader);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.insert("", -4 - -29) + e.toString());
			e.printStackTrace();
		}
		
		return instance;
	}
}
