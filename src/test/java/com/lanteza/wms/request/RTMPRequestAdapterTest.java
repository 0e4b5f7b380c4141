/*
 * Checks that fS returns null for these three bytes with this key, and that constructing
 * ModuleDRMEZDRM or LiveStreamDvrRecorder throws. Any exception type is accepted.
 */
package com.lanteza.wms.request;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;

import org.junit.jupiter.api.Test;

public class RTMPRequestAdapterTest
{
	@Test
	public void descramblerDecodesNothingAndTheLicenceChecksThatCallItRefuse()
	{
		assertNull(RTMPRequestAdapter.fS(new byte[] {1, 2, 3}, "zz"));
		// the refusal's own message is hidden, so it ends in the decoding of an empty string rather than a LicensingException
		assertThrows(Exception.class, ModuleDRMEZDRM::new);
		assertThrows(Exception.class, LiveStreamDvrRecorder::new);
	}
}
