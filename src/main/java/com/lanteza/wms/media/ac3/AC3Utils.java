/*
 * Converts between AC-3 and E-AC-3 sync frame headers, the AC3Frame model and sample entry box
 * bodies, and builds the stream's private data. decodeAC3Frame reads a real header. boxToAC3Frame
 * works from a box and builds a synthetic 8-byte header with frameToHeader, so either path yields
 * an AC3Frame whose header serves as the codec config. ac3FrameToBox and boxToAC3Frame share one
 * bit layout, and isCodecConfigEAC3 decodes a stored config to tell the two formats apart.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;

public class AC3Utils
{
	public static final int HEADER_SIZE = 8;
	/**
	 * Indexed by fscod; the half rates are indexed by E-AC-3's fscod2 when fscod is 3.
	 */
	public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	public static final int[] SAMPLE_RATES_HALF = {24000, 22050, 16000};
	/**
	 * Nominal kbps indexed by frmsizecod >> 1, because each rate has two frame size codes.
	 */
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	/**
	 * Channel count for each acmod, without the LFE channel, which is added separately.
	 */
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	/**
	 * Audio blocks per frame indexed by numblkscod; each block is 256 samples.
	 */
	public static final int[] BLOCKS = {1, 2, 3, 6};

	/**
	 * Frame length in 16-bit words: 2 per kbps at fscod 0, 3 per kbps at fscod 2, and for 44.1 kHz
	 * kbps*1000*1536/(44100*16) truncated plus one when frmsizecod is odd. Example: code 28 is 384
	 * kbps, 589824000/705600 = 835 words, and code 29 gives 836.
	 */
	private static int frameSizeWords(int fscod, int frmsizecod)
	{
		int kbps = BITRATES[frmsizecod >> 1];
		if (fscod == 0)
			return kbps * 2;
		if (fscod == 2)
			return kbps * 3;
		return (int)((kbps * 1000L * 1536) / (44100L * 16)) + (frmsizecod & 1);
	}

	/*
	 * parses the sync frame header at offset; null when there is no valid AC-3 or E-AC-3 header
	 */
	public static AC3Frame decodeAC3Frame(byte[] buf, int offset, int len)
	{
		// Needs the 0x0B77 sync word and at least 7 bytes; bsid sits in the top five bits of byte
		// 5 in both layouts.
		if (len < 7 || buf[offset] != 0x0b || buf[offset + 1] != 0x77)
			return null;
		int bsid = (buf[offset + 5] & 0xff) >> 3;
		AC3Frame frame = new AC3Frame();
		frame.bsid = bsid;
		// bsid up to 10 is AC-3, where 9 and 10 halve and quarter the sample rate; 11 to 16 is
		// E-AC-3; higher values are rejected.
		if (bsid <= 10)
		{
			// Reading starts after the sync word and crc1.
			BitReader r = new BitReader(buf, offset + 4, len - 4);
			frame.fscod = r.getInt(2);
			frame.frmsizecod = r.getInt(6);
			// fscod 3 is reserved, and codes 38 and above would index past the 19-entry rate
			// table.
			if (frame.fscod == 3 || frame.frmsizecod >= 38)
				return null;
			r.skip(5);
			frame.bsmod = r.getInt(3);
			frame.acmod = r.getInt(3);
			// These 2-bit fields exist only for certain acmod values; skipping them leaves the
			// reader on lfeon.
			if ((frame.acmod & 1) != 0 && frame.acmod != 1)
				r.skip(2);
			if ((frame.acmod & 4) != 0)
				r.skip(2);
			if (frame.acmod == 2)
				r.skip(2);
			frame.lfeon = r.getInt(1);
			// Example: fscod 0 with bsid 9 gives 48000 >> 1 = 24000 Hz.
			frame.sampleRate = SAMPLE_RATES[frame.fscod] >> Math.max(0, bsid - 8);
			frame.samplesPerFrame = 1536;
			frame.frameSize = frameSizeWords(frame.fscod, frame.frmsizecod) * 2;
			frame.bitrate = BITRATES[frame.frmsizecod >> 1] * 1000;
		}
		else if (bsid <= 16)
		{
			frame.eac3 = true;
			// E-AC-3 fields start right after the sync word: strmtyp, 3 skipped bits, then the
			// frame size in words minus one.
			BitReader r = new BitReader(buf, offset + 2, len - 2);
			frame.strmtyp = r.getInt(2);
			r.skip(3);
			// Example: a coded value of 767 gives (767 + 1) * 2 = 1536 bytes.
			frame.frameSize = (r.getInt(11) + 1) * 2;
			frame.fscod = r.getInt(2);
			// fscod 3 selects a reduced rate through fscod2, and such frames always have six
			// blocks.
			if (frame.fscod == 3)
			{
				int fscod2 = r.getInt(2);
				if (fscod2 == 3)
					return null;
				frame.numblkscod = 3;
				frame.sampleRate = SAMPLE_RATES_HALF[fscod2];
			}
			else
			{
				frame.numblkscod = r.getInt(2);
				frame.sampleRate = SAMPLE_RATES[frame.fscod];
			}
			frame.acmod = r.getInt(3);
			frame.lfeon = r.getInt(1);
			frame.samplesPerFrame = BLOCKS[frame.numblkscod] * 256;
			// Example: 1536 bytes at 48000 Hz with 1536 samples gives 1536*8*48000/1536 = 384000
			// bps.
			frame.bitrate = (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame);
		}
		else
			return null;
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		// Keeps up to eight bytes from the sync word on; a 7-byte input keeps seven.
		frame.header = new byte[Math.min(HEADER_SIZE, len)];
		System.arraycopy(buf, offset, frame.header, 0, frame.header.length);
		return frame;
	}

	/*
	 * codec config of an AC-3 stream: the header of its first sync frame
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return frame.header;
	}

	/**
	 * False for null or for anything that does not parse as an E-AC-3 header.
	 */
	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		if (codecConfig == null)
			return false;
		AC3Frame frame = decodeAC3Frame(codecConfig, 0, codecConfig.length);
		return frame != null && frame.isEAC3();
	}

	/*
	 * body of the sample entry box: dac3 for AC-3, dec3 (one independent substream) for E-AC-3
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		// The AC-3 body packs fscod, bsid, bsmod, acmod, lfeon and the 5-bit rate code into 24
		// bits, with the lowest 5 bits left zero.
		long bits;
		if (!frame.eac3)
		{
			bits = ((long)frame.fscod << 22) | ((long)frame.bsid << 17) | ((long)frame.bsmod << 14) | ((long)frame.acmod << 11) | ((long)frame.lfeon << 10) | ((long)(frame.frmsizecod >> 1) << 5);
			return new byte[]{(byte)(bits >> 16), (byte)(bits >> 8), (byte)bits};
		}
		// The E-AC-3 body holds a 13-bit data rate in kbps and 3 zero bits, then the fields of one
		// substream; fscod 3 is written as 0.
		int dataRate = frame.bitrate / 1000;
		byte[] ret = new byte[5];
		ret[0] = (byte)(dataRate >> 5);
		ret[1] = (byte)((dataRate << 3) & 0xf8);
		bits = ((long)(frame.fscod == 3 ? 0 : frame.fscod) << 22) | ((long)frame.bsid << 17) | ((long)frame.bsmod << 12) | ((long)frame.acmod << 9) | ((long)frame.lfeon << 8);
		ret[2] = (byte)(bits >> 16);
		ret[3] = (byte)(bits >> 8);
		ret[4] = (byte)bits;
		return ret;
	}

	/**
	 * encoded false reads the 3-byte AC-3 body and true the 5-byte E-AC-3 body, in the bit layout
	 * that ac3FrameToBox writes.
	 */
	public static AC3Frame boxToAC3Frame(byte[] box, int offset, int len, boolean encoded)
	{
		AC3Frame frame = new AC3Frame();
		BitReader r = new BitReader(box, offset, len);
		if (!encoded)
		{
			if (len < 3)
				return null;
			frame.fscod = r.getInt(2);
			frame.bsid = r.getInt(5);
			frame.bsmod = r.getInt(3);
			frame.acmod = r.getInt(3);
			frame.lfeon = r.getInt(1);
			int bitRateCode = r.getInt(5);
			if (frame.fscod == 3 || bitRateCode >= BITRATES.length)
				return null;
			// Only the rate code is stored, so frmsizecod is rebuilt as the even code of its pair;
			// at 44.1 kHz this gives the shorter of the two frame sizes.
			frame.frmsizecod = bitRateCode << 1;
			frame.bitrate = BITRATES[bitRateCode] * 1000;
			frame.sampleRate = SAMPLE_RATES[frame.fscod];
			frame.frameSize = frameSizeWords(frame.fscod, frame.frmsizecod) * 2;
		}
		else
		{
			if (len < 5)
				return null;
			frame.eac3 = true;
			frame.bitrate = r.getInt(13) * 1000;
			r.skip(3);
			frame.fscod = r.getInt(2);
			frame.bsid = r.getInt(5);
			r.skip(2);
			frame.bsmod = r.getInt(3);
			frame.acmod = r.getInt(3);
			frame.lfeon = r.getInt(1);
			// fscod 3 would index past SAMPLE_RATES.
			if (frame.fscod == 3)
				return null;
			frame.sampleRate = SAMPLE_RATES[frame.fscod];
			frame.numblkscod = 3;
			// No frame size is stored, so it is derived from the rate for 1536-sample frames;
			// example: 384000 * 1536 / 8 / 48000 = 1536 bytes.
			frame.frameSize = (int)((long)frame.bitrate * 1536 / 8 / frame.sampleRate);
		}
		frame.samplesPerFrame = 1536;
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.header = frameToHeader(frame);
		return frame;
	}

	public static byte[] boxToCodecConfig(byte[] box, boolean encoded)
	{
		AC3Frame frame = boxToAC3Frame(box, 0, box.length, encoded);
		return frame == null ? null : frame.header;
	}

	/**
	 * Builds a synthetic 8-byte sync header in the layout decodeAC3Frame reads, so a frame built
	 * from a box still carries codec config.
	 */
	private static byte[] frameToHeader(AC3Frame frame)
	{
		byte[] ret = new byte[HEADER_SIZE];
		ret[0] = 0x0b;
		ret[1] = 0x77;
		long bits;
		if (!frame.eac3)
		{
			// crc1 left 0; fscod, frmsizecod, bsid, bsmod, acmod, mix levels, lfeon
			bits = ((long)frame.fscod << 30) | ((long)frame.frmsizecod << 24) | ((long)frame.bsid << 19) | ((long)frame.bsmod << 16) | ((long)frame.acmod << 13);
			// lfeon goes right after acmod and whichever mix fields this acmod has, matching the
			// skips in decodeAC3Frame. Example: acmod 7 has two such fields, so pos is 9 and lfeon
			// lands at bit 8.
			int pos = 13;
			if ((frame.acmod & 1) != 0 && frame.acmod != 1)
				pos -= 2;
			if ((frame.acmod & 4) != 0)
				pos -= 2;
			if (frame.acmod == 2)
				pos -= 2;
			bits |= (long)frame.lfeon << (pos - 1);
			for (int i = 0; i < 6; i++)
				ret[2 + i] = (byte)(bits >> (8 * (5 - i)));
			return ret;
		}
		// The frame size is stored as words minus one, the inverse of the (n + 1) * 2 in
		// decodeAC3Frame.
		int words = frame.frameSize / 2 - 1;
		bits = ((long)words << 32) | ((long)frame.fscod << 30) | ((long)frame.numblkscod << 28) | ((long)frame.acmod << 25) | ((long)frame.lfeon << 24) | ((long)frame.bsid << 19);
		for (int i = 0; i < 6; i++)
			ret[2 + i] = (byte)(bits >> (8 * (5 - i)));
		return ret;
	}

	/*
	 * WAVEFORMATEX (little endian) for the stream with the sample entry box as its extra data
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		// Byte rate is bitrate / 8 and block align is the frame size, e.g. 384000 bps gives 48000
		// bytes per second; bits per sample is written as 16 and the last field holds the box
		// length.
		byte[] ret = new byte[18 + box.length];
		int formatTag = frame.eac3 ? 0xfffe : 0x2000;
		putLE(ret, 0, formatTag, 2);
		putLE(ret, 2, frame.channels, 2);
		putLE(ret, 4, frame.sampleRate, 4);
		putLE(ret, 8, frame.bitrate / 8, 4);
		putLE(ret, 12, frame.frameSize, 2);
		putLE(ret, 14, 16, 2);
		putLE(ret, 16, box.length, 2);
		System.arraycopy(box, 0, ret, 18, box.length);
		return ret;
	}

	/**
	 * Writes the low len bytes of value, least significant first.
	 */
	private static void putLE(byte[] buf, int offset, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte)(value >> (8 * i));
	}
}
