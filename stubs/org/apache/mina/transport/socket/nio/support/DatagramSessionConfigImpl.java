// Stands in for the network library's DatagramSessionConfigImpl (org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl).
// Buffer sizes and traffic class of 0 or less leave the system's value.
package org.apache.mina.transport.socket.nio.support;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Keeps each UDP option in a plain field; setters store any value with no range check, so even a
 * negative packet size is kept.
 */
public class DatagramSessionConfigImpl implements DatagramSessionConfig
{
	private boolean reuseAddress = false;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = 0;
	private int datagramMaximumPacketSize = 8192;

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
