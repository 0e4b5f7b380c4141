/*
 * Callbacks for a stream store's creation, initialization, destruction and loading, and for
 * deletion of its storage.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleted);

	public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore store);

	public void dvrStreamStoreInit(IDvrStreamStore store);

	public void dvrStreamStoreCreate(IDvrStreamStore store);

	public void dvrStreamStoreDestroy(IDvrStreamStore store);
}
