// Stands in for the network library's DatagramAcceptorConfig (org.apache.mina.transport.socket.nio.DatagramAcceptorConfig).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoAcceptorConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;

public class DatagramAcceptorConfig extends IoAcceptorConfig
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
