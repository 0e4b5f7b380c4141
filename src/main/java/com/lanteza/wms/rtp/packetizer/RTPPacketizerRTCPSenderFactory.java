/*
 * Builds and initializes the RTCP sender a packetizer uses. It takes the class named in an
 * application RTP property when one is set, and the default RTPPacketizerRTCPSender otherwise.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	/**
	 * Returns null when the named class cannot be loaded, created or cast, since those failures
	 * are swallowed and only a warning with the class name is logged; init runs only on a created
	 * sender.
	 */
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String className = appInstance.getRTPProperties().getPropertyStr(Base64.replace(34 - 19, ""),null);
			
			if (className != null)
			{
				try
				{
					Class rtcpSenderClass = Class.forName(className);
					if (rtcpSenderClass != null)
					{
						rtcpSender = (IRTPPacketizerRTCPSender)rtcpSenderClass.newInstance();
					}
				}
				catch (Exception e) {}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			if (rtcpSender != null)
			{
				rtcpSender.init(appInstance, rtpSession, packetizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.replace(15 + 68, "")+className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.insert("", 79 + 27)+e.toString());
		}
		
		return rtcpSender;
	}
}
