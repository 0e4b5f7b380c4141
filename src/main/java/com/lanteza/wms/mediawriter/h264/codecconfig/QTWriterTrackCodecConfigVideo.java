/*
 * Codec config for a video sample entry, adding the visual fields after the base entry header.
 * parse reads them after the offset returned by super.parse. getBytes writes them after the base
 * bytes, unless the base holds preformatted bytes, which it then returns as they are. Equality
 * needs equal width and height and then base equality, and getSize adds DATA_SIZE to the base
 * size.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	// vendor, temporal and spatial quality, width, height, resolutions, data size, frame count, compressor name, depth, color table id
	public static int DATA_SIZE = 4 + 4 + 4 + 2 + 2 + 4 + 4 + 4 + 2 + 32 + 2 + 2;

	private int videoWidth = 0;
	private int videoHeight = 0;
	private int horizontalResolution = 0x00480000;
	private int verticalResolution = 0x00480000;
	private int frameCount = 1;
	private short depth = 0x18;

	public QTWriterTrackCodecConfigVideo()
	{
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	@Override
	public byte[] getBytes()
	{
		// Preformatted bytes are returned unchanged, without the fields held here.
		if (super.isPreFormatted())
			return super.getBytes();
		return encodeHeader();
	}

	@Override
	public int getSize()
	{
		return super.getSize() + QTWriterTrackCodecConfigVideo.DATA_SIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo src = (QTWriterTrackCodecConfigVideo)obj;
			if (this.videoWidth == src.videoWidth && this.videoHeight == src.videoHeight)
				result = super.equals(obj);
		}
		return result;
	}

	@Override
	public int parse(byte[] data)
	{
		int offset = super.parse(data);
		// Returns 0 when the base parse fails or the visual fields do not fit; otherwise it
		// returns the base offset plus 66.
		if (offset <= 0 || data.length < offset + DATA_SIZE)
			return 0;
		offset += 12;	// vendor, temporal and spatial quality
		// Width and height are read as unsigned 16-bit values.
		videoWidth = BufferUtils.byteArrayToInt(data, offset, 2) & 0xffff;
		offset += 2;
		videoHeight = BufferUtils.byteArrayToInt(data, offset, 2) & 0xffff;
		offset += 2;
		horizontalResolution = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		verticalResolution = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		offset += 4;	// data size
		frameCount = BufferUtils.byteArrayToInt(data, offset, 2);
		offset += 2;
		offset += 32;	// compressor name
		depth = (short)BufferUtils.byteArrayToInt(data, offset, 2);
		offset += 2;
		offset += 2;	// color table id
		return offset;
	}

	private final byte[] encodeHeader()
	{
		int offset = 0;
		// Sized by getSize (base size + 66); the skipped fields stay zero because a new array
		// starts zero-filled.
		byte[] option = new byte[this.getSize()];

		System.arraycopy(super.getBytes(), 0, option, offset, super.getSize());
		offset += super.getSize();
		offset += 12;	// vendor, temporal and spatial quality
		BufferUtils.intToByteArray(videoWidth, option, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(videoHeight, option, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(horizontalResolution, option, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(verticalResolution, option, offset, 4);
		offset += 4;
		offset += 4;	// data size
		BufferUtils.intToByteArray(frameCount, option, offset, 2);
		offset += 2;
		offset += 32;	// compressor name
		BufferUtils.intToByteArray(depth, option, offset, 2);
		offset += 2;
		// 0xffff is -1 as a 16-bit value.
		BufferUtils.intToByteArray(0xffff, option, offset, 2);	// color table id -1
		offset += 2;
		return option;
	}
}
