/*
 * Holds the source video settings and several side channels for one stream: pixel format, GPU id,
 * deinterlace and logging flags, encoding parameters, and lock-guarded collections for overlays,
 * frame-grab requests and per-timecode frame info. Overlays and frame grabs are queued by callers.
 * A consumer checks whether any are available, then takes and clears all pending entries in one
 * locked step. Frame info is kept sorted by timecode and is cut back from the oldest end to
 * FRAMEINFO_MAX entries whenever trimFrameInfo is called.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * The most frame-info entries that trimFrameInfo leaves behind.
	 */
	public static final int FRAMEINFO_MAX = 300;

	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int gpuId = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private TreeMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();
	private Object lock = new Object();

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public Map<String, String> getEncodingParameters()
	{
		// Returns the live map, not a copy, and takes no lock, so callers edit the stored
		// parameters directly.
		return encodingParameters;
	}

	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayImage)
	{
		synchronized (lock)
		{
			// Adding at an index that is already used replaces the earlier image.
			overlayImages.put(new Integer(index), overlayImage);
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized (lock)
		{
			// Returns null rather than an empty map when there are no images, so callers must
			// check for null.
			if (overlayImages.size() == 0)
				return null;
			return new HashMap<Integer, TranscoderVideoOverlayFrame>(overlayImages);
		}
	}

	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			// Pending overlays are keyed by index, so two adds at one index before the next take
			// keep only the later one.
			pendingOverlays.put(new Integer(index), overlayFrame);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		synchronized (lock)
		{
			// The copy and the clear happen under one lock. An overlay added concurrently lands
			// either in this batch or in the next, and is never lost between them.
			Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>(pendingOverlays);
			pendingOverlays.clear();
			return ret;
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		synchronized (lock)
		{
			// Same take-and-clear pattern as the overlays. Every pending grab request is handed
			// out exactly once.
			List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>(frameGrabs);
			frameGrabs.clear();
			return ret;
		}
	}

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized (lock)
		{
			// A second entry for the same timecode replaces the first.
			frameInfos.put(new Long(timecode), frameInfo);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized (lock)
		{
			return frameInfos.get(new Long(timecode));
		}
	}

	public void trimFrameInfo()
	{
		synchronized (lock)
		{
			// The TreeMap orders entries by timecode, so pollFirstEntry drops the earliest one.
			// Example: with 302 entries, the two oldest are removed.
			while (frameInfos.size() > FRAMEINFO_MAX)
				frameInfos.pollFirstEntry();
		}
	}

	public String toString()
	{
		return "{fourcc:" + fourcc + ", deinterlace:" + deinterlace + "}";
	}
}
