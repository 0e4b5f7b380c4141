/*
 * Extends the base session for video. Decoded frames go into a scaler queue, and a second window,
 * with a default size of 2, limits how many frames may be out with the encoders at once. The base
 * per-frame counter map is keyed by encoder frame number. As encoders mark frames done,
 * releaseDoneFrames moves encoderCurrentFrame past every frame whose counter is gone, which frees
 * slots in the encoder window. The class also keeps the distinct output frame sizes, the decoder
 * configuration and size, the key-frame flags, and empty hooks around decoding and scaling.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TranscoderSessionVideo extends TranscoderSessionBase<TranscoderSessionVideoEncode>
{
	private LinkedList<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	/**
	 * The encoder window size: at most this many frames may sit between encoderCurrentFrame and
	 * encoderSentFrames.
	 */
	private int encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	public TranscoderSessionVideo()
	{
		super(TranscoderSession.BEHINDFILTER_VIDEO_ALL);
	}

	protected TranscoderSessionVideoEncode newEncodeSession(String name)
	{
		return new TranscoderSessionVideoEncode(name);
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized (lock)
		{
			// Returns a snapshot copy, so callers can iterate without the lock. Changes to the
			// list do not reach the map.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// A packet marked in process counts as pending work even when the queue is empty. The
			// decoder window must still have room.
			return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Moves the decoder's current frame up to its sent count, which empties the decoder
			// window. Example: sent 7, current 5 becomes current 7, so getDecoderNextFrame returns
			// 7 again.
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			return scalerFrames.poll();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			// Scaler work needs both a queued decoded frame and room in the encoder window.
			return scalerFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			// Same rule as the decoder window, with a default size of 2. Example: sent 6, current
			// 4 gives 2 < 2, which is false, so the result is -1. With current 5 the difference is
			// 1, and the method returns 6.
			return (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized (lock)
		{
			encoderSentFrames++;
		}
	}

	protected final void releaseDoneFrames()
	{
		// Runs only from markEncoderFrameDone, which already holds the lock. It stops at the first
		// frame that still has a counter, or at sent. Example: sent 5, current 2, and counters
		// hold only frame 3. Frame 2 is skipped and current stops at 3. A later frame that
		// finishes first frees no slot until the earlier ones finish.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
			encoderCurrentFrame++;
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// Adds the size only if no existing holder matches under getEncoderFrameSize's rule,
			// so the list holds no duplicates.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// The same instance matches at once. Otherwise width, height, fit mode, fourcc,
				// round, crop and source rect must all be equal. The two arrays are compared by
				// content, and two null arrays count as equal.
				if (size == frameSize || (size.getWidth() == frameSize.getWidth() && size.getHeight() == frameSize.getHeight() && size.getFitMode() == frameSize.getFitMode() && size.getFourcc() == frameSize.getFourcc() && size.getRound() == frameSize.getRound() && Arrays.equals(size.getCrop(), frameSize.getCrop()) && Arrays.equals(size.getSrcRect(), frameSize.getSrcRect())))
					return holder;
			}
			// Returns null when nothing matches; addEncoderFrameSize relies on this to decide
			// whether to add.
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// Returns a copy taken under the lock, so iterating it cannot clash with concurrent
			// adds.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * All three overloads store into one untyped field, so the last call wins whatever codec type
	 * it carries.
	 */
	public void setDecoderConfigInfo(H264CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	/**
	 * These hooks do nothing here. A subclass can override them to act around each decoded or
	 * scaled frame.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
