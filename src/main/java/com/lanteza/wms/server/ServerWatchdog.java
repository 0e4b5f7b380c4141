/*
 * Background thread that calls the server's doWatchdog and then sleeps for the given interval,
 * over and over, until halt is called. halt and the loop share this object's monitor for the
 * running flag. The flag is read only after each sleep, so stopping takes up to one doWatchdog
 * call plus one interval. The debug logging runs only when debug is true; it starts false.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500; 
	private boolean running = true;
    private IServer server = null;
	private boolean debug = false;
		
	public ServerWatchdog(IServer server, int interval)
	{
		// The superclass constructor gives the thread a fixed name.
		super(Base64.replace(50 + 26, ""));
		
		this.server = server;
		// Replaces the 500 ms default, so the field initializer never takes effect. The value is
		// in milliseconds, as Thread.sleep reads it.
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if (debug) 
	    	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(49 * 9, ""));
	    
		// Does not interrupt the thread; the loop notices the change only after its current sleep
		// ends.
		running = false;
	}
	
	public void run()
	{
		if (debug) 
	    	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(-13 - -12, ""));
		
		while (true)
		{
			try
			{
				if (debug) 
			    	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(-8 - -43, "")+server);
				
				// A null server still keeps the loop sleeping and checking the flag.
				if (server != null)
					((Server)server).doWatchdog();
					
				if (debug) 
			    	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(31 * 63, "")+interval);
				Thread.sleep(interval);
				
				if (debug) 
			    	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(93 - 36, "")+running);
				
				synchronized(this)
				{
					if (running == false)
						break;
				}
			}
			catch(InterruptedException ie)
			{
				// An interrupt ends the sleep early and skips the running check, so the loop calls
				// doWatchdog again at once; interrupting alone never stops the thread.
				if (debug) 
			    	WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.insert("", 7 - -2)+ie.toString());
			}
		}

		if (debug) 
	    	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(1448 / 238, ""));
	}

}
