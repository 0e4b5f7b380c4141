/*
 * Parses and rewrites H.264 video at the NAL unit level. It reads sequence parameter sets with an
 * Exp-Golomb bit reader, splits and builds AVCC configuration records, walks frames that are
 * either length prefixed or start code delimited, and converts between those two framings. Frames
 * are described as lists of {offset, length} pairs from getNALUnits or getAnnexBNALUnits, which
 * the frame-type, SEI, config extraction and repacking methods then consume. SPS parsing always
 * runs on a copy with emulation prevention bytes removed, so bit positions match the syntax. All
 * methods are static and share no mutable state.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	/**
	 * profile_idc values accepted by isValidProfile.
	 */
	private static final int[] VALID_PROFILES = {44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 244};
	// level_idc, max macroblocks per second, max frame size in macroblocks, max bitrate in kbit/s (baseline/main)
	private static final int[][] LEVEL_LIMITS = {
		{10, 1485, 99, 64}, {9, 1485, 99, 128}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768},
		{20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000}, {30, 40500, 1620, 10000},
		{31, 108000, 3600, 14000}, {32, 216000, 5120, 20000}, {40, 245760, 8192, 20000}, {41, 245760, 8192, 50000},
		{42, 522240, 8704, 50000}, {50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000}};

	/**
	 * Reads bits from an unescaped NAL unit, most significant bit of each byte first; bitPos
	 * counts bits from the start of data and only moves forward.
	 */
	static class ExpGolombReader
	{
		byte[] data;
		int bitPos = 0;

		ExpGolombReader(byte[] data)
		{
			this.data = data;
		}

		/**
		 * Throws once the byte holding bitPos is past the end, so callers parsing truncated data
		 * must catch the exception rather than read zeros.
		 */
		int getBit()
		{
			if ((bitPos >> 3) >= data.length)
				throw new ArrayIndexOutOfBoundsException("read past end of NAL unit");
			int bit = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
			bitPos++;
			return bit;
		}

		int getBits(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
				value = (value << 1) | getBit();
			return value;
		}

		/**
		 * Same as getBits but accumulates into a long, so 32-bit fields such as the VUI timing
		 * values stay unsigned.
		 */
		long getBitsLong(int count)
		{
			long value = 0;
			for (int i = 0; i < count; i++)
				value = (value << 1) | getBit();
			return value;
		}

		/**
		 * Counts leading zero bits, then reads that many bits as a suffix; for bits 00111 there
		 * are two zeros, the suffix 11 is 3, and the result is (1<<2)-1+3 = 6.
		 */
		int ue()
		{
			int zeros = 0;
			while (getBit() == 0)
				zeros++;
			return (int)((1L << zeros) - 1 + getBitsLong(zeros));
		}

		/**
		 * Maps ue values 1,2,3,4 to 1,-1,2,-2; for example 5 gives 3 and 6 gives -3.
		 */
		int se()
		{
			int value = ue();
			return ((value & 1) != 0) ? (value + 1) / 2 : -(value / 2);
		}
	}

	/**
	 * A 0x03 that follows two or more zero bytes is dropped and the zero count restarts, so 00 00
	 * 03 01 becomes 00 00 01; every other byte is copied unchanged.
	 */
	public static byte[] nalUnescape(byte[] buf, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * True exactly when nalEscape would insert a 0x03, that is when a byte from 0 to 3 follows two
	 * zeros.
	 */
	public static boolean needsNALEscape(byte[] buf, int offset, int len)
	{
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			if (zeros >= 2 && b <= 3)
				return true;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return false;
	}

	/**
	 * Inverse of nalUnescape: inserts 0x03 before any byte from 0 to 3 that follows two zero
	 * bytes, so 00 00 01 becomes 00 00 03 01.
	 */
	public static byte[] nalEscape(byte[] buf, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Consumes a scaling list without keeping it; once nextScale reaches 0 no further deltas are
	 * read, so the number of bits depends on the values and cannot be skipped as a fixed width.
	 */
	private static void skipScalingList(ExpGolombReader r, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
				nextScale = (lastScale + r.se() + 256) % 256;
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Fills profile, level, chroma format, cropped size, sample aspect ratio, frame rate and
	 * display size from an SPS NAL unit that still has its one-byte header. Fields are read
	 * strictly in bitstream order, so every unused syntax element must still be consumed; a
	 * truncated SPS throws from the reader and leaves info partly filled.
	 */
	public static void decodeSPS(H264CodecConfigInfo info, byte[] buf, int offset, int len)
	{
		ExpGolombReader r = new ExpGolombReader(nalUnescape(buf, offset, len));
		r.getBits(8);	// NAL header
		info.profileIDC = r.getBits(8);
		info.profileCompatibility = r.getBits(8);
		info.levelIDC = r.getBits(8);
		r.ue();	// seq_parameter_set_id
		// 4:2:0 is assumed for profiles that do not carry chroma_format_idc.
		info.chromaFormatIDC = 1;
		// Only these high profiles carry chroma format, bit depth and scaling matrices ahead of
		// log2_max_frame_num.
		if (info.profileIDC == 100 || info.profileIDC == 110 || info.profileIDC == 122 || info.profileIDC == 244 || info.profileIDC == 44
			|| info.profileIDC == 83 || info.profileIDC == 86 || info.profileIDC == 118 || info.profileIDC == 128)
		{
			info.chromaFormatIDC = r.ue();
			if (info.chromaFormatIDC == 3)
				r.getBit();	// separate_colour_plane_flag
			r.ue();	// bit_depth_luma_minus8
			r.ue();	// bit_depth_chroma_minus8
			r.getBit();	// qpprime_y_zero_transform_bypass_flag
			if (r.getBit() == 1)
			{
				// Lists 0 to 5 are 4x4 (16 entries) and the rest are 8x8 (64); 4:4:4 adds four
				// more 8x8 lists.
				int count = info.chromaFormatIDC != 3 ? 8 : 12;
				for (int i = 0; i < count; i++)
				{
					if (r.getBit() == 1)
						skipScalingList(r, i < 6 ? 16 : 64);
				}
			}
		}
		r.ue();	// log2_max_frame_num_minus4
		int picOrderCntType = r.ue();
		// Type 0 carries log2_max_pic_order_cnt_lsb, type 1 carries a flag, two offsets and a
		// cycle of per-frame offsets, and type 2 carries nothing.
		if (picOrderCntType == 0)
			r.ue();
		else if (picOrderCntType == 1)
		{
			r.getBit();
			r.se();
			r.se();
			int cycle = r.ue();
			for (int i = 0; i < cycle; i++)
				r.se();
		}
		r.ue();	// max_num_ref_frames
		r.getBit();	// gaps_in_frame_num_value_allowed_flag
		int widthInMbs = r.ue() + 1;
		int heightInMapUnits = r.ue() + 1;
		int frameMbsOnly = r.getBit();
		if (frameMbsOnly == 0)
			r.getBit();	// mb_adaptive_frame_field_flag
		r.getBit();	// direct_8x8_inference_flag
		int width = widthInMbs * 16;
		// With field coding (frameMbsOnly 0) map units are pairs of rows, so the height doubles;
		// 68 map units in progressive coding give 1088 rows.
		int height = (2 - frameMbsOnly) * heightInMapUnits * 16;
		if (r.getBit() == 1)
		{
			int cropLeft = r.ue();
			int cropRight = r.ue();
			int cropTop = r.ue();
			int cropBottom = r.ue();
			// Crop offsets count chroma samples: for a 1920x1088 progressive 4:2:0 frame, a bottom
			// crop of 4 removes 4*2 = 8 rows, giving 1080.
			int cropUnitX = (info.chromaFormatIDC == 1 || info.chromaFormatIDC == 2) ? 2 : 1;
			int cropUnitY = (info.chromaFormatIDC == 1 ? 2 : 1) * (2 - frameMbsOnly);
			width -= (cropLeft + cropRight) * cropUnitX;
			height -= (cropTop + cropBottom) * cropUnitY;
		}
		info.width = width;
		info.height = height;
		// Pixels are square unless the VUI says otherwise.
		info.sarWidth = 1;
		info.sarHeight = 1;

		if (r.getBit() == 1)	// vui_parameters_present_flag
		{
			if (r.getBit() == 1)	// aspect_ratio_info_present_flag
			{
				int aspectRatioIdc = r.getBits(8);
				// 255 means an explicit 16-bit width and height follow; other indexes map through
				// SAR_TABLE, and 0 or out-of-range indexes keep 1:1.
				if (aspectRatioIdc == 255)
				{
					info.sarWidth = r.getBits(16);
					info.sarHeight = r.getBits(16);
				}
				else if (aspectRatioIdc > 0 && aspectRatioIdc < SAR_TABLE.length)
				{
					info.sarWidth = SAR_TABLE[aspectRatioIdc][0];
					info.sarHeight = SAR_TABLE[aspectRatioIdc][1];
				}
			}
			if (r.getBit() == 1)	// overscan_info_present_flag
				r.getBit();
			if (r.getBit() == 1)	// video_signal_type_present_flag
			{
				r.getBits(4);
				if (r.getBit() == 1)
					r.getBits(24);
			}
			if (r.getBit() == 1)	// chroma_loc_info_present_flag
			{
				r.ue();
				r.ue();
			}
			if (r.getBit() == 1)	// timing_info_present_flag
			{
				long numUnitsInTick = r.getBitsLong(32);
				long timeScale = r.getBitsLong(32);
				// Frame rate is half the tick rate, so timeScale 60000 and numUnitsInTick 1001
				// give about 29.97; a zero tick leaves frameRate unchanged.
				if (numUnitsInTick > 0)
					info.frameRate = (double)timeScale / (double)(2 * numUnitsInTick);
			}
		}

		info.displayWidth = info.width;
		info.displayHeight = info.height;
		// Only the larger axis is stretched, so the display size never shrinks: with SAR 4:3 a
		// width of 1440 becomes 1920 and the height is unchanged.
		if (info.sarWidth > 0 && info.sarHeight > 0)
		{
			if (info.sarWidth > info.sarHeight)
				info.displayWidth = (int)((long)info.width * info.sarWidth / info.sarHeight);
			else if (info.sarHeight > info.sarWidth)
				info.displayHeight = (int)((long)info.height * info.sarHeight / info.sarWidth);
		}
	}

	/**
	 * Sample aspect ratios indexed by aspect_ratio_idc; decodeSPS never reads index 0.
	 */
	private static final int[][] SAR_TABLE = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		return decodeAVCC(avcc, 0);
	}

	/**
	 * Returns null for a null array, a malformed record, a record without an SPS, or an SPS that
	 * fails to parse; nalUnitLen comes from the record, not from the SPS.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		if (avcc == null)
			return null;
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc.length - offset);
		if (parts == null || parts.sps == null)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.nalUnitLen = parts.nalUnitLen;
		try
		{
			decodeSPS(info, parts.sps, 0, parts.sps.length);
		}
		catch (Exception e)
		{
			return null;
		}
		return info;
	}

	/**
	 * The record holds a version byte of 1, three profile/level bytes, a length size, then counted
	 * lists of SPS and PPS units, each with a 16-bit length prefix. Only the first SPS is kept
	 * while every PPS is kept; any length running past len, or a read past the array, gives null.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] buf, int offset, int len)
	{
		if (buf == null || len < 7 || buf[offset] != 1)
			return null;
		try
		{
			H264CodecConfigParts parts = new H264CodecConfigParts();
			parts.profileLevel = new byte[]{buf[offset + 1], buf[offset + 2], buf[offset + 3]};
			// The low two bits hold the length size minus one, so 0xFF gives 4-byte NAL length
			// prefixes.
			parts.nalUnitLen = (buf[offset + 4] & 0x03) + 1;
			int pos = offset + 5;
			int end = offset + len;
			int numSPS = buf[pos++] & 0x1f;
			for (int i = 0; i < numSPS; i++)
			{
				int size = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
				pos += 2;
				if (pos + size > end)
					return null;
				byte[] sps = new byte[size];
				System.arraycopy(buf, pos, sps, 0, size);
				if (parts.sps == null)
					parts.sps = sps;
				pos += size;
			}
			// The PPS section is optional; a record that ends right after the SPS list yields an
			// empty ppss.
			if (pos < end)
			{
				int numPPS = buf[pos++] & 0xff;
				for (int i = 0; i < numPPS; i++)
				{
					int size = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
					pos += 2;
					if (pos + size > end)
						return null;
					byte[] pps = new byte[size];
					System.arraycopy(buf, pos, pps, 0, size);
					parts.ppss.add(pps);
					pos += size;
				}
			}
			return parts;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		return codecConfigInfoToAVCC(codecConfigInfo, null);
	}

	/**
	 * Builds a record with one SPS and every PPS. Profile, compatibility and level default to
	 * bytes 1 to 3 of the SPS, just past its NAL header. Returns null when the SPS is missing or
	 * shorter than 4 bytes.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo, byte[] profileLevel)
	{
		byte[] sps = codecConfigInfo.sps;
		if (sps == null || sps.length < 4)
			return null;
		if (profileLevel == null)
			profileLevel = new byte[]{sps[1], sps[2], sps[3]};

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(profileLevel, 0, 3);
		// 0xFF sets the reserved bits and a length size minus one of 3, so frames paired with this
		// record must use 4-byte NAL lengths; 0xE1 sets the reserved bits and an SPS count of 1.
		out.write(0xff);
		out.write(0xe1);
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		List<byte[]> ppss = codecConfigInfo.ppss;
		int count = ppss == null ? 0 : ppss.size();
		out.write(count);
		for (int i = 0; i < count; i++)
		{
			byte[] pps = ppss.get(i);
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/*
	 * NAL units of a length prefixed frame as {offset, length} pairs
	 */
	public static List<int[]> getNALUnits(byte[] buf, int offset, int len, int nalUnitLen)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int pos = offset;
		int end = offset + len;
		// Each unit starts with a big-endian size of nalUnitLen bytes. A zero size, or one that
		// runs past end, stops the walk and drops the rest, so a damaged frame yields only its
		// leading whole units.
		while (pos + nalUnitLen <= end)
		{
			int size = 0;
			for (int i = 0; i < nalUnitLen; i++)
				size = (size << 8) | (buf[pos + i] & 0xff);
			pos += nalUnitLen;
			if (size <= 0 || pos + size > end)
				break;
			ret.add(new int[]{pos, size});
			pos += size;
		}
		return ret;
	}

	/*
	 * NAL units of a start code delimited (Annex B) frame as {offset, length} pairs
	 */
	public static List<int[]> getAnnexBNALUnits(byte[] buf, int offset, int len)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int end = offset + len;
		int start = -1;
		int i = offset;
		// Each unit runs from just after one 00 00 01 to the next. Trailing zero bytes are
		// trimmed, so the leading zero of a four-byte start code is not counted in the previous
		// unit. The last unit runs to end untrimmed, and bytes before the first start code are
		// ignored.
		while (i + 2 < end)
		{
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1)
			{
				if (start >= 0)
				{
					int nalEnd = i;
					while (nalEnd > start && buf[nalEnd - 1] == 0)
						nalEnd--;
					ret.add(new int[]{start, nalEnd - start});
				}
				i += 3;
				start = i;
			}
			else
				i++;
		}
		if (start >= 0 && start < end)
			ret.add(new int[]{start, end - start});
		return ret;
	}

	private static boolean isAnnexB(byte[] buf, int offset, int len)
	{
		// The framing is decided from the first three or four bytes at offset only.
		return len >= 4 && buf[offset] == 0 && buf[offset + 1] == 0 && (buf[offset + 2] == 1 || (buf[offset + 2] == 0 && buf[offset + 3] == 1));
	}

	/**
	 * Copies the SPS and PPS units out of a frame in either framing; a later SPS replaces an
	 * earlier one and every PPS is appended. Returns null unless at least one SPS and one PPS were
	 * found.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len)
	{
		// A frame that does not begin with a start code is read as having 4-byte length prefixes.
		List<int[]> nalUnits = isAnnexB(buf, offset, len) ? getAnnexBNALUnits(buf, offset, len) : getNALUnits(buf, offset, len, 4);
		RTPPacketCodecConfigInfo ret = null;
		for (int[] nalUnit : nalUnits)
		{
			int nalType = buf[nalUnit[0]] & 0x1f;
			if (nalType != NALTYPE_SPS && nalType != NALTYPE_PPS)
				continue;
			byte[] data = new byte[nalUnit[1]];
			System.arraycopy(buf, nalUnit[0], data, 0, data.length);
			if (ret == null)
			{
				ret = new RTPPacketCodecConfigInfo();
				ret.ppss = new ArrayList<byte[]>();
			}
			if (nalType == NALTYPE_SPS)
				ret.sps = data;
			else
				ret.ppss.add(data);
		}
		if (ret != null && (ret.sps == null || ret.ppss.size() == 0))
			return null;
		return ret;
	}

	/*
	 * FLV frame type of a frame: 1 key frame, 2 inter frame, 3 disposable (B) frame
	 */
	public static int extractFrameType(byte[] buf, int offset, int len, int nalUnitLen)
	{
		// The first IDR or non-IDR slice unit decides. IDR gives 1; for a slice, slice_type modulo
		// 5 equal to 1 (B) gives 3 and any other value gives 2. Frames with no slice, or whose
		// slice header fails to parse, give 2.
		for (int[] nalUnit : getNALUnits(buf, offset, len, nalUnitLen))
		{
			int nalType = buf[nalUnit[0]] & 0x1f;
			if (nalType == NALTYPE_IDR)
				return 1;
			if (nalType != NALTYPE_SLICE)
				continue;
			try
			{
				// At most 16 bytes after the NAL header are unescaped, which covers the two ue
				// fields read here.
				ExpGolombReader r = new ExpGolombReader(nalUnescape(buf, nalUnit[0] + 1, Math.min(nalUnit[1] - 1, 16)));
				r.ue();	// first_mb_in_slice
				int sliceType = r.ue() % 5;
				return sliceType == 1 ? 3 : 2;
			}
			catch (Exception e)
			{
				return 2;
			}
		}
		return 2;
	}

	/**
	 * Appends the {offset, length} pairs of SEI units to the caller's list without clearing it.
	 */
	public static void getSEINALUnits(byte[] buf, int offset, int len, List<int[]> seiNALUnits, int nalUnitLen)
	{
		for (int[] nalUnit : getNALUnits(buf, offset, len, nalUnitLen))
		{
			if ((buf[nalUnit[0]] & 0x1f) == NALTYPE_SEI)
				seiNALUnits.add(nalUnit);
		}
	}

	/**
	 * Rewrites each length prefix with a new width, for example from 2-byte to 4-byte lengths, and
	 * copies each unit unchanged. Units past a bad length are dropped, and a frame with no
	 * readable unit gives null.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] buf, int offset, int len, int fromNALUnitLen, int toNALUnitLen)
	{
		List<int[]> nalUnits = getNALUnits(buf, offset, len, fromNALUnitLen);
		if (nalUnits.size() == 0)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + nalUnits.size() * 4);
		for (int[] nalUnit : nalUnits)
		{
			for (int i = toNALUnitLen - 1; i >= 0; i--)
				out.write((nalUnit[1] >> (8 * i)) & 0xff);
			out.write(buf, nalUnit[0], nalUnit[1]);
		}
		return out.toByteArray();
	}

	/*
	 * Rewrites a frame whose NAL units are partly start code delimited into a 4 byte length prefixed frame; the bytes before offset are kept
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buf, int offset, int len, int nalMixSize)
	{
		// The bytes before offset are copied first, so any header ahead of the frame survives
		// unchanged.
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + offset + 16);
		out.write(buf, 0, offset);
		int pos = offset;
		int end = offset + len;
		while (pos + 4 <= end)
		{
			// Each unit is classified on its own: either a start code of nalMixSize bytes (3 or 4)
			// at pos, or a 4-byte big-endian length.
			boolean startCode = buf[pos] == 0 && buf[pos + 1] == 0 && (nalMixSize == 3 ? buf[pos + 2] == 1 : (buf[pos + 2] == 0 && buf[pos + 3] == 1));
			int start;
			int size;
			if (startCode)
			{
				start = pos + nalMixSize;
				int next = start;
				// A start-coded unit runs to the next 00 00 01 or to end; with 4-byte start codes,
				// the zero before that 00 00 01 belongs to the next start code and is left out.
				while (next + 2 < end && !(buf[next] == 0 && buf[next + 1] == 0 && buf[next + 2] == 1))
					next++;
				if (next + 2 >= end)
					next = end;
				else if (nalMixSize == 4 && next > start && buf[next - 1] == 0)
					next--;
				// For example 00 00 00 01 65 AA BB with nalMixSize 4 finds no further start code,
				// so size is 3 and the output is 00 00 00 03 65 AA BB.
				size = next - start;
			}
			else
			{
				size = ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
				start = pos + 4;
				// A length that is negative or overruns end is clamped to the remaining bytes, so
				// the loop always advances and ends; fewer than 4 trailing bytes are not copied.
				if (size < 0 || start + size > end)
					size = end - start;
			}
			out.write((size >> 24) & 0xff);
			out.write((size >> 16) & 0xff);
			out.write((size >> 8) & 0xff);
			out.write(size & 0xff);
			out.write(buf, start, size);
			pos = start + size;
		}
		return out.toByteArray();
	}

	/**
	 * Converts a 4-byte length prefixed frame into a fragment list in start code form, with each
	 * unit fragment built over its range of buf. For key frames (frameType 1) with an SPS
	 * available, the SPS and every PPS come first, each behind 00 00 00 01. Returns null when no
	 * NAL unit can be read.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buf, int offset, int len, int frameType, H264CodecConfigParts codecConfigParts)
	{
		List<int[]> nalUnits = getNALUnits(buf, offset, len, 4);
		if (nalUnits.size() == 0)
			return null;
		byte[] startCode = {0, 0, 0, 1};
		PacketFragmentList ret = new PacketFragmentList();
		if (frameType == 1 && codecConfigParts != null && codecConfigParts.sps != null)
		{
			ret.addPacketFragment(new PacketFragment(startCode, 0, 4));
			ret.addPacketFragment(new PacketFragment(codecConfigParts.sps, 0, codecConfigParts.sps.length));
			for (byte[] pps : codecConfigParts.ppss)
			{
				ret.addPacketFragment(new PacketFragment(startCode, 0, 4));
				ret.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		for (int[] nalUnit : nalUnits)
		{
			ret.addPacketFragment(new PacketFragment(startCode, 0, 4));
			ret.addPacketFragment(new PacketFragment(buf, nalUnit[0], nalUnit[1]));
		}
		return ret;
	}

	/**
	 * Gives the configuration in start code form: start code and SPS, then a start code and PPS
	 * for each PPS; null without an SPS.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts codecConfigParts)
	{
		if (codecConfigParts == null || codecConfigParts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] startCode = {0, 0, 0, 1};
		out.write(startCode, 0, 4);
		out.write(codecConfigParts.sps, 0, codecConfigParts.sps.length);
		for (byte[] pps : codecConfigParts.ppss)
		{
			out.write(startCode, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	public static boolean isValidProfile(int profileIDC)
	{
		for (int profile : VALID_PROFILES)
		{
			if (profile == profileIDC)
				return true;
		}
		return false;
	}

	/**
	 * Level 9 is in the table, so it also counts as valid.
	 */
	public static boolean isValidLevel(int levelIDC)
	{
		for (int[] limit : LEVEL_LIMITS)
		{
			if (limit[0] == levelIDC)
				return true;
		}
		return false;
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 122:
			return "High 4:2:2";
		case 244:
			return "High 4:4:4";
		default:
			return "" + profileIDC;
		}
	}

	/**
	 * Level 31 gives "3.1" and 9 gives "1b".
	 */
	public static String levelIDCToString(int levelIDC)
	{
		if (levelIDC == 9)
			return "1b";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/*
	 * Lowest level whose frame size, macroblock rate and bitrate (bits/s) limits fit the stream
	 */
	public static int estimateLevel(int width, int height, double frameRate, long bitrate)
	{
		// Dimensions round up to whole 16-pixel macroblocks, and the frame rate defaults to 30
		// when not positive. For 1280x720 at 30 fps and 4,000,000 bits/s there are 3600
		// macroblocks and 108000 per second, so level 30 fails on frame size and 31 is returned.
		long frameSizeMbs = ((width + 15) / 16) * (long)((height + 15) / 16);
		double mbsPerSecond = frameSizeMbs * (frameRate > 0 ? frameRate : 30.0);
		for (int[] limit : LEVEL_LIMITS)
		{
			// Level 9 is skipped, so it is never returned; a stream beyond every row gets 52.
			if (limit[0] == 9)
				continue;
			if (frameSizeMbs <= limit[2] && mbsPerSecond <= limit[1] && bitrate <= limit[3] * 1000L)
				return limit[0];
		}
		return 52;
	}
}
