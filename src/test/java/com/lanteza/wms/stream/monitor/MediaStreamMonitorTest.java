/*
 * Feeds a video timecode jump through the stream monitor and checks its health state after each
 * check: healthy at first, out of tolerance after the jump, and healthy again once the next packet
 * follows the new timecode closely. The monitored stream is a proxy whose play packets are the
 * list that video appends to.
 */
package com.lanteza.wms.stream.monitor;

import static com.lanteza.wms.stream.file.MediaStreamFilePlayTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MediaStreamMonitorTest
{
	private static void video(List<AMFPacket> packets, long timecode)
	{
		AMFPacket packet = new AMFPacket(9, 0, 0);
		// The sequence is the list index, so each packet is numbered after the one before it.
		packet.setSeq(packets.size());
		packet.setAbsTimecode(timecode);
		packets.add(packet);
	}

	@Test
	public void streamIsHealthyAgainAfterOneTimecodeJump()
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.setStreamMonitorVideoTCToleranceEnable(true);
		monitor.init((IMediaStream)proxy(IMediaStream.class, Map.of("getPlayPackets", packets)));

		video(packets, 0);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());
		// A 10 s gap between consecutive video packets puts the stream out of position tolerance.
		video(packets, 10000);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE, monitor.getHealthState());
		// 40 ms after the jump fits the new timeline, so a single jump does not leave the stream
		// flagged.
		video(packets, 10040);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());
	}
}
