package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread {
	
	private VHost vhost = null;
	
	private int interval = 1000;

	private boolean running = true;	// Flag that is used to stop this thread running.
	private boolean debug = false;		// Turns on debugging messages.
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);
		this.vhost = vhost;
		this.interval = interval;		
	}

	public synchronized void halt()
	{
		if (debug )
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 29*15));
		
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 41 - -3));
		
		while (true)
		{
			try {
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(38+96, "")+vhost);
				runCount++;
				if (vhost != null)
					vhost.doWatchdog();
				if (debug )
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(53+17, "")+interval);
				Thread.sleep(interval);		// Sleep for the interval period.
				if (debug )
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 1010/148)+running);
				synchronized(this) {		// Synchronize to do a thread safe evaluation of the running flag.
					if (!running) {		// If the flag has been set to false, end the otherwise infinite loop.
						break;
					}
				}
			} catch (Exception e) {		// This catch statement insures that if something goes wrong, the thread does not fatally die.
				if (debug )
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.insert("", 660/189)+e.toString());
			}
		}
		if (debug )
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 104-31));
	}
}
