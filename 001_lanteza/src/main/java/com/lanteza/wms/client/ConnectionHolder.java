package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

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

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] status = new boolean[]{grabbed, accepted};
		grabbed = false;
		accepted = false;
		return status;
	}
}
