/*
 * Keeps one track's live fragments ordered by start timecode and answers lookups over them.
 * addFragment stores a fragment and adopts any media info it carries, and trim drops old
 * fragments. The remaining methods report spans, timing lists and a fragment's packet data. Every
 * map access holds the lock that getLock hands out, so a caller can hold it across several calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// the fragments of one track of a live stream by start timecode (100ns units)
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	/**
	 * Keys are start timecodes; adding a fragment with an existing key replaces the earlier one.
	 */
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	/**
	 * The latest non-null media info from any added fragment; the getters read these fields
	 * without the lock.
	 */
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private String contextStr = "";
	/**
	 * Multiplied by 10000 in trim, so 50000 becomes a window of 500,000,000 timecode units, which
	 * is 50 seconds at 100 ns.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestTargetDuration = 24000;
	private int smoothManifestMinFragmentCount = 4;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			fragments.put(Long.valueOf(startTimecode), fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	// removes the fragments that start before the buffer window ending at timecode, keeping the minimum count
	public void trim(long timecode)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;
			// A negative timecode anchors the window at the last fragment's start. With a last
			// start of 600,000,000 and a target of 50000, minTimecode is 100,000,000; fragments
			// starting earlier are dropped oldest first while more than four remain.
			if (timecode < 0)
				timecode = fragments.lastKey().longValue();
			long minTimecode = timecode - (smoothBufferTargetDuration * 10000L);
			// Keys are sorted, so once the oldest start is inside the window all later starts are
			// too.
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.firstKey().longValue() < minTimecode)
				fragments.pollFirstEntry();
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			// -1 signals an empty track.
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Uses the stop of the fragment with the latest start.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	// {first start, last stop, span of the last minCount fragments}
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			List<Long> starts = new ArrayList<Long>(fragments.keySet());
			// Start of the span: with six fragments and minCount 4, it is the third start (index
			// 2). A minCount above the count uses the first start.
			long minSpanStart = starts.get(Math.max(0, starts.size() - minCount)).longValue();
			return new long[] {fragments.firstKey().longValue(), stop, stop - minSpanStart};
		}
	}

	// {start, stop} of the fragments inside [minUsed, maxUsed] (all of them when minUsed < 0), at least the last minCount
	public List<long[]> getTimeInfo(long minUsedDuration, long maxUsedDuration, int minCount)
	{
		synchronized (lock)
		{
			List<long[]> all = new ArrayList<long[]>();
			for (SmoothStreamingFragment fragment : fragments.values())
				all.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
			// A negative minUsedDuration skips both the filter and the minCount fallback.
			if (minUsedDuration < 0)
				return all;
			List<long[]> result = new ArrayList<long[]>();
			for (long[] startStop : all)
			{
				// Both bounds are inclusive and are compared with start timecodes only.
				if (startStop[0] >= minUsedDuration && startStop[0] <= maxUsedDuration)
					result.add(startStop);
			}
			// Too few matches are replaced, not topped up, by the last minCount fragments of the
			// track. One match with minCount 4 over ten fragments returns fragments seven to ten.
			if (result.size() < minCount)
				return new ArrayList<long[]>(all.subList(Math.max(0, all.size() - minCount), all.size()));
			return result;
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean useDuration)
	{
		synchronized (lock)
		{
			// An exact start match wins. With useDuration, a timecode inside a fragment also finds
			// it: 25 with fragments [20, 30) and [30, 40) returns the first one.
			SmoothStreamingFragment fragment = fragments.get(Long.valueOf(timecode));
			if (fragment == null && useDuration)
			{
				Map.Entry<Long, SmoothStreamingFragment> entry = fragments.floorEntry(Long.valueOf(timecode));
				if (entry != null && timecode < entry.getValue().getStopTimecode())
					fragment = entry.getValue();
			}
			// Returns the fragment's own list, so changes made by the caller show in the stored
			// fragment.
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean useDuration, int streamNumber)
	{
		return getFragmentBytes(timecode, useDuration);
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
