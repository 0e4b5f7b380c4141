/*
 * Keeps a named, versioned set of slots that connected clients share, together with the clients
 * attached to it, and turns changes into binary messages queued on each client's response
 * functions. Writers (setSlotValue, deleteSlot, clear) raise the object version and stamp the
 * touched slot with it, while getClientUpdates sends a client only the slots stamped after the
 * version that client last saw. rwLock guards slots, version, name, persistence and storageDir,
 * while activeLock guards the client map and reference count and may be the parent's lock. When
 * the reference count falls to zero, a persistent object flushes to a file that load reads back
 * in, and the parent is told to drop it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
		
	// indices into the array returned by getAccess
    public static final int READACCESS = 0;    
    public static final int WRITEACCESS = 1;    
    

    /**
     * Slot name to ISharedObjectSlot, including deleted slots (last operation 10) that are kept
     * until purge so that clients can still be sent the deletion.
     */
    private Map slots = new HashMap(); 
    /**
     * Raised once per slot write or delete and once more per clear; every slot change copies the
     * new value into the slot's soVersion.
     */
    private int version = 0;
    private boolean persistent = false;
    private String name;
    private List slotListeners = new ArrayList();
    /**
     * Versions at which clear() finished, in increasing order; getClientUpdates only reads the
     * last entry.
     */
    private List clearVersions = new ArrayList();
    private String storageDir = null;
    
    /**
     * Guards slot, version, name, persistence and storage state; methods take it again while
     * holding it (setSlotValue calls getSlot and putSlot), so they rely on it being reentrant.
     */
    private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
   
    private ISharedObjects parent = null;
    
    /**
     * Keyed by the client id boxed as an Integer, so one client holds at most one entry.
     */
    private Map clients = new HashMap();    
    /**
     * Counts attached clients plus acquire() calls not yet released; reaching zero in removeClient
     * or release ends the object's life.
     */
    private int refCount = 0;

	/**
	 * Guards clients and refCount: rwLock until setParent supplies the parent's lock.
	 */
	private WMSReadWriteLock activeLock = null;

    /**
     * Sets identity and persistence under the write lock and, for persistent objects, loads saved
     * slots at once; a failed load is only logged, so the object starts empty.
     */
    private void initialize(String name, boolean persistent, String storageDir)
    {
    	rwLock.writeLock().lock();
       	try
		{
            this.name = name;
            this.persistent = persistent;
            this.storageDir = storageDir;
            if(this.persistent)
            	load();
		}
        catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.Base64.replace(52 + 22, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}    	
    }
    
    public SharedObject(String name)
    {
    	initialize(name, false, null);
    	// Set after initialize, so until then no client-lock path is used; setParent may later
    	// replace it.
    	activeLock = rwLock;
    }

    public SharedObject(String name, boolean persistent, String storageDir)
    {
   		initialize(name, persistent, storageDir);
    	activeLock = rwLock;
    }
    
    /**
     * Counts only slots whose last operation is 3 (set by setSlotValue), so deleted slots still
     * held in the map are left out.
     */
    public int size()
    {
		int size = 0; // slot count
		
		rwLock.readLock().lock();
    	try
		{
	        for(Iterator itr=slots.keySet().iterator(); itr.hasNext();)
	        {
		        String slotname = (String)itr.next();
		        ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotname);
		        if (slot.getLastOperation() == 3) 
		        	size++;
	        }
    	}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
	        logger.error(com.lanteza.util.Base64.replace(-17 - -21, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return size;        
    }

    /**
     * Drops deleted slots older than flushVersion for good. For example, with flushVersion 10, a
     * slot deleted at soVersion 7 is removed, while one deleted at 12 or one set at 5 stays.
     */
    public int purge(int flushVersion)
    {
		// number of purged slots
		int pcount = 0; 	

        rwLock.writeLock().lock();
		try
		{
	        List purgeList = new ArrayList();
	
	        for(Iterator itr=slots.keySet().iterator(); itr.hasNext();)
	        {
		        String slotname = (String)itr.next();
		        ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotname);
		        if (slot.getSoVersion() < flushVersion && slot.getLastOperation() == 10) 
		        	purgeList.add(slotname);
	        }
	
	        // Removal happens in a second pass because removing keys from a HashMap while
	        // iterating its keySet would break the iterator.
	        if (purgeList.size() > 0)
	            for (Iterator itr= purgeList.iterator(); itr.hasNext();) 
	            {
	                String slotName = (String)itr.next();
	                slots.remove(slotName);
	                pcount++;
	            }
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.Base64.replace(513 / 90, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		
		return pcount;        
    }

    /**
     * Marks every live slot deleted, giving each its own new version and firing slot-delete
     * listeners while the write lock is held, then records one further version as the clear point.
     * For example, at version 5 with two live slots, the slots get soVersion 6 and 7, and 8 is
     * added to clearVersions.
     */
    public void clear()
    {
    	rwLock.writeLock().lock();
    	try
		{
	        for(Iterator itr=slots.keySet().iterator(); itr.hasNext();)
	        {
	        	String slotname = (String)itr.next();
	            
	        	ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotname);
	            if (slot.getLastOperation() == 3)
	            {
	            	version++;
	            	
	                slot.setLastOperation(10);
	                slot.setLastClientId(0);
	                slot.incSlotVersion();
	                slot.setSoVersion(version);
	                slot.setData((byte[])null);
	
	                notifySlotDelete(slot);
	            }
	        }
        
        	version++;
	        clearVersions.add(new Integer(version));
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.JSON.insert("", 25 * 49) + e.toString());
        }
        finally
        {
        	rwLock.writeLock().unlock();
        }
    }

    /**
     * Returns a new list holding only live slots; the slot objects themselves are shared, not
     * copied.
     */
    public List<ISharedObjectSlot> getSlots()
    {
        List<ISharedObjectSlot> results = new ArrayList<ISharedObjectSlot>();
        rwLock.readLock().lock();
        try
        {
	        for(Iterator itr=slots.keySet().iterator(); itr.hasNext();)
	        {
	        	String slotname = (String)itr.next();
	        	ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotname);
	        	if (slot.getLastOperation() == 3)
	        		results.add(slot);
	        }
        }
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.Base64.replace(53 * 25, "") + e.toString());
		}
        finally
        {
        	rwLock.readLock().unlock();
        }
        return results;
    }

    /**
     * Same filter as getSlots, but returns names.
     */
    public List<String> getSlotNames()
    {
        List<String> results = new ArrayList<String>();
        
    	rwLock.readLock().lock();
    	try
		{
	        for(Iterator itr=slots.keySet().iterator(); itr.hasNext();)
	        {
	        	String slotname = (String)itr.next();
	        	ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotname);
	        	if (slot.getLastOperation() == 3)
	        		results.add(slotname);
	        }
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.JSON.insert("", 465 / 77) + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        
        return results;
    }
    
    /**
     * Unlike containsSlot, this returns deleted slots too, so a non-null result does not mean the
     * slot has a value.
     */
    public ISharedObjectSlot getSlot(String slotName)
    {
    	ISharedObjectSlot slot = null;
    	
    	rwLock.readLock().lock();
        try
		{
        	slot = (ISharedObjectSlot)slots.get(slotName);
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(575 / 91, "") + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        
        return slot;
    }

    /**
     * Replaces any existing slot under that name without touching versions or notifying listeners.
     */
    public void putSlot(String slotName, ISharedObjectSlot slot)
    {
    	rwLock.writeLock().lock();
    	try
		{
    		slots.put(slotName, slot);
		}
    	catch(Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
    		logger.error(com.lanteza.util.Base64.replace(35 * 7, "") + e.toString());
    	}
        finally
        {
        	rwLock.writeLock().unlock();
        }
    }


    
    /**
     * Copies the values under the lock so callers can iterate without holding it.
     */
    public List<SharedObjectClient> getClients()
    {
        List<SharedObjectClient> results = new ArrayList<SharedObjectClient>();

        // The lock is read into a local so that lock and unlock hit the same object even if
        // setParent swaps activeLock in between.
        WMSReadWriteLock lock = this.activeLock;
    	lock.readLock().lock();
    	try
		{
	    	results.addAll(clients.values());
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.JSON.insert("", 1495 / 223) + e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }
        
        return results;
    }
    
    public boolean isClient(IClient client)
    {
    	boolean result = false;
    	
        WMSReadWriteLock lock = this.activeLock;
    	lock.readLock().lock();
    	try
    	{
    		result = clients.containsKey(new Integer(client.getClientId()));
    	}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(33 - 57, "") + e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }
        
        return result;
    }
    
    /**
     * Adds the client once, raises refCount, then, outside the lock, registers this object on the
     * client and tells the parent; a repeat call for the same id does nothing.
     */
    public void addClient(IClient client)
    {
    	boolean added = false;
    	
        WMSReadWriteLock lock = this.activeLock;
        lock.writeLock().lock();
        try
		{
            Integer id = new Integer(client.getClientId());
            if (!clients.containsKey(id)) 
            {
                clients.put(id, new SharedObjectClient(client));
                refCount++;
                added = true;
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.JSON.insert("", 30 - 56) + e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        
        // Done after unlocking, so client and parent code run without this object's client lock
        // held.
        if (added)
        	((Client)client).registerSharedObject(this);

        // Only notify when the client was newly added.
        if (added && parent != null)
            ((SharedObjects)parent).notifySharedObjectConnect(this, client);

       
    }

    /**
     * Removes the client if present; the last reference triggers a flush (if persistent) and
     * removal from the parent while locked, then unregistration, disconnect and destroy
     * notifications after the lock is released.
     */
    public void removeClient(IClient client)
    {
    	boolean removed = false;
    	boolean destroy = false;

        WMSReadWriteLock lock = this.activeLock;
        lock.writeLock().lock();
        try
		{
            Integer id = new Integer(client.getClientId());
            if (clients.containsKey(id))
            {
            	clients.remove(new Integer(client.getClientId()));
                refCount--;
                removed = true;
                // flush takes rwLock's read lock, so a persistent object's file is written while
                // the client lock is still held.
                if (refCount == 0) 
                {
                    if (persistent)
                        flush();
                }
                if (refCount == 0)
                {
                	destroy = true;
                	if(parent != null)
                		((SharedObjects)parent).removeInternal(getName());
                }
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.JSON.insert("", 107 - 22) + e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }

        if (removed)
        	((Client)client).unregisterSharedObject(this);        

        // Only notify when the client was actually removed.
        if(removed && parent != null)
            ((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
        
        if (destroy && parent != null)
           	((SharedObjects)parent).notifySharedObjectDestroy(this);        
    }

    /**
     * Keeps the object alive without a client; must be balanced by release(), which applies the
     * same zero-count teardown as removeClient.
     */
    public void acquire()
    {
        WMSReadWriteLock lock = this.activeLock;
    	lock.writeLock().lock();
    	try
		{
    		refCount++;
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(102 + 114, "") + e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
    }
    
    /**
     * Lowers refCount with no check that it was above zero, and at exactly zero flushes, unlinks
     * from the parent and sends the destroy notice after unlocking.
     */
    public void release()
    {
    	boolean destroy = false;    	
        WMSReadWriteLock lock = this.activeLock;
        lock.writeLock().lock();
        try
		{
            refCount--;
            if (refCount == 0) 
            {
                if (persistent)
                    flush();
            }
            if (refCount == 0)
            {
            	destroy = true;
                if(parent != null)
            		((SharedObjects)parent).removeInternal(getName());
            }
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(5 * 47, "") + e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        
        if(destroy && parent != null)
        	((SharedObjects)parent).notifySharedObjectDestroy(this);        
    }
    
    public int getRefCount()
    {
    	int count = 0;
    	
        WMSReadWriteLock lock = this.activeLock;
    	lock.readLock().lock();
        try
		{
        	count = refCount;
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(-7 - -55, "") + e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }
        
        return count;
    }
    
    public boolean isPersistent()
    {
    	boolean persistent = false;
    	
        rwLock.readLock().lock();
        try
		{
        	persistent = this.persistent;
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(75 + 84, "") + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        
        return persistent;
    }

    /**
     * Affects later flush calls, the flags written in message headers, and whether the last
     * release writes the file.
     */
    public void setPersistent(boolean persistent)
    {
        rwLock.writeLock().lock();
        try
		{
        	this.persistent = persistent;
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.JSON.insert("", 64 - 17) + e.toString());
        }
        finally
        {
        	rwLock.writeLock().unlock();
        }        
    }

    public int getVersion()
    {
    	int v = 0;
    	
        rwLock.readLock().lock();
        try
		{
        	v = this.version;
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(35 * 27, "") + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        
        return v;
    }

    /**
     * Used by load to restore the saved version; setting it lower than existing slot soVersions
     * makes those slots count as newer than the object.
     */
    public void setVersion(int version)
    {
        rwLock.writeLock().lock();
        try
		{
        	this.version = version;
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(59 * 9, "") + e.toString());
        }
        finally
        {
        	rwLock.writeLock().unlock();
        }
    }
    
    public void deleteSlot(String slotName)
    {
        deleteSlot(null, slotName);
    }
    
    public boolean containsProperty(String name)
    {
    	return containsSlot(name);
    }
    
    /**
     * True only for a slot that exists and whose last operation is 3; a deleted slot that is still
     * held returns false.
     */
    public boolean containsSlot(String name)
    {
    	boolean found = false;
        rwLock.readLock().lock();
        try
		{
            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
            if (slot != null && slot.getLastOperation() == 3)
               	found =  true;
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.JSON.insert("", 24 + 4) + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        
        return found;
    }
    
    /**
     * Turns the slot into a deletion marker instead of removing it: new version, last operation
     * 10, client id (0 when no client), data cleared, listeners told. A missing slot is ignored
     * and the version is left unchanged.
     */
    public void deleteSlot(IClient client, String slotname)
    {

    	rwLock.writeLock().lock();
        try
		{
            ISharedObjectSlot slot = getSlot(slotname);
            if (slot != null)
            {
            	version++;
                slot.setLastOperation(10);
                slot.setLastClientId(client == null ? 0 : client.getClientId());
                slot.incSlotVersion();
                slot.setSoVersion(version);
                slot.setData((byte[])null);
                notifySlotDelete(slot);
            }
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.JSON.insert("", 4 - 44) + e.toString());
        }
        finally
        {
        	rwLock.writeLock().unlock();
        }
        
    }

    /**
     * A deleted slot has had its data set to null, so it yields null just like a missing slot.
     */
    public AMFData getProperty(String slotName)
    {
    	AMFData data = null;
    	
        rwLock.readLock().lock();
    	try
		{
            ISharedObjectSlot slot = getSlot(slotName);
            if (slot != null)
                data = slot.getData();
		}
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(1172 / 232, "") + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        
        return data;
    }


    public void setProperty(String slotname, boolean value)
    {
        setProperty(slotname, new AMFDataItem(value));
    }
    
    public void setProperty(String slotname, Date value)
    {
        setProperty(slotname, new AMFDataItem(value));
    }

    public void setProperty(String slotname, double value)
    {
        setProperty(slotname, new AMFDataItem(value));
    }

    public void setProperty(String slotname, long value)
    {
        setProperty(slotname, new AMFDataItem(value));
    }

    public void setProperty(String slotname, int value)
    {
        setProperty(slotname, new AMFDataItem(value));
    }

    public void setProperty(String slotname, String value)
    {
        setProperty(slotname, new AMFDataItem(value));
    }

    /**
     * Every typed setProperty overload wraps its value in an AMFDataItem and ends here as a write
     * with no client, recorded as client id 0.
     */
    public void setProperty(String slotname, AMFData data)
    {
        setSlotValue(null, slotname, data);
    }

    public void setSlotValue(IClient client, String slotname, AMFData data)
    {
        setSlotValue(client, slotname, null, data);
    }

    public void setSlotValue(IClient client, String slotname, byte[] bytes)
    {
        setSlotValue(client, slotname, bytes, null, null);
    }

    public void setSlotValue(IClient client, String slotname, byte[] bytes, AMFDataContextDeserialize deserializeOther)
    {
        setSlotValue(client, slotname, bytes, null, deserializeOther);
    }

    public void setSlotValue(IClient client, String slotname, byte[] bytes, AMFData data)
    {
        setSlotValue(client, slotname, bytes, data, null);
    }
    
    /**
     * All setSlotValue overloads end here: the slot is created if missing, the version is raised,
     * and the slot is stamped and given its data, then listeners run while the write lock is still
     * held.
     */
    public void setSlotValue(IClient client, String slotname, byte[] bytes, AMFData data, AMFDataContextDeserialize deserializeOther)
    {
    	rwLock.writeLock().lock();
    	try
		{
            ISharedObjectSlot slot = getSlot(slotname);
            if(slot == null) 
            {
                slot = new SharedObjectSlot(slotname);
                putSlot(slotname, slot);
            }
            
    		if (slot != null) 
    		{
                // For example, at version 4 the slot gets soVersion 5 and its own slot version is
                // raised, so a client last synced at 4 will receive it.
                version++;     			
   				slot.setLastOperation(3);
   				slot.setLastClientId(client != null ? client.getClientId() : 0);
                slot.incSlotVersion();
                slot.setSoVersion(version);
                // Raw bytes take priority; data is used only when bytes is null.
                if (bytes != null)
                    slot.setData(bytes, deserializeOther);
                else
                    slot.setData(data);
                notifySlotSetValue(slot);
            }
    	}
    	catch(Exception e)
    	{
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.Base64.replace(343 / 52, "") + e.toString());
        }
        finally
        {
        	rwLock.writeLock().unlock();
        }
    }
    

    
    /**
     * Builds a standalone error message for one client and queues it on that client's response
     * functions; the version field is written as 0, and the error text and level go in a type-7
     * record.
     */
    static public void writeError(IClient client, String name, boolean resync, String errorMsg, boolean clear)
    {

        ByteArrayOutputStream sostream = new ByteArrayOutputStream();
        DataOutputStream dostream = new DataOutputStream(sostream);

        String level = com.lanteza.util.JSON.insert("", 106 + 3);

        int objectEncoding = client.getObjectEncoding();
        
        try
        {
            // The leading zero byte is written only for clients whose object encoding is above 0;
            // every message header in this file follows the same pattern.
            if (objectEncoding > 0)
                dostream.write(0);
            dostream.writeUTF(name);
            dostream.writeInt(0);
            
            int flags = 0;
            // The two options add up: clear and resync together give 20 + 2 = 22.
            if (clear) 
                flags+= 20;
            if (resync)
                flags+= 2 ;                
                
            dostream.writeInt(flags);
            dostream.writeInt(0);
            
            // Each string costs its length plus the 2-byte prefix that writeUTF adds; for example,
            // a 5-character message with a 4-character level gives 7 + 6 = 13.
            int msglen = level.length() + 2;
            msglen += errorMsg.length() + 2;
            
            dostream.writeByte(7);
            dostream.writeInt(msglen);                    
            dostream.writeUTF(errorMsg);
            dostream.writeUTF(level);

            WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
            logger.debug(com.lanteza.util.JSON.insert("", 56 + 92) + errorMsg);
        }
        catch(Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
            logger.error(com.lanteza.util.JSON.insert("", -51 + 83) + e.toString());
        }
        
        
        byte[] msgdata = sostream.toByteArray();
        
        ResponseFunction respfunc = new ResponseFunction(client);
        respfunc.createSOMessage(msgdata, objectEncoding);
        ((Client)client).getRespFunctions().add(respfunc);
        

    }

    /**
     * Like writeError, but the header carries the real version and the persistence flag (read
     * under the read lock), and a type-9 record naming clientMethod comes before the error record.
     */
    public void writeSetValueError(IClient client, String name, boolean resync, String clientMethod, String errorMsg)
    {
        ByteArrayOutputStream sostream = new ByteArrayOutputStream();
        DataOutputStream dostream = new DataOutputStream(sostream);

        String level = com.lanteza.util.Base64.replace(7 * 35, "");

        int objectEncoding = client.getObjectEncoding();

        rwLock.readLock().lock();
    	try
		{
            if (objectEncoding > 0)
                dostream.write(0);
            dostream.writeUTF(name);
            dostream.writeInt(this.version); 
            if (this.persistent)
                dostream.writeInt(2);
            else
                dostream.writeInt(0);
            dostream.writeInt(0);

            // The type-9 record's payload is just the UTF method name, so its length is the name
            // length plus 2.
            int msglen = clientMethod.length() + 2;
            dostream.writeByte(9);
            dostream.writeInt(msglen);
            dostream.writeUTF(clientMethod);

            msglen = level.length() + 2;
            msglen += errorMsg.length() + 2;
            dostream.writeByte(7);
            dostream.writeInt(msglen);
            dostream.writeUTF(errorMsg);
            dostream.writeUTF(level);

            WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
            logger.debug(com.lanteza.util.Base64.replace(35 * 13, "") + errorMsg);
		}
    	catch(Exception e)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
            logger.error(com.lanteza.util.Base64.replace(406 / 126, "") + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        
        byte[] msgdata = sostream.toByteArray();
        
        ResponseFunction respfunc = new ResponseFunction(client);
        respfunc.createSOMessage(msgdata, objectEncoding);
        ((Client)client).getRespFunctions().add(respfunc);
        
    
    }


    /**
     * Reports a failed delete: if the slot still exists, its current value goes out in a type-4
     * record ahead of the error record, which lets the client restore it; a missing slot leaves
     * only the error record.
     */
    public void writeDeleteError(IClient client, String name, boolean resync,	String slotName, String errorMsg)
    {
        ByteArrayOutputStream sostream = new ByteArrayOutputStream();
        DataOutputStream dostream = new DataOutputStream(sostream);
        String level = com.lanteza.util.Base64.replace(77 + 11, "");

        int objectEncoding = client.getObjectEncoding();

        rwLock.readLock().lock();
    	try
		{
            if (objectEncoding > 0)
                dostream.write(0);
            dostream.writeUTF(name);
            dostream.writeInt(this.version); 
            if (this.persistent)
                dostream.writeInt(2);
            else
                dostream.writeInt(0);
            dostream.writeInt(0);

            int msglen = 0;

            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);

            if (slot != null)
            {
                byte[] amfdata = null;
                AMFData data = slot.getData();
                if (data != null)
                    amfdata = serializeData(data, objectEncoding);
               
                // The length covers the UTF slot name plus the serialized value; a slot with null
                // data or failed serialization adds nothing after the name.
                msglen += slotName.length() + 2;
                if (amfdata != null)
                	msglen += amfdata.length;
                dostream.writeByte(4);
                dostream.writeInt(msglen);
                dostream.writeUTF(slotName);

                if (amfdata != null)
                    dostream.write(amfdata);
            }

            msglen = level.length() + 2;
            msglen += errorMsg.length() + 2;
            dostream.writeByte(7);
            dostream.writeInt(msglen);
            dostream.writeUTF(errorMsg);
            dostream.writeUTF(level);

            WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
            logger.debug(com.lanteza.util.Base64.replace(428 / 99, "") + errorMsg);
		}
    	catch(Exception e)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
            logger.error(com.lanteza.util.Base64.replace(51 * 61, "") + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }
        	
        

        byte[] msgdata = sostream.toByteArray();
        
        ResponseFunction respfunc = new ResponseFunction(client);
        respfunc.createSOMessage(msgdata, objectEncoding);
        ((Client)client).getRespFunctions().add(respfunc);
    }

    /**
     * Builds one message with every change this client has not yet seen, queues it, then records
     * the current version as the client's version. Nothing is sent if the client lacks read access
     * or is already at the current version.
     */
    public void getClientUpdates(IClient client)
    {
    	boolean isReadAccess = false;
    	int objectEncoding = client.getObjectEncoding();
    	
        ByteArrayOutputStream sostream = null;
        DataOutputStream dos = null;

        SharedObjectClient soclient = null;

        boolean hasChanges = false;

        int cversion = -1; 

        // A single serialization context is shared by every slot in this message; serializeData
        // resets its object encoding after each value.
        AMFDataContextSerialize context=AMFData.createContextSerialize(0);
        context.setTargetEncoding(objectEncoding);
        
        // get client
        WMSReadWriteLock lock = this.activeLock;
        // Client lookup uses the client lock, while the slot scan below uses rwLock; the two are
        // held separately, not nested.
        lock.readLock().lock();
        try
		{
            soclient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
        	logger.error(com.lanteza.util.JSON.insert("", 33 * 7) + e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }
        
        rwLock.readLock().lock();
		try
		{
			// Only the read half of the access pair is checked here.
			boolean[] accessArray = getAccess(client, name);
			isReadAccess = accessArray[SharedObject.READACCESS];

	    	if(isReadAccess && version != soclient.getVersion())
	    	{
				cversion = soclient.getVersion();
				
				int clientId = client.getClientId();

				int lastClearVersion = -1;
				
				// Only the most recent clear matters, because it supersedes every earlier one for
				// a client that is behind it.
				int cnt = clearVersions.size();
				if(cnt > 0)
					lastClearVersion = ((Integer)clearVersions.get(cnt-1)).intValue();
				
				boolean firstSync = cversion == -1;
				boolean isClearEvent = false; 
				
				// A client behind the last clear skips straight to it. For example, client at 4
				// and last clear at 8: cversion becomes 8, a clear record is sent, and only slots
				// stamped 9 or later follow, so the deletions made by the clear are not sent one
				// by one.
				if (!firstSync && lastClearVersion > cversion)
				{
					cversion = lastClearVersion;
					isClearEvent = true;
				}
				
		        if (dos == null)
		        {
		        	sostream = new ByteArrayOutputStream();
		        	dos = new DataOutputStream(sostream);
		        }
		        
		        if (!hasChanges)
		        {
		            if (objectEncoding > 0)
		                dos.write(0);
		            dos.writeUTF(name);
		            dos.writeInt(this.version);
		
		            // A client version of -1 is treated as a first sync: header flags 32, plus 2
		            // when persistent, followed by an empty type-11 record.
		            if (firstSync)
		            {
		                WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
		                logger.debug(com.lanteza.util.JSON.insert("", 59 * 55));
		                
		                int flags = 32;
		
		                if (this.persistent)
		                	flags+= 2;
		                
		                dos.writeInt(flags);
		                dos.writeInt(0);
		                dos.writeByte(11);
		                // set message length to zero
		                dos.writeInt(0);
		                
		                // A non-persistent object also sends an empty type-8 record on first sync,
		                // the same record type used below for clear events.
		                if (!persistent)
		                {
		                    dos.writeByte(8);
		                    dos.writeInt(0);
		                }
		            }
		            else
		            {
		                WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
		                logger.debug(com.lanteza.util.Base64.replace(14 + 78, ""));
		                
		                if (this.persistent)
		                    dos.writeInt(2);
		                else
		                    dos.writeInt(0);
		                dos.writeInt(0);
		            }
		            hasChanges = true;
		        }
		        if (isClearEvent)
		        {
		            dos.writeByte(8);  // send clear event
		            dos.writeInt(0);
		        }
		        // Iterates the live map under the read lock; writers are blocked until the message
		        // is built.
		        for(Iterator itr=slots.keySet().iterator(); itr.hasNext();)
		        {
		        	String slotname = (String)itr.next();
		        	ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotname);
		
		            // For example, with cversion 5, slots stamped 6 or later are included and a
		            // slot stamped 5 is skipped.
		            if (slot.getSoVersion() > cversion)
		            {
		                byte[] amfdata = null;
		
		                int action = 4;
		
		                // Record type by the slot's last operation: deleted slots give 9, a slot
		                // this same client last set gives 5 with no value, and every other case
		                // gives 4 with the serialized value.
		                switch (slot.getLastOperation())
		                {
		                case 10:
		                    action = 9;
		                    break;
		                case 3:
		                    if (slot.getLastClientId() == clientId)
		                        action = 5;
		
		                    break;
		                }
		
		                int msglen = slotname.length() + 2;
		
		                if (action == 4)
		                {
		                    AMFData data = slot.getData();
		                    if (data != null)
		                        amfdata = serializeData(data, objectEncoding, context);
		                    
		                	msglen += amfdata != null ? amfdata.length : 0;
		                }
		
		                // On a first sync, deletions are left out because the client never had
		                // those slots.
		                if (!firstSync || action != 9)
		                {
		                    dos.writeByte(action);
		                    dos.writeInt(msglen);
		                    dos.writeUTF(slotname);
		
		                    if (amfdata != null)
		                        dos.write(amfdata);
		                }
		            }
		        }
	    	}
		}
	    catch(Exception e)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.Base64.replace(32 - 2, "") + e.toString());
		}
        finally
		{
        	rwLock.readLock().unlock();
		}
        
        if (sostream != null && hasChanges)
        {
        	if (soclient != null) 
        	{
                // The read lock was released above, so the write lock can be taken here to store
                // the client's new version.
                rwLock.writeLock().lock();
            	try
        		{
                    soclient.setVersion(this.version);
        		}
                catch(Exception e)
                {
                	WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
                	logger.error(com.lanteza.util.JSON.insert("", 27 * 25) + e.toString());
                }
                finally
                {
                	rwLock.writeLock().unlock();
                }
            }

            byte[] msgdata = sostream.toByteArray();
            ResponseFunction respfunc = new ResponseFunction(client);
            respfunc.createSOMessage(msgdata,objectEncoding);
            ((Client)client).getRespFunctions().add(respfunc);
        }
       
    }

    public void disconnect(IClient client)
    {
    	removeClient(client);
    }

    public String getName()
    {
    	String name = null;
    	
 	    rwLock.readLock().lock();
    	try
		{
    		name = this.name;
		}
    	catch(Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
    		logger.error(com.lanteza.util.Base64.replace(106 - 101, "") + e.toString());
        }
        finally
        {
        	rwLock.readLock().unlock();
        }

    	return name;
    }

    public void setName(String name)
    {
 	    rwLock.writeLock().lock();
    	try
		{
    		this.name = name;
		}
    	catch(Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
    		logger.error(com.lanteza.util.Base64.replace(471 / 121, "") + e.toString());
        }
        finally
        {
        	rwLock.writeLock().unlock();
        }
    }

    /**
     * Converts the arguments to AMF values and broadcasts the call to all attached clients.
     */
    public void send(String handler, Object ... parameters)
    {
        sendInternal(handler, AMFUtils.convertParams(parameters));
    }

    /**
     * With no parameters, the call goes out at object encoding 0.
     */
    public void send(String handler)
    {
    	
        broadcast(handler, null, 0);
    }

	private final void broadcast(String method, byte[] params, int objectEncoding)
	{
		broadcast(method, params, objectEncoding, null);
	}

	/**
	 * Snapshots the clients under the client lock, builds one call message (type-6 record) without
	 * holding any lock, and queues the same byte array on every snapshotted client's response
	 * functions.
	 */
	private final void broadcast(String method, byte[] params, int objectEncoding, AMFDataContextDeserialize deserializeOther)
	{

        // A sizing hint only: 64 bytes for the header plus the method name and parameter bytes;
        // the stream grows if needed.
        int baslen = 64 + method.length();
        int plen = params == null ? 0 : params.length;

        ByteArrayOutputStream sostream = new ByteArrayOutputStream(baslen + plen);
        DataOutputStream dos = new DataOutputStream(sostream);
        List socs = new ArrayList();
        

        WMSReadWriteLock lock = this.activeLock;
    	lock.readLock().lock();
    	try
		{
            socs.addAll(clients.values());
		}
    	catch(Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
    		logger.error(com.lanteza.util.Base64.replace(5 * 35, "") + e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }

 		try
		{
			if (objectEncoding > 0)
	            dos.write(0);
	        dos.writeUTF(name);
	        dos.writeInt(this.version);
	        if (persistent)
	            dos.writeInt(2);
	        else
	            dos.writeInt(0);
	        dos.writeInt(0);
	        dos.writeByte(6);
	        // Payload = 1 marker byte + 2-byte UTF prefix + method name + parameters; for example,
	        // method "ping" with 10 parameter bytes gives 3 + 4 + 10 = 17.
	        dos.writeInt(3 + method.length() + (params == null ? 0 : params.length));
	        dos.writeByte(2);
	        dos.writeUTF(method);
	        if(params != null)
	        	dos.write(params);				
		}
 		catch(Exception e)
 		{
    		WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
    		logger.error(com.lanteza.util.JSON.insert("", 26 - -22) + e.toString());
 		}
 		finally
 		{
 		}

        if (socs != null)
        {
        	byte[] msgdata = sostream.toByteArray();
        	
            for (Iterator itr = socs.iterator(); itr.hasNext();)
            {
            	SharedObjectClient soclient = (SharedObjectClient)itr.next();
                
    			ResponseFunction respfunc = new ResponseFunction(soclient.getClient());
   				respfunc.createSOMessage(msgdata,objectEncoding);
    			soclient.getClient().getRespFunctions().add(respfunc);
            }
        }
	}

	/**
	 * Returns the smallest object encoding among current clients, or 0 when there are none; for
	 * example, clients at 3 and 0 give 0.
	 */
	private final int getMinObjectEncoding()
    {
	    List<SharedObjectClient> clients = getClients();	    
	    int minobjectEncoding = -1;
	    
	    for(java.util.Iterator<SharedObjectClient> i=clients.iterator(); i.hasNext();)
	    {
	    	SharedObjectClient soClient = i.next();
	    	int clientEncoding = soClient.getClient().getObjectEncoding();
	    	if(minobjectEncoding == -1) 
	    		minobjectEncoding = clientEncoding;
	    	else if(clientEncoding < minobjectEncoding) 
	    		minobjectEncoding = clientEncoding;
	    }
    
	    if(minobjectEncoding == -1) 
	    	minobjectEncoding = 0;
	    
	    return(minobjectEncoding);
    }
    
    private final byte[] serializeData(AMFData data, int objectEncoding) 
    {
    	return serializeData(data, objectEncoding, null);
    }

    /**
     * Serializes one AMF value to bytes. When the target encoding is above 0 and the value needs
     * it, the bytes start with 0x11 and use encoding 3. Returns null if serialization fails, which
     * callers treat as a value with no payload.
     */
    private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize context) 
    {
    	byte[] dataBytes = null;
    	
		try
		{
	    	if(context == null)
	    	{
		        context = AMFData.createContextSerialize(0);
		        context.setTargetEncoding(objectEncoding);
	    	}
	    	
	    	ByteArrayOutputStream os = new ByteArrayOutputStream();
	        DataOutputStream out = new DataOutputStream(os);

			if (context.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
			    out.write(0x11);
		        context.setObjectEncoding(3);
			}			

            data.serialize(out, context);
            
            // Reset after each value so a shared context starts the next value at encoding 0
            // again.
            context.setObjectEncoding(0);
            
            dataBytes = os.toByteArray();
		}
        catch(Exception e)
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.Base64.replace(72 + 12, "") + e.toString());
		}
        
        return dataBytes;
    }
    
    /**
     * Packs the parameters into a single AMFDataList serialized at the lowest encoding among the
     * current clients, then broadcasts it with that encoding.
     */
    public void sendInternal(String handler, AMFData[] params)
    {
        AMFDataList list = new AMFDataList();
        
        if (params != null)                
        {
            for (int i = 0; i < params.length; i++)
            {
                list.add(params[i]);
            }
        }
        
        int objectEncoding = getMinObjectEncoding();
        AMFDataContextSerialize context=AMFData.createContextSerialize(0);
        context.setTargetEncoding(objectEncoding);
        
        byte[] paramBytes = serializeData(list, objectEncoding, context);
        broadcast(handler, paramBytes, objectEncoding);
    }

    public void sendInternal(IClient client, String handler, byte[] paramsEncoded)
    {
    	sendInternal(client, handler, paramsEncoded, null);
    }
    
    /**
     * Forwards already-encoded parameters unchanged, using the sending client's encoding for the
     * whole broadcast.
     */
    public void sendInternal(IClient client, String handler, byte[] paramsEncoded, AMFDataContextDeserialize deserializeOther)
    {
        broadcast(handler, paramsEncoded, client.getObjectEncoding(), deserializeOther);
    }

    
    /**
     * The listener list has its own monitor, separate from rwLock, so listeners can be added while
     * slots are locked.
     */
    public void addSlotListener(ISharedObjectSlotNotify listener)
    {
        synchronized(slotListeners)
        {
        	slotListeners.add(listener);
        }
    }

    public void removeSlotListener(ISharedObjectSlotNotify listener) 
    {
        synchronized(slotListeners)
        {
        	slotListeners.remove(listener);
        }
    }
    
    /**
     * Copies the list under its monitor and calls listeners outside it, so a listener can add or
     * remove listeners during the callback; callers such as setSlotValue still hold rwLock's write
     * lock.
     */
    public void notifySlotSetValue(ISharedObjectSlot slot)
    {
    	List notifyList = null;

        synchronized(slotListeners)
        {
        	notifyList = new ArrayList(slotListeners);
        }
    	   	
	    for(Iterator i=notifyList.iterator(); i.hasNext(); )
	    {
	    	((ISharedObjectSlotNotify)i.next()).onSlotSetValue(this, slot);
	    }


    }

    public void notifySlotDelete(ISharedObjectSlot slot)
    {
    	List notifyList = null;

        synchronized(slotListeners)
        {
        	notifyList = new ArrayList(slotListeners);
        }
    	   	
	    for(Iterator i=notifyList.iterator(); i.hasNext(); )
	    {
	    	((ISharedObjectSlotNotify)i.next()).onSlotDelete(this, slot);
	    }

    }
   
    public String getStorageDir()
    {
    	String d = null;
    	
    	rwLock.readLock().lock();
    	try
		{
    		d = storageDir;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.Base64.replace(584 / 154, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
    	
    	return d;
    }
    
    public void setStorageDir(String d)
    {
    	rwLock.writeLock().lock();
    	try
		{
    		storageDir = d;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
			logger.error(com.lanteza.util.Base64.replace(55 - 28, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
    }
 
    /**
     * Compares canonical paths, so "." and ".." parts are resolved first. A trailing separator is
     * added to the base so that, for example, base "/data/so" does not match "/data/so2/x", only
     * "/data/so" itself or paths under "/data/so/". Any IOException counts as outside.
     */
    private static boolean isWithinDir(File baseDir, File file)
    {
    	try
    	{
    		String base = baseDir.getCanonicalPath();
    		String path = file.getCanonicalPath();
    		if (path.equals(base))
    			return true;
    		if (!base.endsWith(File.separator))
    			base += File.separator;
    		return path.startsWith(base);
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    }

    /**
     * Builds the storage file path from storageDir and the object name, creating intermediate
     * directories for every delimited part of the name except the last, and throws
     * IllegalArgumentException when the final path would resolve outside the base directory. With
     * no storageDir, the base is the working directory and the path is relative.
     */
    private final String getFilePath() 
    {   
    	File baseDir = new File(storageDir == null ? "." : storageDir + File.separatorChar);

    	String[] name = (getName().replace("", "")).split(com.lanteza.util.Base64.replace(214 / 36, ""));
    	if(name.length > 1)
    	{
    		String pathName = storageDir == null?"":storageDir;
    		
    		for(int i=0; i<name.length-1; i++)
    		{
    			pathName += File.separatorChar + name[i]; 
    			
    			File dir = new File(pathName);
    			// A directory is created only if it is missing and inside the base; mkdir failures
    			// are ignored, and each level is created in order because mkdir makes one level at
    			// a time.
    			if(!dir.exists() && isWithinDir(baseDir, dir))
    			{
    				try{dir.mkdir();}
    				catch(Exception e){}
    			}
    		}
    	}
    	
		String filePath = (storageDir == null)?getName() + com.lanteza.util.JSON.insert("", 364  / 53):storageDir + File.separatorChar + getName() + com.lanteza.util.Base64.replace(37 * 43, "");
		// flush and load catch this exception and only log it, so a bad name leaves no file
		// written or read.
		if (!isWithinDir(baseDir, new File(filePath)))
			throw new IllegalArgumentException("Invalid shared object name: " + getName());
		return filePath;
		
    }
    
    /**
     * Writes the whole object (name, version and every slot, including deleted ones) to the
     * getFilePath file under the read lock; does nothing when not persistent.
     */
    public void flush()
    {  
    	rwLock.readLock().lock();
    	try
		{
            if (this.persistent) 
            {
                // PrintWriter creates or truncates the file, so each flush replaces the previous
                // contents.
                PrintWriter ou = new PrintWriter(getFilePath());
                
                ou.println(com.lanteza.util.JSON.insert("", 27 * 15));
            	ou.println(com.lanteza.util.Base64.replace(840 / 240, ""));
                ou.println(com.lanteza.util.Base64.replace(43 + 90, ""));
                ou.println(com.lanteza.util.Base64.replace(51 * 37, "") + getName() + com.lanteza.util.Base64.replace(12 - 10, ""));                    
                ou.println(com.lanteza.util.Base64.replace(49 - -34, "") + version + com.lanteza.util.JSON.insert("", 61 * 27));

                ou.println(com.lanteza.util.Base64.replace(34 + 88, ""));                
                for(Iterator itr=slots.keySet().iterator(); itr.hasNext();)
                {
                	ou.println(com.lanteza.util.JSON.insert("", 21 * 63));
                	String slotName = (String)itr.next();
                	SharedObjectSlot slot = (SharedObjectSlot) slots.get(slotName);
                	slot.flush(ou, com.lanteza.util.JSON.insert("", 59 * 3));
                	
                    ou.println(com.lanteza.util.Base64.replace(11 * 31, ""));
                }
                ou.println(com.lanteza.util.Base64.replace(21 * 29, ""));
                ou.println(com.lanteza.util.JSON.insert("", 11 * 41));
                ou.println(com.lanteza.util.JSON.insert("", 17 + 80));
                ou.close();
            }
        }
		catch (Exception e)
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
	        logger.error(com.lanteza.util.Base64.replace(63 + 72, "") + e.toString());
        }
        finally
        {
			rwLock.readLock().unlock();
        }
    }
    
    /**
     * Reads the file at getFilePath as XML under the write lock. Name and version are applied
     * through reentrant setName and setVersion, and each slot element is rebuilt via
     * SharedObjectSlot.load, adding to or overwriting existing slots. A missing file leaves the
     * object unchanged.
     */
    public void load()
    {
    	rwLock.writeLock().lock();
    	try
		{
            File file = new File(getFilePath());
            if (file.exists())
            {
                // External entities and external DTD loading are turned off before parsing.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();                
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(file);
                XPath xpath = XMLUtils.newXPathFactory().newXPath();
                
                if(doc != null)
                {
                	Element appRoot = doc.getDocumentElement();
                	
                    Node nVersion = XMLUtils.getNodeByTagName(appRoot, com.lanteza.util.Base64.replace(101 + 77, ""));                 
                    Node nSOName = XMLUtils.getNodeByTagName(appRoot,com.lanteza.util.Base64.replace(45 * 15, ""));
                    Node nSOVersion = XMLUtils.getNodeByTagName(appRoot, com.lanteza.util.Base64.replace(55 * 7, ""));                   
                    
                    // All three header nodes must be present; otherwise an error naming the file
                    // is logged and no slots are loaded.
                    if(nVersion != null && nSOName != null && nSOVersion != null)
                    {                    
                        String version = XMLUtils.getNodeValue(nVersion);
                        String name = XMLUtils.getNodeValue(nSOName);
                        String soversion = XMLUtils.getNodeValue(nSOVersion);
                        
                        setName(name);
                        setVersion(Integer.parseInt(soversion));

                        XPathExpression xpathExp = xpath.compile(com.lanteza.util.JSON.insert("", 283  / 62));
                        NodeList nodes = (NodeList)xpathExp.evaluate(appRoot, XPathConstants.NODESET);
                        if(nodes != null)
                        {
            	            for(int i=0; i<nodes.getLength(); i++)
            	            {
            	            	SharedObjectSlot slot = SharedObjectSlot.load((Element)nodes.item(i));
            	                // Slots that SharedObjectSlot.load returns as null are skipped
            	                // instead of stopping the load.
            	                if(slot != null)
            	                	slots.put(slot.getName(), slot);
            	            }
                        }
                    }
                    else
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
                        logger.error(com.lanteza.util.Base64.replace(69 + 1, "") + file + com.lanteza.util.JSON.insert("", 72  + 62));                        
                    }
                }                
            }
        }
		catch (Exception e)
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
	        logger.error(com.lanteza.util.JSON.insert("", 77 + 114) + e.toString());
        }
		finally
		{
			rwLock.writeLock().unlock();
		}        
    }
    
    public void close()
    {       
    }    
    
    /**
     * Exposes rwLock's write lock for external multi-step work; each call must be matched by
     * unlock() on the same thread, and it does not cover the client lock once a parent is set.
     */
    public void lock()
    {
       	rwLock.writeLock().lock();    	
    }
    
    public void unlock()
    {
       	rwLock.writeLock().unlock();
    }
    
    /**
     * Switches client and reference-count locking to the parent's lock, or back to rwLock when the
     * parent is null.
     */
    public void setParent(ISharedObjects parent)
    {
    	this.parent = parent;
    	if(this.parent != null)
    		activeLock = ((SharedObjects)this.parent).getLock();
    	else
    		activeLock = rwLock;
    }
    
    public ISharedObjects getParent()
    {
    	return this.parent;
    }  
    
	/**
	 * Returns {read, write}, indexed by READACCESS and WRITEACCESS. An empty access string grants
	 * access; otherwise access is granted only if the object name starts with one of the trimmed,
	 * non-empty delimited scopes.
	 */
	public static boolean[] getAccess(IClient client, String objectName) 
	{
        boolean[] res = new boolean[2];

        String readAccess = client.getSharedObjectReadAccess();
        String writeAccess = client.getSharedObjectWriteAccess();
        
        // Compute READ access here: 
        if (readAccess.equals(""))
            res[READACCESS] = true;
        else if (!readAccess.equals(""))
        {
            res[READACCESS] = false;

            String[] readScopes = readAccess.split(com.lanteza.util.JSON.insert("", 946  / 242));
            for (int i = 0; i < readScopes.length; i++)
            {
                String scope = readScopes[i].trim();
                // For example, scopes "lobby" and "chat" grant read access to "chat/room1" by
                // prefix match but not to "game1".
                if (scope.length() > 0 && objectName.startsWith(scope))
                {
                    res[READACCESS] = true;
                    break;
                }
            }
        }
        else
            res[READACCESS] = false;
        
        // Compute WRITE access here: 
        if (writeAccess.equals(""))
            res[WRITEACCESS] = true;
        else if (!writeAccess.equals(""))
        {
            // Write access uses the same prefix rule as read access, applied to the client's write
            // scopes.
            res[WRITEACCESS] = false;

            String[] writeScopes = writeAccess.split(com.lanteza.util.JSON.insert("", 58 - -57));
            for (int i = 0; i < writeScopes.length; i++)
            {
                String scope = writeScopes[i].trim();
                if (scope.length() > 0 && objectName.startsWith(scope))
                {
                    res[WRITEACCESS] = true;
                    break;
                }
            }
        }
        else
            res[WRITEACCESS] = false;
        return res;
	}  
   

}
