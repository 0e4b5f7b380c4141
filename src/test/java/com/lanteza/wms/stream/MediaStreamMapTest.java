/*
 * Puts a stream straight into the map's stream table, then looks it up without a client and checks
 * that the same object comes back and that no listener method is called.
 */
package com.lanteza.wms.stream;

import static com.lanteza.wms.stream.file.MediaStreamFilePlayTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleFunctions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MediaStreamMapTest
{
	@Test
	public void clientlessLookupOfAnExistingStreamNotifiesNoCreate()
	{
		MediaStreamMap map = new MediaStreamMap((IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getModFunctions", new ModuleFunctions())));
		List<String> calls = new ArrayList<String>();
		map.addMediaStreamListener((IMediaStreamNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStreamNotify.class},
			(proxy, method, args) -> {
				calls.add(method.getName());
				return null;
			}));
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, Map.of());
		// Writing to the table directly skips the map's own creation path, so the listener has
		// been told nothing before the lookup.
		map.streams.put(1L, stream);

		assertSame(stream, map.getStreamClientless(1, "live"));
		assertEquals(List.of(), calls);
	}
}
