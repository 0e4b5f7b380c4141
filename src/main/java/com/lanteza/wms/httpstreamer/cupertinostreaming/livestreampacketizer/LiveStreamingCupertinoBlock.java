/*
 * Block type used for chunks: a PacketFragment over a buffer, an offset and a length, with nothing
 * added of its own.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class LiveStreamingCupertinoBlock extends PacketFragment
{
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
