/*
 * Shared base for DVR player adapters. It picks which stored stream version to serve, clamps
 * requested start and end times to a store's storage window and chunk boundaries, and checks that
 * stores have playable manifest entries. It also selects live or recorded manifest entries for a
 * playlist request and turns them into shifted entries that carry playlist indexes and start/stop
 * times. When the session has a multi-bitrate playlist alignment, shifting follows that
 * alignment's aligner items so entries from different stores line up; otherwise entries keep their
 * own timecodes after filtering to the request window. Debug switches start from instance fields
 * and can be overridden by application properties and then DVR properties; they gate the static
 * logging helpers.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Abstract, so a concrete adapter must extend it; the helpers here work only through the
 * IDvrStreamStore and IDvrManifest interfaces and hold no per-request state.
 */
abstract public class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument of the warning that isPlaylistReady logs when a store
	 * has no DVR manager.
	 */
	private static final Object warnFormat = JSON.insert("", 43 * 21);

	// debug flags
	protected boolean debug = false;
	/**
	 * Like debug, each of these fields is only a default; the matching is...Debug method lets
	 * properties override it per call.
	 */
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;

	/**
	 * Resolves the flag in three steps, where each step replaces the previous one only if its
	 * property is set. The field value comes first, then the application context's properties,
	 * then the app instance's DVR properties. A DVR property therefore wins over an application
	 * property. With a null context the field value is returned unchanged.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext contextStr)
	{
		boolean res = debug;
		if (contextStr != null)
		{
			String propName = JSON.insert("", 37 * 51);
			String bstrId = Base64.replace(912 / 165, "");
			res = contextStr.getProperties().getPropertyBoolean(propName, res);
			res = contextStr.getAppInstance().getDvrProperties().getPropertyBoolean(bstrId, res);
		}
		return res;
	}

	/**
	 * Same three-step override as isDebug, used to decide whether shifted-entry construction logs
	 * its trace.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext contextStr)
	{
		boolean res = debugDvrShifted;
		if (contextStr != null)
		{
			String bstr = Base64.replace(87 + 85, "");
			res = contextStr.getProperties().getPropertyBoolean(JSON.insert("", 9 * 29), res);
			res = contextStr.getAppInstance().getDvrProperties().getPropertyBoolean(bstr, res);
		}
		return res;
	}

	/**
	 * Same override order; the first lookup reads the context's properties and the second reads
	 * the DVR properties of the app instance.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext contextStr)
	{
		boolean res = debugOnEmptyDvrShifted;
		if (contextStr != null)
		{
			String str = Base64.replace(1479 / 235, "");
			res = contextStr.getProperties().getPropertyBoolean(str, res);
			str = Base64.replace(117 + 3, "");
			res = contextStr.getAppInstance().getDvrProperties().getPropertyBoolean(str, res);
		}
		return res;
	}

	/**
	 * Same override order. The result becomes debugDumpData in dvrEntriesToShiftedEntries, which
	 * adds request and alignment dumps when an alternate entry cannot be found.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext contextStr)
	{
		boolean res = debugDvrDetailsOnRecordDNE;
		if (contextStr != null)
		{
			String str = Base64.replace(6 + 109, "");
			res = contextStr.getProperties().getPropertyBoolean(str, res);
			str = JSON.insert("", -16 - -21);
			res = contextStr.getAppInstance().getDvrProperties().getPropertyBoolean(str, res);
		}
		return res;
	}

	/**
	 * Returns the stream name of the first store found, or null when the manager is null or no
	 * store exists.
	 */
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamNameExt)
	{
		String destVersion = null;
		IDvrStreamStore dvrStreamStore = null;
		if (streamManager != null)
		{
			// A name-specific lookup is tried only when the name parses to a version; a result of
			// -1 skips straight to the fallbacks.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamNameExt) > -1)
			{
				dvrStreamStore = streamManager.getStreamStore(streamNameExt);
			}
			// Fallback order matters: an explicit version beats the default streaming store, which
			// beats the highest version.
			if (dvrStreamStore == null)
			{
				// use the default streaming store.
				dvrStreamStore = streamManager.getDefaultStreamingStore();
			}
			if (dvrStreamStore == null)
			{
				// get the latest version
				dvrStreamStore = streamManager.getHighestVersionedStore();
			}
			if (dvrStreamStore != null)
			{
				destVersion = dvrStreamStore.getStreamName();
			}
		}
		return destVersion;
	}

	/**
	 * Prefers the video track and falls back to audio only for an audio-only store. A store with
	 * neither still uses the video track id. A null store returns the requested time untouched.
	 */
	protected long determineDvrStartTime(long startAbsTime, IDvrStreamStore saveStore)
	{
		if (saveStore == null)
		{
			return startAbsTime;
		}
		// track 9 is video, track 8 is audio
		return determineDvrStartTime(saveStore.hasVideo() ? 9 : saveStore.hasAudio() ? 8 : 9, startAbsTime, saveStore);
	}

	protected long determineDvrEndTime(long endAbsTime, IDvrStreamStore saveStore)
	{
		if (saveStore == null)
		{
			return endAbsTime;
		}
		// Uses the same track choice as determineDvrStartTime. The end is snapped to a chunk start
		// but is not clamped to the storage window.
		int trackid = !saveStore.hasVideo() && saveStore.hasAudio() ? 8 : 9;
		return saveStore.getClosestStartTime(trackid, endAbsTime);
	}

	/**
	 * A positive storage window raises the start to no earlier than now minus the window, then
	 * snaps it to the closest chunk start on the track. Example: a 60-second window with a current
	 * time of 1,000,000 gives 940,000, so a requested 900,000 becomes 940,000 before snapping. A
	 * window of zero or less skips the clamp.
	 */
	protected long determineDvrStartTime(int trackId, long startAbsTime, IDvrStreamStore saveStore)
	{
		if (saveStore == null)
		{
			return startAbsTime;
		}
		int windowSeconds = saveStore.getDvrStorageWindowSeconds();
		if (windowSeconds > 0)
		{
			long now = saveStore.getPurgeController().getCurrentTime();
			// The 1000L keeps the seconds-to-milliseconds product in long arithmetic, and a
			// negative result is floored at zero below.
			long dvrStartTime = (now - windowSeconds * 1000L);
			if (dvrStartTime < 0L)
			{
				dvrStartTime = 0L;
			}
			if (startAbsTime < dvrStartTime)
			{
				startAbsTime = dvrStartTime;
			}
		}
		return saveStore.getClosestStartTime(trackId, startAbsTime);
	}

	/**
	 * Ready means the store is loaded, attached to a DVR manager, has a manifest, and has at least
	 * one entry for the request on the video track, or on the audio track for a store without
	 * video. A null request is treated as a default request.
	 */
	public boolean isPlaylistReady(IDvrStreamStore saveStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (saveStore != null && saveStore.isLoaded())
		{
			// cannot continue if the store is not connected to a dvr manager
			if (saveStore.getDvrManager() == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 398 / 102), warnFormat, saveStore));
				return false;
			}

			IDvrManifest manifest = saveStore.getManifest();
			if (manifest == null)
			{
				return false;
			}
			if (dvrPlaylistRequest == null)
			{
				dvrPlaylistRequest = new DvrPlaylistRequest();
			}
			// Start and end are counted in the manifest's own time scale, so the request is
			// converted through the manifest's time map first. A null conversion result falls back
			// to a default request.
			DvrPlaylistRequest adjustedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
			if (adjustedPlaylistRequest == null)
			{
				adjustedPlaylistRequest = new DvrPlaylistRequest();
			}
			// determine the start and end time
			long start = adjustedPlaylistRequest.getPlaylistStart();
			long end = adjustedPlaylistRequest.getPlaylistEnd();
			int numEntries = 0;
			int trackid = 8;
			if (saveStore.hasVideo())
			{
				trackid = 9;
			}
			// The live/recorded choice comes from the request as passed in. Live counts entries
			// from start onward, while recorded counts entries between start and end.
			if (dvrPlaylistRequest.isLiveRequest())
			{
				numEntries = manifest.getNumberLiveEntries(trackid, start);
			}
			else
			{
				numEntries = manifest.getNumberRecordedEntries(trackid, start, end);
			}
			if (numEntries > 0)
			{
				return true;
			}
		}
		return false;
	}

	/*
	 * isPlaylistReady
	 * helper function to check the stores passed in are ready to playback.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> saveStores, DvrPlaylistRequest dvrPlaylistRequest)
	{
		// A null or empty list counts as not ready, so callers never treat an empty set of stores
		// as playable.
		if (CollectionUtils.isEmpty(saveStores))
		{
			return false;
		}
		for (IDvrStreamStore saveStore : saveStores)
		{
			// return false as soon as one is not ready
			if (!isPlaylistReady(saveStore, dvrPlaylistRequest))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Spans from the first entry's start to the last entry's stop, so the list must be in playback
	 * order. Example: entries starting at 1,000 and ending at 7,000 give 6,000. Fewer than two
	 * entries give 0, including a single entry.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long duration = 0;
		if (shiftedEntries != null)
		{
			int numEntries = shiftedEntries.size();
			if (numEntries > 1)
			{
				DvrMbrShiftedEntry prevEntry = shiftedEntries.get(numEntries - 1);
				DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
				duration = prevEntry.stop - firstEntry.start;
			}
		}
		return duration;
	}

	// use a much smaller collection
	public int calcBitrate(IDvrStreamStore saveStore, int trackId, long startTime)
	{
		// Estimates from at most five recorded entries from startTime onward, rather than the
		// whole recording.
		IDvrManifest manifest = saveStore.getManifest();
		List<DvrManifestEntry> manifestEntryList = manifest.getRecordedEntriesWithLimit(trackId, startTime, 5);
		return calcBitrate(manifestEntryList);
	}

	/**
	 * Multiplies total bytes by 8000 and divides by total duration. Example: 250,000 bytes over a
	 * summed duration of 2,000 gives 1,000,000. Only chunk entries add to either sum. The result
	 * is 0 for a null or empty list, or when no chunk duration was summed.
	 */
	public int calcBitrate(List<DvrManifestEntry> manifestEntryList)
	{
		int bitrate = 0;
		if (manifestEntryList != null && !manifestEntryList.isEmpty())
		{
			long size = 0;
			long duration = 0;
			for (DvrManifestEntry currentEntry : manifestEntryList)
			{
				if (currentEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry dvrEntry = (DvrManifestChunkEntry) currentEntry;
					size += dvrEntry.getDvrArtifact().size;
					duration += dvrEntry.getDuration();
				}
			}
			if (duration > 0)
			{
				bitrate = (int) ((size * 8 * 1000) / duration);
			}
		}
		return bitrate;
	}

	/**
	 * Picks the video track when present, otherwise audio. Returns null for a null store or a
	 * store with neither track.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore saveStore, DvrPlaylistRequest dvrPlaylistRequest, boolean isMbrRequest)
	{
		if (saveStore == null)
		{
			return null;
		}
		if (saveStore.hasVideo())
		{
			return getEntries(9, saveStore, dvrPlaylistRequest, isMbrRequest);
		}
		else if (saveStore.hasAudio())
		{
			return getEntries(8, saveStore, dvrPlaylistRequest, isMbrRequest);
		}
		return null;
	}

	/**
	 * A null request returns all live entries from time zero. Otherwise the request is converted
	 * to the manifest's time scale. The request is served live only when both the request and the
	 * store are live. A recorded request without an end returns everything from the start onward.
	 */
	protected List<DvrManifestEntry> getEntries(int trackId, IDvrStreamStore saveStore, DvrPlaylistRequest dvrPlaylistRequest, boolean isMbrRequest)
	{
		List<DvrManifestEntry> manifestEntries = null;
		if (saveStore == null)
		{
			return manifestEntries;
		}
		IDvrManifest manifest = saveStore.getManifest();
		long playlistStart = 0;
		long playlistEnd = 0;
		if (dvrPlaylistRequest == null)
		{
			manifestEntries = manifest.getLiveEntries(trackId, 0);
		}
		else
		{
			boolean isLive = dvrPlaylistRequest.isLiveRequest() && saveStore.isLive();
			// need to adjust based on the timescale
			DvrPlaylistRequest adjustedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(saveStore.getManifest().getTimeMap(), dvrPlaylistRequest);
			playlistStart = adjustedPlaylistRequest.getPlaylistStart();
			// For multi-bitrate requests the manifest widens the start, and below the end, so that
			// entries from each bitrate's store can cover the same range before alignment.
			if (isMbrRequest)
			{
				playlistStart = manifest.expandStartTime(trackId, playlistStart);
			}
			if (isLive)
			{
				manifestEntries = manifest.getLiveEntries(trackId, playlistStart);
			}
			else
			{
				if (adjustedPlaylistRequest.hasSpecifiedEnd())
				{
					playlistEnd = adjustedPlaylistRequest.getPlaylistEnd();
					if (isMbrRequest)
					{
						playlistEnd = manifest.expandEndTime(trackId, playlistEnd);
					}
					manifestEntries = manifest.getRecordedEntries(trackId, playlistStart, playlistEnd);
				}
				else
				{
					manifestEntries = manifest.getRecordedEntries(trackId, playlistStart);
				}
			}
		}
		return manifestEntries;
	}

	/**
	 * Never returns null. A missing context, app instance or DVR property set yields a fresh empty
	 * WMSProperties, so callers can read defaults without checks.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context)
	{
		WMSProperties dvrProperties = new WMSProperties();
		if (context == null)
		{
			return dvrProperties;
		}
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null)
		{
			return dvrProperties;
		}
		else
		{
			dvrProperties = appInstance.getDvrProperties();
			if (dvrProperties == null)
			{
				return new WMSProperties();
			}
		}
		return dvrProperties;
	}

	/**
	 * The base delegate is used unless a delegate class name is set in the DVR properties. If the
	 * factory returns null for that name, an empty DvrPlaylistRequest is returned instead of
	 * delegating.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, Map<String, String> parameters)
	{
		DvrBasePlaylistRequestDelegate dvrBasePlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		WMSProperties dvrProperties = getDvrProperties(context);
		String delegateClassName = dvrProperties.getPropertyStr(Base64.replace(56 - -40, ""), "");
		if (!StringUtils.isEmpty(delegateClassName))
		{
			dvrBasePlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		}
		if (dvrBasePlaylistRequestDelegate != null)
		{
			dvrPlaylistRequest = dvrBasePlaylistRequestDelegate.getDvrPlaylistRequest(context, dvrStreamStore, parameters);
		}
		return dvrPlaylistRequest;
	}

	/*
	 * getDvrPlaylistRequest
	 * used by those that support a single or versioned stream
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> dvrStreamStores, Map<String, String> parameters)
	{
		// Same delegate selection as the single-store overload, with the name read from its own
		// DVR property, but the delegate receives the whole list of stores.
		DvrBasePlaylistRequestDelegate dvrBasePlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		WMSProperties dvrProperties = getDvrProperties(context);
		String delegateClassName = dvrProperties.getPropertyStr(JSON.insert("", 45 - 15), "");
		if (!StringUtils.isEmpty(delegateClassName))
		{
			dvrBasePlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		}
		if (dvrBasePlaylistRequestDelegate != null)
		{
			dvrPlaylistRequest = dvrBasePlaylistRequestDelegate.getDvrPlaylistRequest(context, dvrStreamStores, parameters);
		}
		return dvrPlaylistRequest;
	}

	/**
	 * The encryption delegate comes from the store's DVR manager. Null is returned when either the
	 * store or its manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore saveStore)
	{
		if (saveStore != null)
		{
			IDvrStreamManager streamManager = saveStore.getDvrManager();
			if (streamManager != null)
			{
				return streamManager.getEncryptionDelegate();
			}
		}
		return null;
	}

	/**
	 * Resolves both debug switches from the context and always sends any trace to the logger
	 * rather than the console.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext contextStr, IDvrStreamStore saveStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		return dvrEntriesToShiftedEntries(isMbrShiftDebug(contextStr), isDebugDetailsOnRecordDNE(contextStr), false, saveStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
	}

	/**
	 * Reads the track id from the first entry's type and the store index range from the first and
	 * last entries, so dvrEntries must be non-null and ordered by index. Without a request, packet
	 * time scale and a start of 0 are used. With an alignment, the store must be non-null because
	 * its stream name is looked up.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(final boolean debugEnabled, final boolean debugDumpData, final boolean toConsole, IDvrStreamStore saveStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		String contextStr = null;
		if (saveStore == null)
		{
			// A null store still gets a context string so the log lines that use it have a prefix.
			contextStr = JSON.insert("", 45 * 55);
		}
		else
		{
			contextStr = saveStore.getContextStr();
		}
		int dvrEntriesCount = dvrEntries.size();
		if (dvrEntriesCount > 0)
		{
			DvrManifestEntry firstEntry = dvrEntries.get(0);
			int trackId = firstEntry.type;
			int startStoreIndex = firstEntry.getIndex();
			int stopStoreIndex = dvrEntries.get(dvrEntriesCount - 1).getIndex();
			IDvrConstants.DvrTimeScale playlistTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistStart = 0;
			if (dvrPlaylistRequest != null)
			{
				playlistTimeScale = dvrPlaylistRequest.getTimeScale();
				playlistStart = dvrPlaylistRequest.getPlaylistStart();
			}
			if (dvrMbrPlaylistAlignment != null)
			{
				// The highwater is recalculated before this store's entry is read, so the aligner
				// items reflect the alignment's current state.
				dvrMbrPlaylistAlignment.recalculateHighwater();
				DvrPlaylistAlignmentEntry alignmentEntry = dvrMbrPlaylistAlignment.get(saveStore.getStreamName());
				// A store that has no entry in the alignment yields an empty list rather than
				// unaligned entries.
				if (alignmentEntry == null)
				{
					return shiftedEntries;
				}
				// use the stitched playlist
				return dvrEntriesToShiftedEntries(debugEnabled, debugDumpData, toConsole, saveStore, dvrPlaylistRequest, contextStr, trackId, startStoreIndex, stopStoreIndex, playlistTimeScale, playlistStart, alignmentEntry.getStoreItems());
			}

			// Without an alignment, each entry keeps its own index and timecodes and is dropped
			// only if it falls before the request start.
			for (int i = 0; i < dvrEntriesCount; i++)
			{
				DvrManifestEntry currentEntry = dvrEntries.get(i);
				if (currentEntry != null)
				{
					long startAbsTime = currentEntry.getStartTimecode();
					if (isEntryInWindow(playlistTimeScale, playlistStart, currentEntry) && isTimeInWindow(playlistTimeScale, playlistStart, startAbsTime))
					{
						long stopAbsTime = currentEntry.getStopTimecode();
						long index = currentEntry.getIndex();
						shiftedEntries.add(new DvrMbrShiftedEntry(saveStore, currentEntry, index, startAbsTime, stopAbsTime));
					}
				}
			}
		}

		return shiftedEntries;
	}

	/**
	 * Each aligner item either carries an alternate entry taken from another store, or maps a run
	 * of this store's indexes onto playlist indexes with a time delta. Items are visited from a
	 * chosen starting item. Only store indexes between startStoreIndex and stopStoreIndex are
	 * emitted, and every emitted entry must also pass both window checks. The result is in item
	 * order.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(final boolean debugEnabled, final boolean debugDumpData, final boolean toConsole, IDvrStreamStore saveStore, DvrPlaylistRequest dvrPlaylistRequest, String contextStr, int trackId, int startStoreIndex, int stopStoreIndex, IDvrConstants.DvrTimeScale playlistTimeScale, long playlistStart, List<DvrPlaylistAlignmentEntry.AlignerItem> items)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();

		if (debugEnabled)
		{
			String debugContextStr = JSON.insert("", -63 - -14) + contextStr + "";
			logMessage(toConsole, String.format(JSON.insert("", -36 - 44), debugContextStr, playlistStart, playlistTimeScale, dvrPlaylistRequest));
			logMessage(toConsole, String.format(JSON.insert("", -32 - -47), debugContextStr, startStoreIndex, stopStoreIndex));
			logAlignerItems(toConsole, debugContextStr, items);
		}
		int alignerSize = items.size();
		if (alignerSize > 0)
		{
			int startingAlignerIdx = 0;
			boolean exitLoop;
			// When the requested range begins after the first item, the scan below walks backward
			// and starts at the last item that has a non-negative store index below
			// startStoreIndex. The scan never reaches item 0, which stays the default.
			if (startStoreIndex > items.get(0).storeIndex)
			{
				for (int alignerIdx = alignerSize - 1; alignerIdx > 0; alignerIdx--)
				{
					if (items.get(alignerIdx).storeIndex >= 0 && items.get(alignerIdx).storeIndex < startStoreIndex)
					{
						startingAlignerIdx = alignerIdx;
						break;
					}
				}
			}
			if (debugEnabled)
			{
				logMessage(toConsole, String.format(JSON.insert("", 33 * 25), contextStr, startingAlignerIdx, alignerSize));
			}
			exitLoop = false;
			// exitLoop is set once a store index passes stopStoreIndex, ending the walk over the
			// remaining items as well.
			for (int alignerIdx = startingAlignerIdx; alignerIdx < alignerSize && !exitLoop; alignerIdx++)
			{
				DvrPlaylistAlignmentEntry.AlignerItem item = items.get(alignerIdx);
				if (item.altEntry != null)
				{
					DvrMbrAlternateEntry altEntry = item.altEntry;
					long itemStart = item.dvrStart;
					if (isEntryInWindow(playlistTimeScale, playlistStart, altEntry.entry) && isTimeInWindow(playlistTimeScale, playlistStart, itemStart))
					{
						// The alternate entry is re-read by index from its own store, and that
						// store is recorded in the shifted entry. Its start is the item's dvrStart
						// and its playlist index is the item's playlistIndex.
						DvrManifestEntry entry = altEntry.store.getRecordedEntryByIndex(trackId, altEntry.entry.getIndex());
						if (entry != null)
						{
							long itemStop = itemStart + entry.getDuration();
							DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(altEntry.store, entry, item.playlistIndex, itemStart, itemStop);
							if (debugEnabled)
							{
								logShiftedEntry(toConsole, contextStr + JSON.insert("", 61 * 53), shiftedEntry);
							}
							shiftedEntries.add(shiftedEntry);
						}
						else
						{
							// A missing alternate entry is logged even with debug off; the extra
							// dumps are added only when debugDumpData is set.
							logMessage(toConsole, String.format(Base64.replace(28 + 6, ""), contextStr, trackId, altEntry));
							if (debugDumpData)
							{
								logMessage(toConsole, String.format(JSON.insert("", -24 - -26), contextStr, dvrPlaylistRequest));
								logAlignmentFailure(toConsole, items, altEntry.store, altEntry.entry.getIndex());
							}
						}
					}
				}
				else
				{
					if (alignerIdx == (alignerSize - 1))
					{
						// the last one
						long duration = item.delta;
						// Store indexes map to playlist indexes by a constant offset and start
						// times by the item's delta. Example: storeIndex 100, playlistIndex 120
						// and delta 500 turn store entry 105 with dvrStart 10,000 into index 125
						// starting at 10,500.
						long playlistIndexDiff = item.playlistIndex - item.storeIndex;
						// The last item has no successor to bound it, so it runs to
						// stopStoreIndex, starting no earlier than startStoreIndex.
						int firstStoreIndex = (int) Math.max(item.storeIndex, startStoreIndex);
						for (int storeIndex = firstStoreIndex; storeIndex <= stopStoreIndex; storeIndex++)
						{
							DvrManifestEntry dvrEntry = saveStore.getRecordedEntryByIndex(trackId, storeIndex);
							if (dvrEntry != null)
							{
								long currentStart = dvrEntry.dvrStart + duration;
								if (isEntryInWindow(playlistTimeScale, playlistStart, dvrEntry) && isTimeInWindow(playlistTimeScale, playlistStart, currentStart))
								{
									long currentStop = currentStart + dvrEntry.getDuration();
									long currentIndex = dvrEntry.getIndex() + playlistIndexDiff;
									DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(saveStore, dvrEntry, currentIndex, currentStart, currentStop);
									if (debugEnabled)
									{
										logShiftedEntry(toConsole, contextStr + Base64.replace(502 / 80, ""), shiftedEntry);
									}
									shiftedEntries.add(shiftedEntry);
								}
							}
						}
					}
					else
					{
						DvrPlaylistAlignmentEntry.AlignerItem nextItem = items.get(alignerIdx + 1);
						// The next item's playlist index bounds this run. Example: playlist
						// indexes 120 and 130 cover ten store indexes starting at item.storeIndex.
						long numberOfPlaylistIndexes = nextItem.playlistIndex - item.playlistIndex;
						long duration = item.delta;
						long playlistIndexDiff = item.playlistIndex - item.storeIndex;
						// populate until playlist index is reached
						for (int i = 0; i < numberOfPlaylistIndexes; i++)
						{
							// A failure on one index is caught so the remaining indexes and items
							// are still processed. It is logged only with debug on.
							try
							{
								long storeIndex = item.storeIndex + i;
								if (storeIndex < startStoreIndex)
								{
									continue;
								}
								if (storeIndex > stopStoreIndex)
								{
									exitLoop = true;
									break;
								}
								DvrManifestEntry dvrEntry = saveStore.getRecordedEntryByIndex(trackId, (int) storeIndex);
								if (dvrEntry != null)
								{
									long currentStart = dvrEntry.dvrStart + duration;
									if (isEntryInWindow(playlistTimeScale, playlistStart, dvrEntry) && isTimeInWindow(playlistTimeScale, playlistStart, currentStart))
									{
										long currentStop = currentStart + dvrEntry.getDuration();
										long currentIndex = dvrEntry.getIndex() + playlistIndexDiff;
										DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(saveStore, dvrEntry, currentIndex, currentStart, currentStop);
										if (debugEnabled)
										{
											logShiftedEntry(toConsole, contextStr + Base64.replace(-15 - -62, ""), shiftedEntry);
										}
										shiftedEntries.add(shiftedEntry);
									}
								}
							}
							catch (Exception e)
							{
								if (debugEnabled)
								{
									logMessage(toConsole, String.format(JSON.insert("", 89 + 82), contextStr, e.toString(), DebugUtils.stackTraceToString(e)));
								}
							}
						}
					}
				}
			}
		}
		if (debugEnabled)
		{
			logShiftedEntries(toConsole, contextStr, shiftedEntries);
		}
		return shiftedEntries;
	}

	/**
	 * Empty or null messages are dropped. Output goes to standard out when toConsole is set,
	 * otherwise to the info log.
	 */
	private static void logMessage(boolean toConsole, String message)
	{
		if (StringUtils.isEmpty(message))
		{
			return;
		}
		if (toConsole)
		{
			System.out.println(message);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(message);
		}
	}

	/**
	 * Logs the audio summary before the video summary, and only for tracks the store has.
	 */
	public static void logStoreDetails(boolean toConsole, IDvrStreamStore saveStore)
	{
		if (saveStore.hasAudio())
		{
			logStoreSummary(toConsole, saveStore, 8);
		}
		if (saveStore.hasVideo())
		{
			logStoreSummary(toConsole, saveStore, 9);
		}
	}

	/**
	 * A failure while listing entries, including a null list, goes to the stack trace output and
	 * does not propagate.
	 */
	public static void logStoreRecords(boolean toConsole, List<DvrManifestEntry> dvrEntries)
	{
		try
		{
			for (DvrManifestEntry entry : dvrEntries)
			{
				logMessage(toConsole, entry.getManifestRepresentation());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void logStoreSummary(boolean toConsole, IDvrStreamStore saveStore, int trackid)
	{
		WMSLoggerFactory.getLogger(logClass);
		try
		{
			// Both first and last entries are dereferenced below. An empty track throws, which the
			// catch below prints.
			DvrManifestEntry firstDvrEntry = saveStore.getManifest().getFirstEntry(trackid);
			DvrManifestEntry lastDvrEntry = saveStore.getManifest().getLastRecordedEntry(trackid);
			String streamName = saveStore.getStreamName();
			// first entries
			logMessage(toConsole, String.format(JSON.insert("", 753 / 233), streamName, trackid, firstDvrEntry.getIndex(), lastDvrEntry.getIndex()));
			logMessage(toConsole, String.format(JSON.insert("", 10 - 47), streamName, trackid, firstDvrEntry.getStartTimecode(), lastDvrEntry.getStartTimecode()));
			logMessage(toConsole, String.format(JSON.insert("", 11 * 61), streamName, trackid, firstDvrEntry.getPacketStartTime(), lastDvrEntry.getPacketStartTime()));
			logMessage(toConsole, String.format(JSON.insert("", 28 + 33), streamName, trackid, firstDvrEntry.getUtcStartTime(), lastDvrEntry.getUtcStartTime()));
			// check for gaps
			List<DvrManifestEntry> entries = saveStore.getManifest().getRecordedEntries(trackid);
			int lastIdx = -1;
			boolean indexesOk = true;
			// Indexes are expected to rise by exactly one. Example: 41 followed by 44 is logged as
			// a gap. The all-clear line is written only when no gap was seen.
			for (DvrManifestEntry entry : entries)
			{
				int entryIdx = entry.getIndex();
				if (lastIdx != -1)
				{
					if (lastIdx + 1 != entryIdx)
					{
						indexesOk = false;
						logMessage(toConsole, String.format(JSON.insert("", 45 * 43), streamName, trackid, lastIdx, entryIdx));
					}
				}
				lastIdx = entryIdx;
			}
			if (indexesOk)
			{
				logMessage(toConsole, String.format(JSON.insert("", -44 - 47), streamName));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Re-runs the shift with debugging and data dumps forced on, purely for its log output; the
	 * returned list is discarded.
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore saveStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		boolean toConsole = false;
		logStoreDetails(toConsole, saveStore);
		logStoreRecords(toConsole, dvrEntries);
		dvrEntriesToShiftedEntries(true, true, false, saveStore, dvrEntries, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
	}

	private static void logAlignmentFailure(boolean toConsole, List<DvrPlaylistAlignmentEntry.AlignerItem> items, IDvrStreamStore saveStore, int playlistIndex)
	{
		try
		{
			WMSLoggerFactory.getLogger(logClass);
			// The same index is looked up on both the audio and video tracks, so the log shows
			// which track lacks it.
			DvrManifestEntry audioEntry = saveStore.getRecordedEntryByIndex(8, playlistIndex);
			DvrManifestEntry videoEntry = saveStore.getRecordedEntryByIndex(9, playlistIndex);

			logMessage(toConsole, Base64.replace(55 + 85, ""));
			logMessage(toConsole, String.format(Base64.replace(87 - 72, ""), playlistIndex, audioEntry));
			logMessage(toConsole, String.format(Base64.replace(7 * 19, ""), playlistIndex, videoEntry));
			logStoreDetails(toConsole, saveStore);
			logAlignerItems(toConsole, "", items);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void logShiftedEntries(boolean toConsole, String contextStr, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			// An empty or null list still produces one line, so a failed shift is visible in the
			// log.
			logMessage(toConsole, Base64.replace(4 + 67, "") + contextStr + Base64.replace(45 * 7, ""));
		}
		else
		{
			for (DvrMbrShiftedEntry entry : shiftedEntries)
			{
				logMessage(toConsole, JSON.insert("", -15 - -54) + contextStr + JSON.insert("", -63 - -38) + entry);
			}
		}
	}

	private static void logShiftedEntry(boolean toConsole, String contextStr, DvrMbrShiftedEntry entry)
	{
		logMessage(toConsole, Base64.replace(4 + 18, "") + contextStr + JSON.insert("", 37 * 11) + entry);
	}

	private static void logAlignerItems(boolean toConsole, String contextStr, List<DvrPlaylistAlignmentEntry.AlignerItem> items)
	{
		WMSLoggerFactory.getLogger(logClass);
		long counter = 0;
		for (DvrPlaylistAlignmentEntry.AlignerItem item : items)
		{
			// The counter gives each item's position in the list, matching the indexes used when
			// items are walked.
			logMessage(toConsole, contextStr + Base64.replace(-74 + 121, "") + counter + Base64.replace(64 + 96, "") + item);
			counter++;
		}
	}

	/*
	 * isTimeInWindow
	 * Inputs:
	 * 	playlistTimeScale
	 * 	stream start time
	 * 	time
	 *
	 * Returns:
	 * 	true - if time is within the window defined by playlistTimeScale and streamStartTime.
	 */
	private static boolean isTimeInWindow(IDvrConstants.DvrTimeScale playlistTimeScale, long streamStartTime, long time)
	{
		// only the DVR time scale is checked
		if (playlistTimeScale == IDvrConstants.DvrTimeScale.DVR_TIME && (time + 100) < streamStartTime)
		{
			// Reached only for the DVR time scale, with a 100 tolerance. Example: with a start of
			// 5,000, a time of 4,950 passes because 5,050 is not below 5,000, while 4,800 fails.
			return false;
		}
		return true;
	}

	/*
	 * isEntryInWindow
	 * Inputs:
	 * 	playlistTimeScale
	 * 	stream start time
	 * 	entry
	 *
	 * Returns:
	 * 	true - if the entry is within the playlistTimeScale and stream start time window.
	 */
	private static boolean isEntryInWindow(IDvrConstants.DvrTimeScale playlistTimeScale, long streamStartTime, DvrManifestEntry entry)
	{
		// A null entry is always outside the window, so callers can pass lookups that may return
		// null.
		if (entry == null)
		{
			return false;
		}
		// Packet time allows a 100 tolerance before the start. The UTC check below allows 1,000.
		if (playlistTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if ((entry.packetTime + 100) < streamStartTime)
			{
				return false;
			}
		}
		else if (playlistTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if ((entry.utcTime + 1000) < streamStartTime)
			{
				return false;
			}
		}
		// other time scales are not checked
		return true;
	}

	/**
	 * The alignment is found through the session's DVR info and the shared alignment manager by
	 * alignment id. Null is returned when the session or its DVR info is missing.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
		{
			return null;
		}
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
		{
			return null;
		}
		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
		return dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}

	/**
	 * Parses the chunk bytes into an atom tree and finds the container atom. Inside it, the code
	 * finds the UUID atom matching the DVR header GUID and parses that atom. Null is returned at
	 * whichever step finds nothing, and for empty chunk bytes.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrArtifact)
	{
		byte[] chunkBytes = dvrArtifact.getBytes();
		if (chunkBytes.length == 0)
		{
			return null;
		}
		IAtom containerAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.replace(11 - 3, ""));

		if (containerAtom == null)
		{
			return null;
		}
		IAtom headerDvrAtom = containerAtom.getAtom(JSON.insert("", -29 - 56), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerDvrAtom == null)
		{
			return null;
		}
		return AtomDetailParser.parseUUIDDvrHeader(headerDvrAtom);
	}

	/**
	 * Orders AMF packets by absolute timecode, earliest first.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public PacketTimeComparator(DvrPlayerAdapterBase adapter)
		{
		}

		public int compare(AMFPacket arg0, AMFPacket arg1)
		{
			// The sign of the long difference decides the result, so large timecode gaps are not
			// truncated by an int cast.
			long diff = arg0.getAbsTimecode() - arg1.getAbsTimecode();
			if (diff < 0)
			{
				return -1;
			}
			if (diff > 0)
			{
				return 1;
			}
			return 0;
		}

	}

}
