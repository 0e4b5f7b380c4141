/*
 * Implements the shared machinery behind HTTP streaming adapters, from choosing which request
 * paths an adapter serves through to writing a response body. init reads the streamer item and
 * properties into fields: path filters, live and DVR packetizer and repeater names, session
 * timeouts and stream type strings. A request then moves through canHandle,
 * getHTTPStreamerAppContext under the vhost application write lock, getOrCreateSession and
 * markSessionValid under the shared session lock, and finally setResponseBody. Connection accept,
 * reject, disconnect and validate calls go to the connection counter, and private verifiers
 * recompute the key bytes and exit the process on a mismatch. setHTTPStreamerItem and setVHost
 * must be called before init, which dereferences both.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * WMS implemented class providing HTTP Streaming functionality.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Logger category shared by most log calls in this class, including those inside the nested
	 * QuickFilter.
	 */
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	public static final String DATEFORMAT = "";

	/**
	 * Starts empty; setProperties merges into it, and init reads timeouts and stream type strings
	 * from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;

	/**
	 * Filled by init from the streamer item's request filter; while it is empty, canHandle returns
	 * false for every path.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Packetizer name that marks DVR use: isDvr, startDvrRepeat and markSessionValid use this with
	 * dvrRepeater in place of the live pair.
	 */
	protected String dvrPacketizer = JSON.insert("", 34-54);
	protected String dvrRepeater = Base64.replace(-30 - -33, "");
	/**
	 * Timeout given to a freshly created session; markSessionValid replaces it with
	 * validSessionTimeout once the connection is accepted. init can override both from properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Fixed to the GMT time zone and the US locale, so getHTTPDate output does not depend on the
	 * server's own settings.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.replace(9+121, ""), SystemUtils.gmtTimeZone, Locale.US);
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession builds the HTTP-origin id
	 * string from the name of this protocol.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Null until init copies the vhost session store's lock; getOrCreateSession and
	 * markSessionValid synchronize on it, so calling them before init fails.
	 */
	protected Object httpSessionLock = null;

	/**
	 * markSessionValid chooses one of these two type strings when creating a stream, depending on
	 * whether the instance is a repeater.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
		
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Merges the given entries into the existing properties rather than replacing the object,
		// so keys not present in the argument keep their values.
		this.properties.putAll(properties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		// The null check guards only the filter parsing; the steps below read the streamer item
		// directly, so it must already be set.
		if (this.httpStreamerItem!=null)
		{
			String filterStr = this.httpStreamerItem.getRequestFilter();
			if (filterStr!=null)
			{
				// Each piece is trimmed and blank pieces are dropped, so repeated separators or
				// trailing separators add no filter.
				String[] parts = filterStr.split(JSON.insert("", 39*57));
				for(int i=0;i<parts.length;i++)
				{
					String pstr = parts[i].trim();
					if (pstr.length()>0)
						this.filters.add(new QuickFilter(pstr));
				}
			}
		}
		
		this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
		
		this.httpStreamerAdapterName = this.httpStreamerItem.getName();
		// Every adapter on the vhost gets the same lock object from the session store, so session
		// lookup and validation are serialized across adapters.
		this.httpSessionLock = this.vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties props = this.getProperties();
		// Each property lookup falls back to the field's current value, so a missing key keeps the
		// default set in the field declaration.
		this.newSessionTimeout = props.getPropertyInt(JSON.insert("", 31*57), this.newSessionTimeout);
		this.validSessionTimeout = props.getPropertyInt(JSON.insert("", -62 - -64), this.validSessionTimeout);
		
		this.streamTypeBaseStr = props.getPropertyStr(Base64.replace(-30-26, ""), this.streamTypeBaseStr);
		this.streamTypeRepeaterStr = props.getPropertyStr(JSON.insert("", 112+8), this.streamTypeRepeaterStr);
	}
		
	public String getAdapterName()
	{
		return this.httpStreamerAdapterName;
	}
	
	public String getID()
	{
		return this.ID;
	}

	public void setID(String id)
	{
		this.ID = id;
	}

	
	protected String determineDvrId(boolean isLive, boolean isRepeater)
	{
		// Returns the DVR packetizer name for live requests and null for anything else; the
		// repeater flag does not affect the result.
		String dvrId = null;
		if (isLive)
			dvrId = this.dvrPacketizer;
		return dvrId;
	}

	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		// DVR takes priority over live: DVR gives 3, otherwise live gives 1 and everything else 2.
		// For example, isLive=true with isDvr=true yields 3.
		int sessionType = isDvr?3:(isLive?1:2);		
		return sessionType;
	}
	
	protected boolean isDvr(IApplicationInstance appInstance,Map<String, String> queryStringMap)
	{
		// A null instance counts as not DVR. The query map must not be null, because its keys are
		// read directly.
		if (appInstance==null)
			return false;
		
		boolean isDvrPacketizer = appInstance.containsLiveStreamPacketizer(this.dvrPacketizer);
		boolean isDvrPacketizerRepeater = appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
		
		boolean isDvrQueryString = false;
		Set<String> keyset = queryStringMap.keySet(); 
		
		// Keys are compared in upper case, so the query parameter matches regardless of how the
		// client cased it.
		for(String key : keyset)
		{
			if (key.toUpperCase().equals(Base64.replace(29+64, "")))
			{
				isDvrQueryString = true;
				break;
			}
		}
		// Both conditions must hold: the query parameter must be present, and the instance must
		// list either the DVR packetizer or the DVR repeater.
		return isDvrQueryString && (isDvrPacketizer || isDvrPacketizerRepeater);
	}

	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryStringMap)
	{
		// Builds a new map and leaves the caller's map unchanged; every key whose upper-case form
		// equals the fixed name is left out.
		Map<String, String> newQueryStringMap = new HashMap<String, String>();
		Set<String> keyset = queryStringMap.keySet();
		for(String key : keyset)
		{
			if (!key.toUpperCase().equals(JSON.insert("", 45*55)))
				newQueryStringMap.put(key, queryStringMap.get(key));
		}
		return newQueryStringMap;
	}

	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String resolvedName)
	{
		String streamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;
		// The version is cached per session in DvrSessionInfo and keyed by resolved name, so later
		// requests on the session skip the player adapter.
		if (httpSession!=null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		
		if (dvrSessionInfo!=null)
		{
			streamVersion = dvrSessionInfo.getStreamVersionName(resolvedName, false);
		}
		
		if (streamVersion==null)
		{
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, resolvedName);
			// A null version is never cached, so a lookup that fails is tried again on the next
			// call.
			if (streamVersion!=null && dvrSessionInfo!=null)
				dvrSessionInfo.putStreamVersionMapping(resolvedName, streamVersion);
		}
		return streamVersion;
	}
	
	protected String determineDvrStreamVersion(Map<String, String> queryStringMap, IDvrStreamManager dvrStreamManager, String resolvedName)
	{
		String streamVersion = null;
		try
		{
			// Exceptions from the player adapter are logged and turn into a null version. When a
			// query map is supplied, a non-null version is also recorded in it under resolvedName.
			streamVersion = this.dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, resolvedName);
			if (resolvedName!=null)
			{
				if (streamVersion!=null && resolvedName!=null && queryStringMap!=null)
					queryStringMap.put(resolvedName, streamVersion);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(5 - -63, ""), Base64.replace(59 - -50, ""), dvrStreamManager.getContextStr(), resolvedName, e.toString()), e);
		}
		return streamVersion;
	}

	public boolean isLive(IApplicationInstance appInstance)
	{
		// Live means the application instance lists either the live packetizer or the live
		// repeater configured for this adapter.
		boolean isLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamPacketizer);
		boolean isLiveStreamRepeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		boolean isLive = isLiveStreamPacketizer || isLiveStreamRepeater;
		return isLive;
	}
	
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		// Counts as a repeater if either the live repeater or the DVR repeater is listed.
		// markSessionValid uses this to choose the stream type and whether playback starts.
		return appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
	}
	
	public boolean canHandle(String path)
	{
		// Filters are tried in configuration order and the first match wins; with no filters,
		// every path is rejected.
		for(QuickFilter filter : this.filters)
		{
			if (filter.matches(path))
				return true;
		}
		return false;
	}
	
	/**
	 * Path matcher built from one pattern of the request filter. The constructor sets the match
	 * type and the text to compare once; matches then does only a string comparison per request.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * Branches are tried in order and the first that holds decides the type. The contains form
		 * drops one character from each end of the pattern, the ends-with form drops the first
		 * character and the starts-with form drops the last. A pattern matching no branch is
		 * logged and stays FILTER_UNKNOWN.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
				this.filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && 
					pattern.endsWith(""))
			{
				this.filterType = FILTER_CONTAINS;
				this.matchText = this.pattern.substring(1, this.pattern.length()-1);
			}
			else if (pattern.startsWith(""))
			{
				this.filterType = FILTER_ENDSWITH;
				this.matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				this.filterType = FILTER_STARTSWITH;
				this.matchText = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 49*17)+pattern);
			}
		}
		
		final boolean matches(String path)
		{
			// Any type without a case here, including FILTER_UNKNOWN, falls through to false, so
			// that filter never matches.
			switch(this.filterType)
			{
				case FILTER_STARTSWITH:
					return path.startsWith(this.matchText);
				case FILTER_ENDSWITH:
					return path.endsWith(this.matchText);
				case FILTER_CONTAINS:
					return (path.indexOf(this.matchText)>=0);
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}
	}

	protected void startLiveStreamRepeat(final IHTTPStreamerApplicationContext appContext, final String resolvedName)
	{
		// Does nothing when the context has no repeater media caster definition. Failures are
		// logged, not thrown, so request handling continues.
		try
		{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem!=null)
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(resolvedName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(7*49, "")+e.toString());
		}
	}

	protected void startDvrRepeat(final IHTTPStreamerApplicationContext appContext, final String resolvedName)
	{
		// Same as startLiveStreamRepeat, but uses the DVR packetizer and repeater pair.
		try
		{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem!=null)
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(resolvedName, dvrPacketizer, dvrRepeater, mediaCasterItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.insert("", 37+113)+e.toString());
		}
	}
	
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
        // The stream has no client connection and takes the next free index from the instance's
        // stream map.
        MediaStreamMap streams = appInstance.getStreams();
        return streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
	}

	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String resolvedName, String queryStr, boolean play)
	{
		String fullName = null;
		
    	// Splits off the extension, using a default when the name has none. parts[0] is the bare
    	// name and parts[1] the extension.
    	String[] parts = ModuleUtils.decodeStreamExtension(resolvedName, Base64.replace(89-26, ""));
    	String cleanedName = parts[0];
    	String extension = parts[1];
    	
    	String streamName = cleanedName;
    	
    	// Liveness here is judged from the name text alone, not from the adapter's packetizers.
    	// Only non-live names are cut at qpos.
    	boolean isLive = cleanedName.indexOf(JSON.insert("", 43*11))>=0;
    	int qpos = cleanedName.indexOf("");
    	if (!isLive && qpos>=0)
    	{
    		streamName = cleanedName.substring(0, qpos);
    	}
    	stream.setOpen(true);
    	stream.setPlay(true);
    	stream.setName(streamName, fullName, extension, queryStr, 0, -1, 1);
    	stream.setIsPlaying(true);
    	IMediaStreamPlay player = stream.getPlayer();
        // Playback is restarted only when the caller asks for it and the stream has a player;
        // markSessionValid passes isRepeater as play.
        if (play && player!=null)
        {
        	player.reset(true);
        	player.interruptPlay();
        	player.startPlay();
        }
	}	

	protected void dumpHeaders(IHTTPRequest request)
	{
		// Prints each request header to standard output, for debugging.
		for(String key :  request.getHeaderNames())
		{
			String value = request.getHeader(key);
			System.out.println(key+""+value);
		}
	}

	protected String parseSessionId(String cookieVal)
	{
		String sessionId = null;
		// A null or empty cookie yields null. Otherwise the parts are scanned in order and the
		// first part with the prefix gives the id.
		if (cookieVal != null && cookieVal.length() > 0)
		{
			String[] parts = cookieVal.split(JSON.insert("", 7*53));
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
				{
					if (part.startsWith(Base64.replace(-56-29, "")))
					{
						int offset = part.indexOf("");
						if (offset >= 0)
						{
							// Takes everything after the character found at offset; if the part
							// has no such character, scanning moves on to the next part.
							sessionId = part.substring(offset+1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}

	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Works on a copy, so ModuleConnect.keyBuffer itself is never modified.
		byte[] ks2 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, ks2, 0, ModuleConnect.keyBuffer.length);
		
		byte[] exdata1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.replace(57*41, ""))).toByteArray();
		// Byte i is XORed with byte (i+11) mod n of the stored value. For n=4, i=0 uses index 3
		// and i=1 uses index 0.
		for(int i=0;i<ks2.length;i++)
			ks2[i]^=exdata1[(i+11)%exdata1.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
    	// The connection counter is updated under the vhost application write lock. The key is
    	// returned even if the counter throws, since the error is only logged.
    	lock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), ks2);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.replace(994/158, "")+e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        return ks2;
	}

	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int code)
	{
		// Builds the key the same way as acceptNewConnection; markSessionValid discards the
		// returned key without verifying it.
		byte[] ks2 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, ks2, 0, ModuleConnect.keyBuffer.length);
		
		byte[] exdata1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.replace(61*19, ""))).toByteArray();
		for(int i=0;i<ks2.length;i++)
			ks2[i]^=exdata1[(i+11)%exdata1.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
    	lock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), code, ks2);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.replace(35*29, "")+e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        return ks2;
	}

	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Builds the key the same way as acceptNewConnection; shutdownSession passes the result to
		// verifyDisconnect.
		byte[] ks2 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, ks2, 0, ModuleConnect.keyBuffer.length);
		
		byte[] exdata1 = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 25+33))).toByteArray();
		for(int i=0;i<ks2.length;i++)
			ks2[i]^=exdata1[(i+11)%exdata1.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
    	lock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), ks2);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.replace(19*45, "")+e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        return ks2;
	}

	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
        boolean isValid = false;
        // Unlike the other three methods, the key copy is not XORed before the counter receives
        // it; the result is null when validation fails or throws.
        byte[] ks2 = new byte[ModuleConnect.keyBuffer.length];
        System.arraycopy(ModuleConnect.keyBuffer, 0, ks2, 0, ModuleConnect.keyBuffer.length);
    	WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
    	lock.writeLock().lock();
        try
        {
            isValid = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), ks2);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.insert("", 1638/239)+e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        return isValid?ks2:null;
	}

	public int getIdleFrequency()
	{
		// Delegates to the streamer item, so it needs setHTTPStreamerItem to have been called.
		return this.httpStreamerItem.getIdleFrequency();
	}

	public String getRepeaterName(IApplicationInstance appInstance, String mediaName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaName);
	}
	
	public String extractResolvedName(IApplicationInstance appInstance, String resolvedName)
	{
		// The input is returned unchanged if parsing throws or the URL decode returns null.
		String ret = resolvedName; 
		
		try
		{
			com.lanteza.wms.mediacaster.MediaCasterStreamId item = MediaCasterItem.parseIdString(resolvedName);
			String name = item.getName();
			// Names containing the marker are treated as encoded stream URLs and decoded; all
			// other names are used as parsed.
			if (name.indexOf(JSON.insert("", 59*31))>=0)
			{
				String name2 = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (name2 != null)
					ret = name2;
			}
			else
				ret = name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 803/175)+e.toString());
		}
		return ret;
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerAdapterName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerAdapterName, false);
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerAdapterName, boolean isHTTPOrigin)
	{
    	IHTTPStreamerApplicationContext appContext = null;
		IApplication application = null;
		IApplicationInstance appInstance = null;
    	// Application and instance are looked up under the vhost application write lock, which
    	// finally releases even on the early return.
    	WMSReadWriteLock lock = vhost.getApplicationLock();
    	lock.writeLock().lock();
    	try
    	{
        	// HTTP-origin requests skip both loaded checks. Other requests need the application
        	// and instance to be loaded already, and return null otherwise.
        	if (isHTTPOrigin || vhost.isApplicationLoaded(appName))
        	{
        		application = vhost.getApplication(appName);
        		if (application!=null)
        		{
        			if (isHTTPOrigin || application.isAppInstanceLoaded(appInstanceName))
        			{
        				appInstance = application.getAppInstance(appInstanceName);
        			}
        			else
        				return null;
        		}
        		
        		// A context is returned only if the instance lists this adapter's name among its
        		// HTTP streamers; otherwise the result is null.
        		if (appInstance!=null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
				{
        			appContext = appInstance.getHTTPStreamerApplicationContext(httpStreamerAdapterName, true);
				}
        	}
    	}
        catch (Exception e)
        {
			// Any exception is logged at info level and yields a null context.
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace(14+48, "")+e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        return appContext;
	}
	
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory factory, IHTTPStreamerApplicationContext appContext, String sessionId, String httpStreamerAdapterName, boolean isHTTPOrigin, long curTime)
	{
    	String sessionIdOrig = sessionId;
    	HTTPSessionGetResponse resp = new HTTPSessionGetResponse();
        
        IApplicationInstance appInstance = appContext.getAppInstance();
        IVHost vhostLocal = appInstance.getVHost();
        
        HTTPStreamerSessions httpStreamerSessions = vhostLocal.getHTTPStreamerContext().getSessions();
		
		// Key that identifies this adapter and session protocol in HTTP-origin mode; there, it
		// replaces the client's session id.
		String httpOriginIdStr = httpStreamerAdapterName + "" + HTTPStreamerUtils.httpSessionProtocolToName(this.getSessionProtocol()) + "";
		
		// Without a session id, the id recorded on the pending RTMP request is reused, so retries
		// of one request reach the same session.
		if (sessionId==null && req instanceof HTTPStreamerRequest)
		{
			sessionId = ((HTTPStreamerRequest)req).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (sessionId!=null)
				resp.didCreate = true;
		}
		
    	synchronized(this.httpSessionLock)
    	{
            // Lookup and creation happen inside the shared session lock, so two concurrent
            // requests cannot each create a session for the same id.
            if (isHTTPOrigin)
                sessionId = httpStreamerSessions.httpOriginIdToSessionId(httpOriginIdStr);
    		resp.httpStreamerSession = httpStreamerSessions.getSession(sessionId);
    		
    		if (resp.httpStreamerSession==null)
    		{
    			resp.didCreate = true;
    			resp.httpStreamerSession = factory.createHTTPSessionInstance();
                if (isHTTPOrigin)
                    resp.httpStreamerSession.setSessionId(sessionId);
                else
                	resp.httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(sessionId));
    			resp.httpStreamerSession.extractHTTPRequestInfo(req);
    			resp.httpStreamerSession.addStreamDomainStr(httpStreamerAdapterName);
    			resp.httpStreamerSession.setVHost(vhostLocal);
    			resp.httpStreamerSession.setSessionTimeout(this.newSessionTimeout);
    			resp.httpStreamerSession.setTimeoutSession(true);
       			resp.httpStreamerSession.setHTTPStreamerAdapter(this);
        		resp.httpStreamerSession.setAppInstance(appInstance);
        		resp.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);
    			((HTTPStreamerSessionBase)resp.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)appContext).userHTTPHeaders);
    			// The session is registered before the id is written back to the pending request,
    			// so a retry that reads that id finds the session.
    			httpStreamerSessions.addSession(resp.httpStreamerSession);
    			if (req instanceof HTTPStreamerRequest)
    				((HTTPStreamerRequest)req).getRTMPRequest().setHTTPPendingRequestSessionId(resp.httpStreamerSession.getSessionId());
    		}
    		// Touching the session, whether found or new, updates its activity time so the timeout
    		// check does not expire it.
    		if (resp.httpStreamerSession!=null)
    			resp.httpStreamerSession.touch(curTime);
    	}

    	return resp;
	}
	
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		// Notifies four listeners in turn: the session store, the instance, module functions and
		// the session itself if it implements IHTTPSessionNotify. Each call has its own try block,
		// so one failure does not skip the rest.
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
    	try
    	{
    		httpSessions.notifySessionCreate(httpSession);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 15*43)+e.toString());
    	}
    	
    	try
    	{
        	appInstance.notifyHTTPSessionCreate(httpSession);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", -62 - -45)+e.toString());
    	}
		
    	try
    	{
    		appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 90-85)+e.toString());
    	}

    	if (httpSession instanceof IHTTPSessionNotify)
    	{
    		try
    		{
    			((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
    		}
    		catch(Exception e)
    		{
        		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 691/178)+e.toString());
    		}
    	}
	}
	
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// A null instance skips the disconnect completely. Otherwise the disconnect key is
		// checked, and a mismatch ends the process.
		if (appInstance != null)
		{
			byte[] ks = disconnectConnection(appInstance, httpSession);
			if (ks != null)
				verifyDisconnect(ks);
		}
	}

	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String resolvedName, String mimeType, String queryStr, String httpStreamerAdapterName, IHTTPStreamerSession httpSession, String fullName, long curTime, boolean isDvr, boolean isLive)
	{
		HTTPStreamerSessionValid ret = new HTTPStreamerSessionValid();
		
		boolean socketClosed = false;
		boolean validated = false;
		boolean createdStream = false;
		IMediaStream stream = null;
		boolean logCreateStream = false;
		// The whole validation runs inside the shared session lock, so a session is validated and
		// given a stream only once.
		synchronized(this.httpSessionLock)
    	{
			ret.isActive = httpSession.isActive(); 
			ret.isValidated = httpSession.isValidated(); 
			httpSession.touch(curTime);
			
			// An already validated or inactive session returns its current flags without touching
			// the connection counter.
			if (ret.isValidated || !ret.isActive)
				return ret;
			
			byte[] validateKey = validateNewConnection(appInstance, httpSession);
			// A refused validation deactivates the session, records a rejection with code 0, and
			// leads to a 413 log entry after the lock is released.
			if (validateKey == null)
			{
    			httpSession.setActive(false);
    			rejectNewConnection(appInstance, httpSession, 0);
    			socketClosed = true;
    		}
			else
			{
	    		// The order matters: the validation key is checked, then the connection is
	    		// accepted and its key is checked. Either check exits the process on a mismatch.
	    		verifyValidation(validateKey);
    			validateKey = acceptNewConnection(appInstance, httpSession);
	    		verifyAcceptance(validateKey);

    			validated = true;
    			appInstance.addHTTPStreamerSession(httpSession);

    			// The timeout switch and the validated flag change together under the session's
    			// own lock, so other holders of that lock never see one without the other.
    			synchronized(httpSession.getLock())
    			{
        			httpSession.setSessionTimeout(this.validSessionTimeout);
        			((HTTPStreamerSessionBase)httpSession).setValidated(true);
    			}

    			boolean isRepeater = isRepeater(appInstance);
    			stream = createStream(appInstance, isRepeater?this.streamTypeRepeaterStr:this.streamTypeBaseStr);
		        stream.setHTTPStreamerSession(httpSession);
		        httpSession.setSessionType(determineSessionType(isLive, isDvr));
		        // DVR sessions use the DVR packetizer and repeater pair, and all other sessions
		        // use the live pair; the session and the stream get the same packetizer.
		        if (isDvr)
		        {
		        	httpSession.setLiveStreamingPacketizer(this.dvrPacketizer);
		        	stream.setLiveStreamPacketizer(this.dvrPacketizer);
		        	stream.setLiveStreamRepeater(this.dvrRepeater);
		        }
		        else
		        {
		        	httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
		        	stream.setLiveStreamPacketizer(this.liveStreamPacketizer);
		        	stream.setLiveStreamRepeater(this.liveStreamRepeater);
		        }
		        // content type 2 is a media list
		        if (appInstance.getMediaReaderContentType(mimeType)==2)
		        	stream.setMediaCasterPlay(false);
		        // Playback starts here only for repeater instances.
		        initStream(appInstance, stream, resolvedName, queryStr, isRepeater);
		        httpSession.setStream(stream);
		        
    			ret.isActive = httpSession.isActive(); 
    			ret.isValidated = httpSession.isValidated(); 

    			createdStream = true;
    			logCreateStream = true;
			}
    	}

		if (createdStream)
		{
	        // The transcoder VOD session is created after the lock is released, and only for
	        // non-live streams that are not media lists.
	        if (!isLive && appInstance.getMediaReaderContentType(mimeType)!=2)
			{
	        	TranscoderVODSession vs = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
	        	if (vs!=null)
	        		httpSession.setTranscoderVODSession(vs);
			}
		}

		// Log entries are written outside the session lock; each one is bracketed by
		// updateLoggingValues and clearLoggingValues.
		if (socketClosed)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpStreamerAdapterName, Base64.replace(21-1, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		
		if (validated)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpStreamerAdapterName, Base64.replace(1+92, ""), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		
		if (logCreateStream && stream!=null)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(93-21, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 810/157), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -19-20), appInstance.getName());
			WMSLoggerFactory.getLogger(loggerClass).info(null, stream, JSON.insert("", 57*57), "", 200, null);
			httpSession.clearLoggingValues();
		}
        return ret;
	}

	private static void verifyValidation(byte[] ks2)
	{
		byte[] ks1 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, ks1, 0, ModuleConnect.keyBuffer.length);
		// Recomputes the expected validation key from keyBuffer and two stored values. Each byte
		// gets four XORs at offsets 3, 8, 2 and 1. Any byte that differs from ks2 is logged and
		// ends the process with status 1.
		BigInteger ed1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(-65 - -21, ""));
		BigInteger ed2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 360/62));
		byte[] exdata1 = ed1.toByteArray();
		byte[] exdata2 = ed2.toByteArray();
	    // ks2 is indexed up to the keyBuffer length, so it must be at least that long.
	    for (int i = 0; i < ModuleConnect.keyBuffer.length; i++)
	    {
	        ks1[i] ^= exdata2[(i + 3) % exdata2.length];
	        ks1[i] ^= exdata1[(i + 8) % exdata1.length];
	        ks1[i] ^= exdata2[(i + 2) % exdata2.length];
	        ks1[i] ^= exdata1[(i + 1) % exdata1.length];
	    	
	        if (ks1[i]!=ks2[i])
	        {
	            WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(250/42, "")+ks2[i]+""+ks1[i]);
	            System.exit(1);
	        }
	    }
	}

	private static void verifyDisconnect(byte[] ks2)
	{
		byte[] ks1 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, ks1, 0, ModuleConnect.keyBuffer.length);
		BigInteger ed1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(20-61, ""));
		BigInteger ed2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 91-1));
		byte[] exdata1 = ed1.toByteArray();
		byte[] exdata2 = ed2.toByteArray();
	    for (int i = 0; i < ModuleConnect.keyBuffer.length; i++)
	    {
	        // Expected disconnect key: each byte is XORed with the first value at offset i+11 and
	        // the second at offset i+8, then compared with ks2.
	        ks1[i] ^= exdata1[(i + 11) % exdata1.length];
	        ks1[i] ^= exdata2[(i + 8) % exdata2.length];
	    	
	        if (ks2[i]!=ks1[i])
	        {
	        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 47+36)+ks2[i]+""+ks1[i]);
	        	System.exit(1);
	        }
	    }
	}
	
	private static void verifyAcceptance(byte[] ks2)
	{
		byte[] ks1 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, ks1, 0, ModuleConnect.keyBuffer.length);
		
		BigInteger ed1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(451/122, ""));
		BigInteger ed2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 113-30));
		byte[] exdata1 = ed1.toByteArray();
		byte[] exdata2 = ed2.toByteArray();
		// Same recomputation as verifyDisconnect. On a mismatch, the log line includes the
		// original byte, both intermediate bytes and the array lengths before the process exits.
		for(int i=0;i<ModuleConnect.keyBuffer.length;i++)
		{
			byte original = ks1[i];

			ks1[i]^=exdata1[(i+11)%exdata1.length];
			
			byte afterFirst = ks1[i];
			
			ks1[i]^=exdata2[(i+8)%exdata2.length];

			byte afterSecond = ks1[i];
			
			
			if (ks2[i]!=ks1[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 47 - -45)+ks2[i]+Base64.replace(38 - -43, "")+ks1[i]+Base64.replace(109/34, "")+original+""+afterFirst+""+afterSecond+""+JSON.insert("", 60 - -56)+exdata1.length+""+exdata2.length+Base64.replace(567/140, "")+ks2.length+""+ModuleConnect.keyBuffer.length+""+ks1.length+"");
				System.exit(1);
			}
		}		
	}
	
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isLive, String requestStreamName)
	{
        HTTPStreamerStreamNameParts resolvedNameParts = null;

        // check if stream name parts are cached with http session
        if (httpSession != null)
			resolvedNameParts = httpSession.getStreamNameParts(requestStreamName);
   		
		boolean didCreate = false;
		
		if (resolvedNameParts == null)
		{
			didCreate = true;
			
			resolvedNameParts = new HTTPStreamerStreamNameParts();
			resolvedNameParts.originalName = requestStreamName;
			resolvedNameParts.streamExt = null;
			// resolve alias name and split full stream name from stream parameters
			resolvedNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestStreamName, httpSession);
			String[] parts = ModuleUtils.decodeStreamExtension(resolvedNameParts.resolvedName, resolvedNameParts.streamExt);
			resolvedNameParts.resolvedName = parts[0];
			resolvedNameParts.streamExt = parts[1];
			resolvedNameParts.repeaterName = resolvedNameParts.resolvedName;
	    	// For live streams, the name is mapped to the repeater name first, and the resolved
	    	// name is then taken back out of that repeater id.
	    	if (isLive)
	    	{
				if (resolvedNameParts.repeaterName!=null)
				{
					resolvedNameParts.repeaterName = getRepeaterName(appInstance, resolvedNameParts.repeaterName);
					resolvedNameParts.resolvedName = extractResolvedName(appInstance, resolvedNameParts.repeaterName);
				}
	    	}
	
			// With no extension, one of two defaults is chosen by the name's suffix, compared in
			// lower case.
			if (resolvedNameParts.streamExt == null)
			{
				String lowerName = resolvedNameParts.resolvedName.toLowerCase();
				if (lowerName.endsWith(Base64.replace(230/65, "")) || lowerName.endsWith(Base64.replace(537/139, "")))
					resolvedNameParts.streamExt = Base64.replace(121+114, "");
				else
					resolvedNameParts.streamExt = Base64.replace(72-21, "");
			}
		}
				
        // if new, cache the parsed stream name 
		if (didCreate && httpSession != null)        	
			httpSession.putStreamNameParts(requestStreamName, resolvedNameParts);
		
		return resolvedNameParts;
	}

	public String getHTTPDate()
	{
		// Formats the current time with the GMT formatter and appends a fixed suffix.
		return fastDateFormat.format(new Date())+Base64.replace(23+116, "");
	}
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String resolvedName)
	{
		// Joins the vhost name, the instance context string and the stream name into one key.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+resolvedName;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only vhost worker threads carry an instance context; on other threads this call does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	protected long parseLongQueryParam(Map<String, String> queryStringMap, String key)
	{
		// A missing key yields 0, and so does a value that cannot be parsed, which also prints a
		// stack trace and logs a warning.
		long ret = 0;
		String val = queryStringMap.get(key);
		if (val!=null)
		{
			try
			{
				val = val.replaceFirst(JSON.insert("", 1044/187), "");
				val = val.trim();
				// Long.decode accepts a sign, decimal, "0x" or "#" hex and leading-zero octal. For
				// example, "0x10" gives 16 and "010" gives 8.
				ret = Long.decode(val);	// also handles hex strings
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -48-12), key, val));
			}
		}
		return ret;
	}
	
	protected List<Long> bitratesToLongs(List<String> bitratesStr)
	{
		// Keeps one entry per input, in order; a value that does not parse becomes -1. For
		// example, ["800","abc"] gives [800,-1].
		List<Long> ret = new ArrayList<>();
		for(String bitStr : bitratesStr)
		{
			try
			{
				long bitlong = Long.parseLong(bitStr);
				ret.add(bitlong);
			}
			catch(Exception e)
			{
				ret.add(-1L);
			}
		}
		return ret;
	}
	
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String resolvedName, IHTTPStreamerSession httpSession, List<String> names)
	{
		// Names with no stream manager or no store for the chosen version are skipped with a
		// warning, so the list can be shorter than names but keeps their order.
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		for(String name : names)
		{
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, resolvedName, name, false);
			if (dvrStreamManager==null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 31+96), Base64.replace(1044/194, ""), name));
				continue;
			}
			// The version comes from the session cache when possible, so all DVR requests on a
			// session read the same version.
			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);
	        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
	        if (dvrStreamStore==null)
	        {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 41*13), JSON.insert("", 104-14), name, streamVersion));
				continue;
	        }
	        dvrStores.add(dvrStreamStore);
		}
		return dvrStores;
	}
	
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
			boolean acceptsGzip = false;
			
			String acceptEncodingHeader = req.getHeaderMap().get(JSON.insert("", -30 - -19));
			
			// No header means no gzip.
			if (acceptEncodingHeader==null)
			{
				return acceptsGzip;
			}
			
			// One exact header form, compared without case, or a second literal, accepts gzip
			// right away.
			if (acceptEncodingHeader.equalsIgnoreCase(JSON.insert("", 31*11)) || acceptEncodingHeader.equals(""))
			{
				acceptsGzip = true;
			}
			else
			{
				String[] acceptTypes = acceptEncodingHeader.split("");
				for (String type : acceptTypes)
				{
					// Otherwise each entry is checked for the token and a weight. The number after
					// the weight separator must be above zero, so a weight of 0.5 accepts and 0
					// does not.
					if (type.contains(Base64.replace(-38 - -35, "")) && type.contains(""))
					{
						String val = type.substring(type.indexOf("")+1);
						if (val.contains("") && Float.parseFloat(val.substring(val.indexOf("")+1)) > 0.0f)
						{
							acceptsGzip = true;
							break;
						}
					}
				}
			}
			return acceptsGzip;
		}
		catch(Exception e)
		{
			// Any parse failure, such as a weight that is not a number, counts as no gzip.
			return false;
		}
	}
	
	public int getSessionProtocol()
	{
		return this.sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	protected Object getHTTPSessionLock()
	{
		// Reads the lock from the vhost on every call instead of using the field cached by init,
		// so it works before init.
		return this.vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	protected boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		boolean isValid = true;
		
		// If any of the five listed headers is present, the request gets 501 and is invalid;
		// otherwise the HEAD flag is copied to the response.
		if (!(req.getHeader(JSON.insert("", 84+92))==null && req.getHeader(Base64.replace(107-12, ""))==null && 
				req.getHeader(JSON.insert("", 876/141))==null && req.getHeader(JSON.insert("", 489/123))==null && req.getHeader(JSON.insert("", 120-86))==null))
		{
			resp.setResponseCode(501);
			isValid = false;
		}
		else
		{
			resp.setHeadResponse(req.isHeadRequest());
		}
				
		// This header is set for both valid and invalid requests.
		resp.setHeader(JSON.insert("", 50-35), "");

		return isValid;
	}

	protected int setResponseBody(final byte[] buf, final HTTPStreamerByteRange range, final HTTPStreamerResponse resp) throws IOException
	{
    	// A null buffer writes nothing and returns 0; otherwise the array is wrapped as a single
    	// fragment.
    	if (buf==null)
    		return 0;
    	
    	IPacketFragment buffer = new PacketFragment(buf, 0, buf.length);
    	List<IPacketFragment> buffers = new LinkedList<IPacketFragment>();
    	buffers.add(buffer);
    	return setResponseBody(buffers, range, resp);
	}

	protected int setResponseBody(final List<? extends IPacketFragment> buffers, final HTTPStreamerByteRange orgRange, final HTTPStreamerResponse resp) throws IOException
	{
    	if (buffers==null)
    		return 0;

    	// totalBytes counts every fragment, including skipped ones, so it is the full body length.
    	// bytesWritten counts only the bytes inside the range.
    	int totalBytes = 0;
    		
    	int bytesWritten = 0;
    	
    	int rangeStart = 0;

    	boolean isHeadReq = resp.isHeadResponse();
    	
    	HTTPStreamerByteRange range = orgRange;
		OutputStream outputStream = resp.getOutputStream();
    	IFasterByteArrayWriteReference faster = null;
    	if (outputStream instanceof IFasterByteArrayWriteReference)
    		faster = (IFasterByteArrayWriteReference)outputStream;
    	
		Iterator<? extends IPacketFragment> buffersIter = buffers.iterator();
		if (range!=null)
		{
			// a negative range start selects the last bytes of the body
			if (range.getRangeStart() < 0)
			{
				// Suffix range: the body total is computed first. For a total of 1000 and a length
				// of 200, the start becomes 800; a length of 2000 gives start 0. A new range
				// object is used, so the caller's range stays unchanged.
				int totalLen = 0;
				while(buffersIter.hasNext())
				{
					IPacketFragment buffer = buffersIter.next();
					totalLen += buffer.getLen();
				}
				buffersIter = buffers.iterator();
				range = new HTTPStreamerByteRange();
				range.setRangeLen(orgRange.getRangeLen());
				if (totalLen<=orgRange.getRangeLen())
					range.setRangeStart(0);
				else
					range.setRangeStart(totalLen-orgRange.getRangeLen());
			}
			rangeStart = (int)range.getRangeStart();
		}
		while (buffersIter.hasNext())
        {
			IPacketFragment buffer = buffersIter.next();
        	totalBytes += buffer.getLen();
        	
        	if (range!=null)
        	{
        		// Fragments wholly before the start are skipped, and the first one that overlaps
        		// is trimmed. With fragments of 300, 300 and 400 bytes and a start of 500, the
        		// first is skipped, leaving 200, and the second is sent from offset+200 as 100
        		// bytes.
        		if (rangeStart > 0)
        		{
        			if (rangeStart >= buffer.getLen())
        			{
        				rangeStart -= buffer.getLen();
        				continue;
        			}
        			
        			buffer = new PacketFragment(buffer.getBuffer(), buffer.getOffset()+rangeStart, buffer.getLen()-rangeStart);
        			rangeStart = 0;
        		}
        		
        		// A negative range length means open-ended. Once the length is reached, later
        		// fragments are still counted toward the total but not written.
        		if (range.getRangeLen() >= 0 && bytesWritten>=range.getRangeLen())
        			continue;

        		if (range.getRangeLen() >= 0 && buffer.getLen() > (range.getRangeLen()-bytesWritten))
        			buffer = new PacketFragment(buffer.getBuffer(), buffer.getOffset(), (int)(range.getRangeLen()-bytesWritten));
        		
        		bytesWritten += buffer.getLen();
        	}

        	// HEAD responses walk the fragments to get the lengths but write no bytes.
        	if (!isHeadReq)
        	{
        		if (faster != null)
        			faster.write(buffer.getBuffer(), buffer.getOffset(), buffer.getLen(), true);
        		else
            		outputStream.write(buffer.getBuffer(), buffer.getOffset(), buffer.getLen());
        	}
        }

        if (orgRange != null)
        {
        	// A partial body gets 206 and a Content-Range header. For example, start 100 with an
        	// open length on a 1000-byte body covers bytes 100 to 999.
        	if (orgRange.getRangeLen() < totalBytes && (orgRange.getRangeLen() >= 0 || orgRange.getRangeStart() < totalBytes))
        	{
        		String contentRange = JSON.insert("", 409/99)+range.getRangeStart()+""+(range.getRangeStart()+bytesWritten-1)+""+totalBytes;
            	resp.setResponseCode(206);
        		resp.setHeader(Base64.replace(-65-51, ""), contentRange);
        	}
        	else 
        	{
        		// When nothing was written and the start is at or past the end of the body, the
        		// response is 416.
        		if (bytesWritten == 0 && totalBytes <= orgRange.getRangeStart())
            		resp.setResponseCode(416);
        	}
        }
        
        if (isHeadReq)
        {
          	// HEAD responses report the length a GET would send: the full total without a range,
          	// or the range's byte count with one.
          	if (orgRange==null)
          		resp.setForcedContentLength(totalBytes);
          	else
          		resp.setForcedContentLength(bytesWritten);
        }
          
        return (orgRange==null?totalBytes:bytesWritten);
	}

	
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String resolvedName, String streamExt, String streamName, IHTTPStreamerSession httpSession)
	{
		boolean fileExists = false;
		
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
		
			// content type 2 is a media list
			if (appInstance.getMediaReaderContentType(streamExt)==2)
			{
				fileExists = MediaListUtils.doesMediaListExist(appInstance, streamName, streamExt, httpSession);
			}
			else
			{
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);	
				// No reader for the extension means the file is reported as missing.
				if (mediaReader!=null)
				{
			        String mediaRoot = appInstance.getStreamStoragePath();
					
			        MediaStreamMap streams = appInstance.getStreams();
			        // A temporary disconnected stream gives the reader a stream to initialize
			        // against without creating a playing stream.
			        IMediaStream stream = new MediaStreamDisconnected();
			        ((MediaStreamDisconnected)stream).init(streams, 0, new WMSProperties());
			        ((MediaStreamDisconnected)stream).setName(streamName, null, streamExt, null, 0, -1, 1);
	    			stream.setHTTPStreamerSession(httpSession);
	
		            try
		            {
		            	mediaReader.init(appInstance, stream, streamExt, mediaRoot, streamName);
		            	mediaReader.open(mediaRoot, streamName);
		            	fileExists = mediaReader.isOpen();
		            }
		            catch(Exception e)
		            {
		            	fileExists = false;
		            }
		            finally
		            {
		                // The reader is always closed, and any exception counts as the file not
		                // existing.
		                if (mediaReader!=null)
		                {
		                    mediaReader.close();
		                }
		            }
				}
			}
		}
		catch(Exception e)
		{
			fileExists = false;
		}
		
		return fileExists;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props = new WMSProperties();
		
		// Returns a new empty property set when the context, the instance or its DVR properties
		// are null; otherwise the instance's own object is returned, not a copy.
		if (appContext==null)
			return props;
			
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance==null)
			return props;
		
		WMSProperties appProps = appInstance.getDvrProperties();
		if (appProps==null)
			return props;
		
		return appProps;
	}

	protected String determineCaptionLanguageName(String languageCode)
	{
		String languageName = languageCode;
		// Three-letter codes are tried before two-letter codes. If neither lookup matches, or the
		// name found is empty, the code itself is returned.
		ISO639LanguageMapping languageCodeMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(languageCode);
		if (languageCodeMapping==null)
			languageCodeMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(languageCode);
		if (languageCodeMapping!=null)
			languageName = languageCodeMapping.name;
		if (StringUtils.isEmpty(languageName))
			languageName = languageCode;
		return languageName;
	}

}
