/*
 * Keeps a registry of shared objects by name for one persistence mode, plus a list of listeners
 * told about creation, destruction, connects and disconnects. The map is guarded by a read/write
 * lock: lookups take the read lock and changes take the write lock, each released in a finally
 * block. Bulk operations copy the values under the read lock and then call each object with no
 * lock held and no live iteration. This lets an object's callbacks add or remove entries while the
 * loop runs. For persistent registries, load scans the storage directory and registers one object
 * per matching file.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * A raw map from name to ISharedObject; every access in this class goes through lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by its own monitor rather than by lock. Notifications copy it first, so a listener
	 * can add or remove listeners while it is being called.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	/**
	 * Exposed by getLock, so outside code can hold it across several calls to this registry.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public int size()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = objects.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace(63 - -9, "") +e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns null for an unknown name; a logged exception also yields null.
	 */
	public ISharedObject get(String name)
	{
		ISharedObject ret = null;
		lock.readLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace(47 * 39, "") +e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * The check and the insert happen under one write lock, so concurrent callers asking for the
	 * same name get the same object. Unlike put, this sends no create notification.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
			if (ret == null)
			{
				ret = new SharedObject(name, persistent, storageDir);
				objects.put(name, ret);
				((SharedObject) ret).setParent(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 21 + 42) +e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public List<String> getObjectNames()
	{
		List<String> ret = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace(-6 - 24, "") +e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return ret;
	}

	/**
	 * The lock is released before setParent and the listener calls, so listeners run without it
	 * and may call back into this registry. An entry already stored under the same name is
	 * replaced without a destroy notification.
	 */
	public void put(String name, ISharedObject sharedObject)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, sharedObject);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace(43 * 21, "") +e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject) sharedObject).setParent(this);

		notifySharedObjectCreate(sharedObject);

	}

	/**
	 * Removes without notifying. remove builds on it and notifies only when an entry existed, so
	 * removing an unknown name is silent.
	 */
	public ISharedObject removeInternal(String name) {
		ISharedObject ret = null;

		lock.writeLock().lock();
		try {
			ret = (ISharedObject) objects.get(name);
			objects.remove(name);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 19 - -49) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		return ret;
	}

	public void remove(String name) {
		ISharedObject ret = removeInternal(name);

		if (ret != null)
			notifySharedObjectDestroy(ret);
	}

	
	public boolean exists(String name)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", -56 - 23) +e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * containsValue compares against every entry with equals, so this check is linear in the
	 * number of objects.
	 */
	public boolean exists(ISharedObject sharedObject)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsValue(sharedObject);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace(39 - -2, "") +e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	private final List<ISharedObject> getObjectsSnapshot()
	{
		List<ISharedObject> ret = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 61 * 7) +e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	public void removeClient(IClient client)
	{
		for (ISharedObject sharedObject : getObjectsSnapshot())
		{
			sharedObject.removeClient(client);
		}
	}

	public void flush()
	{
		for (ISharedObject sharedObject : getObjectsSnapshot())
		{
			sharedObject.flush();
		}
	}

	/**
	 * The unchecked cast means every stored value must be a SharedObject; any other implementation
	 * fails with ClassCastException when its element is taken from the list.
	 */
	public void getClientUpdates(IClient client)
	{
		for (SharedObject sharedObject : (List<SharedObject>)(List)getObjectsSnapshot())
		{
			sharedObject.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		for (ISharedObject sharedObject : getObjectsSnapshot())
		{
			sharedObject.disconnect(client);
		}
	}

	

	
	/*
	 * Notifications
	 */	
	
	/**
	* Add shared object listener<br>
	*   
	* @param sharedObjectNotify shared object notify listener
	*/		
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectNotify)
	{
		synchronized(listeners)
		{
			listeners.add(sharedObjectNotify);
		}
	}
	
	/**
	* Remove shared object listener<br>
	*   
	* @param sharedObjectNotify shared object notify listener
	*/	
	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectNotify)
	{
		synchronized(listeners)
		{
			listeners.remove(sharedObjectNotify);
		}
	}

	/**
	 * Listeners are called in registration order on a copy taken under the monitor. An exception
	 * from one listener stops the remaining ones and reaches the caller; the other three notify
	 * methods behave the same way.
	 */
	public void notifySharedObjectCreate(ISharedObject sharedObject) {
		ArrayList<ISharedObjectNotify> listener = null;
		synchronized (listeners) {
			listener = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listener.iterator();
		while (iterator.hasNext()) {
			ISharedObjectNotify l = iterator.next();
			l.onSharedObjectCreate(sharedObject);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObject) {
		ArrayList<ISharedObjectNotify> listener = null;
		synchronized (listeners) {
			listener = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listener.iterator();
		while (iterator.hasNext()) {
			ISharedObjectNotify l = iterator.next();
			l.onSharedObjectDestroy(sharedObject);
		}
	}

	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		ArrayList<ISharedObjectNotify> listener = null;
		synchronized (listeners) {
			listener = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listener.iterator();
		while (iterator.hasNext()) {
			ISharedObjectNotify l = iterator.next();
			l.onSharedObjectConnect(sharedObject, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client) {
		ArrayList<ISharedObjectNotify> listener = null;
		synchronized (listeners) {
			listener = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listener.iterator();
		while (iterator.hasNext()) {
			ISharedObjectNotify l = iterator.next();
			l.onSharedObjectDisconnect(sharedObject, client);
		}
	}

	
	

	public String getStorageDir()
	{
		return storageDir;
	}
	
	public void setStorageDir(String dir)
	{
		this.storageDir = dir;
	}
	
	/**
	 * Does nothing for a non-persistent registry. Otherwise storageDir must be set first, since
	 * FileProcessor builds its base path from it.
	 */
	public void load()
	{
		if (!persistent)
			return;

		IFileProcess fileProcessor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fileProcessor);
	}

	
	class FileProcessor implements IFileProcess
	{
		SharedObjects sharedObjects = null;
		String basePath = "";
		int basePathLength = 0;
		
		public FileProcessor(SharedObjects sharedObjects)
		{
			this.sharedObjects = sharedObjects;
			basePath = new File(this.sharedObjects.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}

		/**
		 * Example: with a base path of /data/so (length 8), substring(9) strips "/data/so/" and
		 * keeps any subdirectory parts with the platform separator. The last four characters are
		 * then cut, so the suffix matched below is expected to be four characters long.
		 */
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String fileName = file.getPath();
				if (fileName.endsWith(Base64.replace(55 * 5, "")))
				{
					try
					{
						fileName = fileName.substring(basePathLength+1);
						fileName = fileName.replace("", "");
						fileName = fileName.substring(0, fileName.length()-4);

						// Names already registered are skipped, so objects created earlier are not
						// replaced. put also sets the parent and notifies create listeners.
						if (!sharedObjects.exists(fileName))
						{
							try
							{
								ISharedObject sharedObject = new SharedObject(fileName, sharedObjects.persistent, sharedObjects.getStorageDir());
								sharedObjects.put(fileName, sharedObject);
								((SharedObject) sharedObject).setParent(sharedObjects);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.insert("", 20 + 30)+e.toString());
							}
						}

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace(35 * 17, "")+e.toString());
					}
				}
			}
		}
	}

}
