/*
 * Checks that clone keeps the algorithm ID passed to the constructor, and that the clone gives the
 * same content-protection element as the original for an empty argument.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class MPEGDashEncInfoTest
{
	@Test
	public void cloneKeepsTheAlgorithm()
	{
		MPEGDashEncInfo encInfo = new MPEGDashEncInfo("0x00112233445566778899aabbccddeeff", "http://keys/", "uuid", "00112233445566778899aabbccddeeff", MPEGDashEncInfo.ALGORITHMID_CTR);
		assertEquals(MPEGDashEncInfo.ALGORITHMID_CTR, encInfo.clone().getAlgorithm());
		assertEquals(encInfo.getCPElement(""), encInfo.clone().getCPElement(""));
	}
}
