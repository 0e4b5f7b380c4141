/*
 * Checks that a Reconnector run that cannot reconnect clears the receiver's running flag.
 */
package com.lanteza.wms.mediacaster.wowza;

import static com.lanteza.wms.stream.file.MediaStreamFilePlayTest.proxy;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class LiveMediaStreamReceiverTest
{
	@Test
	public void reconnectorThatFailsIsNoLongerRunning()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance((IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getVHost", proxy(IVHost.class, Map.of()))));
		// The flag is set by hand, as if a reconnector had been started, so the test can see run
		// clear it.
		receiver.isReconnectorRunning = true;

		// the stream's URLs were dropped by a disconnect before the reconnector ran
		receiver.new Reconnector(receiver).run();

		assertFalse(receiver.isReconnectorRunning());
	}
}
