/*
 * Adds multicast options to MINA's datagram session settings and copies its socket-level settings
 * onto another session config. configureSessionConfig pushes reuse-address, buffer sizes, traffic
 * class and maximum packet size onto the given config, logging old and new values only when debug
 * logging is on. RTPUDPListener reads the timeout and the packet size directly from this object.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;

public class RTPUDPDatagramConfig extends DatagramSessionConfigImpl
{
	/**
	 * Milliseconds; RTPUDPListener uses it as the socket receive timeout, so it also bounds how
	 * long a quit request or a queued send waits.
	 */
	private int multicastTimeout = 250;
	private boolean multicastBindToAddress = true;
	/**
	 * Bytes per receive buffer in RTPUDPListener; DatagramSocket.receive truncates any longer
	 * datagram to this length.
	 */
	private int datagramMaximumPacketSize = 8192;
	private String multicastInterfaceAddress = null;

	@Override
	public RTPUDPDatagramConfig clone()
	{
		return (RTPUDPDatagramConfig) super.clone();
	}

	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		// Logs under the HostPortConfig logger; dropping the logger when debug is off skips
		// building the debug strings at all.
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);

		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(JSON.insert("", 103 + 13) + sessionConfig.isReuseAddress() + JSON.insert("", -64 - -26) + isReuseAddress());
			// Each setting is logged as old value then new value before it is copied.
			sessionConfig.setReuseAddress(isReuseAddress());

			if (logger != null)
				logger.debug(Base64.replace(341 / 74, "") + sessionConfig.getReceiveBufferSize() + JSON.insert("", 37 * 13) + getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug(Base64.replace(3 * 5, "") + sessionConfig.getSendBufferSize() + Base64.replace(20 + 96, "") + getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());

			if (logger != null)
				logger.debug(JSON.insert("", 56 + 50) + sessionConfig.getTrafficClass() + Base64.replace(25 - 17, "") + getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());

			// The maximum packet size is copied with no debug line.
			sessionConfig.setDatagramMaximumPacketSize(getDatagramMaximumPacketSize());
		}
		catch (Exception e)
		{
			// Any failure stops the remaining copies and is only logged; settings applied before
			// it stay in place.
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.replace(-6 - 46, "") + e.toString());
		}
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

}
