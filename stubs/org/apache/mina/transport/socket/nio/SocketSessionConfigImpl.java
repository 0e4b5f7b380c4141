// Stands in for the network library's SocketSessionConfigImpl (org.apache.mina.transport.socket.nio.SocketSessionConfigImpl).
// Buffer sizes and traffic class of 0 or less leave the system's value.
package org.apache.mina.transport.socket.nio;

public class SocketSessionConfigImpl implements SocketSessionConfig
{
	private boolean reuseAddress = false;
	/**
	 * The library's class takes its starting values from a probed socket's defaults, while this
	 * stub starts the receive and send buffer sizes and the linger time at -1.
	 */
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int readBufferSize = 2048;
	private int trafficClass = 0;
	private boolean keepAlive = false;
	private boolean oobInline = false;
	private int soLinger = -1;
	private boolean tcpNoDelay = false;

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

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLinger()
	{
		return soLinger;
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}
}
