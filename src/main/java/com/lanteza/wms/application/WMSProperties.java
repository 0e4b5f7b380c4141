/*
 * A String-keyed property map whose typed getters convert stored values: Booleans and Numbers are
 * used directly, anything else is parsed from its trimmed toString, and a missing or unparsable
 * value yields the caller's default.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Copies every entry of src into dst while holding only src's lock; nothing happens if either
	 * is null.
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null || dst == null)
			return;
		synchronized (src)
		{
			dst.putAll(src);
		}
	}

	public synchronized Object getProperty(String key)
	{
		return get(key);
	}

	public synchronized void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public String getPropertyStr(String key)
	{
		return getPropertyStr(key, null);
	}

	public synchronized String getPropertyStr(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * Only true or false, in any letter case, are accepted; e.g. the string yes returns
	 * defaultValue.
	 */
	public synchronized boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object value = get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value == null)
			return defaultValue;
		String str = value.toString().trim();
		if (str.equalsIgnoreCase("true"))
			return true;
		if (str.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	/**
	 * Narrows the long with a cast, so a value above int range wraps, e.g. 4294967297 becomes 1.
	 */
	public int getPropertyInt(String key, int defaultValue)
	{
		return (int)getPropertyLong(key, defaultValue);
	}

	public synchronized double getPropertyDouble(String key, double defaultValue)
	{
		Object value = get(key);
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value == null)
			return defaultValue;
		try
		{
			return Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized long getPropertyLong(String key, long defaultValue)
	{
		Object value = get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
