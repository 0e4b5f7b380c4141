/*
 * Checks that after resetStream a CupertinoPacketHandler passes on a type-18 packet whose timecode
 * is lower than that of one it handled before the reset.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CupertinoPacketHandlerTest
{
	/**
	 * Builds a one-byte type-18 packet at the given absolute timecode.
	 */
	static AMFPacket dataPacket(long timecode)
	{
		AMFPacket packet = new AMFPacket(18, 0, 1);
		packet.addData(new byte[] {2}, 0, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	void resetStreamLetsDataStartLowerAgain()
	{
		List<Long> handled = new ArrayList<Long>();
		// Records each holder's timecode instead of processing the holder.
		CupertinoPacketHandler handler = new CupertinoPacketHandler()
		{
			@Override
			public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
			{
				handled.add(holder.getTimecode());
			}
		};
		IMediaStream stream = (IMediaStream)MediaStreamFilePlayTest.proxy(IMediaStream.class, Map.of("getPublishVideoCodecId", -1, "getPublishAudioCodecId", -1));
		handler.handlePacket(stream, dataPacket(5000), false);
		handler.resetStream(stream);
		handler.handlePacket(stream, dataPacket(0), false);
		// Both the 5000 packet and the later 0 packet arrive, in that order.
		assertEquals(Arrays.asList(5000L, 0L), handled);
	}
}
