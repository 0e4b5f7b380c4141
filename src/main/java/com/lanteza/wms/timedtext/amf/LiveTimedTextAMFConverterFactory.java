/*
 * Creates an AMF caption converter for live timed text. It loads the named class, calls its
 * no-argument constructor and initializes the converter with the live context. Failures are logged
 * with the class name, and null is returned when the class cannot be instantiated.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;

public class LiveTimedTextAMFConverterFactory
{
	private static final Class<LiveTimedTextAMFConverterFactory> logClass = LiveTimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(TimedTextLiveContext ctx, String converterClassName)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			converter = (ITimedTextAMFConverter)Class.forName(converterClassName).newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveTimedTextAMFConverterFactory.createInstance: " + converterClassName + ": " + e.toString());
		}
		return converter;
	}
}
