/*
 * Receives a client's ping outcome: time, id and whether it succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long pingTime, int pingId, boolean result);
}
