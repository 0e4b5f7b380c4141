/*
 * Per-stream DVR manifest, where every query takes an entry type and is answered by that type's
 * channel. Entries come in through addToManifest, importManifest or deserialize. Old entries leave
 * through the two-step purge, in which getEntriesToPurge computes the ranges and purgeEntries
 * removes them. Separate next-index counters cover chunks, codec entries, metadata and the time
 * map. Refresh and initialize are lifecycle hooks for implementations that load from storage.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	public void importManifest(IDvrManifest manifest, boolean persist);

	/**
	 * Returns the entries that were actually removed, so callers can act on exactly those.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group);

	/**
	 * Only computes the ranges and does not change the manifest.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long validStartTime);

	public DvrChannelManifest getManifestChannel(int type);

	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public long getDvrTime(int type);

	/**
	 * In DvrManifestBase, the chunk index counter is shared by audio, video and data entries.
	 */
	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public long getClosestStartTime(int type, long nearTimecode);

	public long expandStartTime(int type, long startTime);

	public long expandEndTime(int type, long endTime);

	public long getRecordedDuration(int type);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit);

	public List<DvrManifestEntry> getLiveEntries(int type, long startTimecode);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int limit);

	public int getNumberLiveEntries(int type, long priorTimecode);

	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode);

	/**
	 * The bytes from serialize are meant to be read back by deserialize on a manifest with the
	 * same channel types.
	 */
	public byte[] serialize(boolean nodeStateOnly);

	public void deserialize(byte[] rawBytes);
}
