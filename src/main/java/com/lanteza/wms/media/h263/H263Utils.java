/*
 * Reads the start of an H.263 picture header to get its temporal reference, picture size and
 * whether the picture is intra coded.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

public class H263Utils
{
	/**
	 * Width and height indexed by source format; index 0 yields no size.
	 */
	public static final int[][] SOURCE_FORMAT_SIZES = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

	/*
	 * picture header of an H.263 frame: key frame (1) for INTRA pictures, else inter frame (2); null without a picture start code
	 */
	public static H263Frame decodeH263Header(byte[] buf, int offset, int len)
	{
		// Requires the 22-bit picture start code: two zero bytes, then 100000 in the top six bits
		// of the third byte.
		if (len < 5 || buf[offset] != 0 || buf[offset + 1] != 0 || (buf[offset + 2] & 0xfc) != 0x80)
			return null;
		BitReader r = new BitReader(buf, offset, len);
		r.skip(22);
		H263Frame frame = new H263Frame();
		frame.temporalReference = r.getInt(8);
		r.skip(5);	// marker, zero bit, split screen, document camera, freeze picture release
		frame.sourceFormat = r.getInt(3);
		int pictureType;
		// Source format 7 signals the extended header, which carries a picture size only when UFEP
		// is 1; otherwise width and height stay 0.
		if (frame.sourceFormat == 7)
		{
			if (len < 8)
				return null;
			int ufep = r.getInt(3);
			if (ufep == 1)
			{
				int format = r.getInt(3);
				if (format < SOURCE_FORMAT_SIZES.length)
				{
					frame.width = SOURCE_FORMAT_SIZES[format][0];
					frame.height = SOURCE_FORMAT_SIZES[format][1];
				}
				// Skips the rest of the optional part so the reader reaches the picture coding
				// type.
				r.skip(15);
			}
			pictureType = r.getInt(3);
		}
		else
		{
			if (frame.sourceFormat < SOURCE_FORMAT_SIZES.length)
			{
				frame.width = SOURCE_FORMAT_SIZES[frame.sourceFormat][0];
				frame.height = SOURCE_FORMAT_SIZES[frame.sourceFormat][1];
			}
			// Plain headers carry the coding type as one bit and extended headers as three; in
			// both, 0 means INTRA.
			pictureType = r.getInt(1);
		}
		frame.frameType = pictureType == 0 ? 1 : 2;
		return frame;
	}
}
