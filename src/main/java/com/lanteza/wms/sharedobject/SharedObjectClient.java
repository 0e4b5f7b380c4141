/*
 * Pairs a client with the shared object version recorded for it; the version starts at -1 and
 * changes only through setVersion.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public class SharedObjectClient
{
	private IClient client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
