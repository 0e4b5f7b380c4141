/*
 * Follows the vhost lifecycle to expose each vhost and its parts through the Commons Modeler
 * registry and to attach per-vhost admin listeners. onVHostCreate attaches an idle-worker
 * listener. onVHostInit registers the vhost, watchdog thread, IO scheduler, thread pools, IO and
 * connection counters, properties and stream types, then attaches application and acceptor
 * listeners. onVHostShutdownComplete unregisters names and detaches all three listeners. Three
 * maps keyed by vhost hold those listeners between calls and are touched only inside
 * synchronized(this) blocks.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {

	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	/**
	 * Each map holds at most one child listener per vhost, since a second put with the same vhost
	 * key replaces the first.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean adminObjectListed = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		adminObjectListed = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.replace(29+49, "").toLowerCase());
	}
	
	private final String buildVHostName(IVHost vhost)
	{
		return Base64.replace(356/100, "")+vhost.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostCreate(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try	{
			// The lock guards the plain HashMaps, which onVHostInit and onVHostShutdownComplete
			// also change. It covers only the map update and the attach, not the whole callback.
			synchronized(this)
			{
				// The idle-worker listener is attached whether or not adminObjectListed is set; it
				// checks its own flag.
				AdminVHostIdleWorkerListener l = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost,l);
				vhost.addIdleWorkerListener(l);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.replace(119-8, "")+e.toString());
		}
	}
	
	@Override
	public void onVHostInit(IVHost vhost)
	{
		try	{
			if (adminObjectListed)
			{
				// Every component name for this vhost starts with baseName, and
				// onVHostShutdownComplete rebuilds it in the same way.
				String baseName = buildVHostName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, baseName+Base64.replace(5, ""), vhost.getClass().getName());
				// The cast requires the concrete VHost class. If it or any registration throws,
				// control jumps to the catch, and the application and acceptor listeners below are
				// never attached.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), baseName+JSON.insert("", 105), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), baseName+Base64.replace(1045/190, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), baseName+JSON.insert("", 107), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), baseName+Base64.replace(255, ""), vhost.getTransportThreadPool().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), baseName+JSON.insert("", 180), vhost.getIoPerformanceCounter().getClass().getName());
				// Besides the aggregate counter from the no-argument getter, indices 0 through 4
				// are each registered under their own name; the connection counters below follow
				// the same pattern.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), baseName+Base64.replace(49*29, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), baseName+JSON.insert("", 43*11), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), baseName+Base64.replace(-58, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), baseName+JSON.insert("", 754/166), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), baseName+Base64.replace(33, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), baseName+JSON.insert("", -3), vhost.getProperties().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), baseName+Base64.replace(362/85, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), baseName+JSON.insert("", 170), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), baseName+Base64.replace(15*3, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), baseName+JSON.insert("", 39*39), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), baseName+Base64.replace(-99, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), baseName+Base64.replace(-79, ""), vhost.getConnectionCounter(3).getClass().getName());
				
			    // A null stream list skips this step. Otherwise each type name yields two
			    // components, the StreamItem and its properties, with the type name placed between
			    // two fixed pieces.
			    StreamList streamList = vhost.getStreamTypes();
			    if (streamList!=null)
			    {				    
				    List<String> streamTypeNames = streamList.getStreamTypeNames();
				    for(String streamTypeName : streamTypeNames)
				    {
					    StreamItem streamItem = streamList.getStreamDef(streamTypeName);
							    	
						Registry.getRegistry(null, null).registerComponent(streamItem, baseName+JSON.insert("", -95)+streamTypeName+Base64.replace(57*35, ""), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), baseName+Base64.replace(13, "")+streamTypeName+JSON.insert("", 216), streamItem.getProperties().getClass().getName());
				    }
			    }
			}
		
			// Runs whether or not adminObjectListed is set, so application and acceptor events are
			// still followed for a vhost that is not itself registered.
			synchronized(this)
			{
				AdminApplicationListener l = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost,l);
				vhost.addApplicationListener(l);				

				AdminAcceptorListener l2 = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost,l2);
				vhost.addAcceptorListener(l2);
			}		
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.replace(49*35, "")+e.toString());
		}
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try	{
			if (adminObjectListed)
			{
				
				String baseName = buildVHostName(vhost);
				// The names are rebuilt from baseName here rather than kept from onVHostInit.
				Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.insert("", 376/72));
				Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.insert("", 45+27));
				Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.insert("", 1));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(21*47, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(20+121, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(405/58, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(88+109, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(161/40, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(121+33, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(12+9, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(45-29, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(592/145, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(1458/228, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(921/189, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(156/31, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.insert("", 88));
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(-57, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.insert("", 85+42));
				
			    // The stream type list is read again at shutdown, so the loop unregisters whatever
			    // types the vhost reports now, not those seen at init.
			    StreamList streamList = vhost.getStreamTypes();
			    if (streamList!=null)
			    {				    
				    List<String> streamTypeNames = streamList.getStreamTypeNames();
				    for(String streamTypeName : streamTypeNames)
				    {
						Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.insert("", 82)+streamTypeName+Base64.replace(17, ""));
						Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.replace(986/254, "")+streamTypeName+JSON.insert("", 536/162));
				    }
			    }
			}
			
			AdminApplicationListener l = null;
			AdminAcceptorListener l2 = null;
			AdminVHostIdleWorkerListener l3 = null;
		
			// The entries are taken out under the lock, but the listeners are detached after it is
			// released, so the vhost calls are not made while holding it.
			synchronized(this)
			{
				l = (AdminApplicationListener)applicationListeners.remove(vhost);
				l2 = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				l3 = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			// An entry can be missing, for example when onVHostInit threw before adding the
			// application and acceptor listeners, so each remove is skipped on null.
			if (l!=null)
				vhost.removeApplicationListener(l);
			if (l2!=null)
				vhost.removeAcceptorListener(l2);
			if (l3!=null)
				vhost.removeIdleWorkerListener(l3);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.insert("", 151)+e.toString());
		}
	}

	@Override
	public void onVHostClientConnect(IVHost o, IClient client, RequestFunction function, AMFDataList paramList)
	{
	}
	
}
