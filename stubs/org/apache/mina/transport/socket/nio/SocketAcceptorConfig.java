// Stands in for the network library's SocketAcceptorConfig (org.apache.mina.transport.socket.nio.SocketAcceptorConfig).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoAcceptorConfig;
import org.apache.mina.common.IoSessionConfig;

public class SocketAcceptorConfig extends IoAcceptorConfig
{
	private final SocketSessionConfig sessionConfig = new SocketSessionConfigImpl();
	private boolean reuseAddress = true;
	private int backlog = 50;

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getBacklog()
	{
		return backlog;
	}

	public void setBacklog(int backlog)
	{
		this.backlog = backlog;
	}
}
