/*
 * Loads the library named by TranscoderNativeStandIn.LIBRARY under target/native from its SOURCE
 * and checks that TranscoderSessionNative calls reach it. It then checks that LiveStreamTranscoder
 * still cannot be constructed.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lanteza.wms.transcoder.standin.TranscoderNativeStandIn;

import java.io.File;

import org.junit.jupiter.api.Test;

public class TranscoderLicenseTest
{
	@Test
	public void transcoderRunsThroughTheNativeStandInAndStaysBehindItsLicenceCheck()
	{
		// The test is skipped, not failed, when the library cannot be built and loaded.
		assumeTrue(TranscoderNativeStandIn.load(new File(TranscoderNativeStandIn.SOURCE), new File("target/native", TranscoderNativeStandIn.LIBRARY)), "gcc or the JNI headers are not available");

		TranscoderSessionNative nativeSession = new TranscoderSessionNative();
		long inst = nativeSession.createInstance();
		TranscoderLongByReference challenge = new TranscoderLongByReference();
		// Both license calls return 2 with this library, while destroyInstance returns 0.
		assertEquals(2, nativeSession.getLicenseChallenge(inst, challenge));
		assertEquals(2, nativeSession.setLicenseResponse(inst, challenge.value));
		assertEquals(0, nativeSession.destroyInstance(inst));

		assertThrows(Exception.class, () -> new LiveStreamTranscoder());
	}
}
