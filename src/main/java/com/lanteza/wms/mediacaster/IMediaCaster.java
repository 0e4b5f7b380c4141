/*
 * Defines the contract for a media caster. An implementation is set up through init with its
 * stream item, definition, application instance, id and stream extension. It then holds a source
 * stream and network sessions, registers players, and reports connection and stream-timeout
 * bookkeeping to whatever monitors it. The integer constants are the codes returned by
 * getStreamTimeoutReason and getMediaCasterType.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	
	/**
	 * Distinct codes a stream-timeout check can record and getStreamTimeoutReason can return;
	 * MediaCaster starts its reason field at 0, the UNKNOWN code.
	 */
	public static final int STREAMTIMEOUTREASON_UNKNOWN = 0;
	public static final int STREAMTIMEOUTREASON_NOTIMEOUT = 1;
	public static final int STREAMTIMEOUTREASON_NOSESSION = 2;
	public static final int STREAMTIMEOUTREASON_NOURL = 3;
	public static final int STREAMTIMEOUTREASON_NOSTREAM = 4;
	public static final int STREAMTIMEOUTREASON_RECONNECTRUNNING = 5;	
	public static final int STREAMTIMEOUTREASON_NORTSPSESSION = 6;	
	public static final int STREAMTIMEOUTREASON_GOOD = 100;
	public static final int STREAMTIMEOUTREASON_MISSING = 101;
	

	/**
	 * Codes returned by getMediaCasterType; MediaCaster starts at MEDIACASTERTYPE_UNKNOWN until
	 * setMediaCasterType changes it.
	 */
	public static final int MEDIACASTERTYPE_UNKNOWN = 0;
	public static final int MEDIACASTERTYPE_LIVEREPEATER = 1;
	public static final int MEDIACASTERTYPE_SHOUTCAST = 2;
	public static final int MEDIACASTERTYPE_RTPLIVE = 3;


	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public String getMediaCasterId();
	public void setMediaCasterId(String mediaCasterId);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);
	public void shutdown(boolean removeFromMediaCaster);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public int getIdleTimeout();
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();

	
	/**
	 * MediaCaster's default implementation returns false, so a caster without an override never
	 * reports watchdog work.
	 */
	public boolean doWatchdog();

	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	
	public long getStreamMissingTime();

	public long getStreamLastSeq();
	
	public int getStreamTimeoutReason();
	public long getStreamTimeoutLastTime();
	public long getStreamTimeoutLastReset();
	
	public boolean isSession();
	public boolean isStream();

	public long getConnectLastAttempt();
	public long getConnectLastSuccess();
	public long getConnectLastForceReset();
	public boolean isStreamIsRunning();

	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
	
	/**
	 * MediaCaster guards its stream, session list and running flag with this monitor, so a caller
	 * holding it can make several calls on one caster as one step.
	 */
	public Object getLock();

	/**
	 * In MediaCaster the application is notified only when the value actually changes.
	 */
	public void setStreamRunning(boolean b);
}
