/*
 * Keeps the virtual hosts in a map keyed by name and tells registered listeners when items are
 * created, updated or destroyed. Loading passes the configured URL to VHostListUtils. Reload is a
 * mark-and-sweep: every item is marked unvisited, the config is loaded again, and any item still
 * unvisited afterwards is announced as destroyed and dropped. The item map and the listener list
 * each guard themselves with their own monitor.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList {
	/**
	 * Name-to-item map, guarded by synchronizing on the map itself.
	 */
	private Map<String, VHostItem> vhostItems = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> vhostListeners = new ArrayList<IVHostItemNotify>();
	
	public VHostList()
	{
	}
	
	public void loadConfig()
	{
		String vHostsXMLURL = Bootstrap.getVHostsXMLURL();
		// With no URL configured nothing is loaded and only a message is printed, so the map keeps
		// its current contents.
		if(vHostsXMLURL!=null)
			VHostListUtils.loadConfigFile(this, vHostsXMLURL);
		else
			System.out.println(Base64.replace(17*35, ""));
	}
	
	public void reloadConfig()
	{
		// Marking must come before the load and the sweep after it. For example, with hosts A and
		// B, if only A is marked visited by the load, B gets a destroy notice and is removed. With
		// no URL configured, nothing is re-marked and the sweep removes every host.
		markAllUnvisited();
		loadConfig();
		removeUnvisited();
	}

	private final void markAllUnvisited()
	{
		synchronized(vhostItems)
		{
			for(VHostItem vhost : vhostItems.values())
				vhost.setVisited(false);
		}
	}
	
	private final void removeUnvisited()
	{
		synchronized(vhostItems)
		{
			// Iterates over a copy of the keys so entries can be removed inside the loop without a
			// ConcurrentModificationException.
			for(String name : new ArrayList<String>(vhostItems.keySet()))
			{
				VHostItem vhost = vhostItems.get(name);
				if(!vhost.isVisited())
				{
					// Listeners are called while the map lock is held, before the entry is
					// removed.
					notifyVHostItemDestroy(vhost);
					vhostItems.remove(name);
				}
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy; callers that touch it should lock on it as the methods
		// here do.
		return vhostItems;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> tmpList = null;
		synchronized(vhostListeners)
		{
			// Copies the listeners under the lock and calls them outside it, so a listener may add
			// or remove listeners during the callback.
			tmpList = new ArrayList<IVHostItemNotify>(vhostListeners);
		}
		for(IVHostItemNotify listener : tmpList)
			listener.onVHostItemCreate(item);
	}	
	
	public void notifyVHostItemUpdate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> tmpList = null;
		synchronized(vhostListeners)
		{
			tmpList = new ArrayList<IVHostItemNotify>(vhostListeners);
		}
		for(IVHostItemNotify listener : tmpList)
			listener.onVHostItemUpdate(item);
	}

	public void notifyVHostItemDestroy(VHostItem item)
	{
		ArrayList<IVHostItemNotify> tmpList = null;
		synchronized(vhostListeners)
		{
			tmpList = new ArrayList<IVHostItemNotify>(vhostListeners);
		}
		for(IVHostItemNotify listener : tmpList)
			listener.onVHostItemDestroy(item);
	}

	public List<String> getVHostNames()
	{
		ArrayList<String> vHostNames = null;
		synchronized(vhostItems)
		{
			// The caller gets a snapshot; later changes to the map do not show in it.
			vHostNames = new ArrayList<String>(vhostItems.keySet());
		}
		return vHostNames;
	}
	
	public List<VHostItem> getVHostItems()
	{
		ArrayList<VHostItem> vHostItems = null;
		synchronized(vhostItems)
		{
			vHostItems = new ArrayList<VHostItem>(vhostItems.values());
		}
		return vHostItems;
	}
}
