/*
 * Receives a connection ping's outcome: time, id and whether it succeeded.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean result);
}
