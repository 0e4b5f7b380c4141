/*
 * Builds a C0+C1 handshake from the stored client sample and checks that
 * getClientHandshakeLocation finds its digest and that generateServerHandshake answers with a
 * 1536-byte reply. It then corrupts one byte and checks that the location drops to 0, in which
 * case the reply is a plain echo of C1. A second test checks that the WOWZ version lookups find
 * version 1 only in the WOWZ samples.
 */
package com.lanteza.wms.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class RequestConnectHandshakeTest
{
	@Test
	public void digestHandshakeIsRecognisedAndAnswered()
	{
		byte[] c0c1 = new byte[1537];
		// 3 is the RTMP version byte (C0), and C1 follows at offset 1, which is why every call
		// passes offset 1.
		c0c1[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);

		int location = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(1, location);
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, location, false);
		assertEquals(1536, s2.length);

		// Flipping one bit inside C1 breaks the digest, so no location is found and location 0
		// makes the reply equal to C1's 1536 bytes.
		c0c1[100] ^= 0x01;
		assertEquals(0, RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1));
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), RequestConnectHandshake.generateServerHandshake(c0c1, 1, 0, false));
	}

	@Test
	public void wowzVersionIsOnlyFoundInTheWowzHandshake()
	{
		assertEquals(1, WOWZUtils.getWOWZClientVersion(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0));
		assertEquals(1, WOWZUtils.getWOWZServerVersion(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1, 0));
		assertEquals(0, WOWZUtils.getWOWZServerVersion(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0));
	}
}
