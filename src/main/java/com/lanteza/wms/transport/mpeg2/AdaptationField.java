/*
 * Parses one adaptation field, starting at its flags byte, from a byte range whose length is the
 * field length. The eight flags are always read when the length is positive. PCR, OPCR, the splice
 * countdown and private data are read in that fixed order, each only if its flag is set and enough
 * bytes remain. A field that is absent or cut short keeps its default value.
 */
package com.lanteza.wms.transport.mpeg2;

// The adaptation field of a transport stream packet (ISO/IEC 13818-1 2.4.3.4)
public class AdaptationField
{
	public int length = 0;
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean priority = false;
	public boolean PCRFlag = false;
	public boolean OPCRFlag = false;
	public boolean splicingPointFlag = false;
	public boolean privateDataFlag = false;
	public boolean extFlag = false;
	/**
	 * -1 marks a clock value that was not present or did not fit in the field.
	 */
	public long PCRBase = -1;
	public int PCRExt = -1;
	public long OPCRBase = -1;
	public int OPCRExt = -1;
	public int spliceCountdown = 0;
	public byte[] privateData = null;

	public AdaptationField(byte[] data, int offset, int length)
	{
		this.length = length;
		// A zero or negative length stores only the length, leaving every flag false.
		if (length <= 0)
			return;
		int pos = offset;
		int end = offset + length;
		int flags = data[pos++] & 0xFF;
		discontinuity = (flags & 0x80) != 0;
		randomAccess = (flags & 0x40) != 0;
		priority = (flags & 0x20) != 0;
		PCRFlag = (flags & 0x10) != 0;
		OPCRFlag = (flags & 0x08) != 0;
		splicingPointFlag = (flags & 0x04) != 0;
		privateDataFlag = (flags & 0x02) != 0;
		extFlag = (flags & 0x01) != 0;
		// Each clock takes 6 bytes: a 33-bit base, reserved bits, then a 9-bit extension.
		if (PCRFlag && pos + 6 <= end)
		{
			PCRBase = readClockBase(data, pos);
			// The extension is the low bit of byte 4 followed by all of byte 5. For example, 0x01
			// then 0x05 gives 261.
			PCRExt = ((data[pos + 4] & 0x01) << 8) | (data[pos + 5] & 0xFF);
			pos += 6;
		}
		if (OPCRFlag && pos + 6 <= end)
		{
			OPCRBase = readClockBase(data, pos);
			OPCRExt = ((data[pos + 4] & 0x01) << 8) | (data[pos + 5] & 0xFF);
			pos += 6;
		}
		if (splicingPointFlag && pos < end)
			spliceCountdown = data[pos++];
		if (privateDataFlag && pos < end)
		{
			// The private data length is capped to the bytes left, so a declared length past the
			// end yields a shorter array.
			int privateLen = Math.min(data[pos++] & 0xFF, end - pos);
			privateData = new byte[privateLen];
			System.arraycopy(data, pos, privateData, 0, privateLen);
		}
	}

	/**
	 * Reads 32 bits big-endian, shifts them left one and appends the top bit of the fifth byte.
	 * For example, 00 00 00 01 80 gives (1 << 1) | 1 = 3.
	 */
	private static long readClockBase(byte[] data, int pos)
	{
		long base = 0;
		for (int i = 0; i < 4; i++)
			base = (base << 8) | (data[pos + i] & 0xFF);
		return (base << 1) | ((data[pos + 4] & 0x80) >> 7);
	}

	/**
	 * Converts to 27 MHz units as base * 300 + extension. For example, base 3 with extension 5
	 * gives 905, and -1 when the PCR flag is clear.
	 */
	public long getPCR()
	{
		return PCRFlag ? PCRBase * 300 + PCRExt : -1;
	}
}
