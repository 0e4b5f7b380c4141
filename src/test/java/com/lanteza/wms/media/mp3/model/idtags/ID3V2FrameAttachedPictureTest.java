/*
 * Checks that ID3V2FrameAttachedPicture.deserializeBody ends a UTF-16 description at a pair of
 * zero bytes and treats every byte after that pair as picture data.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ID3V2FrameAttachedPictureTest
{
	@Test
	public void utf16DescriptionEndsAtItsTwoZeroBytes()
	{
		// UTF-16, "image/png", front cover, description "A" with its byte order mark, then the picture
		byte[] body = {1, 'i', 'm', 'a', 'g', 'e', '/', 'p', 'n', 'g', 0, 3, (byte)0xff, (byte)0xfe, 'A', 0, 0, 0, (byte)0x89, 'P', 'N', 'G'};
		ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture("APIC", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(4, frame.getDescription().length());
		// After the terminating zero pair, the last four bytes of the body come back as the
		// picture data.
		assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, frame.getPictureData());
	}
}
