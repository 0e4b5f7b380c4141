/*
 * Checks that TranscoderPacketSorterSession holds packets per key and sends them to their sender
 * in timecode order once they leave the buffer window, and that a forced flush sends the rest.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TranscoderPacketSorterSessionTest
{
	/**
	 * Records each packet as a kind letter plus its timecode so that the test can assert the
	 * order.
	 */
	class Sender implements ITranscoderWorkerSorterSender
	{
		List<String> sent = new ArrayList<String>();

		public void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
		}

		public boolean addVideo(TranscoderPacketSorterHolder holder)
		{
			sent.add("v" + holder.packetTimecode);
			return true;
		}

		public boolean addAudio(TranscoderPacketSorterHolder holder)
		{
			sent.add("a" + holder.packetTimecode);
			return true;
		}

		public boolean addData(TranscoderPacketSorterHolder holder)
		{
			sent.add("d" + holder.packetTimecode);
			return true;
		}
	}

	@Test
	public void packetsLeaveInTimecodeOrderOnceOutsideTheBufferWindow()
	{
		Sender sender = new Sender();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(100);
		sorter.addVideoPacket("d1", new TranscoderPacketSorterHolder(sender, 9, 50));
		sorter.addAudioPacket("d1", new TranscoderPacketSorterHolder(sender, 8, 20));
		sorter.addDataPacket("d1", new TranscoderPacketSorterHolder(sender, 18, 180));
		sorter.addVideoSubmitTimecode(200);

		// With buffer size 100 and video submit timecode 200, audio 20 and video 50 go out in that
		// order, while data 180 is still inside the window.
		sorter.flush(false);
		assertEquals(List.of("a20", "v50"), sender.sent);

		// flush(true) sends what is left, whatever the window.
		sorter.flush(true);
		assertEquals(List.of("a20", "v50", "d180"), sender.sent);
	}
}
