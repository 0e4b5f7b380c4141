// Stands in for the network library's BaseIoSession (org.apache.mina.common.support.BaseIoSession), with the
// members of this project's modified copy: the state every session shares (attributes, counts, idle times,
// the write queue and its listeners). The transports give the channel work.
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public abstract class BaseIoSession implements IoSession
{
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private final IoHandler handler;
	private final IoSessionConfig config;
	private final IoFilterChain filterChain = new IoFilterChain(this);
	private final LinkedList<WriteRequest> writeQueue = new LinkedList<WriteRequest>();
	private final List<IWriteListener> writeListeners = new ArrayList<IWriteListener>();
	private final DefaultIoFuture closeFuture = new DefaultIoFuture(this);
	private final long creationTime = System.currentTimeMillis();
	private volatile boolean closing = false;
	private long nextWriteId = 0;
	private long readBytes = 0;
	private long writtenBytes = 0;
	private long scheduledWriteBytes = 0;
	private long messageBytesWaiting = 0;
	private long lastReadTime = creationTime;
	private long lastWriteTime = creationTime;
	private final long[] idleTimes = new long[3];
	private final int[] idleCounts = new int[3];
	private final long[] lastIdleTimes = new long[3];

	protected BaseIoSession(IoHandler handler, IoSessionConfig config)
	{
		this.handler = handler;
		this.config = config;
	}

	protected abstract void flushRequested();

	protected abstract void closeRequested();

	public IoHandler getHandler()
	{
		return handler;
	}

	public IoSessionConfig getConfig()
	{
		return config;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	public Object getAttribute(String key)
	{
		return key == null ? null : attributes.get(key);
	}

	public Object setAttribute(String key, Object value)
	{
		return value == null ? attributes.remove(key) : attributes.put(key, value);
	}

	public WriteFuture write(Object message)
	{
		return write(message, null);
	}

	public WriteFuture write(Object message, SocketAddress destination)
	{
		DefaultIoFuture future = new DefaultIoFuture(this);
		WriteRequest writeRequest = new WriteRequest(message, future, destination);
		List<IWriteListener> listeners;
		synchronized (this)
		{
			writeRequest.setWriteId(nextWriteId++);
			listeners = new ArrayList<IWriteListener>(writeListeners);
		}
		for (IWriteListener listener : listeners)
			listener.onQueWriteRequest(writeRequest);
		if (closing)
			future.setValue(Boolean.FALSE);
		else
			filterChain.fireFilterWrite(this, writeRequest);
		return future;
	}

	/**
	 * close() does not set closing here; only closeNow at the end of the chain does. A second
	 * close() before that runs filterClose through every filter again. The library's close sets
	 * the closing flag first and then returns the same future.
	 */
	public CloseFuture close()
	{
		if (!closing)
			filterChain.fireFilterClose(this);
		return closeFuture;
	}

	public void closeNow()
	{
		synchronized (this)
		{
			if (closing)
				return;
			closing = true;
		}
		closeRequested();
	}

	protected synchronized void setClosing()
	{
		closing = true;
	}

	public void closed()
	{
		List<WriteRequest> dropped;
		synchronized (this)
		{
			dropped = new ArrayList<WriteRequest>(writeQueue);
			writeQueue.clear();
			scheduledWriteBytes = 0;
		}
		for (WriteRequest writeRequest : dropped)
			((DefaultIoFuture)writeRequest.getFuture()).setValue(Boolean.FALSE);
		filterChain.fireSessionClosed(this);
		closeFuture.setValue(Boolean.TRUE);
	}

	public boolean isClosing()
	{
		return closing;
	}

	public boolean isConnected()
	{
		return !closeFuture.isReady();
	}

	public static int sizeOf(Object message)
	{
		if (!(message instanceof ByteBuffer))
			return 0;
		ByteBuffer buffer = (ByteBuffer)message;
		if (buffer.getExtra() instanceof FastMinaMessage)
			return ((FastMinaMessage)buffer.getExtra()).getSize();
		return buffer.remaining();
	}

	public void scheduleWrite(WriteRequest writeRequest)
	{
		if (closing)
		{
			((DefaultIoFuture)writeRequest.getFuture()).setValue(Boolean.FALSE);
			return;
		}
		synchronized (this)
		{
			writeQueue.add(writeRequest);
			scheduledWriteBytes += sizeOf(writeRequest.getMessage());
		}
		flushRequested();
	}

	public synchronized WriteRequest peekWrite()
	{
		return writeQueue.peek();
	}

	public void bytesWritten(WriteRequest writeRequest, int count)
	{
		List<IWriteListener> listeners;
		synchronized (this)
		{
			writtenBytes += count;
			scheduledWriteBytes -= count;
			lastWriteTime = System.currentTimeMillis();
			idleCounts[1] = idleCounts[2] = 0;
			listeners = new ArrayList<IWriteListener>(writeListeners);
		}
		for (IWriteListener listener : listeners)
			listener.onWriteWriteRequest(writeRequest, count);
	}

	public void writeDone(WriteRequest writeRequest)
	{
		List<IWriteListener> listeners;
		synchronized (this)
		{
			writeQueue.remove(writeRequest);
			listeners = new ArrayList<IWriteListener>(writeListeners);
		}
		((DefaultIoFuture)writeRequest.getFuture()).setValue(Boolean.TRUE);
		WriteRequest original = writeRequest;
		while (original.getParent() != null)
			original = original.getParent();
		if (original == writeRequest || writeRequest.isLastPart())
		{
			for (IWriteListener listener : listeners)
				listener.onCompleteWriteRequest(original);
			filterChain.fireMessageSent(this, original.getMessage());
		}
	}

	public void writeFailed(WriteRequest writeRequest)
	{
		synchronized (this)
		{
			writeQueue.remove(writeRequest);
			scheduledWriteBytes -= sizeOf(writeRequest.getMessage());
		}
		((DefaultIoFuture)writeRequest.getFuture()).setValue(Boolean.FALSE);
	}

	public synchronized void bytesRead(int count)
	{
		readBytes += count;
		lastReadTime = System.currentTimeMillis();
		idleCounts[0] = idleCounts[2] = 0;
	}

	public synchronized void setMessageBytesWaiting(long messageBytesWaiting)
	{
		this.messageBytesWaiting = messageBytesWaiting;
	}

	public synchronized long getMessageBytesWaiting()
	{
		return messageBytesWaiting;
	}

	public synchronized long getReadBytes()
	{
		return readBytes;
	}

	public synchronized long getWrittenBytes()
	{
		return writtenBytes;
	}

	public synchronized int getScheduledWriteBytes()
	{
		return (int)scheduledWriteBytes;
	}

	public synchronized int getScheduledWriteRequests()
	{
		return writeQueue.size();
	}

	public synchronized long getFirstWriteRequestId()
	{
		WriteRequest first = writeQueue.peek();
		return first == null ? -1 : first.getWriteId();
	}

	public synchronized void addWriteListener(IWriteListener listener)
	{
		if (!writeListeners.contains(listener))
			writeListeners.add(listener);
	}

	public synchronized void clearWriteListeners()
	{
		writeListeners.clear();
	}

	public synchronized long getLastReadTime()
	{
		return lastReadTime;
	}

	public synchronized long getLastIoTime()
	{
		return Math.max(lastReadTime, lastWriteTime);
	}

	private static int index(IdleStatus status)
	{
		return status == IdleStatus.READER_IDLE ? 0 : status == IdleStatus.WRITER_IDLE ? 1 : 2;
	}

	public synchronized void setIdleTimeInMillis(IdleStatus status, long idleTimeMillis)
	{
		idleTimes[index(status)] = idleTimeMillis;
	}

	public synchronized long getLastIdleTime(IdleStatus status)
	{
		return lastIdleTimes[index(status)];
	}

	public synchronized void increaseIdleCount(IdleStatus status)
	{
		idleCounts[index(status)]++;
		lastIdleTimes[index(status)] = System.currentTimeMillis();
	}

	public void checkIdle(long now)
	{
		IdleStatus[] statuses = { IdleStatus.READER_IDLE, IdleStatus.WRITER_IDLE, IdleStatus.BOTH_IDLE };
		for (IdleStatus status : statuses)
		{
			boolean idle;
			synchronized (this)
			{
				long idleTime = idleTimes[index(status)];
				long lastIo = status == IdleStatus.READER_IDLE ? lastReadTime : status == IdleStatus.WRITER_IDLE ? lastWriteTime : getLastIoTime();
				idle = idleTime > 0 && now - Math.max(lastIo, lastIdleTimes[index(status)]) >= idleTime;
			}
			if (idle)
			{
				increaseIdleCount(status);
				filterChain.fireSessionIdle(this, status);
			}
		}
	}
}
