/*
 * Calls module.doWork() over and over on its own thread, sleeping interval milliseconds between
 * passes, until stopWorker clears the running flag.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread 
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM parentModule)
	{
		module = parentModule;
	}
	
	public void stopWorker()
	{
		synchronized(this)
		{
			running = false;
		}
	}
	
	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	@Override
	public void run()
	{
		// The flag is checked before and after each pass, so a stop during doWork skips the sleep.
		// A stop during the sleep takes effect when the sleep ends.
		while(true)
		{
			synchronized(this)
			{
				if (!running)
					break;
			}
			
			try
			{
				module.doWork();
			}
			catch (Exception e)
			{
				// Exceptions are logged, so one failed pass does not end the thread.
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.insert("", 17 - 19) + e.toString());
			}
			
			
			synchronized(this)
			{
				if (!running)
					break;
			}
			
			try
			{
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.insert("", 22 - 7) + e.toString());
			}
		}
		
	}	
	
}
