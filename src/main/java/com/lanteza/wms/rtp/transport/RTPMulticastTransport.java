/*
 * Keeps one RTPMulticastListener thread per bound local socket address, keyed by that address in a
 * plain HashMap with no locking in this class. bind builds the address from either the inbound or
 * the outbound host/port pair, then configures, registers and starts a listener. unbind, unbindAll
 * and the packet-count getters look the listener up by the same InetSocketAddress that bind
 * returned.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keys are the addresses built in bind; a later bind to an equal address overwrites the entry,
	 * so unbind afterwards reaches only the newest listener.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String inboundHostAddress, int inboundAddressPort, String outboundHostAddress,
			int outboundHostPort, int inboundOutboundSelector)
	{
		InetSocketAddress bindAddress = null;

		try
		{
			String bindAddressHost = null;
			int bindPort = 0;

			// A selector of 1 picks the inbound pair and any other value, 0 included, picks the
			// outbound pair; a null host gives a wildcard address on that port, e.g. port 5004 on
			// all interfaces.
			if (inboundOutboundSelector == 1)
			{
				bindAddressHost = inboundHostAddress;
				bindPort = inboundAddressPort;

				if (inboundHostAddress == null)
					bindAddress = new InetSocketAddress(bindPort);
				else
					bindAddress = new InetSocketAddress(inboundHostAddress, bindPort);
			}
			else
			{
				bindAddressHost = outboundHostAddress;
				bindPort = outboundHostPort;

				if (outboundHostAddress == null)
					bindAddress = new InetSocketAddress(bindPort);
				else
					bindAddress = new InetSocketAddress(outboundHostAddress, bindPort);

			}

			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			// The listener gets the raw host string, port and selector, so bindAddress here serves
			// only as the map key and the return value.
			listener.bind(config, executor, messageHandler, bindAddressHost, bindPort, inboundOutboundSelector);

			MulticastListener ml = new MulticastListener(bindAddress, listener);

			// Registered before the thread is configured and started; if a later step throws, the
			// entry stays in the map and the address is still returned.
			listeners.put(bindAddress, ml);

			// These are set before start because Thread.setDaemon throws once the thread is
			// running.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();

		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown; the result is null only if building the
			// address itself failed.
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.replace(36 - -26, "") + e.toString());
			e.printStackTrace();
		}
		
		return bindAddress;
	}

	public void unbindAll()
	{
		try
		{
			// If any listener's unbind throws, the loop stops there and the map is not cleared.
			Iterator<InetSocketAddress> iter = listeners.keySet().iterator();
			while (iter.hasNext())
			{
				InetSocketAddress isa = iter.next();
				MulticastListener ml = listeners.get(isa);

				if (ml != null)
					ml.listener.unbind();
			}

			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.insert("", 315 / 97) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
			// Removal comes first, so the entry is gone even if the listener's unbind throws; an
			// unknown address does nothing.
			MulticastListener ml = listeners.remove(localAddress);

			if (ml != null)
				ml.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.insert("", 5 * 35) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress localAddress)
	{
		// An address never bound, or already unbound, reports 0.
		long pcount = 0;
		MulticastListener ml = listeners.get(localAddress);
		if (ml != null)
			pcount = ml.listener.getReceivedPacketCount();
		return pcount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress localAddress)
	{
		long pcount = 0;
		MulticastListener ml = listeners.get(localAddress);
		if (ml != null)
			pcount = ml.listener.getSentPacketCount();
		return pcount;
	}

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
