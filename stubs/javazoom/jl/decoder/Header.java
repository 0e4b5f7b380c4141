// Stands in for Header of this project's modified copy of the MPEG audio decoder library (javazoom.jl.decoder.Header):
// the header of the frame a Bitstream read last, with the VBR (Xing or VBRI) frame count when the frame carries one.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Header
{
	private final int header;
	private final MP3HeaderData data = new MP3HeaderData();
	private boolean vbr = false;
	private int vbrFrames = 0;

	Header(int header, byte[] frame, int frameSize)
	{
		this.header = header;
		MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, data);
		if (data.h_layer != 3)
			return;
		int xing = data.h_protection_bit == 0 ? 2 : 0;
		if (data.h_version == 3)
			xing += data.h_mode == 3 ? 17 : 32;
		else
			xing += data.h_mode == 3 ? 9 : 17;
		if (matches(frame, frameSize, xing, "Xing"))
		{
			vbr = true;
			if ((readInt(frame, xing + 4) & 1) != 0)
				vbrFrames = readInt(frame, xing + 8);
		}
		else if (matches(frame, frameSize, 32, "VBRI"))
		{
			vbr = true;
			vbrFrames = readInt(frame, 32 + 14);
		}
	}

	private static boolean matches(byte[] frame, int frameSize, int offset, String tag)
	{
		if (offset + 18 > frameSize)
			return false;
		for (int i = 0; i < 4; i++)
			if (frame[offset + i] != tag.charAt(i))
				return false;
		return true;
	}

	private static int readInt(byte[] b, int offset)
	{
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	/**
	 * Always the header's own bitrate. The decoder library's Header.bitrate() returns an average
	 * worked out from the Xing or VBRI data when a stream is VBR.
	 */
	public int bitrate()
	{
		return data.bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public boolean vbr()
	{
		return vbr;
	}

	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int frameLength = MP3BufferedDecoder.calculateFrameSize(data) + 4 - data.h_padding_bit;
		return frameLength > 0 ? streamsize / frameLength : 0;
	}

	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(header >>> 24);
		syncHeader[1] = (byte)(header >>> 16);
		syncHeader[2] = (byte)(header >>> 8);
		syncHeader[3] = (byte)header;
	}
}
