/*
 * Wraps one FLV-style media packet for the TS writer, with its type, codec, codec config flag and
 * timecodes. The short constructor reads the codec and config flag from the packet itself.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;

import java.util.List;

public class CupertinoPacketHolder extends LiveStreamPacketizerPacketHolder
{
	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		super(packet, type, codec, codecConfig, timecode, timecode90);
	}

	// a packet read from a file: the codec and the codec config flag come from its FLV header bytes
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this(packet, packet.getType(), codecOf(packet), isCodecConfig(packet), packet.getAbsTimecode(), timecode90);
	}

	/**
	 * In FLV layout, type 8 keeps the codec in the high nibble and type 9 in the low one. A first
	 * byte of 0xaf on audio gives 10, 0x17 on video gives 7, and other types or empty packets give
	 * -1.
	 */
	private static int codecOf(AMFPacket packet)
	{
		if (packet.getSize() < 1)
			return -1;
		int firstByte = packet.getData()[0] & 0xff;
		if (packet.getType() == 8)
			return firstByte >> 4;
		if (packet.getType() == 9)
			return firstByte & 0x0f;
		return -1;
	}

	private static boolean isCodecConfig(AMFPacket packet)
	{
		int codec = codecOf(packet);
		// Only AAC or AVC packets whose second byte is 0 count as codec config.
		return packet.getSize() > 1 && packet.getData()[1] == 0 && ((packet.getType() == 8 && codec == 10) || (packet.getType() == 9 && codec == 7));
	}

	@SuppressWarnings("unchecked")
	public List<CupertinoPacketHolder> getHolders()
	{
		// Only a cast of the base class's list to this holder type.
		return (List<CupertinoPacketHolder>)super.getHolders();
	}
}
