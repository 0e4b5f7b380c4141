/*
 * Computes the output size of one transcoded frame from the source dimensions and a
 * TranscoderVideoFrameSize configuration. The constructor seeds actualWidth, actualHeight and
 * round from the configuration. calculateActualSize then adjusts the source size for crop or
 * source rectangle, scales one dimension according to the fit mode and rounds both to the rounding
 * step. Callers read the results through the getters; frameIndex appears only in log and string
 * output.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{	
	/**
	 * The constructor dereferences it, so it must be non-null then. setVideoFrameSize swaps it
	 * without refreshing actualWidth, actualHeight or round.
	 */
	private TranscoderVideoFrameSize videoFrameSize = null;
	
	/**
	 * Stays -1 until a caller sets it; it is only logged and printed.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		super();
		this.videoFrameSize = videoFrameSize;
		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;
		round = videoFrameSize.round;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 279 / 80));
		sb.append(JSON.insert("", -36 + 62)+frameIndex+Base64.replace(113 + 65, ""));
		sb.append(JSON.insert("", 92 + 93)+((videoFrameSize == null) ? Base64.replace(43 * 47, "") : videoFrameSize.width+""+videoFrameSize.height)+JSON.insert("", 5 * 51));
		sb.append(JSON.insert("", 17 * 25)+actualWidth+""+actualHeight+Base64.replace(5 * 39, ""));
		sb.append(JSON.insert("", 4 + 70)+((videoFrameSize == null) ? JSON.insert("", 52 - 37) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+Base64.replace(92 + 126, ""));
		sb.append(JSON.insert("", 7 * 51)+((videoFrameSize == null) ? "" : TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc())));
		sb.append("");
		return sb.toString();
	}

	/**
	 * Writes the result into actualWidth and actualHeight in place, so for fit modes the switch
	 * does not handle, values from the constructor or an earlier call are simply rounded again.
	 * Example with fit mode 3, configured height 480, source 1920x1080 and round 2: the width is
	 * 480*1920/1080 = 853 by integer division and then rounds up to 854, while the height stays
	 * 480.
	 */
	public void calculateActualSize(long width, long height)
	{
	    int[] crop = videoFrameSize.getCrop();
	    int[] gotSrcRect = videoFrameSize.getSrcRect();
	    if (crop != null)
	    {
	        width = width - crop[0] - crop[1];
	        height = height - crop[2] - crop[3];
            // Clamping to 1 keeps an oversized crop from producing zero, which would divide by
            // zero in the scaling below.
            if (width <= 0)
            	width = 1;
            if (height <= 0)
            	height = 1;
	    }
	    else if (gotSrcRect != null)
	    {
	        width = gotSrcRect[2];
	        height = gotSrcRect[3];
            if (width <= 0)
            	width = 1;
            if (height <= 0)
            	height = 1;
	    }
		
		boolean roundDeltaWidth = false;
		boolean roundDeltaHeight = false;
	    switch (videoFrameSize.fitMode)
	    {
	    	case 2:
	    		// scale height to the configured width, keeping the aspect ratio
	    		actualHeight = videoFrameSize.width*height/width;
	    		roundDeltaHeight = true;
	    		break;
	    	case 3:
	    		// scale width to the configured height, keeping the aspect ratio
	    		actualWidth = videoFrameSize.height*width/height;
	    		roundDeltaWidth = true;
	    		break;
	    	// Uses the source size, after any crop or source rectangle, without scaling.
	    	case 6:
	    		actualWidth = width;
	    		actualHeight = height;
	    		break;
	    	// Other fit modes leave actualWidth and actualHeight as they already were.
	    	default:
	    		break;
	    }

	    // The values before rounding are kept so the warning below can tell whether rounding moved
	    // a dimension.
	    long backWidth = actualWidth;
	    long backHeight = actualHeight;
	    
	    // round to the nearest multiple of round
	    actualWidth = actualWidth/round*round + (actualWidth%round >= round/2?round:0);
	    // A remainder of half the step or more rounds up. With round 4, a value of 6 becomes 4+4 =
	    // 8 and a value of 5 becomes 4.
	    actualHeight = actualHeight/round*round + (actualHeight%round >= round/2?round:0);
	    
	    // && binds tighter than ||, so this warns only when round exceeds 2 and rounding changed a
	    // dimension that was not just derived by scaling.
	    if (round > 2 && (!roundDeltaWidth && backWidth != actualWidth || !roundDeltaHeight && backHeight != actualHeight ))
		    WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.insert("", 675 / 149)+round+JSON.insert("", 575 / 131)+backWidth+""+backHeight+JSON.insert("", 55 * 45)+actualWidth+""+actualHeight);
	    
	    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
	    // The guard avoids building the debug string when debug logging is off.
	    if (logger.isDebugEnabled())
	        logger.debug(Base64.replace(-9 - -54, "")+frameIndex+JSON.insert("", 103 + 89)+width+""+height+Base64.replace(3 + 7, "")+actualWidth+""+actualHeight);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
