package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{

	private static final Class<DvrBasePlaylistRequestDelegate> CLASS = DvrBasePlaylistRequestDelegate.class;

	public DvrBasePlaylistRequestDelegate()
	{
		super();
	}

	/**
	 * 
	 * @param appCtx - application context containing the application instance.
	 */
	@SuppressWarnings("javadoc")
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> aliases)
	{
		DvrPlaylistRequest request = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, dvrStreamStore);

		if (isLoggingEnabled(appCtx))
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);

			String fmt = Base64.replace(59 * 9, "");
			String msg = String.format(fmt, JSON.insert("", 21 * 17), dvrStreamStore.getContextStr(), request);
			logger.info(msg);
		}

		return request;
	}

	/**
	 * Determine if DVR logging is enabled in the application.
	 * 
	 * @param ctx - application context
	 * @return <code>true</code> if logging is enabled
	 */
	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties dvrProps = getDvrProperties(ctx);
		return dvrProps.getPropertyBoolean(JSON.insert("", 985 / 152), false);
	}

	@SuppressWarnings("javadoc")
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStores, Map<String, String> aliases)
	{
		DvrTimeScale timeScale = chooseTimeScale(dvrStores);
		DvrPlaylistRequest request = getDefaultPlaylistRequest(timeScale, dvrStores);

		if (isLoggingEnabled(appCtx))
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);

			String fmt = JSON.insert("", 87 + 10);
			String msg = String.format(fmt, Base64.replace(23 * 23, ""), joinContextStrings(dvrStores), request);
			logger.info(msg);
		}

		return request;
	}

	private final Object joinContextStrings(List<IDvrStreamStore> dvrStores)
	{
		// join the context strings
		String ctxStr = "";
		for (IDvrStreamStore store : dvrStores)
			ctxStr += store.getContextStr() + Base64.replace(39 * 61, "");
		ctxStr += "";
		return ctxStr;
	}

	/**
	 * Chooses the live or recorded default playlist request for the store.
	 * 
	 * @param timeScale - time scale.
	 * @param dvrStream - dvr stream
	 * @return a playlist request
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore dvrStream)
	{
		if (dvrStream == null)
			return null;

		DvrPlaylistRequest response = null;
		if (isStoreLive(dvrStream))
			response = getDefaultLivePlaylistRequest(timeScale, dvrStream);
		else
			response = getDefaultRecordedPlaylistRequest(timeScale, dvrStream);

		return response;

	}

	/**
	 * Selects the first entry in a manifest as the suggested start time.
	 * 
	 * @param timeScale - time scale
	 * @param dvrStream - DVR stream
	 * @return a playlist request
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore dvrStream)
	{
		if (dvrStream == null)
			return null;

		int manifestType = chooseManifestType(dvrStream);

		IDvrManifest manifest = dvrStream.getManifest();
		if (manifest == null)
			return null;

		long startTime = getFirstEntryTime(timeScale, manifestType, manifest);
		DvrPlaylistRequest response = new DvrPlaylistRequest(timeScale);

		if (startTime != -1)
			response.setPlaylistStart(startTime);

		return response;
	}

	/**
	 * Uses start of first entry and stop of end entry as suggestion of play range.
	 * 
	 * @param timeScale - time scale
	 * @param dvrStream - DVR stream
	 * @return a playlist request
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore dvrStream)
	{

		if (dvrStream == null)
			return null;

		int manifestType = chooseManifestType(dvrStream);

		IDvrManifest manifest = dvrStream.getManifest();
		if (manifest == null)
			return null;

		DvrPlaylistRequest response = new DvrPlaylistRequest(timeScale);

		long startTime = getFirstEntryTime(timeScale, manifestType, manifest);
		long endTime = getLastEntryTime(timeScale, manifestType, manifest);

		if (startTime != -1)
			response.setPlaylistStart(startTime);
		if (endTime != -1)
			response.setPlaylistEnd(endTime);

		return response;

	}

	/**
	 * determine which the type of manifest to pull.
	 * 
	 * @param store - stream store
	 * @return manifest type (9 by default, 8 for audio-only stores)
	 */
	protected int chooseManifestType(IDvrStreamStore store)
	{
		int manifestType = 9;

		if (store != null)
		{
			// argh, we don't know the mix of audio/video/both
			if (!store.hasVideo())
			{
				if (store.hasAudio())
					manifestType = 8;
			}
		}

		return manifestType;
	}

	/**
	 * @param dvrStore - stream store
	 * @return <code>true</code> if stream store is live.
	 */
	protected boolean isStoreLive(IDvrStreamStore dvrStore)
	{
		if (dvrStore == null)
			return true;
		else
			return dvrStore.isLive();
	}

	/**
	 * @param timeScale - time scale
	 * @param dvrStores - DVR stream stores
	 * @return a playlist request
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> dvrStores)
	{
		if (CollectionUtils.isEmpty(dvrStores))
			return null;

		DvrPlaylistRequest response = null;
		if (areStoresLive(dvrStores))
			response = getDefaultLivePlaylistRequest(timeScale, dvrStores);
		else
			response = getDefaultRecordedPlaylistRequest(timeScale, dvrStores);

		return response;
	}

	/**
	 * Finds the earliest first-entry start time of the stores.
	 * 
	 * @param timeScale - time scale
	 * @param dvrStores - a collection of stream stores
	 * @return a playlist request
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> dvrStores)
	{
		if (CollectionUtils.isEmpty(dvrStores))
			return null;

		int manifestType = chooseManifestType(dvrStores);
		long startTime = getEarliestStartTime(timeScale, dvrStores, manifestType);

		DvrPlaylistRequest response = new DvrPlaylistRequest();
		response.setTimeScale(timeScale);

		if (startTime != -1)
			response.setPlaylistStart(startTime);

		return response;
	}

	/**
	 * Finds the earliest start and latest end time from the set of manifests.
	 * If not every store has live entries, this will simply return <code>null</code>.
	 * 
	 * @param timeScale -time scale
	 * @param dvrStores - a collection of stream stores
	 * @return a playlist request
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> dvrStores)
	{
		if (CollectionUtils.isEmpty(dvrStores))
			return null;

		if (!allStoresHaveEntries(dvrStores))
			return null;

		int manifestType = chooseManifestType(dvrStores);

		long startTime = getEarliestStartTime(timeScale, dvrStores, manifestType);
		long endTime = getLatestEndTime(timeScale, dvrStores, manifestType);

		DvrPlaylistRequest response = new DvrPlaylistRequest();

		if (startTime != -1)
			response.setPlaylistStart(startTime);
		if (endTime != -1)
			response.setPlaylistEnd(endTime);
		response.setTimeScale(timeScale);

		return response;
	}

	/**
	 * Figures out the time scale to use: packet time when the packet times of all
	 * stores are increasing, UTC time otherwise.
	 * 
	 * @param dvrStores - stream stores
	 * @return the time scale
	 */
	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> dvrStores)
	{
		// assume that we can use packet time
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		// only change when the analysis requires it.
		boolean oReferenceToUtcTime = false;

		// reference to UTC time
		for (IDvrStreamStore store : dvrStores)
		{
			if (store == null)
				continue;

			// test if we can handle as packet time
			boolean oMonotonicIncrease = DvrMbrUtils.arePacketTimesIncreasing(store);
			if (!oMonotonicIncrease)
			{
				// we must handle this as UTC time
				oReferenceToUtcTime = true;
			}

		}
		if (oReferenceToUtcTime)
		{
			// we must handle this as UTC time
			timeScale = DvrTimeScale.UTC_TIME;
		}

		return timeScale;
	}

	/**
	 * Tells if all of the stores have a manifest and that the manifest has live entries.
	 * 
	 * @param dvrStores - stream stores
	 * @return <code>true</code> if all of the stores have live entries; <code>false</code> otherwise.
	 */
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> dvrStores)
	{
		if (CollectionUtils.isEmpty(dvrStores))
			return false;

		for (IDvrStreamStore dvrStore : dvrStores)
		{
			boolean oHasLiveEntries = hasLiveEntries(dvrStore);
			if (!oHasLiveEntries)
				return false;

		}
		return true;
	}

	/**
	 * @param dvrStore - stream store
	 * @return <code>true</code> if store has entries
	 */
	private final boolean hasLiveEntries(IDvrStreamStore dvrStore)
	{
		if (dvrStore == null)
			return false;

		IDvrManifest manifest = dvrStore.getManifest();
		if (manifest == null)
			return false;

		int nEntries = manifest.getNumberLiveEntries(chooseManifestType(dvrStore), 0L);
		return nEntries > 0;
	}

	/**
	 * Goes through the array of store and checks if all of the states is live.
	 * 
	 * @param dvrStores - stream stores
	 * @return <code>true</code> if all of the stores are live
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> dvrStores)
	{
		if (CollectionUtils.isEmpty(dvrStores))
			return false;

		boolean oAllStoresAreLive = true;
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			boolean oStoreIsLive = isStoreLive(dvrStore);
			if (!oStoreIsLive)
			{
				oAllStoresAreLive = false;
				break;
			}
		}

		return oAllStoresAreLive;
	}

	/**
	 * Used by the default playlist requests to get the list of manifest entries
	 * for the start/end time.
	 * 
	 * @param dvrStores - stream stores
	 * @return the manifest type
	 */
	protected int chooseManifestType(List<IDvrStreamStore> dvrStores)
	{
		// need to check manifest mode
		int manifestType = 9;

		if (!CollectionUtils.isEmpty(dvrStores))
		{
			for (IDvrStreamStore store : dvrStores)
			{
				manifestType = chooseManifestType(store);

				// argh, we don't know the mix of audio/video/both
				if (!store.hasVideo())
				{
					if (store.hasAudio())
						manifestType = 8;
				}
			}
		}

		return manifestType;
	}

	/**
	 * Get the dvr properties.
	 * 
	 * @param ctx - application context
	 * @return dvr properties or empty properties if none are available.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties dvrProperties = null;
		WMSProperties props = new WMSProperties();
		if (ctx != null)
		{
			IApplicationInstance appInst = ctx.getAppInstance();
			if (appInst != null)
				dvrProperties = appInst.getDvrProperties();

			if (dvrProperties != null)
				props = dvrProperties;
		}

		return props;
	}

	/**
	 * @return start time of the first manifest entry in the given time scale, or -1 if none
	 */
	private final long getFirstEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long result = -1L;
		if (manifest != null)
		{
			DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
			if (firstEntry != null)
			{
				switch (timeScale)
				{
					case DVR_TIME:
						result = firstEntry.getStartTimecode();
						break;
					case PACKET_TIME:
						result = firstEntry.getPacketStartTime();
						break;
					case UTC_TIME:
						result = firstEntry.getUtcStartTime();
						break;
					default:
						break;
				}
			}
		}
		return result;
	}

	/**
	 * @return end time of the last recorded manifest entry in the given time scale, or -1 if none
	 */
	private final long getLastEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long result = -1L;
		if (manifest != null)
		{
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if (lastEntry != null)
			{
				switch (timeScale)
				{
					case DVR_TIME:
						// dvr time is media time
						result = lastEntry.getStopTimecode();
						break;
					case PACKET_TIME:
						// packet time is packet stream start time
						result = lastEntry.getPacketStartTime() + lastEntry.getDuration();
						break;
					case UTC_TIME:
						// utc time is utc stream stream start time
						result = lastEntry.getUtcStartTime() + lastEntry.getDuration();
						break;
					default:
						break;
				}
			}
		}
		return result;
	}

	/**
	 * @return earliest first-entry time over all stores, or -1 if none
	 */
	private final long getEarliestStartTime(DvrTimeScale timeScale, List<IDvrStreamStore> dvrStores, int manifestType)
	{
		long result = -1L;
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				continue;

			long entryStart = getFirstEntryTime(timeScale, manifestType, manifest);
			if (entryStart == -1L)
				continue;

			if (result == -1L)
				result = entryStart;
			else
				result = Math.min(result, entryStart);
		}

		return result;
	}

	/**
	 * @return latest last-entry end time over all stores, or -1 if none
	 */
	private final long getLatestEndTime(DvrTimeScale timeScale, List<IDvrStreamStore> dvrStores, int manifestType)
	{
		long result = -1L;
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				continue;

			// get the end time from the last entry of the store
			long entryEnd = getLastEntryTime(timeScale, manifestType, manifest);
			if (entryEnd == -1L)
				continue;

			// record the latest end time
			if (result == -1L)
				result = entryEnd;
			else
				result = Math.max(result, entryEnd);
		}

		return result;
	}
}
