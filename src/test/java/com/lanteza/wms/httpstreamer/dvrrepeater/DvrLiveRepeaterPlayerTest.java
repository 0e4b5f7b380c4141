/*
 * Checks that DvrLiveRepeaterPlayer and SanJoseStreamerLiveRepeaterPlayer both write a timecode
 * that does not fit in 24 bits as the marker plus an extended timestamp. It also checks that the
 * San Jose repeater's play reports exactly the bytes it wrote.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DvrLiveRepeaterPlayerTest
{
	@Test
	void timecodePast24BitsGoesInExtendedTimestamp()
	{
		byte[] data = { 1, 2, 3 };
		// 0x1000005 exceeds the 24-bit maximum 0xFFFFFF by 6, which forces the extended form.
		long timecode = 0x1000005L;
		// basic header, 0xFFFFFF marker, size, type, stream id, then the full timecode
		byte[] expected = { 4, -1, -1, -1, 0, 0, 3, 8, 1, 0, 0, 0, 1, 0, 0, 5 };

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both players get the same arguments, must return 24, and must produce the same leading
		// bytes.
		assertEquals(24, new DvrLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, data, 0, 3, timecode, 8, new AMFObj(4, 0), new byte[64], 2));
		// Only the first 16 bytes are compared; in them the stream id 1 is written low byte first
		// and the extended timecode 0x01000005 high byte first.
		assertArrayEquals(expected, Arrays.copyOf(out.toByteArray(), 16));

		out = new ByteArrayOutputStream();
		assertEquals(24, new SanJoseStreamerLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, data, 0, 3, timecode, 8, new AMFObj(4, 0), new byte[64], 2));
		assertArrayEquals(expected, Arrays.copyOf(out.toByteArray(), 16));
	}

	@Test
	void sanJoseRepeaterPlayReportsTheBytesItSent()
	{
		IApplicationInstance appInstance = (IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of());
		// Every packetizer lookup returns a new San Jose packetizer with id 1.
		MediaStreamMap streams = new MediaStreamMap(appInstance)
		{
			public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
			{
				LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
				packetizer.setLiveStreamPacketizerId(1);
				return packetizer;
			}
		};
		Client client = new Client((IVHost)MediaStreamFilePlayTest.proxy(IVHost.class, Map.of()), 1);
		// The stream proxy answers with its name, its client and the stream map.
		IMediaStream stream = (IMediaStream)MediaStreamFilePlayTest.proxy(IMediaStream.class, Map.of("getName", "s", "getClient", client, "getStreams", streams));
		SanJoseStreamerLiveRepeaterPlayer player = new SanJoseStreamerLiveRepeaterPlayer();
		player.init(stream, streams);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = player.play(out, new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), new long[3]);

		assertTrue(out.size() > 0);
		// The returned count equals the number of bytes that reached the output stream.
		assertEquals(out.size(), sent);
	}
}
