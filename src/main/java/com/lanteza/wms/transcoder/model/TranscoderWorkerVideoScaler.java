/*
 * Moves decoded video frames from the decoder's native buffer ring into encoder buffer slots, then
 * hands them to the video encoder workers. Each pass pairs the next free encoder slot with the
 * oldest decoded frame held in the session video state. Before the native transfer, it applies
 * pending source and per-destination overlays, destination rectangles and padding. After the
 * transfer, it serves pending frame grabs, advances the decoder and encoder counters, and queues
 * the frame to every encoder that is not pass-through. markEncoderFrameDone reports finished
 * encoder frames back through the same lock, which can restart the worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
		
	/**
	 * The lock comes from the session video state. Calls from the decoder and encoder workers that
	 * share that lock are therefore serialized with this worker's bookkeeping.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
	}
	
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			this.runIfNeeded();
		}
	}
	
	/**
	 * Marks the encoder frame done in the session video state and calls runIfNeeded, since a
	 * finished frame can make work available.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(frameNumber);
			this.runIfNeeded();
		}
	}	

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if(!active)
				return false;
			return sessionVideo.isScalerWorkWaiting();
		}		
	}

	@Override
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;
				synchronized(this.lock)
				{
					boolean done = false;
					// A pass stops when the worker is inactive, more than maxCycleCount frames
					// have been handled, no encoder slot is available (a negative value), or no
					// decoded frame is waiting. The encoder slot is checked first, so a decoded
					// frame is only popped once it has somewhere to go.
					if(!active || cycleCount > this.maxCycleCount)
					{
						done = true;
					}
					else
					{
						encoderNextFrame = sessionVideo.getEncoderNextFrame();
						if(encoderNextFrame < 0)
						{
							done = true;
						}
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if(decodedFrame == null)
							{
								done = true;
							}
							else
							{
								cycleCount++;
							}
						}
					}
					
					if(done)
					{
						isRunning = false;
						this.runIfNeeded();
						return;
					}
				}
				
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);

				if (this.sourceVideo.isOverlayAvailable()) 
				{
					// Source-level overlays are set on the decoder buffer and so apply to the
					// frame before any destination scaling. A null entry clears that overlay id. A
					// disabled overlay, or one with an invalid frame, is skipped and left as it
					// was. A transparent overlay is passed as null.
					Map<Integer,TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getAndClearPendingOverlays();
					Set<Integer> overlayIds = overlayMap.keySet();
					for(int id : overlayIds)
					{
						TranscoderVideoOverlayFrame overlayFrame = overlayMap.get(id);
						if(overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, id, null); // clear it
							continue;
						}
						if(overlayFrame.isEnabled())
						{
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if(!videoFrame.isValid())
								continue;
							boolean iFramePassThrough = overlayFrame.isTransparent();
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, id, iFramePassThrough ? null : videoFrame);
						}
					}
				}

				List<TranscoderStreamDestination> destinations = this.liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination sourceDestination : destinations)
				{
					TranscoderStreamDestinationVideo destinationVideo = sourceDestination.getVideo();
					long encoderFrameSizeIndex = destinationVideo.getFrameSizeIndex();
					// A destination without a frame size index has no encoder buffer, so none of
					// its settings are applied.
					if(encoderFrameSizeIndex < 0)
						continue;
					
					// The rectangle is sent only when it has changed since the last check, and the
					// check clears the flag. A null rectangle is passed on as null. Otherwise its
					// four ints are widened to longs for the native call.
					if (destinationVideo.checkAndClearDidDstRectChange()) 
					{
						int[] dstRect = destinationVideo.getDstRect();
						long[] nativeDstRect =  null;
						if (dstRect != null)
						{
							nativeDstRect = new long[4];
							for(int i=0;i<4;i++)
								nativeDstRect[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderFrameSizeIndex, nativeDstRect);
					}

					// Padding follows the same changed-flag rule and the same int-to-long
					// conversion as the rectangle.
					if (destinationVideo.checkAndClearDidPaddingChange()) 
					{
						int[] padding = destinationVideo.getPadding();
						long[] nativePadding =  null;
						if (padding != null)
						{
							nativePadding = new long[4];
							for(int i=0;i<4;i++)
								nativePadding[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderFrameSizeIndex, nativePadding);
					}
					
					// Per-destination overlays use the same null, disabled, invalid and
					// transparent rules as the source overlays, but they apply to that
					// destination's encoder buffer slot.
					if (destinationVideo.isOverlayAvailable()) 
					{
						Map<Integer,TranscoderVideoOverlayFrame> overlayMap = destinationVideo.getAndClearPendingOverlays();
						Set<Integer> overlayIds = overlayMap.keySet();
						for(int id : overlayIds)
						{
							TranscoderVideoOverlayFrame overlayFrame = overlayMap.get(id);
							if(overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, id, null); // clear it
								continue;
							}
							if(overlayFrame.isEnabled())
							{
								TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
								if(!videoFrame.isValid())
									continue;
								boolean iFramePassThrough = overlayFrame.isTransparent();
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, id, iFramePassThrough ? null : videoFrame);
							}
						}
					}
					
				}
				
				try
				{
					// Frame numbers keep growing, and the native buffers are rings, so each number
					// is reduced modulo the ring size. For example, decoder frame 10 with 4
					// decoder frames maps to slot 2, and encoder frame 7 with 3 encoder frames
					// maps to slot 1.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", -59 - 52) + e.toString());
				}
				
				if(sourceVideo.isFrameGrabAvailable())
				{
					// Each pending grab reads the decoder slot at the requested width and height.
					// Only grabs that return bytes go to the handler thread pool, so grab
					// processing stays off this worker.
					List<TranscoderFrameGrabHolder> frameGrabList = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder holder : frameGrabList)
					{
						TranscoderNativeVideoFrame srcVideoFrame = new TranscoderNativeVideoFrame();
						srcVideoFrame.setWidth(holder.width);
						srcVideoFrame.setHeight(holder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), srcVideoFrame);
						if(srcVideoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(holder, srcVideoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				// frameCount is advanced after the after-scale notification, so the before and
				// after notifications for one frame report the same count.
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
				frameCount++;
					
				synchronized(this.lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					// The same decodedFrame object, stamped with its encoder slot, goes to every
					// encoder that is not pass-through. For example, three encoders with one
					// pass-through give a counter of 2 for that slot, which the encoders later
					// clear through markEncoderFrameDone.
					int encoderCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker : videoEncoderWorkers)
					{
						if(encoderWorker.isPassThrough())
							continue;
						encoderCount++;

						decodedFrame.encoderNextFrame = encoderNextFrame;
						encoderWorker.preprocessEncoderFrame(decodedFrame);
						encoderWorker.addEncoderFrame(decodedFrame);
					}
					if(encoderCount > 0)
					{
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderCount);
					}
				}	

			}
			catch (Exception e)
			{
				// An error anywhere in a frame's pass is logged, and the loop continues with the
				// next frame.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 45 * 43) + e.toString());
				e.printStackTrace();
			}

		}
	}
	
}
