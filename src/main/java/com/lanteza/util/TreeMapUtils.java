/*
 * TreeMap helpers; subMapCopy returns an independent TreeMap, so later changes to the source and
 * the copy don't affect each other.
 */
package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map.ceilingKey(key);
	}

	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
