// Stands in for the network library's IoHandler (org.apache.mina.common.IoHandler): the session events.
package org.apache.mina.common;

public interface IoHandler
{
	void sessionCreated(IoSession session) throws Exception;

	void sessionOpened(IoSession session) throws Exception;

	void sessionClosed(IoSession session) throws Exception;

	void sessionIdle(IoSession session, IdleStatus status) throws Exception;

	void exceptionCaught(IoSession session, Throwable cause) throws Exception;

	void messageReceived(IoSession session, Object message) throws Exception;

	void messageSent(IoSession session, Object message) throws Exception;
}
