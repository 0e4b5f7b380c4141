/*
 * Memory cache for chunks, set up with its store and then keyed by manifest chunk entry.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);

	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}
