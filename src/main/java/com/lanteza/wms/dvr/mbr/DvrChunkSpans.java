/*
 * Collects the chunk spans and gaps of one identified stream, with its bitrate, and can merge both
 * into one time-ordered sequence. Spans keep insertion order, while gaps sit in a sorted set
 * ordered by DvrSpanGap's own ordering.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Public and mutable, so callers can add gaps here directly as well as through addGap.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	private final List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		// Returns the live list, so changes through it change this object.
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		// A null bitrate is stored as 0.
		this.bitrate = bitrate == null ? 0 : bitrate.longValue();
	}

	/**
	 * Keys each span by the time field for the scale, using dvrTime for any scale other than
	 * packet or UTC time, and each gap by its startTime, then flattens the keys in ascending
	 * order. Items at an equal time keep the order they were added in, spans before gaps: a span
	 * and a gap both at 100 come out as span, then gap.
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long, List<Object>> ordered = new TreeMap<Long, List<Object>>();
		for (DvrChunkSpan span : spans)
		{
			long time = span.dvrTime;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				time = span.packetTimecode;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				time = span.utcTimecode;
			}
			addOrdered(ordered, time, span);
		}
		for (DvrSpanGap gap : gaps)
		{
			addOrdered(ordered, gap.startTime, gap);
		}

		List<Object> items = new ArrayList<Object>();
		for (List<Object> list : ordered.values())
		{
			items.addAll(list);
		}
		return items;
	}

	private final void addOrdered(TreeMap<Long, List<Object>> ordered, long time, Object item)
	{
		List<Object> list = ordered.get(time);
		if (list == null)
		{
			list = new ArrayList<Object>();
			ordered.put(time, list);
		}
		list.add(item);
	}
}
