/*
 * Keeps repeater items in arrival order and numbers each with a rising sequence, so readers can
 * fetch only the items they have not seen; trim removes old fragments by time. The lock comes from
 * the caller, so it can be shared with other structures.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	/**
	 * Starts at -1 so the first item gets 0, and asking for items after -1 returns all of them.
	 */
	private long lastSequence = -1;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized (lock)
		{
			lastSequence++;
			item.setSequence(lastSequence);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return lastSequence;
		}
	}

	// adds the items after the given sequence number
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long repeaterSeq)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() > repeaterSeq)
					repeaterItems.add(item);
			}
		}
	}

	// drops whole fragments (from a fragment start on) older than the target duration before lastTimecode, keeping minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long lastTimecode)
	{
		if (lastTimecode < 0)
			return;
		synchronized (lock)
		{
			long minTimecode = lastTimecode - (targetDuration * 10000L);
			int fragmentCount = 0;
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() == 1)
					fragmentCount++;
			}
			while (fragmentCount > minFragmentCount && items.size() > 0)
			{
				SmoothStreamingRepeaterHolder first = items.get(0);
				// Trimming ends at a fragment start inside the window. With lastTimecode
				// 300,000,000 and targetDuration 24000, minTimecode is 60,000,000, so a first
				// fragment starting at 50,000,000 is dropped along with its following items.
				if (first.getRepeaterType() == 1 && first.getStartTime() >= minTimecode)
					break;
				int next = 1;
				while (next < items.size() && items.get(next).getRepeaterType() != 1)
					next++;
				// With no later fragment start, the trailing items are kept.
				if (next >= items.size())
					break;
				items.subList(0, next).clear();
				// Leading items that are not fragment starts are dropped without lowering the
				// count.
				if (first.getRepeaterType() == 1)
					fragmentCount--;
			}
		}
	}
}
