// Stands in for the network library's SSLFilter (org.apache.mina.filter.SSLFilter): the server side of TLS on a
// session, over javax.net.ssl.SSLEngine. Received records are unwrapped into buffers for the next filter; written
// buffers are wrapped into records, held back until the handshake is done.
package org.apache.mina.filter;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.DefaultIoFuture;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class SSLFilter extends IoFilterAdapter
{
	private static final String STATE = SSLFilter.class.getName() + ".state";

	private final SSLContext sslContext;
	private String[] enabledCipherSuites = null;
	private String[] enabledProtocols = null;

	public SSLFilter(SSLContext sslContext)
	{
		this.sslContext = sslContext;
	}

	public void setEnabledCipherSuites(String[] enabledCipherSuites)
	{
		this.enabledCipherSuites = enabledCipherSuites;
	}

	public void setEnabledProtocols(String[] enabledProtocols)
	{
		this.enabledProtocols = enabledProtocols;
	}

	private static class State
	{
		final SSLEngine engine;
		java.nio.ByteBuffer received = java.nio.ByteBuffer.allocate(0);
		final List<WriteRequest> held = new ArrayList<WriteRequest>();

		State(SSLEngine engine)
		{
			this.engine = engine;
		}
	}

	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception
	{
		SSLEngine engine = sslContext.createSSLEngine();
		// This stub is always the server side. The library's SSLFilter lets setUseClientMode
		// choose the client side.
		engine.setUseClientMode(false);
		if (enabledCipherSuites != null)
			engine.setEnabledCipherSuites(enabledCipherSuites);
		if (enabledProtocols != null)
			engine.setEnabledProtocols(enabledProtocols);
		engine.beginHandshake();
		session.setAttribute(STATE, new State(engine));
		nextFilter.sessionCreated(session);
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		State state = (State)session.getAttribute(STATE);
		List<ByteBuffer> plain = new ArrayList<ByteBuffer>();
		synchronized (state)
		{
			java.nio.ByteBuffer in = ((ByteBuffer)message).buf();
			state.received = java.nio.ByteBuffer.allocate(state.received.remaining() + in.remaining()).put(state.received).put(in).flip();
			SSLEngineResult result;
			do
			{
				java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(state.engine.getSession().getApplicationBufferSize());
				result = state.engine.unwrap(state.received, out);
				out.flip();
				if (out.hasRemaining())
					plain.add(ByteBuffer.wrap(out));
				handshake(nextFilter, session, state);
			}
			while (result.getStatus() == SSLEngineResult.Status.OK && state.received.hasRemaining());
		}
		for (ByteBuffer buffer : plain)
			nextFilter.messageReceived(session, buffer);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		State state = (State)session.getAttribute(STATE);
		if (!(writeRequest.getMessage() instanceof ByteBuffer))
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		synchronized (state)
		{
			if (state.engine.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING)
				state.held.add(writeRequest);
			else
				wrap(nextFilter, session, state.engine, bytesOf((ByteBuffer)writeRequest.getMessage()), writeRequest);
		}
	}

	private static void handshake(NextFilter nextFilter, IoSession session, State state) throws SSLException
	{
		HandshakeStatus status;
		while ((status = state.engine.getHandshakeStatus()) == HandshakeStatus.NEED_TASK || status == HandshakeStatus.NEED_WRAP)
		{
			if (status == HandshakeStatus.NEED_TASK)
				state.engine.getDelegatedTask().run();
			else
				wrap(nextFilter, session, state.engine, java.nio.ByteBuffer.allocate(0), null);
		}
		if (status != HandshakeStatus.NOT_HANDSHAKING)
			return;
		for (WriteRequest writeRequest : state.held)
			wrap(nextFilter, session, state.engine, bytesOf((ByteBuffer)writeRequest.getMessage()), writeRequest);
		state.held.clear();
	}

	private static void wrap(NextFilter nextFilter, IoSession session, SSLEngine engine, java.nio.ByteBuffer src, WriteRequest writeRequest) throws SSLException
	{
		SSLEngineResult result;
		do
		{
			java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
			result = engine.wrap(src, out);
			out.flip();
			boolean last = !src.hasRemaining();
			if (writeRequest == null && out.hasRemaining())
				nextFilter.filterWrite(session, new WriteRequest(ByteBuffer.wrap(out), new DefaultIoFuture(session), null));
			else if (writeRequest != null && (out.hasRemaining() || last))
				nextFilter.filterWrite(session, new WriteRequest(ByteBuffer.wrap(out), writeRequest, last));
		}
		while (src.hasRemaining() && result.getStatus() == SSLEngineResult.Status.OK);
	}

	private static java.nio.ByteBuffer bytesOf(ByteBuffer buffer)
	{
		if (!(buffer.getExtra() instanceof FastMinaMessage))
			return buffer.buf().duplicate();
		List<ByteBuffer> parts = ((FastMinaMessage)buffer.getExtra()).getBuffers();
		int size = 0;
		for (ByteBuffer part : parts)
			size += part.remaining();
		java.nio.ByteBuffer all = java.nio.ByteBuffer.allocate(size);
		for (ByteBuffer part : parts)
			all.put(part.buf().duplicate());
		return all.flip();
	}
}
