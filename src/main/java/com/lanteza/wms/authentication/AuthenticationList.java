/*
 * Name-keyed registry of AuthenticationItem entries; every method locks the list, and put replaces
 * any item already under that name.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}
}
