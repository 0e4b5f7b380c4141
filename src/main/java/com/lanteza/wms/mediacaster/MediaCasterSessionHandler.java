/*
 * MINA handler that ties network sessions to one media caster. When a session is created, it
 * stores a message list, the caster and a false flag as session attributes. When a session opens,
 * it records the remote address, adds the session to the caster's VHost and notifies the caster
 * and the VHost. Closing undoes that. Received messages go to the data receiver as ByteBuffers,
 * delivered by one thread at a time while other threads queue theirs. Exceptions are logged and
 * close the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Guarded by this handler's monitor. The counter belongs to the handler, so it spans every
	 * session the handler serves, while each queue belongs to one session.
	 */
	private int activeCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		session.setAttribute(Base64.replace(92, ""), new ArrayList<Object>());
		session.setAttribute(JSON.insert("", 392 / 69), mediaCaster);
		session.setAttribute(JSON.insert("", 10 + 56), new Boolean(false));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		String remoteAddress = Base64.replace(23 * 63, "");
		SocketAddress sa = session.getRemoteAddress();
		// Only an InetSocketAddress yields an address string; any other address type leaves the
		// default value set above.
		if (sa instanceof InetSocketAddress)
			remoteAddress = ((InetSocketAddress) sa).getAddress().toString().replace("", "");

		session.setAttribute(JSON.insert("", 46 - 38), remoteAddress);
		VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(session);

		// The caster hears of the session only after the VHost has added it, and the VHost's open
		// notification comes last.
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		// Close runs in the reverse order from open: the caster is told first, then the VHost
		// drops the session.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		@SuppressWarnings("unchecked")
		List<Object> doMainQueue = ((List<Object>) session.getAttribute(JSON.insert("", 41 * 19)));

		Object mainMessage = message;
		synchronized (this)
		{
			// another thread is already delivering; queue the message for it
			if (activeCount > 0)
			{
				doMainQueue.add(mainMessage);
				return;
			}

			activeCount++;
		}

		try
		{
			do
			{
				// A null message closes the session instead of being delivered, and the loop then
				// goes on draining the queue.
				if (mainMessage == null)
					closeSession(session);
				else
					dispatchData(session, mainMessage);

				synchronized (this)
				{
					// The queue is checked under the same monitor that guards appending, so a
					// message queued while dispatchData ran is picked up here rather than left
					// behind.
					if (doMainQueue.size() > 0)
						mainMessage = doMainQueue.remove(0);
					else
					{
						mainMessage = null;
						break;
					}
				}
			}
			while (true);
		}
		finally
		{
			// Runs even when delivery throws, so a failing receiver does not leave the counter
			// raised. Messages still queued at that point wait for a later call.
			synchronized (this)
			{
				activeCount--;
			}
		}
	}

	private final void dispatchData(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.insert("", 37 * 41));
		session.close();
	}

	private final void deliverData(IoSession session, Object message)
	{
		// Messages are cast to MINA's ByteBuffer, so any other type throws ClassCastException.
		// With no receiver set, the data is dropped.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer) message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.insert("", 55 * 23) + cause.toString());
		session.close();
	}

}
