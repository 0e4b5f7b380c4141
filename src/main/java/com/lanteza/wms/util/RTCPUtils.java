/*
 * Builds RTCP sender report packets and converts millisecond timestamps into 64-bit NTP form.
 * createSenderReport copies a template packet and writes the track's SSRC, the NTP time, the RTP
 * timestamp and the packet and octet counts at consecutive fixed offsets. toNtpTime chooses one of
 * two base times from the input, and that choice sets or clears the top bit of the seconds field.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * toNtpTime chooses between these two bases; inputs below msb0baseTime use msb1baseTime and
	 * get the high seconds bit set.
	 */
	protected final static long msb0baseTime = 2085978496000L;
	protected final static long msb1baseTime = -2208988800000L;

	public final static byte[] SR_PACKET = { };

	/**
	 * After copying, it writes the SSRC at offset 4 (4 bytes) and the NTP time at 8 (8 bytes),
	 * then the RTP timestamp at 16, the packet count at 20 and the octet count at 24 (4 bytes
	 * each). Any exception is logged, and the array is still returned, possibly partly written.
	 */
	static public byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTimecode, long packetCount, long octetCount)
	{
		byte[] data = null;
		try
		{
			// A fresh copy for each call leaves the shared template unchanged.
			data = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, data, 0, data.length);

			int pos = 4;
			BufferUtils.longToByteArray(rtpTrack.getSSRC(), data, pos, 4);

			pos += 4;
			BufferUtils.longToByteArray(ntpTime, data, pos, 8);

			pos += 8;
			BufferUtils.longToByteArray(rtpTimecode, data, pos, 4);

			pos += 4;
			BufferUtils.longToByteArray(packetCount, data, pos, 4);

			pos += 4;
			BufferUtils.longToByteArray(octetCount, data, pos, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.replace(51+36, "") + e.toString());
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Takes milliseconds and returns seconds in the upper 32 bits and a binary fraction of a
	 * second in the lower 32. Example: an offset of 1500 ms from the chosen base gives seconds 1
	 * and fraction 500 * 2^32 / 1000 = 2147483648, so 0x0000000180000000 before any high-bit flag.
	 */
	static public long toNtpTime(long ntpTime)
	{
		boolean useBase1 = ntpTime < msb0baseTime;
		long baseTime;
		if (useBase1)
			baseTime = ntpTime - msb1baseTime;
		else
			baseTime = ntpTime - msb0baseTime;
		long seconds = baseTime / 1000;
		// The remainder is scaled from thousandths to units of 2^-32 seconds; multiplying before
		// dividing keeps precision, and 999 * 2^32 still fits in a long.
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;
		if (useBase1)
			seconds |= 0x80000000L;
		return (seconds << 32) | fraction;
	}

}
