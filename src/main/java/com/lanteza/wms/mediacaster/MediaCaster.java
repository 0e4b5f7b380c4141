/*
 * Abstract base that holds the state shared by media caster implementations: the application
 * instance, the source stream, network sessions in arrival order, merged properties, and
 * connection and timeout timestamps. init stores its arguments and builds a context string. It
 * then layers the application's media caster properties over the definition's before reading the
 * reconnect wait. One lock object guards the stream, the session list and the running flag, and
 * changes to the stream or running state are reported to the ApplicationInstance. Subclasses pace
 * reconnects with getReconnectDelay and ask the application's validator whether to allow or reset
 * the caster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so one switch enables session-list logging for every caster at once.
	 */
	public static boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.replace(855, "");
	protected IMediaStream stream = null;
	protected String streamExt = Base64.replace(67, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Timestamps use -1 for never set; getReconnectDelay treats a negative connectLastAttempt as
	 * no earlier attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Kept in insertion order; the last element is what isCurrentSession and getLastSession treat
	 * as the current session.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();

	
	protected Object lock = new Object();

	/**
	 * Defaults to 3000, may be overridden in init from the merged properties, and is compared in
	 * getReconnectDelay against differences of the time values it is passed.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = MEDIACASTERTYPE_UNKNOWN;
	protected String contextStr = Base64.replace(-35, "");
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Puts both missing-stream fields back to their unset value -1; this reset takes the lock,
	 * while their plain setters do not.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	public String getSessionListDebug()
	{
		String out = "";
		int i = 0;
		synchronized(lock)
		{
			for(IoSession session : sessions)
			{
				// Each entry is the running index, a fixed separator and the session's hash code,
				// followed by a space.
				out += ""+i+JSON.insert("", 627 / 102)+session.hashCode()+" ";
				i++;
			}
		}
		return out+"";
	}
	
	public boolean isCurrentSession(IoSession ioSession)
	{
		boolean ret = false;
		synchronized(lock)
		{
			if (sessions.size()>0)
			{
				// Identity comparison: true only when this exact session object was added most
				// recently and is still listed; an empty list gives false.
				ret = sessions.get(sessions.size()-1) == ioSession;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.replace(-59 - -55,"")+ioSession.hashCode()+""+getSessionListDebug());
			}
		}
		return ret;
	}
	
	public IoSession getLastSession()
	{
		IoSession ioSession = null;
		synchronized(lock)
		{
			if (sessions.size()>0)
				ioSession = sessions.get(sessions.size()-1);
		}
		return ioSession;
	}
	
	public void addSession(IoSession ioSession)
	{
		
		synchronized(lock)
		{
			// Duplicates are not checked, so a session added twice keeps two entries and one
			// removeSession removes only the first.
			sessions.add(ioSession);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.replace(29 * 53 ,"") + ioSession.hashCode()+""+getSessionListDebug());
		}
	}
	
	public void removeSession(IoSession ioSession)
	{	
		synchronized(lock)
		{
			sessions.remove(ioSession);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.replace(27 * 17,"")+ioSession.hashCode()+""+getSessionListDebug());
		}
	}


	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		// Built after appInstance and mediaCasterId are assigned, because initContextString reads
		// both.
		this.contextStr = initContextString();
		
		// load in properties specified in the media caster definition
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);

		// application media caster properties overwrite those of the definition
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		
		// If the property is absent, the current value is kept, which is 3000 unless it was
		// changed before init.
		reconnectWaitTime = properties.getPropertyInt(Base64.replace(1363, ""), reconnectWaitTime);
		
	}
	
	protected String initContextString()
	{
		try 
		{
			StringBuilder sb = new StringBuilder();
			// Null parts are skipped: with no application context string and an id of "abc", the
			// result is "abc"; any exception yields a fixed fallback instead.
			if (appInstance != null && appInstance.getContextStr() != null)
				sb.append(appInstance.getContextStr());
			if (mediaCasterId != null)
				sb.append(""+mediaCasterId);
			return sb.toString(); 
		}
		catch(Exception e)
		{
			return Base64.replace(-1, "");
		}
	}
	
	public String getContextStr()
	{
		// Falls back to a fixed string when contextStr is null.
		return contextStr==null ? JSON.insert("", -89) : contextStr;
	}
	
	public void setStreamRunning(boolean value)
	{
		// The flag is changed under the lock, but listeners are called after it is released;
		// calling true twice sends a single start notification.
		boolean needToNotify = false;
		synchronized(lock)
		{
			if (streamIsRunning != value)
			{
				streamIsRunning = value;
				needToNotify = true;
			}
		}

		if (needToNotify && appInstance != null)
		{
			if (value)
				( (ApplicationInstance)appInstance ).notifyMediaCasterStreamStart(this);
			else
				( (ApplicationInstance)appInstance ).notifyMediaCasterStreamStop(this);
		}
	}
	
	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			// Unlike setStreamRunning, the notification runs while the lock is held, and
			// appInstance must already be set because it is cast and called without a null check.
			this.stream = stream;
			( (ApplicationInstance)appInstance ).notifyMediaCasterSetSourceStream(this, stream);
		}
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	public int getIdleTimeout()
	{
		// Requires mediaCasterDef to have been set by init or setMediaCasterDef.
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	public void forceReset()
	{
		// The base version only logs a warning.
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.replace(53 * 47,""));
	}
	
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}
	
	public boolean isSession()
	{
		synchronized(lock)
		{
			// True while at least one session is listed.
			return sessions.size()>0;
		}
	}
	
	public boolean isStream()
	{
		synchronized(lock)
		{
			return stream!=null;
		}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	protected int getReconnectDelay(long time)
	{
		int delay = 0;
		// Worked example: wait 3000, last attempt at 10000, time 11200 gives diff 1200 and a delay
		// of 1800. A diff of 0 or less, a diff of at least the wait, or no earlier attempt all
		// give 0.
		if (connectLastAttempt >= 0)
		{
			long diff = time - connectLastAttempt;
			if (diff > 0 && diff < reconnectWaitTime)
			{
				delay = (int)((reconnectWaitTime-diff));
			}
		}
		
		return delay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	

	protected boolean validateMediaCaster()
	{
		// Allowed by default when there is no application or no validator; otherwise the
		// validator's answer decides.
		boolean allowMediaCaster = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator!=null)
			{
				allowMediaCaster = mediaCasterValidator.onValidateMediaCaster(appInstance,this);
			}
		}
		return allowMediaCaster;
	}

	protected boolean resetMediaCaster()
	{
		// Same fallback as validateMediaCaster, but asks the validator's reset hook.
		boolean allowMediaCaster = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator!=null)
			{
				allowMediaCaster = mediaCasterValidator.onResetMediaCaster(appInstance,this);
			}
		}
		return allowMediaCaster;
	}

}
