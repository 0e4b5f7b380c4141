/*
 * Builds a chunk interceptor by reflection from a class name and binds it to the given store
 * through init before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		try
		{
			// Needs a public no-argument constructor; a load or construction failure, or a class
			// of the wrong type, is logged and yields null, so callers must check for null.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkInterceptorDelegate)
			{
				IDvrChunkInterceptorDelegate interceptor = (IDvrChunkInterceptorDelegate) obj;
				interceptor.init(store);
				return interceptor;
			}
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: class is not an IDvrChunkInterceptorDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + className + ": " + e.toString());
		}
		return null;
	}
}
