/*
 * Builds a depacketizer for an item. It merges the item's properties with the application
 * instance's RTP properties and creates the item's base class by reflection. If a wrapper class
 * name is configured, the wrapper is also created and takes the depacketizer's place. The result
 * is then given the merged properties and initialized. It returns null when the base class cannot
 * be created.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		
		try
		{
			WMSProperties mergedProperties = new WMSProperties();
			
			if (rtpDePacketizerItem != null)
				mergedProperties.putAll(rtpDePacketizerItem.getProperties());
			
			// Added after the item's properties, so application values win on duplicate keys.
			if (appInstance != null)
				mergedProperties.putAll(appInstance.getRTPProperties());

			IRTPDePacketizerWrapper wrapper = null;
	
			String className = mergedProperties.getPropertyStr(Base64.replace(39 * 33, ""));
			// A wrapper that fails to load is logged and dropped, and the plain depacketizer is
			// used.
			if (className != null)
			{
				try 
				{
					Class<?> c = Class.forName(className);
					wrapper = (IRTPDePacketizerWrapper)c.newInstance();
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.replace(29 * 17, "") + className + Base64.replace(-53 - 4, "") + e.toString());
					e.printStackTrace();
					wrapper = null;
				}
			}

			String baseClass = rtpDePacketizerItem.getBaseClass();
			
			try
			{
				Class<?> c = Class.forName(baseClass);
				if (c == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.insert("", 31 * 63) + className + "");
				else
					rtpDePacketizer = (IRTPDePacketizer)c.newInstance();
			}
			catch (Exception e)
			{
				// A LicensingException is swallowed without logging, and the method then returns
				// null.
				if (e instanceof LicensingException)
					;
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.insert("", 1197 / 175) + baseClass + Base64.replace(22 + 117, "") + e.toString());
					e.printStackTrace();
				}
			}

			if (rtpDePacketizer != null)
			{
				// The wrapper holds the real depacketizer and is returned in its place, so
				// properties and init go to the wrapper.
				if (wrapper != null)
				{
					wrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = wrapper;
				}
				
				// Properties go in before init, which reads them.
				rtpDePacketizer.setProperties(mergedProperties);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.insert("", 433 / 140) + e.toString());
			e.printStackTrace();
		}
		
		return rtpDePacketizer;
	}

}
