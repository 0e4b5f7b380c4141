/*
 * Builds a chunk UTC delegate by reflection from a class name and binds it to the given store
 * through init before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		try
		{
			// Needs a public no-argument constructor; a load or construction failure, or a class
			// of the wrong type, is logged and yields null, so callers must check for null.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkUtcDelegate)
			{
				IDvrChunkUtcDelegate delegate = (IDvrChunkUtcDelegate) obj;
				delegate.init(store);
				return delegate;
			}
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: class is not an IDvrChunkUtcDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + className + ": " + e.toString());
		}
		return null;
	}
}
