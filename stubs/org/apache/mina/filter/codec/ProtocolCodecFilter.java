// Stands in for the network library's ProtocolCodecFilter (org.apache.mina.filter.codec.ProtocolCodecFilter): decodes
// received buffers into messages and encodes written messages into buffers, with one decoder and encoder per session.
// Buffers written pass through as they are.
package org.apache.mina.filter.codec;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.DefaultIoFuture;

public class ProtocolCodecFilter extends IoFilterAdapter
{
	private static final String DECODER = ProtocolCodecFilter.class.getName() + ".decoder";
	private static final String ENCODER = ProtocolCodecFilter.class.getName() + ".encoder";

	private final ProtocolCodecFactory factory;

	public ProtocolCodecFilter(ProtocolCodecFactory factory)
	{
		this.factory = factory;
	}

	private static class Output implements ProtocolDecoderOutput, ProtocolEncoderOutput
	{
		final List<Object> items = new ArrayList<Object>();

		public void write(Object message)
		{
			items.add(message);
		}

		public void write(ByteBuffer encoded)
		{
			items.add(encoded);
		}
	}

	private ProtocolDecoder decoder(IoSession session) throws Exception
	{
		ProtocolDecoder decoder = (ProtocolDecoder)session.getAttribute(DECODER);
		if (decoder == null)
		{
			decoder = factory.getDecoder();
			session.setAttribute(DECODER, decoder);
		}
		return decoder;
	}

	private ProtocolEncoder encoder(IoSession session) throws Exception
	{
		ProtocolEncoder encoder = (ProtocolEncoder)session.getAttribute(ENCODER);
		if (encoder == null)
		{
			encoder = factory.getEncoder();
			session.setAttribute(ENCODER, encoder);
		}
		return encoder;
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (!(message instanceof ByteBuffer))
		{
			nextFilter.messageReceived(session, message);
			return;
		}
		Output out = new Output();
		ProtocolDecoder decoder = decoder(session);
		synchronized (decoder)
		{
			try
			{
				// Decoder exceptions propagate as they are thrown here; the library's filter wraps
				// any exception that is not a ProtocolDecoderException in one.
				decoder.decode(session, (ByteBuffer)message, out);
			}
			finally
			{
				for (Object decoded : out.items)
					nextFilter.messageReceived(session, decoded);
			}
		}
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		Output out = new Output();
		ProtocolEncoder encoder = encoder(session);
		synchronized (encoder)
		{
			encoder.encode(session, message, out);
		}
		if (out.items.isEmpty())
			((DefaultIoFuture)writeRequest.getFuture()).setValue(Boolean.TRUE);
		for (int i = 0; i < out.items.size(); i++)
			nextFilter.filterWrite(session, new WriteRequest(out.items.get(i), writeRequest, i == out.items.size() - 1));
	}

	/**
	 * This stub runs no dispose step on close; the library's filter also disposes the session's
	 * encoder and decoder.
	 */
	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		ProtocolDecoder decoder = (ProtocolDecoder)session.getAttribute(DECODER);
		if (decoder != null)
		{
			Output out = new Output();
			synchronized (decoder)
			{
				decoder.finishDecode(session, out);
			}
			for (Object decoded : out.items)
				nextFilter.messageReceived(session, decoded);
		}
		nextFilter.sessionClosed(session);
	}
}
