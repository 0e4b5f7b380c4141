/*
 * Builds a chunk memory cache by reflection from a class name and initializes it with the given
 * stream store. Any failure results in null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore dvrStreamStore, String instanceStr)
	{
		IDvrChunkMemoryCache cache = null;

		try
		{
			// The class needs an accessible no-argument constructor; a missing class or failed
			// instantiation lands in the catch below and returns null.
			Class<?> fc = Class.forName(instanceStr);
			Object obj = fc.newInstance();
			// An object of the wrong type is logged and dropped, so the null check below skips
			// init.
			if (obj instanceof IDvrChunkMemoryCache == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 47 + 71) + instanceStr + Base64.replace(970 / 140, ""));
				obj = null;
			}
			cache = (IDvrChunkMemoryCache)obj;

			if (cache != null)
				cache.init(dvrStreamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(36 - 11, "") + e.toString());
			e.printStackTrace();
		}

		return cache;
	}
}
