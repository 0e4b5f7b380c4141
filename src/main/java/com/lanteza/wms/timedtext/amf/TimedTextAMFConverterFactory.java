/*
 * Creates an AMF caption converter for timed text that media readers load from files. It loads the
 * named class, calls its no-argument constructor and initializes the converter with the media
 * reader context. Failures are logged with the class name, and null is returned when the class
 * cannot be instantiated.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextAMFConverterFactory
{
	private static final Class<TimedTextAMFConverterFactory> logClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(TimedTextMediaReaderContext ctx, String converterClassName)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			converter = (ITimedTextAMFConverter)Class.forName(converterClassName).newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("TimedTextAMFConverterFactory.createInstance: " + converterClassName + ": " + e.toString());
		}
		return converter;
	}
}
