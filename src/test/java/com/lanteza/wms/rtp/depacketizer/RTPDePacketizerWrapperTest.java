/*
 * Runs two depacketizer wrappers against a recording proxy: the packet sorter, which hands packets
 * on after a reorder delay, and the MPEG-TS re-chunker, which passes on whole 188-byte transport
 * packets. The sorter delivers on another thread that the test polls with short sleeps, so the
 * recorder adds to its lists under a lock on the received list.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RTPDePacketizerWrapperTest
{
	// a depacketizer that keeps a copy of each packet handed to it, with the time it came
	static IRTPDePacketizer recorder(List<byte[]> received, List<Long> times)
	{
		return (IRTPDePacketizer)Proxy.newProxyInstance(RTPDePacketizerWrapperTest.class.getClassLoader(), new Class<?>[]{IRTPDePacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleRTPPacket"))
			{
				synchronized (received)
				{
					received.add(Arrays.copyOfRange((byte[])args[2], (int)args[3], (int)args[3] + (int)args[4]));
					times.add(System.currentTimeMillis());
				}
			}
			return null;
		});
	}

	// transport stream packets, each with its continuity counter
	static byte[] tsPackets(int length, int... counters)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < counters.length; i++)
		{
			// 0x47 is the transport stream sync byte; 0x10 sets payload-present and the low nibble
			// of the fourth byte holds the counter. For a length of 288 with two counters, the
			// second packet is cut off after 100 bytes.
			data[i * 188] = 0x47;
			data[i * 188 + 3] = (byte)(0x10 | counters[i]);
		}
		return data;
	}

	@Test
	public void duplicatePacketDoesNotCutTheReorderDelayOfLaterPackets() throws Exception
	{
		List<byte[]> received = new ArrayList<byte[]>();
		List<Long> times = new ArrayList<Long>();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(recorder(received, times));
		sorter.init(null, null);
		RTPTrack track = new RTPTrack("trackID=1");
		try
		{
			byte[] first = {(byte)0x80, 96, 0, 1};
			sorter.handleRTPPacket(null, track, first, 0, first.length);
			// The second copy of packet 1 is a duplicate; only one copy is expected to reach the
			// recorder.
			sorter.handleRTPPacket(null, track, first.clone(), 0, first.length);
			for (int i = 0; i < 200 && received.size() < 1; i++)
				Thread.sleep(10);

			long sentAt = System.currentTimeMillis();
			sorter.handleRTPPacket(null, track, new byte[]{(byte)0x80, 96, 0, 2}, 0, 4);
			for (int i = 0; i < 200 && received.size() < 2; i++)
				Thread.sleep(10);
			synchronized (received)
			{
				assertEquals(2, received.size());
				assertEquals(2, received.get(1)[3]);
				// Packet 2 is held for the full reorder delay of at least 400 ms, even though a
				// duplicate arrived before it.
				assertTrue(times.get(1) - sentAt >= 400, "sent after " + (times.get(1) - sentAt) + " ms");
			}
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	@Test
	public void partialPacketLeftWhenContinuityIsLostIsNotCompletedFromANewStart()
	{
		List<byte[]> received = new ArrayList<byte[]>();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption wrapper = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		wrapper.setDePacketizer(recorder(received, new ArrayList<Long>()));
		// a whole packet and the first 100 bytes of the next, then aligned pairs that do not go on from it
		wrapper.handleRTPPacket(null, null, tsPackets(288, 0, 1), 0, 288);
		byte[] newStart = tsPackets(376, 5, 6);
		// Counter 1 is followed by 5, so continuity breaks and the 100 leftover bytes are not
		// joined to the new data; of the 41 aligned payloads, only the first comes out in this
		// case.
		for (int i = 0; i < 41; i++)
			wrapper.handleRTPPacket(null, null, i == 0 ? newStart : tsPackets(376, 7, 8), 0, 376);

		assertEquals(2, received.size());
		assertArrayEquals(tsPackets(188, 0), received.get(0));
		assertArrayEquals(newStart, received.get(1));
	}
}
