// Stands in for the network library's DatagramSessionConfig (org.apache.mina.transport.socket.nio.DatagramSessionConfig),
// with the maximum packet size of this project's modified copy.
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

/**
 * Broadcast is not among these settings, unlike the library's DatagramSessionConfig.
 */
public interface DatagramSessionConfig extends IoSessionConfig
{
	boolean isReuseAddress();

	void setReuseAddress(boolean reuseAddress);

	int getReceiveBufferSize();

	void setReceiveBufferSize(int receiveBufferSize);

	int getSendBufferSize();

	void setSendBufferSize(int sendBufferSize);

	int getTrafficClass();

	void setTrafficClass(int trafficClass);

	int getDatagramMaximumPacketSize();

	void setDatagramMaximumPacketSize(int datagramMaximumPacketSize);
}
