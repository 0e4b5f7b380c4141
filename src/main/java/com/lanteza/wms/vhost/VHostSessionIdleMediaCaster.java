/*
 * Idle check for a media-caster session. The caster stored as a session attribute supplies the
 * idle timeout. Once that long has passed since the later of the last I/O and the last idle event,
 * the session's idle count is raised and a session-idle event is fired.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long ms) 
	{
		try
		{
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(JSON.insert("", 1397/231));
			// If the attribute is absent the caster is null and this call throws; the catch below
			// logs it and the tick does nothing else.
			long idleFrequency = mediaCaster.getIdleTimeout();
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// Using the later of the two times means each fired idle event restarts the countdown,
			// so events repeat once per timeout rather than on every tick.
			lastIoTime = Math.max(lastIoTime, lastIdleTime);
			if(idleFrequency > 0 && (lastIoTime != 0) && ((ms - lastIoTime) >= idleFrequency))
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.insert("", 33+68) + e.toString());
		}
	}
}
