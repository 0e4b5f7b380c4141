/*
 * Picks the time scale for aligning multi-bitrate stores: packet time when no store's recorded
 * packet timecodes ever go down, UTC time otherwise.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> dvrStores)
	{
		for (IDvrStreamStore store : dvrStores)
		{
			// One store with a backward packet time switches every store to UTC.
			if (!arePacketTimesIncreasing(store))
			{
				return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}

	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		// A missing store or manifest counts as increasing, so it never forces UTC.
		if (manifest == null)
		{
			return true;
		}

		long lastPacketTime = Long.MIN_VALUE;
		for (DvrManifestEntry entry : manifest.getRecordedEntries(998))
		{
			TimeMapRecord record = ((DvrManifestTimeMapEntry) entry).getTimeMapping();
			if (record == null)
			{
				// Entries without a time mapping are skipped and don't reset the last time seen.
				continue;
			}
			long packetTime = record.packetTimecode;
			// Equal times pass; only a strict drop, such as 2000 after 3000, fails.
			if (packetTime < lastPacketTime)
			{
				return false;
			}
			lastPacketTime = packetTime;
		}
		return true;
	}
}
