/*
 * Checks that the transport-stream header written when an audio-only chunk starts lists only the
 * audio PID in its program map.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LiveStreamPacketizerCupertinoTest
{
	@Test
	void tsHeaderOfAudioOnlyStreamAnnouncesNoVideo()
	{
		List<CupertinoTSHolder> sorted = new ArrayList<CupertinoTSHolder>();
		// Collects the emitted TS blocks instead of sorting them.
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino()
		{
			@Override
			public void sortTS(CupertinoTSHolder holder, boolean flush)
			{
				sorted.add(holder);
			}
		};
		packetizer.startChunk(LiveStreamPacketizerCupertino.STREAMMODE_TS, -1, null, 10, null, 0, 0);

		byte[] ts = sorted.get(0).getBlock();
		// PMT: PCR on the audio PID, one stream entry (AAC on the audio PID) before the data entry
		int pmt = 188 + 4 + ((ts[188 + 3] & 0x20) != 0 ? 1 + (ts[188 + 4] & 0xff) : 0) + 1;
		// In the PMT section, bytes 8-9 hold the PCR PID in their low 13 bits. With no program
		// descriptors, byte 12 is the first stream's type and bytes 13-14 are its PID.
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, ((ts[pmt + 8] & 0x1f) << 8) | (ts[pmt + 9] & 0xff));
		assertEquals(0x0f, ts[pmt + 12]);
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, ((ts[pmt + 13] & 0x1f) << 8) | (ts[pmt + 14] & 0xff));
	}
}
