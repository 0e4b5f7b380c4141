/*
 * Serves MPEG-DASH manifest and media-segment requests that reach it as RtmpRequestMessage objects
 * on a MINA IoSession. service treats type-3 messages as a periodic tick and every other type as a
 * real request, which serviceMsg checks and sends by path suffix to onManifest or onMediaFile.
 * Both handlers decode the request URL, find the application context, get or create an HTTP
 * streamer session, validate it and then write a body or a status code. When onManifest cannot
 * answer yet it sets retry, and the request is parked in the connection's RtmpSessionInfo so the
 * next tick replays it. The tick also enforces the request, idle and stuck-write timeouts, and
 * init must run first to load the configurable fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.dvr.DvrPlayerAdapterMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Both handlers pass this adapter to getOrCreateSession, and createHTTPSessionInstance supplies
 * the HTTPStreamerSessionMPEGDash objects that the rest of the class casts sessions to.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	
	/**
	 * The class used as the logger key in every WMSLoggerFactory.getLogger call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> LOG_CLASS = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * Gates the verbose debug and info logging. init sets it from two properties and forces it on
	 * when the logger has debug enabled.
	 */
	protected boolean debugLog = false;

	/**
	 * These three are adapter-wide redirect defaults. onManifest copies them into locals and lets
	 * application-context and then app-instance properties override them, and it ignores them
	 * entirely in HTTP-origin mode.
	 */
	protected boolean mpegdashHttpRedirectEnabled = false;
	protected int mpegdashHttpRedirectDefaultStatusCode = 307;
	protected boolean mpegdashHttpRedirectDisableStatusCode302Override = false;
	/**
	 * Milliseconds a parked request may wait before a tick gives up on it with 404. For example, a
	 * request created at 1000 and still pending on a tick at 9100 is 8100 ms old, which is over
	 * 8000, so it is dropped.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds without I/O after which a tick closes a connection whose last request asked for
	 * close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idleness, or of an unchanged non-empty write queue, after which a tick
	 * closes a keep-alive connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * These three are the query parameter names that override the session's play start, play
	 * duration and ngrp in both handlers. init lets properties rename them.
	 */
	protected String playStartQueryParameter = Base64.replace(47 * 7,"");
	protected String playDurationQueryParameter = Base64.replace(98+58,"");
	protected String ngrpQueryParameter = JSON.insert("",16+110);
	/**
	 * Content-Type header value sent with manifests; init can replace it from a property.
	 */
	protected String playlistMimeType = Base64.replace(-35-15,"");
	/**
	 * Query parameter name read by parseCaptionRequest. Unlike the other parameter names, init
	 * never overrides it.
	 */
	protected String captionLanguageQueryParameter = Base64.replace(87+74,"");
	
	public HTTPStreamerAdapterMPEGDashStreamer()
	{
		super();
	}

	/**
	 * Must run before any request is served, since it installs dvrPlayerAdapter, which onManifest
	 * uses for DVR playlists, and loads every tunable field. Each property read passes the field's
	 * current value as the default, so a missing property keeps the value from the declaration.
	 */
	public void init()
	{
		// The base initialisation runs first so getProperties() and the base state are ready for
		// the reads below.
		super.init();
		// Marks sessions from this adapter with protocol code 4.
		this.setSessionProtocol(4);
		dvrPlayerAdapter = new DvrPlayerAdapterMPEGDash();
		
		playlistMimeType = getProperties().getPropertyStr(Base64.replace(53*17,""),playlistMimeType);
		requestTimeout = getProperties().getPropertyInt(JSON.insert("",57-(-9)),requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.insert("",55*39),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.insert("",-34+80),tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.replace(52+93,""),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.replace(12+-62,""),playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.insert("",6+116),ngrpQueryParameter);
		
		
		this.mpegdashHttpRedirectEnabled = getProperties().getPropertyBoolean(JSON.insert("",27*7),this.mpegdashHttpRedirectEnabled);
		this.mpegdashHttpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.replace(84+83,""),this.mpegdashHttpRedirectDefaultStatusCode);
		this.mpegdashHttpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(JSON.insert("",41*11),this.mpegdashHttpRedirectDisableStatusCode302Override);
		// Two keys feed debugLog in turn. The second read uses the first result as its default, so
		// a set second key wins, and an unset second key keeps the first one's result.
		this.debugLog = getProperties().getPropertyBoolean(Base64.replace(-20+76,""),this.debugLog);
		this.debugLog = getProperties().getPropertyBoolean(JSON.insert("",21*43),this.debugLog);
		
		
		// The logger's debug level switches debugLog on even if both properties said false.
		if (WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
			debugLog = true;
		
	}
	
	public boolean canHandle(String filePath)
	{
		int idx = filePath.indexOf("");
		if (idx >= 0)
			filePath = filePath.substring(0,idx);
		
		// After trimming the path, the decision is the base class's; this method only adds debug
		// logging of the result.
		boolean canHandle = super.canHandle(filePath);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.insert("",31*19)+filePath+Base64.replace(37*25,"")+canHandle);
			
		
		return canHandle;
	}
	
	/**
	 * Acts as the connection's event pump. A type-3 message does no request of its own: it replays
	 * any parked request, applies requestTimeout to it, or else applies the idle and stuck-write
	 * timeouts and keeps the HTTP sessions alive. Any other message is serviced at once.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long curTimeInMs = System.currentTimeMillis();
		// A type-3 message is handled as a tick; its own path and headers are never read.
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("",8+68));
			// Taking the request also clears it, so it stays parked only if serviceMsg parks it
			// again by setting retry.
			RtmpRequestMessage request = sessionInfo.getAndClearPendingRequest();
			if (request != null)
			{
				serviceMsg(curTimeInMs, session, request, rtmpResponse);
				
				// check for timeout
				if (sessionInfo.isPendingRequest())
				{
					long requestTime = request.getCreateTime();
					long requestDur = curTimeInMs - requestTime;
					if (requestDur > requestTimeout)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",25*51)+requestTimeout);
						// Clearing it ends the retry loop; the 404 goes on this tick's response.
						request = sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Despite its name, this is the number of milliseconds since the last I/O on the
				// connection.
				long ioCount = curTimeInMs - session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				boolean timeout = false;

				// With nothing queued to write, the stuck-write tracker is reset to -1. Then the
				// shorter tcpTimeToLive applies when the client asked to close on idle, and
				// tcpKeepAliveTimeout applies otherwise. Only the keep-alive close sets timeout,
				// so after a close-on-idle close the sessions are still touched below.
				if (bytesToWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if (sessionInfo.isCloseOnIdle())
					{
						if (ioCount >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (ioCount >= tcpKeepAliveTimeout)
						{
							session.close();
							timeout = true;
						}
						
					}
					
				}
				else
				{
					// With bytes queued, a new or changed count restarts the stuck timer. For
					// example, 4096 bytes first seen at 10000 and still 4096 at 15001 have been
					// stuck 5001 ms, which is over 5000, so the connection is closed.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(curTimeInMs);
					}
					else
					{
						long timeStuck = curTimeInMs - lastBytesToWriteTimecode;
						if (timeStuck > tcpKeepAliveTimeout)
						{
							session.close();
							timeout = true;
						}
					}
				}
				
					
				// Touching each HTTP session registered on this connection with the current time
				// keeps it alive between requests; after a keep-alive or stuck-write close they
				// are left untouched.
				if (!timeout)
				{
					for(IHTTPStreamerSession httpSessionCur : sessionInfo.getHTTPSession())
					{
						httpSessionCur.touch(curTimeInMs);
					}
				}
			}
			return;
		}
		else
		{
			// Real requests are serviced immediately with the same clock reading.
			serviceMsg(curTimeInMs, session, rtmpRequest, rtmpResponse);
		}
		
		
		return;
	}

	/**
	 * Wraps the raw message in HTTPStreamerRequest and HTTPStreamerResponse and lets
	 * checkValidRequest reject it. It records the connection's close-on-idle flag for service,
	 * then dispatches on the file suffix: three suffixes go to onMediaFile and one to onManifest.
	 * Other paths leave the response untouched here, and any exception is logged and swallowed, so
	 * the caller always gets control back.
	 */
	public void serviceMsg(long curTimeInMs, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// Per-connection state shared with service; it carries the pending request, the
			// close-on-idle flag and the registered HTTP sessions.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(-8+14,""));
			String filePath = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.replace(52+48,"")+filePath);
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
			
			if (checkValidRequest(request, response))
			{
				IVHost vhost = rtmpRequest.getVHost();

				String connection = request.getHeader(Base64.replace(62+84,""));
				boolean closeOnIdle = false;
				// The flag is rewritten on every request, so the latest Connection-style header
				// decides how the next idle period is treated.
				if (connection != null && connection.equalsIgnoreCase(JSON.insert("",1352/210)))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);

				
				
				int p = filePath.indexOf("");
				if (p >= 0)
					filePath = filePath.substring(0,p);

				if (filePath.endsWith(JSON.insert("",834/250)) || filePath.endsWith(JSON.insert("",-17-(-61))) || filePath.endsWith(JSON.insert("",1411/220)))
				{
					onMediaFile(curTimeInMs, session,vhost,request,response);
				}
				else if (filePath.endsWith(Base64.replace(15-(-35),"")))
				{
					onManifest(curTimeInMs, session,vhost,request,response);
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.insert("",45+100)+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the given session unchanged, or a new HTTPStreamerSessionMPEGDash filled from the
	 * request when there is none. This lets resolveStreamName and doesFileExist run before, or
	 * without, a real session; the new object is handed only to the caller.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession,IHTTPRequest request)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionMPEGDash();
			if (request != null)
				((HTTPStreamerSessionMPEGDash)httpSession).extractHTTPRequestInfo(request);
		}
		return httpSession;
	}

	/**
	 * Answers a manifest request in two phases. First it checks that the stream is ready for the
	 * DVR, live-repeater or live case, and parks the request when something is not yet available.
	 * Then it validates the session, applies rejections and redirects, and fills the manifest
	 * template. Every early exit uses break process, and the block at the bottom turns the retry
	 * and isValidPath flags into a park, a 404 or nothing.
	 */
	public void onManifest(long curTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest inputRequest, IHTTPResponse httpResp)
	{
	    boolean retry = false;
		boolean isValidPath = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.replace(22,""));
		String sessionId = null;
		// Shared across the per-stream loop so determineDvrStreamVersion can reuse versions it has
		// already chosen within this request.
		HashMap<String,String> dvrStreamVersions = new HashMap<String,String>();
		DvrPlaylistRequest dvrPlayReq = null;
		IDvrMbrPlaylistAlignment dvrAlignment = null;
		long dtStartAppStart = 0;
		long dtStartDvrStart = 0;
		
		// break process leaves the try block and jumps straight to the final retry-or-404
		// handling.
		process:
		try
		{
			// The full request URL arrives url-encoded in a header. Without that header nothing is
			// done, and the request ends in 404.
			String httpURLBase64 = inputRequest.getHeader(Base64.replace(928/174,""));
			if (httpURLBase64 != null)
			{
				String httpURL = HTTPStreamerUtils.urlDecode(httpURLBase64);

				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.replace(59,"")+httpURL);
				
				String httpProtocol = inputRequest.getProtocol();

				MPEGDashStreamingURL mpegdashURL = new MPEGDashStreamingURL(httpURL, true);
				
				String appName = mpegdashURL.getAppName();
				String appInstance = mpegdashURL.getAppInstanceName();
				String streamName = mpegdashURL.getStreamName();
				String httpQuery = mpegdashURL.getQueryStr();
				
				// Gives the lower-cased file name that both drives MPEGDashChunkId.parseFilename
				// and is later placed into the redirect URL and the manifest.
				String filePath = extractFileName(httpURL);

				Map<String, String> queryMap = HTTPUtils.splitQueryStr(httpQuery);

				MPEGDashChunkId mpegdashChunkId = MPEGDashChunkId.parseFilename(filePath);
				// The profile and id parsed from the file name choose which manifest the index
				// returns further down.
				int manifestProfile = mpegdashChunkId.getManifestProfile();
				int manifestid = mpegdashChunkId.getManifestId();
						
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.replace(51+22,"")+mpegdashChunkId.toString());

				
				// Used only in the warning for a missing application context.
				String appKey = ""+httpURL+Base64.replace(360/52,"")+appName+""+appInstance;
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace(19*15,"")+appKey+Base64.replace(13*7,"")+appName+""+appInstance+JSON.insert("",925/224));
				}
				else
				{
					// The cast assumes contexts obtained under this adapter's name are MPEG-DASH
					// streamer contexts.
					HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appCtx;
					String playlistHost = httpStreamerAppCtx.getPlaylistHostDomain();
					String hostHeader = inputRequest.getHeader(JSON.insert("",3-25));
					String playbackHost = "";
					
					// A configured playlist host domain wins over the request's host header, and
					// both get the context's protocol prefix. With neither, playbackHost stays
					// empty, and manifest and redirect URLs become relative to whatever template
					// text follows.
					if (playlistHost != null)
						playbackHost = httpStreamerAppCtx.getPlaylistHostProtocol()+playlistHost;
					else if (hostHeader != null)
						playbackHost = httpStreamerAppCtx.getPlaylistHostProtocol()+hostHeader;
					
					IApplicationInstance appInstanceAPI = appCtx.getAppInstance();
					// The thread context is set before any stream or DVR lookup on this app
					// instance.
					setThreadContext(appInstanceAPI);
			        
					String streamDomainStr = getStreamDomainStr(appInstanceAPI, streamName);
					
					String streamExt = null;
	
					boolean isLive = isLive(appInstanceAPI);
					boolean isRepeater = isRepeater(appInstanceAPI);
					boolean isDvr = isDvr(appInstanceAPI, queryMap);
					
					String dvrId = determineDvrId(isDvr, isRepeater);
					TimedTextRequest timedTextRequest = this.parseCaptionRequest(appInstanceAPI,queryMap);

					// The session id embedded in the chunk file name wins. The query string is
					// consulted only when that id is empty, and an empty id stays empty if the
					// query has none either.
					String querySessionId = mpegdashChunkId.getSessionId();
					if (querySessionId.length() <= 0)
					{
						String sessionIdTmp = parseSessionId(httpQuery);
						if (sessionIdTmp != null)
							querySessionId = sessionIdTmp;
					}
					// The key is removed before queryMap is filtered into httpQueryTrunc, so it is
					// not carried into manifest URLs.
					queryMap.remove(JSON.insert("",36-31));

					boolean isHTTPOrigin = appCtx.isHTTPOriginOn();
					if (isHTTPOrigin)
					{
						// In HTTP-origin mode a licence check runs at most once every 5000 ms,
						// using the timestamp shared with the base class, where a negative value
						// means it has never run. Any failure, including an exception inside the
						// check, becomes a LicensingException. The outer catch logs it and the
						// request gets 404.
						if (super.lastHTTPOriginLicenseCheck < 0 || curTimeMillis-super.lastHTTPOriginLicenseCheck > 5000)
						{
							super.lastHTTPOriginLicenseCheck = curTimeMillis;
							try
							{
								String secure = (String) MediaStreamBase.sinfo.get("");
								String kc = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), secure);
								if (kc.indexOf(Base64.replace(3*23,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && kc.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.replace(-30-49,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
						        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
	
					// didCreate is true only for a new session, and it gates the one-time setup of
					// stream name, extension and DVR info below.
					HTTPSessionGetResponse get = getOrCreateSession(inputRequest, this, appCtx, querySessionId, streamDomainStr, isHTTPOrigin, curTimeMillis);
					IHTTPStreamerSession httpSession = get.httpStreamerSession;
					boolean notifyCreate = get.didCreate;
					
	
					boolean mpegdashHttpRedirectEnabled = false;
					boolean mpegdashHttpRedirectDisable302 = false;
					int mpegdashHttpRedirectCode = 307; 
					// The settings are layered: adapter defaults, then application-context
					// properties, then app-instance properties, with each later read winning. In
					// HTTP-origin mode the locals keep their literal values, so redirects stay
					// off.
					if (isHTTPOrigin == false)
					{
						mpegdashHttpRedirectEnabled = this.mpegdashHttpRedirectEnabled;
						mpegdashHttpRedirectDisable302 = this.mpegdashHttpRedirectDisableStatusCode302Override;
						mpegdashHttpRedirectCode = this.mpegdashHttpRedirectDefaultStatusCode;

						mpegdashHttpRedirectEnabled = httpStreamerAppCtx.getProperties().getPropertyBoolean(JSON.insert("",523/106), mpegdashHttpRedirectEnabled);
						mpegdashHttpRedirectDisable302 = httpStreamerAppCtx.getProperties().getPropertyBoolean(Base64.replace(57*29,""), mpegdashHttpRedirectDisable302);
						mpegdashHttpRedirectCode = httpStreamerAppCtx.getProperties().getPropertyInt(Base64.replace(33+55,""), mpegdashHttpRedirectCode);
						mpegdashHttpRedirectEnabled = appInstanceAPI.getProperties().getPropertyBoolean(Base64.replace(548/93,""), mpegdashHttpRedirectEnabled);
						mpegdashHttpRedirectDisable302 = appInstanceAPI.getProperties().getPropertyBoolean(Base64.replace(167/40,""), mpegdashHttpRedirectDisable302);
						mpegdashHttpRedirectCode = appInstanceAPI.getProperties().getPropertyInt(JSON.insert("",35-31), mpegdashHttpRedirectCode);
						
					}
					
					String streamName2 = null;
					String streamExt2 = null;

					IHTTPStreamerMPEGDashIndex indexLive = null;
					
					// The DVR readiness phase resolves the stream through a throwaway session. A
					// stream that cannot be resolved ends in 404, while missing DVR pieces set
					// retry so the request is parked.
					if (isDvr == true)
					{
						HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, inputRequest), appInstanceAPI, isRepeater, streamName);
						if (parts.resolvedName ==  null)
							break process;
						streamName2 = parts.resolvedName;
						streamExt2 = parts.streamExt;

						// Reader content type 2 resolves to an index listing several streams and
						// bitrates, and every listed stream must have a DVR store.
						if (appInstanceAPI.getMediaReaderContentType(streamExt2) == 2)
						{
							if (httpSession != null)
								indexLive = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamName, streamExt2, streamName2);
							else
								indexLive = HTTPStreamerSessionMPEGDash.createIndexLive(appCtx, null, streamName, streamExt2, streamName2);
							
							// An index that is missing or has no bitrates ends in 404 rather than
							// a retry.
							if (indexLive == null || indexLive.getBitratesStrings().isEmpty())
								break process;
									
							
							
							Iterator<String> streamNames = indexLive.getStreamNames().iterator();
							List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
							// A missing stream manager or store sets retry but the loop continues,
							// so repeaters for every listed stream still get started on this pass
							// before the request is parked.
							while(streamNames.hasNext())
							{
								String streamNameCur = streamNames.next();
								
								if (isRepeater)
									startDvrRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceAPI, null, streamNameCur));
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, streamNameCur, true);
								if(dvrStreamManager == null)
								{
									retry = true;
									continue;
								}
								
								String dvrStreamVersion = null;
								// An existing session keeps the stream version and playlist
								// request saved in its DvrSessionInfo, so replays stay on the same
								// recording. New sessions, or versions not found there, fall back
								// to determineDvrStreamVersion.
								if (notifyCreate == false)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if (httpSession != null)
										dvrSessionInfo = httpSession.getDvrSessionInfo();
										
									if (dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamNameCur, false);
										dvrPlayReq = dvrSessionInfo.getPlaylistRequest();
									}
								}
								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamNameCur);
								
								IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if(dvrStore == null)
								{
									retry = true;
									continue;
								}
								
								stores.add(dvrStore);
							}
							
							if (retry)
								break process;
							
							// A playlist request is built from all the stores and the query only
							// when the session did not already hold one; a null result means not
							// yet available, so the request is retried.
							if (dvrPlayReq == null)
							{
								dvrPlayReq = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, stores, queryMap);
							}
							
							if (dvrPlayReq == null)
							{
								retry = true;
								break process;
							}

							// The alignment across bitrates is computed once per request. Its id
							// is stored in a new session's DvrSessionInfo below.
							if (dvrAlignment == null)
								dvrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appCtx, indexLive.getBitratesLongs(), stores);  
								
							if (!dvrPlayerAdapter.isPlaylistReady(stores, dvrPlayReq))
							{
								retry = true;
								break process;
							}
						}
						else 
						{
							// Single-stream DVR follows the same steps, but the first missing
							// manager, store or unready playlist parks the request at once.
							if (isRepeater)
								startDvrRepeat(appCtx, parts.repeaterName);

							String dvrStreamName = streamName2;
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, dvrStreamName, true);
							if(dvrStreamManager == null)
							{
								retry = true;
								break process;
							}
							
							String dvrStreamVersion = null;
							if (notifyCreate == false)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
									dvrPlayReq = dvrSessionInfo.getPlaylistRequest();
								}
							}
							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, dvrStreamName);

							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if(dvrStore == null)
							{
								retry = true;
								break process;
							}
							
							if (dvrPlayReq == null)
								dvrPlayReq = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStore, queryMap);
							
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlayReq))
							{
								retry = true;
								break process;
							}
						
						}
								
					}
					else if (isRepeater && isLive)
					{
						MediaStreamMap streams = appInstanceAPI.getStreams();

						HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, inputRequest), appInstanceAPI, isRepeater, streamName);
						if (parts.resolvedName ==  null)
							break process;
						streamName2 = parts.resolvedName;
						streamExt2 = parts.streamExt;

						
						if (appInstanceAPI.getMediaReaderContentType(streamExt2) == 2)
						{
							// For index content the index file must exist first; if it does not,
							// the result is 404, not a retry.
							if (!doesFileExist(httpStreamerAppCtx,streamName, streamExt2, streamName2, createPhantomSessionIfNeeded(null, inputRequest)))
								break process;

							if (httpSession != null)
								indexLive = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamName, streamExt2, streamName2);
							else
								indexLive = HTTPStreamerSessionMPEGDash.createIndexLive(appCtx, null, streamName, streamExt2, streamName2);
							
							if (indexLive == null)
								break process;
									
							List<String> streamNames = indexLive.getStreamNames();
							for(String streamNameCur : streamNames)
							{
								startLiveStreamRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceAPI, null, streamNameCur));

								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameCur, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									retry = true;
									continue;
								}
								if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
									retry = true;
							}
							// Retry is decided after the loop, so startLiveStreamRepeat has been
							// called for every listed stream.
							if (retry)
								break process;
	
						}
						else
						{
							startLiveStreamRepeat(appCtx, parts.repeaterName);

							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName2, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								retry = true;
								break process;
							}
							if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
							{
								retry = true;
								break process;
							}
						}
					}
					else if (isLive)
					{
						// For plain live streams only non-index content is checked. A missing
						// packetizer retries only when the app is also a repeater and otherwise
						// gives 404, while a packetizer that is not ready always retries.
						MediaStreamMap streams = appInstanceAPI.getStreams();

						HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, inputRequest), appInstanceAPI, isRepeater, streamName);
						if (parts.resolvedName ==  null)
							break process;
						streamName2 = parts.resolvedName;
						streamExt2 = parts.streamExt;

						if (appInstanceAPI.getMediaReaderContentType(streamExt2) != 2)
						{
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName2, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									retry = true;
								break process;
							}
							if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
							{
								retry = true;
								break process;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("",53*57)+querySessionId);


					// Resolves again with the real session when one exists. A null name here ends
					// in 404, as does a null session, which is only logged.
					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inputRequest), appInstanceAPI, isRepeater, streamName);
					if (parts.resolvedName != null)
					{
						streamName2 = parts.resolvedName;
						streamExt2 = parts.streamExt;
	
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",15*33)+httpURL+JSON.insert("",52+80)+appName+""+appInstance);
						}
						else
						{
							// A new session gets its resolved name and extension, and for DVR the
							// playlist request and alignment id found in the readiness phase, so
							// later requests reuse them.
							if (notifyCreate)
							{
								httpSession.setStreamExt(streamExt2);
								httpSession.setStreamName(streamName2);

								if (isDvr)
								{
									String alignmentId = null;
									if (dvrAlignment != null)
										alignmentId = dvrAlignment.getId();  
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceAPI,  dvrId, null, dvrPlayReq, alignmentId));
								}
								
							}
							
			                // The query kept for manifest URLs is filtered by the application
			                // context and built before the session is registered.
			                String httpQueryTrunc = HTTPUtils.assembleQueryStr(appCtx.filterQueryStr(queryMap));
							// Registering the session on the connection lets service ticks touch
							// it and keep it alive.
							sessionInfo.addHTTPSession(httpSession);	
	
							
							// A second readiness check for single-stream repeater DVR, now using
							// the session's own stream version via getOrDetermineDvrStreamVersion.
							// A missing piece parks the request.
							if (isDvr == true && isRepeater && appInstanceAPI.getMediaReaderContentType(streamExt2) != 2)
							{
								if (isRepeater)
									startDvrRepeat(appCtx, parts.repeaterName);

								String dvrStreamName = streamName2;
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceAPI, dvrId, dvrStreamName, true);
								if(dvrStreamManager == null)
								{
									if (isRepeater)
									{
										retry = true;
										break process;
									}
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.replace(17-(-44),""), JSON.insert("",45*7), httpURL, dvrStreamName));
									break process;
								}
								
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
								IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if(dvrStore == null)
								{
									if (isRepeater)
									{
										retry = true;
										break process;
									}
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.insert("",92-64), Base64.replace(41*31,""), httpURL, dvrStreamName, dvrStreamVersion));
									break process;
								}
							}
							else if (isLive && isRepeater && appInstanceAPI.getMediaReaderContentType(streamExt2) != 2)
							{
								MediaStreamMap streams = appInstanceAPI.getStreams();

								if (isRepeater)
									startLiveStreamRepeat(appCtx, parts.repeaterName);
								
	
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName2, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										retry = true;
										break process;
									}
									
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",1006/218)+httpURL+JSON.insert("",41*37)+streamName2);
									break process;
								}
								
							}
							
							// Both flags stay false without a session, which leads to the 403
							// branch.
							boolean isValidated = false;
							boolean isAccept = false;
							if (httpSession != null)
							{
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstanceAPI, streamName2, streamExt2, httpQuery, Base64.replace(534/111,""), httpSession, inputRequest.getRemoteAddr(), curTimeMillis, isDvr, isLive);
								isValidated = sessionValid.isValidated;
								isAccept = sessionValid.isActive;
							}
							
							// A session that fails validation gets 403 with a warning; one that is
							// validated but not active gets 403 silently. Setting isValidPath
							// stops the final block from overwriting the code with 404.
							if (!isValidated)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",9*37)+httpURL+Base64.replace(27+81,""));
								httpResp.setResponseCode(403);
								isValidPath = true;
							}
							else if (!isAccept)
							{
								httpResp.setResponseCode(403);
								isValidPath = true;
							}
							else
							{
								// getAndClearNotifyCreate makes notifySessionCreate run once per
								// session, on its first accepted request.
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstanceAPI);
								
								// Session values are the defaults, and query parameters override
								// them. A value that does not parse as a long is silently ignored:
								// "15000" sets 15000, while "abc" keeps the session's value.
								String vodTranscodeNgrp = httpSession == null?null:httpSession.getVODTranscodeNGRP();
								String ngrpQuery = queryMap.get(ngrpQueryParameter);
								if (ngrpQuery != null)
									vodTranscodeNgrp = ngrpQuery;
								
								long playStart = httpSession == null?0L:httpSession.getPlayStart();
								long playDuration = httpSession == null?-1L:httpSession.getPlayDuration();
								
								String playStartQuery = queryMap.get(playStartQueryParameter);
								if (playStartQuery != null)
								{
									try{playStart = Long.parseLong(playStartQuery);}catch(Exception e){};
								}
								String playDurationQuery = queryMap.get(playDurationQueryParameter);
								if (playDurationQuery != null)
								{
									try{playDuration = Long.parseLong(playDurationQuery);}catch(Exception e){};
								}

								
								// Rejections are checked in order: a session that is not accepted,
								// then a session-level redirect, then a stream-domain mismatch,
								// which counts only while domain protection is active on the
								// context.
								if (!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",23*61)+httpURL+Base64.replace(39*57,"")+httpSession.getSessionId()+"");
									httpResp.setResponseCode(403);
									isValidPath = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("",-65-26)+httpURL+Base64.replace(111-24,"")+httpSession.getSessionId()+JSON.insert("",21*43)+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResp);						
									isValidPath = true;
								}
								else if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && httpStreamerAppCtx.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",286/52)+httpURL+Base64.replace(1207/218,"")+httpSession.getSessionId()+Base64.replace(-32-59,"")+streamDomainStr+Base64.replace(1424/216,"")+httpSession.validStreamDomainToString());
									httpResp.setResponseCode(403);
									isValidPath = true;
								}
								else
								{
									boolean sendManifest = true;
									// When redirects are enabled and the file name lacks the given
									// marker string, the client is redirected to a URL carrying
									// its session id instead of getting the manifest. The URL is
									// built from playbackHost and the url-encoded app, instance
									// and stream names.
									if (mpegdashHttpRedirectEnabled == true && filePath.contains(JSON.insert("",35*59)) == false)
									{
										sendManifest = false;
										
										int uuidstart = filePath.lastIndexOf("");
										String filePath2 = filePath.substring(0,uuidstart)+Base64.replace(43*25,"")+httpSession.getSessionId()+filePath.substring(uuidstart, filePath.length());

										String redirectURL = playbackHost+""+HTTPStreamerUtils.urlEncode(appName)+""+HTTPStreamerUtils.urlEncode(appInstance)+""+HTTPStreamerUtils.urlEncode(streamName)+""+filePath2;
										
										int redirectCode = mpegdashHttpRedirectCode;  
										// The configured code (default 307) is replaced by 302
										// when the protocol string contains the given token,
										// unless that override is disabled.
										if (!mpegdashHttpRedirectDisable302 && httpProtocol.contains(Base64.replace(89-80, ""))==true)
											redirectCode = 302;
										if (debugLog)
											WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("",35*43)+httpURL+JSON.insert("",120+77)+httpSession.getSessionId()+JSON.insert("",57-(-20))+redirectURL+JSON.insert("",659/146)+redirectCode);

										
										httpSession.doSessionRedirect(httpResp, redirectURL, null, redirectCode);
										isValidPath = true;
									}
									
									
									if (sendManifest)
									{
										String mpegdashManifest = "";
															
	
										
										// Live streams take the manifest from the live index. VOD
										// first checks that the file exists, then builds an index
										// that honours play start and duration, caption languages
										// and ngrp. A null manifest leaves the string empty.
										if (!isDvr)
										{
											if (isLive)
											{
												indexLive = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamName, streamExt2, streamName2);
												if (indexLive == null)
													break process;
	
												MPEGDashProfileManifest profileManifest = indexLive.getManifest(manifestProfile, manifestid);
												if (profileManifest != null)
													mpegdashManifest = profileManifest.getManifest();
											}
											else
											{
												if (!doesFileExist(httpStreamerAppCtx,streamName, streamExt2, streamName2, httpSession))
													break process;
												
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appCtx, httpSession, streamName, streamExt2, streamName2, playStart, playDuration, timedTextRequest, vodTranscodeNgrp);
												if (index == null)
													break process;
												
												MPEGDashProfileManifest profileManifest = index.getManifest(manifestProfile, manifestid);
												if (profileManifest != null)
													mpegdashManifest = profileManifest.getManifest();
											}
										}
	
										// The manifest is a template. Placeholders for host,
										// application, instance, stream, file name, session id,
										// query, play range and ngrp are each replaced, either
										// with values from this request or with nothing.
										if (mpegdashManifest != null && mpegdashManifest.length() > 0)
										{
											if (true)
											{
												String mpegdashManifest2 = mpegdashManifest;
												mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(218/33,""), "");
												mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(41*43,""), "");
												mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(649/133,""), playbackHost);
												mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",79+93), HTTPStreamerUtils.urlEncode(appName));
												mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(77-2,""), HTTPStreamerUtils.urlEncode(appInstance));
												mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(93+123,""), HTTPStreamerUtils.urlEncode(streamName));
												
												int uuidstart = filePath.lastIndexOf("");
												// Outside origin mode, and when the marker is
												// absent, the session id is written into the file
												// name placed in the manifest, so segment requests
												// carry it back.
												if (isHTTPOrigin==false && filePath.contains(JSON.insert("",21*55))==false)
													filePath = filePath.substring(0,uuidstart)+Base64.replace(18+15,"")+httpSession.getSessionId()+filePath.substring(uuidstart, filePath.length());

												mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",724/220),filePath);
		
												// In origin mode the session placeholders are
												// removed, because sessions there are not tied to
												// URLs; otherwise they get a fixed prefix plus the
												// session id.
												if (isHTTPOrigin)
												{
													mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",7+43), "");
													mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",-53-(-34)), "");
												}
												else
												{
													mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(86+116,""), JSON.insert("",-21-(-30))+httpSession.getSessionId());
												}
												mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(-17-(-28),""), "");
												mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",472/83), "");
												
												if (httpQueryTrunc == null)
													httpQueryTrunc = "";
												
												// A non-empty filtered query is encoded with
												// Base64.encodeBytes (option 8) and substituted with
												// a prefix. An empty query removes the placeholder.
												if (httpQueryTrunc.length() > 0)
												{
													byte httpQueryTruncBytes[] = httpQueryTrunc.getBytes(JSON.insert("",15+83));
													String httpQueryTruncEncoded = Base64.encodeBytes(httpQueryTruncBytes, 8);
													httpQueryTruncEncoded = httpQueryTruncEncoded.replace("", "");
													httpQueryTruncEncoded = httpQueryTruncEncoded.replace("", "");
													mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(254/78,""), JSON.insert("",233/64)+httpQueryTruncEncoded);
												}
												else
												{
													mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(25*13,""), "");
												}
												
												// Only positive values are written into the
												// template, so the defaults of 0 for start and -1
												// for duration both remove their placeholders.
												if (playStart > 0)
												{
													mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(1095/250,""), JSON.insert("",513/75)+playStart);
												}
												else
												{
													mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",13*21), "");
												}
												
												if (playDuration > 0)
												{
													mpegdashManifest2 = mpegdashManifest2.replace(Base64.replace(697/142,""), JSON.insert("",561/128)+playDuration);
												}
												else
												{
													mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",11*45), "");
												}
												
												// ngrp is url-encoded as a parameter before it is
												// written into the template.
												if (vodTranscodeNgrp != null)
												{
													mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",-37-(-2)), JSON.insert("",443/103)+HTTPStreamerUtils.urlEncodeParam(vodTranscodeNgrp));
												}
												else
												{
													mpegdashManifest2 = mpegdashManifest2.replace(JSON.insert("",7-17), "");
												}
												
												mpegdashManifest = mpegdashManifest2;
											}
											
											// User-defined session headers are added before the
											// fixed content-type, cache-control, date and other
											// headers.
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResp);
	
											httpResp.setHeader(Base64.replace(61*5,""), playlistMimeType);
											httpResp.setHeader(JSON.insert("",61-30),httpStreamerAppCtx.getCacheControlPlaylist());
				
											
											httpResp.setHeader(Base64.replace(352/101,""), getHTTPDate());
											httpResp.setHeader(JSON.insert("",-57-(-14)),"");
											httpResp.setHeader(JSON.insert("",1-(-31)),"");
											httpResp.setHeader(Base64.replace(65+119,""),"");
											httpResp.setHeader(Base64.replace(16+42,""),"");
				
											// The manifest is encoded with the platform default
											// charset.
											byte[] b = mpegdashManifest.getBytes();
											
											byte[] res = b;
											 
											HTTPStreamerRequest httpRequest = (HTTPStreamerRequest) inputRequest;
											// setResponseBody applies the request's byte range to
											// the manifest bytes.
											setResponseBody(res, httpRequest.getByteRange(), (HTTPStreamerResponse)httpResp);
											isValidPath = true;
			
											// The session's I/O counter records the body plus
											// header size as one message.
											if (res != null && httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(res.length+httpResp.getHeaderSize(), 1);
										}
										else
										{
											// An empty manifest is retried only for repeaters,
											// where the source may still be arriving; otherwise
											// the result is 404.
											if (isRepeater)
												retry = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.insert("",31-5)+e.toString());
			e.printStackTrace();
		}

		
		// Nothing answered: a retry parks the raw request for the next service tick, which also
		// applies requestTimeout; otherwise the response becomes 404.
		if (isValidPath == false)
		{
			if (retry)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) inputRequest).getRTMPRequest());
			else
				httpResp.setResponseCode(404);
		}
	}
	
	
	
	/**
	 * Reduces the decoded URL to its file-name part and lower-cases it. Chunk-id parsing and the
	 * file names placed in manifests and redirects therefore always see lower case.
	 */
	private final String extractFileName(String httpURL)
	{
		String filePath = httpURL;
		
		int p = httpURL.lastIndexOf("");
		if (p >= 0)
			filePath = httpURL.substring(p+1);

		p = filePath.indexOf("");
		if (p >= 0)
			filePath = filePath.substring(0,p);

		return filePath.toLowerCase();
	}
	
	/**
	 * Serves one media segment or init segment. It uses the same URL decoding, context lookup,
	 * licence throttle and session handling as onManifest, but has no readiness phase. retry is
	 * never set here, so every request that cannot be answered gets 404 and is never parked.
	 */
	public void onMediaFile(long curTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest inputRequest, IHTTPResponse httpResp)
	{
	    boolean retry = false;
		boolean isValidPath = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.replace(1092/228,""));

		
		process:
		try
		{
			String httpURLBase64 = inputRequest.getHeader(Base64.replace(43-(-34),""));
			
			if (httpURLBase64 != null)
			{
				String httpURL = HTTPStreamerUtils.urlDecode(httpURLBase64);

				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.replace(-22-(-26),"")+httpURL);
				
				MPEGDashStreamingURL mpegdashURL = new MPEGDashStreamingURL(httpURL, true);
				
				String appName = mpegdashURL.getAppName();
				String appInstance = mpegdashURL.getAppInstanceName();
				String streamName = mpegdashURL.getStreamName();
				String httpQuery = mpegdashURL.getQueryStr();
				
				String filePath = extractFileName(httpURL);

				Map<String, String> queryMap = HTTPUtils.splitQueryStr(httpQuery);
				
				MPEGDashChunkId mpegdashChunkId = MPEGDashChunkId.parseFilename(filePath);
				mpegdashChunkId.getChunkType();
				mpegdashChunkId.getChunkFormat();
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.replace(43-28,"")+mpegdashChunkId.toString());
				
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",31*47)+httpURL+JSON.insert("",121+61)+appName+""+appInstance+Base64.replace(39-(-28),""));
				}
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appCtx;
					IApplicationInstance appInstanceAPI = appCtx.getAppInstance();
					setThreadContext(appInstanceAPI);
			        
					String streamDomainStr = getStreamDomainStr(appInstanceAPI, streamName);
					
					String streamExt = null;

					
					IHTTPStreamerMPEGDashIndex index = null;
					IHTTPStreamerMPEGDashIndex indexLive = null;
	
					boolean isLive = isLive(appInstanceAPI);
					boolean isRepeater = isRepeater(appInstanceAPI);
					boolean isDvr = isDvr(appInstanceAPI, queryMap);
					
					TimedTextRequest timedTextRequest = this.parseCaptionRequest(appInstanceAPI,queryMap);

					
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					// The session id embedded in the chunk file name is used first, and the query
					// string only when it is empty.
					String querySessionId = mpegdashChunkId.getSessionId();
					if (querySessionId.length() <= 0)
						querySessionId = parseSessionId(httpQuery);;
					
					queryMap.remove(Base64.replace(91-2,""));

					// The same 5000 ms throttled licence check as in onManifest, sharing the same
					// timestamp.
					boolean isHTTPOrigin = appCtx.isHTTPOriginOn();
					if (isHTTPOrigin)
					{
						if (super.lastHTTPOriginLicenseCheck < 0 || curTimeMillis-super.lastHTTPOriginLicenseCheck > 5000)
						{
							super.lastHTTPOriginLicenseCheck = curTimeMillis;
							
							try
							{
								String secure = (String) MediaStreamBase.sinfo.get("");
								String kc = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), secure);
								if (kc.indexOf(Base64.replace(980/164,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && kc.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.replace(57-13,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
						        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					HTTPSessionGetResponse get = getOrCreateSession(inputRequest, this, appCtx, querySessionId, streamDomainStr, isHTTPOrigin, curTimeMillis);
					IHTTPStreamerSession httpSession = get.httpStreamerSession;
					boolean notifyCreate = get.didCreate;
					
					String streamNameFile = null;
					// validate the stream name
					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inputRequest), appInstanceAPI, isRepeater, streamName);
					if (parts.resolvedName != null)
					{
						streamNameFile = parts.resolvedName;
						streamExt = parts.streamExt;

						// New sessions get the resolved name and extension. DVR sessions get a
						// DvrSessionInfo without a playlist request here, unlike in the manifest
						// path.
						if (notifyCreate)
						{
							httpSession.setStreamExt(streamExt);
							httpSession.setStreamName(streamNameFile);

							if (isDvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceAPI, dvrId));
						}
						
						boolean isValidated = false;
						boolean isAccept = false;
						// A session type of 0 is replaced later by determineSessionType from the
						// live and DVR flags.
						int streamType = 0;
						if (httpSession != null)
						{
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstanceAPI, streamNameFile, streamExt, httpQuery, Base64.replace(540/123,""), httpSession, inputRequest.getRemoteAddr(), curTimeMillis, isDvr, isLive);
							isValidated = sessionValid.isValidated;
							isAccept = sessionValid.isActive;
							streamType = httpSession.getSessionType();
							// The session is registered on the connection only when it exists, so
							// service ticks touch it.
							sessionInfo.addHTTPSession(httpSession);						
						}
						
						// A failed validation or an inactive session gets 403; isValidPath keeps
						// the final block from replacing it with 404.
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",-21-(-51))+httpURL+Base64.replace(36+51,""));
							httpResp.setResponseCode(403);
							isValidPath = true;
						}
						else if (!isAccept)
						{
							httpResp.setResponseCode(403);
							isValidPath = true;
						}
						else
						{
							if (httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession, appInstanceAPI);
							
							// The order differs from onManifest: the stream-domain check comes
							// first here, then acceptance, then redirect.
							if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && httpStreamerAppCtx.isStreamDomainProtectionActive())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace(710/137,"")+httpURL+JSON.insert("",59*61)+streamDomainStr+JSON.insert("",752/179)+httpSession.validStreamDomainToString());
								httpResp.setResponseCode(403);
								isValidPath = true;
							}
							else if (httpSession != null && httpSession.isAcceptSession() == false)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace(497/131,"")+httpURL+Base64.replace(37*39,""));
								httpResp.setResponseCode(403);
								isValidPath = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("",21+-19)+httpURL+Base64.replace(36+24,"")+httpSession.getSessionId()+Base64.replace(122-16,"")+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResp);						
								isValidPath = true;
							}
							else
							{
								if (streamType == 0)
									streamType = determineSessionType(isLive, isDvr);

								String vodTranscodeNgrp = httpSession == null?null:httpSession.getVODTranscodeNGRP();
								String ngrpQuery = queryMap.get(ngrpQueryParameter);
								if (ngrpQuery != null)
									vodTranscodeNgrp = ngrpQuery;
								
								long playStart = httpSession == null?0L:httpSession.getPlayStart();
								long playDuration = httpSession == null?-1L:httpSession.getPlayDuration();
								
								String playStartQuery = queryMap.get(playStartQueryParameter);
								if (playStartQuery != null)
								{
									try{playStart = Long.parseLong(playStartQuery);}catch(Exception e){};
								}
								String playDurationQuery = queryMap.get(playDurationQueryParameter);
								if (playDurationQuery != null)
								{
									try{playDuration = Long.parseLong(playDurationQuery);}catch(Exception e){};
								}
								
								MPEGDashDashChunk chunk = null;
								String mimeType = null;
								// Type 3 serves no chunk, so the request ends in 404. Type 1 reads
								// the live index, type 2 reads the VOD index with play range,
								// captions and ngrp, and any other type is logged and gets 404.
								if(streamType == 3)
								{
									// no chunk is served for this session type
								}
								else if(streamType == 1)
								{
									indexLive = httpSession == null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx,httpSession,streamName,streamExt,streamNameFile);
									if (indexLive == null)
										break process;
									
									// A failing getChunk is only logged; chunk stays null and the
									// request gets 404.
									try
									{
										chunk = indexLive.getChunk(mpegdashChunkId);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace(34-(-2),"")+e.toString());
									}
									
									mimeType = mpegdashChunkId.getMimeType();
									// Only media chunks are recorded on the session; init segments
									// are not logged.
									if (!mpegdashChunkId.isInit() && chunk != null)
										((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(chunk);
									
								}
								else if(streamType == 2)
								{
									index = httpSession == null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appCtx,httpSession,streamName,streamExt,streamNameFile, playStart, playDuration, timedTextRequest, vodTranscodeNgrp);
									if (index == null)
										break process;
									
									try
									{
										chunk = index.getChunk(mpegdashChunkId);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",31+122)+e.toString());
									}
									
									mimeType = mpegdashChunkId.getMimeType();
									// Same rule for VOD: init segments are served but not
									// recorded.
									if (!mpegdashChunkId.isInit() && chunk != null)
										((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(chunk);
								}
								else
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("",100+90)+streamType+JSON.insert("",27-10));
									break process;
								}
								
								// checkAndSetPlayLogged makes the play event get logged once per
								// session. The fragments are written honouring the byte range, and
								// the bytes actually written feed both the stream's media I/O
								// counter and the session counter, which also adds header size.
								if (chunk != null)
								{
									int bytesWritten = 0;
									if (!httpSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(LOG_CLASS).info(null, httpSession.getStream(), JSON.insert("",357/78),"",200,httpSession.getStreamName());
	
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResp);
								
									
									httpResp.setHeader(JSON.insert("",344/66), mimeType);
		            				httpResp.setHeader(Base64.replace(7-62,""),httpStreamerAppCtx.getCacheControlMediaChunk());
			    					httpResp.setHeader(JSON.insert("",-63-11),getHTTPDate());
									httpResp.setHeader(Base64.replace(49*7,""),"");
									httpResp.setHeader(JSON.insert("",74+11),"");
									httpResp.setHeader(Base64.replace(47*57,""),"");
									httpResp.setHeader(Base64.replace(114+84,""),"");
									
									byte fragmentData[] = chunk.getFragments().toByteArray();
									bytesWritten = setResponseBody(fragmentData, ((HTTPStreamerRequest) inputRequest).getByteRange(), (HTTPStreamerResponse) httpResp);
									
			        				if (debugLog)
			        					WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.insert("",29*43)+bytesWritten);
			                        if (httpSession != null)
			                        {
			    						IMediaStream stream = httpSession.getStream();
			                            if (stream != null)
			                            {
			                            	stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
			                            }
			                            if (httpSession != null)
			                            	httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+httpResp.getHeaderSize(), 1);
			                        }
			                        isValidPath = true;
								}
								
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.insert("",1+115)+e.toString());
			e.printStackTrace();
		}

		
		if (isValidPath == false)
		{
			if (retry)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) inputRequest).getRTMPRequest());
			else
				httpResp.setResponseCode(404);
		}
	}
	

	/**
	 * Factory method behind IHTTPSessionFactory; every session this adapter creates is an
	 * HTTPStreamerSessionMPEGDash, which the handlers' casts rely on.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}
	
	/**
	 * Always returns a non-null TimedTextRequest. It stays empty when the caption parameter is
	 * absent or empty, or when language parsing throws, because the setters run only after
	 * parseTimedTextLanguageIDs succeeds. The language string is lower-cased first, so "EN" is
	 * stored and parsed as "en".
	 */
	private final TimedTextRequest parseCaptionRequest(IApplicationInstance appInstanceAPI, Map<String, String> queryMap)
	{
	        TimedTextRequest timedTextVODRequest = new TimedTextRequest();
	        String languageStr = queryMap.get(captionLanguageQueryParameter);
	        	
	        if (StringUtils.isNotEmpty(languageStr))
	        {
	            languageStr = languageStr.toLowerCase();
	            try
		        {
	            	List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageStr);
	                
	            	timedTextVODRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
	            	timedTextVODRequest.setLanguageRequestStr(languageStr);
	            	timedTextVODRequest.setLanguageIDs(languageIDs);
		        }
	            catch (Exception ex)
	            {
	            }
	            
	        }
	        return timedTextVODRequest;
	}
	
}
