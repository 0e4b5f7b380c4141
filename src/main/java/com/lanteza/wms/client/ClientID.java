/*
 * Wraps a single int client id set by the constructor.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int clientId = 0;

	public ClientID(int clientId)
	{
		this.clientId = clientId;
	}
}
