/*
 * Idle tick for a net-connection session: it calls the connection's own idle and ping checks
 * instead of firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long ms) 
	{
		try
		{
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(JSON.insert("", 45*35));

			// The idle callback runs only when a handler is set and the idle frequency has elapsed
			// since the last both-idle time. The two ping checks below run on every tick
			// regardless.
			if(netConnection.getIdleHandler() != null)
			{
				long lastWriteTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				if(ms-lastWriteTime >= netConnection.getIdleFrequency())
					netConnection.doIdle();
			}
			
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(JSON.insert("", -61-(-45)) + e.toString());
		}
	}
}
