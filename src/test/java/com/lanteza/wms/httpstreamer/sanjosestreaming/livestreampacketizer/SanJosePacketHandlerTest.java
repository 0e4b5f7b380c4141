/*
 * Checks that calling startStream again on a SanJosePacketHandler lets through a data packet with
 * a lower timecode, as a fresh stream would. handleHolder is overridden to record only holder
 * timecodes. The stream is a proxy that reports codec IDs of -1 and returns a stream map built on
 * a proxied application instance.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SanJosePacketHandlerTest
{
	/**
	 * Builds a one-byte packet of type 18 at the given absolute timecode.
	 */
	private static AMFPacket data(long timecode)
	{
		AMFPacket packet = new AMFPacket(18, 0, 1);
		packet.addData(new byte[] {5}, 0, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	void restartedStreamKeepsItsDataPackets()
	{
		List<Long> handled = new ArrayList<Long>();
		SanJosePacketHandler handler = new SanJosePacketHandler()
		{
			public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
			{
				handled.add(holder.getTimecode());
			}
		};
		IApplication app = (IApplication)MediaStreamFilePlayTest.proxy(IApplication.class, Map.of());
		MediaStreamMap streams = new MediaStreamMap((IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of("getApplication", app)));
		IMediaStream stream = (IMediaStream)MediaStreamFilePlayTest.proxy(IMediaStream.class, Map.of("getStreams", streams, "getPublishVideoCodecId", -1, "getPublishAudioCodecId", -1));

		handler.startStream(stream);
		handler.handlePacket(stream, data(5000));
		// This restart between the two packets is what must keep the packet at 100, even though it
		// is below the earlier 5000.
		handler.startStream(stream);
		handler.handlePacket(stream, data(100));

		assertEquals(List.of(5000L, 100L), handled);
	}
}
