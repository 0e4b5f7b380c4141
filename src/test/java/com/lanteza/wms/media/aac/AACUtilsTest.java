/*
 * Checks how AACUtils decodes an ADTS frame header and a codec config, and which sample rate index
 * it gives for 48000 Hz.
 */
package com.lanteza.wms.media.aac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class AACUtilsTest
{
	@Test
	public void adtsHeaderAndCodecConfigGiveTheirSampleRates()
	{
		// ADTS, AAC LC, 44.1 kHz, stereo, 100 byte frame
		AACFrame frame = AACUtils.decodeFrame(new byte[] {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x0c, (byte)0x9f, (byte)0xfc}, 0);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		// getSize gives the full frame length read from the header, 100 here.
		assertEquals(100, frame.getSize());
		// AudioSpecificConfig, AAC LC, 48 kHz, stereo
		assertEquals(48000, AACUtils.decodeAACCodecConfig(new byte[] {0x11, (byte)0x90}, 0).getSampleRate());
		assertEquals(3, AACUtils.sampleRateToIndex(48000));
	}
}
