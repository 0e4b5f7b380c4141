package com.lanteza.wms.mediacaster.wowza;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class LiveMediaStreamReceiverTest
{
	private static Object proxy(Class<?> type, String name, Object answer)
	{
		return Proxy.newProxyInstance(LiveMediaStreamReceiverTest.class.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			if (method.getName().equals(name))
				return answer;
			Class<?> returnType = method.getReturnType();
			return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		});
	}

	@Test
	public void reconnectorThatFailsIsNoLongerRunning()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance((IApplicationInstance)proxy(IApplicationInstance.class, "getVHost", proxy(IVHost.class, "", null)));
		receiver.isReconnectorRunning = true;

		// the stream's URLs were dropped by a disconnect before the reconnector ran
		receiver.new Reconnector(receiver).run();

		assertFalse(receiver.isReconnectorRunning());
	}
}
