/*
 * Checks that ID3V2FrameSynchronizedText.deserializeBody keeps a content descriptor whose
 * timestamp ends exactly at the end of the frame body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ID3V2FrameSynchronizedTextTest
{
	@Test
	public void lastDescriptorEndingAtFrameEndIsKept()
	{
		// UTF-8, "eng", milliseconds, lyrics, "a" at 1000 ms, "b" at 2000 ms
		byte[] body = {3, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0x03, (byte)0xe8, 'b', 0, 0, 0, 0x07, (byte)0xd0};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);
		// The four timestamp bytes of the second descriptor are the last bytes of the body. Both
		// descriptors must still be read, the second with "b" at 2000 ms.
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("b", frame.getContentDescriptors().get(1).getValue());
		assertEquals(2000, frame.getContentDescriptors().get(1).getTimecode());
	}
}
