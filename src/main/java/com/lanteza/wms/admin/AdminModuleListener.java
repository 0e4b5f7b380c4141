/*
 * Exposes each loaded module, and the module's instance when it has one, as components in the
 * Apache Commons Modeler registry, and removes them when the module unloads. A name combines the
 * virtual host name, the URL-encoded application and instance names, and the module name. As in
 * the other admin listeners, a flag set in the constructor from the server's admin interface
 * object list gates both callbacks, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;
	private boolean adminEnabled = true;

    public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
    	this.agent = agent;
    	this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;	
    	adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.insert("", 32).toLowerCase());
    }

	private final String buildObjectName(ModuleItem mi)
	{   
		String baseObjectName = JSON.insert("", 4)+vhost.getName()+MODULE_OBJECTNAME+Base64.replace(11,"")+URLUtils.encodeValue(application.getName())+MODULE_OBJECTNAME+Base64.replace(141,"")+URLUtils.encodeValue(appInstance.getName())+MODULE_OBJECTNAME;	
		// The module name is appended without encoding. The suffix argument 990/233 is integer
		// division, which Java truncates to 4.
		return baseObjectName+Base64.replace(990/233,"")+mi.getName();
	}

	public void onModuleLoad(ModuleItem mi)
	{
		try
		{
			if(adminEnabled)
			{
				//start modeler code
				Registry.getRegistry(null, null).registerComponent(mi, buildObjectName(mi)+Base64.replace(-59,""), mi.getClass().getName());
				// A module item may carry no instance, and only a non-null instance gets its own
				// component.
				Object instance = mi.getInstance();
				//end modeler code		
				
				if (instance!=null)
					Registry.getRegistry(null, null).registerComponent(instance, buildObjectName(mi)+Base64.replace(152,""), instance.getClass().getName());
				
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.replace(513,"")+e.toString());
		}
	}
	
	public void onModuleUnload(ModuleItem mi)
	{
		try
		{
			if(adminEnabled)
			{
				//start modeler code
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mi)+Base64.replace(1815,""));
				//end modeler code		
				
				if (mi.getInstance()!=null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mi)+Base64.replace(-14,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.replace(343,"")+e.toString());
		}
	}
}
