/*
 * Tests behaviour shared by HTTP providers through HTTPServerVersion and HTTPStreamManager. It
 * covers request-filter matching, a version answer that an unknown authentication method blocks,
 * and a stream manager request answered by redirect without a query but not with one. Proxies for
 * the request and the response record the response code and the body written.
 */
package com.lanteza.wms.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class HTTProvider2BaseTest
{
	@Test
	public void requestFiltersMatchPrefixesAndExactNames()
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		// With no filters set, no path is handled.
		assertFalse(provider.canHandle("/serverversion"));

		// Filters are split at "|". A trailing "*" matches any path starting with the name, while
		// a bare name must match exactly. The leading slash and any query are ignored, so
		// "/info?x=1" matches but "/infox" does not.
		provider.setRequestFilters("serverversion*|info");
		assertTrue(provider.canHandle("/serverversion"));
		assertTrue(provider.canHandle("/serverversion/more?x=1"));
		assertTrue(provider.canHandle("/info?x=1"));
		assertFalse(provider.canHandle("/infox"));
		assertFalse(provider.canHandle("/other"));
	}

	@Test
	public void serverVersionIsAnsweredUnlessAuthenticationRefuses()
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// One-element arrays let the proxy lambdas write values the test reads afterwards.
		int[] responseCode = {200};
		// The request proxy answers every call with null.
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IHTTPRequest.class}, (p, m, a) -> null);
		IHTTPResponse resp = (IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IHTTPResponse.class}, (p, m, a) -> {
			if (m.getName().equals("getOutputStream"))
				return body;
			if (m.getName().equals("setResponseCode"))
				responseCode[0] = (Integer)a[0];
			return null;
		});

		HTTPServerVersion provider = new HTTPServerVersion();
		provider.onHTTPRequest(null, req, resp);
		// With the default authentication the request is answered, and the body names the product
		// and its release version.
		assertTrue(body.toString().contains(MediaStreamBase.productName + " " + ReleaseInfo.getVersion()));

		body.reset();
		// An unrecognised authentication method refuses the request with 401 and writes no body.
		provider.setAuthenticationMethod("unknown");
		provider.onHTTPRequest(null, req, resp);
		assertEquals(401, responseCode[0]);
		assertEquals(0, body.size());
	}

	@Test
	public void streamManagerRequestKeepsItsQuery()
	{
		String[] path = {"/streammanager"};
		int[] responseCode = {200};
		// The request proxy answers only getPath, taking its value from the array so the path can
		// change between calls.
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IHTTPRequest.class}, (p, m, a) -> m.getName().equals("getPath") ? path[0] : null);
		IHTTPResponse resp = (IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IHTTPResponse.class}, (p, m, a) -> {
			if (m.getName().equals("setResponseCode"))
				responseCode[0] = (Integer)a[0];
			return null;
		});

		HTTPStreamManager provider = new HTTPStreamManager();
		provider.setRequestFilters("streammanager*");
		provider.onHTTPRequest(null, req, resp);
		// A bare "/streammanager" path is answered with a 302 redirect.
		assertEquals(302, responseCode[0]);

		// The code is reset so that a 200 afterwards shows the query-carrying request was not
		// redirected.
		responseCode[0] = 200;
		path[0] = "/streammanager?returnKey=7";
		provider.onHTTPRequest(null, req, resp);
		assertEquals(200, responseCode[0]);
	}
}
