/*
 * Named bag of manifest properties stored as boxed values in one map, with typed getters that fall
 * back to a default.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

public class DvrManifestHolder
{
	private String name;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, boolean value)
	{
		properties.put(key, value);
	}

	public void setProperty(String key, int value)
	{
		properties.put(key, value);
	}

	public void setProperty(String key, long value)
	{
		properties.put(key, value);
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object value = properties.get(key);
		// Missing keys and other types fall back to the default, so even a stored Integer 1 reads
		// as the default here.
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		Object value = properties.get(key);
		// Any Number converts, so a stored long of 5000000000 comes back truncated by intValue.
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		Object value = properties.get(key);
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder[" + name + "]" + properties;
	}
}
