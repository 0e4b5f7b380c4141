// Stands in for the I/O processor of the network library's socket transport: one selector thread (its own, or one
// taken from a given executor) that runs the accepts, connects, reads and writes of its channels, the tasks handed
// to it, and a tick for idle times and timeouts.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Tasks, selected keys and each Channel's tick, at least 100 ms apart, all run in one loop on the
 * processor thread; a Channel that throws gets failed instead of stopping the loop.
 */
public class NioProcessor implements Runnable
{
	public interface Channel
	{
		void ready(SelectionKey key) throws IOException;

		void failed(Throwable cause);

		void tick(long now);
	}

	private final Selector selector;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	private final Set<Channel> channels = ConcurrentHashMap.newKeySet();
	private volatile Thread thread;

	public NioProcessor(String name)
	{
		this(name, null);
	}

	public NioProcessor(String name, Executor executor)
	{
		try
		{
			selector = Selector.open();
		}
		catch (IOException e)
		{
			throw new org.apache.mina.common.RuntimeIOException(e);
		}
		if (executor != null)
		{
			executor.execute(this);
			return;
		}
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void execute(Runnable task)
	{
		tasks.add(task);
		selector.wakeup();
	}

	public SelectionKey register(final SelectableChannel channel, final int ops, final Channel handler) throws IOException
	{
		channels.add(handler);
		// Off that thread the register is queued as a task, since registering blocks while another
		// thread sits in select.
		if (Thread.currentThread() == thread)
			return channel.register(selector, ops, handler);
		final CompletableFuture<SelectionKey> key = new CompletableFuture<SelectionKey>();
		execute(new Runnable()
		{
			public void run()
			{
				try
				{
					key.complete(channel.register(selector, ops, handler));
				}
				catch (Throwable t)
				{
					key.completeExceptionally(t);
				}
			}
		});
		try
		{
			return key.get();
		}
		catch (Exception e)
		{
			throw new IOException(e.getCause());
		}
	}

	public void remove(Channel handler)
	{
		channels.remove(handler);
	}

	public void run()
	{
		thread = Thread.currentThread();
		long lastTick = 0;
		while (true)
		{
			try
			{
				selector.select(100);
				Runnable task;
				while ((task = tasks.poll()) != null)
					task.run();
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext())
				{
					SelectionKey key = keys.next();
					keys.remove();
					Channel handler = (Channel)key.attachment();
					try
					{
						if (key.isValid())
							handler.ready(key);
					}
					catch (Throwable t)
					{
						handler.failed(t);
					}
				}
				long now = System.currentTimeMillis();
				if (now - lastTick >= 100)
				{
					lastTick = now;
					for (Channel handler : channels)
						handler.tick(now);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
}
