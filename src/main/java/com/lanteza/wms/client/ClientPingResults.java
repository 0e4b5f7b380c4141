/*
 * Tracks pings awaiting an answer by id, each with its send time and an optional listener;
 * handleResult removes the entry and reports to it, and checkPingTimeout fails stale ones.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	class PendingPing
	{
		long pingTime = 0;
		IModulePingResult listener = null;
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized void add(long pingTime, int id, IModulePingResult listener)
	{
		PendingPing ping = new PendingPing();
		ping.pingTime = pingTime;
		ping.listener = listener;
		// A second add with the same id replaces the earlier entry, whose listener is then never
		// called.
		pendingPings.put(new Integer(id), ping);
	}

	public void handleResult(IClient client, int id, boolean result)
	{
		PendingPing ping = null;
		synchronized (this)
		{
			ping = pendingPings.remove(new Integer(id));
		}
		if (ping != null && ping.listener != null)
			ping.listener.onResult(client, ping.pingTime, id, result);
	}

	public void checkPingTimeout(IClient client, long pingTime)
	{
		List<Integer> expired = new ArrayList<Integer>();
		synchronized (this)
		{
			for (Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				// Expires entries more than 12000 units old, e.g. sent at 1000 and checked at
				// 13001; a ping answered before the callback loop is skipped because remove
				// returns null.
				if (pingTime - entry.getValue().pingTime > 12000L)
					expired.add(entry.getKey());
			}
		}
		for (Integer id : expired)
			handleResult(client, id.intValue(), false);
	}
}
