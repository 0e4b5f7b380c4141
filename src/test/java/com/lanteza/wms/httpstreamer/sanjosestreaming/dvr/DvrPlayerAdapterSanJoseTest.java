/*
 * Checks that getPlaylistF4M ends its output with the segment start taken from the first manifest
 * entry, in whole seconds.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;

import java.util.List;

import org.junit.jupiter.api.Test;

class DvrPlayerAdapterSanJoseTest
{
	@Test
	void manifestSegmentStartIsTheFirstEntrysStartInSeconds()
	{
		// The first chunk runs from 7000 to 9000, so the playlist must end with 7000 / 1000 = 7 on
		// a line of its own.
		List<DvrManifestEntry> entries = List.of(new DvrManifestChunkEntry(9, 0, 7000, 9000, 0, 0, null), new DvrManifestChunkEntry(9, 1, 9000, 11000, 0, 0, null));

		String f4m = new DvrPlayerAdapterSanJose().getPlaylistF4M(null, new DvrRepeaterStreamStore(null, "s"), "s", entries, null, null, null);

		assertTrue(f4m.endsWith("\n7\n"), f4m);
	}
}
