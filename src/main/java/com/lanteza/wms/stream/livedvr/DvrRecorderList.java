/*
 * Keeps recorder definitions keyed by name in a HashMap. getDvrRecorderDefs hands out the map
 * itself, so callers fill and change it directly.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> recorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return recorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return recorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return recorderDefs.containsKey(name);
	}
}
