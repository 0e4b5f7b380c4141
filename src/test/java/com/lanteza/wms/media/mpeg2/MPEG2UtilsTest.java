package com.lanteza.wms.media.mpeg2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderFrameRateCodeGivesFrameRate()
	{
		// sequence header: 720x480, aspect code 2, frame rate code 5 (30 fps), bit rate, marker, no matrices
		byte[] data = {0x00, 0x00, 0x01, (byte)0xB3, 0x2D, 0x01, (byte)0xE0, 0x25,
			(byte)0xFF, (byte)0xFF, (byte)0xE0, 0x00};
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(data, 0, data.length);
		assertEquals(720, info.frameWidth);
		assertEquals(480, info.frameHeight);
		assertEquals(30.0, info.getFrameRate(), 0.001);
	}
}
