/*
 * Looks up the encryption info recorded for one channel of a manifest chunk entry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	public IDvrEncryptionInfo getEncryptionInfo(int channelId, int chunkNumber, DvrManifestEntry mainEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		// Only chunk entries carry an encryption holder, so any other entry type yields null, as
		// does a chunk entry with no holder.
		if (!(mainEntry instanceof DvrManifestChunkEntry))
		{
			return null;
		}
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry) mainEntry).getEncryptions();
		return encryptions == null ? null : encryptions.getEncryption(channelId);
	}
}
