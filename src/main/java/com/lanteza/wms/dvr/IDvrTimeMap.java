/*
 * Maps timecodes in a given time scale onto the DVR timeline and looks up recorded manifest
 * entries by time or by index range.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale);

	public long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale);

	public DvrManifestEntry getLastRecordedEntry();

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTimecode, boolean inclusive);

	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
}
