/*
 * Routes each bind either to a port-sharing manager or to one inner transport, multicast or MINA
 * unicast according to the flag. The inner transport is created on first need. Each requested
 * address is recorded as shared or not, so that unbind goes back to the same place. init must run
 * before bind, because bind dereferences portSharingManager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;

	/**
	 * Created at most once, and reused for every binding that is not shared.
	 */
	private IUDPTransport transport = null;

	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * bind and unbind call this while already holding lock, which works because Java monitors are
	 * reentrant.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			
			return transport;
		}
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig cfg, IUDPMessageHandler inboundAdapter, String localHost, int localPort, String remoteHost, int remotePort, int transportDirection)
	{
		InetSocketAddress socketAddress = localHost == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort);
		
		// Shared only for direction 1 on a port that was not auto-assigned. For example, direction
		// 1 on a fixed port 5000 is shared, while direction 1 on an auto-assigned port, or any
		// other direction, uses the inner transport.
		boolean isSharedPort = (transportDirection == 1 && !portSharingManager.isPortAutoAssigned(localPort));
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.replace(716/234, "")+getLoggingContextStr()+JSON.insert("",51*39)+localPort+JSON.insert("",59*47)+(transportDirection == 1)+Base64.replace(445/122, "")+portSharingManager.isPortAutoAssigned(localPort)+Base64.replace(43*63, "")+isSharedPort);
		
		IUDPTransport transport = null;
		synchronized(lock)
		{
			if (!isSharedPort)
				transport = getOrCreateTransport();
			// A second bind to the same address replaces the earlier record.
			addressHolders.put(socketAddress, new AddressHolder(socketAddress, isSharedPort));
		}
		
		Executor executor = getExecutor();
		// The inner transport's return value is not used; this method returns the requested
		// address either way.
		if (transport != null)
		{
			transport.bind(cfg, inboundAdapter, localHost, localPort, remoteHost, remotePort, transportDirection);
		}
		else
		{
			//  use shared socket
			portSharingManager.bind(this, socketAddress, inboundAdapter, executor, cfg);			
		}
		return socketAddress;
	}
	
	/**
	 * transport may be null for a shared entry, since it is used only when the entry is not
	 * shared.
	 */
	protected void unbind(AddressHolder addrHolder, IUDPTransport transport)
	{
		if (addrHolder == null)
			return;
		if (!addrHolder.shared)
			transport.unbind(addrHolder.address);
		else
			portSharingManager.unbind(this, addrHolder.address);
	}
	
	public void unbind(InetSocketAddress addr)
	{
		AddressHolder addrHolder = null;
		IUDPTransport transport = null;
		
		synchronized(lock)
		{
			addrHolder = addressHolders.remove(addr);
			if (addrHolder != null && !addrHolder.shared)
			{
				transport = getOrCreateTransport();
			}
		}

		unbind(addrHolder, transport);
	}

	public void unbindAll()
	{
		List<AddressHolder> mapBound = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		synchronized(lock)
		{
			for(AddressHolder addrHolder : addressHolders.values())
			{
				if (addrHolder == null)
					continue;
				// Every entry that is not shared belongs to the one inner transport, so a single
				// lookup serves them all, and it is skipped when all entries are shared.
				if (!addrHolder.shared)
					transport = getOrCreateTransport();
				mapBound.add(addrHolder);
			}
			addressHolders.clear();
		}
		
		for(AddressHolder addrHolder : mapBound)
		{
			unbind(addrHolder, transport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Changing the flag affects only an inner transport that has not been created yet.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
