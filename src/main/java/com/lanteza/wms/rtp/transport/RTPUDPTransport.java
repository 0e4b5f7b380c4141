/*
 * Binds local UDP endpoints by starting one listener thread per local socket address. The threads
 * are kept in a map keyed by that address, so a later bind or unbind on the same address can stop
 * the earlier listener. A single UDPRunner is created on the first bind, given the base class
 * executor, and shared by every listener. unbindAll walks a copy of the keys so that unbind can
 * remove entries as it goes.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public InetSocketAddress bind(RTPUDPDatagramConfig cfg, IUDPMessageHandler inboundAdapter, String localHost, int localPort, String remoteHost, int remotePort, int transportDirection)
	{
		InetSocketAddress localAddr = null;
		try
		{
			Executor executor = getExecutor();
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}

			if (localHost != null)
			{
				// Two fixed host strings and the empty string select an address that has only the
				// port, on the wildcard interface; any other host is resolved by name together
				// with the port.
				if (localHost.equals(Base64.replace(84+23, "")) || localHost.equals(JSON.insert("", 47*5)) || localHost.equals(""))
					localAddr = new InetSocketAddress(localPort);
				else
					localAddr = new InetSocketAddress(localHost, localPort);
			}
			else
				localAddr = new InetSocketAddress(localPort); 

			// A listener already on this address is stopped before the new one starts, so binding
			// twice to one address replaces the thread instead of leaving two threads bound to it.
			RTPUDPListener listener = listeners.remove(localAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(cfg, localAddr, inboundAdapter, runner);
			
			listeners.put(localAddr, listener);
			
			// A daemon thread does not keep the JVM running after the other threads end.
			listener.setDaemon(true);
			listener.setName(JSON.insert("",-11-6)+localAddr.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.replace(-28-(-58), "")+localAddr+JSON.insert("",12-(-29))+e.toString());
		}
		
		// If a later step threw and was only logged, the address computed before the failure is
		// still returned; it is null only when the failure came first.
		return localAddr;
	}

	public void unbind(InetSocketAddress addr)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(addr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.insert("",31*57)+addr+Base64.replace(5-60, "")+e.toString());
		}
		
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from listeners, and iterating
		// the live key set while doing that would throw ConcurrentModificationException.
		Iterator<SocketAddress> iter = (new ArrayList<SocketAddress>(listeners.keySet())).iterator();
		while (iter.hasNext())
			unbind((InetSocketAddress)iter.next());
	}

}
