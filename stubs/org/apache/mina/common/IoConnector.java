// Stands in for the network library's IoConnector (org.apache.mina.common.IoConnector): opens a session to a remote address.
package org.apache.mina.common;

import java.net.SocketAddress;

public interface IoConnector
{
	ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config);

	ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config);
}
