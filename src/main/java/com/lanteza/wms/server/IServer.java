/*
 * Server-wide services reached by vhosts and other components. They cover configuration
 * properties, the command handler, connection and I/O counters as totals or indexed by type or
 * processor, the handler and transport thread pools, and UDP port management. It also exposes the
 * user-agent list, dynamic log settings and the two WOWZ connection flags.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public ConnectionCounter getConnectionCounter();

	/**
	 * As Server implements it, connectionType indexes an eight-slot array, so only 0 to 7 are
	 * valid.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int processor);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public UDPPortManager getUDPPortManager();

	public String[] getUserAgents();

	public Properties getDynamicLogProperties();

	/**
	 * In Server, the first call for a key records it and returns false, and later calls return
	 * true.
	 */
	public boolean isDynamicLogContextLoaded(String contextKey);

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();
}
