/*
 * Mirrors an application instance's lifecycle into the admin layer. On create, it can register the
 * instance, its properties, its connection and IO performance counters and the stream manager of
 * its media-caster streams as components in the commons-modeler registry. Each one gets a name
 * made of a prefix from the vhost, application and instance names plus a fixed suffix. It then
 * attaches five admin listeners to the instance and keeps each in a per-kind map keyed by the
 * instance. Destroy reverses this: it unregisters names, takes the listeners out of the maps and
 * detaches them. Registry work happens only when the constructor sets jmxEnabled to true.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
    public static final String APPLICATIONINSTANCE_FILTERNAME 	= "";
    
    /**
     * Context handed unchanged to every admin listener built for an instance of this application.
     */
    private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    
    /**
     * Each map holds the listener of one kind attached to each live instance, keyed by the
     * instance object. They are read and written only inside synchronized(this), and destroy needs
     * the stored object to detach the same listener it attached.
     */
    private Map clientListeners = new HashMap();
    private Map mediaStreamListeners = new HashMap();
    private Map sharedObjectListeners = new HashMap();
    private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
    
    /**
     * The initial true is always overwritten in the constructor, so the flag reflects the admin
     * interface object list as it stood when this listener was built.
     */
    private boolean jmxEnabled = true;
    
    public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
    {
    	this.agent = agent;
    	this.vhost = vhost;
    	this.application = application;
        // A membership test of a lowercased key in the server's admin interface object list. When
        // the key is absent, no registry calls are made, but listeners are still attached and
        // detached.
        jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.replace(325 / 81, "").toLowerCase());
    }

	// JMX object name prefix built from the vhost, application and instance names
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		// Only the instance name goes through URLUtils.encodeValue; the vhost and application
		// names are joined as they are, and the empty-string concatenations add nothing.
		return Base64.replace(15 * 15, "")+vhost.getName()+""+Base64.replace(754 / 246, "")+application.getName()+""+Base64.replace(-65 - 15, "")+
		URLUtils.encodeValue(appInstance.getName());
	}
    
    /**
     * Registers first, then wires listeners. Any exception from a registry call, a getter or a
     * listener constructor ends the method in the catch block. That can leave some names
     * registered and no listeners stored, a case destroy handles through its null checks.
     */
    public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
    	try {
	        if (jmxEnabled) {
	            // The third argument gives the runtime class name as the component type, so each
	            // object is described by its concrete class.
	            Registry.getRegistry(null, null).registerComponent(
	            		appInstance,
	                    buildObjectName(appInstance)+Base64.replace(31 * 25, ""),
	                    appInstance.getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getProperties(),
		                    buildObjectName(appInstance)+JSON.insert("", 69 + 31),
		                    appInstance.getProperties().getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getConnectionCounter(),
		                    buildObjectName(appInstance)+JSON.insert("", -17 - 12),
		                    appInstance.getConnectionCounter().getClass().getName());
	
	            // Indexed connection counters are registered in the order 0, 1, 2, 4, 3, each
	            // under its own suffix. Every getter is called twice, once for the object and once
	            // for its class name, so a null counter throws at getClass and skips everything
	            // after it.
	            Registry.getRegistry(null, null).registerComponent(
	            		appInstance.getConnectionCounter(0),
	                    buildObjectName(appInstance)+Base64.replace(542 / 128, ""),
	                    appInstance.getConnectionCounter(0).getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
	            		appInstance.getConnectionCounter(1),
	                    buildObjectName(appInstance)+JSON.insert("", 43 * 27),
	                    appInstance.getConnectionCounter(1).getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
	            		appInstance.getConnectionCounter(2),
	                    buildObjectName(appInstance)+JSON.insert("", 1013 / 212),
	                    appInstance.getConnectionCounter(2).getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getConnectionCounter(4),
		                    buildObjectName(appInstance)+Base64.replace(-4 + 91, ""),
		                    appInstance.getConnectionCounter(4).getClass().getName());
	            
	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getConnectionCounter(3),
		                    buildObjectName(appInstance)+JSON.insert("", 57 + 126),
		                    appInstance.getConnectionCounter(3).getClass().getName());
	
	            // IO performance counters follow the same pattern: the overall counter, then
	            // indices 0, 1, 2, 4, 3.
	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getIOPerformanceCounter(),
		                    buildObjectName(appInstance)+Base64.replace(30 + 118, ""),
		                    appInstance.getIOPerformanceCounter().getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
	            		appInstance.getIOPerformanceCounter(0),
	                    buildObjectName(appInstance)+Base64.replace(46 + 126, ""),
	                    appInstance.getIOPerformanceCounter(0).getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
	            		appInstance.getIOPerformanceCounter(1),
	                    buildObjectName(appInstance)+Base64.replace(90 + 16, ""),
	                    appInstance.getIOPerformanceCounter(1).getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getIOPerformanceCounter(2),
		                    buildObjectName(appInstance)+Base64.replace(239 / 50, ""),
		                    appInstance.getIOPerformanceCounter(2).getClass().getName());
	
	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getIOPerformanceCounter(4),
		                    buildObjectName(appInstance)+JSON.insert("", 13 * 61),
		                    appInstance.getIOPerformanceCounter(4).getClass().getName());

	            Registry.getRegistry(null, null).registerComponent(
		            		appInstance.getIOPerformanceCounter(3),
		                    buildObjectName(appInstance)+JSON.insert("", 21 - -45),
		                    appInstance.getIOPerformanceCounter(3).getClass().getName());
	            
	            // The stream manager is fetched twice through getMediaCasterStreams, once to
	            // register it and once for its class name.
	            Registry.getRegistry(null, null).registerComponent(
	            		appInstance.getMediaCasterStreams().getStreamManager(),
	            		buildObjectName(appInstance)+Base64.replace(47 * 29, ""), 
                        appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
	            
	        }
	
	    	// The lock covers both the map insert and the add call for each listener, so a
	    	// concurrent destroy sees either none or all five entries for this instance.
	    	synchronized(this) {
		        AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, appInstance);
		        clientListeners.put(appInstance, clientListener);
		        appInstance.addClientListener(clientListener);
		
		        AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent, vhost, application, appInstance);
		        mediaStreamListeners.put(appInstance, mediaStreamListener);
		        appInstance.addMediaStreamListener(mediaStreamListener);
		
		        AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, appInstance);
		        sharedObjectListeners.put(appInstance, sharedObjectListener);
		        // The same listener is added twice, once with false and once with true; destroy
		        // removes it with both values, so the two calls must stay paired.
		        appInstance.addSharedObjectListener(sharedObjectListener, false);
		        appInstance.addSharedObjectListener(sharedObjectListener, true);
		
		        AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, appInstance);
		        moduleListeners.put(appInstance, moduleListener);
		        appInstance.addModuleListener(moduleListener);
		        
		        AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, appInstance);
		        mediaCasterListeners.put(appInstance, mediaCasterListener);
		        appInstance.addMediaCasterListener(mediaCasterListener);
		    }
    	}
    	catch(Exception e) {
    		// Only the prefix and e.toString() are logged; the stack trace is not.
    		WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.insert("", 3 * 27)+e.toString());
    	}
	}

    /**
     * Unregisters fifteen names, the same count that create registers, then detaches listeners. A
     * registry failure jumps to the catch block and skips all listener removal.
     */
    public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
    	try {
	        if (jmxEnabled) {
	            // Each name is rebuilt from the current vhost, application and instance names, so
	            // it only matches a registered name if those names are unchanged since create.
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.replace(-10 + 105, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.replace(59 * 3, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.replace(23 * 59, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 61 * 9));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 29 * 43));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 25 * 33));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 709 / 137));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.replace(-14 - -31, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 10 - -40));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 382 / 102));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 73 - 69));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.replace(9 + 97, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.replace(43 * 51, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.replace(41 * 63, ""));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.insert("", 46 + 91));
	        }
	
	        // Declared outside the lock so the detach calls below can run after the monitor is
	        // released.
	        AdminClientListener clientListener = null;
	        AdminMediaStreamListener mediaStreamListener = null;
	        AdminSharedObjectListener sharedObjectListener = null;
	        AdminModuleListener moduleListener = null;
	        AdminMediaCasterListener mediaCasterListener =  null;
	        
	    	// The maps are emptied for this instance under the lock, and the remove calls on the
	    	// instance run after it. A kind that was never stored, for example because create
	    	// failed early, comes back null.
	    	synchronized(this) {
		        clientListener = (AdminClientListener) clientListeners.remove(appInstance);
		        mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
		        sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
		        moduleListener = (AdminModuleListener) moduleListeners.remove(appInstance);
		        mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(appInstance);
	    	}
	        if(clientListener != null)
	            appInstance.removeClientListener(clientListener);
	
	        if(mediaStreamListener != null)
	            appInstance.removeMediaStreamListener(mediaStreamListener);
	
	        if(moduleListener != null)
	            appInstance.removeModuleListener(moduleListener);
	
	        if(mediaCasterListener != null)
	            appInstance.removeMediaCasterListener(mediaCasterListener);
	        
	        // Removed with both flag values, matching the two add calls in create.
	        if(sharedObjectListener != null)
	        {
	            appInstance.removeSharedObjectListener(sharedObjectListener, false);
	            appInstance.removeSharedObjectListener(sharedObjectListener, true);
	        }
    	}
    	catch(Exception e) {
    		// As in create, only the prefix and e.toString() are logged.
    		WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.replace(74 + 1, "")+e.toString());
    	}
	}
   
}
