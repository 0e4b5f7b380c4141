/*
 * Idle check for an HTTP streaming session whose timeout comes from the streamer adapter held by
 * the session-info attribute. It returns quietly when the host, session, session info or adapter
 * is missing. Otherwise it raises the idle count and fires a session-idle event through the filter
 * chain once the adapter's idle frequency has elapsed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long ms) 
	{
		try
		{
			if(sessionHolder.vhost == null || sessionHolder.session == null)
				return;
			
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.replace(40-31, ""));
			if(rtmpSessionInfo == null)
				return;

			IHTTPStreamerAdapter appAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
			if(appAdapter == null)
				return;

			long idleFrequency = appAdapter.getIdleFrequency();
		
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastWriteTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			lastIoTime = Math.max(lastIoTime, lastWriteTime);
			long lastReadTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
	
			// Elapsed time is measured from the last both-idle time, while lastIoTime only
			// requires that some activity was recorded. For example, frequency 3000, last idle
			// 20000 and ms 23000 gives 3000 >= 3000, so the event fires.
			if(idleFrequency > 0 && (lastIoTime != 0) && ((ms - lastReadTime) >= idleFrequency))
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			// Any exception is logged here and does not propagate to the caller.
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.replace(-5-63, "") + e.toString());
		}
	}
}
