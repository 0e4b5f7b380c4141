// Stands in for FastMinaMessage of this project's modified copy of the network library
// (org.apache.mina.transport.socket.nio.FastMinaMessage): a list of buffers that a session writes as one message.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private final List<ByteBuffer> buffers;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
