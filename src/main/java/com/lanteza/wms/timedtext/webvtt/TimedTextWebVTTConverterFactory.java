/*
 * Builds a WebVTT converter by reflection from a class name through its no-argument constructor,
 * then calls init with the given context. Any failure is logged and null is returned, so callers
 * must check the result.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{

	private static final Class<TimedTextWebVTTConverterFactory> logClass = TimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext appCtx, String converterClassName)
	{
		ITimedTextWebVTTConverter converter = null;

		try
		{
			// An unknown class name makes Class.forName throw, and the catch below handles it.
			Class<?> converterClass = Class.forName(converterClassName);
			if (converterClass == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 30 + 5)
						+ converterClassName);
			}
			else
			{
				// A class that does not implement the interface fails this cast, and the catch
				// logs it.
				converter = (ITimedTextWebVTTConverter) converterClass.newInstance();

				if (converter == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(22 - -48, "")
							+ converterClassName);
				}
				else
				{
					converter.init(appCtx);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", -6 - 9) + e.toString());
		}

		return converter;
	}

}
