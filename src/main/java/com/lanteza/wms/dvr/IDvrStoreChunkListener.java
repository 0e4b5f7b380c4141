/*
 * Callbacks around each chunk added to a store and each purge, with the purged entries passed to
 * the post-purge call.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);

	public void postChunkAdded(DvrStreamStoreBase store);

	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup group);

	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup group, List<DvrManifestEntry> entries);
}
