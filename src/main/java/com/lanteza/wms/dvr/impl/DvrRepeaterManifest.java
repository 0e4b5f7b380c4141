/*
 * Manifest bound to a store that takes the store's context string and adds no persistence hooks of
 * its own.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrRepeaterManifest extends DvrManifestBase
{
	protected IDvrStreamStore store;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super();
		this.store = store;
		setContextStr(store.getContextStr());
	}
}
