/*
 * Checks that LiveReceiverPacketSorter keeps audio and video packets by the time they were added,
 * and returns them merged in timecode order once they are older than the window given to
 * getPackets.
 */
package com.lanteza.wms.stream.live;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.jupiter.api.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void releasesPacketsOlderThanSortWindowInTimecodeOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket video40 = packet(9, 40);
		AMFPacket audio20 = packet(8, 20);
		AMFPacket audio60 = packet(8, 60);
		AMFPacket video50 = packet(9, 50);

		sorter.addVideo(video40, 1000);
		sorter.addAudio(audio20, 1010);
		sorter.addAudio(audio60, 1020);
		sorter.addVideo(video50, 1200);

		// With now 1120 and window 100, the packets added at 1000, 1010 and 1020 come out sorted
		// 20, 40, 60, so an age of exactly 100 is old enough; video50, added at 1200, waits until
		// 1300.
		List first = sorter.getPackets(1120, 100);
		assertEquals(List.of(audio20, video40, audio60), first);
		assertEquals(0, sorter.getPackets(1150, 100).size());
		assertEquals(List.of(video50), sorter.getPackets(1300, 100));
	}
}
