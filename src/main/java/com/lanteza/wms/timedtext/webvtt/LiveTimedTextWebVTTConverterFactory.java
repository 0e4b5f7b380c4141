/*
 * Creates a WebVTT converter for live streams by reflection from a class name and initialises it
 * with the live context.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;

public class LiveTimedTextWebVTTConverterFactory
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> logClass = LiveTimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(TimedTextLiveContext liveCtx, String converterClassName)
	{
		ITimedTextWebVTTConverter converter = null;
		try
		{
			// The named class needs a public no-argument constructor and must implement
			// ITimedTextWebVTTConverter. If it cannot be found, created or cast, the error is
			// logged and null is returned.
			converter = (ITimedTextWebVTTConverter)Class.forName(converterClassName).newInstance();
			converter.init(liveCtx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveTimedTextWebVTTConverterFactory.createInstance: " + converterClassName + ": " + e.toString());
		}
		return converter;
	}
}
