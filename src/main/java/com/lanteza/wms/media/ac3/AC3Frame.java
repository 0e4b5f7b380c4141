/*
 * Holds the fields decoded from an AC-3 or E-AC-3 sync frame header or sample entry box. It also
 * holds the derived sample rate, channel count, frame size in bytes, samples per frame and bitrate
 * in bits per second, plus the leading header bytes kept as codec config.
 */
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	public boolean eac3 = false;
	public int fscod = 0;
	public int frmsizecod = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int strmtyp = 0;
	public int numblkscod = 3;
	public int sampleRate = 0;
	public int channels = 0;
	public int frameSize = 0;
	public int samplesPerFrame = 1536;
	public int bitrate = 0;
	public byte[] header = null;

	public boolean isEAC3()
	{
		return eac3;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public String toString()
	{
		return "{" + (eac3 ? "E-AC3" : "AC3") + " sampleRate:" + sampleRate + " channels:" + channels + " frameSize:" + frameSize + " bitrate:" + bitrate + "}";
	}
}
