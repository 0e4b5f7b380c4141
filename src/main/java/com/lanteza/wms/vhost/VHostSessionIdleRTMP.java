/*
 * Idle check for an RTMP session. It uses the client's idle frequency and calls the client's
 * doIdle once that time has passed since the later of the last I/O and the last idle time; no
 * filter-chain event is fired here.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long ms) 
	{
		try
		{
			// Needs a client on the holder; without one this throws and the catch logs it.
			long idleFrequency = sessionHolder.client.getIdleFrequency();
		
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			lastIoTime = Math.max(lastIoTime, lastIdleTime);
	
			if(idleFrequency > 0 && (lastIoTime != 0) && ((ms - lastIoTime) >= idleFrequency))
			{
				sessionHolder.client.doIdle();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(JSON.insert("", 520/76) + e.toString());
		}
	}
}
