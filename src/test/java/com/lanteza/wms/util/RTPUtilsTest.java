package com.lanteza.wms.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class RTPUtilsTest
{
	@Test
	public void decodesRangeHeaders()
	{
		assertArrayEquals(new double[] { 10.5, 9.5 }, RTPUtils.decodeRangeHeader("npt=10.5-20"), 0.0001);
		assertArrayEquals(new double[] { 3, -1 }, RTPUtils.decodeRangeHeader("npt=3-"), 0.0001);
		assertArrayEquals(new double[] { -1, -1 }, RTPUtils.decodeRangeHeader("npt=now-"), 0.0001);
	}

	@Test
	public void formatsAnAVCDecoderConfigurationRecord()
	{
		byte[] sps = new byte[] { 0x67, 0x42, (byte) 0xC0, 0x1E };
		byte[] pps = new byte[] { 0x68, (byte) 0xCE };
		byte[] expected = new byte[] { 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 4, 0x67, 0x42, (byte) 0xC0, 0x1E, 1, 0, 2, 0x68, (byte) 0xCE };
		assertArrayEquals(expected, RTPUtils.formatH264CodecConfig(sps, Arrays.asList(pps), null));
	}
}
