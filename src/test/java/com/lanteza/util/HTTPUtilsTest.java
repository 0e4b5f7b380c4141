/*
 * Checks that HTTPRequestToByteArray sends the given HTTP method, using the JDK's built-in
 * HttpServer on an ephemeral loopback port.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

public class HTTPUtilsTest
{
	@Test
	public void requestIsSentWithTheGivenMethod() throws Exception
	{
		// A one-element array lets the handler lambda record the method seen on the server thread.
		String[] method = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			method[0] = exchange.getRequestMethod();
			// A response length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			HTTPUtils.HTTPRequestToByteArray("http://127.0.0.1:" + server.getAddress().getPort() + "/", "PUT", null, null);
			assertEquals("PUT", method[0]);
		}
		finally
		{
			server.stop(0);
		}
	}
}
