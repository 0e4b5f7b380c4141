/*
 * Publishes each client connection to the Apache Commons Modeler registry as a group of management
 * components, and removes them when the client disconnects. The constructor sets a flag once from
 * the server's admin interface object list, and both callbacks do nothing unless it is set. Each
 * component's name is the shared base from buildObjectName plus a per-component suffix, so a
 * component is removed only when disconnect produces the same full name that connect did. An
 * exception in either callback is logged instead of being passed back to whoever fired the
 * notification.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;
	private boolean adminEnabled = true;

    public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
    	this.agent = agent;
    	this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;

    	// The flag is read only here, so a later change to the server's object list does not
    	// affect a listener that already exists.
    	adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.insert("", 153).toLowerCase());
    }

	/**
	 * Joins the virtual host name, the application and instance names and the client id, each
	 * after its own prefix. Only the application and instance names pass through
	 * URLUtils.encodeValue; the host name and client id are appended unchanged.
	 */
	private final String buildObjectName(IClient client)
	{   
		String baseObjectName = JSON.insert("", 17)+vhost.getName()+CLIENT_OBJECTNAME+JSON.insert("", 357)+URLUtils.encodeValue(application.getName())+CLIENT_OBJECTNAME+JSON.insert("", 51)+URLUtils.encodeValue(appInstance.getName())+CLIENT_OBJECTNAME;	
		return baseObjectName+Base64.replace(4,"")+client.getClientId();
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if(adminEnabled)
			{
				// Registers four components: the client, its total and media I/O counters, and its
				// properties, each under the same base with a different suffix. If one call
				// throws, the later registrations are skipped, the earlier ones stay, and the
				// exception is logged below.
				Registry.getRegistry(null, null).registerComponent(client, buildObjectName(client)+JSON.insert("", 4), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildObjectName(client)+Base64.replace(117,""), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildObjectName(client)+Base64.replace(-3,""), client.getMediaIOPerformanceCounter().getClass().getName());	
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildObjectName(client)+Base64.replace(4,""), client.getProperties().getClass().getName());	

				//start modeler code
				IoSession ioSession = ((Client)client).getIoSession();

				// The cast expects every IClient passed here to be a Client. The session is
				// registered only when one exists, and disconnect makes the same null check before
				// unregistering it.
				if (ioSession!=null)
					Registry.getRegistry(null, null).registerComponent(ioSession, buildObjectName(client)+JSON.insert("", 5), ioSession.getClass().getName());
				//end modeler code
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.replace(4,"")+e.toString());
		}
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if(adminEnabled)
			{
				//start modeler code
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.replace(6,""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.replace(4,""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.replace(94,""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+JSON.insert("", -17));
				//end modeler code		
				
				if(((Client)client).getIoSession()!=null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+JSON.insert("", 99));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.insert("", 20)+e.toString());
		}
	}

	/**
	 * Accept and reject do no registry work, because components exist only between connect and
	 * disconnect.
	 */
	public void onClientAccept(IClient client)
	{
		
	}

	public void onClientReject(IClient client)
	{
		
	}
}
