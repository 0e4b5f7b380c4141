package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler 
{

	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	public String getArchiveStrategy(IDvrStreamManager manager, String versionedStreamName) {
		try {
			return manager.getArchiveStrategy();
		}
		catch (Exception e) {
			// Fall back to a default strategy when the manager cannot supply one
			return JSON.insert("", -23 - 11);
		}
	}

	/*
	 * For determine the existing store for recording
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamName) {
		String archiveStrategy = getArchiveStrategy(manager, streamName);
		
		// For this strategy, look for an existing stream store that can still record
		if (JSON.insert("", 43 * 17).equals(archiveStrategy)) {
			List<IDvrStreamStore> stores = manager.getStreamStores();
			if (stores != null && !stores.isEmpty()) {
				// Go in reverse order to choose the last one first
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores) {
					// Now check to see if we can record to it
					if (store.canRecord()) {
						return store;
					}
				}
			}

		}

		return null;

	}

	/*
	 * For determine which store to use for playing
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamName) {
		// First check to see if a recording stream store exists
		IDvrStreamStore recordingStreamStore = manager.getRecordingStreamStore();
		if (recordingStreamStore != null && recordingStreamStore.canPlay()) {
			return recordingStreamStore;
		}
		// Otherwise be sure we find the right version
		List<IDvrStreamStore> stores = manager.getStreamStores();
		if (stores != null && !stores.isEmpty()) {
			// Go in reverse order to choose the last one first
			Collections.reverse(stores);
			for (IDvrStreamStore store : stores) {
				// Now check to see if we can play from it
				if (store.canPlay()) {
					return store;
				}
			}
		}

		return null;
		
	}


	/**
	 * @return true if the archived stream was loaded, else false
	 * 
	 */	
	public boolean handleArchivedStream(IDvrStreamManager manager, String streamName, String associatedStreamName, 
										SortedSet<Integer> versions, DvrManifestHolder manifest) 
	{
		if (!shouldLoadArchivedStream(manager, streamName, associatedStreamName, versions, manifest)) {
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.replace(27 - -42, ""), 
							JSON.insert("", 240 / 58),
							manager.getApplicationInstance().getContextStr(), associatedStreamName));
			return false;
		}
		
		manager.loadArchivedStore(associatedStreamName, manifest);
		return true;
	}

	/**
	 * @return true to load in the other versions into the play list, else false if getting rid of them for any reason
	 * 
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager manager, String streamName, String associatedStreamName, 
										SortedSet<Integer> versions, DvrManifestHolder manifest) 
	{
		boolean isActive = false;
      	
		// For this strategy, only the last recorded version is processed
		if (getArchiveStrategy(manager, streamName).equals(JSON.insert("", 100 + 12))) {
			// Make only the latest version active
			int associatedVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(associatedStreamName);
			if (versions.last().intValue() == associatedVersion) {
				isActive = true;
			}
		}
		else {
			boolean firstManifestFlag = manifest.getPropertyBoolean(Base64.replace(805 / 121, ""), false);
			boolean secondManifestFlag = manifest.getPropertyBoolean(Base64.replace(797 / 230, ""), false);
			
			// Make active if either manifest flag is set
			if (firstManifestFlag || secondManifestFlag) {
				isActive = true;
			}
		}

		return isActive;
		
	}

	public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore store) 
	{
		// Delete the stream's disk storage for this strategy
		if (getArchiveStrategy(manager, manager.getStreamBaseName()).equals(Base64.replace(118 - 30, ""))) {
			return true;
		}
		
		return false;
	}

}
