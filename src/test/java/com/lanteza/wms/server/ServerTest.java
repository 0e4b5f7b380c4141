/*
 * Checks that Server.doWatchdog adds to the server's I/O counters what a vhost counted since the
 * previous round. Running it twice adds the amounts only once. The counters are read before and
 * after, so values left by other vhosts do not matter.
 */
package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.jupiter.api.Test;

public class ServerTest
{
	@Test
	public void watchdogAddsWhatTheVHostsCountedSinceTheLastRound()
	{
		Server server = Server.getInstance();
		// The second argument lets getInstance create the vhost. It is removed in the finally
		// block so that it does not stay in later rounds.
		VHost vhost = (VHost) VHostSingleton.getInstance("countersVHost", true);
		try
		{
			long total = server.getIoPerformanceCounter().getMessagesInBytes();
			long byType = server.getIoPerformanceCounter(2).getMessagesOutBytes();
			vhost.getIoPerformanceCounter().incrementMessagesIn(100);
			vhost.getIoPerformanceCounter(2).incrementMessagesOut(40);
			server.doWatchdog();
			// The second round finds nothing new, so the totals must still differ by exactly 100
			// in and 40 out.
			server.doWatchdog();
			assertEquals(total + 100, server.getIoPerformanceCounter().getMessagesInBytes());
			assertEquals(byType + 40, server.getIoPerformanceCounter(2).getMessagesOutBytes());
		}
		finally
		{
			VHostSingleton.remove("countersVHost");
		}
	}
}
