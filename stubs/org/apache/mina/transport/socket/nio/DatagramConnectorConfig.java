// Stands in for the network library's DatagramConnectorConfig (org.apache.mina.transport.socket.nio.DatagramConnectorConfig).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoConnectorConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;

public class DatagramConnectorConfig extends IoConnectorConfig
{
	private final DatagramSessionConfig sessionConfig = new DatagramSessionConfigImpl();
	private IoSessionRecycler sessionRecycler = null;

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public IoSessionRecycler getSessionRecycler()
	{
		return sessionRecycler;
	}

	public void setSessionRecycler(IoSessionRecycler sessionRecycler)
	{
		this.sessionRecycler = sessionRecycler;
	}
}
