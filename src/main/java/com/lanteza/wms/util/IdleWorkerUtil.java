/*
 * Runs as a thread that calls onIdle on each registered client in turn, then sleeps so that a full
 * cycle takes roughly pollFreq milliseconds. registerIdleClient and unregisterIdleClient lock the
 * instance, and run copies the client list under the same lock at the start of each cycle. Clients
 * can therefore be added or removed while callbacks are running, and the change takes effect in
 * the next cycle. halt only clears the running flag, which the loop checks between clients and
 * around the sleep. Each cycle also records its processing time, the maximum so far, and how often
 * the work overran the poll period.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	/**
	 * Target length of one cycle in milliseconds, covering the client callbacks plus the sleep.
	 */
	private int pollFreq = 100;
	/**
	 * Lower bound on the sleep after each cycle, even when the callbacks used up the whole poll
	 * period.
	 */
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	
	/**
	 * Counts the cycles whose remaining wait fell below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int streamerCount)
	{
		// The thread name is a fixed prefix followed by the index.
		super(Base64.replace(-10 - 38, "")+ index);
		
		this.index = index;
		this.pollFreq = pollFreq;
	}
	
	/**
	 * Does not interrupt the thread: the loop stops at its next check of running, so the current
	 * client callback or sleep finishes first.
	 */
	public synchronized void halt()
	{
		running = false;
	}
	
    @NoMBean
	public synchronized void registerIdleClient(IIdleNotify objectNotify)
	{
		idleClients.add(objectNotify);
	}
	
    @NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify objectNotify)
	{
		idleClients.remove(objectNotify);
	}
	
	public int getMinimumWaitTime() {
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime) {
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex() 
	{
		return index;
	}
	
	public int getLastProcessingTime() 
	{
		return lastProcessingTime;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime() 
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq() {
		return pollFreq;
	}

	public void setPollFreq(int pollFreq) {
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		long tStart;
		// A single list is reused every cycle so that callbacks run without holding the instance
		// lock.
		List<IIdleNotify> idleClientsCopy = new ArrayList<IIdleNotify>();
		while (true)
		{
			try
			{
				// duplicate the client array
				idleClientsCopy.clear();
				synchronized(this)
				{
					idleClientsCopy.addAll(idleClients);
				}
				
				// run through all idle clients
				tStart = System.currentTimeMillis();
				for (IIdleNotify objectNotify : idleClientsCopy)
				{
					if (objectNotify == null)
						continue;
					
					// allow one client idle method to fail without stopping the entire thread
					try
					{
						// Every client in a cycle receives the same start timestamp.
						objectNotify.onIdle(tStart);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.replace(-16 - -21, "")+e.toString());
					}
					
					if (!running)
						break;
				}
				
		    	lastProcessingTime = (int)(System.currentTimeMillis() - tStart);
		    	if (lastProcessingTime > maxProcessingTime)
		    		maxProcessingTime = lastProcessingTime;

		    	// check to see how far behind we are getting
		    	int timeToWait = pollFreq - lastProcessingTime;
		    	
		    	if (timeToWait < getMinimumWaitTime())
		    	{
		    		fellBehindCount++;
		    		timeToWait = getMinimumWaitTime();
		    	}
		    	
		    	if (!running)
		    		break;
		    	
				// clear the copy before waiting
				idleClientsCopy.clear();
				
	    		// Wait to run again
		    	if (timeToWait > 0)
		    		sleep(timeToWait);
		    	
		    	if (!running)
		    		break;
			}
			catch(InterruptedException ie)
			{
				// An interrupt is only logged; the while loop carries on, so only halt ends the
				// thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.replace(-48 - -8, "")+ie.toString());
			}
		}
	}
}
