// Stands in for the network library's TCP session (org.apache.mina.transport.socket.nio.support.SocketSessionImpl):
// reads what arrives into the filter chain and writes the queued buffers, a FastMinaMessage's buffers as one gather write.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

public class SocketSessionImpl extends BaseIoSession implements NioProcessor.Channel
{
	private final NioProcessor processor;
	private final SocketChannel channel;
	private final SocketAddress serviceAddress;
	private SelectionKey key;
	private WriteRequest currentWrite = null;
	private java.nio.ByteBuffer[] currentBuffers = null;
	private boolean closeWhenFlushed = false;

	public SocketSessionImpl(NioProcessor processor, SocketChannel channel, SocketAddress serviceAddress, IoHandler handler, SocketSessionConfig config) throws IOException
	{
		super(handler, config);
		this.processor = processor;
		this.channel = channel;
		this.serviceAddress = serviceAddress;
		channel.configureBlocking(false);
		// Socket options are copied from the config only once, here, so a later change to the
		// session's config never reaches the socket, unlike the library, whose session config sets
		// each option on the socket directly.
		apply(config, channel.socket());
	}

	public void start()
	{
		getFilterChain().fireSessionCreated(this);
		processor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					key = processor.register(channel, SelectionKey.OP_READ, SocketSessionImpl.this);
				}
				catch (IOException e)
				{
					failed(e);
					return;
				}
				getFilterChain().fireSessionOpened(SocketSessionImpl.this);
				flush();
			}
		});
	}

	public SocketAddress getServiceAddress()
	{
		return serviceAddress;
	}

	public SocketAddress getRemoteAddress()
	{
		return channel.socket().getRemoteSocketAddress();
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
				closeWhenFlushed = true;
				flush();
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

	/**
	 * Only one read is made per readiness, into a buffer of the fixed readBufferSize. The
	 * library's processor reads until the channel gives no more bytes, and it grows or shrinks
	 * that size to fit what arrived.
	 */
	private void read() throws IOException
	{
		java.nio.ByteBuffer in = java.nio.ByteBuffer.allocate(((SocketSessionConfig)getConfig()).getReadBufferSize());
		int count = channel.read(in);
		if (count < 0)
		{
			destroy();
			return;
		}
		if (count == 0)
			return;
		in.flip();
		bytesRead(count);
		getFilterChain().fireMessageReceived(this, ByteBuffer.wrap(in));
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
				if (currentWrite != writeRequest)
				{
					currentWrite = writeRequest;
					currentBuffers = buffersOf(writeRequest.getMessage());
				}
				long count = channel.write(currentBuffers);
				if (count > 0)
					bytesWritten(writeRequest, (int)count);
				if (currentBuffers.length > 0 && currentBuffers[currentBuffers.length - 1].hasRemaining())
				{
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					return;
				}
				currentWrite = null;
				writeDone(writeRequest);
			}
			key.interestOps(SelectionKey.OP_READ);
			if (closeWhenFlushed)
				destroy();
		}
		catch (IOException e)
		{
			failed(e);
		}
	}

	private static java.nio.ByteBuffer[] buffersOf(Object message)
	{
		if (!(message instanceof ByteBuffer))
			return new java.nio.ByteBuffer[0];
		ByteBuffer buffer = (ByteBuffer)message;
		if (!(buffer.getExtra() instanceof FastMinaMessage))
			return new java.nio.ByteBuffer[] { buffer.buf().duplicate() };
		List<ByteBuffer> parts = ((FastMinaMessage)buffer.getExtra()).getBuffers();
		java.nio.ByteBuffer[] buffers = new java.nio.ByteBuffer[parts.size()];
		for (int i = 0; i < buffers.length; i++)
			buffers[i] = parts.get(i).buf().duplicate();
		return buffers;
	}

	public void failed(Throwable cause)
	{
		getFilterChain().fireExceptionCaught(this, cause);
		destroy();
	}

	public void tick(long now)
	{
		checkIdle(now);
	}

	private void destroy()
	{
		if (isClosing() && !isConnected())
			return;
		if (key != null)
			key.cancel();
		key = null;
		processor.remove(this);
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

	private static void apply(SocketSessionConfig config, Socket socket) throws IOException
	{
		socket.setReuseAddress(config.isReuseAddress());
		if (config.getReceiveBufferSize() > 0)
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
		if (config.getSendBufferSize() > 0)
			socket.setSendBufferSize(config.getSendBufferSize());
		if (config.getTrafficClass() > 0)
			socket.setTrafficClass(config.getTrafficClass());
		socket.setKeepAlive(config.isKeepAlive());
		socket.setOOBInline(config.isOobInline());
		socket.setSoLinger(config.getSoLinger() >= 0, Math.max(config.getSoLinger(), 0));
		socket.setTcpNoDelay(config.isTcpNoDelay());
	}
}
