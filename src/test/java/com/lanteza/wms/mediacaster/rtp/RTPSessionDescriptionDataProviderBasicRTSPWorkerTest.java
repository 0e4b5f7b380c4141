/*
 * Checks that RTPSessionDescriptionDataProviderBasicRTSPWorker still processes an interleaved
 * message after an earlier one failed. The application instance is a proxy that returns null from
 * every method.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Test
	public void interleavedMessagesAreProcessedAgainAfterOneFailed()
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class}, (proxy, method, args) -> null);
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance, new RTPSessionDescriptionDataProviderBasicRTSPContext());
		worker.setRTPRequestTransportMode(1);

		// An empty buffer makes onMessage throw ArrayIndexOutOfBoundsException, and the four-byte
		// message sent next must then go through without an exception.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> worker.onMessage(null, ByteBuffer.wrap(new byte[0])));
		worker.onMessage(null, ByteBuffer.wrap(new byte[] {0x24, 0, 0, 0}));
	}
}
