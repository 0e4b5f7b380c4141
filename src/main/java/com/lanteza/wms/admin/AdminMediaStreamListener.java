/*
 * Registers each media stream as management components in the Apache Commons Modeler registry when
 * the stream is created, and unregisters them when it is destroyed. The components are the stream
 * itself, its I/O performance counter, its properties and, if present, its player. Both callbacks
 * build one base name per stream and add a different suffix for each component. The constructor
 * fixes the admin flag from the server's admin interface object list, and any exception from the
 * registry is logged instead of thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;
	private boolean adminEnabled = true;

    public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
    	this.agent = agent;
    	this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;
    	adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.insert("", 138).toLowerCase());
    }

	private final String buildObjectName(IMediaStream mediaStream)
	{   
		// The stream source is used without encoding. When a client owns the stream, the client id
		// is put in front, so the same source from two clients gives two names; a stream with no
		// client is named by its source alone.
		String src = mediaStream.getSrc()+MEDIASTREAM_OBJECTNAME;
		IClient client = mediaStream.getClient();
		
		if (client != null)
			src = client.getClientId()+MEDIASTREAM_OBJECTNAME+src;

		String baseObjectName = JSON.insert("", 160)+vhost.getName()+MEDIASTREAM_OBJECTNAME+JSON.insert("", 70)+URLUtils.encodeValue(application.getName())+MEDIASTREAM_OBJECTNAME+Base64.replace(86,"")+URLUtils.encodeValue(appInstance.getName())+MEDIASTREAM_OBJECTNAME;	
		return baseObjectName+Base64.replace(5,"")+src;
	}

	public void onMediaStreamCreate(IMediaStream mediaStream)
	{

		try
		{
			if(adminEnabled)
			{
				// The name is built once per callback so all of this stream's components share one
				// base. Create and destroy match only if the stream's source and client are
				// unchanged between them.
				String objectName = buildObjectName(mediaStream);
				
				//start modeler code
				Registry.getRegistry(null, null).registerComponent(mediaStream, objectName+Base64.replace(4,""), mediaStream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(), objectName+Base64.replace(961,""), mediaStream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(), objectName+JSON.insert("", 146), mediaStream.getProperties().getClass().getName());	
				// The player is registered only if present. Destroy calls getPlayer again, so a
				// player that is set or cleared between the two calls changes what is removed.
				IMediaStreamPlay player = mediaStream.getPlayer();
				//end modeler code		
				
				if (player!=null)
					Registry.getRegistry(null, null).registerComponent(player, objectName+JSON.insert("", 64), player.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.replace(6,"")+e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream mediaStream)
	{
	
		try
		{
			if(adminEnabled)
			{
				// Removes three components unconditionally, then the player only if the stream has
				// one at this moment.
				String objectName = buildObjectName(mediaStream);
				
				//start modeler code
				Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.insert("", -74));
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.replace(5,""));
				Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.insert("", 4));
				//end modeler code		
				
				IMediaStreamPlay player = mediaStream.getPlayer();
				
				if (player!=null)
					Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.replace(855,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.replace(595,"")+e.toString());
		}
	}
}
