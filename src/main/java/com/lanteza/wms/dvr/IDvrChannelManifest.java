/*
 * Exposes a channel's entries keyed by an integer index.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();
}
