/*
 * Pairs a client with its connection type and a LicenseHolder that records whether the connection
 * was grabbed and accepted; grab and release are delegated to that holder.
 */
package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private LicenseHolder grabState = new LicenseHolder();

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public boolean grabConnection(boolean accepted)
	{
		return grabState.grabConnection(accepted);
	}

	public boolean[] releaseConnection()
	{
		return grabState.releaseConnection();
	}
}
