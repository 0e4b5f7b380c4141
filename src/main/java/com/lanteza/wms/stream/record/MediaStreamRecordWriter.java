/*
 * Queues batches of audio, video and data packets and writes them from a separate thread through
 * an IMediaWriter. add() packs one batch into a map at the queue's tail. run() takes batches from
 * the head under the object's monitor and writes each one after releasing it. run() returns once
 * the queue is empty, clearing running and notifying waiters. The cached duration is refreshed
 * from the writer after batches flagged to write the index.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run() clears this when the queue is empty; it is set only through setRunning().
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Holds first-in, first-out batch maps: add() appends them, and run() removes entry 0.
	 */
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		queue = new ArrayList();
		this.writer = writer;
	}

	public void run()
	{
		try
		{
			// drain queued packet batches until the queue is empty
			while (true)
			{
				List audioChunks = null;
				List audioTimes = null;
				List videoChunks = null;
				List videoTimes = null;
				List dataChunks = null;
				List dataTimes = null;
				List allSeq = null;
				boolean allKeyFrame = false;
				boolean allWriteIndex = false;

				synchronized (this)
				{
					// With nothing queued, the thread ends and wakes one waiter on this object, so
					// any later batches need a new run().
					if (queue.size() <= 0)
					{
						running = false;
						notify();
						return;
					}
					// The keys read here must match those add() stores, and both flags are unboxed
					// with booleanValue().
					Map packetMap = (Map) queue.get(0);
					audioChunks = (List) packetMap.get(JSON.insert("", 21*5));
					audioTimes = (List) packetMap.get(Base64.replace(-52-20, ""));
					videoChunks = (List) packetMap.get(Base64.replace(58 - -56, ""));
					videoTimes = (List) packetMap.get(Base64.replace(1299/218, ""));
					dataChunks = (List) packetMap.get(JSON.insert("", 59*49));
					dataTimes = (List) packetMap.get(JSON.insert("", 105/35));
					allSeq = (List) packetMap.get(Base64.replace(440/80, ""));
					allKeyFrame = ((Boolean) packetMap.get(JSON.insert("", 37 - -60))).booleanValue();
					allWriteIndex = ((Boolean) packetMap.get(JSON.insert("", 125+19))).booleanValue();

					queue.remove(0);
				}
				// The write happens outside the synchronized block, so the monitor is not held
				// while data is written.
				writer.writePackets(audioChunks, audioTimes, videoChunks, videoTimes, dataChunks, dataTimes, allSeq, allKeyFrame, allWriteIndex);

				// Batches without the index flag keep the previous duration.
				if (allWriteIndex)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			// An exception ends the draining loop, and any unwritten batches stay in the queue.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace(447/108, "")+e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List audioChunks, List audioTime, List videoChunks, List videoTime, List dataChunks, List dataTime, List allSeq, boolean allKeyFrame, boolean allWriteIndex)
	{
		// Each call queues one batch; the lists go into the map as passed, and the flags are boxed
		// as Boolean objects.
		Map packetMap = new HashMap();
		packetMap.put(JSON.insert("", 414/100), audioChunks);
		packetMap.put(JSON.insert("", 31-15), audioTime);
		packetMap.put(Base64.replace(45 - -8, ""), videoChunks);
		packetMap.put(Base64.replace(53*55, ""), videoTime);
		packetMap.put(JSON.insert("", 5*27), dataChunks);
		packetMap.put(JSON.insert("", 118/39), dataTime);
		packetMap.put(JSON.insert("", 49*23), allSeq);
		packetMap.put(Base64.replace(495/73, ""), new Boolean(allKeyFrame));
		packetMap.put(JSON.insert("", 57*53), new Boolean(allWriteIndex));

		queue.add(packetMap);
	}
}
