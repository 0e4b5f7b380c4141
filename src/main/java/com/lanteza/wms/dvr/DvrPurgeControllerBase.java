/*
 * Decides when a stream store's manifest should be trimmed to its DVR window, and hands the
 * resulting ranges to the stream manager to purge. Each time update may trigger at most one purge,
 * and purges are spaced by PURGE_INTERVAL of DVR time.
 */
package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	/**
	 * DVR-time spacing between purge checks, in the same units as currentDvrTime.
	 */
	public static final long PURGE_INTERVAL = 10000;

	protected IDvrStreamStore store;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore store)
	{
		this.store = store;
		// The window is configured in seconds and converted to milliseconds here, so init must run
		// before setCurrentDvrTime.
		this.dvrWindowSize = store.getDvrStorageWindowSeconds() * 1000L;
	}

	public synchronized void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		// A window of zero or less disables purging altogether.
		if (dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime)
		{
			return;
		}

		// Example: a 60 s window gives 60000. At currentDvrTime 75000, purgeTime is 15000 and the
		// next check waits until 85000. Until the window has filled, purgeTime stays at or below 0
		// and nextPurgeTime is not advanced.
		long purgeTime = currentDvrTime - dvrWindowSize;
		if (purgeTime <= 0)
		{
			return;
		}
		// This is set before the manifest check, so a missing manifest still delays the next
		// attempt.
		nextPurgeTime = currentDvrTime + PURGE_INTERVAL;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return;
		}

		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(purgeTime);
		if (!group.isEmpty())
		{
			store.getDvrManager().purgeManifestEntries(store.getStreamName(), group);
			// Both values change only when a non-empty group was handed off for purging.
			// lastPurgeTime is wall-clock time, not DVR time.
			lastDvrTimePurgeOccurred = purgeTime;
			lastPurgeTime = System.currentTimeMillis();
		}
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
