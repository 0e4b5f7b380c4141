/*
 * Checks that insertCaptions merges caption packets into a chunk's packet list in timecode order.
 * Reflection sets two private fields with proxies: the captions delegate, declared on
 * MediaReaderH264, and the captions provider, declared on the subclass. The provider proxy returns
 * a fixed set of two captions from getTimedTextAMF.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MediaReaderH264SanJoseTest
{
	@Test
	void captionGoesBeforeThePacketAtItsTime() throws Exception
	{
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose();
		Field delegate = MediaReaderH264.class.getDeclaredField("captionsDelegate");
		delegate.setAccessible(true);
		delegate.set(reader, MediaStreamFilePlayTest.proxy(IVODTimedTextDelegate.class, Map.of()));
		// The captions start at 100 and 250. The video packets fall at 0, 100, 200 and 300, all
		// inside the chunk duration of 400 set below.
		TimedTextAMFDataSet captions = new TimedTextAMFDataSet(List.of(new TimedTextAMF(100, 150, "a", "en", "t"), new TimedTextAMF(250, 300, "b", "en", "t")));
		Field provider = MediaReaderH264SanJose.class.getDeclaredField("captionsProvider");
		provider.setAccessible(true);
		provider.set(reader, MediaStreamFilePlayTest.proxy(ITimedTextProviderAMF.class, Map.of("getTimedTextAMF", captions)));
		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		for (long tc = 0; tc <= 300; tc += 100)
		{
			AMFPacket packet = new AMFPacket(9, 0, 0);
			packet.setAbsTimecode(tc);
			packets.add(new MediaReaderH264Packet(packet, tc, 7, 0, false));
		}
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeDuration = 400;

		reader.insertCaptions(packets, chunk);

		List<Long> timecodes = new ArrayList<Long>();
		for (MediaReaderH264Packet packet : packets)
			timecodes.add(packet.getTimecode());
		// Each caption goes just before the video packet at or after its time: the one at 100 goes
		// ahead of the packet at 100, and the one at 250 goes between 200 and 300. That gives six
		// packets, and the caption at index 1 has type 18.
		assertEquals(List.of(0L, 100L, 100L, 200L, 250L, 300L), timecodes);
		assertEquals(18, packets.get(1).getPacketType());
	}
}
