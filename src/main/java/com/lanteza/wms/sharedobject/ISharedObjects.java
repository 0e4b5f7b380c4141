/*
 * Contract for the name-keyed collection of shared objects, guarded by the WMSReadWriteLock
 * returned from getLock. It adds, looks up and removes objects and offers per-client operations
 * across the collection. It also passes lifecycle events to ISharedObjectNotify listeners
 * registered through add and removeSharedObjectListener.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public void put(String name, ISharedObject sharedObject);
	/**
	 * removeInternal hands back the removed object, while remove returns nothing.
	 */
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	/**
	 * Existence can be checked either by name or by the object itself.
	 */
	public boolean exists(ISharedObject sharedObject);
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectNotify);
	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectNotify);
	public void notifySharedObjectDestroy(ISharedObject sharedObject);
	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client);
	public String getStorageDir();
	public void setStorageDir(String dir);
	public void load();
}

