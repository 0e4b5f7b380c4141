/*
 * Keeps the state of one HTTP streaming session: request details read from an IHTTPRequest, the
 * bound media stream, timeout bookkeeping, stream-domain strings, per-stream file info, redirect
 * settings and VOD transcoder indexes. Most flags are read and written under the shared lock
 * object, while streamNamePartMap and streamDomainStrSet are guarded by their own monitors.
 * Request data enters through extractHTTPRequestInfo and setters, touch and isTimeout track
 * activity, and shutdownLocked or shutdown tear the session down in a fixed order, logging most
 * failures so later steps still run. updateLoggingValues and clearLoggingValues bracket log calls
 * so global log values carry this session's details.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base that implements the common IHTTPStreamerSession bookkeeping; subclasses build on
 * these fields, most of which are protected.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{

	public final static String DATEFORMAT = "";
	/**
	 * Formatter in the GMT time zone and US locale, so getHTTPDate output does not depend on the
	 * server's default zone or language.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.insert("", 49 * 17), SystemUtils.gmtTimeZone, Locale.US); 
	
	/**
	 * Private and changed only through the protected setValidated, always under lock.
	 */
	private boolean validated = false;				
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * While false, isTimeout returns false whatever lastRequest or firstCheck hold.
	 */
	protected boolean timeoutSession = false;						// don't timeout the session
	/**
	 * Same units as the timeNow values given to touch and isTimeout; for a millisecond clock the
	 * default 20000 is 20 seconds.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Recorded on the first isTimeout call and never reset, giving an idle session a starting
	 * point.
	 */
	protected long firstCheck = -1;
	/**
	 * Exposed through getLock so outside code can synchronize on the same monitor as this class.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshots of the stream's media IO counter, one per addIOPerformance variant, so
	 * two callers each get their own differences.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();

	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Guarded by synchronizing on the set itself, not on lock.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Keyed by stream name and accessed only under lock through getFileInfo, putFileInfo and
	 * isFileInfo.
	 */
	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();

	
	/**
	 * Concatenates the vhost name, the application context string and the stream name; appInstance
	 * and its vhost must be non-null. addStreamDomainStrs stores these values, and the lookup
	 * methods compare against them.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}

	/**
	 * Delegates to mediaCasterStreamLock with the current appInstance; shutdown later releases
	 * these locks through unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> lstStreamNames, String defaultVideoTrackSelect, String defaultAudioTrackSelect, String defaultSubtitleTrackSelect)
	{
		mediaCasterStreamLock.lockRepeaterStreams(lstStreamNames, appInstance, defaultVideoTrackSelect, defaultAudioTrackSelect, defaultSubtitleTrackSelect);
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Written under lock so isTimeout, which reads lastRequest under the same lock, sees a
	 * complete value.
	 */
	public void touch(long timeNow)
	{
		synchronized (lock)
		{
			lastRequest = timeNow;			
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Example with timeoutSession true and sessionTimeout 20000: lastRequest 1000 and timeNow
	 * 22000 give 21000 > 20000, a timeout, while timeNow 21000 gives exactly 20000 and no timeout.
	 * With no touch yet, a first check at 5000 makes a check at 25001 time out.
	 */
	public boolean isTimeout(long timeNow)
	{
		// The local shadows the field, so the limit is read as this.sessionTimeout below.
		boolean sessionTimeout = false;
		synchronized (lock)
		{
			// Set even when timeouts are off, so enabling them later still measures from the first
			// check.
			if (firstCheck == -1)
				firstCheck = timeNow;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((timeNow - lastRequest) > this.sessionTimeout)
						sessionTimeout = true;
				}
				else
				{				
					if ((timeNow - firstCheck) > this.sessionTimeout)
						sessionTimeout = true;					
				}
			}
		}

		return sessionTimeout;
	}
	
	public void setActive(boolean flag)
	{
		synchronized (lock)
		{
			this.isActive = flag;			
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return isActive;			
		}
	}
	
	/**
	 * Only a VHostWorkerThread gets the application instance attached; on any other thread this
	 * does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			VHostWorkerThread iomThread = (VHostWorkerThread)thread;
			iomThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Takes the appInstance under lock, then makes the adapter and application calls without
	 * holding it. It marks the session inactive before notifying the adapter and removes it from
	 * the application last; the stream is left untouched.
	 */
	public void shutdownLocked()
	{
		
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);
		
		setActive(false);

		try
		{
			// A failing adapter is logged and swallowed, so the session is still removed from the
			// application below.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("", 91 + 19));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace(23 * 25, ""));
			}
		}
	}
	
	/**
	 * Snapshots stream and appInstance under lock, then releases repeater locks, shuts the
	 * transcoder down for the stream, logs the stop once, clears and closes the stream, removes it
	 * from the application's stream map and drops the stream's back-reference, each step guarded
	 * so one failure does not stop the rest.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;

		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		MediaStreamMap streams = null;
		TranscoderVODSession transcoderVODSession = null;
		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			// The transcoder session is fetched only when appInstance is non-null, so without an
			// application the transcoder step below is skipped.
			transcoderVODSession = this.getTranscoderVODSession();
			setThreadContext(appInstance);
		}

		try
		{
			// Runs first so repeater locks are released even when the session has no stream.
			this.unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("", 25 * 63));
		}

		if (stream != null && transcoderVODSession != null)
		{
			try
			{
				transcoderVODSession.shutdown(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("", 1630 / 238));
			}
		}
		
		
		try
		{
			if (stream != null)
			{
				// The flag is cleared after logging, so a second shutdown call does not log again.
				if (isPlayLogged())
				{								
					// updateLoggingValues parses the session id as an int; a non-numeric id throws
					// here, the catch below logs it, and the info line is skipped.
					updateLoggingValues();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.replace(358 / 78, ""), "", 200, stream.getName());
					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace(186 / 33, ""));
		}
		
		// Cleared under lock before close, so code reading the field after this point does not get
		// the stream being closed.
		synchronized (lock)
		{
			this.stream = null;
		}
		
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace(-56 - -1, ""));
			}
		}
		
		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					// Global log values are set around removeStream so logging during removal
					// carries this session's details, then cleared.
					updateLoggingValues();
					streams.removeStream(stream.getSrc());
					clearLoggingValues();			
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace(97 + 64, ""));
				}
			}
			
			// Outside any try block; it runs whenever a stream was bound, even after failures
			// above.
			stream.setHTTPStreamerSession(null);
		}				
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession;			
		}
	}
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;			
		}
	}

	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout;			
		}
	}
	
	public void setSessionTimeout(int timeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = timeout;			
		}
	}

	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;			
		}
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;			
		}
	}

	/**
	 * Atomic test-and-set under lock: the first caller gets false and sets the flag, and every
	 * later caller gets true until setPlayLogged(false).
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean hasPlayLogged = false;
		synchronized (lock)
		{
			hasPlayLogged = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
		}
		return hasPlayLogged;
	}
	
	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;			
		}
	}

	public void setPlayLogged(boolean playLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = playLogged;			
		}
	}

	/**
	 * Reads the stream's current media counter through clone, passes it and the previous baseline
	 * to perf.addDifference, then keeps it as the next baseline; with no stream, perf is left
	 * alone.
	 */
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter perfLast = stream.getMediaIOPerformance().clone();
			perf.addDifference(perfLast, totalIOPerformanceLast);
			totalIOPerformanceLast = perfLast;
		}
	}
	
	/**
	 * Same steps as addIOPerformance but with its own baseline, totalIOPerformance2Last, so the
	 * two callers do not disturb each other.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter perfLast = stream.getMediaIOPerformance().clone();
			perf.addDifference(perfLast, totalIOPerformance2Last);
			totalIOPerformance2Last = perfLast;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public int getSessionType()
	{
		return sessionType;
	}
	
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}
	
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Publishes session details as global log values: session id, client address, application and
	 * instance names, vhost name, URI variants, stream name, query, referrer, user agent, server
	 * address and port, file info, byte counts, elapsed time and stream position. The session id
	 * must parse as an int, and appInstance and the vhost must be non-null, or this throws.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 40 - 7), Integer.valueOf(Integer.parseInt(getSessionId())));   
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -62 - 6), getIpAddress());							
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 59 + 98), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 15 * 7), appInstance.getApplication().getName());	
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(1193 / 244, ""), appInstance.getName());						
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 55 * 25), getVHost().getName());						
		
		String uri = getUri();
		String query_string = getQueryStr();
		// The query is appended only when non-null and non-empty; otherwise uri stays as getUri
		// returned it.
		if (query_string != null && query_string.length() > 0)
			uri = uri + "" + query_string;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.replace(-45 - 8, ""));
		
		// Server address prefix built from serverIp and serverPort as set by
		// extractHTTPRequestInfo or the setters.
		String addr = Base64.replace(58 - 16, "") + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 1475 / 226), addr + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 481 / 75), addr + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 28 - 17), addr + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 59 * 29), addr + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(19 * 15, ""), streamName);
		// A null query removes three global values instead of setting them; an empty but non-null
		// query is still stored.
		if (query_string != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(932 / 141, ""), query_string);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(51 + 81, ""), query_string);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(7 * 9, ""), query_string);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(308 / 70, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 576 / 168));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(53 + 118, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.replace(31 * 31, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(116 + 59, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 55 * 33), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(49 + 74, ""), serverPort);							

		// Looked up by the current streamName; with no entry, the four file values are not set.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(-29 - -18, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 690 / 143), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 933 / 156), Long.valueOf(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 996 / 143), Double.valueOf(fileInfo.getFileLength()));				
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 59 * 15), Long.valueOf(ioPerformanceCounter.getMessagesOutBytes()));						
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 5 * 21), Long.valueOf(ioPerformanceCounter.getMessagesInBytes()));						
		// Elapsed time divided by 1000, so 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 84 - 49), Double.valueOf(elapsedTime.getTime()/1000D) );						
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 787 / 142), Long.valueOf(streamPosition));	
	}

	/**
	 * Removes 25 global log values; callers pair it with updateLoggingValues as shutdown does.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(33 * 35, ""));   
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", -48 - -16));							
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(104 + 86, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(39 * 17, ""));	
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 37 * 33));						
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(846 / 194, ""));						
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 35 + 83));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(122 + 98, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 26 + 62));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(495 / 126, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 43 - 9));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 7 * 13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(53 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 962 / 208));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 1266 / 211));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", -44 - 59));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 57 + 122));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(848 / 130, ""));							
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", -66 - 5));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 809 / 145));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-15 - 39, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(834 / 216, ""));				
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 37 * 49));						
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(49 * 61, ""));						
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 61 - 56));						
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * acceptSession is written and read without lock by these four methods.
	 */
	public void rejectSession()
	{
		acceptSession = false;		
	}
	
	public void acceptSession()
	{
		acceptSession = true;		
	}

	public boolean isAcceptSession()
	{
		return acceptSession;		
	}
	
	public void setAcceptSession(boolean flag)
	{
		acceptSession = flag;		
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies request details into the session: referrer from one header or, when absent, a second
	 * one; host and port, with the port defaulting to req.getServerPort; the decoded URI split
	 * into path and query; user agent, cookie and remote address; and finally every request
	 * header.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String referer = req.getHeader(Base64.replace(33 * 5, ""));
		if (referer == null)
			referer = req.getHeader(Base64.replace(900 / 169, ""));
		setReferrer(referer);
		
		String host = req.getHeader(Base64.replace(45 * 45, ""));
		int port = req.getServerPort();
		
		if (host != null)
		{
			int pos = host.indexOf("");
			if (pos >= 0)
			{
				try
				{
					// A port that fails to parse is ignored, keeping req.getServerPort.
					port = Integer.parseInt(host.substring(pos+1));
				}
				catch (Exception e)
				{
				}
				
				host = host.substring(0,pos);
			}			
		}
		
		setServerIp(host);
		setServerPort(port);

		String uri = req.getHeader(Base64.replace(17 - -15, ""));
		String query_string = null;
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);
			int pos1 = uri.indexOf("");
			// Splits only when the separator index is above 0, so a match at index 0 leaves uri
			// whole and the query null.
			if (pos1 > 0)
			{
				query_string = uri.substring(pos1+1);
				uri = uri.substring(0,pos1);						
			}
		}

		setUri(uri);
		setQueryStr(query_string);
		setUserAgent(req.getHeader(Base64.replace(23 * 31, "")));
		setCookieStr(req.getHeader(JSON.insert("", 7 * 21)));
		setIpAddress(req.getRemoteAddr());

		// Merges into existing entries; a header seen in an earlier call stays unless this request
		// has the same key.
		httpHeaders.putAll(req.getHeaderMap());
	}

	/**
	 * Iterates under lock so setUserHTTPHeader cannot change the map during the loop; with an
	 * empty map the response is untouched.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResp)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Set<String> keys = userHTTPHeaders.keySet();
				for(String key : keys)
				{
					String value = userHTTPHeaders.get(key);
					httpResp.setHeader(key, value);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}
	
	/**
	 * Returns a copy taken under lock; changes to it do not reach the session.
	 */
	public Map<String,String> getUserHTTPHeaders()
	{
		Map<String,String> map = new HashMap<String,String>();
		synchronized (lock)
		{
			map.putAll(userHTTPHeaders);
		}
		return map;
	}
	
	/**
	 * Returns a copy, so callers cannot alter the stored request headers.
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(httpHeaders);
		return map;
	}

	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}
	
	/**
	 * Lowercases the key, unlike getHTTPHeader; a missing or non-numeric value gives 0, so "42"
	 * yields 42 and "abc" yields 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		int value = 0;
		try
		{
			String request = httpHeaders.get(key.toLowerCase());
			if (request != null)
				value = Integer.parseInt(request);
		}
		catch (Exception e)
		{
		}
		return value;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(httpHeaders.keySet());
		return result;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		
		synchronized (streamNamePartMap)
		{
			streamNameParts = streamNamePartMap.get(streamName);
		}
		return streamNameParts;
	}

	public boolean containsStreamNameParts(String streamName)
	{
		boolean contains = false;
		
		synchronized (streamNamePartMap)
		{
			contains = streamNamePartMap.containsKey(streamName);
		}
		
		return contains;
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * Returns null when no file info was stored for the name.
	 */
	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		HTTPStreamerFileInfo fileInfo = null;
		synchronized (lock)
		{
			fileInfo = fileInfoMap.get(streamName);
		}
		return fileInfo;
	}
	
	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}
	
	public boolean isFileInfo(String streamName)
	{
		boolean isFileInfo = false;
		synchronized (lock)
		{
			isFileInfo = fileInfoMap.containsKey(streamName);
		}
		return isFileInfo;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same lookup as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		boolean contains = false;
		synchronized (streamDomainStrSet)
		{
			contains = streamDomainStrSet.contains(streamDomainStr);
		}
		return contains;
	}
	
	/**
	 * Copies the set under its monitor, then joins entries outside it; entries come in HashSet
	 * order, which is unspecified, and an empty set yields "".
	 */
	public String validStreamDomainToString()
	{
		List<String> domainStrList = new ArrayList<String>();
		
		synchronized (streamDomainStrSet)
		{
			domainStrList.addAll(streamDomainStrSet);
		}
		
		String result = "";
		
		for(String domainStr : domainStrList)
		{
			if (result.length() > 0)
				result += "";
			result += domainStr;
		}
		
		return result;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		boolean contains = false;
		synchronized (streamDomainStrSet)
		{
			contains = streamDomainStrSet.contains(streamDomainStr);
		}
		return contains;
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);			
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> lstDomainStrs = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			lstDomainStrs.addAll(streamDomainStrSet);
		}
		return lstDomainStrs;
	}

	/**
	 * Builds each domain string from the current appInstance while holding the set's monitor;
	 * duplicate names collapse into one entry.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized (streamDomainStrSet)
		{
			for(String streamName : streamNames)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}		
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}		
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
		
	private DvrSessionInfo dvrSessionInfo;
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}
	
	protected long playStart = 0;
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	protected long playDuration = -1;
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	
	protected boolean redirectSession = false;
	/**
	 * Used by doSessionRedirect unless redirectSession(url, code) or the setter changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}	

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}	

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Leaves redirectSessionCode unchanged, so the default or a previously set code applies.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix; used for the date
	 * header in doSessionRedirect.
	 */
	public String getHTTPDate()
	{
		Date now = new Date();
		String time = fastDateFormat.format(now) + Base64.replace(-61 - 14, "");
		return time;
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}
	
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Uses the stored URL, content type and code; both overloads write the stored body.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		doSessionRedirect(httpResp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	/**
	 * Skips the location and content-type headers when their values are null, adds user headers
	 * and the date, sets the code, then writes the body if present. Any exception is logged with
	 * its text and not rethrown, so callers cannot tell a failed redirect from a good one.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp, String redirectSessionURL, String redirectSessionContentType, int redirectSessionCode)
	{
		try
		{
			if (redirectSessionURL != null)
				httpResp.setHeader(Base64.replace(15 * 15, ""), redirectSessionURL);

			if (redirectSessionContentType != null)
				httpResp.setHeader(Base64.replace(47 * 23, ""), redirectSessionContentType);
			
			addUserHTTPHeaders(httpResp);		
			httpResp.setHeader(JSON.insert("", 41 * 39), getHTTPDate());
			
			httpResp.setResponseCode(redirectSessionCode);
			
			if (redirectSessionBody != null)
			{
				httpResp.getOutputStream().write(redirectSessionBody);
			}		
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace(3 - 40, "")+e.toString());
		}
	}
		

	protected boolean isHTTPOrigin = false;

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}


	/**
	 * shutdown reads this field to stop transcoding for the bound stream.
	 */
	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String,IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String,IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;

	/**
	 * Starts true, so getAndClearNotifyCreate returns true once across all threads and false after
	 * that.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}
	
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}	
	
	protected String vodTranscodeNGRP = null;
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}
	
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	/**
	 * Returns the live map as a raw type.
	 */
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	/**
	 * Does nothing in this class.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String sourceName)
	{
	}

	/**
	 * Returns null when there is no transcoder session or no entry for the identifier. The lookup
	 * synchronizes on the transcoder session's lock, not on this session's lock.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationIdentifier)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return null;
		
		IHTTPStreamerTranscoderVODDestinationIndex destinationIndex = null;
		synchronized(transcoderVODSession.getLock())
		{
			destinationIndex = transcoderVODIndexDestinationsMap.get(destinationIdentifier);
		}
		return destinationIndex;
	}

	
}
