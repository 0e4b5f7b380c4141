/*
 * Acts as a template of socket settings: its inherited session options, plus its own backlog,
 * connection timeout and read buffer size, are copied onto MINA acceptor and connector
 * configurations. Both public configure methods share applySessionConfig for the per-session
 * options, then set what is specific to their side. When debug logging is on, each step logs the
 * old and new value. Any exception is logged rather than thrown, and whatever was already applied
 * stays in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{

	private int acceptorBackLog = 100;
	/**
	 * Held in milliseconds; configureSocketConnector converts it to whole seconds.
	 */
	private int connectionTimeout = 10000;
	private int readBufferSize = 65000;
	
	/**
	 * Copies nine options in turn from this object onto socketConfig. An exception stops the
	 * remaining copies, and the ones already copied stay applied.
	 */
	private final void applySessionConfig(SocketSessionConfig socketConfig)
	{
		// The logger is set to null when debug is off, so the message strings below are never
		// built.
		WMSLogger loggerDebug = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!loggerDebug.isDebugEnabled())
			loggerDebug = null;
		
		try
		{
			if (loggerDebug != null)
				loggerDebug.debug(Base64.replace(-35+73, "")+socketConfig.isReuseAddress()+JSON.insert("",15*37)+this.isReuseAddress());
			socketConfig.setReuseAddress(this.isReuseAddress());

			if (loggerDebug != null)
				loggerDebug.debug(JSON.insert("",75+59)+socketConfig.getReceiveBufferSize()+Base64.replace(37*57, "")+this.getReceiveBufferSize());
			socketConfig.setReceiveBufferSize(this.getReceiveBufferSize());
			
			if (loggerDebug != null)
				loggerDebug.debug(JSON.insert("",25-41)+socketConfig.getReadBufferSize()+Base64.replace(63*45, "")+this.getReadBufferSize());
			// The read buffer size comes from this class's own field, which is 65000 unless set.
			socketConfig.setReadBufferSize(this.getReadBufferSize());
			
			if (loggerDebug != null)
				loggerDebug.debug(JSON.insert("",(110/10/2))+socketConfig.getSendBufferSize()+Base64.replace(-35+41, "")+this.getSendBufferSize());
			socketConfig.setSendBufferSize(this.getSendBufferSize());
			
			if (loggerDebug != null)
				loggerDebug.debug(JSON.insert("",59*17)+socketConfig.getTrafficClass()+Base64.replace(-3- -1, "")+this.getTrafficClass());
			socketConfig.setTrafficClass(this.getTrafficClass());
			
			if (loggerDebug != null)
				loggerDebug.debug(Base64.replace(-49-11, "")+socketConfig.isKeepAlive()+Base64.replace(39*9,"")+this.isKeepAlive());
			socketConfig.setKeepAlive(this.isKeepAlive());
			
			if (loggerDebug != null)
				loggerDebug.debug(JSON.insert("",33-20)+socketConfig.isOobInline()+Base64.replace(76-32, "")+this.isOobInline());
			socketConfig.setOobInline(this.isOobInline());
			
			if (loggerDebug != null)
				loggerDebug.debug(Base64.replace(63+81, "")+socketConfig.getSoLinger()+Base64.replace(47*9, "")+this.getSoLinger());
			socketConfig.setSoLinger(this.getSoLinger());
			
			if (loggerDebug != null)
				loggerDebug.debug(Base64.replace(31-3,"")+socketConfig.isTcpNoDelay()+JSON.insert("",-15+54)+this.isTcpNoDelay());
			socketConfig.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.replace(1443/217, "")+e.toString());
		}
	}

	/**
	 * Applies the session options first if the connector has a session config, then sets its
	 * connect timeout.
	 */
	public void configureSocketConnector(SocketConnectorConfig configuration)
	{
		WMSLogger loggerDebug = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!loggerDebug.isDebugEnabled())
			loggerDebug = null;

		try
		{
			// A session config of another type makes this cast throw. The catch then logs it and
			// the connect timeout is left unchanged.
			SocketSessionConfig sessionConfiguration = (SocketSessionConfig) configuration.getSessionConfig();
			if (sessionConfiguration != null)
				applySessionConfig(sessionConfiguration);
			// Integer division truncates, and values under one second are raised to 1: 10000 gives
			// 10, 2500 gives 2, 500 gives 1.
			int timeoutInSeconds = this.getConnectionTimeout()/1000;
			if (timeoutInSeconds < 1)
				timeoutInSeconds = 1;

			if (loggerDebug != null)
				loggerDebug.debug(Base64.replace(-2-(-36),"")+configuration.getConnectTimeout()+JSON.insert("",1040/233)+timeoutInSeconds);
			configuration.setConnectTimeout(timeoutInSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.insert("",-8- -16)+e.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig configuration)
	{
		WMSLogger loggerDebug = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!loggerDebug.isDebugEnabled())
			loggerDebug = null;

		try
		{
			if (loggerDebug != null)
				loggerDebug.debug(JSON.insert("",194/47)+configuration.isReuseAddress()+Base64.replace(17*3, "")+this.isReuseAddress());
			
			// Acceptor-level options are set before the session options. The backlog defaults to
			// 100.
			configuration.setReuseAddress(this.isReuseAddress());
			configuration.setBacklog(getAcceptorBackLog());
			SocketSessionConfig sessionConfiguration = (SocketSessionConfig) configuration.getSessionConfig();
			if (sessionConfiguration != null)
				applySessionConfig(sessionConfiguration);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.insert("",218/71)+e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

}
