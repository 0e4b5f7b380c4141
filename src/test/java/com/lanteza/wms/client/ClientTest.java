/*
 * Checks that the first data a Client receives is queued unchanged. The test uses a one-thread
 * pool and a proxy virtual host that returns the pool for getThreadPool and 0 for every other
 * call.
 */
package com.lanteza.wms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

public class ClientTest
{
	@Test
	public void firstRequestDataIsQueued()
	{
		ThreadPool pool = new ThreadPool(null, "test");
		pool.init(1);
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IVHost.class},
			(proxy, method, args) -> method.getName().equals("getThreadPool") ? pool : (Object)0);
		Client client = new Client(vhost, 1);
		ByteBuffer bb = ByteBuffer.wrap(new byte[]{1, 2, 3});

		client.addRequestData(bb, 3, 0, null);
		assertEquals(1, client.getRequestDataSize());
		// The queued item wraps the very buffer that was passed in.
		assertSame(bb, client.getNextRequestData().getBuffer());
		pool.terminate();
	}
}
