/*
 * Reads and writes the 7-byte AAC ADTS frame header and the two-byte codec configuration,
 * converting between raw bytes and AACFrame objects. decodeFrame is the core reader:
 * decodeFirstChunkAACP calls it to find two consecutive headers, and compareFrameParams repeats
 * its sync, rate and channel parsing without building an object. frameToDTSBuffer and
 * encodeAACCodecConfig write bytes back from an AACFrame, and decodeAACCodecConfig reads the
 * configuration form. Every reader and writer here shares the two lookup tables, whose positions
 * are the indices stored in the bytes.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	public static final int AAC_HEADER_SIZE = 7;

	/**
	 * Position in this array is the 4-bit rate index stored in headers, so index 4 maps to 44100.
	 */
	public static final int AAC_SAMPLERATES[] =
	{ 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	/**
	 * Position is the 3-bit channel index, so index 7 maps to 8 channels and index 0 to 0.
	 */
	public static final int AAC_CHANNELS[] =
	{ 0, 1, 2, 3, 4, 5, 6, 8 };

	/**
	 * A rate not in the table yields 0, the same result as a match on 96000, so callers cannot
	 * tell a miss from index 0.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int result = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Unknown counts such as 7 return 0, the same as a match on 0 channels.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int result = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the absolute offset of the first header that is followed, size bytes later, by
	 * another valid header, so a lone 0xFFF bit pattern inside payload is not taken as a frame; if
	 * none is found the input offset comes back unchanged.
	 */
	public static int decodeFirstChunkAACP(byte data[], int offset, long length)
	{
		int nextFrameOffset = offset;
		for (int i = 0; i < length - AAC_HEADER_SIZE; i++)
		{
			AACFrame aac = AACUtils.decodeFrame(data, i + offset);
			if (aac == null)
				continue;

			// The bound check keeps the second decodeFrame read, which touches seven bytes, within
			// the length.
			if ((i + offset + aac.getSize() + AAC_HEADER_SIZE < length) && AACUtils.decodeFrame(data, i + offset + aac.getSize()) != null)
			{
				nextFrameOffset = i + offset;
				break;
			}
		}
		return nextFrameOffset;
	}

	public static boolean compareFrameParams(byte[] data, long offset, int rateIndex, int channelIndex)
	{
		boolean result = false;
		int frame_ofs = (int) offset;

		// Sync word: twelve set bits spanning byte 0 and the high nibble of byte 1.
		if ((data[frame_ofs + 0] & 0xff) == 0xff && (data[frame_ofs + 1] & 0xf0) == 0xf0)
		{
			int rate_index = (data[frame_ofs + 2] & 0x3c) >> 2;
			// The channel index straddles bytes 2 and 3: one bit from the bottom of byte 2 and two
			// from the top of byte 3.
			int channel_index = ((data[frame_ofs + 2] & 0x01) << 2) + (((data[frame_ofs + 3] >> 6) & 0x03));

			if (rateIndex == rate_index && channelIndex == channel_index)
				result = true;
		}

		return result;
	}

	public static void frameToDTSBuffer(AACFrame aac, byte[] outData, int outOffset)
	{
		int rate_index = aac.getRateIndex();
		int profile_id = aac.getProfileObjectType();
		int channel_index = aac.getChannelIndex();
		int size = aac.getSize();
		boolean no_crc = aac.isErrorBitsAbsent();

		// create ADTS header
		outData[outOffset + 0] = (byte) 0xff;
		// Low bit set means no CRC follows the header.
		outData[outOffset + 1] = (byte) (0xf0 + (no_crc ? 1 : 0));
		// The header stores the object type minus one, matching the plus one in decodeFrame, so
		// type 2 is written as 1. The following += steps add bit fields that do not overlap, so
		// each addition acts as a bitwise OR within the byte.
		outData[outOffset + 2] = (byte) ((((profile_id - 1) & 0x3) << 6));
		outData[outOffset + 2] += (byte) (((rate_index << 2) & 0x3c));
		outData[outOffset + 2] += (byte) ((channel_index >> 2) & 1);
		outData[outOffset + 3] = (byte) (((channel_index & 0x3) << 6));

		// The 13-bit frame length is split: top 2 bits into byte 3, middle 8 into byte 4, low 3
		// into the top of byte 5; size 256 gives byte 4 = 0x20 and zeros in the other two fields.
		outData[outOffset + 5] = (byte) (((size & 0x7) << 5));
		outData[outOffset + 4] = (byte) ((size >> 3) & 0xff);
		outData[outOffset + 3] += (byte) ((size >> 11) & 0x03);

		// Buffer fullness is fixed at 2047: its top 5 bits (31) finish byte 5 and its low 6 bits
		// become 0xFC in byte 6.
		outData[outOffset + 5] += (byte) ((2047 >> 6) & 0x1f);
		outData[outOffset + 6] = (byte) (((2047 << 2) & 0xff));
		int cnt = aac.getRdb(); // raw data blocks in frame
		// Byte 6 ends with the raw data block count, of which only the low 2 bits are kept.
		outData[outOffset + 6] += (byte) (cnt & 3);
	}

	public static AACFrame decodeFrame(byte[] data, long offset)
	{
		AACFrame aac = null;
		int no_crc = 0;
		int size = 0;

		int frame_ofs = (int) offset;
		if ((data[frame_ofs + 0] & 0xff) == 0xff && (data[frame_ofs + 1] & 0xf0) == 0xf0)
		{
			boolean error_bits_absent = (data[frame_ofs + 1] & 1) == 1;
			int profile_object_type = ((data[frame_ofs + 2] >> 6) & 0x03) + 1;
			int rate_index = (data[frame_ofs + 2] & 0x3c) >> 2;
			// The field has 4 bits, so indices 13 to 15 fall outside the table and make the method
			// return null.
			if(rate_index >= 0 && rate_index < AAC_SAMPLERATES.length)
			{
				int sample_rate = AAC_SAMPLERATES[rate_index];
				int channel_index = ((data[frame_ofs + 2] & 0x01) << 2) + (((data[frame_ofs + 3] >> 6) & 0x03));
				if(channel_index >= 0 && channel_index < AAC_CHANNELS.length)
				{
					int channels = AAC_CHANNELS[channel_index];
			
					// Reassembles the 13-bit length that frameToDTSBuffer splits across bytes 3 to
					// 5.
					size = (((data[frame_ofs + 3] & 0x03) << 8) + (data[frame_ofs + 4] & 0xff) << 3) + (((data[frame_ofs + 5] >> 5) & 0x07));
					if (size > 0)
					{
						// A count of 0 to 3; AACFrame.getSampleCount turns it into (rdb + 1) *
						// 1024 samples, so 0 means 1024.
						int rdb = (data[frame_ofs + 6] & 0x03);
		
						aac = new AACFrame();
						aac.setChannelIndex(channel_index);
						aac.setChannels(channels);
						aac.setRdb(rdb);
						aac.setRateIndex(rate_index);
						aac.setSampleRate(sample_rate);
						aac.setSize(size);
						aac.setErrorBitsAbsent(error_bits_absent);
						aac.setProfileObjectType(profile_object_type);
					}
				}
			}
		}
		return aac;
	}

	/**
	 * Writes two bytes: 5-bit object type, 4-bit rate index, 4-bit channel index, then three zero
	 * bits. Type 2, rate index 4 and channel index 2 give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] outData, int offset)
	{

		int objectType = frame.getProfileObjectType();
		int srIndex = frame.getRateIndex();
		int channels = frame.getChannelIndex();

		outData[offset + 0] = (byte) (objectType << 3);
		outData[offset + 0] += (byte) (srIndex >> 1);

		// After the cast only the rate index's low bit survives, in the byte's top bit.
		outData[offset + 1] = (byte) (srIndex << 7);
		outData[offset + 1] += (byte) (channels << 3);

	}

	/**
	 * Types outside the cases keep the default string, built from a prefix and the number.
	 */
	public static String profileObjectTypeToString(int profileObjectType)
	{
		String name = Base64.replace(119, "") + profileObjectType + "";
		switch (profileObjectType)
		{
			case 0:
				name = JSON.insert("", 27);
				break;
			case 1:
				name = Base64.replace(40, "");
				break;
			case 2:
				name = JSON.insert("", 3);
				break;
			case 3:
				name = Base64.replace(-41, "");
				break;
			case 4:
				name = JSON.insert("", 4);
				break;
			case 5:
				name = Base64.replace(341, "");
				break;
			case 6:
				name = Base64.replace(495, "");
				break;
			case 7:
				name = JSON.insert("", 1073);
				break;
			case 8:
				name = JSON.insert("", 89);
				break;
			case 9:
				name = Base64.replace(2013, "");
				break;
			case 10:
				name = JSON.insert("", 3213);
				break;
			case 11:
				name = Base64.replace(2301, "");
				break;
			case 12:
				name = JSON.insert("", 120);
				break;
			case 13:
				name = JSON.insert("", 539);
				break;
			case 14:
				name = JSON.insert("", 477);
				break;
			case 15:
				name = Base64.replace(1485, "");
				break;
			case 16:
				name = JSON.insert("", 48);
				break;
			case 17:
				name = Base64.replace(-6, "");
				break;
			case 18:
				name = Base64.replace(6, "");
				break;
			case 19:
				name = Base64.replace(4, "");
				break;
			case 20:
				name = Base64.replace(177, "");
				break;
			case 21:
				name = JSON.insert("", 1925);
				break;
			case 22:
				name = JSON.insert("", 1539);
				break;
			case 23:
				name = Base64.replace(629, "");
				break;
			case 24:
				name = Base64.replace(54, "");
				break;
			case 25:
				name = JSON.insert("", 7);
				break;
			case 26:
				name = Base64.replace(77, "");
				break;
			case 27:
				name = JSON.insert("", 4);
				break;
			case 28:
				name = JSON.insert("", 5);
				break;
			case 29:
				name = Base64.replace(108, "");
				break;
			case 30:
				name = JSON.insert("", 92);
				break;
			case 31:
				name = JSON.insert("", 65);
				break;
			case 32:
				name = JSON.insert("", 197);
				break;
			case 33:
				name = Base64.replace(3, "");
				break;
			case 34:
				name = JSON.insert("", 1595);
				break;
			default:
				break;
		}
		return name;
	}

	/**
	 * Reverses encodeAACCodecConfig, so 0x12 0x10 decodes to type 2, rate index 4, channel index
	 * 2. Indices beyond the tables leave sample rate or channel count at 0, and size stays 0 since
	 * the configuration carries none.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		int profile_object_type = (data[offset] & 0xf8) >> 3;
		int rate_index = ((data[offset] & 0x7) << 1) + (((data[offset + 1] & 0x80) >> 7) & 1);
		int channel_index = (data[offset + 1] & 0x7f) >> 3;

		int sample_rate = 0;
		int channels = 0;
		if(rate_index >= 0 && rate_index < AAC_SAMPLERATES.length)
			sample_rate = AAC_SAMPLERATES[rate_index];
		
		if(channel_index >= 0 && channel_index < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channel_index];

		AACFrame aac = null;
		aac = new AACFrame();

		aac.setProfileObjectType(profile_object_type);
		aac.setChannelIndex(channel_index);
		aac.setChannels(channels);
		aac.setRateIndex(rate_index);
		aac.setSampleRate(sample_rate);
		return aac;
	}

	/**
	 * The returned array is a new copy of length bytes taken from offset.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int length)
	{
		decodeAACCodecConfig(data, offset);

		byte buf[] = new byte[length];
		System.arraycopy(data, offset, buf, 0, length);
		return buf;
	}

}
