/*
 * Shares one RTPMulticastListener2 thread per inbound port among any number of host addresses on
 * that port. bind uses only the inbound host and port, ignoring the outbound pair and the
 * selector; under the map's lock it finds or creates the port's listener, then registers the host
 * on it and starts the thread only if it was just created. unbind detaches one host and quits and
 * removes the listener when that call returns a count of 0, and unbindAll empties the map and
 * shuts every listener down.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by port alone, so later binds on the same port reuse the listener built with the first
	 * bind's config and executor.
	 */
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String inboundHostAddress, int inboundAddressPort, String outboundHostAddress,
			int outboundHostPort, int inboundOutboundSelector)
	{
		InetSocketAddress socketAddress = null;

		try
		{
			Executor executor = getExecutor();

			if (inboundHostAddress == null)
				socketAddress = new InetSocketAddress(inboundAddressPort);
			else
				socketAddress = new InetSocketAddress(inboundHostAddress, inboundAddressPort);

			// If the host cannot be resolved, getAddress() is null, the call throws, and the
			// failure is only logged while the unresolved address is still returned.
			String hostAddress = socketAddress.getAddress().getHostAddress();
			boolean start = false;

			// one listener per port is shared; only a newly created one is started
			MulticastListener ml = null;
			Integer portObj = new Integer(inboundAddressPort);
			synchronized (listeners)
			{
				ml = listeners.get(portObj);
				if (ml == null)
				{
					ml = new MulticastListener(socketAddress, new RTPMulticastListener2(config, inboundAddressPort, executor));
					listeners.put(portObj, ml);
					start = true;
				}
			}

			// Every call registers its host, whether the listener is new or shared, but only the
			// call that created it starts the thread, so start runs once per listener.
			ml.listener.bind(hostAddress, messageHandler);

			if (start)
			{
				ml.listener.setDaemon(true);
				ml.listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.replace(61 - -33, "") + e.toString());
			e.printStackTrace();
		}

		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			// Listeners are copied and the map cleared under the lock, then shut down outside it,
			// so a bind during shutdown creates a fresh listener instead of reusing one being
			// quit.
			List<MulticastListener> mllist = new ArrayList<MulticastListener>();
			synchronized (listeners)
			{
				mllist.addAll(listeners.values());
				listeners.clear();
			}

			for (MulticastListener ml : mllist)
			{
				ml.listener.unbindAll();
				ml.listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.insert("", 53 * 17) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
			// The port selects the listener and the host string selects the registration within
			// it; e.g. when unbinding a host on port 5004 returns 0, the thread quits and the
			// port's slot is freed for a new listener.
			int port = localAddress.getPort();
			Integer portObj = new Integer(port);

			synchronized (listeners)
			{
				MulticastListener ml = listeners.get(portObj);
				if (ml != null)
				{
					int count = ml.listener.unbind(localAddress.getAddress().getHostAddress());

					if (count == 0)
					{
						ml.listener.quit();
						listeners.remove(portObj);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.insert("", 573 / 175) + e.toString());
			e.printStackTrace();
		}
	}

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
