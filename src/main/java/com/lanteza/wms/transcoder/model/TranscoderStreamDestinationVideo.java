/*
 * Holds the video settings for one transcoder output and passes them between the threads that
 * configure the output and the thread that encodes it. Plain settings such as frame size, profile,
 * key-frame intervals and fourcc are bare fields. Crop, padding, source and destination
 * rectangles, overlays, frame-grab requests, the frame size index and the caption flag are read
 * and written under one private lock. Padding and destination-rectangle changes raise flags that a
 * reader polls and resets. Overlay and frame-grab requests queue up until a reader drains them in
 * one locked call.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Default fit mode 3 is what toString names through TranscoderStreamUtils until a setter
	 * changes it.
	 */
	private int frameSizeFitMode = 3;						///< This value sets how the input frame size is mapped to the output frame size.
	private int frameSizeWidth = 0;							///< This value sets the maximum width for fitting the output video.
	private int frameSizeHeight = 0; 						///< This value sets the maximum height for fitting the output video.
	/**
	 * Starts at -1 and is read and written only under lock, unlike the other frame-size fields.
	 */
	private long frameSizeIndex = -1;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	private String profile = JSON.insert("", 52 - 38);		///< This value sets the encoding profile.
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Default fourcc, the same value encoderToFourcc returns for any codec other than 8; init
	 * overwrites it.
	 */
	private int fourcc = 842094169;							///< This value sets the output video codec fourcc.
	private int skipFrameCount = 0;							///< This value sets the number of frames to skip.

	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by every setPadding call, even one that stores the same array or null, and reset only by
	 * checkAndClearDidPaddingChange.
	 */
	private boolean didPaddingChange = false;				///< This value indicates if the padding value has changed.
	private int[] dstRect = null;
	private boolean didDstRectChange = false;				///< This value indicates if the destination rectangle has changed.
	/**
	 * Not guarded by lock; addEncodingParameter and the getter touch this map directly.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();	///< This value contains the encoding parameter name-value pairs.
	private boolean logEncodingParameters = false;
	/**
	 * Image table keyed by index; entries are only added or replaced, never removed here.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Overlay changes waiting for the next getAndClearPendingOverlays; a null value marks an index
	 * to be cleared.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	/**
	 * Guards the rectangles, change flags, overlay maps, frame-grab list, frameSizeIndex and the
	 * caption flag, but not the plain int and String settings.
	 */
	private Object lock = new Object();
	
	/**
	 * Frame-grab requests in arrival order; duplicates are kept and each is handed out once.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;
	
	/**
	 * A second call with the same name replaces the earlier value, since the map keeps one value
	 * per key.
	 */
	public void addEncodingParameter(String paramName, String paramValue)
	{
		encodingParameters.put(paramName, paramValue);
	}
	
	/**
	 * Returns the live map itself, so changes the caller makes show up in later reads.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
		
	/**
	 * Stores the owning destination before init is called with it.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		super();
		
		this.destination = destination;
	}

	/**
	 * Only the codec picks the result; implementation is not read. Example: codec 8 gives
	 * 808596553, while codec 7 or any other value falls through to 842094169.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169;
		switch (codec)
		{
			case 8:
				fourcc = 808596553;
				break;
		}
		
		return fourcc;
	}

	/**
	 * Both properties fall back to the values the fields already hold, so a missing property
	 * leaves the defaults true for captions and false for logging.
	 */
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		WMSProperties props = destination.getProperties();
		
		logEncodingParameters = props.getPropertyBoolean(Base64.replace(55 * 57, ""), logEncodingParameters);

		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(JSON.insert("", 17 - 62), copyCEA608CaptionsFromSourceStream);

		// Recomputed after super.init, so any fourcc set through setFourcc before init is replaced
		// here.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	/**
	 * Builds a one-line summary from fixed text pieces and the current settings. Crop, padding,
	 * source and destination rectangles are appended only when set, and each array must then hold
	 * at least four entries or indexing throws.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 1023 / 181));
		
		// A codec of -1 prints fixed text instead of asking FLVUtils for a codec name.
		sb.append(JSON.insert("", 822 / 217) + (codec == -1 ? JSON.insert("", 46 + 83) : FLVUtils.videoCodecToString(codec)) + JSON.insert("", 414 / 74));
		sb.append(JSON.insert("", 35 * 63) + implementation + Base64.replace(432 / 130, ""));
		sb.append(JSON.insert("", 124 + 1) + TranscoderStreamUtils.fourccToString(fourcc) + JSON.insert("", 53 * 55));
		sb.append(Base64.replace(-57 - 1, "") + bitrate + Base64.replace(627 / 137, ""));
	    sb.append(JSON.insert("", 29 * 49) + profile + JSON.insert("", 1062 / 251));
	    sb.append(JSON.insert("", 206 / 48) + keyFrameIntervalFollowSource + Base64.replace(10 - 31, ""));
	    sb.append(Base64.replace(54 + 28, "") + keyFrameIntervalMaxInterval + JSON.insert("", 73 - 69));
	    sb.append(Base64.replace(37 - -33, "") + keyFrameIntervalMinInterval + Base64.replace(-3 - 38, ""));
	    sb.append(JSON.insert("", 49 - 7) + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + JSON.insert("", -29 - 23));
	    sb.append(JSON.insert("", 33 * 63) + frameSizeWidth + "" + frameSizeHeight + Base64.replace(119 + 39, ""));
	    sb.append(Base64.replace(-8 - 55, "") + displayWidth + "" + displayHeight + Base64.replace(23 * 23, ""));
	    sb.append(JSON.insert("", 511 / 105) + frameWidth + "" + frameHeight + "");
	    
	    if (crop != null)
	    	sb.append(Base64.replace(45 * 5, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
	    if (padding != null)
	    	sb.append(Base64.replace(-25 - 44, "") + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
	    if (srcRect != null)
	    	sb.append(JSON.insert("", -53 - 7) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
	    if (dstRect != null)
	    	sb.append(Base64.replace(81 - 41, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
	    
		sb.append("");
		
		return sb.toString();
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}
	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * Reports whether a crop array is set; null means no crop.
	 */
	public boolean isCrop()
	{
		boolean ret = false;
		
		synchronized (lock)
		{
			ret = crop != null;
		}
		
		return ret;
	}

	/**
	 * Hands back the array stored by setCrop, not a copy; the lock covers only the field read.
	 */
	public int[] getCrop()
	{
		int[] ret = null;
		synchronized (lock)
		{
			ret = crop;
		}	
		return ret;
	}

	public void setCrop(int[] crop)
	{
		synchronized (lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Reads and resets under the same lock, so a setPadding that lands between two polls is
	 * reported exactly once and never lost.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean ret;
			
		synchronized (lock)
		{
			ret = didPaddingChange;
			didPaddingChange = false;
		}
		
		return ret;
	}

	public boolean isPadding()
	{
		boolean ret = false;
		
		synchronized (lock)
		{
			ret = padding != null;
		}
		
		return ret;
	}

	public int[] getPadding()
	{
		int[] ret = null;
		synchronized (lock)
		{
			ret = padding;
		}
		
		return ret;
	}
	
	/**
	 * Stores the array and raises didPaddingChange in one locked step, so a poller never sees the
	 * new array without the flag.
	 */
	public void setPadding(int[] padding)
	{
		synchronized (lock)
		{
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		boolean ret = false;
		
		synchronized (lock)
		{
			ret = srcRect != null;
		}
		
		return ret;
	}

	public int[] getSrcRect()
	{
		int[] ret = null;
		synchronized (lock)
		{
			ret = srcRect;
		}
		
		return ret;
	}
	
	public void setSrcRect(int[] srcRect)
	{
		synchronized (lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		boolean ret = false;
		
		synchronized (lock)
		{
			ret = dstRect != null;
		}
		
		return ret;
	}

	public int[] getDstRect()
	{
		int[] ret = null;
		synchronized (lock)
		{
			ret = dstRect;
		}
		
		return ret;
	}
	
	/**
	 * Like setPadding, sets didDstRectChange with the array so checkAndClearDidDstRectChange
	 * reports it once.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized (lock)
		{
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}
	}	
	
	public boolean checkAndClearDidDstRectChange()
	{
		boolean ret;
			
		synchronized (lock)
		{
			ret = didDstRectChange;
			didDstRectChange = false;
		}
		
		return ret;
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * Replaces any image already stored at the same index.
	 */
	public void addOverlayImage(int idx, TranscoderVideoOverlayFrame overLayImage)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(idx), overLayImage);
		}
	}

	/**
	 * Returns a fresh copy made under lock, or null rather than an empty map when no image has
	 * been added.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlayImagesCopy = null;
		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				overlayImagesCopy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlayImagesCopy.putAll(overlayImages);
			}
		}
		
		return overlayImagesCopy;
	}

	public void addOverlay(int idx, TranscoderVideoOverlayFrame	overLayFrame)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(idx), overLayFrame);
		}
	}
	
	/**
	 * Queues a null for the index instead of removing the key, so the pending map is non-empty and
	 * a reader sees the clear. Example: addOverlay(1, a) then clearOverlay(1) leaves {1: null}.
	 */
	public void clearOverlay(int idx)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(idx), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = pendingOverlays.size() > 0;
		}
		
		return ret;
	}
	
	/**
	 * Copies then empties the pending map in one locked step, so each queued change is returned
	 * once. Later calls for the same index before draining overwrite earlier ones, and an empty
	 * map, never null, comes back when nothing is pending.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			ret.putAll(pendingOverlays);	
			pendingOverlays.clear();
		}
		
		return ret;
	}

	public void grabFrame(ITranscoderFrameGrabResult fgr)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(fgr));
		}
	}
	
	/**
	 * Same as the one-argument form, but the holder also carries the requested width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult fgr, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(fgr, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = frameGrabs.size() > 0;
		}
		
		return ret;
	}
	
	/**
	 * Drains the queue atomically and returns requests in the order they were added; requests made
	 * after the drain wait for the next call.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock)
		{
			ret.addAll(frameGrabs);	
			frameGrabs.clear();
		}
		
		return ret;
	}

	
	public long getFrameSizeIndex()
	{
		long ret;
		
		synchronized(lock)
		{
			ret = frameSizeIndex;
		}
		
		return ret;
	}
		
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	/**
	 * Returns inside the synchronized block, which still releases the lock on return.
	 */
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized (lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized (lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
}
