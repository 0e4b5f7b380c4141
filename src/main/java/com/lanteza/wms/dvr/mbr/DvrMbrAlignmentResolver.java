package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{

	private boolean logSpans = false;
	private boolean logDebug = false;
	private boolean logGaps = false;

	private IDvrMbrPlaylistAlignment playlistAlignment;

	private int minimumGapSize;

	private boolean logToSystem = false;
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	private int matchTolerance = 1000;

	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		super();
		this.playlistAlignment = playlistAlignment;
		minimumGapSize = playlistAlignment.getMinimumGapSize();
		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(JSON.insert("", 389 / 108), logSpans);
		logDebug = props.getPropertyBoolean(JSON.insert("", 47 * 5), logDebug);
		logGaps = props.getPropertyBoolean(Base64.replace(49 * 49, ""), logGaps);
		logToSystem = props.getPropertyBoolean(JSON.insert("", -26 - -23), logToSystem);
		matchTolerance = props.getPropertyInt(JSON.insert("", 53 - 28), matchTolerance);
	}


	/**
	 * @see {@link com.lanteza.wms.dvr.mbr.IDvrMbrAlignmentResolver#isLogToSystem() isLogToSystem()}
	 */
	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	/**
	 * @see {@link com.lanteza.wms.dvr.mbr.IDvrMbrAlignmentResolver#setLogging(boolean,boolean,boolean,boolean) setLogging()}
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDebug, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDebug = logDebug;
		this.logGaps = logGaps;
	}

	/**
	 * @see {@link com.lanteza.wms.dvr.mbr.IDvrMbrAlignmentResolver#createAlignment() createAlignment()}
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spansByStore = getStoreSpans();

		//find any internal gaps and add those to the spans as well
		deduceInteriorGaps(spansByStore);

		//find gaps at the start and/or end
		deduceExteriorGaps(spansByStore);

		//find gaps that are common across all the stores and consolidate the overlapping portions into the gaps at same level
		removeDuplicateGaps(spansByStore);

		createPlaylistMap(spansByStore);
	}

	/**
	 * Add any new spans to the playlist alignment. The specified {@link IDvrMbrPlaylistAlignment} must already have been populated with alignment data from previous play alignments.
	 *   
	 * @see {@link com.lanteza.wms.dvr.mbr.IDvrMbrAlignmentResolver#updateAlignment() updateAlignment()}
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] spansByStore = getStoreSpansUpdate();

		//find any internal gaps and add those to the spans as well
		deduceInteriorGaps(spansByStore);

		//find gaps at the start and/or end
		deduceExteriorGaps(spansByStore);

		//find gaps that are common across all the stores and consolidate the overlapping portions into the gaps at same level
		removeDuplicateGaps(spansByStore);

		updatePlaylistMap(spansByStore);

	}

	// Build all new spans from the stores' manifests.
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spansByStore = new DvrChunkSpans[bitRates.size()];
		int spansIndex = 0;

		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spansByStore[spansIndex] = buildSpansFromManifest(store, playlistAlignment.getAlignmentType());
			spansByStore[spansIndex].setBitrate(bitRate);

			if (logSpans)
			{
				logSpans(Base64.replace(1 - -33, "") + store.getContextStr(), spansByStore[spansIndex]);
			}
			spansIndex++;

		}

		if (logSpans)
		{
			int i = 0;

			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(Base64.replace(-41 - -17, "") + store.getContextStr(), spansByStore[i]);
				i++;
			}

		}

		return spansByStore;
	}

	// Build all new spans for just the new content since the last alignment operation.
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spansByStore = new DvrChunkSpans[bitRates.size()];
		int spansIndex = 0;

		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry alignEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spansByStore[spansIndex] = buildSpansFromAlignment(alignEntry, store, playlistAlignment.getAlignmentType());
			spansByStore[spansIndex].setBitrate(bitRate);

			if (logSpans)
			{
				logSpans(JSON.insert("", -40 - -9) + store.getContextStr(), spansByStore[spansIndex]);
			}
			spansIndex++;

		}

		if (logSpans)
		{
			int i = 0;

			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(Base64.replace(6 - 53, "") + store.getContextStr(), spansByStore[i]);
				i++;
			}

		}

		return spansByStore;
	}

	private final void logSpans(String ctx, DvrChunkSpans spans)
	{

		int spanCount = spans.size();

		for (int i = 0; i < spanCount; i++)
		{
			DvrChunkSpan span = spans.get(i);
			log(String.format(JSON.insert("", 125 + 18), ctx, spans.identifier, i, span));
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGapSet(ctx + " " + spans.identifier, gaps);
	}

	private final void logGapSet(String ctx, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			log(String.format(Base64.replace(100 + 82, ""), ctx, gap));
		}
	}

	private final DvrChunkSpans buildSpansFromManifest(IDvrStreamStore store, int videoAlignmentType)
	{

		// Build all new spans from the stores' manifests.
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();

			// The range of the manifest is given by the first and last entries of the alignment type. 
			DvrManifestEntry firstEntry = manifest.getFirstEntry(videoAlignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(videoAlignmentType);

			if (firstEntry == null || lastEntry == null)
			{
				// No work to do. 
				return spans;
			}

			IDvrTimeMap timeMap = manifest.getTimeMap();
			int timeMapStart = ((DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true)).getIndex();
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			int timeMapEnd = lastTimeMapEntry.getIndex();

			List mapEntries = timeMap.getRecordedEntriesInRange(timeMapStart, timeMapEnd);
			int size = mapEntries.size();

			// Not every timemap entry may have a manifest entry, so the durations and the indices are precomputed. 
			long[] durations = new long[size];
			// The indices are calculated up-front because they may have gaps. 
			long[] indices = new long[size + 1];

			long prevTimecode = firstEntry.getStartTimecode();

			// skip the first timemap entry.  We're starting from firstEntry so we don't know its duration yet; it will be filled in by prevTimecode of the next entry.  
			indices[0] = firstEntry.getIndex();

			for (int i = 1; i < size; i++)
			{
				DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry) mapEntries.get(i);
				TimeMapRecord map = entry.getTimeMapping();
				long timecode = map.dvrTime;
				int currentIndex = entry.getChunkIndex();
				// Now, with the index, we need to get the manifest entry from the manifest
				DvrManifestEntry manifestTarget = manifest.getRecordedEntryByIndex(videoAlignmentType, currentIndex);
				if (logDebug)
				{
					log(String.format(JSON.insert("", -14 - 20), JSON.insert("", 120 + 50), map, manifestTarget));
				}
				if (manifestTarget != null)
				{
					// Use this index.
					indices[i] = currentIndex;
					// The preceding index is the [index - 1] entry. 
					durations[i - 1] = timecode - prevTimecode;
					prevTimecode = timecode;
				}
			}

			// The last span runs to the end of the last recorded entry. 
			durations[size - 1] = (lastEntry.getStopTimecode() - prevTimecode);
			indices[size] = lastEntry.getIndex() + 1;

			for (int i = 0; i < size; i++)
			{
				DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry) mapEntries.get(i)).getTimeMapping());
				span.duration = durations[i];
				span.startIndex = indices[i];
				span.endIndex = indices[i + 1] - 1;

				if (i == 0)
				{
					// We may start mid-span; make sure we record all timecodes so downstream calculations have a complete picture. 
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}

			return spans;
		}

	}

	// Build all new spans for just the new content since the last alignment operation.
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignEntry, IDvrStreamStore store, int videoAlignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(videoAlignmentType, alignEntry.getLastAlignmentStoreIndex() + 1);
			if (firstEntry == null)
			{
				// firstEntry can be null for two reasons: 
				// - either there's no bitstream index, so we need to go off timecodes, 
				// - or there's nothing after the last one processed.
				firstEntry = manifest.getFirstEntry(videoAlignmentType);

				// If this manifest entry's index was already processed by a previous alignment, then there's nothing new to process after it.
				if (firstEntry != null && firstEntry.getIndex() <= alignEntry.getLastAlignmentStoreIndex())
				{
					firstEntry = null;
				}
			}
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(videoAlignmentType);
			if (firstEntry == null || lastEntry == null)
			{
				// No work to do. 
				return spans;
			}

			IDvrTimeMap timeMap = manifest.getTimeMap();
			int timeMapStart = ((DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true)).getIndex();
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			int timeMapEnd = lastTimeMapEntry.getIndex();

			List mapEntries = timeMap.getRecordedEntriesInRange(timeMapStart, timeMapEnd);
			int size = mapEntries.size();

			// Not every timemap entry may have a manifest entry, so the durations and the indices are precomputed. 
			long[] durations = new long[size];
			// The indices are calculated up-front because they may have gaps. 
			long[] indices = new long[size + 1];

			long prevTimecode = firstEntry.getStartTimecode();

			// skip the first timemap entry.  We're starting from firstEntry so we don't know its duration yet; it will be filled in by prevTimecode of the next entry.  
			indices[0] = firstEntry.getIndex();

			for (int i = 1; i < size; i++)
			{
				DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry) mapEntries.get(i);
				TimeMapRecord map = entry.getTimeMapping();
				long timecode = map.dvrTime;
				int currentIndex = entry.getChunkIndex();
				// Now, with the index, we need to get the manifest entry from the manifest
				DvrManifestEntry manifestTarget = manifest.getRecordedEntryByIndex(videoAlignmentType, currentIndex);
				if (logDebug)
				{
					log(String.format(Base64.replace(53 * 25, ""), Base64.replace(27 * 57, ""), map, manifestTarget));
				}
				if (manifestTarget != null)
				{
					// Use this index.
					indices[i] = currentIndex;
					// The preceding index is the [index - 1] entry. 
					durations[i - 1] = timecode - prevTimecode;
					prevTimecode = timecode;
				}
			}

			// The last span runs to the end of the last recorded entry. 
			durations[size - 1] = (lastEntry.getStopTimecode() - prevTimecode);
			indices[size] = lastEntry.getIndex() + 1;

			for (int i = 0; i < size; i++)
			{
				DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry) mapEntries.get(i)).getTimeMapping());
				span.duration = durations[i];
				span.startIndex = indices[i];
				span.endIndex = indices[i + 1] - 1;

				if (i == 0)
				{
					// We may start mid-span; make sure we record all timecodes so downstream calculations have a complete picture. 
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}

			return spans;
		}

	}


	// We need to determine the best alternate to play in order of preference.  Note: we only look for alternates in either a lower 
	// or higher bit-rate stream than the given bitRate, not at the same bitrate. 
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int indexType, long timecode, IDvrConstants.DvrTimeScale timeScale, Long bitRate)
	{
		DvrManifestEntry target = null;
		DvrMbrAlternateEntry bestMatch = null;

		// We prefer to choose the entry whose time is the closest to the requested time.  
		long bestRange = Long.MAX_VALUE;

		if (logDebug)
		{
			log(Base64.replace(35 * 3, "") + timecode + JSON.insert("", 63 * 29) + timeScale + Base64.replace(33 * 5, "") + bitRate);
		}

		// Some streams may be audio-only or video-only.  So first, we need to determine
		// the properties of our current bitrate. 
		boolean hasSoundTrack = false;
		if (store.hasAudio())
		{
			hasSoundTrack = true;
		}
		boolean hasVideoTrack = false;
		if (store.hasVideo())
		{
			hasVideoTrack = true;
		}

		Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(bitRate);
		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			String matchCtx = JSON.insert("", 41 - 23);
			Long[] bitRatePriorities = lowerBitRates.toArray(new Long[0]);
			for (int i = bitRatePriorities.length - 1; i >= 0; i--)
			{
				Long priority = bitRatePriorities[i];
				IDvrStreamStore query = playlistAlignment.getStore(priority);
				if (hasSoundTrack && !query.hasAudio())
					continue;
				if (hasVideoTrack && !query.hasVideo())
					continue;

				target = findManifestEntry(indexType, timecode, timeScale, query);
				if (target != null)
				{
					// The distance is measured in the requested timescale.
					DvrMbrAlternateEntry match = new DvrMbrAlternateEntry(target, query);

					long range = Long.MAX_VALUE;

					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						range = Math.abs(target.getPacketStartTime() - timecode);
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						range = Math.abs(target.getUtcStartTime() - timecode);
					}
					else
					{
						range = Math.abs(target.getStartTimecode() - timecode);
					}

					if (range < matchTolerance)
					{
						if (logDebug)
						{
							log(String.format(JSON.insert("", 54 - 12), JSON.insert("", 513 / 127), matchCtx, bitRate, query.getStreamName(), target));
						}
						return match;
					}

					// Even if we don't quite match, we may still be good enough to keep.  
					if (range < bestRange)
					{
						if (logDebug)
						{
							log(String.format(Base64.replace(12 - 48, ""), Base64.replace(499 / 85, ""), matchCtx, bitRate, range, query.getStreamName(), target));
						}
						bestMatch = match;
						bestRange = range;
					}

				}

			}

		}

		Set<Long> higherBitRates = playlistAlignment.getHigherBitRates(bitRate);
		if (!CollectionUtils.isEmpty(higherBitRates))
		{
			String matchCtx = JSON.insert("", 15 + 68);
			for (Long priority : higherBitRates)
			{
				IDvrStreamStore query = playlistAlignment.getStore(priority);

				// If we have a sound track, then we need to make sure we only match against streams with a sound track.  The same applies to video tracks.
				if (hasSoundTrack && !query.hasAudio())
					continue;
				if (hasVideoTrack && !query.hasVideo())
					continue;
				target = findManifestEntry(indexType, timecode, timeScale, query);
				if (target != null)
				{
					// The distance is measured in the requested timescale.
					DvrMbrAlternateEntry match = new DvrMbrAlternateEntry(target, query);

					long range = Long.MAX_VALUE;

					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						range = Math.abs(target.getPacketStartTime() - timecode);
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						range = Math.abs(target.getUtcStartTime() - timecode);
					}
					else
					{
						range = Math.abs(target.getStartTimecode() - timecode);
					}

					if (range < matchTolerance)
					{
						if (logDebug)
						{
							log(String.format(Base64.replace(-51 - -26, ""), JSON.insert("", 7 * 35), matchCtx, bitRate, query.getStreamName(), target));
						}

						return match;
					}

					// Even if we don't quite match, we may still be good enough to keep.  
					if (range < bestRange)
					{
						if (logDebug)
						{
							log(String.format(Base64.replace(59 * 15, ""), JSON.insert("", -45 - 6), matchCtx, bitRate, range, query.getStreamName(), target));
						}
						bestMatch = match;
						bestRange = range;
					}

				}

			}

		}

		if (logDebug && bestMatch == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(471 / 102, ""), Base64.replace(35 * 49, "")));

		}
		return bestMatch;

	}

	private final DvrManifestEntry findManifestEntry(int indexType, long timecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore query)
	{
		// Translate our timecode from the requested timeScale into DVR time so we can find the proper match boundary in the query store.

		IDvrManifest manifest = query.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (!timeMap.containsTime(timecode, timeScale))
			return null;
		long dvrTimecode = timeMap.toDvr(timecode, timeScale);

		// Look for the closest start time; if the distance is too great don't match. 
		long key = manifest.getClosestStartTime(indexType, dvrTimecode);

		if (Math.abs(key - dvrTimecode) > matchTolerance)
			return null;

		DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(indexType, key);
		return entry;
	}

	// This will scan the stream for interior gaps that may have been logged inside one of the spans.
	protected void deduceInteriorGaps(DvrChunkSpans[] spans)
	{
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();

		long prevSpanStartCode = 0L;
		long prevSpanEndCode = 0L;
		long prevSpanUtcCode = 0L;
		long prevSpanUtcEndCode = 0L;
		long prevSpanPacketCode = 0L;
		long prevSpanPacketEndCode = 0L;

		int i = 0;
		for (DvrChunkSpans chunks : spans)
		{
			if (chunks == null)
				continue;
			int spanCount = chunks.size();
			if (spanCount == 0)
				continue;

			DvrChunkSpan firstSpan = chunks.get(0);
			prevSpanStartCode = firstSpan.packetTimecode;
			prevSpanUtcCode = firstSpan.utcTimecode;
			prevSpanPacketCode = firstSpan.packetTimecode;
			long prevSpanDuration = firstSpan.duration;

			for (int j = 1; j < spanCount; j++)
			{
				DvrChunkSpan next = chunks.get(j);
				if (logDebug)
					log(String.format(JSON.insert("", 121 - 37), Base64.replace(-22 - 24, ""), i, j, next, timeScale));
				if (next == null)
					continue;
				long spanUtcCode = next.utcTimecode;
				long spanPacketCode = next.packetTimecode;
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long gapStart = prevSpanPacketCode + prevSpanDuration;
					if (Math.abs(gapStart - spanPacketCode) > minGapSize)
					{
						if (spanPacketCode > gapStart)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, gapStart, spanPacketCode);
							chunks.addGap(gap);

							if (logDebug)
								log(String.format(Base64.replace(7 - 46, ""), JSON.insert("", 600 / 126), gap));

						}
						else
						{
							if (logDebug)
								log(String.format(JSON.insert("", 37 + 50), JSON.insert("", 2 - 31), gapStart, spanPacketCode));

						}

					}
				}
				else
				{
					long gapStart = prevSpanUtcCode + prevSpanDuration;
					if (Math.abs(gapStart - spanUtcCode) > minGapSize)
					{
						if (spanUtcCode > gapStart)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, gapStart, spanUtcCode);
							chunks.addGap(gap);

							if (logDebug)
								log(String.format(Base64.replace(3 * 3, ""), JSON.insert("", 58 + 74), gap));

						}
						else
						{
							if (logDebug)
								log(String.format(Base64.replace(17 - 55, ""), JSON.insert("", 47 * 37), gapStart, spanUtcCode));

						}

					}
				}

				prevSpanPacketCode = spanPacketCode;
				prevSpanUtcCode = spanUtcCode;
				prevSpanDuration = next.duration;
			}

			i++;
		}

	}

	// Examine all the alignment and manifest to ensure that any gaps are fully taken into account, and especially that any gaps at the start and end of the stream are recorded. 
	protected void deduceExteriorGaps(DvrChunkSpans[] spansByBitrate)
	{
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();
		boolean foundNonEmptySpan = false;

		// We use the spans and alignment to determine the overall range of the time.  Then, for each alignment/span(s) set, we add pre-alignment and post-span gaps *separately* for each span.
		// First get the entire time-range of this alignment.

		// At start, the range is undefined, so both ends start at -1.
		long dvrTimeRangeStart = -1;
		long dvrTimeRangeEnd = -1;

		for (DvrChunkSpans chunks : spansByBitrate)
		{
			long spanStart = 0;
			long spanEnd = 0;
			if (chunks == null)
				continue;
			if (chunks.size() == 0)
			{
				// No spans?  Then check the alignment; its end extends the range end for everyone else.
				long bitrate = chunks.getBitrate();
				DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (alignment != null)
				{
					DvrChunkSpan lastSpan = alignment.getLastSpan();
					if (lastSpan != null)
					{
						long spanDuration = lastSpan.duration;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						{
							spanEnd = lastSpan.getPacketTimecode() + spanDuration;
						}
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						{
							spanEnd = lastSpan.getUtcTimecode() + spanDuration;
						}
						else
						{
							spanEnd = lastSpan.getDvrTime() + spanDuration;
						}
						if (dvrTimeRangeEnd == -1)
						{
							dvrTimeRangeEnd = spanEnd;
						}
						else
						{
							dvrTimeRangeEnd = Math.max(dvrTimeRangeEnd, spanEnd);
						}
					}
				}
				continue;
			}

			foundNonEmptySpan = true;

			TimeMapRecord firstSpan = chunks.getFirstSpan();
			DvrChunkSpan lastSpan = chunks.getLastSpan();

			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				spanStart = firstSpan.packetTimecode;
				spanEnd = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				spanStart = firstSpan.utcTimecode;
				spanEnd = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				spanStart = firstSpan.dvrTime;
				spanEnd = lastSpan.dvrTime + lastSpan.duration;
			}

			if (dvrTimeRangeStart == -1)
			{
				dvrTimeRangeStart = spanStart;
			}
			else
			{
				dvrTimeRangeStart = Math.min(dvrTimeRangeStart, spanStart);
			}

			if (dvrTimeRangeEnd == -1)
			{
				dvrTimeRangeEnd = spanEnd;
			}
			else
			{
				dvrTimeRangeEnd = Math.max(dvrTimeRangeEnd, spanEnd);
			}
		}

		// Now go through each span once more to see what we can deduce about pre and post gaps.  Without any non-empty span
		// there is no range to deduce gaps from.
		if (!foundNonEmptySpan)
		{
			return;
		}

		for (DvrChunkSpans chunks : spansByBitrate)
		{
			long spanStart = 0;
			long spanEnd = 0;
			if (chunks == null)
				continue;
			long preGapStartCode = -1;

			long bitrate = chunks.getBitrate();
			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
			if (alignment != null)
			{
				DvrChunkSpan lastSpan = alignment.getLastSpan();
				if (lastSpan != null)
				{
					long spanDuration = lastSpan.duration;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						preGapStartCode = Math.max(lastSpan.getPacketTimecode() + spanDuration, preGapStartCode);
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						preGapStartCode = Math.max(lastSpan.getUtcTimecode() + spanDuration, preGapStartCode);
					}
					else
					{
						preGapStartCode = Math.max(lastSpan.getDvrTime() + spanDuration, preGapStartCode);
					}
				}
			}
			if (preGapStartCode == -1)
			{
				preGapStartCode = dvrTimeRangeStart;
			}

			if (chunks.size() == 0)
			{
				if (Math.abs(preGapStartCode - dvrTimeRangeEnd) > minGapSize)
				{
					chunks.addGap(new DvrSpanGap(timeScale, preGapStartCode, dvrTimeRangeEnd));
				}
			}
			else
			{
				TimeMapRecord firstSpan = chunks.get(0);
				long spanStartCode = firstSpan.packetTimecode;
				long spanStartUtcCode = firstSpan.utcTimecode;

				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					if (Math.abs(preGapStartCode - spanStartCode) > minGapSize)
					{
						chunks.addGap(new DvrSpanGap(timeScale, preGapStartCode, spanStartCode));
					}
				}
				else
				{
					if (Math.abs(preGapStartCode - spanStartUtcCode) > minGapSize)
					{
						chunks.addGap(new DvrSpanGap(timeScale, preGapStartCode, spanStartUtcCode));
					}
				}

				// Process post-gap.
				DvrChunkSpan lastSpan = chunks.getLastSpan();

				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					spanEnd = lastSpan.packetTimecode + lastSpan.duration;
					if (Math.abs(spanEnd - dvrTimeRangeEnd) > minGapSize)
					{
						chunks.addGap(new DvrSpanGap(timeScale, spanEnd, dvrTimeRangeEnd));
					}
				}
				else
				{
					spanEnd = lastSpan.utcTimecode + lastSpan.duration;
					if (Math.abs(spanEnd - dvrTimeRangeEnd) > minGapSize)
					{
						chunks.addGap(new DvrSpanGap(timeScale, spanEnd, dvrTimeRangeEnd));
					}
				}
			}
		}

	}

	public void removeDuplicateGaps(DvrChunkSpans[] spansByStore)
	{
		if (spansByStore == null || spansByStore.length == 0)
		{
			return;
		}

		if (logDebug)
		{
			String label = String.format(JSON.insert("", 7 + 35), JSON.insert("", 47 * 19));
			for (DvrChunkSpans spans : spansByStore)
			{
				logSpans(label, spans);
			}
		}

		// Each stream can see a different view of gaps.  What we need is all gaps that are common across the entire set of streams, so we need to
		// slice out the non-common gaps at both ends (if the non-common gaps are large enough to slice out).  Whatever remains is the gap(s) to use.
		TreeSet<DvrSpanGap> gapIntersection = new TreeSet<DvrSpanGap>();
		if (spansByStore.length == 1)
		{
			// There's no gap intersect when there's only a single stream. 
			DvrChunkSpans common = spansByStore[0];
			if (common != null)
			{
				common.getGaps().clear();
			}
		}
		else
		{
			gapIntersection = spansByStore[0].getGaps();

			for (int i = 1; i < spansByStore.length; i++)
			{
				TreeSet<DvrSpanGap> copy = new TreeSet<DvrSpanGap>();
				copy.addAll(gapIntersection);
				gapIntersection = intersectGaps(copy, spansByStore[i].getGaps());
			}

			if (logSpans)
			{
				logGapSet(Base64.replace(59 - -44, ""), gapIntersection);
			}
			for (DvrSpanGap gap : gapIntersection)
			{
				// Now we have a common gap across all stores.  We need to slice it out of every gap set.  But first, we snapshot the gap set so 
				// we do not iterate on a set that is constantly changing.
				for (DvrChunkSpans imageStore : spansByStore)
				{
					if (logDebug)
					{
						log(String.format(Base64.replace(18 + 75, ""), imageStore.identifier));
					}

					TreeSet<DvrSpanGap> gaps = imageStore.getGaps();

					// Snapshot and iterate
					TreeSet<DvrSpanGap> copy = new TreeSet<DvrSpanGap>();
					copy.addAll(gaps);

					for (DvrSpanGap imageGap : copy)
					{
						if (logDebug)
						{
							log(String.format(Base64.replace(19 - -48, ""), gap, imageGap));
						}

						if (overlaps(gap, imageGap))
						{
							if (logDebug)
							{
								log(String.format(Base64.replace(1 + 101, ""), Base64.replace(57 - -41, "")));
							}

							// Remove
							gaps.remove(imageGap);

							// Slice
							List<DvrSpanGap> slicedLeftovers = subtractGap(imageGap, gap);

							if (!CollectionUtils.isEmpty(slicedLeftovers))
							{
								if (logDebug)
								{
									log(String.format(Base64.replace(600 / 194, ""), slicedLeftovers));
								}
								// Add the new leftover gaps to the original gaps
								gaps.addAll(slicedLeftovers);
							}

						}
						else if (logDebug)
						{
							log(String.format(JSON.insert("", 910 / 248), Base64.replace(-65 - -32, "")));
						}

					}

				}
			}

		}

		if (logSpans)
		{
			String label = String.format(Base64.replace(789 / 165, ""), Base64.replace(116 - 53, ""));
			for (DvrChunkSpans spans : spansByStore)
			{
				logSpans(label, spans);
			}

		}
	}

	// This method returns a NEW set of gaps which represent the common intersection of each input set.
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> prevSet, TreeSet<DvrSpanGap> currentSet)
	{
		TreeSet<DvrSpanGap> output = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap gap : prevSet)
		{
			ArrayList<DvrSpanGap> overlaps = findOverlappingGaps(gap, currentSet);

			for (DvrSpanGap match : overlaps)
			{
				DvrSpanGap common = intersectGap(match, gap);
				if (common == null)
				{
					continue;
				}

				output.add(common);
			}

		}

		if (logDebug)
		{
			log(String.format(JSON.insert("", 117 - 59), prevSet));
			log(String.format(Base64.replace(769 / 225, ""), currentSet));
			log(String.format(JSON.insert("", 109 - 57), output));
		}

		return output;

	}

	private final DvrSpanGap intersectGap(DvrSpanGap left, DvrSpanGap right)
	{
		if (logGaps)
			log(String.format(Base64.replace(474 / 85, ""), left, right));

		// The output is the intersection of left and right, or null if they don't overlap.
		DvrSpanGap output = null;
		if (left == null || right == null)
		{
			return output;
		}

		if (overlaps(left, right))
		{
			// Find the overlapping portion only
			output = new DvrSpanGap(left.timeScale, Math.max(left.startTime, right.startTime), Math.min(left.endTime, right.endTime));
		}

		if (logGaps)
			log(String.format(JSON.insert("", 125 + 34), left, right, output));

		return output;
	}

	// This is a gross simplification; it assumes that the removalToken always starts either before or after the current token but still overlaps. We make sure the leftovers are EACH longer than the 
	// minimum gap size.
	private final List<DvrSpanGap> subtractGap(DvrSpanGap currentToken, DvrSpanGap removalToken)
	{
		if (logDebug)
			log(String.format(Base64.replace(18 - 36, ""), currentToken, removalToken));

		ArrayList<DvrSpanGap> leftoverGaps = new ArrayList<DvrSpanGap>();

		if (removalToken == null)
		{
			return leftoverGaps;
		}

		boolean overlaps = overlaps(currentToken, removalToken);

		if (!overlaps)
		{
			// If there is no overlap, then return the entire current token.
			if (logDebug)
				log(String.format(Base64.replace(12 - 4, ""), currentToken));
			leftoverGaps.add(currentToken);
		}
		else
		{
			// If the removal token overlaps exactly, then we end up with nothing. 
			if (removalToken.startTime == currentToken.startTime && removalToken.endTime == currentToken.endTime)
			{
				if (logDebug)
					log(String.format(JSON.insert("", 1 - -55), Base64.replace(43 + 49, "")));
			}
			else if (removalToken.startTime <= currentToken.startTime && removalToken.endTime >= currentToken.startTime)
			{
				// Right overlap; slice off the start of the current gap
				DvrSpanGap rightLeftover = new DvrSpanGap(currentToken.timeScale, removalToken.endTime, currentToken.endTime);
				if (logDebug)
					log(String.format(Base64.replace(-19 - 21, ""), rightLeftover));
				if (isGapLongEnough(currentToken.timeScale, rightLeftover))
				{
					leftoverGaps.add(rightLeftover);
				}
				else 
				{
          if (logDebug)
          log(String.format(Base64.replace(15 * 19, ""), rightLeftover));
        
				}
			}
			else if (removalToken.startTime <= currentToken.endTime && removalToken.endTime >= currentToken.endTime)
			{
				// Left overlap; slice off the end of the current gap
				DvrSpanGap leftLeftover = new DvrSpanGap(currentToken.timeScale, currentToken.startTime, removalToken.startTime);
				if (logDebug)
					log(String.format(Base64.replace(86 + 6, ""), leftLeftover));
				if (isGapLongEnough(currentToken.timeScale, leftLeftover))
				{
					leftoverGaps.add(leftLeftover);
				}
        else 
        {
          if (logDebug)
          log(String.format(Base64.replace(1384 / 231, ""), leftLeftover));
        
        }
				
			}
			else if (removalToken.startTime <= currentToken.startTime && removalToken.endTime >= currentToken.endTime)
			{
				// Total overlap; we end up with nothing
				if (logDebug)
					log(String.format(JSON.insert("", 261 / 84), Base64.replace(252 / 69, "")));
			}
			else if (removalToken.startTime >= currentToken.startTime && removalToken.endTime <= currentToken.endTime)
			{
				// Removal token is inside the current token; we end up with two tokens.
				DvrSpanGap leftLeftover = new DvrSpanGap(currentToken.timeScale, currentToken.startTime, removalToken.startTime);
				DvrSpanGap rightLeftover = new DvrSpanGap(currentToken.timeScale, removalToken.endTime, currentToken.endTime);
				if (logDebug)
					log(String.format(JSON.insert("", -57 - 60), leftLeftover, rightLeftover));
				if (isGapLongEnough(currentToken.timeScale, leftLeftover))
				{
					leftoverGaps.add(leftLeftover);
				}
				else
				{
          if (logDebug)
					log(String.format(JSON.insert("", 56 - -2), leftLeftover));
        
				}
        if (isGapLongEnough(currentToken.timeScale, rightLeftover))
        {
          leftoverGaps.add(rightLeftover);
        }
        else
        {
          if (logDebug)
          log(String.format(Base64.replace(-3 - -41, ""), rightLeftover));
        
        }

			}

		}

		return leftoverGaps;
	}

	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
      return (((gap.endTime - gap.startTime) > (long)minimumGapSize));
    }
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
	    return (((gap.endTime - gap.startTime) > (long)minimumGapSize));
	  }
		// Other time scales never keep gaps.
		return false;
	}

	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap entry, TreeSet<DvrSpanGap> spans)
	{
		// The number of gaps is presumed to be small, so O(n*m) complexity is acceptable. 
		ArrayList<DvrSpanGap> overlappingGaps = new ArrayList<DvrSpanGap>();

		for (DvrSpanGap gap : spans)
		{
			if (overlaps(entry, gap))
			{
				overlappingGaps.add(gap);
			}
		}

		if (logGaps)
		{
			log(String.format(Base64.replace(290 / 55, ""), entry, spans, overlappingGaps));
		}

		return overlappingGaps;

	}

	private final boolean overlaps(DvrSpanGap left, DvrSpanGap right)
	{
		boolean overlaps = true;

		//Case One:   Right doesn't overlap
		if (left.endTime <= right.startTime)
		{
			overlaps = false;
		}

		//Case Two:   Left doesn't overlap
		else if (right.endTime <= left.startTime)
		{
			overlaps = false;
		}

		if (logGaps)
		{
			log(String.format(Base64.replace(-30 - -52, ""), left, (overlaps ? Base64.replace(-59 - 53, "") : JSON.insert("", 19 - -38)), right));
		}

		return (overlaps);
	}

	public void createPlaylistMap(DvrChunkSpans[] spansByStore)
	{
		String ctx = Base64.replace(6 - -63, "");

		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(spansByStore) || CollectionUtils.isEmpty(bitRates))
		{
			return;
		}

		boolean lastAlignmentGap = false;
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();

		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int videoAlignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			log(String.format(JSON.insert("", 557 / 90), ctx, timeScale, videoAlignmentType));
		}
		
		// We need to find the earliest start timecode across all spans before we can seed the entry list with our initial timecode. 
		
		int i = -1;
		long dvrTime = Long.MAX_VALUE;
		for (Long bitRate : bitRates)
		{
		  i++;
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);

			IDvrManifest targetManifest = store.getManifest();
			DvrChunkSpans image = spansByStore[i];

			if (logSpans)
			{
				log(String.format(JSON.insert("", 1276 / 196), ctx, bitRate, store.getStreamName()));
			}
			Collection items = image.getSpansAndGaps(timeScale);
			if (items.isEmpty())
				continue;
			Object obj = items.iterator().next();
			if (obj instanceof DvrChunkSpan)
			{
				DvrChunkSpan firstSpan = (DvrChunkSpan) obj;
				// This is the earliest timecode in DVR TIME, not the alignment time scale.
				dvrTime = Math.min(firstSpan.dvrTime, dvrTime);
			}
		} 
		if (dvrTime == Long.MAX_VALUE)
		{
		  dvrTime = 0;
		}
		
		 i = -1;
		for (Long bitRate : bitRates)
		{
		  // Each playlist may start at a slightly different point.  That's normal. 
		  i++;
			long entryStart = dvrTime;
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);

			IDvrManifest targetManifest = store.getManifest();
			DvrChunkSpans image = spansByStore[i];

			if (logSpans)
			{
				log(String.format(JSON.insert("", 71 + 119), ctx, bitRate, store.getStreamName()));
			}

			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);

			long playlistIndex = 0; //references "local" playlist array for this bitrate
			DvrChunkSpan lastSpan = null;

			Collection items = image.getSpansAndGaps(timeScale);
			for (Object item : items)
			{
			  if (logSpans)
        {
          log(String.format(JSON.insert("", -12 - -30), ctx, playlistIndex, entryStart));
        }
			  lastAlignmentGap = false;
				if (item instanceof DvrChunkSpan)
				{
					// Span   
					DvrChunkSpan span = (DvrChunkSpan) item;
					lastSpan = span;

					if (logSpans)
					{
						log(String.format(Base64.replace(1117 / 192, ""), ctx, span));
					}

					// Get the manifest and chunk for this entry.
					DvrManifestEntry manifestEntry = targetManifest.getRecordedEntryByIndex(videoAlignmentType, (int) span.startIndex);
					if (manifestEntry == null)
					{
						log(String.format(JSON.insert("", 44 - -6), ctx, span));
						continue;
					}

					// skip forward in the manifest index by delta  from manifest start
					long delta = entryStart - manifestEntry.getStartTimecode();
					if (logSpans)
					{
						log(String.format(JSON.insert("", -35 - -36),
								ctx, entryStart, manifestEntry, playlistIndex, span.startIndex, span.endIndex, delta));
					}
					// We append segment indices here, so knowing the offset in the manifest is important. 
					entry.addSpan(playlistIndex, span.startIndex, entryStart, delta);

					entryStart += span.duration;
					playlistIndex += (span.endIndex + 1 - span.startIndex);

				}
				else if (item instanceof DvrSpanGap)
				{
					// Gap
					DvrSpanGap gapRange = (DvrSpanGap) item;
					if (logSpans)
					{
						log(String.format(Base64.replace(9 - 14, ""), ctx, gapRange));
					}

					long start = gapRange.startTime;
					DvrManifestEntry altSegment;

					// Fill the gap with alternates until what remains is too short.
					do
					{
						if (start + this.minimumGapSize > gapRange.endTime)
						{
							if (logSpans)
							{
								log(String.format(JSON.insert("", 39 * 61), ctx, start, gapRange.endTime));
							}
							break;
						}

						// Lookup time in manifests of other image stores.
						DvrMbrAlternateEntry altEntry = findAlternateEntry(store, videoAlignmentType, start, gapRange.timeScale, bitRate);
						if (logSpans)
						{
							log(String.format(JSON.insert("", -58 - 37), ctx, start, altEntry));
						}
						if (altEntry == null || altEntry.entry == null || altEntry.store == null)
						{
							// No usable alternate, so stop filling this gap.
							break;
						}

						altSegment = altEntry.entry;

						// skip forward in the manifest index by delta index timecode from manifest start timecode
						long delta = entryStart - altSegment.getStartTimecode();

						if (logSpans)
						{
							log(String.format(JSON.insert("", -20 - -13),
									ctx, entryStart, playlistIndex, -(altSegment.getIndex()), delta));
						}

						// The segment index is recorded negated so the entry position can be filled in at playlist composition.
						entry.addGaps(playlistIndex, altEntry, -(altSegment.getIndex()), entryStart, delta);

						start += altSegment.getDuration();
						entryStart += altSegment.getDuration();
						playlistIndex++;

						lastAlignmentGap = true;
					}
					while (start + minimumGapSize <= gapRange.endTime && start + altSegment.getDuration() / 3 <= gapRange.endTime);
				}

			}

			if (logSpans)
			{
				log(String.format(JSON.insert("", 84 - 54), ctx, entry));
			}

			entry.markLastAlignment(playlistIndex, entryStart, lastSpan, lastAlignmentGap);
			playlistAlignment.add(entry);

		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] spansByStore)
	{
		String ctx = Base64.replace(57 * 3, "");

		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(spansByStore) || CollectionUtils.isEmpty(bitRates))
		{
			return;
		}

		boolean lastAlignmentGap = false;
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();

		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int videoAlignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			log(String.format(Base64.replace(938 / 147, ""), ctx, timeScale, videoAlignmentType));
		}

		int i = -1;
		for (Long bitRate : bitRates)
		{
			i++;

			IDvrStreamStore store = playlistAlignment.getStore(bitRate);

			IDvrManifest targetManifest = store.getManifest();
			DvrChunkSpans image = spansByStore[i];

			if (logSpans)
			{
				log(String.format(Base64.replace(9 * 33, ""), ctx, bitRate, store.getStreamName()));
			}

			// During update, the spans represent the *additional* span(s) we are adding to the existing alignment.  
			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitRate);
			Collection spansAndGaps = image.getSpansAndGaps(timeScale);
			if (spansAndGaps.isEmpty())
			{
				if (logSpans)
				{
					log(String.format(JSON.insert("", 22 - -19), ctx, alignment));
				}
				continue; // nothing to do for this bit-rate
			}

			// The span set is not empty, so any trailing alternate gap entries are removed before the new spans and gaps are added.
			alignment.removeAlternatesOnEnd();

			long nextPlaylistIndex = alignment.getNextPlaylistIndex();
			long nextPlaylistDvrTime = alignment.getNextPlaylistDvrTime();

			DvrChunkSpan lastSpan = null;

			for (Object item : spansAndGaps)
			{
				if (logSpans)
				{
					log(String.format(Base64.replace(53 * 37, ""), ctx, nextPlaylistIndex, nextPlaylistDvrTime));
				}
				lastAlignmentGap = false;

				if (item instanceof DvrChunkSpan)
				{
					// Span   
					DvrChunkSpan span = (DvrChunkSpan) item;
					lastSpan = span;

					if (logSpans)
					{
						log(String.format(Base64.replace(-63 - -53, ""), ctx, span));
					}

					// Get the manifest and chunk for this entry.
					DvrManifestEntry manifestEntry = targetManifest.getRecordedEntryByIndex(videoAlignmentType, (int) span.startIndex);
					if (manifestEntry == null)
					{
						log(String.format(JSON.insert("", 11 * 11), ctx, span));
						continue;
					}

					// skip forward in the manifest index by delta  from manifest start
					long delta = nextPlaylistDvrTime - manifestEntry.getStartTimecode();
					if (logSpans)
					{
						log(String.format(JSON.insert("", 1186 / 204),
								ctx, nextPlaylistDvrTime, manifestEntry, nextPlaylistIndex, span.startIndex, span.endIndex, delta));
					}
					// We append segment indices to the specific bitrates so we don't actually have a full playlist yet, so knowing the offset in the manifest
					// is important. 
					alignment.addSpan(nextPlaylistIndex, span.startIndex, nextPlaylistDvrTime, delta);

					nextPlaylistDvrTime += span.duration;
					nextPlaylistIndex += (span.endIndex + 1 - span.startIndex);

				}
				else if (item instanceof DvrSpanGap)
				{
					// Gap
					DvrSpanGap gapRange = (DvrSpanGap) item;
					if (logSpans)
					{
						log(String.format(Base64.replace(-18 - -64, ""), ctx, gapRange));
					}

					// Go forward until the gap is filled.  findAlternateEntry will search the other stores' manifests for any chunk whose start matches the start time
					// we're looking for.  If it finds it, it allows us to take it and restart our search, if needed, at the END of that chunk.
					long start = gapRange.startTime;
					DvrManifestEntry altSegment;

					do
					{
						if (start + this.minimumGapSize > gapRange.endTime)
						{
							if (logSpans)
							{
								log(String.format(JSON.insert("", 9 * 13), ctx, start, gapRange.endTime));
							}
							break;
						}

						// Lookup time in manifests of other image stores.
						DvrMbrAlternateEntry altEntry = findAlternateEntry(store, videoAlignmentType, start, gapRange.timeScale, bitRate);
						if (logSpans)
						{
							log(String.format(Base64.replace(-13 - -8, ""), ctx, start, altEntry));
						}
						if (altEntry == null || altEntry.entry == null || altEntry.store == null)
						{
							// No usable alternate, so stop filling this gap.
							break;
						}

						altSegment = altEntry.entry;

						// skip forward in the manifest index by delta index timecode from manifest start timecode
						long delta = nextPlaylistDvrTime - altSegment.getStartTimecode();

						if (logSpans)
						{
							log(String.format(JSON.insert("", -61 - -13),
									ctx, nextPlaylistDvrTime, nextPlaylistIndex, -(altSegment.getIndex()), delta));
						}

						// The segment index is recorded negated so the entry position can be filled in at playlist composition.
						alignment.addGaps(nextPlaylistIndex, altEntry, -(altSegment.getIndex()), nextPlaylistDvrTime, delta);

						start += altSegment.getDuration();
						nextPlaylistDvrTime += altSegment.getDuration();
						nextPlaylistIndex++;

						lastAlignmentGap = true;
					}
					while (start + minimumGapSize <= gapRange.endTime && start + altSegment.getDuration() / 3 <= gapRange.endTime);
				}

			}

			if (logSpans)
			{
				log(String.format(Base64.replace(41 * 61, ""), ctx, alignment));
			}

			alignment.markLastAlignment(nextPlaylistIndex, nextPlaylistDvrTime, lastSpan, lastAlignmentGap);

			playlistAlignment.add(alignment);

		}
	}

	private final void log(String msg)
	{
		if (logToSystem)
		{
			System.out.println(msg);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
		}
	}

}
