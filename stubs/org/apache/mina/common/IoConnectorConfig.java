// Stands in for the network library's IoConnectorConfig (org.apache.mina.common.IoConnectorConfig).
package org.apache.mina.common;

public abstract class IoConnectorConfig extends IoServiceConfig
{
	private int connectTimeout = 60;

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeoutSeconds)
	{
		this.connectTimeout = connectTimeoutSeconds;
	}
}
