// Stands in for the network library's ExecutorFilter (org.apache.mina.filter.executor.ExecutorFilter): runs the events
// that follow it in the chain on an executor, one session's events one at a time and in order.
package org.apache.mina.filter.executor;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class ExecutorFilter extends IoFilterAdapter
{
	private static final String QUEUE = ExecutorFilter.class.getName() + ".queue";

	private final Executor executor;

	/**
	 * Only this executor-taking constructor exists here; the library's ExecutorFilter also has a
	 * no-argument constructor that builds its own thread pool.
	 */
	public ExecutorFilter(Executor executor)
	{
		this.executor = executor;
	}

	private static class SessionQueue implements Runnable
	{
		final LinkedList<Runnable> events = new LinkedList<Runnable>();
		boolean running = false;

		public void run()
		{
			while (true)
			{
				Runnable event;
				synchronized (this)
				{
					event = events.poll();
					if (event == null)
					{
						running = false;
						return;
					}
				}
				event.run();
			}
		}
	}

	private void fire(IoSession session, Runnable event)
	{
		SessionQueue queue;
		synchronized (session)
		{
			queue = (SessionQueue)session.getAttribute(QUEUE);
			if (queue == null)
			{
				queue = new SessionQueue();
				session.setAttribute(QUEUE, queue);
			}
		}
		boolean start;
		synchronized (queue)
		{
			queue.events.add(event);
			start = !queue.running;
			queue.running = true;
		}
		if (start)
			executor.execute(queue);
	}

	public void sessionOpened(final NextFilter nextFilter, final IoSession session)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.sessionOpened(session);
			}
		});
	}

	public void sessionClosed(final NextFilter nextFilter, final IoSession session)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.sessionClosed(session);
			}
		});
	}

	public void sessionIdle(final NextFilter nextFilter, final IoSession session, final IdleStatus status)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.sessionIdle(session, status);
			}
		});
	}

	public void exceptionCaught(final NextFilter nextFilter, final IoSession session, final Throwable cause)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.exceptionCaught(session, cause);
			}
		});
	}

	public void messageReceived(final NextFilter nextFilter, final IoSession session, final Object message)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.messageReceived(session, message);
			}
		});
	}

	public void messageSent(final NextFilter nextFilter, final IoSession session, final Object message)
	{
		fire(session, new Runnable()
		{
			public void run()
			{
				nextFilter.messageSent(session, message);
			}
		});
	}
}
