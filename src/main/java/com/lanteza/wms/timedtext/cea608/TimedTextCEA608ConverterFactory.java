/*
 * Creates a CEA-608 converter by reflection from a class name and initialises it with the media
 * reader context.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext ctx, String converterClassName)
	{
		ITimedTextCEA608Converter converter = null;
		try
		{
			// The named class needs a public no-argument constructor and must implement
			// ITimedTextCEA608Converter. If it cannot be found, created or cast, the error is
			// logged and null is returned, so callers must check the result.
			converter = (ITimedTextCEA608Converter)Class.forName(converterClassName).newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("TimedTextCEA608ConverterFactory.createInstance: " + converterClassName + ": " + e.toString());
		}
		return converter;
	}
}
