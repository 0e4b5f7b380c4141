// Stands in for the network library's IoAcceptor (org.apache.mina.common.IoAcceptor): binds addresses and
// creates a session for each peer.
package org.apache.mina.common;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Set;

public interface IoAcceptor
{
	void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException;

	void unbind(SocketAddress address);

	void unbindAll();

	Set<SocketAddress> getManagedServiceAddresses();
}
