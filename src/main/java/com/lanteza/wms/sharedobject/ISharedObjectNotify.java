/*
 * Listener for shared object lifecycle: creation and destruction, plus each client connecting to
 * or disconnecting from an object.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
