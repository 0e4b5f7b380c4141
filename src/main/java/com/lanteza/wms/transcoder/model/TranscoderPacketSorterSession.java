/*
 * Background thread that reorders packets from transcoder workers by timecode. Workers add packets
 * and report submit timecodes under the object lock. Every flush interval the thread sorts what is
 * pending and releases, in order, each packet whose timecode is at least bufferSize behind the
 * highest submit timecode seen. Shutdown or an interrupt makes it release everything left and end.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TranscoderPacketSorterSession extends Thread
{
	private TranscoderSession transcodingSession = null;
	private String sorterName = null;
	/**
	 * How far, in timecode units, a packet's timecode must fall behind the newest submit timecode
	 * before the packet is released.
	 */
	private int bufferSize = 750;
	/**
	 * Milliseconds the thread waits between flushes.
	 */
	private int flushInterval = 75;
	private boolean running = true;
	/**
	 * Stays -1 until a submit timecode arrives. With the default buffer the release point is then
	 * -751, so packets with timecodes of 0 or more stay pending until then or until shutdown.
	 */
	private long lastSubmitTimecode = -1;
	private List<TranscoderPacketSorterHolder> pending = new ArrayList<TranscoderPacketSorterHolder>();

	public TranscoderPacketSorterSession(TranscoderSession transcodingSession)
	{
		this.transcodingSession = transcodingSession;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	/**
	 * Audio, video and data submits all feed the same high-water mark.
	 */
	public void addAudioSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	private final synchronized void addSubmitTimecode(long timecode)
	{
		// Only moves forward, so a late lower timecode never pulls the release point back.
		if (timecode > lastSubmitTimecode)
			lastSubmitTimecode = timecode;
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	/**
	 * Synchronized because workers add packets while the sorter thread sorts and removes them.
	 */
	private final synchronized void addPacket(TranscoderPacketSorterHolder holder)
	{
		pending.add(holder);
	}

	public synchronized void shutdown()
	{
		running = false;
		// Wakes the waiting thread so the final flush happens at once instead of after the rest of
		// the interval.
		notifyAll();
	}

	public void run()
	{
		while (true)
		{
			boolean flushAll = false;
			synchronized (this)
			{
				// Once shut down, the thread does not wait and goes straight to the final flush.
				if (running)
				{
					try
					{
						wait(flushInterval);
					}
					catch (InterruptedException e)
					{
						// An interrupt is treated the same as shutdown.
						running = false;
					}
				}
				flushAll = !running;
			}
			// Called outside the lock; flush locks only to pick the packets that are due, so slow
			// senders do not block workers that add packets.
			flush(flushAll);
			if (flushAll)
				break;
		}
	}

	protected void flush(boolean flushAll)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized (this)
		{
			// Collections.sort is stable, so packets with equal timecodes keep their arrival
			// order.
			Collections.sort(pending, new Comparator<TranscoderPacketSorterHolder>()
			{
				public int compare(TranscoderPacketSorterHolder a, TranscoderPacketSorterHolder b)
				{
					return Long.compare(a.packetTimecode, b.packetTimecode);
				}
			});
			// Example: newest submit timecode 10000 with bufferSize 750 gives 9250, so pending
			// packets at 9000 and 9250 go out and 9300 waits.
			long releaseTimecode = lastSubmitTimecode - bufferSize;
			// Stops at the first packet that is not due; because the list is sorted, none after it
			// are due either.
			while (pending.size() > 0 && (flushAll || pending.get(0).packetTimecode <= releaseTimecode))
				ready.add(pending.remove(0));
		}
		for (TranscoderPacketSorterHolder holder : ready)
		{
			try
			{
				// Packet type 8 goes to addAudio, 9 to addVideo and any other type to addData.
				switch (holder.packetType)
				{
					case 8:
						holder.sender.addAudio(holder);
						break;
					case 9:
						holder.sender.addVideo(holder);
						break;
					default:
						holder.sender.addData(holder);
						break;
				}
			}
			catch (Exception e)
			{
				// A failing send is logged and that packet is dropped, while the remaining packets
				// are still delivered.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.flush[" + sorterName + "]: " + e.toString());
			}
		}
	}
}
