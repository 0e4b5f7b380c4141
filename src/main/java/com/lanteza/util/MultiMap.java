/*
 * Maps each key to a list of values, creating the list on the first put for that key.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MultiMap<K, V>
{
	private HashMap<K, ArrayList<V>> map = new HashMap<K, ArrayList<V>>();

	public void put(K key, V value)
	{
		ArrayList<V> list = map.get(key);
		if (list == null)
		{
			list = new ArrayList<V>();
			map.put(key, list);
		}
		// Duplicates are kept, in insertion order.
		list.add(value);
	}

	public ArrayList<V> get(K key)
	{
		// Returns the live list, or null for an unknown key.
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public int size()
	{
		// Counts keys, not values.
		return map.size();
	}
}
