/*
 * Forwards a destination's pass-through data packets and onMetadata packets, in arrival order, to
 * that destination's output. The add methods queue a holder under the shared session lock and call
 * runIfNeeded. run takes holders off the queue one at a time and sends each outside the lock. A
 * data packet goes to the session's packet sorter when one exists, and otherwise straight to the
 * destination's publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	/**
	 * FIFO of pending holders. It is guarded by the session-wide lock that init takes from the
	 * session data, so every access sits inside synchronized (this.lock).
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Starts as true. init overwrites it with the destination's setting.
	 */
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	/**
	 * Must be called before any add or run call. It resolves the session destination, the
	 * sort-adder worker and the lock by destination name, so the destination has to be registered
	 * with the session first.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.sortAdderWorker = this.transcodingSession.getSortAdderWorker(destinationName);
		this.lock = sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket metaDataPacket, long packetTime, boolean isSetDataFrame)
	{
		synchronized (this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(metaDataPacket, packetTime, isSetDataFrame));
			this.runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket metaDataPacket)
	{
		synchronized (this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(metaDataPacket));
			this.runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket pkt)
	{
		// onMetadata packets are dropped here. They only enter the queue through the two metadata
		// methods, which carry the packet time and the setDataFrame flag.
		if(!FLVUtils.isOnMetadataPacket(pkt))
		{
			synchronized (this.lock)
			{
				this.frameQueue.add(new TranscoderEncodeFrameHolder(pkt));
				this.runIfNeeded();
			}
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (!active)
				return false;
			return (this.frameQueue.size() > 0);
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * Returns false only when the session destination throws. The error is logged and the worker
	 * keeps going.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket metaDataPacket, long packetTime, boolean isSetDataFrame)
	{
		boolean passed = true;
		try
		{
			this.sessionDestination.updateOnMetadata(metaDataPacket, packetTime, isSetDataFrame);
		}
		catch (Exception e)
		{
			passed = false;

			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(905 / 144, "") + this.destinationName + JSON.insert("", -66 - 41) + e.toString());
			e.printStackTrace();
		}
		return passed;
	}

	public boolean sendPassThroughPacket(AMFPacket pkt)
	{
		boolean passed = true;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if(packetSorter != null)
			{
		        // 18 is the data packet type, the same value the sort adder's switch routes to
		        // addData. The whole payload becomes one fragment, from offset 0 to getSize().
		        TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 18, pkt.getAbsTimecode());
		        sorterHolder.addFragment(pkt.getData(), 0, pkt.getSize());
		        packetSorter.addDataPacket(this.destinationName, sorterHolder);				
			}
			else
			{
				// Without a sorter, the packet is written directly under the destination lock. If
				// there is no publisher yet, the packet is discarded and the method still returns
				// true.
				synchronized (this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(pkt.getData(), 0, pkt.getSize(), pkt.getAbsTimecode());
				}				
			}
		}
		catch (Exception e)
		{
			passed = false;
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(40 - -34, "") + this.destinationName + Base64.replace(29 * 53, "") + e.toString());
			e.printStackTrace();
		}
		
		return passed;
	}

	public void run()
	{
		int frameCount = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				synchronized (this.lock)
				{
					// A pass ends when the worker is inactive, the queue is empty, or more than
					// maxCycleCount items have been taken. With maxCycleCount 5, up to 6 items are
					// sent. isRunning is cleared and runIfNeeded is called while still holding the
					// lock, so items queued during this pass are not left waiting.
					if (!this.active || frameCount > this.maxCycleCount || this.frameQueue.size() <= 0)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
					// The holder is removed under the lock, and sending happens after the lock is
					// released, so producers are not blocked while the destination is written.
					frameHolder = this.frameQueue.remove(0);
					frameCount++;
				}

				// A holder may carry a data packet, an onMetadata packet, or both. Each one
				// present is sent.
				if (frameHolder.packet != null)
					this.sendPassThroughPacket(frameHolder.packet);
				if (frameHolder.onMetadataPacket != null)
					this.sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
				// Runs after every item, whatever kind of packet it carried.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// A failure on one item is logged, and the loop moves on to the next queued item.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 88 + 8) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the passThrough
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}

}
