/*
 * Raw video frame as a byte buffer with its size, stride, fourcc and the offset where the pixels
 * start. It also holds a destination rectangle and alignment for placing the frame.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public int width = 0;
	public int height = 0;
	private int stride = 0;
	private long fourcc = 0;
	private int frameStartOffset = 0;
	private int dstX = 0;
	private int dstY = 0;
	private int dstWidth = 0;
	private int dstHeight = 0;
	private int dstAlign = 0;
	private long timecode = -1;

	public boolean isLoaded()
	{
		return bytes != null;
	}

	public boolean isValid()
	{
		// Example: offset 8, stride 16 and height 2 need at least 8 + 16 * 2 = 40 bytes. The
		// stride is not checked against the width.
		return bytes != null && width > 0 && height > 0 && bytes.length >= frameStartOffset + stride * height;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
