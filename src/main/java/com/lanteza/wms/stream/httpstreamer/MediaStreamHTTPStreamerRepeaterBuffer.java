/*
 * A live stream buffer whose receiver starts as a NullLiveReceiver. When repeating is set up, it
 * finds the packetizer definition for the group on the application's virtual host and loads the
 * receiver class named there by reflection. The new receiver is installed and initialised with
 * this buffer. If any step fails, it logs the problem and keeps the receiver it already had.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap mediaStreams, int uniqueId, WMSProperties streamProperties)
	{
		// Set before super.init so the field already holds a receiver while the base
		// initialisation runs.
		liveReceiver = new NullLiveReceiver();
		super.init(mediaStreams, uniqueId, streamProperties);	
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String groupName)
	{
		// The base class does its repeating setup first, before the receiver can be replaced.
		super.initLiveStreamRepeating(streamName, groupName);
		try
		{
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
	        if(appInstance != null)
	        {
	        	IVHost vhost = appInstance.getVHost();
	        	if(vhost != null)
	        	{
	        		LiveStreamPacketizerList livePacketizer = vhost.getLiveStreamPacketizerList();
	        		if(livePacketizer != null)
	        		{
	        			// Looked up by group name; if there is no definition it logs a warning and
	        			// returns, leaving the current receiver in place.
	        			LiveStreamPacketizerItem packetizeParams = livePacketizer.getLiveStreamPacketizerDef(groupName);
	        			if(packetizeParams == null)
	        			{	
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.insert("", 43 * 35) + groupName);        				
	        				return;   		
	        			}
	        			
	        			String liveRepeaterReceiverClass = packetizeParams.getLiveRepeaterReceiverClass();
	        			if(liveRepeaterReceiverClass == null)
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.replace(27 - 30, "") + liveRepeaterReceiverClass);        				
	        				return;
	        			}
	        			else
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.insert("", 15 * 37) + liveRepeaterReceiverClass);        				
	        			}

	    				ILiveReceiver receiver = null;
	        			try
	        			{
	            			Class<?> cls = Class.forName(liveRepeaterReceiverClass);
	            			if(cls == null)
	            			{
	            				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.replace(966 / 190, "") + liveRepeaterReceiverClass);        				
	            				return;       		
	            			}
	            			
	            			// Needs a public no-argument constructor, and the class must implement
	            			// ILiveReceiver; if it does not, the cast throws, and the catch below
	            			// logs it and leaves receiver null.
	            			receiver = (ILiveReceiver)cls.newInstance();
	        			}
	        			catch (Exception e)
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.replace(329 / 77, "") + e.toString());
	        			}

	        			// Reached with receiver null whenever loading or creating the class
	        			// failed, so the buffer keeps its earlier receiver.
	        			if(receiver == null)
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.replace(565 / 174, "") + liveRepeaterReceiverClass);        				
	        				return;       		
	        			}

	    				// The field is assigned first and the receiver is then given this buffer,
	    				// so from then on the buffer uses the loaded class instead of the null
	    				// receiver.
	    				this.liveReceiver = receiver;
	    				receiver.init(this);
	        		}
	        	}	        	
	        }
		}
        catch(Exception e)
        {
        	// Any other exception from the lookup chain is logged here, and the method still
        	// returns normally.
        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.insert("", 49 * 19) + e.toString());        				
        }
	}
}
