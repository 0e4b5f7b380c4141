/*
 * A channel manifest of type 998 whose entries carry time-map records that link a DVR time to a
 * packet timecode and a UTC timecode. It answers whether a packet or UTC time falls inside a
 * record's span, and converts such a time to DVR time by offsetting from the matching record.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	public DvrTimeMap()
	{
		super(998, false, 10, 2);
	}

	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		// In DVR time, any value at or after the first entry's start counts as contained. There is
		// no upper bound.
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			DvrManifestEntry first = getFirstEntry();
			return first != null && timecode >= first.getStartTimecode();
		}
		return findRecordIndex(timecode, timeScale) >= 0;
	}

	public long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			return timecode;
		}
		List<DvrManifestEntry> entries = getRecordedEntries();
		int index = findRecordIndex(timecode, timeScale);
		if (index < 0)
		{
			return -1;
		}
		TimeMapRecord record = ((DvrManifestTimeMapEntry) entries.get(index)).getTimeMapping();
		// Example: a record with dvrTime 1000 and packetTimecode 5000 maps packet time 5300 to
		// 1000 + 300 = 1300.
		return record.dvrTime + (timecode - scaleTime(record, timeScale));
	}

	private final int findRecordIndex(long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		List<DvrManifestEntry> entries = getRecordedEntries();
		// Scans from the newest record backwards and returns the first one that starts at or
		// before the timecode. Records that are null, or whose scaled time is negative, are
		// skipped.
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			TimeMapRecord record = ((DvrManifestTimeMapEntry) entries.get(i)).getTimeMapping();
			if (record == null)
			{
				continue;
			}
			long start = scaleTime(record, timeScale);
			if (start < 0 || timecode < start)
			{
				continue;
			}
			if (i + 1 < entries.size())
			{
				TimeMapRecord next = ((DvrManifestTimeMapEntry) entries.get(i + 1)).getTimeMapping();
				// A record is passed over when the DVR time it would give reaches the next
				// record's dvrTime. Then an earlier record is tried. For example, a mapped 1300 is
				// rejected against a next record at 1200.
				if (next != null && record.dvrTime + (timecode - start) >= next.dvrTime)
				{
					continue;
				}
			}
			return i;
		}
		return -1;
	}

	private static long scaleTime(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
	{
		// Every scale other than UTC_TIME reads the packet timecode.
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? record.utcTimecode : record.packetTimecode;
	}
}
