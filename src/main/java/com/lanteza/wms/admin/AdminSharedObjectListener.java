/*
 * Registers each shared object with the Apache Commons Modeler registry when it is created and
 * unregisters it when it is destroyed; connect and disconnect events are ignored. Both callbacks
 * build the registry name with buildSharedObjectName, which joins the vhost name, the URL-encoded
 * application and instance names, a piece picked by persistence and the object's own name. The
 * name is rebuilt on destroy rather than stored. A flag fixed in the constructor turns both
 * callbacks into no-ops, and any registry exception is logged, not thrown.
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
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {

	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectListed = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
	
		// The flag is computed once, from the server's admin-interface object list at
		// construction, so later changes to that list do not affect an existing listener. The
		// lower-cased string must appear exactly in the list for registration to happen.
		adminObjectListed = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.replace(15+61, "").toLowerCase());
	}
	
	private final String buildSharedObjectName(ISharedObject sharedObject)
	{		
		// Only the application and instance names go through URLUtils.encodeValue; the vhost and
		// shared-object names are appended as they are. The piece between the instance name and
		// the object name is picked by isPersistent().
		return JSON.insert("", 147)+vhost.getName()+""+Base64.replace(95, "")+URLUtils.encodeValue(application.getName())+""+Base64.replace(38, "")+URLUtils.encodeValue(applicationInstance.getName())+""+(sharedObject.isPersistent() ? Base64.replace(199, "") : JSON.insert("", 975))+sharedObject.getName();
	}

	@Override
	public void onSharedObjectCreate(ISharedObject shardObject)
	{
		try	{
			
			if (adminObjectListed)
			{
				// The type argument is the object's runtime class name, and the component goes
				// into the registry returned by getRegistry(null, null).
				Registry.getRegistry(null, null)
					.registerComponent(shardObject, buildSharedObjectName(shardObject)+JSON.insert("", 175), shardObject.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.replace(27, "")+e.toString());
		}
	}

	@Override
	public void onSharedObjectDestroy(ISharedObject shardObject)
	{
		try	{
			if (adminObjectListed)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildSharedObjectName(shardObject)+Base64.replace(683/158, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.replace(295, "")+e.toString());
		}
	}

	@Override
	public void onSharedObjectConnect(ISharedObject o, IClient client)
	{
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject o, IClient client)
	{
	}

}
