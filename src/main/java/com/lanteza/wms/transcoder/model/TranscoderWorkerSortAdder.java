/*
 * Writes packets that the transcoder's packet sorter releases for one destination to that
 * destination's publisher. addSorterPacket queues a holder under the session lock. run drains the
 * queue and dispatches each holder by packet type to addAudio, addVideo or addData. Each of these
 * streams the holder's fragments to the publisher under the destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Pending sorter holders in arrival order. Guarded by the session-wide lock set in init.
	 */
	List<TranscoderPacketSorterHolder> holderQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * Takes the session lock and the session destination by name. It must run before holders are
	 * added or sent.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destination.getName();
		sessionData = transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.lock = sessionData.getLock();
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if(!active)
				return false;
			// Returns false while the worker is inactive, even when holders are queued.
			return (holderQueue.size() > 0);
		}
	}
	
	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		// Only enqueues. Unlike the data encoder's add methods, it does not call runIfNeeded.
		synchronized(this.lock)
		{
			this.holderQueue.add(holder);
		}
	}
	
	@Override
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		// Becomes true once the destination lock section finishes without an exception, even when
		// no publisher exists and nothing is written. It stays false only when something throws.
		boolean wroteData = false;

		try
		{
			synchronized (this.sessionDestination.getLock())
			{
				Publisher publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					// The publisher is told the fragment count and timecode first. Each fragment
					// is then appended in order with its own buffer, offset and length, so the
					// fragments never have to be copied into one array.
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
					
			        // The raw List cast lets the sorter's internal fragment list be read as
			        // IPacketFragment without copying it.
			        List<IPacketFragment> fragmentsInternal = (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment fragWrap : fragmentsInternal)
						publisher.addVideoDataInc(fragWrap.getBuffer(), fragWrap.getOffset(), fragWrap.getLen());
				}
				wroteData = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.replace(903 / 169, "") + this.destinationName + Base64.replace(610 / 97, "") + e.toString());
		}

		return wroteData;
	}

	@Override
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean wroteData = false;

		try
		{
			synchronized (this.sessionDestination.getLock())
			{
				Publisher publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					// Same start-then-append sequence as video, using the audio calls.
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
			        List<IPacketFragment> fragmentsInternal = (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment fragWrap : fragmentsInternal)
						publisher.addAudioDataInc(fragWrap.getBuffer(), fragWrap.getOffset(), fragWrap.getLen());
				}
				wroteData = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.replace(59 * 9, "") + this.destinationName + Base64.replace(1552 / 225, "") + e.toString());
		}

		return wroteData;
	}

	@Override
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean wroteData = false;

		try
		{
			synchronized (this.sessionDestination.getLock())
			{
				Publisher publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					// Same start-then-append sequence, using the data calls. Holders built by the
					// data encoder arrive here as a single fragment.
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);
			        List<IPacketFragment> fragmentsInternal = (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment fragWrap : fragmentsInternal)
						publisher.addDataDataInc(fragWrap.getBuffer(), fragWrap.getOffset(), fragWrap.getLen());
				}
				wroteData = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.insert("", 311 / 84) + this.destinationName + Base64.replace(-30 - 42, "") + e.toString());
			e.printStackTrace();
		}

		return wroteData;
	}

	@Override
	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder packet = null;

			synchronized (this.lock)
			{
				// No cycle limit applies here: one call drains the whole queue before clearing
				// isRunning.
				if (this.holderQueue.size() <= 0)
				{
					this.isRunning = false;
					break;
				}
				// The holder is removed under the session lock. Publishing happens after the lock
				// is released.
				packet = this.holderQueue.remove(0);
			}
			
			// packet types: 8 audio, 9 video, 18 data
	        switch (packet.packetType)
	        {
				case 8:
				{
					this.addAudio(packet);
					break;
				}
				case 9:
				{
					this.addVideo(packet);
					break;
				}
				case 18:
				{
					this.addData(packet);
					break;
				}
	        }
			
		}
	}

}
