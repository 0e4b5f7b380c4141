/*
 * Mirrors each media caster and its current source stream into the Apache Commons Modeler
 * registry. Creating a caster registers the caster and its stream item. onSetSourceStream swaps
 * the registered source stream each time the caster changes source, and destroy removes
 * everything. The casterStreams map records which casters currently have a registered stream, so a
 * stream is unregistered only if one was registered. Every callback does nothing when the
 * constructor's admin flag is false, and exceptions are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;
	private boolean adminEnabled = true;
	/**
	 * Raw map from each caster to the source stream last registered for it. An entry exists only
	 * while that stream's component is expected to be in the registry.
	 */
	private Map casterStreams = new HashMap();

    public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
    	this.agent = agent;
    	this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;
    	adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.insert("", 99).toLowerCase());
    }

	private final String buildObjectName(IMediaCaster caster)
	{   
		String baseObjectName = Base64.replace(43,"")+vhost.getName()+MEDIACASTERLISTENER_OBJECTNAME+Base64.replace(27,"")+URLUtils.encodeValue(application.getName())+MEDIACASTERLISTENER_OBJECTNAME+Base64.replace(3,"")+URLUtils.encodeValue(appInstance.getName())+MEDIACASTERLISTENER_OBJECTNAME;	
		// The caster id is URL-encoded, like the application and instance names, and gives each
		// caster its own name within the instance.
		return baseObjectName+Base64.replace(4,"")+URLUtils.encodeValue(caster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if(adminEnabled)
			{
				// Only the caster and its stream item are registered here. The source stream
				// arrives later through onSetSourceStream.
				Registry.getRegistry(null, null).registerComponent(caster, buildObjectName(caster)+Base64.replace(6,""), caster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), buildObjectName(caster)+Base64.replace(-44,""), caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.replace(135,"")+e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if(adminEnabled)
			{
				//start modeler code
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+Base64.replace(253,""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+JSON.insert("", 117));
				//end modeler code		
				
				IMediaStream mediaStream = (IMediaStream)casterStreams.remove(caster);
				if (mediaStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+Base64.replace(7,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.replace(729,"")+e.toString());
		}
	}

	/**
	 * Player registration and unregistration leave the registry unchanged.
	 */
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}

	public void onSetSourceStream(IMediaCaster caster, IMediaStream mediaStream)
	{
		try
		{
			if(adminEnabled)
			{
				// The old stream is removed before the new one is registered. For example, setting
				// stream A and then stream B unregisters A's component and drops its map entry
				// before B is registered and stored.
				IMediaStream tmpStream = (IMediaStream)casterStreams.remove(caster);
				if (tmpStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+JSON.insert("", 54));
				
				// A null stream only clears the previous registration, which leaves the caster
				// with no source component and no map entry.
				if (mediaStream!=null)
				{
					Registry.getRegistry(null, null).registerComponent(mediaStream, buildObjectName(caster)+Base64.replace(43,""), mediaStream.getClass().getName());
					casterStreams.put(caster, mediaStream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.insert("", -76)+e.toString());
		}
	}

	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}
}
