/*
 * Keeps the most recently used chunks in memory, keyed by their manifest entry, so a chunk added
 * once can be fetched again by that entry until it is evicted.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	public static final int MAX_CHUNKS = 32;

	protected IDvrStreamStore store;

	/**
	 * Access-ordered map: each get moves its entry to the end, and once a put raises the size to
	 * 33 the least recently used entry is dropped.
	 */
	private final LinkedHashMap<String, DvrChunk> chunks = new LinkedHashMap<String, DvrChunk>(MAX_CHUNKS, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, DvrChunk> eldest)
		{
			return size() > MAX_CHUNKS;
		}
	};

	public void init(IDvrStreamStore store)
	{
		this.store = store;
	}

	/**
	 * Type and index together form the key, so equal indices of different types don't collide.
	 */
	private static String key(DvrManifestChunkEntry entry)
	{
		return entry.getType() + ":" + entry.getIndex();
	}

	public synchronized void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		chunks.put(key(entry), chunk);
	}

	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		return chunks.get(key(entry));
	}
}
