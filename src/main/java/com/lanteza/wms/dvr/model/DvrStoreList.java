/*
 * Map of store definitions by name; getDvrStoreDefs returns the live map, and no other method adds
 * entries.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> storeDefs = new HashMap<String, DvrStoreItem>();

	public DvrStoreList()
	{
	}

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return storeDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return storeDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return storeDefs.containsKey(name);
	}
}
