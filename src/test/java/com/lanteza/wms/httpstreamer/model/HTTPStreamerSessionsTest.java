/*
 * Uses proxy sessions that report a fixed id and timeout flag, always report active, and record
 * every other call by name. With these it checks the timeout sweep of HTTPStreamerSessions and its
 * session id allocation.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HTTPStreamerSessionsTest
{
	private static IHTTPStreamerSession session(String id, boolean timedOut, List<String> calls)
	{
		return (IHTTPStreamerSession)Proxy.newProxyInstance(HTTPStreamerSessionsTest.class.getClassLoader(), new Class<?>[] {IHTTPStreamerSession.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getSessionId":
					return id;
				case "isTimeout":
					return timedOut;
				case "isActive":
					return true;
				default:
					// Any other call is logged as "id:method", which shows which session was shut
					// down and in what order.
					calls.add(id + ":" + method.getName());
					return null;
			}
		});
	}

	@Test
	void timedOutSessionsAreRemovedAndShutDown()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(null);
		List<String> calls = new ArrayList<String>();
		IHTTPStreamerSession live = session("1", false, calls);
		sessions.addSession(live);
		sessions.addSession(session("2", true, calls));

		// The proxies ignore the time passed to them, so only session 2, created timed out, is
		// swept.
		sessions.checkTimeout(System.currentTimeMillis());

		assertSame(live, sessions.getSession("1"));
		assertNull(sessions.getSession("2"));
		// The removed session gets shutdownLocked and then shutdown, in that order. The live
		// session gets no such call.
		assertEquals(List.of("2:shutdownLocked", "2:shutdown"), calls);
	}

	@Test
	void originIdsMapToOneSessionIdAndNewIdsAreUnused()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(null);
		// The same origin id always maps to the same session id, and a different origin id gets a
		// different session id.
		String id = sessions.httpOriginIdToSessionId("cupertino");
		assertEquals(id, sessions.httpOriginIdToSessionId("cupertino"));
		assertNotEquals(id, sessions.httpOriginIdToSessionId("sanjose"));

		sessions.addSession(session("7", false, new ArrayList<String>()));
		// A requested id already in use is not handed out, while an unused one such as "8" is
		// returned as given.
		assertNotEquals("7", sessions.getNextSessionId("7"));
		assertEquals("8", sessions.getNextSessionId("8"));
	}
}
