/*
 * Provides the shared core of a per-media transcoding session: a queue of incoming packets, named
 * encode sessions kept in insertion order, and a window that limits how many frames the decoder
 * may have outstanding. All of this state is guarded by one lock object, which getLock hands out
 * so callers can hold it across several calls. The window uses two counters, frames sent and the
 * current frame. A map keyed by frame number counts the encoders still working on each frame. When
 * a frame's count runs out, the subclass's releaseDoneFrames decides how that moves its own
 * counters.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class TranscoderSessionBase<E>
{
	protected Object lock = new Object();
	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	protected Map<String, E> encodes = new LinkedHashMap<String, E>();
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	/**
	 * The window size. With the default of 1, the decoder may have only one frame outstanding.
	 */
	protected int decoderTotalFrames = 1;
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderFilter = 0;

	public TranscoderSessionBase(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	protected abstract E newEncodeSession(String name);

	// moves on the frame counter that waits for the encoders once frames are done
	protected abstract void releaseDoneFrames();

	public Object getLock()
	{
		return lock;
	}

	public E addEncodeSession(String name)
	{
		synchronized (lock)
		{
			E encode = newEncodeSession(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public E getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized (lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return packets.poll();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Needs both a queued packet and room in the window. The video subclass also counts a
			// packet already in process.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// In-flight frames are sent minus current. Example: sent 5, current 4, total 1 gives 1
			// < 1, which is false, so the result is -1 and no decoder work counts as waiting. Once
			// current reaches 5, the method returns 5 as the next frame number.
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			// The guard keeps current from passing sent, so the in-flight difference never goes
			// negative.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addEncoderFrameCounter(long frameNumber, int encoderCount)
	{
		synchronized (lock)
		{
			// Records how many encoders must finish this frame. Calling again for the same frame
			// number replaces the earlier count.
			encoderFrameCounters.put(new Long(frameNumber), new Integer(encoderCount));
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized (lock)
		{
			Long key = new Long(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			// A count of 3 drops to 2. A count of 1, or a frame that was never registered, is
			// removed outright. releaseDoneFrames then runs while the lock is still held, so the
			// subclass sees the updated map.
			if (count != null && count.intValue() > 1)
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			else
				encoderFrameCounters.remove(key);
			releaseDoneFrames();
		}
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}
}
