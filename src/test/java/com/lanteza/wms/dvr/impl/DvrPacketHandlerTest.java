/*
 * Checks that after resetStream a DvrPacketHandler again passes a type-18 packet to the metadata
 * provider, even though its timecode is lower than the one seen before the reset.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class DvrPacketHandlerTest
{
	/**
	 * Builds a one-byte type-18 packet at the given absolute timecode, wrapped for the DVR
	 * handler.
	 */
	private static DvrAMFPacket dataPacket(long timecode)
	{
		AMFPacket packet = new AMFPacket(18, 0, 1);
		packet.getData()[0] = 5;
		packet.setAbsTimecode(timecode);
		return new DvrAMFPacket(packet, 0);
	}

	@Test
	public void dataPacketsAfterResetStartOverAtLowerTimecodes()
	{
		List<Long> starts = new ArrayList<Long>();
		// Records the timecode of every call the handler makes to the provider.
		IMediaStreamMetaDataProvider provider = (packets, timecode) -> starts.add(timecode);
		// Both the published video codec id and the audio codec id are answered as -1.
		IMediaStream stream = (IMediaStream)MediaStreamFilePlayTest.proxy(IMediaStream.class, Map.of("getMetaDataProvider", provider, "getPublishVideoCodecId", -1, "getPublishAudioCodecId", -1));
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.startStream(stream);
		handler.handlePacket(stream, dataPacket(5000));
		handler.resetStream(stream);
		handler.handlePacket(stream, dataPacket(100));
		assertEquals(List.of(5000L, 100L), starts);
	}
}
