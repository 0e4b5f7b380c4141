// Stands in for the network library's IoFilterChain (org.apache.mina.common.IoFilterChain): the filters of one session.
// Received events run from the first filter to the session's handler; writes and closes run from the last filter
// to the session's transport.
package org.apache.mina.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoFilter.NextFilter;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.support.BaseIoSession;

public class IoFilterChain
{
	private final BaseIoSession session;
	private final List<String> names = new ArrayList<String>();
	private final List<IoFilter> filters = new ArrayList<IoFilter>();

	public IoFilterChain(BaseIoSession session)
	{
		this.session = session;
	}

	/**
	 * A name already in the chain is added again here, unlike the library, which throws
	 * IllegalArgumentException. Filters here also have no onPreAdd or onPostAdd hooks to be
	 * called.
	 */
	public synchronized void addLast(String name, IoFilter filter)
	{
		names.add(name);
		filters.add(filter);
	}

	private synchronized IoFilter filter(int index)
	{
		return index >= 0 && index < filters.size() ? filters.get(index) : null;
	}

	private NextFilter next(final int index)
	{
		return new NextFilter()
		{
			public void sessionCreated(IoSession s)
			{
				callCreated(index + 1);
			}

			public void sessionOpened(IoSession s)
			{
				callOpened(index + 1);
			}

			public void sessionClosed(IoSession s)
			{
				callClosed(index + 1);
			}

			public void sessionIdle(IoSession s, IdleStatus status)
			{
				callIdle(index + 1, status);
			}

			public void exceptionCaught(IoSession s, Throwable cause)
			{
				callException(index + 1, cause);
			}

			public void messageReceived(IoSession s, Object message)
			{
				callReceived(index + 1, message);
			}

			public void messageSent(IoSession s, Object message)
			{
				callSent(index + 1, message);
			}

			public void filterWrite(IoSession s, WriteRequest writeRequest)
			{
				callWrite(index - 1, writeRequest);
			}

			public void filterClose(IoSession s)
			{
				callClose(index - 1);
			}
		};
	}

	public void fireSessionCreated(IoSession s)
	{
		callCreated(0);
	}

	public void fireSessionOpened(IoSession s)
	{
		callOpened(0);
	}

	public void fireSessionClosed(IoSession s)
	{
		callClosed(0);
	}

	public void fireSessionIdle(IoSession s, IdleStatus status)
	{
		callIdle(0, status);
	}

	public void fireExceptionCaught(IoSession s, Throwable cause)
	{
		callException(0, cause);
	}

	public void fireMessageReceived(IoSession s, Object message)
	{
		callReceived(0, message);
	}

	public void fireMessageSent(IoSession s, Object message)
	{
		callSent(0, message);
	}

	public void fireFilterWrite(IoSession s, WriteRequest writeRequest)
	{
		callWrite(filterCount() - 1, writeRequest);
	}

	public void fireFilterClose(IoSession s)
	{
		callClose(filterCount() - 1);
	}

	private synchronized int filterCount()
	{
		return filters.size();
	}

	private void callCreated(int index)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.getHandler().sessionCreated(session);
			else
				f.sessionCreated(next(index), session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callOpened(int index)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.getHandler().sessionOpened(session);
			else
				f.sessionOpened(next(index), session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callClosed(int index)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.getHandler().sessionClosed(session);
			else
				f.sessionClosed(next(index), session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callIdle(int index, IdleStatus status)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.getHandler().sessionIdle(session, status);
			else
				f.sessionIdle(next(index), session, status);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callException(int index, Throwable cause)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.getHandler().exceptionCaught(session, cause);
			else
				f.exceptionCaught(next(index), session, cause);
		}
		catch (Throwable t)
		{
			// An exception thrown from an exceptionCaught handler is only printed to standard
			// error here, while the library logs it as a warning.
			t.printStackTrace();
		}
	}

	private void callReceived(int index, Object message)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.getHandler().messageReceived(session, message);
			else
				f.messageReceived(next(index), session, message);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callSent(int index, Object message)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.getHandler().messageSent(session, message);
			else
				f.messageSent(next(index), session, message);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callWrite(int index, WriteRequest writeRequest)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.scheduleWrite(writeRequest);
			else
				f.filterWrite(next(index), session, writeRequest);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callClose(int index)
	{
		try
		{
			IoFilter f = filter(index);
			if (f == null)
				session.closeNow();
			else
				f.filterClose(next(index), session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}
}
