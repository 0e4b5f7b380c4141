/*
 * A live play stream whose player starts as a NullLivePlayer. When repeating is set up, it finds
 * the packetizer definition for the group on the application's virtual host and loads the player
 * class named there by reflection. The new player is installed and initialised with the parent and
 * the stream map. If any step fails, it logs the problem and keeps the player it already had.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		// Set before super.init so the field already holds a player while the base initialisation
		// runs.
		player = new NullLivePlayer();
		super.init(stream, parent);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String groupName)
	{
		// The base class does its repeating setup first, before the player can be replaced.
		super.initLiveStreamRepeating(streamName, groupName);
		try
		{
			// The application instance is reached through the parent's stream map; a null
			// instance, virtual host or packetizer list skips the whole setup without logging
			// anything.
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
	        if(appInstance != null)
	        {
	        	IVHost vhost = appInstance.getVHost();
	        	if(vhost != null)
	        	{
	        		LiveStreamPacketizerList livePacketizer = vhost.getLiveStreamPacketizerList();
	        		if(livePacketizer != null)
	        		{
	        			// Looked up by group name; if there is no definition it logs a warning and
	        			// returns, leaving the current player in place.
	        			LiveStreamPacketizerItem packetizeParams = livePacketizer.getLiveStreamPacketizerDef(groupName);
	        			if(packetizeParams == null)
	        			{	        				
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.replace(-16 - -26, "") + groupName);        				
	        				return;   		
	        			}
	        			
	        			String liveRepeaterPlayerClass = packetizeParams.getLiveRepeaterPlayerClass();
	        			if(liveRepeaterPlayerClass == null)
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.replace(51 * 5, "") + liveRepeaterPlayerClass);        				
	        				return;
	        			}
	        			else
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.insert("", 1305 / 233) + liveRepeaterPlayerClass);        				
	        			}

	    				ILivePlayer liveplayer = null;
	        			try
	        			{
	            			Class<?> cls = Class.forName(liveRepeaterPlayerClass);
	            			if(cls == null)
	            			{
	            				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.insert("", 663 / 181) + liveRepeaterPlayerClass);        				
	            				return;       		
	            			}
	            			
	            			// Needs a public no-argument constructor, and the class must implement
	            			// ILivePlayer; if it does not, the cast throws, and the catch below
	            			// logs it and leaves liveplayer null.
	            			liveplayer = (ILivePlayer)cls.newInstance();
	        			}
	        			catch (Exception e)
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.insert("", 94 + 10) + e.toString());
	        			}

	        			// Reached with liveplayer null whenever loading or creating the class
	        			// failed, so the stream keeps its earlier player.
	        			if(liveplayer == null)
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.replace(-3 - 53, "") + liveRepeaterPlayerClass);        				
	        				return;       		
	        			}

	    				this.player = liveplayer;
	    				// Unlike the buffer's receiver, the player is initialised with the parent
	    				// and stream map rather than with this object.
	    				liveplayer.init(this.parent, this.streams);
	        		}
	        	}	        	
	        }
		}
        catch(Exception e)
        {
        	// Any other exception from the lookup chain is logged here, and the method still
        	// returns normally.
        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.insert("", 372 / 83) + e.toString());        				
        }
	}
}
