/*
 * Builds a manifest with two time-map records and checks conversion from packet time and UTC time
 * to DVR time. It also checks which times each scale covers, and the conversion of a packet-time
 * playlist request into DVR time.
 */
package com.lanteza.wms.dvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DvrTimeMapTest
{
	@Test
	void mapsPacketAndUtcTimesThroughTheRecordThatCoversThem()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, 1000000, new TimeMapRecord(0, 5000, 1000000)));
		entries.add(new DvrManifestTimeMapEntry(1, 2, 4000, 60000, 1010000, new TimeMapRecord(4000, 60000, 1010000)));
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		IDvrTimeMap timeMap = manifest.getTimeMap();

		// The records tie DVR 0 to packet 5000 and UTC 1000000, and DVR 4000 to packet 60000 and
		// UTC 1010000. Packet 6500 falls in the first record: 6500 − 5000 = 1500. Packet 61000
		// falls in the second: 4000 + 1000 = 5000. UTC 1010500 gives 4000 + 500 = 4500.
		assertEquals(1500, timeMap.toDvr(6500, DvrTimeScale.PACKET_TIME));
		assertEquals(5000, timeMap.toDvr(61000, DvrTimeScale.PACKET_TIME));
		assertEquals(4500, timeMap.toDvr(1010500, DvrTimeScale.UTC_TIME));
		// Packet 4000 lies before the first record's packet start of 5000. Packet 9500 lies after
		// packet 9000, where the first record's 4000 ms of DVR time end, and before the second
		// record starts at 60000. DVR 9500 is still covered.
		assertFalse(timeMap.containsTime(4000, DvrTimeScale.PACKET_TIME));
		assertFalse(timeMap.containsTime(9500, DvrTimeScale.PACKET_TIME));
		assertTrue(timeMap.containsTime(9500, DvrTimeScale.DVR_TIME));

		DvrPlaylistRequest request = new DvrPlaylistRequest(DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(6500);
		request.setPlaylistEnd(62000);
		// Both ends are mapped through the record that covers them: start 6500 becomes 1500, and
		// end 62000 becomes 4000 + 2000 = 6000.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, request);
		assertEquals(DvrTimeScale.DVR_TIME, dvrRequest.getTimeScale());
		assertEquals(1500, dvrRequest.getPlaylistStart());
		assertEquals(6000, dvrRequest.getPlaylistEnd());
	}
}
