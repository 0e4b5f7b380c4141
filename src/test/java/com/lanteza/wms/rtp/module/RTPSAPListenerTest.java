/*
 * Starts the SAP listener thread on a local unicast address, which its socket cannot join as a
 * group, and checks that after a wait of up to two seconds and a quit the thread is neither alive
 * nor running.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class RTPSAPListenerTest
{
	@Test
	public void listenerStopsWhenItsSocketCannotJoinTheGroup() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(0);
		listener.setAddress("127.0.0.1");
		listener.setDaemon(true);
		listener.start();
		listener.join(2000);
		listener.quit();
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
	}
}
