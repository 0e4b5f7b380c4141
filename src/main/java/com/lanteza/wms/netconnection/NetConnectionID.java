/*
 * Hands out a counter value, then increments it for the next call.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int netConnectionId)
	{
		this.netConnectionId = netConnectionId;
	}

	public int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
