/*
 * Lets several UDPTransportShared objects bind the same address by keeping one real transport per
 * address and fanning each received datagram out to every registered handler. getTransport hands
 * out a UDPTransportShared wired back to this manager, and its bind and unbind calls land here.
 * The first bind of an address creates a SharedPort with an underlying multicast or Mina
 * transport. Later binds only add handlers, and the last unbind removes the entry and unbinds that
 * transport. init must run before isPortAutoAssigned. Lock order is portLock, then a port's
 * handlersLock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Set only by init; until then isPortAutoAssigned throws NullPointerException.
	 */
	private UDPPortManager portManager = null;
	/**
	 * Keyed by bind address and guarded by portLock; an entry lives from the first bind of that
	 * address until the unbind that empties its handlers.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object portLock = new Object();
	
	public UDPPortSharingManager()
	{
		;
	}
	
	/**
	 * @see com.lanteza.wms.server.IServer
	 */
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	/**
	 * @see com.lanteza.wms.server.IServer
	 */
	public void shutdown()
	{
		;
	}
	
	/**
	 * @see com.lanteza.wms.rtp.transport.UDPTransportShared
	 * @see com.lanteza.wms.transport.udp.UDPPortManager
	 */
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}

	/**
	 * @return an unbound UDP transport for sharing (must use the UDPTransportShared methods to interact with the transport)
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		// Initialized with this manager so the transport's own bind and unbind route back into
		// bind and unbind below.
		IUDPTransport transport = new UDPTransportShared();
		((UDPTransportShared)transport).init(this, isMulticast);
		return transport;
	}
	
	/**
	 * @see com.lanteza.wms.rtp.transport.UDPTransportShared
	 */
	public void bind(UDPTransportShared transport, InetSocketAddress addr, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort port = null;
		
		synchronized(portLock)
		{
			// Only the first binder of an address creates the SharedPort; later binders share it.
			port = sharedPorts.get(addr);
			if(port == null)
			{
				port = new SharedPort();
				try
				{
					// The first transport to bind decides between multicast and Mina for the
					// address; later binders reuse it whatever their own flag.
					if (transport.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();
					
					port.transport.copyContext(transport);
					// The SharedPort itself is passed as the handler, so every datagram on this
					// address reaches SharedPort.handleMessage.
					port.transport.bind(config, port, addr.getHostName(), addr.getPort(), null, -1, 1);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.replace(29 * 25, "") + transport.getLoggingContextStr() + "" + (port != null) + JSON.insert("", 57 * 39) + addr.toString() + JSON.insert("", 47 * 25) + e.toString());
				}
				sharedPorts.put(addr, port);
					
			}
			// Handlers are keyed by transport, so binding the same transport twice replaces its
			// earlier handler and executor.
			port.addHandler(transport, handler, executor);
		}
		
		//need to notify handler registering that the port is open
		handler.sessionOpened(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.insert("", 49 * 41) + transport.getLoggingContextStr() + "" + (port != null) + Base64.replace(23 + 92, "") + addr.toString());
	}
	
	/**
	 * @see com.lanteza.wms.rtp.transport.UDPTransportShared
	 */
	public void unbind(UDPTransportShared transport, InetSocketAddress addr)
	{
		SharedPort port = null;
		SharedHandler handler = null;
		
		synchronized(portLock)
		{
			port = sharedPorts.get(addr);
			
			if (port != null)
			{
				// Returns null when this transport never bound here, and then no sessionClosed is
				// sent.
				handler = port.removeHandler(transport);
				
				// Closing while still holding portLock means a concurrent bind of the same address
				// always builds a fresh port rather than reusing one being torn down.
				if (port.isEmpty())
				{
					sharedPorts.remove(addr);
					
					try
					{
						port.transport.unbind(addr);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.insert("", 53 * 31) + transport.getLoggingContextStr() + "" + (port != null) + Base64.replace(38 - -9, "") + addr.toString() + JSON.insert("", 1488 / 234) + e.toString());
					}				
				}
			}

		}
		
		//need to notify handler that port (transport) is closed
		if(handler != null)
		{
			// Runs outside portLock, like sessionOpened in bind.
			handler.handler.sessionClosed(port);
		}
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.insert("", -17 - 47) + transport.getLoggingContextStr() + "" + (port != null) + Base64.replace(542 / 90, "") + addr.toString());		
	}
	
	/**
	 * Pairs one sharing transport with its handler and a runner that delivers messages on the
	 * executor given at bind.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared t, IUDPMessageHandler m, Executor e)
		{
			transport = t;
			handler = m;
			runner.setExecutor(e);
		}
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of handlers, replaced after every add or remove so handleMessage
		 * can iterate without taking handlersLock.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlersLock = new Object();
		
		public SharedPort()
		{
			;
		}

		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
			;
		}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
			;
		}

		@Override
		public void handleMessage(SocketAddress source, Object message)
		{
			SharedHandler[] array = handlerArray.get();
			
			if (array != null)
			{
				for (int i = 0; i < array.length; i++)
				{
					// Each handler is fed through its own runner, so a slow handler runs on its
					// own executor rather than in the receiving thread.
					array[i].runner.handleMessage(source, array[i].handler, message);
				}
			}
		}

		@Override
		public void write(byte[] buffer, int offset, int length, SocketAddress destination)
		{
			;
		}
		
		/**
		 * Called only while handlersLock is held, so the snapshot always matches the map.
		 */
		private final void updateHandlerArray()
		{
			SharedHandler[] array = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(array);
		}
		
		public void addHandler(UDPTransportShared t, IUDPMessageHandler h, Executor e)
		{
			synchronized (handlersLock)
			{
				handlers.put(t, new SharedHandler(t, h, e));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			boolean empty = true;
			
			synchronized(handlersLock)
			{
				empty = handlers.isEmpty();
			}
			
			return empty;
		}
		
		public SharedHandler removeHandler(UDPTransportShared t)
		{
			SharedHandler handler = null;
			
			synchronized(handlersLock)
			{
				handler = handlers.remove(t);
				updateHandlerArray();
			}
			
			return handler;
		}

	}

}
