/*
 * Idle check for a SIP session that takes its timeout from the RTP session named by the session
 * info's RTSP session id, cached after the first successful lookup. A positive cached timeout
 * replaces the virtual host's RTP idle frequency. When it has elapsed since the later of the last
 * I/O and the last idle event, the handler raises the idle count and fires a session-idle event
 * down the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1L;
	/**
	 * Starts at -1 (unresolved). Any value of zero or more stops further lookups, but only values
	 * above zero override the host default.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long ms) 
	{
		try
		{
			if(sessionHolder.vhost == null)
				return;
			
			// The lookup repeats on every tick until the session info, the id and the RTP session
			// are all present.
			if(sessionIdleTimeout < 0)
			{
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(JSON.insert("", 49*15));
				if(rtmpSessionInfo != null)
				{
					String sessionId = rtmpSessionInfo.getRTSPSessionId();
					if(sessionId != null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionId);
						if(rtpSession != null)
						{
							int idleTimeout = rtpSession.getIdleFrequency();
							if(idleTimeout >= 0)
								sessionIdleTimeout = (long)idleTimeout;
						}
					}
				}
			}
				
			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// For example, with a host default of 60000 and a cached 15000, the event fires 15000
			// after the last activity.
			if(sessionIdleTimeout > 0)
				idleFrequency = sessionIdleTimeout;
		
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			lastIoTime = Math.max(lastIoTime, lastIdleTime);
	
			if(idleFrequency > 0 && (lastIoTime != 0) && ((ms - lastIoTime) >= idleFrequency))
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.replace(6+121, "") + e.toString());
		}
	}
}
