/*
 * Holds the target output frame settings for a video transcode: width, height, a fit mode code, a
 * pixel format code, an optional crop and source rectangle, and a rounding step. The fields are
 * protected and TranscoderVideoFrameSizeHolder reads them directly. It copies width, height and
 * round when it is built, then uses fitMode, crop and srcRect to work out the output size of each
 * frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;		
	protected int height = 0;
	/**
	 * The default 3 selects the branch in TranscoderVideoFrameSizeHolder.calculateActualSize that
	 * keeps the configured height and scales the width.
	 */
	protected int fitMode = 3;
	protected int fourcc = 0x31325659;	
	/**
	 * Four ints: the holder subtracts indices 0 and 1 from the source width and indices 2 and 3
	 * from the height. Null means no crop, and a non-null crop takes priority over srcRect.
	 */
	protected int[] crop = null;
	/**
	 * Only indices 2 and 3 are used by the holder, as the source width and height. It is consulted
	 * only when crop is null.
	 */
	protected int[] srcRect = null;
	/**
	 * Step that the holder rounds computed dimensions to. It must not be zero, because the holder
	 * divides and takes the modulo by it.
	 */
	protected int round = 2;
	
	/**
	 * The arrays are stored by reference without copying, so later changes the caller makes to
	 * them show through here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		super();
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;	
		this.round = round;
	}

	@Override
	public String toString()
	{
		// Appends the dimensions, the fit mode name, round and the fourcc name, then crop and
		// srcRect only when each is set. Each array must have at least four entries.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(121 + 123, ""));
		sb.append(Base64.replace(63 * 27, "")+width+""+height+"");
		sb.append(Base64.replace(413 / 86, "")+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+JSON.insert("", 85 + 119));
		sb.append(JSON.insert("", 492 / 98)+round+Base64.replace(13 * 11, ""));
		sb.append(Base64.replace(29 * 41, "")+TranscoderStreamUtils.fourccToString(fourcc)+"");
		if (crop != null)
			sb.append(JSON.insert("", 31 * 23)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (srcRect != null)
			sb.append(Base64.replace(15 - -61, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		sb.append("");
		return sb.toString();
	}
	
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height = height;
	}
	public int getFitMode()
	{
		return fitMode;
	}
	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}
	public int getFourcc()
	{
		return fourcc;
	}
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	public int[] getCrop()
	{
		return crop;
	}
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}
	public int[] getSrcRect()
	{
		return srcRect;
	}
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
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
