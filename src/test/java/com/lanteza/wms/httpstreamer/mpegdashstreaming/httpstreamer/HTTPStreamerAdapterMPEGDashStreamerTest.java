/*
 * Checks that an MPEG-DASH adapter finds a DVR stream's version by asking the manager for its
 * default streaming store. It returns the store's stream name and records it in the versions map
 * under the base stream name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class HTTPStreamerAdapterMPEGDashStreamerTest
{
	/**
	 * Builds a proxy that answers one method name with a fixed value and every other call with
	 * null.
	 */
	private static Object proxy(Class<?> type, String method, Object answer)
	{
		return Proxy.newProxyInstance(HTTPStreamerAdapterMPEGDashStreamerTest.class.getClassLoader(), new Class[] {type}, (proxy, m, args) -> m.getName().equals(method) ? answer : null);
	}

	@Test
	public void dvrRequestFindsItsStreamVersionThroughTheDvrPlayerAdapter()
	{
		IDvrStreamStore store = (IDvrStreamStore)proxy(IDvrStreamStore.class, "getStreamName", "myStream.0");
		IDvrStreamManager manager = (IDvrStreamManager)proxy(IDvrStreamManager.class, "getDefaultStreamingStore", store);
		// The anonymous subclass calls determineDvrStreamVersion with the proxy manager and the
		// base name "myStream".
		var adapter = new HTTPStreamerAdapterMPEGDashStreamer()
		{
			String streamVersion(Map<String, String> versions)
			{
				return determineDvrStreamVersion(versions, manager, "myStream");
			}
		};
		// The item and a vhost supplying an HTTPStreamerContext are set before init(). The vhost
		// proxy answers nothing else.
		adapter.setHTTPStreamerItem(new HTTPStreamerItem("mpegdashstreaming", HTTPStreamerAdapterMPEGDashStreamer.class.getName()));
		adapter.setVHost((IVHost)proxy(IVHost.class, "getHTTPStreamerContext", new HTTPStreamerContext(null)));
		adapter.init();

		Map<String, String> versions = new HashMap<String, String>();
		// The store's name "myStream.0" is both returned and stored under "myStream".
		assertEquals("myStream.0", adapter.streamVersion(versions));
		assertEquals("myStream.0", versions.get("myStream"));
	}
}
