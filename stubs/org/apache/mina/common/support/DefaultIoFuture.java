// Stands in for the network library's DefaultIoFuture (org.apache.mina.common.support.DefaultIoFuture):
// a future that a waiting thread joins until the I/O thread sets its value.
package org.apache.mina.common.support;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.WriteFuture;

/**
 * One class serves as the connect, write and close future here, whereas the library gives each its
 * own subclass; setting the value wakes joined threads but notifies no listeners.
 */
public class DefaultIoFuture implements ConnectFuture, WriteFuture, CloseFuture
{
	private IoSession session;
	private boolean ready = false;
	private Object value = null;

	public DefaultIoFuture(IoSession session)
	{
		this.session = session;
	}

	public synchronized IoSession getSession()
	{
		if (value instanceof Throwable)
			throw new RuntimeIOException((Throwable)value);
		return session;
	}

	public synchronized void setValue(Object value)
	{
		if (ready)
			return;
		if (value instanceof IoSession)
			session = (IoSession)value;
		this.value = value;
		ready = true;
		notifyAll();
	}

	public synchronized boolean isReady()
	{
		return ready;
	}

	public void join()
	{
		join(0);
	}

	public synchronized boolean join(long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		try
		{
			while (!ready)
			{
				long wait = timeoutMillis <= 0 ? 0 : end - System.currentTimeMillis();
				if (timeoutMillis > 0 && wait <= 0)
					break;
				wait(wait);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return ready;
	}
}
