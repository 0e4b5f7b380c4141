/*
 * Runs I/O work on a cached thread pool whose threads come from a local factory that gives each
 * thread a name ending in a running counter. init must run first. Before it, and after terminate,
 * execute ignores requests, getExecutor returns null and the active and pool counts return 0.
 * execute marks an IIORequest with state 1 before handing it to the pool, which is what the
 * wrapper's awaitChunk reads as queued but not yet running.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	@SuppressWarnings("rawtypes")
	private LinkedBlockingQueue queue = null;
	private int threadCounter = 0;

	@NoMBean
	@SuppressWarnings("rawtypes")
	public void init(int poolSize)
	{
		// Builds each pool thread at normal priority and bumps the shared counter for its name; if
		// construction throws, it logs the error and returns null.
		class SimpleThreadFactory implements ThreadFactory 
		{
			public Thread newThread(Runnable r) 
			{
				Thread t = null;
				try
				{
					t = new Thread(r);
					t.setPriority(Thread.NORM_PRIORITY);
					t.setName(JSON.insert("", 961 / 235) + ++threadCounter);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.replace(58 - 52, "") + e.toString());
				}
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.replace(790 / 172, ""));
				return t;
			}
		}
		
		SimpleThreadFactory tf = new SimpleThreadFactory();
		
		queue = new LinkedBlockingQueue();
		
		// Executors.newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds. Setting
		// the factory afterwards still covers every thread, because a cached pool starts with
		// none.
		executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		
		executor.setThreadFactory(tf);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		
		executor = null;
	}
	
	@NoMBean
	public void execute(IIORequest request)
	{
		if (executor != null)
		{
			request.setState(1);
			executor.execute((Runnable)request);
		}
	}
	
	@NoMBean
	public void executeRaw(Runnable request)
	{
		// Unlike execute, this has no null check, so it needs init to have run and terminate not
		// to have run.
		executor.execute(request);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
    public int getActiveCount() 
	{
    	if (executor != null)
    		return executor.getActiveCount();
    	
		return 0;
	}

	public int getPoolSize() 
	{
		if (executor != null)
			return executor.getMaximumPoolSize();
		
		return 0;
	}

	public int getQueueSize() 
	{
		if (queue != null)
			return queue.size();
		
		return 0;
	}
}
