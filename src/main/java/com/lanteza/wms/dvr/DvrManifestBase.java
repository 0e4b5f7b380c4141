/*
 * Keeps one DvrChannelManifest per entry type in a sorted map, with the time map stored under type
 * 998, and routes every lookup to the channel for the requested type. New entries, whether added
 * directly, imported from another manifest or rebuilt by deserialize, go into their channel and
 * push up a per-key next-index counter. Purging is two calls: getEntriesToPurge builds a range
 * group for a time, and purgeEntries removes those ranges and returns what was removed. Subclasses
 * supply persistence and refresh through the empty persistEntries and onRefresh hooks. Methods
 * that change or read the channel map together are synchronized on this instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Keys are entry types: 0, 8, 9, 18 and 999 are filled by the constructor, and 998 is the time
	 * map. TreeMap iteration keeps serialize and purge output in ascending type order.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected final DvrTimeMap timeMap = new DvrTimeMap();
	/**
	 * Next free entry index per counter key. Types 8, 9 and 18 share key 9 (see getIndexChannel),
	 * and other types use their own key.
	 */
	protected final Map<Integer, Integer> nextIndexes = new TreeMap<Integer, Integer>();
	protected boolean refreshDisabled = false;

	public DvrManifestBase()
	{
		// Only these types, plus 998, get a channel. Entries of any other type are logged and
		// skipped by addEntries and ignored by deserialize.
		int[] types = { 0, 8, 9, 18, 999 };
		for (int type : types)
		{
			channels.put(type, new DvrChannelManifest(type, false, 10, 2));
		}
		// The time map is also a channel, so it is serialized, purged and indexed like the others.
		channels.put(998, timeMap);
	}

	protected void setContextStr(String contextStr)
	{
		for (DvrChannelManifest channel : channels.values())
		{
			channel.setContextStr(contextStr);
		}
	}

	public void initialize()
	{
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	/**
	 * Does nothing while refresh is disabled. Otherwise it runs the onRefresh hook, which does
	 * nothing in this class.
	 */
	public void refreshManifest()
	{
		if (!refreshDisabled)
		{
			onRefresh();
		}
	}

	protected void onRefresh()
	{
	}

	protected void persistEntries(List<DvrManifestEntry> entries)
	{
	}

	/**
	 * Null or empty lists are ignored. The entries reach the channels before the persist hook sees
	 * them.
	 */
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
		{
			return;
		}
		addEntries(entries);
		persistEntries(entries);
	}

	/**
	 * A new counter value is set only when an entry's index is at or above the current value. For
	 * example, with the shared key at 5, a video entry with index 7 raises it to 8. An audio entry
	 * with index 5 that arrives later leaves it at 8.
	 */
	protected synchronized void addEntries(List<DvrManifestEntry> entries)
	{
		for (DvrManifestEntry entry : entries)
		{
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addEntries: unknown entry type: " + entry);
				continue;
			}
			channel.addToManifest(entry);
			// Audio, video and data entries share a single index sequence, keyed as 9.
			int channelKey = getIndexChannel(entry.getType());
			Integer next = nextIndexes.get(channelKey);
			if (next == null || next.intValue() <= entry.getIndex())
			{
				nextIndexes.put(channelKey, entry.getIndex() + 1);
			}
		}
	}

	/**
	 * Maps types 8, 9 and 18 to 9, and returns every other type unchanged.
	 */
	private static int getIndexChannel(int type)
	{
		return (type == 8 || type == 9 || type == 18) ? 9 : type;
	}

	/**
	 * Pulls the other manifest's recorded entries only for the types this manifest has channels
	 * for. It then adds them under the same lock as addEntries and persists them only when asked.
	 */
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
		{
			return;
		}
		// The list is built without holding this manifest's lock. Only the addEntries call is
		// synchronized.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (Integer type : channels.keySet())
		{
			entries.addAll(manifest.getRecordedEntries(type));
		}
		if (entries.isEmpty())
		{
			return;
		}
		addEntries(entries);
		if (persist)
		{
			persistEntries(entries);
		}
	}

	/**
	 * Ranges whose type has no channel are skipped. A null group gives an empty list, never null.
	 */
	public synchronized List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (group == null)
		{
			return removed;
		}
		for (DvrManifestEntryRange range : group.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null)
			{
				removed.addAll(channel.remove(range));
			}
		}
		return removed;
	}

	/**
	 * Asks each channel, including the time map, for its range ending before validStartTime + 1,
	 * so an entry ending exactly at validStartTime is included. Empty ranges are left out of the
	 * group.
	 */
	public synchronized DvrManifestEntryRangeGroup getEntriesToPurge(long validStartTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : channels.values())
		{
			int type = channel.getType();
			// Types 998 and 999 go through the overload that takes an extra true argument. All
			// other types use the two-argument form.
			boolean keepLast = (type == 998 || type == 999);
			DvrManifestEntryRange range = keepLast ? channel.getLiveRangeEndingBeforeTime(validStartTime + 1, true) : channel.getLiveRangeEndingBeforeTime(validStartTime + 1);
			if (!range.isEmpty())
			{
				group.addRange(range);
			}
		}
		return group;
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	/**
	 * Returns 0 when no entry has been seen for the key. It is synchronized so it sees the values
	 * written by addEntries and deserialize.
	 */
	private final synchronized int getNextIndex(int type)
	{
		Integer next = nextIndexes.get(type);
		return next == null ? 0 : next.intValue();
	}

	/**
	 * Because of the shared key, this covers audio and data entries as well as video.
	 */
	public int getNextChunkIndex()
	{
		return getNextIndex(9);
	}

	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	/**
	 * The channels for 999 and 0 always exist because the constructor creates them, so these casts
	 * are the only assumption about what the channel returns.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		return (DvrManifestCodecEntry) channels.get(999).getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		return (DvrManifestOnMetadataEntry) channels.get(0).getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	/**
	 * When the type has no channel, the time passed in comes back unchanged. The expand methods
	 * below do the same.
	 */
	public long getClosestStartTime(int type, long nearTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? nearTimecode : channel.getClosestStartTime(nearTimecode);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getRecordedDuration();
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(startTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? Collections.<DvrManifestEntry> emptyList() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? Collections.<DvrManifestEntry> emptyList() : channel.getRecordedEntries(startTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? Collections.<DvrManifestEntry> emptyList() : channel.getRecordedEntries(startTimecode, endTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? Collections.<DvrManifestEntry> emptyList() : channel.getRecordedEntriesWithLimit(startTimecode, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? Collections.<DvrManifestEntry> emptyList() : channel.getLiveEntries(startTimecode);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int limit)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? Collections.<DvrManifestEntry> emptyList() : channel.getLiveEntriesWithLimit(startTimecode, limit);
	}

	public int getNumberLiveEntries(int type, long priorTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(priorTimecode);
	}

	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTimecode, endTimecode);
	}

	/**
	 * Layout: an int channel count, then for each channel in ascending type order an int type, an
	 * int byte length and that many bytes. If an exception is thrown, it is logged and whatever
	 * bytes were written so far are returned.
	 */
	public synchronized byte[] serialize(boolean nodeStateOnly)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] channelBytes = channel.serialize(nodeStateOnly);
				dos.writeInt(channel.getType());
				dos.writeInt(channelBytes.length);
				dos.write(channelBytes);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString(), e);
		}
		return baos.toByteArray();
	}

	/**
	 * Reads the layout written by serialize. ByteBuffer's default big-endian order matches
	 * DataOutputStream. Truncated input raises BufferUnderflowException.
	 */
	public synchronized void deserialize(byte[] rawBytes)
	{
		ByteBuffer bbuf = ByteBuffer.wrap(rawBytes);
		int count = bbuf.getInt();
		for (int i = 0; i < count; i++)
		{
			int type = bbuf.getInt();
			// The channel's bytes are consumed before the type check, so a block for an unknown
			// type is skipped and the reader stays aligned with the next block.
			byte[] channelBytes = new byte[bbuf.getInt()];
			bbuf.get(channelBytes);
			DvrChannelManifest channel = channels.get(type);
			if (channel == null)
			{
				continue;
			}
			channel.deserialize(channelBytes);
			// Raises each counter from the loaded entries with the same rule as addEntries, so the
			// next index is one past the highest loaded index.
			for (DvrManifestEntry entry : channel.getRecordedEntries())
			{
				int channelKey = getIndexChannel(type);
				Integer next = nextIndexes.get(channelKey);
				if (next == null || next.intValue() <= entry.getIndex())
				{
					nextIndexes.put(channelKey, entry.getIndex() + 1);
				}
			}
		}
	}
}
