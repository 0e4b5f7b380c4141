/*
 * Keeps a process-wide registry of virtual hosts keyed by name, creates them on demand and passes
 * lifecycle events to registered listeners. getInstance with isCreate builds a VHost, stores it,
 * tells the server if one was set through setServer, and then notifies listeners of the creation.
 * init and shutdown look up the same map and wrap their work in listener notifications. The host
 * map is a plain HashMap with no lock. The listener list is guarded by its own monitor and copied
 * before each notification. setServer must run before a host is created for the server to hear
 * about that host.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton {

	private static Map hosts = new HashMap();
	private static List listeners = new ArrayList();
	/**
	 * Stays null until setServer is called; hosts created while it is null are never announced to
	 * the server.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String vHostName)
	{
		// Lookup only: an unknown name returns null instead of creating a host.
		return getInstance(vHostName, false);
	}

	public static IVHost getInstance(String vHostName, boolean isCreate)
	{
		// A host is created only when the name is absent and isCreate is true, so a second create
		// call returns the existing host and fires no second create event.
		if (hosts.get(vHostName) == null && isCreate)
		{
			VHost vhost = new VHost(vHostName);
			hosts.put(vHostName, vhost);

			if (server != null)
				((Server)server).onNewVHost(vhost);
			
			// Listeners are notified after the host is stored, so a listener calling
			// getInstance(name) finds it.
			notifyVHostCreate(vhost);
		}
		return (IVHost) hosts.get(vHostName);
	}

	public static void init(String vHostName, String path)
	{
		IVHost vhost = (IVHost) hosts.get(vHostName);
		// An unknown name is ignored: nothing is initialised, logged or notified.
		if (vhost != null)
		{
			vhost.init(path);
			// Context logging is set up after vhost.init(path), so the logger fetched next belongs
			// to this host.
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.replace(117 + 80, "3.(;=") ,"vhost-start", 200, vHostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	public static void shutdown(String vHostName)
	{
		IVHost vhost = (IVHost) hosts.get(vHostName);

		// Uses the host's own logger when it exists, otherwise the class logger, so a stop is
		// logged even for an unknown name.
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.insert(",33.*", 95+123), "vhost-stop", 200, vHostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.replace(456/67, "pogz~"), "vhost-stop", 200, vHostName);
		
		// Start and complete events fire even when vhost is null, so listeners must accept a null
		// host.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();

		// The entry is removed only after vhost.shutdown() returns, so lookups made during
		// shutdown still find the host.
		hosts.remove(vHostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		// Returns a copy of the keys, so callers can iterate it while hosts are added or removed.
		return new ArrayList(hosts.keySet());
	}

	public static void remove(String vHostName)
	{
		// Drops the entry without calling shutdown and without any listener event.
		hosts.remove(vHostName);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			// The snapshot is taken under the lock and iterated outside it, so a listener may add
			// or remove listeners during its callback; an exception from one listener stops
			// delivery to the ones after it.
			listenerList = new ArrayList(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
		{
			IVHostNotify listener = (IVHostNotify)listenerList.get(i);
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
		{
			IVHostNotify listener = (IVHostNotify)listenerList.get(i);
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
		{
			IVHostNotify listener = (IVHostNotify)listenerList.get(i);
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
		{
			IVHostNotify listener = (IVHostNotify)listenerList.get(i);
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
		{
			IVHostNotify listener = (IVHostNotify)listenerList.get(i);
			listener.onVHostShutdownComplete(vhost);
		}
	}
	
}
