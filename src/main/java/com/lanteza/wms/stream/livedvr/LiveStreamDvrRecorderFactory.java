/*
 * Creates a DVR recorder for a stream by loading the class named in the recorder item and
 * instantiating it through its no-argument constructor. The application instance is notified after
 * creation, then init receives the stream name, recorder name, application instance and item, and
 * a second notification follows. Any exception, whether from class loading, construction or init,
 * is logged, and null is returned.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory {

	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem recorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = recorderItem.getName();

			String baseClassName = recorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			@SuppressWarnings("unchecked")
			Class<ILiveStreamDvrRecorder> baseClass = (Class<ILiveStreamDvrRecorder>)Class.forName(baseClassName);
	
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.replace(-36 - -10, "")+baseClassName);
			}
			else
			{
				// newInstance needs an accessible no-argument constructor; for
				// LiveStreamDvrRecorderBase subclasses this runs the license check.
				dvrRecorder = baseClass.newInstance();
				
				if (dvrRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.replace(35+122, "")+baseClassName);
				}
				else
				{
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
					dvrRecorder.init(streamName, recorderName, appInstance, recorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 63*63)+e.toString());
		}
		
		return dvrRecorder;
	}

}
