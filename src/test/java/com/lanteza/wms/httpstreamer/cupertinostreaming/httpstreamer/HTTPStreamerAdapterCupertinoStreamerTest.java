/*
 * Checks that deciding whether a request is a DVR request leaves the adapter's start and duration
 * query-parameter names untouched when the DVR properties are empty.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HTTPStreamerAdapterCupertinoStreamerTest
{
	@Test
	void dvrRequestKeepsPlaylistParameterNamesTheAppDoesNotSet() throws Exception
	{
		HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();
		adapter.dvrPlaylistStartQueryParameter = "start";
		adapter.dvrPlaylistDurationQueryParameter = "duration";
		// The application answers that a live packetizer exists and supplies empty DVR properties.
		IApplicationInstance appInstance = (IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of("containsLiveStreamPacketizer", true, "getDvrProperties", new WMSProperties()));
		HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo = adapter.new RequestInfo();
		requestInfo.isDvr = true;

		// isDvrRequested is private, so it is looked up and called through reflection with an
		// empty query map.
		Method isDvrRequested = HTTPStreamerAdapterCupertinoStreamer.class.getDeclaredMethod("isDvrRequested", IApplicationInstance.class, Map.class, HTTPStreamerAdapterCupertinoStreamer.RequestInfo.class);
		isDvrRequested.setAccessible(true);
		assertTrue((Boolean)isDvrRequested.invoke(adapter, appInstance, new HashMap<String, String>(), requestInfo));
		// The names set beforehand are unchanged after the call.
		assertEquals("start", adapter.dvrPlaylistStartQueryParameter);
		assertEquals("duration", adapter.dvrPlaylistDurationQueryParameter);
	}
}
