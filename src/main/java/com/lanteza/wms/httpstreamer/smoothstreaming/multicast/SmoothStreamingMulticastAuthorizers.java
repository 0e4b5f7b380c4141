/*
 * A process-wide registry that shares one SmoothStreamingMulticastAuthorizer per multicast address
 * among any number of holders, counting them by handle. acquireAuthorizer hands out a new numeric
 * handle; the first handle for an address creates the listener and starts it via init.
 * releaseAuthorizer drops a handle and shuts the listener down once its address has none left.
 * Both maps are changed together under lock, so an entry reachable by address is also reachable by
 * each of its handles.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	/**
	 * One entry exists per address, and handles holds every live handle that points at it.
	 */
	class AuthorizerEntry
	{
		Set<Long> handles = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
    public static Object staticLock = new Object();
    public static SmoothStreamingMulticastAuthorizers instance = null;
    /**
     * Handles start at 1 and grow by one per acquire, so a released handle is never issued again.
     */
    private long nextId = 1;
    private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
    private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
    private Object lock = new Object();
    
    public SmoothStreamingMulticastAuthorizers()
    {
    }

    /**
     * Creates the single instance on first use under staticLock, so concurrent first callers all
     * receive the same object.
     */
    public static SmoothStreamingMulticastAuthorizers getInstance()
    {
        synchronized(staticLock)
        {
            if(instance == null)
                instance = new SmoothStreamingMulticastAuthorizers();
            return instance;
        }
    }
    
    public SmoothStreamingMulticastAuthorizer getAuthorizer(long handle)
    {
    	SmoothStreamingMulticastAuthorizer authorizer = null;
    	Long hndl = new Long(handle);
    	synchronized(lock)
    	{
    		// An unknown or already released handle yields null.
    		AuthorizerEntry authorizerEntry = entriesById.get(hndl);
    		if(authorizerEntry != null)
    			authorizer = authorizerEntry.authorizer;
    	}
    	
    	return authorizer;
    }
    
    /**
     * Returns true only for a live handle, so releasing the same handle twice returns false the
     * second time.
     */
    public boolean releaseAuthorizer(long handle)
    {
    	boolean rc = false;
    	Long hndl = new Long(handle);
    	boolean found = false;
    	AuthorizerEntry authorizerEntry = null;
    	synchronized(lock)
    	{
    		authorizerEntry = entriesById.remove(hndl);
    		if(authorizerEntry != null)
    		{
    			rc = true;
    			authorizerEntry.handles.remove(hndl);
    			// For example, two holders of one address get handles 1 and 2. Releasing 1 leaves
    			// the listener running; releasing 2 empties the set, removes the address and shuts
    			// the listener down.
    			if(authorizerEntry.handles.size()<=0)
    			{
    				entriesByAddress.remove(authorizerEntry.address);
    				found = true;
    			}
    		}
    	}
    	
    	// shutdown is called after the lock is released, so other acquire and release calls are
    	// not blocked while the thread is being signalled.
    	if(found)
    	{
    		try
    		{
    			authorizerEntry.authorizer.shutdown();
    		}
    		catch(Exception e)
    		{
      		  WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(com.lanteza.util.Base64.replace(-52 - -34, "")+e.toString());    			
    		}
    	}
    	
    	return rc;
    }
    
    
    public long acquireAuthorizer(String address)
    {
		return acquireAuthorizer(address, 0);
    }
    
    public long acquireAuthorizer(String address, int ttl)
    {
    	boolean found = false;
    	long rc = -1;
    	AuthorizerEntry authorizerEntry = null;
    	synchronized(lock)
    	{
    		authorizerEntry = entriesByAddress.get(address);
    		if(authorizerEntry == null)
    		{
    			authorizerEntry = new AuthorizerEntry();
    			authorizerEntry.address = address;
    			authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
    			// found marks a newly created entry, whose listener is started below, outside the
    			// lock. A concurrent acquire for the same address can therefore get a handle
    			// before init has finished.
    			found = true;
    			entriesByAddress.put(address, authorizerEntry);
    		}
    		rc = nextId;
    		Long hndl = new Long(nextId);
    		authorizerEntry.handles.add(hndl);
    		entriesById.put(hndl, authorizerEntry);
    		nextId++;
    	}
    	
    	if(found)
    	{
    		try
    		{
	    		authorizerEntry.authorizer.init();
    		}
    		catch(Exception e)
    		{
    			  WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(com.lanteza.util.JSON.insert("", 47*19)+e.toString());
    		}
    	}
    	
        return rc;   
    }

}
