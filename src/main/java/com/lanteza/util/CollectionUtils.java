/*
 * Null-tolerant collection and map helpers: a null argument counts as empty, has size 0 and yields
 * null lookups.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		// Greatest key less than or equal to key, or null when there is none.
		return map == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		// Null comes back both for no matching entry and for a stored null value.
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
