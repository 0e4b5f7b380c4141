// Stands in for the network library's IoFilterAdapter (org.apache.mina.common.IoFilterAdapter): a filter that hands every event on.
package org.apache.mina.common;

public class IoFilterAdapter implements IoFilter
{
	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception
	{
		nextFilter.sessionCreated(session);
	}

	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception
	{
		nextFilter.sessionOpened(session);
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		nextFilter.sessionClosed(session);
	}

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception
	{
		nextFilter.sessionIdle(session, status);
	}

	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception
	{
		nextFilter.exceptionCaught(session, cause);
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		nextFilter.messageReceived(session, message);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		nextFilter.messageSent(session, message);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		nextFilter.filterWrite(session, writeRequest);
	}

	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception
	{
		nextFilter.filterClose(session);
	}
}
