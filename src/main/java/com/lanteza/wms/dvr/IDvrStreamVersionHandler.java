/*
 * Declares the hooks a DVR manager calls to pick an existing store when a stream starts recording
 * or playing, and to decide how archived stream versions are handled and when an archived store is
 * deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamName);

	public boolean handleArchivedStream(IDvrStreamManager manager, String streamName, String associatedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifest);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore store);
}
