/*
 * Wraps a fixed-size executor whose threads are daemon VHostWorkerThread instances bound to one
 * vhost and named name-1, name-2 and so on. init must run before execute, getExecutor or
 * terminate, because the executor is null until then.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool
{
	private IVHost vhost = null;
	private String name = null;
	private ExecutorService executor = null;

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public void init(int poolSize)
	{
		// Shared by the factory so that each new thread takes the next number.
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new VHostWorkerThread(r, vhost);
				thread.setName(name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void terminate()
	{
		// Lets queued tasks finish but accepts no new ones.
		executor.shutdown();
	}
}
