/*
 * Exercises purging of a DVR manifest in three ways: directly by start time, through
 * DvrPurgeController as the current DVR time advances against a 4-second window, and through the
 * player adapter's clamping of a requested start time. Stores and managers are reflection proxies
 * that answer the methods the tests name and return null for the rest.
 */
package com.lanteza.wms.dvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.dvr.DvrPlayerAdapterMPEGDash;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DvrPurgeTest
{
	/**
	 * Builds one codec entry, two time-map entries (the second carrying 6000 and 90000) and five
	 * type-8 chunks, where chunk i is given the times i*2000 and (i+1)*2000 and the packet time
	 * 5000+i*2000.
	 */
	private static DvrInternalManifest recordedManifest()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestCodecEntry(0, 0, 5000, -1, null, null));
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, -1, new TimeMapRecord(0, 5000, -1)));
		entries.add(new DvrManifestTimeMapEntry(1, 3, 6000, 90000, -1, new TimeMapRecord(6000, 90000, -1)));
		for (int i = 0; i < 5; i++)
		{
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000, (i + 1) * 2000, 5000 + i * 2000, -1, new DvrChunkArtifact("", "", 0)));
		}
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	void purgeRemovesChunksBeforeStartButKeepsCurrentCodecAndTimeMap()
	{
		DvrInternalManifest manifest = recordedManifest();

		// Purging before 5000 removes chunks 0 and 1 only; chunk 2, given 4000 to 6000, stays.
		List<DvrManifestEntry> removed = manifest.purgeEntries(manifest.getEntriesToPurge(5000));

		assertEquals(2, removed.size());
		assertEquals(2, manifest.getFirstEntry(8).getIndex());
		// Both time-map entries (counted under 998) and the codec entry (under 999) survive, and
		// the next chunk index remains 5, so purging does not rewind numbering.
		assertEquals(2, manifest.getRecordedEntries(998).size());
		assertEquals(1, manifest.getRecordedEntries(999).size());
		assertEquals(5, manifest.getNextChunkIndex());
	}

	@Test
	void purgeControllerPurgesOutsideDvrWindow()
	{
		DvrInternalManifest manifest = recordedManifest();
		IDvrStreamManager manager = (IDvrStreamManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamManager.class }, (p, m, args) -> {
			if (m.getName().equals("purgeManifestEntries"))
				manifest.purgeEntries((DvrManifestEntryRangeGroup) args[1]);
			return null;
		});
		IDvrStreamStore store = (IDvrStreamStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamStore.class }, (p, m, args) -> {
			switch (m.getName())
			{
			case "getDvrStorageWindowSeconds":
				// A 4-second window, which amounts to 4000 ms of DVR time in the checks below.
				return 4;
			case "getManifest":
				return manifest;
			case "getDvrManager":
				return manager;
			default:
				return null;
			}
		});

		DvrPurgeController controller = new DvrPurgeController();
		controller.init(store);
		// At 3000 the window has not yet passed any chunk, so nothing is purged.
		controller.setCurrentDvrTime(3000);
		assertEquals(0, manifest.getFirstEntry(8).getIndex());

		// At 10000 the window begins at 6000: chunks 0 to 2 and the first time-map entry are
		// removed.
		controller.setCurrentDvrTime(10000);
		assertEquals(3, manifest.getFirstEntry(8).getIndex());
		assertEquals(1, manifest.getRecordedEntries(998).size());
		assertEquals(10000, controller.getCurrentTime());

		// Moving on to 12000 leaves chunk 3 as the first entry, and chunk 2 stays absent.
		controller.setCurrentDvrTime(12000);
		assertEquals(3, manifest.getFirstEntry(8).getIndex());
		assertNull(manifest.getRecordedEntryByIndex(8, 2));
	}

	@Test
	void playerStartIsClampedToDvrWindow()
	{
		DvrPurgeController controller = new DvrPurgeController();
		IDvrStreamStore store = (IDvrStreamStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamStore.class }, (p, m, args) -> {
			switch (m.getName())
			{
			case "getDvrStorageWindowSeconds":
				return 4;
			case "getPurgeController":
				return controller;
			case "getClosestStartTime":
				// Returns its second argument unchanged, so any change to the start comes from the
				// controller's window.
				return args[1];
			default:
				// A proxy must not return null for a primitive return type, so boolean methods
				// answer false.
				return m.getReturnType() == boolean.class ? false : null;
			}
		});
		controller.init(store);
		controller.setCurrentDvrTime(10000);

		// 10000 minus the 4000 ms window puts the earliest start at 6000, so a request for 1000 is
		// raised to 6000, while 8000, inside the window, is kept.
		assertEquals(6000, new DvrPlayerAdapterMPEGDash().determineDvrStartTime(1000, store));
		assertEquals(8000, new DvrPlayerAdapterMPEGDash().determineDvrStartTime(8000, store));
	}
}
