/*
 * Reads MPEG-4 Part 2 elementary stream headers. decodeConfigBytes scans for start codes and
 * parses the profile/level byte and the first video object layer with a bit reader.
 * extractCodecBytes cuts the configuration headers out of a packet, and formatPacket sets a
 * packet's frame type from its first VOP header. All start code matching goes through isStartCode,
 * which reads three bytes without bounds checks, so each caller's loop limit keeps those reads
 * inside the data.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG4Utils
{
	/**
	 * Pixel aspect ratios indexed by aspect_ratio_info; index 0 is treated as square.
	 */
	public static final int[][] PIXEL_ASPECT = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] data, int pos)
	{
		return data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1;
	}

	/*
	 * visual object sequence (profile and level) and video object layer headers of MPEG-4 part 2 video
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int length)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		boolean volFound = false;
		int end = offset + length;
		// The limit i + 4 < end keeps data[i + 4], the byte after the start code value, in range.
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i + 3] & 0xff;
			// The high nibble is the profile and the low nibble the level, so 0xF5 gives profile
			// 15 and level 5.
			if (code == 0xb0)
			{
				info.profile_and_level_indication = data[i + 4] & 0xff;
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f && !volFound)
			{
				try
				{
					decodeVOL(info, new BitReader(data, i + 4, end - (i + 4)));
					volFound = true;
				}
				catch (Exception e)
				{
					return null;
				}
			}
		}
		return volFound ? info : null;
	}

	/**
	 * Fields are read in bitstream order; bits that are not kept still have to be consumed so that
	 * later fields line up.
	 */
	private static void decodeVOL(MPEG4CodecConfigInfo info, BitReader r)
	{
		r.skip(1);	// random_accessible_vol
		info.vo_type = r.getInt(8);
		info.vo_ver_id = 1;
		if (r.getInt(1) == 1)
		{
			info.vo_ver_id = r.getInt(4);
			r.skip(3);
		}
		info.aspect_ratio_info = r.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = r.getInt(8);
			info.aspect_ratio_info_den = r.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = r.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			r.skip(3);	// chroma_format, low_delay
			if (r.getInt(1) == 1)
				r.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		info.shape = r.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			r.skip(4);
		r.skip(1);
		info.time_base_den = r.getInt(16);
		r.skip(1);
		info.fixed_vop_rate = r.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			// The VOP time increment uses the smallest width, at least 1, for which 1 << bits is
			// not below time_base_den: a den of 30 gives 5 bits, and an increment of 1 then gives
			// 30 fps.
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = r.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / (double)info.time_base_num;
		}
		// Size is only present for rectangular shape (0); other shapes keep whatever sizes info
		// already held.
		if (info.shape == 0)
		{
			r.skip(1);
			info.frameWidth = r.getInt(13);
			r.skip(1);
			info.frameHeight = r.getInt(13);
			r.skip(1);
			info.progressive_frame = r.getInt(1) == 1 ? 0 : 1;
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled: 352 wide with 12:11 gives 384, and the height is unchanged.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0 && info.aspect_ratio_info_num != info.aspect_ratio_info_den)
			info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
	}

	/*
	 * the configuration headers (everything before the first group of VOP or VOP start code); null when there is no video object layer
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return null;
		// The result runs from the first VOS or object/VOL start code (value 0xB0 or at most 0x2F)
		// up to the first GOV (0xB3) or VOP (0xB6) start code. It is null if that start code comes
		// before any VOL, or never appears.
		int start = -1;
		boolean volFound = false;
		for (int pos = 0; pos + 3 < size; pos++)
		{
			if (!isStartCode(data, pos))
				continue;
			int code = data[pos + 3] & 0xff;
			if (code == 0xb3 || code == 0xb6)
			{
				if (start >= 0 && volFound)
				{
					byte[] config = new byte[pos - start];
					System.arraycopy(data, start, config, 0, config.length);
					return config;
				}
				return null;
			}
			if (start < 0 && (code == 0xb0 || code <= 0x2f))
				start = pos;
			if (code >= 0x20 && code <= 0x2f)
				volFound = true;
		}
		return null;
	}

	/*
	 * sets the frame type of the packet from its VOP coding type (I key frame, B disposable, else inter frame)
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return false;
		// Stays 2 when no VOP start code is found.
		int frameType = 2;
		for (int i = 0; i + 4 < size; i++)
		{
			if (isStartCode(data, i) && (data[i + 3] & 0xff) == 0xb6)
			{
				// vop_coding_type is the top two bits of the byte after the VOP start code: 0 (I)
				// gives 1, 2 (B) gives 3, and 1 or 3 leave 2.
				int vopCodingType = (data[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				break;
			}
		}
		packet.setFrameType(frameType);
		// The array was taken before the fragments are cleared and is set back as one fragment of
		// size bytes, leaving a single contiguous fragment; the method returns false only when
		// toArray gives null.
		packet.clearFragments();
		packet.addFragment(new PacketFragment(data, 0, size));
		return true;
	}
}
