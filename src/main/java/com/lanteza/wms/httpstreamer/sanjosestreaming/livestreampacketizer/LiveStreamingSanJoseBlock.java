/*
 * A PacketFragment over a byte range given by offset and length, with nothing added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class LiveStreamingSanJoseBlock extends PacketFragment
{
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
