// Stands in for the network library's ExpiringSessionRecycler (org.apache.mina.common.ExpiringSessionRecycler):
// an IoSessionRecycler that forgets a session a minute after it was put.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExpiringSessionRecycler implements IoSessionRecycler
{
	private static final long TIME_TO_LIVE = 60000;

	private final Map<String, Object[]> sessions = new HashMap<String, Object[]>();

	private static String key(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		return localAddress + "|" + remoteAddress;
	}

	private void expire(long now)
	{
		Iterator<Object[]> entries = sessions.values().iterator();
		while (entries.hasNext())
			if (now - (Long)entries.next()[1] >= TIME_TO_LIVE)
				entries.remove();
	}

	/**
	 * Expired entries are dropped only when put runs, whereas the library's recycler expires them
	 * from a background thread.
	 */
	public synchronized void put(IoSession session)
	{
		long now = System.currentTimeMillis();
		expire(now);
		sessions.put(key(session.getLocalAddress(), session.getRemoteAddress()), new Object[] { session, now });
	}

	public synchronized void remove(IoSession session)
	{
		Iterator<Object[]> entries = sessions.values().iterator();
		while (entries.hasNext())
			if (entries.next()[0] == session)
				entries.remove();
	}
}
