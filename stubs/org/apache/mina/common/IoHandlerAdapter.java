// Stands in for the network library's IoHandlerAdapter (org.apache.mina.common.IoHandlerAdapter): an IoHandler that ignores every event.
package org.apache.mina.common;

public class IoHandlerAdapter implements IoHandler
{
	public void sessionCreated(IoSession session) throws Exception
	{
	}

	public void sessionOpened(IoSession session) throws Exception
	{
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	/**
	 * This stub drops the exception silently, unlike the library's adapter, which logs it as a
	 * warning.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
	}

	public void messageSent(IoSession session, Object message) throws Exception
	{
	}
}
