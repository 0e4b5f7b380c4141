/*
 * Pluggable check, initialized with its store, that decides per chunk from its video, audio and
 * data holders whether the chunk is stored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	public boolean shouldStoreChunk(int videoTrackId, DvrPacketHolder videoHolder, int audioTrackId, DvrPacketHolder audioHolder, int dataTrackId, DvrPacketHolder dataHolder);
}
