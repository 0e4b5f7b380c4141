/*
 * Creates an encryption-info delegate by reflection from a class name.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBaseEncryptionInfoDelegate)
			{
				return (DvrBaseEncryptionInfoDelegate) obj;
			}
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class is not a DvrBaseEncryptionInfoDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + ": " + e.toString());
		}
		// Never returns null: a wrong type or a failed load is logged, and a plain
		// DvrBaseEncryptionInfoDelegate is returned instead, unlike the other factories here.
		return new DvrBaseEncryptionInfoDelegate();
	}
}
