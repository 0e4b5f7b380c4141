// Stands in for the network library's IoFilter (org.apache.mina.common.IoFilter): a link of a session's filter chain,
// with the NextFilter it hands events on to and the WriteRequest that carries a message to the socket.
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.common.support.DefaultIoFuture;

/**
 * Declares only the event methods and the NextFilter and WriteRequest types, unlike the library's
 * IoFilter, which also has init, destroy and the onPreAdd, onPostAdd, onPreRemove and onPostRemove
 * hooks that a filter chain calls as a filter is added or removed.
 */
public interface IoFilter
{
	void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	public interface NextFilter
	{
		void sessionCreated(IoSession session);

		void sessionOpened(IoSession session);

		void sessionClosed(IoSession session);

		void sessionIdle(IoSession session, IdleStatus status);

		void exceptionCaught(IoSession session, Throwable cause);

		void messageReceived(IoSession session, Object message);

		void messageSent(IoSession session, Object message);

		void filterWrite(IoSession session, WriteRequest writeRequest);

		void filterClose(IoSession session);
	}

	public static class WriteRequest
	{
		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private long writeId = -1;
		private int clientId = -1;
		private WriteRequest parent = null;
		private boolean lastPart = false;

		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			this.message = message;
			this.future = future;
			this.destination = destination;
		}

		public WriteRequest(Object message, WriteRequest parent, boolean lastPart)
		{
			this(message, lastPart ? parent.future : new DefaultIoFuture(null), parent.destination);
			this.writeId = parent.writeId;
			this.clientId = parent.clientId;
			this.parent = parent;
			this.lastPart = lastPart;
		}

		public Object getMessage()
		{
			return message;
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public void setWriteId(long writeId)
		{
			this.writeId = writeId;
		}

		public int getClientId()
		{
			return clientId;
		}

		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}

		public WriteRequest getParent()
		{
			return parent;
		}

		public boolean isLastPart()
		{
			return lastPart;
		}
	}
}
