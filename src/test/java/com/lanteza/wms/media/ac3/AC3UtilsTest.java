/*
 * Checks that AC3Utils decodes AC-3 and E-AC-3 sync frame headers. It also checks that a decoded
 * frame survives conversion to a sample-entry box and to a codec config and back with its
 * channels, bitrate and frame size intact.
 */
package com.lanteza.wms.media.ac3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class AC3UtilsTest
{
	// 48 kHz, 384 kbit/s, 3/2 channels with LFE
	private static final byte[] AC3_HEADER = {0x0b, 0x77, 0x12, 0x34, 0x1c, 0x40, (byte)0xe1, 0x00};
	// E-AC-3, 1536 byte frames, 48 kHz, 6 blocks, stereo
	private static final byte[] EAC3_HEADER = {0x0b, 0x77, 0x02, (byte)0xff, 0x34, (byte)0x80, 0x00, 0x00};

	@Test
	public void decodesAC3AndEAC3SyncFrames()
	{
		AC3Frame ac3 = AC3Utils.decodeAC3Frame(AC3_HEADER, 0, AC3_HEADER.length);
		assertFalse(ac3.isEAC3());
		assertEquals(48000, ac3.getSampleRate());
		assertEquals(6, ac3.getChannels());
		// At 384 kbit/s and 48 kHz a frame of 1536 samples takes 384000 × 1536 / 48000 / 8 = 1536
		// bytes.
		assertEquals(1536, ac3.getFrameSize());
		assertEquals(1536, ac3.getSamplesPerFrame());

		AC3Frame eac3 = AC3Utils.decodeAC3Frame(EAC3_HEADER, 0, EAC3_HEADER.length);
		assertTrue(eac3.isEAC3());
		assertEquals(48000, eac3.getSampleRate());
		assertEquals(2, eac3.getChannels());
		assertEquals(1536, eac3.getFrameSize());
		// The bitrate is derived from the frame: 1536 bytes × 8 × 48000 / 1536 samples = 384000.
		assertEquals(384000, eac3.getBitrate());

		// The second sync byte differs from 0x77, so the header is rejected with null.
		assertNull(AC3Utils.decodeAC3Frame(new byte[]{0x0b, 0x78, 0, 0, 0, 0, 0, 0}, 0, 8));
	}

	@Test
	public void sampleEntryBoxesAndCodecConfigRoundTrip()
	{
		AC3Frame ac3 = AC3Utils.decodeAC3Frame(AC3_HEADER, 0, AC3_HEADER.length);
		// The AC-3 box is read back from its 3 bytes with the E-AC-3 flag off.
		AC3Frame fromBox = AC3Utils.boxToAC3Frame(AC3Utils.ac3FrameToBox(ac3), 0, 3, false);
		assertEquals(6, fromBox.getChannels());
		assertEquals(384000, fromBox.getBitrate());
		// The codec config built from the box must itself decode as a full frame header.
		byte[] config = AC3Utils.boxToCodecConfig(AC3Utils.ac3FrameToBox(ac3), false);
		AC3Frame fromConfig = AC3Utils.decodeAC3Frame(config, 0, config.length);
		assertEquals(1536, fromConfig.getFrameSize());
		assertEquals(6, fromConfig.getChannels());
		assertFalse(AC3Utils.isCodecConfigEAC3(AC3Utils.getCodecConfig(ac3)));

		AC3Frame eac3 = AC3Utils.decodeAC3Frame(EAC3_HEADER, 0, EAC3_HEADER.length);
		byte[] dec3 = AC3Utils.ac3FrameToBox(eac3);
		// One independent substream gives 2 bytes of common fields plus 3 bytes for the substream.
		assertEquals(5, dec3.length);
		AC3Frame eac3FromBox = AC3Utils.boxToAC3Frame(dec3, 0, dec3.length, true);
		assertEquals(2, eac3FromBox.getChannels());
		assertEquals(384000, eac3FromBox.getBitrate());
		assertTrue(AC3Utils.isCodecConfigEAC3(AC3Utils.boxToCodecConfig(dec3, true)));
		assertTrue(AC3Utils.isCodecConfigEAC3(AC3Utils.getCodecConfig(eac3)));
	}
}
