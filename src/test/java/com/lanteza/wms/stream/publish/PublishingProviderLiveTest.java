/*
 * Checks when PublishingProviderLive's play keeps an item going. The item ends at once if the
 * named source stream is missing, unless the provider is told to wait, and it ends once its
 * duration has passed. The application instance proxy supplies an empty MediaStreamMap, so the
 * source named here is never found.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class PublishingProviderLiveTest
{
	/**
	 * Answers listed methods by name, and gives unlisted primitive returns their zero value so
	 * that no proxied call unboxes null.
	 */
	private static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		InvocationHandler handler = (proxy, method, args) -> {
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			Class<?> returnType = method.getReturnType();
			return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		};
		return Proxy.newProxyInstance(PublishingProviderLiveTest.class.getClassLoader(), new Class[] {type}, handler);
	}

	@Test
	public void liveItemEndsWhenSourceIsMissingOrDurationIsUsedUp() throws Exception
	{
		IVHost vhost = (IVHost)proxy(IVHost.class, Map.of("getApplicationLock", new WMSReentrantReadWriteLock()));
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getVHost", vhost, "getStreams", new MediaStreamMap(null)));
		Publisher publisher = Publisher.createInstance(appInstance);

		// By default a missing source ends the item, so play returns false at once.
		IPublishingProvider stopping = new PublishingProviderLive(publisher, 0, "source");
		assertFalse(stopping.play(publisher));

		PublishingProviderLive waiting = new PublishingProviderLive(publisher, 0, "source");
		waiting.setStopIfStreamMissing(false);
		IPublishingProvider provider = waiting;
		// A duration of 20 and a 40 ms sleep put the second play call past the duration, even
		// though the provider is still waiting for its source.
		provider.setDuration(20);
		assertTrue(provider.play(publisher));
		Thread.sleep(40);
		assertFalse(provider.play(publisher));

		// The vhost answers only getApplicationLock, and in that setup a media reader provider for
		// sample.mp4 also returns false from play.
		IPublishingProvider noReader = new PublishingProviderMediaReader(publisher, 0, "sample.mp4");
		assertFalse(noReader.play(publisher));
	}
}
