/*
 * Writes and reads a version byte that follows a fixed 4-byte marker at offset 8 of a handshake
 * block. Reading returns 0 when the marker is absent, so 0 means no version. Client and server
 * reads are identical.
 */
package com.lanteza.wms.protocol.wowz;

public class WOWZUtils
{
	private static final byte[] MARKER = {(byte)0xfa, 0x57, 0x5a, (byte)0xaf};
	private static final int MARKER_POS = 8;

	public static void setWOWZVersion(byte[] handshake, int offset, int version)
	{
		System.arraycopy(MARKER, 0, handshake, offset + MARKER_POS, MARKER.length);
		handshake[offset + MARKER_POS + MARKER.length] = (byte)version;
	}

	private static int getWOWZVersion(byte[] handshake, int offset)
	{
		// The block needs offset+13 bytes (marker plus version byte). Anything shorter returns 0
		// instead of reading past the end.
		if (handshake.length < offset + MARKER_POS + MARKER.length + 1)
			return 0;
		for (int i = 0; i < MARKER.length; i++)
		{
			if (handshake[offset + MARKER_POS + i] != MARKER[i])
				return 0;
		}
		return handshake[offset + MARKER_POS + MARKER.length] & 0xff;
	}

	public static int getWOWZClientVersion(byte[] handshake, int offset)
	{
		return getWOWZVersion(handshake, offset);
	}

	public static int getWOWZServerVersion(byte[] handshake, int offset)
	{
		return getWOWZVersion(handshake, offset);
	}
}
