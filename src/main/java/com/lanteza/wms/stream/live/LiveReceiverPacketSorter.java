/*
 * Buffers incoming audio, video and data packets in one list and releases each one after it has
 * waited sortWindow. Every released batch comes back ordered by absolute timecode.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LiveReceiverPacketSorter
{
	class SortEntry
	{
		AMFPacket packet = null;
		long addTime = 0;
		long order = 0;

		SortEntry(AMFPacket packet, long addTime, long order)
		{
			this.packet = packet;
			this.addTime = addTime;
			this.order = order;
		}
	}

	private List<SortEntry> entries = new ArrayList<SortEntry>();
	/**
	 * Insertion counter stamped on each entry, so packets with equal timecodes keep their arrival
	 * order.
	 */
	private long orderCount = 0;

	private static final Comparator<SortEntry> TIMECODE_ORDER = new Comparator<SortEntry>()
	{
		public int compare(SortEntry a, SortEntry b)
		{
			long ta = a.packet.getAbsTimecode();
			long tb = b.packet.getAbsTimecode();
			if (ta != tb)
				return ta < tb ? -1 : 1;
			return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
		}
	};

	/**
	 * Synchronized together with getPackets, so the list and the counter change under one lock.
	 */
	public synchronized void addPacket(AMFPacket packet, long addTime)
	{
		entries.add(new SortEntry(packet, addTime, orderCount++));
	}

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public synchronized List getPackets(long currentTime, int sortWindow)
	{
		List<SortEntry> ready = new ArrayList<SortEntry>();
		Iterator<SortEntry> iter = entries.iterator();
		while (iter.hasNext())
		{
			SortEntry entry = iter.next();
			// A packet added at 1000 with a window of 200 is still held at currentTime 1150 and is
			// released at 1200.
			if (entry.addTime + sortWindow <= currentTime)
			{
				ready.add(entry);
				iter.remove();
			}
		}

		// The sort covers only this batch, so an entry still held may have an earlier timecode
		// than one already returned.
		Collections.sort(ready, TIMECODE_ORDER);

		List packets = new ArrayList();
		for (SortEntry entry : ready)
			packets.add(entry.packet);
		return packets;
	}
}
