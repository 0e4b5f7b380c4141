/*
 * Checks that MediaStreamMediaCasterPlay, once initialized on a stream, finds its media caster
 * definition in the vhost's MediaCasterList under its own mediaCasterType. The vhost and
 * application instance are dynamic proxies, so each test builds only the objects on that lookup
 * path.
 */
package com.lanteza.wms.stream.mediacaster;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MediaStreamMediaCasterPlayTest
{
	/**
	 * Named methods return the mapped value whatever their arguments. Any other method returns the
	 * zero value of its primitive return type, read from a one-element array, or null otherwise.
	 * This matters because a handler that returns null for a primitive return type makes the call
	 * throw NullPointerException.
	 */
	private static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		InvocationHandler handler = (proxy, method, args) -> {
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			Class<?> returnType = method.getReturnType();
			return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		};
		return Proxy.newProxyInstance(MediaStreamMediaCasterPlayTest.class.getClassLoader(), new Class[] {type}, handler);
	}

	/**
	 * Builds a fresh map and stream on each call, so the two lookups in the test share no state.
	 */
	private static MediaStreamMediaCasterPlay initPlay(MediaCasterList casters)
	{
		IVHost vhost = (IVHost)proxy(IVHost.class, Map.of("getMediaCasterList", casters));
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getVHost", vhost, "getStreamProperties", new WMSProperties()));
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());

		MediaStreamMediaCasterPlay play = new MediaStreamMediaCasterPlay();
		play.init(stream, streams);
		assertSame(stream, play.getParent());
		return play;
	}

	@Test
	public void pullPlayResolvesItsMediaCasterDefinitionFromTheVHost()
	{
		MediaCasterList casters = new MediaCasterList();
		// The key comes from a fresh instance, so it matches whatever type the class looks up.
		String casterType = new MediaStreamMediaCasterPlay().mediaCasterType;
		MediaCasterItem item = new MediaCasterItem(casterType, "live", "com.lanteza.wms.mediacaster.rtp.RTPMediaCaster");
		casters.getMediaCasterDefs().put(casterType, item);

		assertSame(item, initPlay(casters).mediaCasterDef);
		// An empty list leaves the definition null instead of making init fail.
		assertNull(initPlay(new MediaCasterList()).mediaCasterDef);
	}
}
