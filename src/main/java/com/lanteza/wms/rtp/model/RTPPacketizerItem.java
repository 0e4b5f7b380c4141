/*
 * Records one packetizer choice as a content type, a codec id and a class name, and creates
 * configured packetizer instances from it on request.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	/**
	 * Loads className by reflection and builds a property name from a content-type prefix, the
	 * codec name and a suffix. A positive integer under that name in the application's RTP
	 * properties overrides the packetizer's SDP payload type before init. Content type 8 uses
	 * audio codec names, 9 uses video names, and any other value uses stream codec names. Any
	 * exception is logged; if it happens after instantiation, the created object is still returned
	 * without its remaining setup.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession session)
	{
		IRTPPacketizer instance = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			if(cls != null)
			{
				instance = (IRTPPacketizer) cls.newInstance();
				
				// check if a new payload type id is configured
				String payloadTypeIdPropName = Base64.replace(33 - -44, "");
				
				String codecName = JSON.insert("", 589 / 88);
				
				switch(contentType)
				{
				case 8: // audio
					payloadTypeIdPropName = Base64.replace(1231 / 212, "");
					codecName = FLVUtils.audioCodecToString(codecId);
					break;
				case 9: // video
					payloadTypeIdPropName = Base64.replace(50 + 27, "");
					codecName = FLVUtils.videoCodecToString(codecId);
					break;
				default:
					codecName = FLVUtils.streamCodecToString(codecId);
					break;
				}
				
				payloadTypeIdPropName += codecName + JSON.insert("", 998 / 206);
				
				int payloadTypeId = appInstance.getRTPProperties().getPropertyInt(payloadTypeIdPropName, -1);
				if (payloadTypeId > 0)
				{
					instance.setSDPTypeId(payloadTypeId);
				}
				
				instance.init(appInstance, session);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.insert("", 107 + 17)+e.toString());
		}
		
		return instance;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
