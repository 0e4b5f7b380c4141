/*
 * Runs one task on a single-thread ThreadPool and checks that the thread running it is a
 * VHostWorkerThread bound to the pool's VHost. get waits up to five seconds, and terminate sits in
 * finally so a failed check still stops the pool.
 */
package com.lanteza.wms.vhost;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ThreadPoolTest
{
	@Test
	public void poolThreadsAreWorkerThreadsOfTheirVHost() throws Exception
	{
		VHost vhost = new VHost("threadPoolVHost");
		ThreadPool pool = new ThreadPool(vhost, "threadPoolTest");
		pool.init(1);
		FutureTask<Thread> task = new FutureTask<Thread>(Thread::currentThread);
		pool.execute(task);
		try
		{
			assertSame(vhost, ((VHostWorkerThread) task.get(5, TimeUnit.SECONDS)).getVHost());
		}
		finally
		{
			pool.terminate();
		}
	}
}
