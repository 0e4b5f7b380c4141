/*
 * Maps a playlist (mux) index or time that is requested on one bitrate rendition to an entry in
 * that rendition's DVR store, or in a nearby rendition when the requested one cannot serve it. The
 * constructor orders the stores by bitrate and registers this object as a recording listener on
 * each store's DVR manager. It also reads gap sizes, debug flags and the timescale from the
 * application's DVR properties. Subclasses supply recalculateAlignment, and this base decides when
 * it runs: before an index lookup that passes an entry's last playlist index, before every time
 * lookup, and on each time reset. Alignment entries are kept in two maps guarded by the instance
 * monitor, and the scanning methods copy them to an array under the lock and then work on the
 * copy.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> ___logclass = DvrMbrPlaylistAlignmentBase.class;

	/**
	 * Defaults, which the constructor can override from properties; getMinimumGapSize returns one
	 * of these two depending on the current timeScale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	/**
	 * Holds the same entries twice: one map is keyed by stream name for direct lookup, and the
	 * other by bitrate, whose ascending order defines which renditions count as "before" and
	 * "after" a store. Two entries with the same bitrate leave only the later one in sortedMap,
	 * but both stay in streamMap.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>(); 
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();	

	/**
	 * Built once in the constructor from the parallel bitrate and store lists; a repeated bitrate
	 * keeps the store that comes later in the list.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	/**
	 * Passed as the manifest channel/type argument to every entry lookup; the constructor lowers
	 * it to 8 when any store reports no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Both lists are read in parallel by position, so storeList must be at least as long as
	 * bitRateList. The id is derived from the stores in ascending bitrate order, not in list
	 * order.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRateList, List<IDvrStreamStore> storeList)
	{
		int listIndex = 0;
		for (Long bitRate : bitRateList)
			orderedStores.put(bitRate, storeList.get(listIndex++));

		// get the identifier for this set of ordered recorders
		this.id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());

		// watch the DVR events on each recorder so we'll trigger recalculations
		for (IDvrStreamStore store : storeList)
			store.getDvrManager().addDvrRecordingListener(this);

		// if any recorder has no video, switch alignment to audio only
		IApplicationInstance appInstance = null;
		// The first store that returns a non-null application instance supplies the properties.
		// The loop continues anyway so that every store is checked for video.
		for (IDvrStreamStore store : storeList)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8;
		}

		if (appInstance != null)
		{
			// get recorder properties
			WMSProperties dvrProps = appInstance.getDvrProperties();			
			// Merges the application's DVR properties into this instance's own property set, which
			// all of the following reads use.
			this.properties.putAll(dvrProps);
		}
		
		// grab the minimum gap details
		this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.replace(37 * 3, ""), minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(Base64.replace(63 * 59, ""), minimumUtcTimeGapSize);

		// debugging flags
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.replace(1050 / 158, ""), doDebug);
		this.doDebug = properties.getPropertyBoolean(Base64.replace(-12 - -59, ""), doDebug);

		// check if we're overriding the timescale used for alignment
		if (properties.getPropertyBoolean(JSON.insert("", 58 - 11), false))
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Registers the entry in both maps under one lock so that lookups by name and by bitrate stay
	 * consistent.
	 */
	public synchronized void add(DvrPlaylistAlignmentEntry alignmentEntry)
	{
		streamMap.put(alignmentEntry.getStreamName(), alignmentEntry);
		sortedMap.put(alignmentEntry.getBitRate(), alignmentEntry);
	}

	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
		
	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * Returns the entries with lower bitrates in ascending order, stopping at the store's stream
	 * name. If that name is not registered, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry alignmentEntry : sortedMap.values())
		{
			if (alignmentEntry.getStreamName().equals(store.getStreamName()))
				break;
			else
				result.add(alignmentEntry);
		}
		return result;
	}

	/**
	 * Returns only the entries that follow the store's stream name in bitrate order, so the list
	 * is empty when the name is not registered.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();

		boolean storeFound = false;
		for (DvrPlaylistAlignmentEntry alignmentEntry : sortedMap.values())
		{
			if (alignmentEntry.getStreamName().equals(store.getStreamName()))
				storeFound = true;
			else if (storeFound)
				result.add(alignmentEntry);
		}

		return result;
	}

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(___logclass).info(String.format(Base64.replace(379 / 64, ""), store.getStreamName(), index));			
				for (DvrPlaylistAlignmentEntry potentialAlignment : sortedMap.values())
				{
					logManifestBounds(potentialAlignment.getStore());
					WMSLoggerFactory.getLogger(___logclass).info(Base64.replace(658 / 148, "") + potentialAlignment);
				}
			}
		}
		
		// The entry returned by get is dereferenced directly, so an alignment must already have
		// been added for this stream name.
		return this.get(store.getStreamName()).getPlaylistIndex(index);
	}
	
	/**
	 * The result starts as the unmodified mux index with no store, which is what is returned when
	 * the stream has no alignment entry. A directly translated negative store index is kept with
	 * the requested store and is not checked against the manifest. Every store index found any
	 * other way must resolve to a recorded entry, or the result is reset to a null store, index -1
	 * and delta 0.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore requestedStore, long muxIndex)
	{
		long storeIndex = muxIndex;
		long storeDelta = 0L;
		boolean mustFindAlignment = false;
		IDvrStreamStore foundAlignmentStore = null;

		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(___logclass).info(String.format(Base64.replace(37 * 61, ""), requestedStore.getStreamName(), muxIndex));			
				for (DvrPlaylistAlignmentEntry potentialAlignment : sortedMap.values())
				{
					logManifestBounds(potentialAlignment.getStore());
					WMSLoggerFactory.getLogger(___logclass).info(Base64.replace(35 * 27, "") + potentialAlignment);
				}
			}
		}
		
		// if the mux index is beyond a recorder's last playlist index and not found there, recalculate our alignments right now
		this.recalculateOnMissingIndex(muxIndex);
		
		DvrPlaylistAlignmentEntry alignment = this.get(requestedStore.getStreamName());
		if (alignment != null)
		{
			// An index that has an alternative skips translation in this store and goes straight
			// to searching the other renditions.
			if (alignment.hasAlternative(muxIndex))
			{
				mustFindAlignment = true;
			}
			else
			{
				storeIndex = alignment.getStoreIndex(muxIndex);
				storeDelta = alignment.getStoreDelta(muxIndex);
				foundAlignmentStore = requestedStore;
				
				if (storeIndex >= 0)
				{
					DvrManifestEntry entry = foundAlignmentStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					if (entry == null)	// store index out of bounds
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(___logclass).info(String.format(Base64.replace(915 / 151, ""), muxIndex, requestedStore.getStreamName(), storeIndex));

						mustFindAlignment = true;
						
						// dummy up the aligned entry...
						recalculateAlignment(false);
						storeIndex = -1L;
						storeDelta = 0L;
						foundAlignmentStore = null;
					}
				}
			}
			
			if (mustFindAlignment)
			{
				// The search tries lower bitrates first, nearest first, and then higher ones.
				DvrPlaylistAlignmentEntry closestAlignment = findAlignmentByIndex(requestedStore, muxIndex);
				if (closestAlignment != null)
				{
					foundAlignmentStore = closestAlignment.getStore();
					storeIndex = closestAlignment.getStoreIndex(muxIndex);
					storeDelta = closestAlignment.getStoreDelta(muxIndex);
					
					// check if the unaligned store index we found is still in bounds...
					DvrManifestEntry entry = foundAlignmentStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(___logclass).info(String.format(JSON.insert("", 49 * 41), muxIndex, foundAlignmentStore, storeIndex, storeDelta, entry));
						
					if (entry == null)	// store index out of bounds
					{
						// dummy up the aligned entry...
						foundAlignmentStore = null;
						storeIndex = -1;
						storeDelta = 0;						
					}					
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(___logclass).info(String.format(JSON.insert("", 648 / 206), requestedStore, muxIndex));
				}
			}
		}

		DvrMbrAlignedEntry result = new DvrMbrAlignedEntry(requestedStore, muxIndex, foundAlignmentStore, storeIndex, storeDelta);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(___logclass).info(String.format(Base64.replace(170 / 45, ""), requestedStore.getStreamName(), muxIndex, result));
			
		return result;
	}
	
	/**
	 * The result's delta is computed at the end as muxTime minus storeAdjustedTime. For example, a
	 * muxTime of 10000 adjusted to 9800 gives a delta of 200. When no store entry is found, the
	 * index stays -1, and when the stream has no alignment the delta stays 0.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore requestedStore, long muxTime)
	{
		long storeIndex = -1L;
		long storeAdjustedTime = muxTime;
		boolean mustFindAlignment = false;
		IDvrStreamStore foundAlignmentStore = null;

		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(___logclass).info(String.format(JSON.insert("", -63 - 36), requestedStore.getStreamName(), muxTime));			
				for (DvrPlaylistAlignmentEntry potentialAlignment : sortedMap.values())
				{
					logManifestBounds(potentialAlignment.getStore());
					WMSLoggerFactory.getLogger(___logclass).info(Base64.replace(15 * 41, "") + potentialAlignment);
				}
			}
		}

		// recalculate our alignments right now if needed
		this.recalculateHighwater();
		
		DvrPlaylistAlignmentEntry alignment = this.get(requestedStore.getStreamName());
		if (alignment != null)
		{
			DvrManifestEntry entry = null;

			if (alignment.hasAlternativeByTime(muxTime))
			{
				mustFindAlignment = true;
			}
			else
			{
				// get the time adjusted to this store
				storeAdjustedTime = alignment.getStoreAdjustedTime(muxTime);				
				
				// try to see if there is an entry with a start match... 
				entry = requestedStore.getRecordedEntryByTime(alignmentType, storeAdjustedTime);
				if (entry == null)
				{
					// next try the nearest segment with a tolerance of 500ms
					long nearestSegmentTime = requestedStore.getClosestStartTime(alignmentType, storeAdjustedTime);
					// For example, with an adjusted time of 9800, a nearest start of 10200
					// (distance 400) is accepted, while 10400 (distance 600) is rejected.
					// storeAdjustedTime itself is not snapped, so the delta still reflects 9800.
					if (Math.abs(nearestSegmentTime - storeAdjustedTime) < 500)
						entry = requestedStore.getRecordedEntryByTime(alignmentType, nearestSegmentTime);
				}					

				if (entry != null)
				{
					storeIndex = entry.getIndex();
					foundAlignmentStore = requestedStore;
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(___logclass).info(String.format(JSON.insert("", 265 / 46), muxTime, requestedStore.getStreamName(), storeAdjustedTime));
					mustFindAlignment = true;
					
					// dummy up the aligned entry...
					recalculateAlignment(false);
					foundAlignmentStore = null;
				}
			}
			
			if (mustFindAlignment)
			{
				DvrPlaylistAlignmentEntry closestAlignment = findAlignmentByTime(requestedStore, muxTime);
				if (closestAlignment != null)
				{
					// The fallback store gets only the direct time lookup, without the
					// nearest-start retry used above.
					storeAdjustedTime = closestAlignment.getStoreAdjustedTime(muxTime);
					foundAlignmentStore = closestAlignment.getStore();
					
					// check if the unaligned store time we found is still in bounds...
					entry = foundAlignmentStore.getRecordedEntryByTime(alignmentType, storeAdjustedTime);
					if (entry == null)
					{
						// dummy up the aligned entry
						foundAlignmentStore = null;
						storeIndex = -1;
					}
					else
						storeIndex = entry.getIndex();
					
					if (doDebug)
						WMSLoggerFactory.getLogger(___logclass).info(String.format(JSON.insert("", 490 / 137), muxTime, foundAlignmentStore, storeAdjustedTime, entry));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(___logclass).info(String.format(Base64.replace(25 + 120, ""), requestedStore, muxTime));
				}			
			}
		}

		// Both storeIndex and storeAdjustedTime may hold fallback values here, so the delta is
		// relative to whichever store was chosen, or 0 when no alignment exists.
		DvrMbrAlignedEntry result = new DvrMbrAlignedEntry(requestedStore, muxTime, foundAlignmentStore, storeIndex, (muxTime - storeAdjustedTime));
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(___logclass).info(String.format(Base64.replace(43 * 37, ""), requestedStore.getStreamName(), muxTime, result));

		return result;
	}
	
	private final void logManifestBounds(IDvrStreamStore store)
	{
		if (doDebug)
		{
			// Always reads channel 9 regardless of alignmentType, and it expects the channel to
			// have both a first and a last recorded entry.
			DvrChannelManifest manifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry rootEntry = manifest.getFirstEntry();
			DvrManifestEntry headEntry = manifest.getLastRecordedEntry();
			
			WMSLoggerFactory.getLogger(___logclass).info(String.format(Base64.replace(-19 - -6, ""),
									   store.getStreamName(), rootEntry.getIndex(), headEntry.getIndex(), rootEntry, headEntry));			
		}
	}

	/**
	 * The doForce flag is never set, so any recalculation from here is non-forced. For example,
	 * with last playlist indices of 120 and 118 and a muxIndex of 119, only the second entry is
	 * checked, and a recalculation happens if it has no entry for 119.
	 */
	private final void recalculateOnMissingIndex(long muxIndex)
	{
		boolean doRecalculate = false;
		boolean doForce = false;
		DvrPlaylistAlignmentEntry[] entries = null;
		synchronized (this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}

		// With zero or one entry there is nothing to align against, so no recalculation happens.
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				if (muxIndex > entry.getLastPlaylistIndex())
				{
					if (!entry.hasEntry(muxIndex))
					{
						doRecalculate = true;
						break;
					}
				}
			}
		}

		if (doRecalculate)
			recalculateAlignment(doForce);
	}
	
	/*
	 * called after "time-reset" to ensure our alignment is being maintained
	 */
	public void recalculateHighwater()
	{
		// A stale store index takes precedence and forces a full rebuild; only otherwise is the
		// cheaper drift check consulted.
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}

	/**
	 * The base calls this with true only when needsFullRebuild reports a stale entry, and with
	 * false from the drift check, the missing-index check and the lookup fallbacks.
	 */
	public abstract void recalculateAlignment(boolean forceRebuild);

	/*
	 * returns whether we need to recalculate our alignment as we've encountered a gap or a drift between the streams 
	 */
	public boolean needsRecalculated()
	{
		boolean alignmentAdjusted = false;
		boolean gapEncountered = false;
		DvrPlaylistAlignmentEntry[] localList = null;

		synchronized (this)
		{
			// The array copy lets the slower per-entry checks run outside the lock.
			localList = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (localList.length <= 1)
				return false;
		}

		// determine if we've drifted from an aligned state, or one of the aligned streams have encountered a gap while recording
		for (int i = 0; i < localList.length; i++)
		{
			DvrPlaylistAlignmentEntry primaryEntry = localList[i];
			if (primaryEntry.endedOnGap())
				gapEncountered = true;

			// check for alignment shifts...
			long primaryRemainder = primaryEntry.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(primaryRemainder) > 500)
				alignmentAdjusted = true;

			// if we've encountered both... let's just bail out now
			if (gapEncountered && alignmentAdjusted)
				return true;

			// otherwise, check for serious alignment drift between the two
			for (int j = i + 1; j < localList.length; j++)
			{
				DvrPlaylistAlignmentEntry secondaryEntry = localList[j];
				long secondaryRemainder = secondaryEntry.getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(primaryRemainder - secondaryRemainder) > 100)
					return true;
			}
		}

		return false;
	}

	/*
	 * checks if any of the aligned entries no longer have a matching recording entry.  We will recalculate the alignments in this case.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] localList = null;
		synchronized (this)
		{
			localList = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (localList.length <= 1)
				return false;
		}

		// determine if we're aware of a recording that is no longer valid...
		for (int i = 0; i < localList.length; i++)
		{
			DvrPlaylistAlignmentEntry alignment = localList[i];
			long lastStoreIndex = alignment.getLastAlignmentStoreIndex();

			try
			{
				// Uses the entry's last alignment store index in the alignmentType channel to test
				// whether that segment still exists in the manifest.
				DvrManifestEntry entry = alignment.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int) lastStoreIndex);
				if (entry == null)
					return true;
			}
			catch (Exception ignore)
			{
			}
		}

		return false;
	}
	
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore requestedStore, long muxIndex)
	{
		DvrPlaylistAlignmentEntry potentialAlignment = null;

		// The list is reversed so that the nearest lower bitrate is tried first, which makes the
		// higher bitrates only a fallback.
		List<DvrPlaylistAlignmentEntry> alignments = getAlignmentsBefore(requestedStore);
		if (!alignments.isEmpty())
		{
			// iterate in the reverse order as we want to find the alignment entry nearest to the requestedStore to best use locally aligned properties
			Collections.reverse(alignments);
			potentialAlignment = findEntryByIndex(muxIndex, alignments);
		}
		
		// if nothing is before the requestedStore, let's iterate the alignments following the requestedStore
		if (potentialAlignment == null)
		{
			alignments = getAlignmentsAfter(requestedStore);
			if (!alignments.isEmpty())
				potentialAlignment = findEntryByIndex(muxIndex, alignments);
		}
		
		return potentialAlignment;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore requestedStore, long muxTime)
	{
		DvrPlaylistAlignmentEntry potentialAlignment = null;
		
		List<DvrPlaylistAlignmentEntry> alignments = getAlignmentsBefore(requestedStore);
		if (!alignments.isEmpty())
		{
			// iterate in the reverse order as we want to find the alignment entry nearest to the requestedStore to best use locally aligned properties
			Collections.reverse(alignments);
			potentialAlignment = findEntryByTime(muxTime, alignments);
		}
		
		// if nothing is before the requestedStore, let's iterate the alignments following the requestedStore
		if (potentialAlignment == null)
		{
			alignments = getAlignmentsAfter(requestedStore);
			if (!alignments.isEmpty())
				potentialAlignment = findEntryByTime(muxTime, alignments);
		}
		
		return potentialAlignment;
	}

	/**
	 * Returns the first entry in list order that holds the time, so the caller's ordering decides
	 * which rendition is preferred.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long muxTime, List<DvrPlaylistAlignmentEntry> alignments)
	{
		DvrPlaylistAlignmentEntry potentialAlignment = null;
		for (DvrPlaylistAlignmentEntry entry : alignments)
		{
			if (entry.hasEntryByTime(muxTime))
			{
				potentialAlignment = entry;
				break;
			}
		}
		return potentialAlignment;
	}

	/**
	 * Same first-match rule as findEntryByTime, but using hasEntry for indices.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long muxIndex, List<DvrPlaylistAlignmentEntry> alignments)
	{
		DvrPlaylistAlignmentEntry potentialAlignment = null;
		for (DvrPlaylistAlignmentEntry entry : alignments)
		{
			if (entry.hasEntry(muxIndex))
			{
				potentialAlignment = entry;
				break;
			}
		}
		return potentialAlignment;
	}

	@Override
	public String getId()
	{
		return this.id;
	}

	@Override
	public int getAlignmentType()
	{
		return this.alignmentType;
	}
	
	/**
	 * Returns the live key view of orderedStores rather than a copy, unlike the two methods below.
	 */
	public synchronized Set<Long> getBitRates()
	{
		return this.orderedStores.keySet();
	}
	
	/**
	 * headMap excludes the given bitrate. With bitrates 400, 800 and 1600, asking for 800 gives
	 * {400}, and asking for 1000 gives {400, 800}.
	 */
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> headSet = this.orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(headSet);
		return result;
	}
	
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes the given bitrate, so it is removed afterwards. With bitrates 400, 800
		// and 1600, asking for 800 gives {1600}.
		Set<Long> tailSet = this.orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(tailSet);
		result.remove(bitRate);
		return result;
	}

	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return this.orderedStores.get(bitRate);
	}
	
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return this.sortedMap.get(bitRate);
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		this.timeScale = scale;
	}
	
	public int getMinimumGapSize()
	{
		return this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	/**
	 * Only timeReset reacts; the other recording events are ignored.
	 */
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{ // nop
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{ // nop
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{ // nop
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{ // nop
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{ // nop
	}

	@Override
	public void timeReset(IDvrStreamStore store, long start, long stop, TimeMapRecord timeRec)
	{
		// A time reset can invalidate stored indices or shift timing, so both rebuild checks run
		// immediately.
		recalculateHighwater();
	}
}
