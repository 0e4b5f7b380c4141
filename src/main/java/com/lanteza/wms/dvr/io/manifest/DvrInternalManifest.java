/*
 * Plain manifest with only the base behaviour and no store or persister.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
	}
}
