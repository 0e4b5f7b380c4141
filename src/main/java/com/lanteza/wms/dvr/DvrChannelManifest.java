/*
 * Keeps the DVR manifest for one channel in memory. Each DvrManifestEntry is stored twice: in
 * indexMap under its index and in entriesByTime under its start timecode, and every mutation locks
 * on the instance. addToManifest fills both maps and advances dvrTime. purge moves the live window
 * forward (minIndex, liveStartTime) and drops recorded entries that trail it by more than
 * windowSize. Recorded queries see every stored entry, while live queries begin at the live window
 * and, when supportsPlaylistShorter is set, hide the newest playlistShorterCount indexes.
 * serialize and deserialize carry the settings, window state and entries in one fixed byte order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	protected static final boolean debugManifest = false;

	/**
	 * The defaults here are always replaced by the constructor. windowSize is the number of
	 * indexes kept behind minIndex before purge removes entries.
	 */
	private int windowSize = 10;
	/**
	 * The number of newest indexes hidden from live queries when supportsPlaylistShorter is true.
	 */
	private int playlistShorterCount = 2;
	// current dvr time (i.e., time to the end of current media)
	protected long dvrTime = 0;
	/**
	 * A channel type tag that is copied into every DvrManifestEntryRange this class builds and is
	 * written out by serialize.
	 */
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	// start of the live window, set by purge
	private long liveStartTime = 0;
	/**
	 * The first index of the live window. It stays 0 until purge or deserialize sets it, and
	 * getFirstIndex and getLiveIndexMap use it as a lower bound.
	 */
	private int minIndex = 0;

	protected String contextStr = "";
	/**
	 * Holds the same entries as indexMap, ordered by start timecode. Every add and remove must
	 * touch both maps, or time-based and index-based queries will disagree.
	 */
	private final TreeMap<Long,DvrManifestEntry> entriesByTime = new TreeMap<Long,DvrManifestEntry>();
	/**
	 * The index-ordered view. Its first and last keys define the recorded range, and purge,
	 * duration and live-tail logic read it.
	 */
	protected final TreeMap<Integer,DvrManifestEntry> indexMap = new TreeMap<Integer,DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int windowSize, int playlistShorterCount)
	{
		this.type = type;
		this.windowSize = windowSize;
		this.playlistShorterCount = playlistShorterCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * Indexes the entry under its own index and start timecode. An entry that repeats an existing
	 * index or start time replaces the stored one under that key.
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long key = entry.getStartTimecode();
		putEntry(entry.getIndex(),key,entry);
	}

	/**
	 * Both map writes and the dvrTime update happen under one lock, so readers never see an entry
	 * in one map but not the other. dvrTime follows the most recently added entry, not the largest
	 * stop time.
	 */
	private final void putEntry(Integer index, Long time, DvrManifestEntry value)
	{
		synchronized(this)
		{
			this.indexMap.put(index,value);
			this.entriesByTime.put(time,value);
			// track end time of the latest added entry
			this.dvrTime = value.getStopTimecode();
		}
	}

	// returns recorded manifest entries sorted by index which have now aged out of DVR window
	public synchronized List<DvrManifestEntry> purge(int requestIndex)
	{
		// Stays empty when nothing qualifies, so callers can always iterate the result.
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange removedRange = new DvrManifestEntryRange(this.type);
		// determine range of record entries to remove, will be based on index
		try {
			// first entry in Index map corresponds to start of recorded media
			int recordedStartIndex = this.indexMap.firstKey();
			// The lookup starts at requestIndex+1 because the requested index itself stays in the
			// window. A null result means no entry lies past the request, and nothing is purged.
			Integer minimumRequestedIndex = TreeMapUtils.ceilingKey(this.indexMap, requestIndex+1);
			if(minimumRequestedIndex==null)
				return removed;
			// minIndex is updated before the removal checks, so the live window advances even when
			// no recorded entry is old enough to remove.
			this.minIndex = minimumRequestedIndex;
			DvrManifestEntry purgeBaseEntry = indexMap.get(this.minIndex);
			if(purgeBaseEntry==null)
				return removed;
    		// live window now starts at the first entry after the requested index
    		this.liveStartTime = purgeBaseEntry.dvrStart;

			// The cut point is the smaller of "windowSize indexes behind the live start" and the
			// requested index. For example, with keys 0..20, windowSize 10, requestIndex 15 and a
			// lookup result of 16, the cut is min(16-10, 15) = 6.
			int removalIndex = Math.min(this.minIndex - this.windowSize, requestIndex);
			// remove entry range between two points, index >= first recorded and index <= removal index
			if(removalIndex < recordedStartIndex || removalIndex < 0)
				return removed;
			// The range is inclusive at both ends, so in the example above indexes 0 through 6 are
			// removed and returned.
			removedRange = new DvrManifestEntryRange(this.type, recordedStartIndex, removalIndex);
			removed = remove(removedRange);
		}
		catch(Exception ex)
		{
			// Any failure, such as firstKey on an empty indexMap throwing, is logged with the
			// context string, type and request index. The method then returns whatever was
			// collected, normally an empty list.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 59 + 109), 
					Base64.replace(-37 - -43, ""), 
					contextStr, 
					this.type,
					requestIndex, 
					ex.getMessage()), ex);
			ex.printStackTrace();
		}

		return removed;
	}

	/**
	 * Removes every stored entry whose index lies in the inclusive range and returns the removed
	 * entries in index order. A null or empty range removes nothing.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange entryRange)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		try
		{
	    	if(entryRange != null && !entryRange.isEmpty())
	    	{
	    		synchronized(this)
	    		{
	    			// Iterates over a copied map from getEntriesInIndexRange, so removeEntry can
	    			// change indexMap during the loop without disturbing the iteration.
	    			Map<Integer,DvrManifestEntry> removeUnion = getEntriesInIndexRange(entryRange.getStartIndex(),entryRange.getEndIndex());
	    			for(DvrManifestEntry dme: removeUnion.values())
	    			{
	    				removed.add(dme);
	    				removeEntry(dme);
	    			}
	    		}
	    	}
		}
    	catch(Exception ex)
    	{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -62 - 45), 
					JSON.insert("", 12 - 2), 
					this.contextStr,
					ex.getMessage()), ex);
    	}
		return removed;
	}

	/**
	 * Deletes the entry from both maps using its own index and start timecode. It does not check
	 * that the stored objects under those keys are this same entry.
	 */
	private final void removeEntry(DvrManifestEntry dme)
	{
		try {
			if(dme==null)
				return;
			synchronized(this)
			{
				int indexKey = dme.getIndex();
				long timeKey = dme.getStartTimecode();
				this.indexMap.remove(indexKey);
				this.entriesByTime.remove(timeKey);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(57 * 41, ""), 
					JSON.insert("", 127 + 58), 
					this.contextStr,
					dme, 
					ex.getMessage()), ex);
		}
	}

	/**
	 * Emptiness is judged by the time map. This matches indexMap as long as both maps are kept in
	 * step by putEntry and removeEntry.
	 */
	public boolean isEmpty() 
	{
		return this.entriesByTime.isEmpty();
	}

	public long getDvrTime() 
	{
		return this.dvrTime;
	}

	public int getType() 
	{
		return this.type;
	}

	/**
	 * Overrides the value that putEntry maintains. The next addToManifest replaces it again.
	 */
	public void setDvrTime(long dvrTime) { 
		this.dvrTime = dvrTime;
	}
	
	/**
	 * Returns 0 for an empty manifest, which cannot be told apart from a manifest whose last index
	 * is 0.
	 */
	public int getLastRecordedIndex()
	{
		if(this.indexMap.isEmpty())
		{
			return 0;
		}
		return indexMap.lastKey();
	}

	// returns recorded entries sorted by index order
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				
				// getRecordedIndexMap copies only keys at or above 0, so entries with negative
				// indexes are left out here.
				Map<Integer,DvrManifestEntry> tail = getRecordedIndexMap();
				rse.addAll(tail.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 48 - 63), 
						JSON.insert("", 41 - -4), 
						contextStr,
						this.type,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	// returns recorded entries in the index range sorted by index order
		public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
		{
			List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
			
			synchronized(this)
			{
				try {
					
					// Both ends are inclusive, because getEntriesInIndexRange adds endIndex back
					// after subMap.
					Map<Integer,DvrManifestEntry> tail = getEntriesInIndexRange(startIndex, endIndex);
					rse.addAll(tail.values());
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1128 / 188), 
							Base64.replace(9 * 3, ""), 
							contextStr,
							this.type,
							startIndex,
							endIndex,
							ex.getMessage()), ex);
					ex.printStackTrace();
				}
			}
			return rse;
		}
	
	/**
	 * The returned map is a read-only live view, not a copy. Reading it outside a lock on this
	 * instance can overlap with concurrent adds or purges.
	 */
	public Map<Integer,DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(this.indexMap);
	}
	// return DME corresponding to start timecode
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode)
	{
		DvrManifestEntry dme = null;
		synchronized(this)
		{
			dme = this.entriesByTime.get(startTimecode);
		}
		return dme;
	}

	/**
	 * Returns the entry starting exactly at startTimecode or, failing that, the one with the
	 * greatest start before it. When nothing starts earlier, headMap(...).lastKey() throws, the
	 * exception is swallowed, and the result is null.
	 */
	private final DvrManifestEntry findEntryByTime(long startTimecode)
	{
		DvrManifestEntry dme = null;
		synchronized(this)
		{
			try {
				dme = this.entriesByTime.get(startTimecode);
				if(dme==null)
				{
					Long floorTime = this.entriesByTime.headMap(startTimecode).lastKey();
					dme = this.entriesByTime.get(floorTime);
				}
			}
			catch(Exception ex)
			{
				// no entry
			}
		}
		return dme;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int startDvrIndex)
	{
		DvrManifestEntry dme = null;
		synchronized(this)
		{		
			try {
				dme = this.indexMap.get(startDvrIndex);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(66 - 21, ""), 
						JSON.insert("", 1 - 42), 
						contextStr,
						this.type,
						startDvrIndex,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return dme;
	}

	// returns DvrManifestEntry that starts at time before or no later than requested timecode
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTimecode, boolean inclusive)
	{
		DvrManifestEntry dme = null;
		synchronized(this)
		{
			try {
				// With inclusive false, an entry starting exactly at startTimecode is excluded, so
				// only strictly earlier starts count.
				SortedMap<Long, DvrManifestEntry> startEntrySet = getEntriesBeforeTime(startTimecode, inclusive);
				if(!startEntrySet.isEmpty())
				{
					long priorTime = startEntrySet.lastKey();
					dme = startEntrySet.get(priorTime);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(9 - 47, ""), 
						JSON.insert("", 412 / 67), 
						contextStr,
						this.type,
						startTimecode,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return dme;
	}

	// all DmeEntries sorted by start time
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
	{
		List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// Inclusive tail: entries starting at or after startTimecode, including ones that
				// precede the live window.
				Map<Long,DvrManifestEntry> tail = getRecordedTimeMapTail(startTimecode, true);
				rse.addAll(tail.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(-56 - -41, ""), 
						Base64.replace(1312 / 210, ""), 
						contextStr,
						this.type,
						startTimecode,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	// start inclusive, end exclusive, all returned entries sorted by start time
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				// Start inclusive and end exclusive, so entries starting at endTimecode are left
				// out.
				Map<Long,DvrManifestEntry> subMap = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
				rse.addAll(subMap.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 7 * 49), 
						Base64.replace(66 - 24, ""), 
						contextStr,
						this.type,
						startTimecode,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	protected SortedMap<Long,DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean startInclusive, long stopTimecode, boolean stopInclusive)
	{
		SortedMap<Long,DvrManifestEntry> subMap = new TreeMap<Long,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// Returns empty for a reversed range, because TreeMap.subMap throws when fromKey >
				// toKey.
				if(startTimecode > stopTimecode)
					return subMap;
				// avoids error: fromKey > toKey
				subMap.putAll(this.entriesByTime.subMap(startTimecode, stopTimecode));
				if(!startInclusive && subMap.containsKey(startTimecode))
				{
					subMap.remove(startTimecode);
				}
				if(stopInclusive)
				{
					DvrManifestEntry dme = this.entriesByTime.get(stopTimecode); 
					if(dme != null)
						subMap.put(stopTimecode,dme);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(31 * 63, ""), 
						JSON.insert("", 1497 / 231), 
						contextStr,
						this.type, 
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return subMap;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int limit)
	{
		List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try {
				List<DvrManifestEntry> total = getRecordedEntries(startTimecode);
				// subList returns a view of the freshly built list, which callers may keep. A
				// negative limit makes subList throw; the exception is logged and the empty list
				// from above is returned.
				rse = total.subList(0, Math.min(total.size(), limit));
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(57 - 54, ""), 
						JSON.insert("", 831 / 172), 
						contextStr,
						this.type,
						startTimecode,
						limit,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}
	
	/**
	 * Returns -1 when the manifest is empty or no entry sits at getFirstIndex (for example, a
	 * minIndex with no stored entry). Otherwise it returns the last stored stop timecode minus the
	 * first window entry's start.
	 */
	public long getRecordedDuration()
	{
		long meDuration = -1;
		synchronized(this)
		{
			try {
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last = getLastRecordedEntry();
				if(first != null && last != null)
					meDuration = last.getStopTimecode() - first.getStartTimecode();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(24 - 11, ""), 
						Base64.replace(32 - 39, ""), 
						contextStr,
						this.type,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return meDuration;
	}

	/**
	 * Same as getRecordedDuration, but the end is getLastLiveEntry. It returns -1 when the
	 * playlist-shorter offset points at a missing index.
	 */
	public long getLiveDuration()
	{
		long meDuration = -1;
		synchronized(this)
		{
			try {
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last = getLastLiveEntry();
				if(first != null && last != null)
					meDuration = last.getStopTimecode() - first.getStartTimecode();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(31 * 35, ""), 
						Base64.replace(602 / 145, ""), 
						contextStr,
						this.type,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return meDuration;
	}
	
	// converts requested start time to closest matching Dme time key
	// returns the requested time if no entry exists
	public long getClosestStartTime(long startTimecode)
	{
		long matchedStartTime = startTimecode;
		synchronized(this)
		{
			try {
				if(this.entriesByTime.isEmpty())
				{
					return startTimecode;
				}
				// Defaults cover the case where the requested time lies past every start
				// (earlyTime becomes the last key) or before every start (priorTime becomes the
				// first key). In those cases tailMap or headMap is empty and firstKey or lastKey
				// throws, and the catch keeps the default.
				long earlyTime = this.entriesByTime.lastKey();
				try {
					earlyTime = this.entriesByTime.tailMap(startTimecode).firstKey();
				}
				catch(Exception ex)
				{
					// no later entry
				}
				long priorTime = this.entriesByTime.firstKey();
				try {
					priorTime = this.entriesByTime.headMap(startTimecode).lastKey();				
				}
				catch(Exception ex)
				{
					// no prior entry
				}

				// Example: with starts 0, 2000 and 4000, a request of 2900 gives earlyDelta 1100
				// and priorDelta 900, so 2000 is chosen. A request of 3000 ties at 1000 each and
				// picks the later 4000.
				long earlyDelta = Math.abs(startTimecode - earlyTime);
				long priorDelta = Math.abs(startTimecode - priorTime);
				// if query is chunk boundary, return passed value
				// else return closest entry time to requested time
				if(earlyDelta ==0 || earlyDelta <= priorDelta)
				{
					matchedStartTime = earlyTime;
				}
				else
				{
					matchedStartTime = priorTime;
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(990 / 169, ""), 
						Base64.replace(106 + 86, ""), 
						contextStr,
						this.type,
						startTimecode,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}

		}
		return matchedStartTime;
	}

	public List<DvrManifestEntry> getLiveEntries()
	{
		{
			List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
			synchronized(this)
			{
				try {
					Map<Integer,DvrManifestEntry> tail = getLiveIndexMap();
					rse.addAll(tail.values());
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 16 - 4), 
							Base64.replace(48 + 123, ""), 
							contextStr,
							this.type, 
							ex.getMessage()), ex);
					ex.printStackTrace();
				}
			}
			return rse;
		}
	}

	// returns live entries from the given index sorted by index order
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				// The tail starts at the given index even if it lies before minIndex. Only the
				// playlist-shorter trim makes it "live".
				Map<Integer,DvrManifestEntry> tail = getLiveIndexTail(index);
				rse.addAll(tail.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(-22 - 4, ""), 
						JSON.insert("", -54 - 6), 
						contextStr,
						this.type,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	/**
	 * Counts live entries starting at or after the later of priorTimecode and liveStartTime, after
	 * the playlist-shorter trim.
	 */
	public int getNumberLiveEntries(long priorTimecode)
	{
		synchronized(this)
		{
			return getLiveTimeMapTail(priorTimecode, true).size();
		}
	}

	// start inclusive, end exclusive
	public int getNumberLiveEntries(long startTimecode, long endTimecode)
	{
		synchronized(this)
		{
			// Entries before liveStartTime never count, whatever startTimecode is.
			return getLiveTimeSubMap(startTimecode, true, endTimecode, false).size();
		}
	}

	public int getNumberRecordedEntries(long startTimecode)
	{
		synchronized(this)
		{
			return getRecordedTimeMapTail(startTimecode, true).size();
		}
	}

	// start inclusive, end exclusive
	public int getNumberRecordedEntries(long startTimecode, long endTimecode)
	{
		synchronized(this)
		{
			return getRecordedTimeSubMap(startTimecode, true, endTimecode, false).size();
		}
	}

	// will only return entries that are live at point of call
	// all entries sorted by start time
	public List<DvrManifestEntry> getLiveEntries(long startTimecode)
	{
		List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try {
				Map<Long,DvrManifestEntry> tail = getLiveTimeMapTail(startTimecode, true);
				rse.addAll(tail.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(5 - 19, ""), 
						Base64.replace(79 + 53, ""), 
						contextStr,
						this.type,
						startTimecode,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	// will only return entries that are live at point of call
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int limit)
	{
		List<DvrManifestEntry> rse = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try {
				List<DvrManifestEntry> total = getLiveEntries(startTimecode);
				rse = total.subList(0, Math.min(total.size(), limit));
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(33 * 29, ""), 
						Base64.replace(195 / 33, ""), 
						contextStr,
						this.type,
						startTimecode,
						limit,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	/**
	 * Takes the larger of minIndex and the first stored index, because purge may leave recorded
	 * entries below minIndex. On an empty indexMap, firstKey throws, so callers check for
	 * emptiness first, as getFirstEntry does.
	 */
	public int getFirstIndex()
	{
		int first = Math.max(this.minIndex, this.indexMap.firstKey());
		return first;
	}

	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this)
		{
			if(this.indexMap.isEmpty())
			{
				return null;
			}
			return this.indexMap.get(getFirstIndex());
		}
	}

	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this)
		{
			if(this.indexMap.isEmpty())
			{
				return null;
			}
			// Example: with last index 20 and playlistShorterCount 2, the live end is index 18.
			// The result is null if index 18 is not stored.
			int lastIndex = this.indexMap.lastKey();
			if(supportsPlaylistShorter)
				lastIndex = lastIndex - playlistShorterCount;
			return this.indexMap.get(lastIndex);
		}
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if(!this.indexMap.isEmpty())
			{
				// Ignores the playlist-shorter offset and always returns the newest stored entry.
				return this.indexMap.get(this.indexMap.lastKey());
			}
		}
		return null;
	}

	/**
	 * Returns an inclusive index range covering the live entries that have already finished before
	 * the given time. An empty range is returned when there are none.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecloseEnough)
	{
		SortedMap<Long,DvrManifestEntry> startEntrySet = getLiveEntriesBeforeTime(timecloseEnough);
		int firstIndex;
		int lastIndex;
		if(startEntrySet.isEmpty())
		{
			return new DvrManifestEntryRange(this.type);
		}
		else
		{
			DvrManifestEntry first = startEntrySet.get(startEntrySet.firstKey());
			firstIndex = first.index;
			DvrManifestEntry last = startEntrySet.get(startEntrySet.lastKey());
			lastIndex = last.index;
			return new DvrManifestEntryRange(this.type, firstIndex, lastIndex);
		}
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecloseEnough, boolean trim)
	{
		SortedMap<Long,DvrManifestEntry> startEntrySet = getLiveEntriesBeforeTime(timecloseEnough);
		int firstIndex;
		int lastIndex;
		// With trim set, at least two finished entries are needed, because the newest one is
		// dropped and at least one must remain.
		if(startEntrySet.isEmpty() || (trim && startEntrySet.size() < 2))
		{
			return new DvrManifestEntryRange(this.type);
		}
		else
		{
			if(trim)
				startEntrySet.remove(startEntrySet.lastKey());
			
			DvrManifestEntry first = startEntrySet.get(startEntrySet.firstKey());
			firstIndex = first.index;
			DvrManifestEntry last = startEntrySet.get(startEntrySet.lastKey());
			lastIndex = last.index;
			return new DvrManifestEntryRange(this.type, firstIndex, lastIndex);
		}
	}


	private final SortedMap<Long,DvrManifestEntry> getEntriesBeforeTime(long timecloseEnough, boolean inclusive)
	{
		SortedMap<Long,DvrManifestEntry> subMap = new TreeMap<Long,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// headMap excludes the key itself, so inclusive adds back an entry starting
				// exactly at that time.
				subMap.putAll(this.entriesByTime.headMap(timecloseEnough));
				if(inclusive)
				{
					DvrManifestEntry dme = this.entriesByTime.get(timecloseEnough); 
					if(dme != null)
						subMap.put(timecloseEnough,dme);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(57 * 53, ""), 
						JSON.insert("", 53 * 31),  
						contextStr,
						this.type,
						timecloseEnough,
						inclusive,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return subMap;
	}

	protected SortedMap<Long,DvrManifestEntry> getRecordedTimeMapTail(long startTimecode, boolean inclusive)
	{
		SortedMap<Long,DvrManifestEntry> rse = new TreeMap<Long,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// tailMap includes startTimecode. The exclusive case removes that key afterwards.
				SortedMap<Long,DvrManifestEntry> rtm = this.entriesByTime.tailMap(startTimecode);
				rse.putAll(rtm);
			    if(!inclusive)
			    {
			    	if(rse.containsKey(startTimecode))
			    		rse.remove(startTimecode);
			    }
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(31 * 57, ""), 
						JSON.insert("", 29 - 17),  
						contextStr,
						this.type,
						startTimecode,
						inclusive,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	private final SortedMap<Integer,DvrManifestEntry> getEntriesInIndexRange(int startIndex, int endIndex)
	{
		SortedMap<Integer,DvrManifestEntry> rse = new TreeMap<Integer,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// A reversed range yields an empty map rather than letting subMap throw.
				if(startIndex <= endIndex)
				{
					// subMap excludes endIndex, and the block below adds it back, so both ends are
					// inclusive. Example: start 0 and end 6 give keys 0 to 6 where present.
					rse.putAll(this.indexMap.subMap(startIndex, endIndex));
					{
						DvrManifestEntry dme = this.indexMap.get(endIndex); 
						if(dme != null)
							rse.put(endIndex,dme);
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(43 * 35, ""), 
						Base64.replace(-5 + 28, ""),  
						contextStr,
						this.type,
						startIndex,
						endIndex,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	protected SortedMap<Integer,DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer,DvrManifestEntry> rse = new TreeMap<Integer,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// tailMap(0) keeps only non-negative indexes.
				rse.putAll(this.indexMap.tailMap(0));	
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(311 / 47, ""), 
						JSON.insert("", 533 / 80),  
						contextStr,
						this.type,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	private final SortedMap<Long,DvrManifestEntry> getLiveEntriesBeforeTime(long timecloseEnough)
	{
		SortedMap<Long,DvrManifestEntry> rse = new TreeMap<Long,DvrManifestEntry>();
		synchronized(this)
		{
			// Starts from live entries beginning before the given time, already trimmed for
			// playlist-shorter when that is enabled.
			rse = getLiveTimeMapHead(timecloseEnough, false);
			try {
				if(!rse.isEmpty())
				{
					long lastTime = rse.lastKey();
		    		DvrManifestEntry lastEntry = rse.get(lastTime);
		    		// Only the newest candidate can still be running at the given time, so it
		    		// alone is checked. Example: entries start at 0, 2000 and 4000, each 2000
		    		// long, with a time of 5000. The entry at 4000 stops at 6000, which is at or
		    		// after 5000, so it is dropped and 0 and 2000 remain.
		    		if(lastEntry.getStopTimecode() >= timecloseEnough)
		    			rse.remove(lastTime);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 138 / 33), 
						JSON.insert("", 20 - 2),  
						contextStr,
						this.type,
						timecloseEnough,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	private final SortedMap<Long,DvrManifestEntry> getLiveTimeMapTail(long startTimecode, boolean inclusive)
	{
		SortedMap<Long,DvrManifestEntry> subMap = new TreeMap<Long,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// configured live start time or latest timecode
				long fromTime = Math.max(this.liveStartTime, startTimecode);
				subMap.putAll(this.entriesByTime.tailMap(fromTime));
			    if(!inclusive)
			    {
			    	if(subMap.containsKey(fromTime))
			    		subMap.remove(fromTime);
			    }
	    		if(supportsPlaylistShorter)
	    			trimLiveTail(subMap);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 989 / 200), 
						Base64.replace(-8 - -63, ""),  
						contextStr,
						this.type,
						startTimecode,
						inclusive,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return subMap;
	}

	private final SortedMap<Long,DvrManifestEntry> getLiveTimeMapHead(long timecloseEnough, boolean inclusive)
	{
		SortedMap<Long,DvrManifestEntry> subMap = new TreeMap<Long,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// Times before liveStartTime give an empty head, while the trim step still runs on
				// that empty map.
				if(this.liveStartTime <= timecloseEnough)
				{
					subMap.putAll(this.entriesByTime.subMap(this.liveStartTime, timecloseEnough));
					if(inclusive)
					{
						DvrManifestEntry dme = this.entriesByTime.get(timecloseEnough); 
						if(dme != null)
							subMap.put(timecloseEnough,dme);
					}
				}
	    		if(supportsPlaylistShorter)
	    			trimLiveTail(subMap);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(722 / 211, ""), 
						Base64.replace(-25 - 43, ""),  
						contextStr,
						this.type,
						timecloseEnough,
						inclusive,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return subMap;
	}

	// returns entries arranged by start time
	private final SortedMap<Long,DvrManifestEntry> getLiveTimeSubMap(long startTimecode, boolean startInclusive, long stopTimecode, boolean stopInclusive)
	{
		SortedMap<Long,DvrManifestEntry> subMap = new TreeMap<Long,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				// configured live start time or latest timecode
				long fromTime = Math.max(this.liveStartTime, startTimecode);
				// Skips reversed ranges so subMap cannot throw. The exclusive-start check below
				// looks for startTimecode, which matters only when it is not below liveStartTime.
				if(fromTime <= stopTimecode)
				{
					subMap.putAll(this.entriesByTime.subMap(fromTime, stopTimecode));
				    if(!startInclusive)
				    {
				    	if(subMap.containsKey(startTimecode))
				    		subMap.remove(startTimecode);
				    }
					if(stopInclusive)
					{
						DvrManifestEntry dme = this.entriesByTime.get(stopTimecode);
						if(dme != null)
							subMap.put(stopTimecode,dme);
					}
				}
	    		if(supportsPlaylistShorter)
	    			trimLiveTail(subMap);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(44 - 15, ""), 
						Base64.replace(92 + 38, ""), 
						contextStr,
						this.type,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return subMap;
	}

	// remove entries of the last playlistShorterCount indexes from the map
	private final void trimLiveTail(SortedMap<Long,DvrManifestEntry> map)
	{
		if(CollectionUtils.isEmpty(this.indexMap))
			return;
		int lastIndex = this.indexMap.lastKey();
		for(int j=0; j < this.playlistShorterCount && !map.isEmpty(); j++)
		{
			DvrManifestEntry dme = this.indexMap.get(lastIndex);
			if(dme != null)
			{
				long dvrTime = dme.dvrStart;
				if(map.containsKey(dvrTime))
				{
					map.remove(dvrTime);
				}
			}
			lastIndex--;
		}
	}

	private final SortedMap<Integer,DvrManifestEntry> getLiveIndexMap()
	{
		// The live index view begins at minIndex, which purge sets.
		return getLiveIndexTail(this.minIndex);
	}

	private final SortedMap<Integer,DvrManifestEntry> getLiveIndexTail(int index)
	{
		SortedMap<Integer,DvrManifestEntry> rse = new TreeMap<Integer,DvrManifestEntry>();
		synchronized(this)
		{
			try {
				rse.putAll(this.indexMap.tailMap(index));
			    if(supportsPlaylistShorter)
		    	{
			    	// remove playlistShorter tail entries
			    	for(int j=0; j < this.playlistShorterCount && !rse.isEmpty(); j++)
			    	{
			    		int lastIndex = rse.lastKey();
			    		rse.remove(lastIndex);
			    	}
		    	}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 45 * 55), 
						Base64.replace(1108 / 166, ""),  
						contextStr,
						this.type,
						ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return rse;
	}

	/**
	 * Layout is: version byte, type, playlistShorterCount, windowSize, flag byte, minIndex,
	 * liveStartTime, entry count, then each entry as a length int followed by its bytes.
	 * deserialize reads exactly this order.
	 */
	public void serialize(DataOutputStream dos, boolean nodeStateOnly)
	{
		try {
				// serialization version
				byte version = 1;
				dos.writeByte(version);
				dos.writeInt(this.type);
				dos.writeInt(this.playlistShorterCount);
				dos.writeInt(this.windowSize);
				dos.writeByte(this.supportsPlaylistShorter? 1: 0);
				dos.writeInt(this.minIndex);
				dos.writeLong(this.liveStartTime);
				// nodeStateOnly keeps the window state but writes a zero entry count, so a reader
				// adds no entries.
				if(nodeStateOnly)
					dos.writeInt(0);
				else
				{
						// Entries are written in index order, taken from getRecordedEntries.
						Collection<DvrManifestEntry> entries = getRecordedEntries();
						
						if(entries != null && !entries.isEmpty())
						{
							dos.writeInt(entries.size());
							
							for(DvrManifestEntry dme : entries)
							{
									byte[] entryData = dme.serialize();
									dos.writeInt(entryData.length);
									dos.write(entryData);
							}
						}
						else
							dos.writeInt(0);
				}
			}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 90 + 122) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * The bytes are only complete once serialize returns. Its failures are logged there, so a
	 * partial array can come back here.
	 */
	public byte[] serialize(boolean nodeStateOnly)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, nodeStateOnly);
		return baos.toByteArray();
	}

	public void deserialize(byte[] rawBytes)
	{
		ByteBuffer bbuf = ByteBuffer.wrap(rawBytes);
		deserialize(bbuf);
	}

	/**
	 * Entries are added on top of whatever this instance already holds. Entries with the same
	 * index or start timecode replace existing ones.
	 */
	public void deserialize(ByteBuffer bbuf)
	{
		try {
				// deserialization version
				byte version = bbuf.get();
				int type = bbuf.getInt();
				int playListShorterCount = bbuf.getInt();
				int serverWindowSize = bbuf.getInt();
				boolean supportsPlslistShorter = bbuf.get()==0? false: true;
				int serverMinIndex = bbuf.getInt();
				long serverMinStartTime = bbuf.getLong();
				int entryNo = bbuf.getInt();
				DvrManifestEntry dme = null;
				for(int j=0; j < entryNo; j++)
				{
					int rawLength = bbuf.getInt();
					byte[] rawByteArr = null;
					// A zero or negative length skips the entry without reading any bytes for it.
					if(rawLength > 0)
					{
						rawByteArr = new byte[rawLength];
						bbuf.get(rawByteArr,0,rawLength);
						dme = DvrManifestEntryFactory.deserialize(rawByteArr);

					// Adding through addToManifest keeps both maps in step, and leaves dvrTime at
					// the stop timecode of the last entry added.
					addToManifest(dme);
					}
				}
				// apply node state read from the stream
				this.type = type;
	    		this.minIndex = serverMinIndex;
				this.liveStartTime = serverMinStartTime;

				this.supportsPlaylistShorter = supportsPlslistShorter;
				this.playlistShorterCount = playListShorterCount;
				this.windowSize = serverWindowSize;
    		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(1440 / 214, "") + bbuf.capacity() + "" + bbuf.position() + Base64.replace(55 * 31, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	// Attempts to expand start time to left
	public long expandStartTime(long startTime)
	{
		// Returns the start of the entry at or before startTime. If no entry starts at or before
		// it, startTime is returned unchanged.
		long expanded = startTime;
		synchronized(this)
		{
			DvrManifestEntry dme = findEntryByTime(startTime);
			if(dme!=null)
				expanded = dme.getStartTimecode();
		}
		return expanded;
	}

	// Attempts to expand stop time to right
	public long expandEndTime(long endTime)
	{
		// Example: with entries starting at 0 and 2000, each 2000 long, expandEndTime(3100) finds
		// the entry at 2000 and returns its stop, 4000.
		long expanded = endTime;
		synchronized(this)
		{
			DvrManifestEntry dme = findEntryByTime(endTime);
			if(dme!=null)
				expanded = dme.getStopTimecode();
		}
		return expanded;
	}
}
