/*
 * Checks that ClientPingResults reports an answered ping to its listener exactly once and ignores
 * unknown ping ids. A ping that is never answered is reported as failed only after its timeout has
 * passed.
 */
package com.lanteza.wms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ClientPingResultsTest
{
	class Recorder implements IModulePingResult
	{
		List<String> calls = new ArrayList<String>();

		public void onResult(IClient client, long pingTime, int pingId, boolean result)
		{
			calls.add(pingId + ":" + pingTime + ":" + result);
		}
	}

	@Test
	public void answeredPingReportsOnceAndUnansweredPingTimesOut()
	{
		ClientPingResults results = new ClientPingResults();
		Recorder recorder = new Recorder();
		results.add(1000, 7, recorder);
		results.add(2000, 8, recorder);

		results.handleResult(null, 7, true);
		results.handleResult(null, 7, true);
		results.handleResult(null, 99, true);
		assertEquals(List.of("7:1000:true"), recorder.calls);

		// Ping 8 was added at 2000. At 2000 + 12000 nothing fires, and at 2000 + 12001 it is
		// reported as false, so the timeout needs strictly more than 12000 ms. Ping 7 was already
		// answered and is not reported again.
		results.checkPingTimeout(null, 2000 + 12000);
		assertEquals(1, recorder.calls.size());
		results.checkPingTimeout(null, 2000 + 12001);
		assertEquals(List.of("7:1000:true", "8:2000:false"), recorder.calls);
	}
}
