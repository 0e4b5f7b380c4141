/*
 * Registry of ModuleItem objects by name in insertion order; each method locks the list, and
 * getModuleItems returns a copy that can be iterated without the lock.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	/**
	 * Putting an existing name replaces its item but keeps its place in the order.
	 */
	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
