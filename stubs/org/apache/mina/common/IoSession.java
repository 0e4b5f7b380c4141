// Stands in for the network library's IoSession (org.apache.mina.common.IoSession): one connection, with its
// attributes, byte counts, idle times and the write listeners of this project's modified copy.
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	IoFilterChain getFilterChain();

	WriteFuture write(Object message);

	CloseFuture close();

	Object getAttribute(String key);

	Object setAttribute(String key, Object value);

	boolean isConnected();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	long getReadBytes();

	long getWrittenBytes();

	int getScheduledWriteBytes();

	int getScheduledWriteRequests();

	long getMessageBytesWaiting();

	long getLastIoTime();

	long getLastReadTime();

	void setIdleTimeInMillis(IdleStatus status, long idleTimeMillis);

	void addWriteListener(IWriteListener listener);

	void clearWriteListeners();

	long getFirstWriteRequestId();
}
