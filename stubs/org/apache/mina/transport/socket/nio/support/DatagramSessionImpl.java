// Stands in for the network library's DatagramSessionImpl (org.apache.mina.transport.socket.nio.support.DatagramSessionImpl),
// as this project's modified copy uses it: one session per bound UDP socket, whose remote address is the peer it is
// connected to or else the sender of the last datagram, and which writes to a given target too.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Registers its channel for reads with the processor in start, then runs on that processor's
 * thread: ready reads every waiting datagram and flushes queued writes, while flush and close
 * requests are handed over as tasks to run on that thread.
 */
public class DatagramSessionImpl extends BaseIoSession implements NioProcessor.Channel
{
	private final NioProcessor processor;
	private final DatagramChannel channel;
	private final IoSessionRecycler recycler;
	private volatile SocketAddress remoteAddress;
	private SelectionKey key;

	public DatagramSessionImpl(NioProcessor processor, DatagramChannel channel, IoHandler handler, DatagramSessionConfig config, IoSessionRecycler recycler) throws IOException
	{
		super(handler, config);
		this.processor = processor;
		this.channel = channel;
		this.recycler = recycler;
		this.remoteAddress = channel.getRemoteAddress();
	}

	public void start() throws IOException
	{
		getFilterChain().fireSessionCreated(this);
		if (recycler != null)
			recycler.put(this);
		key = processor.register(channel, SelectionKey.OP_READ, this);
		getFilterChain().fireSessionOpened(this);
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	public SocketAddress getLocalAddress()
	{
		return channel.socket().getLocalSocketAddress();
	}

	protected void flushRequested()
	{
		processor.execute(new Runnable()
		{
			public void run()
			{
				flush();
			}
		});
	}

	protected void closeRequested()
	{
		processor.execute(new Runnable()
		{
			public void run()
			{
				destroy();
			}
		});
	}

	public void ready(SelectionKey key) throws IOException
	{
		if (key.isReadable())
			read();
		if (key.isValid() && key.isWritable())
			flush();
	}

	private void read() throws IOException
	{
		int size = ((DatagramSessionConfig)getConfig()).getDatagramMaximumPacketSize();
		while (true)
		{
			java.nio.ByteBuffer in = java.nio.ByteBuffer.allocate(size);
			SocketAddress source = channel.receive(in);
			if (source == null)
				return;
			in.flip();
			if (!channel.isConnected())
				remoteAddress = source;
			bytesRead(in.remaining());
			getFilterChain().fireMessageReceived(this, ByteBuffer.wrap(in));
		}
	}

	private void flush()
	{
		if (key == null || !key.isValid())
			return;
		try
		{
			WriteRequest writeRequest;
			while ((writeRequest = peekWrite()) != null)
			{
				java.nio.ByteBuffer data = ((ByteBuffer)writeRequest.getMessage()).buf().duplicate();
				SocketAddress target = writeRequest.getDestination() != null ? writeRequest.getDestination() : remoteAddress;
				if (target == null && !channel.isConnected())
				{
					writeFailed(writeRequest);
					continue;
				}
				// A connected channel writes to its peer unless the request names its own
				// destination, which goes out through send instead.
				int count = channel.isConnected() && writeRequest.getDestination() == null ? channel.write(data) : channel.send(data, target);
				if (count == 0 && data.hasRemaining())
				{
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					return;
				}
				bytesWritten(writeRequest, count);
				writeDone(writeRequest);
			}
			key.interestOps(SelectionKey.OP_READ);
		}
		catch (Exception e)
		{
			WriteRequest failedRequest = peekWrite();
			if (failedRequest != null)
				writeFailed(failedRequest);
			getFilterChain().fireExceptionCaught(this, e);
		}
	}

	public void failed(Throwable cause)
	{
		getFilterChain().fireExceptionCaught(this, cause);
	}

	public void tick(long now)
	{
		checkIdle(now);
	}

	private void destroy()
	{
		if (!isConnected())
			return;
		if (key != null)
			key.cancel();
		processor.remove(this);
		if (recycler != null)
			recycler.remove(this);
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
		}
		setClosing();
		closed();
	}
}
