// Stands in for the network library's SocketSessionConfig (org.apache.mina.transport.socket.nio.SocketSessionConfig).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

public interface SocketSessionConfig extends IoSessionConfig
{
	boolean isReuseAddress();

	void setReuseAddress(boolean reuseAddress);

	int getReceiveBufferSize();

	void setReceiveBufferSize(int receiveBufferSize);

	int getSendBufferSize();

	void setSendBufferSize(int sendBufferSize);

	int getReadBufferSize();

	void setReadBufferSize(int readBufferSize);

	int getTrafficClass();

	void setTrafficClass(int trafficClass);

	boolean isKeepAlive();

	void setKeepAlive(boolean keepAlive);

	boolean isOobInline();

	void setOobInline(boolean oobInline);

	int getSoLinger();

	void setSoLinger(int soLinger);

	boolean isTcpNoDelay();

	void setTcpNoDelay(boolean tcpNoDelay);
}
