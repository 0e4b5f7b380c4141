// Stands in for MP3BufferedDecoder of this project's modified copy of the MPEG audio decoder library
// (javazoom.jl.decoder.buffered.MP3BufferedDecoder): MPEG-1, -2 and -2.5 audio frame header sync and parsing.
// A header is the frame's first four bytes as a big-endian int; h_version holds the two version bits
// (0 MPEG-2.5, 2 MPEG-2, 3 MPEG-1) and h_layer the layer 1 to 3.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	private static final int[][] FREQUENCIES = { { 11025, 12000, 8000 }, {}, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };

	private static final int[][] BITRATES_MPEG1 = {
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } };

	private static final int[][] BITRATES_MPEG2 = {
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

	// bits that stay the same from frame to frame: sync, version, layer and sample frequency
	private static final int FIXED_BITS = 0xFFFE0C00;

	/**
	 * Returns the four bytes as a header when they hold a valid frame header, else 0. In STRICT_SYNC mode the header
	 * must also match the stream that the last INITIAL_SYNC decodeHeader recorded in headerData.
	 */
	public static int syncHeader(byte syncmode, byte[] b, MP3HeaderData headerData)
	{
		if (b == null || b.length < 4)
			return 0;
		int header = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		int version = (header >>> 19) & 3;
		int layer = (header >>> 17) & 3;
		int bitrateIndex = (header >>> 12) & 15;
		int frequencyIndex = (header >>> 10) & 3;
		if (version == 1 || layer == 0 || bitrateIndex == 15 || frequencyIndex == 3)
			return 0;
		if (syncmode != INITIAL_SYNC && headerData.h_syncword != 0 && (header & FIXED_BITS) != headerData.h_syncword)
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData headerData)
	{
		headerData.h_version = (header >>> 19) & 3;
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 15;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
		if (syncmode == INITIAL_SYNC)
			headerData.h_syncword = header & FIXED_BITS;
	}

	public static int frequency(MP3HeaderData headerData)
	{
		return FREQUENCIES[headerData.h_version][headerData.h_sample_frequency];
	}

	static int bitrate(MP3HeaderData headerData)
	{
		int[][] table = headerData.h_version == 3 ? BITRATES_MPEG1 : BITRATES_MPEG2;
		return table[headerData.h_layer - 1][headerData.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 3 && headerData.h_version != 3)
			return 576;
		return 1152;
	}

	/**
	 * Returns the frame's size in bytes without its four-byte header.
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = bitrate(headerData);
		int frequency = frequency(headerData);
		int size;
		if (headerData.h_layer == 1)
			size = (12 * bitrate / frequency + headerData.h_padding_bit) * 4;
		else if (headerData.h_layer == 3 && headerData.h_version != 3)
			size = 72 * bitrate / frequency + headerData.h_padding_bit;
		else
			size = 144 * bitrate / frequency + headerData.h_padding_bit;
		return size - 4;
	}
}
