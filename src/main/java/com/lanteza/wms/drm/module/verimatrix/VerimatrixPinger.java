/*
 * Background thread that calls module.ping() on a fixed interval until doStop is called. Each pass
 * pings, sleeps, then reads the stop flag under lock, so a stop takes effect only after the
 * current ping and sleep finish. A ping or sleep that throws is logged and the loop goes on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Sleep between pings in milliseconds, 4000 by default; setInterval must be called before the
	 * thread starts to affect the first sleep.
	 */
	protected int interval = 1000*4;
	public VerimatrixPinger()
	{
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				// With no module set the thread only sleeps, so the loop keeps going until it is
				// stopped.
				if (module != null)
				{
					module.ping();
				}
				
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.replace(78 + 101, "")+e.toString());					
			}
			
			boolean killThread = false;
			synchronized(lock)
			{
				if (!running)
					killThread=true;
			}
			if (killThread) break;
		}
	}

}
