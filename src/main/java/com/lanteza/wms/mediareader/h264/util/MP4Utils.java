/*
 * Reads the body of an esds box into an ESDSData, starting at the reader's position and reading
 * big-endian one byte at a time. It walks the ES descriptor (tag 3), the decoder config (tag 4)
 * and the decoder specific info (tag 5). If an expected tag is missing it returns what has been
 * filled so far, with the reader left just after the wrong tag byte.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	private static int readByte(IRandomAccessReader f) throws Exception
	{
		byte[] b = new byte[1];
		f.read(b, 0, 1);
		return b[0] & 0xff;
	}

	private static long readInt(IRandomAccessReader f, int len) throws Exception
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte(f);
		return value;
	}

	/**
	 * Length in 7-bit groups, where a set high bit means another byte follows, up to four bytes:
	 * 0x81 0x10 gives (1 << 7) | 0x10 = 144.
	 */
	private static int readDescriptorSize(IRandomAccessReader f) throws Exception
	{
		int size = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(f);
			size = (size << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				break;
		}
		return size;
	}

	/*
	 * body of an esds box (version/flags, ES descriptor with its decoder config and decoder specific info) at the reader's position
	 */
	public static ESDSData readESDSData(IRandomAccessReader f) throws Exception
	{
		ESDSData esdsData = new ESDSData();
		readInt(f, 4);	// version and flags
		if (readByte(f) != 0x03)
			return esdsData;
		readDescriptorSize(f);
		esdsData.esId = (int)readInt(f, 2);
		int flags = readByte(f);
		// Flag 0x80 adds a 2-byte depends-on ES id, 0x40 a URL after a length byte, and 0x20 a
		// 2-byte OCR ES id; all are skipped.
		if ((flags & 0x80) != 0)
			readInt(f, 2);
		if ((flags & 0x40) != 0)
		{
			int urlLen = readByte(f);
			f.seek(f.getFilePointer() + urlLen);
		}
		if ((flags & 0x20) != 0)
			readInt(f, 2);
		if (readByte(f) != 0x04)
			return esdsData;
		readDescriptorSize(f);
		esdsData.objectTypeIndication = readByte(f);
		// The stream type is the top six bits; the low two bits are dropped.
		esdsData.streamType = readByte(f) >> 2;
		esdsData.bufferSize = (int)readInt(f, 3);
		esdsData.maxBitrate = readInt(f, 4);
		esdsData.avgBitrate = readInt(f, 4);
		if (readByte(f) != 0x05)
			return esdsData;
		// The decoder specific info is read in full into specData, using its descriptor size.
		int size = readDescriptorSize(f);
		esdsData.specData = new byte[size];
		f.read(esdsData.specData, 0, size);
		return esdsData;
	}
}
