/*
 * Binds RTP UDP endpoints through MINA and keeps one AcceptorHolder per requested address. bind
 * first reserves the address through the base class under the socket lock. Direction 2 then
 * connects through a pooled connector, and every other direction binds a pooled acceptor. The
 * holder is registered whether or not the MINA call succeeded, so a later unbind still releases
 * the reservation. unbind and unbindAll remove holders, release their reservations, unbind any
 * acceptor, and close the handler's active sessions. The packet counts are read from each holder's
 * handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records what teardown needs for one endpoint. acceptor stays null on the connector path, and
	 * bindAddress is the address actually used, which can differ from the map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler		handlerAdapter	= null;
		public DatagramAcceptor	acceptor		= null;
		public int				direction		= 0;
		public InetSocketAddress	bindAddress		= null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int transportDirection, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = transportDirection;
			this.bindAddress = bindAddress;
		}
	}

	/**
	 * Keyed by the requested address that bind returns, not by the fallback bindAddress. Callers
	 * must use that returned address for unbind and the packet counts.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	public RTPUDPTransportMina()
	{
		super();
	}
	
	/**
	 * Probes by opening a DatagramSocket on the address and closing it again at once. It returns
	 * true only if the open succeeded, and swallows every exception from both steps.
	 */
	private final boolean isAddressAvailable(InetSocketAddress localAddr)
	{
		boolean result = false;
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(localAddr);
			result = true;
		}
		catch (Exception e)
		{
		}
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig cfg, IUDPMessageHandler inboundAdapter, String localHost, int localPort, String remoteHost, int remotePort, int transportDirection)
	{
		InetSocketAddress socketAddress = localHost == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort);
		InetSocketAddress bindAddress = socketAddress;
		boolean socketReserved = false;
		synchronized(getSocketLock())
		{
			// A refused reservation means nothing is bound and bind returns null.
			if (!acquireSocketAddress(socketAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.replace(344/67, "")+loggingContextStr+Base64.replace(64+14, "")+socketAddress.toString());
			}
			else
			{
				// If a named host cannot be opened, the wildcard address on the same port is used
				// instead. For example, host H on port 6970 that fails the probe binds to
				// wildcard:6970, while the map key stays H:6970.
				if (localHost != null && !isAddressAvailable(bindAddress))
					bindAddress = new InetSocketAddress(localPort);
				socketReserved = true;
			}
		}
		
		if (!socketReserved)
			return null;
		
		Executor executor = getExecutor();
		boolean connected = false;
		// set once the holder is registered, even if the bind or connect itself failed
		boolean registered = false;
		try
		{
			if (transportDirection == 2)
			{
				InetSocketAddress remoteAddr = null;
				// A remotePort of 0 or less leaves remoteAddr null, and that null is passed to
				// connect unchanged.
				if (remotePort > 0) { 
					remoteAddr = remoteHost == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteHost, remotePort);
				}
				
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();

				UDPTransportUnicastConnector transportConnector = rtpContext.getUDPTransportManager().getNextConnector(); 
				
				// With the MANUAL thread model, events reach the handler through the
				// ExecutorFilter on the base class executor and not through a MINA-managed thread
				// pool.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(Base64.replace(5*31, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(transportConnector.getRecycler());
				
				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				// Datagram options from cfg apply only when cfg is given and MINA supplied a
				// datagram session config.
				if (cfg != null && sessionConfig instanceof DatagramSessionConfig)
					cfg.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler adapter = new RTPUDPHandler(inboundAdapter, bindAddress, rtpContext);

				DatagramConnector connector = transportConnector.getConnector();
				String failedStr = JSON.insert("",47*7);
				try
				{
					connector.connect(remoteAddr, bindAddress, adapter, connectorConfig);
					connected = true;
				}
				catch (Exception e)
				{
					failedStr = e.toString();
				}
				
				if (connected)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace(29*37, "")+loggingContextStr+JSON.insert("",2-54)+bindAddress.toString()+JSON.insert("",333/97)+(remoteAddr == null ? JSON.insert("",49*33) : remoteAddr.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.replace(9*63, "")+loggingContextStr+JSON.insert("",1079/183)+bindAddress.toString()+Base64.replace(-48-(-51), "")+failedStr);
				}

				// The holder is stored even when connect failed. Because registered is now true,
				// the reservation is released later by unbind and not at the end of this method.
				registered = true;
				synchronized(acceptorHolders)
				{
					acceptorHolders.put(socketAddress, new AcceptorHolder(adapter, null, transportDirection, bindAddress));
				}
			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor transportAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
	
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.replace(29*31, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// MINA is told not to close sessions on unbind, because unbind and unbindAll close
				// the handler's active sessions themselves.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(transportAcceptor.getRecycler());
				
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				if (cfg != null && sessionConfig instanceof DatagramSessionConfig)
					cfg.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				RTPUDPHandler adapter = new RTPUDPHandler(inboundAdapter, bindAddress, rtpContext);
				
				DatagramAcceptor dacceptor = transportAcceptor.getAcceptor();
				
				String failedStr = Base64.replace(33-21, "");
				try
				{
					dacceptor.bind(bindAddress, adapter, acceptorConfig);
					connected = true;
				}
				catch (Exception e)
				{
					failedStr = e.toString();
				}
				
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("",45-(-33))+loggingContextStr+JSON.insert("",47*57)+bindAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.insert("",29-40)+loggingContextStr+Base64.replace(12+31, "")+bindAddress.toString()+Base64.replace(34-29, "")+failedStr);

				registered = true;
				synchronized(acceptorHolders)
				{
					acceptorHolders.put(socketAddress, new AcceptorHolder(adapter, dacceptor, transportDirection, bindAddress));
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.insert("",79+114)+loggingContextStr+Base64.replace(470/144, "")+e.toString());
			e.printStackTrace();
		}
		
		// This release runs only when an exception was thrown before a holder was stored. It frees
		// the reservation taken at the top of the method.
		if (!registered && socketAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("",3*41)+loggingContextStr+Base64.replace(465/87, "")+socketAddress.toString());
			releaseSocketAddress(socketAddress);
		}

		// The requested address is returned, even when bindAddress fell back to the wildcard.
		return socketAddress;
	}

	public void unbindAll()
	{	
		try
		{
			Map<InetSocketAddress, AcceptorHolder> mapBound = 
				new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptorHolders)
			{
				// The holders are copied and the map cleared under the lock, and teardown then
				// runs outside it. A concurrent unbind finds nothing and cannot handle the same
				// entry twice.
				mapBound.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			
			for(InetSocketAddress addr : mapBound.keySet())
			{
				AcceptorHolder holder = mapBound.get(addr);
				if (holder == null)
					continue;
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("",41*43)+loggingContextStr+JSON.insert("",24+46)+addr.toString());
				releaseSocketAddress(addr);
				
				// Errors during teardown are ignored so that one failing endpoint does not stop
				// the remaining ones.
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					for(IoSession session : holder.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.insert("",104-46)+loggingContextStr+JSON.insert("",1160/169)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress addr)
	{
		long received = 0;
		// Returns 0 for an address that was never bound or has already been unbound.
		AcceptorHolder holder = acceptorHolders.get(addr);
		if (holder != null)
			received = holder.handlerAdapter.getReceivedPacketCount();
		return received;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress addr)
	{
		long sent = 0;
		AcceptorHolder holder = acceptorHolders.get(addr);
		if (holder != null)
			sent = holder.handlerAdapter.getSentPacketCount();
		return sent;
	}
	
	public void unbind(InetSocketAddress addr)
	{
		AcceptorHolder holder = null;
		synchronized(acceptorHolders)
		{
			// The remove happens under the lock, so a second unbind of the same address finds no
			// holder and does nothing.
			holder = acceptorHolders.remove(addr);
		}
		try
		{
			if (holder != null)
			{
				// The counts are read before teardown so that the log shows the endpoint's final
				// traffic.
				long received = holder.handlerAdapter.getReceivedPacketCount();
				long sent = holder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("",43*29)+loggingContextStr+JSON.insert("",37*13)+addr.toString()+JSON.insert("",13+113)+sent+JSON.insert("",23-53)+received);
				releaseSocketAddress(addr);
				
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					for(IoSession session : holder.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.replace(507/133, "")+loggingContextStr+JSON.insert("",24+90)+e.toString());
			e.printStackTrace();
		}
	}

}
