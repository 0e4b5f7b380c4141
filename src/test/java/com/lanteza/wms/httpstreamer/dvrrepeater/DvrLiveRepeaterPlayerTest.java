package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DvrLiveRepeaterPlayerTest
{
	@Test
	void timecodePast24BitsGoesInExtendedTimestamp()
	{
		byte[] data = { 1, 2, 3 };
		long timecode = 0x1000005L;
		// basic header, 0xFFFFFF marker, size, type, stream id, then the full timecode
		byte[] expected = { 4, -1, -1, -1, 0, 0, 3, 8, 1, 0, 0, 0, 1, 0, 0, 5 };

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DvrLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, data, 0, 3, timecode, 8, new AMFObj(4, 0), new byte[64], 128);
		assertArrayEquals(expected, Arrays.copyOf(out.toByteArray(), 16));

		out = new ByteArrayOutputStream();
		new SanJoseStreamerLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, data, 0, 3, timecode, 8, new AMFObj(4, 0), new byte[64], 128);
		assertArrayEquals(expected, Arrays.copyOf(out.toByteArray(), 16));
	}
}
