/*
 * Manifest that forwards its lifecycle to an IDvrManifestPersister: initialize persists the main
 * manifest without saving, a refresh persists it with saving, and persisted entries are handed
 * over as one record list. With a null persister every hook does nothing.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrStreamStore store;
	protected IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super();
		this.store = store;
		this.persister = persister;
		// store must not be null here; its context string labels this manifest.
		setContextStr(store.getContextStr());
	}

	@Override
	public void initialize()
	{
		if (persister != null)
		{
			persister.persistMainManifest(false);
		}
	}

	@Override
	protected void onRefresh()
	{
		if (persister != null)
		{
			persister.persistMainManifest(true);
		}
	}

	@Override
	protected void persistEntries(List<DvrManifestEntry> entries)
	{
		if (persister != null)
		{
			persister.persistManifestRecord(entries);
		}
	}
}
