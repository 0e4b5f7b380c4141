// Stands in for the network library's SocketConnectorConfig (org.apache.mina.transport.socket.nio.SocketConnectorConfig).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoConnectorConfig;
import org.apache.mina.common.IoSessionConfig;

public class SocketConnectorConfig extends IoConnectorConfig
{
	private final SocketSessionConfig sessionConfig = new SocketSessionConfigImpl();

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}
}
