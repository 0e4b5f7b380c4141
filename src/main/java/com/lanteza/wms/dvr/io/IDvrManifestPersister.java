/*
 * Persists a store's manifest: init binds it to an application, file system and store, after which
 * the main manifest and entry records are written and named individual manifests can be purged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore streamStore);

	public void persistMainManifest(boolean doSave);

	public void persistManifestRecord(List<DvrManifestEntry> entryList);

	public void purgeIndividualManifests(SortedSet<String> purgeSet);
}
