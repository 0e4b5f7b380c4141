/*
 * Helpers for San Jose output: the byte length of a null-terminated string, and turning a packet
 * holder into a single FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// an ABST string is written null terminated
	public static int getABSTStringLength(String str)
	{
		// Uses the platform default charset: "abc" gives 4, and null gives 1 for the terminator
		// alone.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// one FLV tag (11 byte header, body, 4 byte previous tag size) for the holder's packet
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;
		int size = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + size + 4];
		block[0] = (byte)holder.getType();
		block[1] = (byte)((size >> 16) & 0xff);
		block[2] = (byte)((size >> 8) & 0xff);
		block[3] = (byte)(size & 0xff);
		// Bytes 4 to 6 hold the low 24 bits of the timecode and byte 7 the top 8, so 0x01234567 is
		// written 23 45 67 01. Bytes 8 to 10 stay zero.
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(packet.getData(), 0, block, 11, size);
		// The trailing size counts header and body, so a 100-byte body gives 111 in a 115-byte
		// block. The packet data must hold at least size bytes for the copy above.
		int tagSize = 11 + size;
		int pos = 11 + size;
		block[pos++] = (byte)((tagSize >> 24) & 0xff);
		block[pos++] = (byte)((tagSize >> 16) & 0xff);
		block[pos++] = (byte)((tagSize >> 8) & 0xff);
		block[pos] = (byte)(tagSize & 0xff);
		return block;
	}
}
