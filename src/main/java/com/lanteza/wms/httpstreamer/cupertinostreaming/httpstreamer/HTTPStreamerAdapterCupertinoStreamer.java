package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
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

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Single class key used for every logger lookup in this adapter, so all its messages go to one
	 * logger.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> adapterClass = HTTPStreamerAdapterCupertinoStreamer.class;
	/**
	 * Turns on the extra request tracing below; init() sets it from either of two properties, and
	 * forces it on whenever the logger itself has debug enabled.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds a parked request may be retried by service() ticks, counted from the request's
	 * creation time; after that it is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of no I/O after which a connection flagged close-on-idle is closed, but only
	 * once nothing is left queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Serves two limits in service(): the idle time allowed on a keep-alive connection with no
	 * queued writes, and the time queued write bytes may stay unchanged before the connection is
	 * treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	// defaults, can be overridden by the adapter properties in init()
	protected String playlistMimeType 		= 		JSON.insert("", 61 * 63);
	/**
	 * videoMimeType is the default Content-Type for media chunks; onMediaFile switches to one of
	 * the three audio types when the chunk's stream mode is 2, 3 or 4.
	 */
	protected String videoMimeType 			= 		JSON.insert("", 316 / 59);
	protected String audioAACMimeType 		= 		Base64.replace(957 / 167, "");
	protected String audioMP3MimeType 		= 		JSON.insert("", 18 + 34);
	protected String audioAC3MimeType 		= 		JSON.insert("", 46 - -16);
	/**
	 * Content-Type sent with encryption key bodies by onEncKey.
	 */
	protected String keyMimeType 			= 		Base64.replace(41 * 21, "");
	
	/**
	 * Query parameter names the adapter reads itself. filterUserQueryParams removes these keys
	 * before the rest of the query string is copied into generated playlist URLs, so they are not
	 * passed on twice.
	 */
	protected String audioOnlyQueryParameter = 		Base64.replace(-27 - 30, "");
	protected String playStartQueryParameter =		Base64.replace(-22 - 8, "");
	/**
	 * The two DVR playlist parameter names are not read in init(); isDvrRequested overwrites them
	 * from the application's DVR properties every time a DVR request is seen, so these are
	 * per-adapter values shared by all requests.
	 */
	protected String dvrPlaylistStartQueryParameter =	JSON.insert("", 1 + 13);
	protected String playDurationQueryParameter =	JSON.insert("", 48 - 39);
	protected String dvrPlaylistDurationQueryParameter = JSON.insert("", 146 / 31);
	protected String ngrpQueryParameter = 		Base64.replace(369 / 65, "");
	/**
	 * Both caption parameters feed buildTimedTextRequest, which passes language and file name
	 * choices on to index lookups.
	 */
	protected String captionLanguageQueryParameter = JSON.insert("", 537 / 85);
	protected String captionFilenameQueryParameter	= Base64.replace(9 * 29, "");
	
	@Override
	public void init()
	{
		// The base init runs first so getProperties() below returns the adapter's loaded
		// properties.
		super.init();
		setSessionProtocol(1);
		// Later code casts super.dvrPlayerAdapter to DvrPlayerAdapterCupertino for absolute
		// playlists, adapter context and chunk conversion, so this assignment must stay a
		// DvrPlayerAdapterCupertino.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		// Each lookup passes the current field value as the default, so a missing property keeps
		// the initializer value.
		playlistMimeType		= getProperties().getPropertyStr(Base64.replace(35 + 23, ""), playlistMimeType);
		videoMimeType			= getProperties().getPropertyStr(Base64.replace(-18 - 47, ""), videoMimeType);
		audioAACMimeType		= getProperties().getPropertyStr(Base64.replace(89 - 30, ""), audioAACMimeType);
		audioMP3MimeType		= getProperties().getPropertyStr(JSON.insert("", -4 - -58), audioMP3MimeType);
		audioAC3MimeType		= getProperties().getPropertyStr(JSON.insert("", 103 - 4), audioAC3MimeType);
		keyMimeType				= getProperties().getPropertyStr(JSON.insert("", 1208 / 204), keyMimeType);
		
		// Timeout properties are read as integers in milliseconds, the same unit service()
		// compares against System.currentTimeMillis() differences.
		requestTimeout 			= getProperties().getPropertyInt(JSON.insert("", 39 - 13), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.insert("", 83 + 99), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.replace(-53 - 6, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.replace(990 / 185, ""), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.insert("", 59 * 39), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.replace(619 / 152, ""), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.replace(11 * 53, ""), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.insert("", -48 - -46), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.insert("", 41 * 37), captionFilenameQueryParameter);

		// Two property names can enable debug logging; the second read uses the first result as
		// its default, so the second name wins when both are set.
		debugLog = getProperties().getPropertyBoolean(JSON.insert("", 31 * 29), debugLog);
		debugLog = getProperties().getPropertyBoolean(JSON.insert("", 6 + 36), debugLog);
		
		// Debug level on the logger overrides the properties and always enables the tracing.
		if (WMSLoggerFactory.getLogger(adapterClass).isDebugEnabled())
			debugLog = true;
		
	}
	
	/**
	 * Looks in the URL path first and falls back to the base class parsing of the query string
	 * only when the path yields no id, so a path id wins over a query id.
	 */
	protected String parseSessionId(String urlPath, String queryStr)
	{
		String sessionId = null;
		sessionId = parseSessionId(urlPath);
		if (sessionId == null)
			sessionId = super.parseSessionId(queryStr);
		return sessionId;
	}
	
	@Override
	protected String parseSessionId(String urlPath)
	{
		// Returns null when the path is null, empty, or has no part that starts with the marker.
		String sessionId = null;
		if (urlPath != null && urlPath.length() > 0)
		{
			int p1 = urlPath.lastIndexOf("");
			// The test is p1 > 0, not >= 0: a separator at position 0 leaves the whole path in
			// place instead of cutting it.
			if (p1 > 0)
				urlPath = urlPath.substring(p1+1);
			String[] parts = urlPath.split("");
			// Scans the split parts in order and stops at the first trimmed, non-empty part that
			// starts with the marker.
			for(int i=0; i<parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0 && part.startsWith(""))
				{
					// A second delimiter inside the part ends the id; without one, the id runs to
					// the end of the part.
					int p2 = part.indexOf("");
					if (p2 > 0)
					{
						// substring(1, ...) drops exactly one leading character, so the marker is
						// treated as a single character.
						sessionId = part.substring(1, p2);
					}
					else
					{	
						sessionId = part.substring(1);
					}
					break;
				}
			}	
		}
		return sessionId;
	}

	// returns the first part of the last path element that starts with the marker, without the marker
	private final String parseFirstSessionId(String urlPath)
	{
		// Unlike parseSessionId, parts are not trimmed or skipped when empty and the id is not cut
		// at a second delimiter, so the value keeps everything after the one-character marker; the
		// subtitle handlers use it as the parent stream name.
		String sessionId = null;
		if (urlPath != null && urlPath.length() > 0)
		{
			int p1 = urlPath.lastIndexOf("");
			if (p1 > 0)
				urlPath = urlPath.substring(p1+1);
			String[] parts = urlPath.split("");
			if (parts != null && parts.length > 0)
			{
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i];
					if (part.startsWith(""))
					{
						sessionId = part.substring(1);
						break;
					}
				}	
			}
		}
		return sessionId;
	}
	
	/**
	 * Reads two properties from the application's HTTP streamer properties; the first defaults to
	 * 10000 and the second, when present, replaces it.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = properties.getPropertyInt(Base64.replace(45 * 51, ""), 10000);
		chunkDurationTarget = properties.getPropertyInt(JSON.insert("", 30 - -1), chunkDurationTarget);
		return chunkDurationTarget;
	}

	@Override
	public boolean canHandle(String baseUrl)
	{    	
		// Cuts baseUrl at the first occurrence of a fixed delimiter so the base class match sees
		// only the part before it.
		int pos = baseUrl.indexOf("");
		if (pos >= 0)
			baseUrl = baseUrl.substring(0,pos);
		
		boolean canHandle = super.canHandle(baseUrl);
		// Debug trace of the trimmed URL and the match result.
		if (debugLog)
			WMSLoggerFactory.getLogger(adapterClass).debug(Base64.replace(-20 - 25, "")+baseUrl+JSON.insert("", -5 - -24)+canHandle);
		return canHandle;
	}
	
	/**
	 * Entry point per request message. Type 3 messages are ticks with no request of their own:
	 * they retry a parked request, or, when none is parked, run the idle and stall checks and keep
	 * the connection's HTTP sessions alive.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long currTime = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3)
		{
			// The RtmpSessionInfo is read from a connection attribute and used without a null
			// check, so the connection must already carry it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 43 + 82));
			// Removing the parked request first lets the handler park it again if its content is
			// still missing; isPendingRequest() below then tells whether that happened.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
	
			if (pendingRequest != null)
			{	
				//handle requests pending streams
				serviceMsg(currTime, session, pendingRequest, rtmpResponse);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the request's creation, not from the last retry.
					// Example: created at 1000 ms, requestTimeout 8000, tick at 9100 ms gives 8100
					// > 8000, so it is dropped and the tick's response gets 404.
					if ((currTime - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 63 * 55)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// check idle connection
				long lastIo = currTime - session.getLastIoTime();
				// Bytes queued for writing on the connection; zero means everything sent so far
				// has been flushed.
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				boolean abort = false;
				
				if (bytesToWriteBytes <= 0)
				{
					// With nothing queued, the stall tracker is reset to -1 so the next stall
					// measurement starts fresh.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections use the shorter tcpTimeToLive and do not set
					// abort, so their HTTP sessions are still touched on this tick.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIo >= tcpTimeToLive)
							session.close();
					}
					else
					{
						// Keep-alive connections get the longer limit; closing here sets abort so
						// closed sessions are not refreshed.
						if (lastIo >= tcpKeepAliveTimeout)
						{
							session.close();
							abort = true;
						}
					}
				}
				else
				{
					// Stall detection: whenever the queued byte count changes, its value and time
					// are recorded; if it stays the same for longer than tcpKeepAliveTimeout the
					// connection is closed. Example: 5000 bytes queued at 0 ms and still 5000 at
					// 5001 ms with the default 5000 closes it.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// close when the scheduled writes have not moved for too long
					if (lastBytesToWriteBytes == -1 || (lastBytesToWriteBytes != bytesToWriteBytes))
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currTime);
					}
					else
					{
						if ((currTime - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							abort = true;
						}
					}
				}
							
				// Touching every HTTP session registered on this connection keeps them from
				// expiring while the connection is alive.
				if (!abort)
				{
					// The double cast turns the stored raw set into a typed set without a
					// per-element check.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession: httpSessions)
					{
						httpSession.touch(currTime);
					}
				}
			}
		}
		else
		{
			// Any message other than a tick is a fresh request and is dispatched at once.
			serviceMsg(currTime, session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * Wraps the message as an HTTP request and response, records the client's connection-close
	 * preference, and calls exactly one on* handler chosen by the path ending. A path matching no
	 * ending is left with whatever response the wrappers hold.
	 */
	public void serviceMsg(long currTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{

	        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(21 * 37, ""));
			String urlPath = rtmpRequest.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(adapterClass).debug(Base64.replace(33 * 19, "")+urlPath);

			HTTPStreamerRequest httpRequest =  new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse =  new HTTPStreamerResponse(rtmpResponse);
					
			// When checkValidRequest rejects the request, no handler runs and the response is left
			// as that check set it.
			if (checkValidRequest(httpRequest, httpResponse))
			{
				IVHost vhost = rtmpRequest.getVHost();
				
	    		// The close-on-idle flag is set on every request, so the latest request on the
	    		// connection decides which idle limit service() applies.
	    		String closeHeader = httpRequest.getHeader(Base64.replace(264 / 84, ""));
				boolean closeOnIdle = false;
	    		if (closeHeader != null && closeHeader.equalsIgnoreCase(Base64.replace(19 + 84, "")))
	    			closeOnIdle = true;
	
	    	   	rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
		    	
				// check for availability check
				boolean availabilityCheck = false;
	    		// A request whose byte range prints as one fixed value is handled as an
	    		// availability check instead of a normal fetch.
	    		HTTPStreamerByteRange byteRangeRequest = httpRequest.getByteRange();
				if (byteRangeRequest != null)
				{
					String byteRangeRequestStr = byteRangeRequest.toString();
					if (byteRangeRequestStr.equals(JSON.insert("", 11 - -51)))
						availabilityCheck = true;
				}

				// Dispatch uses the path cut at the first delimiter; the handlers re-read the full
				// URL from the request header themselves.
				int p = urlPath.indexOf("");
				if (p >= 0)
					urlPath = urlPath.substring(0, p);
	
				// The order of tests matters: the availability check beats any path, and the
				// subtitle list test runs before the playlist endings, so a path that passes it
				// never reaches onPlaylist.
				if (availabilityCheck)
				{
	    			onCheckAvailability(currTime, session, vhost, httpRequest, httpResponse);
				}
				else if (isSubtitlePlaylistPath(urlPath))
				{
					onSubtitlelist(currTime,session,vhost,httpRequest,httpResponse);
				}
				else if (urlPath.endsWith(JSON.insert("", 36 - 29)) || urlPath.endsWith(Base64.replace(-65 - -56, "")))
				{
	    	    	onPlaylist(currTime, session, vhost, httpRequest, httpResponse);
				}
				else if (urlPath.endsWith(Base64.replace(53 * 27, "")))
				{
	    			onEncKey(currTime, session, vhost, httpRequest, httpResponse);
				}
				else if (urlPath.endsWith(Base64.replace(-62 - -18, "")) || urlPath.endsWith(Base64.replace(944 / 253, ""))
						|| urlPath.endsWith(JSON.insert("", 630 / 171)))
				{
	    			onMediaFile(currTime, session, vhost, httpRequest, httpResponse);
				}
				else if (urlPath.endsWith(JSON.insert("", 163 / 48)))
				{
					onSubtitleChunk(currTime, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch(Exception e)
		{
        	// Errors are logged and swallowed, so a failed dispatch leaves the response unchanged.
        	WMSLoggerFactory.getLogger(adapterClass).error(JSON.insert("", 63 * 55)+e.toString());
        	e.printStackTrace();
		}
	}

	/**
	 * A subtitle list needs both a fixed ending and a fixed substring in the path; the ending
	 * alone is not enough.
	 */
	private final boolean isSubtitlePlaylistPath(String urlPath) {
		return urlPath.endsWith(Base64.replace(257 / 79, "")) && urlPath.contains(Base64.replace(-21 - -39, ""));
	}

	// If not handled, responds with 404 or keeps the request pending
	public void onCheckAvailability(long currTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Every break out of the labelled block leaves handled false and falls to the tail below,
		// which answers 404 or parks the request.
		RequestInfo requestInfo = new RequestInfo();
        requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(11 * 51, ""));
		
		process:
		{
			try
			{
				// Fails when the request has no URL header or the application context cannot be
				// found; both end in 404.
				if (requestInfo.populateFromRequest(httpRequest, JSON.insert("", 19 * 13)))
				{
			    	setThreadContext(requestInfo.appInstance);

			    	boolean isLive = isLive(requestInfo.appInstance);
			    	boolean isRepeater = isRepeater(requestInfo.appInstance);
					boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
					// packetizerName is the DVR packetizer or repeater name picked from the two
					// flags and is used only to look up the DVR stream manager.
					String packetizerName = determineDvrId(isDvr, isRepeater);
					
					// A throwaway session filled from the request lets resolveStreamName work
					// without creating a tracked session for a mere availability check.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
					String resolvedName = streamNameParts.resolvedName;
					if (resolvedName != null)
					{
				    	String body = "";
				    	
				    	// Media reader content type 2 is the branch that uses an index file; it
				    	// only needs the file to exist before answering.
				    	if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    	{
						    if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
						    	break process;
				    		
							body = JSON.insert("", -14 + 48);
				    	}
				    	else if (isDvr)
				    	{
							// On a repeater the DVR repeat is started before the lookup, so a
							// later retry can find the stream once it arrives.
							if (isRepeater)
								startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
		
							// The last argument is true for a non-repeater and false for a
							// repeater.
							IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, packetizerName, resolvedName, !isRepeater);
							if (dvrStreamMgr == null)
							{
								// A repeater whose stream has not arrived yet parks the request
								// for retry on ticks; a local stream that is missing is logged and
								// answered with 404.
								if (isRepeater)
								{
									requestInfo.pending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 63 * 55), Base64.replace(342 / 70, ""), requestInfo.requestUrl, resolvedName));
								break process;
							}
							
							// The stream store is looked up under the version for this stream; a
							// missing store is handled like a missing manager.
							String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, createPhantomSessionIfNeeded(null, httpRequest), resolvedName);
							if (dvrStreamMgr.getStreamStore(streamTimeTableVersion) == null)
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 39 - -28), Base64.replace(239 / 48, ""), requestInfo.requestUrl, streamTimeTableVersion));
								break process;
							}
							
							body = JSON.insert("", 1219 / 222);
				    	}
				    	else if (isLive)
				    	{
				    		MediaStreamMap streams = requestInfo.appInstance.getStreams();
				    		if(isRepeater)
				    			startLiveStreamRepeat(requestInfo.appContext,streamNameParts.repeaterName);
				    		
							// The final false argument means the packetizer is only looked up, so
							// a stream without one falls to the repeater or 404 path.
							if (streams.getLiveStreamPacketizer(resolvedName, super.liveStreamPacketizer, false) == null)
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 57 * 33)+requestInfo.requestUrl+Base64.replace(6 + 28, "")+resolvedName);
								break process;
							}
				    		
							body = JSON.insert("", 678 / 124);				
				    	}
				    	else
				    	{
						    if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
						    	break process;
				    		
							body = JSON.insert("", 13 - -53);
				    	}
						
						// Headers use the playlist mime type and the context's playlist cache
						// setting; the body is written raw, without byte-range handling.
						httpResponse.setHeader(Base64.replace(98 + 118, ""), playlistMimeType);
						httpResponse.setHeader(Base64.replace(81 + 27, ""), requestInfo.appContext.getCacheControlPlaylist());
						httpResponse.setHeader(Base64.replace(793 / 206, ""), getHTTPDate());
		
						httpResponse.getOutputStream().write(body.getBytes());
						requestInfo.handled = true;
					}
				}
			}
			catch(Exception e)
			{
	        	WMSLoggerFactory.getLogger(adapterClass).error(JSON.insert("", 1 - -24)+e.toString());
	        	e.printStackTrace();
			}
		}
		
		// Shared tail: parked requests are stored on the connection as the original message so
		// service() can replay them; anything else unhandled gets 404.
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}	
	}	

	/**
	 * Returns the given session unchanged, or a new unregistered Cupertino session filled from the
	 * request when it is null, so callers can always pass a non-null session to name resolution.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession tmpSession = httpSession;
		if(tmpSession == null)
		{
			tmpSession = new HTTPStreamerSessionCupertino();
			if(req != null) tmpSession.extractHTTPRequestInfo(req);
		}
		return(tmpSession);
	}
	
	// If not handled, responds with 404 or keeps the request pending
	public void onPlaylist(long currTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Builds either a master playlist (a list of variant playlists) or a chunk list for one
		// stream. The steps are: origin licence check, session lookup, DVR setup, repeater start,
		// authentication, accept, redirect and domain checks, body generation, placeholder
		// replacement, optional gzip and write.
		RequestInfo requestInfo = new RequestInfo();
        requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 32 + 44));

		process:
		{
		try
		{
			if (requestInfo.populateFromRequest(httpRequest, Base64.replace(693 / 112, "")))
			{
		    	setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				// Session id from the path first, then from the query string.
				String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
	            boolean httpOriginMode = requestInfo.appContext.isHTTPOriginOn();
	            // In origin mode a licence check runs at most once every 5000 ms per adapter,
	            // tracked by a field shared with the base class. The timestamp is updated before
	            // the check, so after a failure other requests skip it until the window passes;
	            // any failure is rethrown as LicensingException into the surrounding try.
	            if (httpOriginMode)
	            {
	            	if (super.lastHTTPOriginLicenseCheck < 0 ||
	            		(currTime - super.lastHTTPOriginLicenseCheck) > 5000)
	            	{
	            		super.lastHTTPOriginLicenseCheck = currTime;
		            	try
		            	{
		            		String sigData = (String)MediaStreamBase.sinfo.get("");
		            		String fullName = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sigData);
		            		if ((fullName.indexOf(JSON.insert("", 13 * 17)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
			            	 && (fullName.indexOf(""+
			            			(String)MediaStreamBase.sinfo.get(Base64.replace(94 + 65, ""))+""+
			            			RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
			            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		            	}
		            	catch(Exception licE)
		            	{
		            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		            	}
	            	}
	            }               
	            
				// getOrCreateSession receives this adapter as session factory, so new sessions
				// come from createHTTPSessionInstance(); didCreate marks the first request of a
				// session.
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginMode, currTime);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean isNewHttpSession = httpSessionResp.didCreate;

				boolean isChunkList = !requestInfo.streamingUrl.isChunkList();
				boolean isLive = isLive(requestInfo.appInstance);
		    	boolean isRepeater = isRepeater(requestInfo.appInstance);
		    	// Besides deciding DVR, this call may rewrite the DVR start and duration parameter
		    	// names from the DVR properties.
		    	boolean isDvr = isDvrRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrId = determineDvrId(isDvr, isRepeater);

		    	DvrPlaylistRequest dvrPlaylistRequest = null;
		    	IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		    	// Caption choices from the query are bundled once and passed to every index lookup
		    	// below.
		    	TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

		    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),requestInfo.appInstance, isRepeater, requestInfo.streamName);
				String resolvedName = streamNameParts.resolvedName;

				if (resolvedName != null)
				{
			    	// Without a session the request is only logged and ends in 404.
			    	if (httpSession == null)
			    	{
			    		WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(74 - 69, "")+requestInfo.requestUrl+Base64.replace(402 / 124, "")+requestInfo.appName+""+requestInfo.appInstanceName);
			    	}
			    	else
			    	{
            			// On the first request of a DVR repeater session, repeats are started for
            			// every child stream listed in the index, so they begin pulling before
            			// their own playlists are asked for. The loop stops at the first child
            			// whose name does not resolve.
            			if (isNewHttpSession && (isDvr && isRepeater))
            			{
	    			    	if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
	    			    	{
    			    			IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, 0L, 0L, timedTextRequest, null);
    			    			if (index != null)
    			    			{
    			    				List streamNames = index.getStreamNames();
    			    				
    			    				for(int i=0; i<streamNames.size(); i++)
    			    				{
    			    					String childStreamName = (String)streamNames.get(i);
    			    					
	    			    				HTTPStreamerStreamNameParts childStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, childStreamName);
	    			    				if(childStreamNameParts.resolvedName == null)
			    			    		{
	    			    					break;
			    			    		}
    			    					if(isRepeater)
    			    						startDvrRepeat(requestInfo.appContext, childStreamNameParts.repeaterName);
    			    				}
    			    			}	
	    			    	}
	    			    	else
	    			    	{
	    			    		if (resolvedName == null)
	    			    			break process;
	    			    		if (isRepeater)
	    			    			startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
	    			    	}
            			}
            	    	
	    				// Later requests of a session reuse the playlist request and bitrate
	    				// alignment stored with it; only the first request builds them.
	    				if (isDvr)
	    				{
	    					if (!isNewHttpSession)
	    					{
	    						if (httpSession != null)
	    						{
	    							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
	    							if (dvrSessionInfo != null)
	    							{
	    								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
	    								dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	    							}
	    						}
	    					}
	    					else if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			    	    	{
			    		    	if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, resolvedName, httpSession))
			    		    	{
	    	    			    	// For an index source, one DVR store is collected per child
	    	    			    	// stream together with its bitrate, so the lists stay in step
	    	    			    	// for the alignment built below.
	    	    			    	IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, 0L, 0L, timedTextRequest, null);
    	    			    		List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
    	    			    		List<Long> bitrateList = new ArrayList<Long>();
	    	    			    	if (index != null)
	    	    			    	{
	    	    			    		List streamBitrates = index.getStreamBitrates();
	    	    			    		List streamNames = index.getStreamNames();
	    	    			    		
	    	    			    		for(int i=0; i<streamNames.size(); i++)
	    	    			    		{
	    	    			    			String childStreamName = (String)streamNames.get(i);
	    	    			    			// streamBitrates is read by the same position as
	    	    			    			// streamNames, so the index must return both lists in
	    	    			    			// the same order and length, with Long entries.
	    	    			    			long childStreamBitrate = (Long)streamBitrates.get(i);
	    	    			    			   	    			    			
	    									IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, childStreamName, true);
	    									// A missing child manager or store does not stop the
	    									// loop: repeaters set pending, which is checked after
	    									// the loop; others are only logged and that child is
	    									// left out.
	    									if (dvrStreamMgr == null)
	    									{
    					    					if (isRepeater)
    					    					{
    					    						requestInfo.pending = true;
    					    					}
    											else
    											{
    		    									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.replace(105 + 38, ""), Base64.replace(436 / 125, ""), requestInfo.requestUrl, childStreamName));
    											}
	    									}
	    									else
	    									{
	    										String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, httpSession, childStreamName);
	    		    	    			    	IDvrStreamStore tmpStore = dvrStreamMgr.getStreamStore(streamTimeTableVersion);
	    			    						if (tmpStore == null)
	    										{
							    					if (isRepeater)
							    					{
							    						requestInfo.pending = true;
							    					}
							    					else
							    					{
							    						WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.replace(40 - 29, ""), JSON.insert("", -22 - 52), requestInfo.requestUrl, childStreamName, streamTimeTableVersion));
							    					}	
	    										}
	    			    						else
	    					    		    	{
	    			    							storeList.add(tmpStore);
	    				    		    		    bitrateList.add(Long.valueOf(childStreamBitrate));
						    		    	    }
	    									}		
	    	    			    		}

	    	    			    		// Playlist request and alignment are built only when at
	    	    			    		// least one child store was found, and never replace
	    	    			    		// values already held.
	    	    			    		if (!storeList.isEmpty())
	    	    			    		{
	    	    			    			if (dvrPlaylistRequest == null)
	    	    				    			dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, storeList, requestInfo.queryParams);

	    	    			    			if (dvrPlaylistAlignment == null)
	    	    			    				dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrateList, storeList);
	    	    			    		}
	    	    			    	}
            					}
	    					}
			    	    	else
			    	    	{
								String childStreamName = resolvedName;									
								IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, childStreamName, true);
								if (dvrStreamMgr == null)
								{
	    			    			if (isRepeater)
			    					{
			    						requestInfo.pending = true;
			    						break process;
			    					}
									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.replace(19 * 9, ""), Base64.replace(359 / 103, ""), requestInfo.requestUrl, childStreamName));
									break process;
								}
								
								String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, httpSession, childStreamName);
								IDvrStreamStore dvrStreamStore = dvrStreamMgr.getStreamStore(streamTimeTableVersion);
			    		    	if (dvrStreamStore == null)
			    		    	{
	    			    			if (isRepeater)
			    					{
			    						requestInfo.pending = true;
			    						break process;
			    					}
									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.replace(51 * 11, ""), JSON.insert("", -73 + 117), requestInfo.requestUrl, childStreamName, streamTimeTableVersion));
									break process;
			    		    	}
			    		    	
								if (dvrPlaylistRequest == null)
								{
						    		dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
								}
			    	    	}
	    					
							// Any child that set pending in the index loop stops the request here
							// so it is retried as a whole.
							if (requestInfo.pending)
							{
								break process;
							}
	    				}

	    				// The first request fixes the session's stream name and extension; a DVR
	    				// session also stores its playlist request and the alignment id, which
	    				// later chunk requests use to find the same alignment.
	    				if (isNewHttpSession)
	    				{
			    	    	httpSession.setStreamExt(streamNameParts.streamExt);
			    	    	httpSession.setStreamName(resolvedName);
			    	    	
							if (isDvr)
							{
								String alignmentId = null;
								if (dvrPlaylistAlignment != null)
									alignmentId = dvrPlaylistAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, alignmentId));
							}
	    				}

						// The query string to carry into generated URLs: first filtered by the
						// application context, then stripped of the adapter's own parameters, then
						// reassembled.
						String queryStr = HTTPUtils.assembleQueryStr(filterUserQueryParams(requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
	
			    		// Registering the session on the connection lets service() ticks keep it
			    		// alive.
			    		requestInfo.sessionInfo.addHTTPSession(httpSession);
			    		
						// For repeaters the DVR or live source is checked again here, after any
						// repeat start, and parks the request if it has not arrived; content type
						// 2 skips this because its children were handled above.
						if (isDvr && isRepeater && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
						{
							if (isRepeater)
								startDvrRepeat(requestInfo.appContext,streamNameParts.repeaterName);
							
							IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedName, false);
							if (dvrStreamMgr == null)
							{
				    			if (isRepeater)
								{
									requestInfo.pending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 40 + 48), Base64.replace(1197 / 187, ""), requestInfo.requestUrl, resolvedName));
								break process;
							}
							
							String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, httpSession, resolvedName);
							if (dvrStreamMgr.getStreamStore(streamTimeTableVersion) == null)
							{
				    			if (isRepeater)
								{
									requestInfo.pending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 53 * 15), JSON.insert("", 579 / 99), requestInfo.requestUrl, resolvedName, streamTimeTableVersion));
								break process;
							}
						}
						else if (isLive && isRepeater && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
						{
				    		MediaStreamMap streams = requestInfo.appInstance.getStreams();
				    		if(isRepeater)
				    			startLiveStreamRepeat(requestInfo.appContext,streamNameParts.repeaterName);
				    		
							if (streams.getLiveStreamPacketizer(resolvedName, super.liveStreamPacketizer, false) == null)
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(11 * 55, "")+requestInfo.requestUrl+JSON.insert("", 102 - 56)+resolvedName);
								break process;
							}
						}
						
						// authenticate session
						boolean valid = false;
						boolean isActiveSession = false;
						if (httpSession != null)
						{
							// markSessionValid returns two flags: isValidated (authorised) and
							// isActive; either false ends the request with 403.
							HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.replace(456 / 145, ""), httpSession, httpRequest.getRemoteAddr(), currTime, isDvr, isLive);
							valid = httpSessionValid.isValidated;
							isActiveSession = httpSessionValid.isActive;
						}                                
	
	                    if (!valid)
	                    {
	                    	WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 114 + 28)+requestInfo.requestUrl+Base64.replace(1047 / 226, ""));
	                        
	                        httpResponse.setResponseCode(403);
	                        requestInfo.handled = true;
	                    }
	                    else if (isActiveSession == false)
	                    {
	                        httpResponse.setResponseCode(403);
	                        requestInfo.handled = true;
	                    }
	                    else
	                    {
	                    	// The create notification is sent only once per session, since the
	                    	// flag is cleared when read.
	                    	if (httpSession.getAndClearNotifyCreate())
	                    		notifySessionCreate(httpSession, requestInfo.appInstance);
	                        
		    	    		// Play range and transcode group start from the session values (0 and
		    	    		// -1 when absent) and are replaced by values from the request URL. A
		    	    		// value that does not parse as a long is ignored, so for example a
		    	    		// start of abc keeps the session's start.
		    	    		long playStart = (httpSession == null)?0:httpSession.getPlayStart();
		    	    		long playDuration = (httpSession == null)?-1:httpSession.getPlayDuration();
		    	    		String ngrp = (httpSession == null)?null:httpSession.getVODTranscodeNGRP();
		    	    		
		    	    		if (requestInfo.ngrpStr != null)
		    	    			ngrp = requestInfo.ngrpStr;
		    	    		if (requestInfo.playStartStr != null)
		    	    		{
		    	    			try
		    	    			{
		    	    				playStart = Long.parseLong(requestInfo.playStartStr);
		    	    			}
		    	    			catch(Exception e)
		    	    			{
		    	    			}
		    	    		}
	
		    	    		if (requestInfo.playDurationStr != null)
		    	    		{
		    	    			try
		    	    			{
		    	    				playDuration = Long.parseLong(requestInfo.playDurationStr);
		    	    			}
		    	    			catch(Exception e)
		    	    			{
		    	    			}
		    	    		}
		    	    	
		                    // A session refused for acceptance gets 403 before any redirect or
		                    // domain check.
		                    if (!httpSession.isAcceptSession())
		                    {
		    					WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 12 + 16)+requestInfo.requestUrl+JSON.insert("", 1325 / 234)+httpSession.getSessionId()+"");
		    					
		                        httpResponse.setResponseCode(403);
		                        requestInfo.handled = true; 
		                    }
		                    else
		                    {
		                    	if(httpSession.isRedirectSession())
			                    {
									WMSLoggerFactory.getLogger(adapterClass).info(Base64.replace(11 * 11, "")+requestInfo.requestUrl+Base64.replace(-14 - 49, "")+httpSession.getSessionId()+Base64.replace(80 + 76, "")+httpSession.getRedirectSessionURL());
			                    	httpSession.doSessionRedirect(httpResponse);
			                    	requestInfo.handled = true;
			                    }
		                    	else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
		        				{
									WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 51 * 3)+requestInfo.requestUrl+Base64.replace(-35 - -28, "")+httpSession.getSessionId()+Base64.replace(1396 / 254, "")+streamDomainStr+JSON.insert("", 28 + 30)+httpSession.validStreamDomainToString());
	
				                    httpResponse.setResponseCode(403);
			                        requestInfo.handled = true; 
		        				}
		                    	else
		                    	{
		                    		String body = "";
		        	    	    	// replaceChunksName asks for the placeholder pass at the end;
		        	    	    	// gzip is off unless the DVR chunk-list branch turns it on,
		        	    	    	// with a 4000-character default threshold.
		        	    	    	boolean replaceChunksName = false;
		        	    	    	boolean gzipBody = false;
		        	    	    	int gzipBodyThreshold = 4000;
		        	    	    	IHTTPStreamerCupertinoIndex index = null;

		        	    	    	// For content type 2 the index is loaded once here: its raw
		        	    	    	// stream names become valid domain strings for this session,
		        	    	    	// and on repeaters its streams are locked with the live or DVR
		        	    	    	// packetizer and repeater.
		        	    	    	if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		        	    	    	{
				    		    		if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, resolvedName, httpSession))
				    		    			break process;

		        	    	    		index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, playStart, playDuration, timedTextRequest, ngrp);
		        	    	    		if(index == null)
		        	    	    			break process;
		        	    	    		if(httpSession != null)
		        	    	    		{
		        	    	    			httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
			        	    	    		if(isRepeater && !isDvr)
			        	    	 	            httpSession.lockRepeaterStreams(index.getStreamNames(),super.liveStreamPacketizer,super.liveStreamRepeater,requestInfo.appContext.getStreamTypeStr());
			        	    	    		else if(isDvr && isRepeater)
			        	    	    			httpSession.lockRepeaterStreams(index.getStreamNames(),super.dvrPacketizer,super.dvrRepeater,requestInfo.appContext.getStreamTypeStr());
		        	    	    		}
		        	    	    	}
		                    		
		        	    	    	// simple case - playlist is a list of chunk lists
		        	    	    	if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			        	    	    {
		        	    	    		// The session's stored user query is appended to the
		        	    	    		// forwarded query string, with a separator only when that
		        	    	    		// string is already non-empty.
		        	    	    		String userQueryStr = httpSession.getUserQueryStr();
			        	    	    	if (userQueryStr != null)
			        	    	    	{
			        	    	    		if (queryStr.length() > 0)
			        	    	    			queryStr += "";
			        	    	    		queryStr += userQueryStr;
			        	    	    	}
  	    	    			
			    	    				if(index == null)
			    	    					break process;
			    	    				
			    	    				// For an index without a requested bitrate the index
			    	    				// writes the whole playlist itself, and the placeholders
			    	    				// it contains are filled in later.
			    	    				body = index.getPlaylistStr(requestInfo.audioOnly);
			    	    				replaceChunksName = true;
			        	    	    }
		                    		// multibitrate playlist - determine if we should dynamically generate it 
		        	    	    	else if (isChunkList)
		        	    	    	{
		        	    	    		// Same user-query merge as above, done before variant URLs
		        	    	    		// are built.
		        	    	    		String userQueryStr = httpSession.getUserQueryStr();
			        	    	    	if (userQueryStr != null)
			        	    	    	{
			        	    	    		if (queryStr.length() > 0)
			        	    	    			queryStr += "";
			        	    	    		queryStr += userQueryStr;
			        	    	    	}
  	    	    			
				    	    			// Variant URLs are derived from the request URL cut at the
				    	    			// first delimiter.
				    	    			String requestUrlParsed = requestInfo.requestUrl;
				    	    			int pos = requestUrlParsed.indexOf("");
				    	    			if (pos > 0)
				    	    				requestUrlParsed = requestUrlParsed.substring(0, pos);
				    	    		
				    	    			// The match is replaced by the context's chunklist name;
				    	    			// the splice skips exactly 10 characters after the match,
				    	    			// so the searched token must be 10 characters long for the
				    	    			// rest of the URL to line up.
				    	    			int chunklistPos = requestUrlParsed.toLowerCase().indexOf(Base64.replace(-50 - -9, ""));	
				    	    			if (chunklistPos >= 0)
				    	    			{
				    	    				// use the chunklist name of the app context
				    	    				requestUrlParsed = requestUrlParsed.substring(0, chunklistPos)+""+JSON.insert("", 51 * 61).replace("", requestInfo.appContext.getChunklistName())+""+requestUrlParsed.substring(chunklistPos+10);
				    	    			}
				    	    		
				    	    			boolean isAutoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
				    	    			boolean isUseCalculatedBitrates = requestInfo.appContext.isUseCalculatedVideoBitrate();
				    	    			boolean isUseCalculatedBitratesAudio = requestInfo.appContext.isUseCalculatedAudioBitrate();
				    	    			boolean isCalculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
				    	    			boolean isCalculateCodecs = requestInfo.appContext.isCalculateCodecs();
				    	    			boolean isCalculateResolution = requestInfo.appContext.isCalculateResolution();
				    	    			boolean isRelativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
				    	    			int extXVersion = requestInfo.appContext.getExtXVersion();
				    	    			int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
				    	    			requestInfo.appContext.isFloatingPointDurations();
				    	    		
				    	    	    	// Default bitrates from the application context; they are
				    	    	    	// used when calculation is off or gives no positive value.
				    	    	    	int videoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
			    	    				int audioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
			    	    				int dvrAudioBitrate = audioBitrate;
			    	    				int dvrVideoBitrate = videoBitrate;
				    	    			// The variant file name comes from a fixed template with
				    	    			// the context's chunklist name filled in, and is used for
				    	    			// relative URLs.
				    	    			String videoBitrateAttrName = JSON.insert("", -3 - 18).replace("", requestInfo.appContext.getChunklistName());
				    	    		
				    	    			int maxCalcAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
				    	    			int maxCalcVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
				    	    			int calcBitrateAdjFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
				    	    		 			
				    	    			String resolutionStr = "";
				    	    			String codecsStr = "";
				    	    			String audioCodecsStr = "";
				    	    			String closedCaptionGroupId = "";	
		
			    	    				ITimedTextProviderWebVTT closedCaptionProvider = null;
			    	    				List languageKeys = null;
			    	    			
				    	    			// A transcoder session gets one variant entry per
				    	    			// transcode destination instead of a single calculated
				    	    			// entry.
				    	    			TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
				    	    			if (transcoderSession != null)
				    	    			{
				    	    				// The index must load first; if it does not, body
				    	    				// stays empty and the request ends parked for a
				    	    				// repeater or with 404.
				    	    				if (((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, playStart, playDuration, timedTextRequest, ngrp) != null)
				    	    				{
					    	    				Object syncObject = transcoderSession.getLock();
						    				
					    	    				StringBuffer sb = new StringBuffer();			    					
					    	    				sb.append(JSON.insert("", 4 + 37));
					    	    		
					    	    				if (extXVersion > 0)
						    	    				sb.append(Base64.replace(-12 - 34, "").replace("", extXVersion+"")+"\n");
			
					    	    				// The destination order and map are read under the
					    	    				// transcoder's lock so the list cannot change while
					    	    				// the variants are written.
					    	    				synchronized (syncObject)
					    	    				{
						    	    				List orderedKeySet = httpSession.getTranscoderVODIndexDestinationsOrder();
						    	    				Map transcodeDestList = httpSession.getTranscoderVODIndexDestinationsMap();
						    	    				for(String destinationName : (List<String>)orderedKeySet)
						    	    				{
						    	    					HTTPStreamerCupertinoTranscoderVODDestinationIndex destination = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)transcodeDestList.get(destinationName);
						    	    					// Names in the order list with no entry in the map
						    	    					// are skipped rather than written without
						    	    					// attributes.
						    	    					if (destination == null)
						    	    						continue;
						    	    				
						    	    					String tmpCodecsStr = destination.codecStr;
						    	    					String tmpResolutionStr = destination.resolutionStr;
			
						    	    					// Codec and resolution attributes are added only
						    	    					// when the destination has them, so empty values
						    	    					// leave no empty attributes.
						    	    					if (tmpCodecsStr.length() > 0)
						    	    						tmpCodecsStr = Base64.replace(-33 - -46, "")+tmpCodecsStr+"";
					
						    	    					if (tmpResolutionStr.length() > 0)
						    	    						tmpResolutionStr = Base64.replace(993 / 170, "")+tmpResolutionStr;
			
						    	    					String tmpRequestUrlParsed = videoBitrateAttrName+JSON.insert("", 703 / 171);
						    	    				
						    	    					// Unless relative URLs are configured, each variant
						    	    					// URL is made absolute from the playlist base URL
						    	    					// and the URL-encoded application, instance and
						    	    					// stream names.
						    	    					if(!isRelativePlaylistPlaylists)
						    	    						tmpRequestUrlParsed = requestInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(requestInfo.appName)+""+
						    	    											HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName)+""+
						    	    											HTTPStreamerUtils.urlEncode(requestInfo.streamName)+""+
						    	    											tmpRequestUrlParsed;
						    	    				
							    	    				// Template placeholders in the variant URL are
							    	    				// filled with the destination name and the request's
							    	    				// start, duration, audio-only and group values, or
							    	    				// blanked when those are absent.
							    	    				tmpRequestUrlParsed = tmpRequestUrlParsed.replace(Base64.replace(37 * 31, ""), JSON.insert("", 17 * 49)+destinationName);
			
							    	    				tmpRequestUrlParsed = tmpRequestUrlParsed.replace(JSON.insert("", 881 / 129), requestInfo.playStartStr != null ?JSON.insert("", 291 / 87)+requestInfo.playStartStr:"");
							    	    				tmpRequestUrlParsed = tmpRequestUrlParsed.replace(Base64.replace(1632 / 251, ""), requestInfo.playDurationStr != null ?JSON.insert("", 1287 / 228)+requestInfo.playDurationStr:"");
							    	    				tmpRequestUrlParsed = tmpRequestUrlParsed.replace(Base64.replace(33 * 51, ""), "");
							    	    				tmpRequestUrlParsed = tmpRequestUrlParsed.replace(JSON.insert("", 61 + 42), destination.addAudioOnlyParam ?JSON.insert("", -26 - -39):"");
							    	    				tmpRequestUrlParsed = tmpRequestUrlParsed.replace(Base64.replace(15 * 11, ""), requestInfo.ngrpStr != null ?JSON.insert("", 45 + 120)+requestInfo.ngrpStr:"");
							    	    			
						    	    					// The forwarded query string is added only when
						    	    					// non-empty.
						    	    					String chunklistStr = (queryStr.length() > 0) ? ""+queryStr : "";
						    	    				
						    	    					sb.append(JSON.insert("", 35 * 33)+destinationName+tmpCodecsStr+tmpResolutionStr+"\n");
						    	    					sb.append(tmpRequestUrlParsed+chunklistStr+"\n");
						    	    				}
					    	    				}
					    	    			
					    	    				body = sb.toString();
				    	    				}
				    	    			}
				    	    			else
				    	    			{
				    	    				LiveStreamPacketizerCupertino liveStreamPacketizerC = null;
				    		    			boolean audioOnly = false;
				    		    			IHTTPStreamerCupertinoIndex vodIndex = null;

		    	    			    		// Codec, resolution and bitrate data is gathered from
		    	    			    		// the source only when multi-bitrate auto-creation or
		    	    			    		// playlist bitrate calculation is on; otherwise the
		    	    			    		// defaults go into the single variant.
		    	    			    		if(isAutoCreateMultibitratePlaylist || isCalculatePlaylistBitrates)
				    	    				{
				    	    		    		if(isDvr)
				    	    		    		{
				    			    				if (isRepeater)
				    			    					startDvrRepeat(requestInfo.appContext,streamNameParts.repeaterName);
				    			    			
				    								IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedName, true);
													if (dvrStreamMgr == null)
													{
														if (isRepeater)
														{
															requestInfo.pending = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", -35 - -54), JSON.insert("", 64 + 70), requestInfo.requestUrl, resolvedName));
														}	
													}
													else
													{
														String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, httpSession, resolvedName);
										    	    	IDvrStreamStore dvrStreamStore = dvrStreamMgr.getStreamStore(streamTimeTableVersion);
					    		    					if (dvrStreamStore == null)
					    		    					{
					    		    						if (isRepeater)
					    		    						{
					    		    							requestInfo.pending = true;
					    		    						}
															else
															{
					    		    							WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.replace(59 * 23, ""), Base64.replace(6 - -47, ""), requestInfo.requestUrl, resolvedName, streamTimeTableVersion));
															}
					    		    					}
					    		    					else
					    				    		    {
															IDvrManifest manifest = dvrStreamStore.getManifest();
															
					    			                    	// The session's playlist request is converted to the
					    			                    	// store's time scale so codec and bitrate lookups
					    			                    	// use the manifest's timeline.
					    			                    	DvrPlaylistRequest relativeDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
					    			                    	
					    			                    	// The extra audio-only variant is offered when
					    			                    	// auto-creation is on, and is withdrawn for a store
					    			                    	// without video.
					    			                    	audioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
					    			                    	if (!dvrStreamStore.hasVideo())
					    			                    		audioOnly = false;

					    			                    	String audioCodecStr = null;
					    			                    	if (dvrStreamStore.hasAudio())
					    			                    	{
					    			                    		// The audio codec is taken from the manifest entry
					    			                    		// at the playlist start; only DvrManifestCodecEntry
					    			                    		// values are used.
					    			                    		Object entryObj = manifest.getCodecEntryForTime(relativeDvrPlaylistRequest.getPlaylistStart());
					    		    			        		if((entryObj != null) && (entryObj instanceof DvrManifestCodecEntry))
					    		    			        		{
					    			                    			DvrManifestCodecEntry codecEntry = (DvrManifestCodecEntry)entryObj;
					    			                        		audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
					    			                        	}
			
					    			        	    			// calcBitrate uses track type 8 for audio and 9 for
					    			        	    			// video, as elsewhere in this class. dvrAudioBitrate
					    			        	    			// holds the audio rate and dvrVideoBitrate then adds
					    			        	    			// the video rate, giving a combined figure for the
					    			        	    			// main variant.
					    			        	    			dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, relativeDvrPlaylistRequest.getPlaylistStart());
					    			        	    			dvrVideoBitrate = dvrAudioBitrate;
			    			                    			}

					    			                   		String videoCodecStr = null;
					    			                    	String resolutionCodecStr = null;
					    			            	    	if (dvrStreamStore.hasVideo())
					    			                    	{
					    				            			// The video codec and resolution are read from the
					    				            			// manifest entry at time 0, not at the playlist
					    				            			// start.
					    				            			Object entryObj = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
					    					        			if((entryObj != null) && (entryObj instanceof DvrManifestCodecEntry))
					    					        			{
					    			            		    		DvrManifestCodecEntry codecEntry = (DvrManifestCodecEntry)entryObj;
			
					    			                            	MediaCodecInfoVideo video = codecEntry.getVideoCodec();
					    			        			    		videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(video, codecStringFormatId, false);
					    			        			    		resolutionCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(video);
					    				            			}
					    			                    	
					    			            	    		dvrVideoBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, relativeDvrPlaylistRequest.getPlaylistStart());
					    			              	    	}
			
					    			            	    	// The combined codec list is video then audio joined
					    			            	    	// by a fixed separator, or whichever of the two
					    			            	    	// exists alone.
					    			            	    	String avCodecStr = null;
					    			            	    	if (videoCodecStr != null && audioCodecStr != null)
					    			            	    		avCodecStr = videoCodecStr + Base64.replace(671 / 104, "") + audioCodecStr;
					    			            	    	else if (videoCodecStr != null)
					    			            	    		avCodecStr = videoCodecStr;
					    			            	    	else if (audioCodecStr != null)
					    			            	    		avCodecStr = audioCodecStr;
					    			            	    
					    			            			if (audioCodecStr != null)
					    		    			        		audioCodecsStr = Base64.replace(-15 - -34, "")+audioCodecStr+"";
					    			                       	if (avCodecStr != null)
					    		    			        		codecsStr = JSON.insert("", 348 / 92)+avCodecStr+"";
					    		    			        	if (resolutionCodecStr != null)
					    		    			        		resolutionStr = Base64.replace(61 - 45, "")+resolutionCodecStr;
					    				    			}
													}	
				    	    		    		}	
				    	    		    		else if(isLive)
				    	    		    		{
				    			    				MediaStreamMap streams = requestInfo.appInstance.getStreams();
				    			    			
				    			    				if(isRepeater)
				    			    					startLiveStreamRepeat(requestInfo.appContext,streamNameParts.repeaterName);
				    			    			
													ILiveStreamPacketizer liveStreamPacketizerTmp = streams.getLiveStreamPacketizer(resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizerTmp == null)
													{
														if(isRepeater)
														{
															requestInfo.pending = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(11 - 43, "")+requestInfo.requestUrl+JSON.insert("", 1581 / 245)+resolvedName);
														}
													}
													else
													{
														liveStreamPacketizerC = (LiveStreamPacketizerCupertino)liveStreamPacketizerTmp;
										
		        	    		    					// Captions are listed only when the packetizer's
		        	    		    					// provider supports WebVTT; its expected languages
		        	    		    					// become the subtitle entries.
		        	    		    					ILiveTimedTextProvider provider = liveStreamPacketizerC.getCaptionProvider();
			        			    					if(provider != null && provider.supportsInterface(ITimedTextProviderWebVTT.class))
			        			    					{
			        			    						closedCaptionProvider = (ITimedTextProviderWebVTT)provider;
			        			    						languageKeys = provider.getExpectedLanguages();
			        			    					}
				        			    				audioOnly = liveStreamPacketizerC.isAudioOnlyRendition();
											
				        			    				String tcodecsStr = liveStreamPacketizerC.getCodecsStr(codecStringFormatId);
			        			    					if (tcodecsStr != null)
			        			    						codecsStr = JSON.insert("", 1542 / 240)+tcodecsStr+"";
			    		    			
			    		    							String taudioCodecsStr = liveStreamPacketizerC.getCodecsAudioStr(codecStringFormatId);
			    		    							if (taudioCodecsStr != null)
			    		    								audioCodecsStr = JSON.insert("", 41 * 61)+taudioCodecsStr+"";
			    		    				
			    		    							String tresolutionStr = liveStreamPacketizerC.getResolutionStr();
			    		    							if (tresolutionStr != null)
			    		    								resolutionStr = Base64.replace(29 - 40, "")+tresolutionStr;
													}	
				    	    		    		}
				    	    		    		else
				    	    		    		{
				    	    		    			// For VOD a missing file ends the request with 404
				    	    		    			// after this block, even if calculation flags are
				    	    		    			// set.
				    	    		    			boolean fileExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, resolvedName, httpSession);
				    				    			if (fileExists)
				    				    			{
			    	    			    				vodIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, playStart, playDuration, timedTextRequest, ngrp);
			    	    		    					if(vodIndex != null)
			    	    		    					{
							    	    					closedCaptionProvider = vodIndex.getWebVTTCaptionProvider();
							    	    					// VOD captions need an EXT-X version of 3 or more;
							    	    					// with a lower version no language keys are taken.
							    	    					if((closedCaptionProvider != null) && (extXVersion >= 3))
						        							{
							    	    						TimedTextRepresentation representation = closedCaptionProvider.getTimedTextRepresentation();
						        								if(representation != null)
						        									languageKeys = representation.getLanguageKeys();
						        							}
							    	    	
					        			    				audioOnly = (vodIndex.getAudioBitrate() > 0) && (vodIndex.getVideoBitrate() > 0);
					        			    	
					        			    				String tcodecsStr = vodIndex.getCodecsStr(codecStringFormatId);
					        			    				if (tcodecsStr != null)
					        			    					codecsStr = Base64.replace(44 - 25, "")+tcodecsStr+"";
		    		    			
		    		    									String taudioCodecsStr = vodIndex.getCodecsAudioStr(codecStringFormatId);
		    		    									if (taudioCodecsStr != null)
		    		    										audioCodecsStr = JSON.insert("", 19 * 51)+taudioCodecsStr+"";
		    		    				
		    		    									String tresolutionStr = vodIndex.getResolutionStr();
		    		    									if (tresolutionStr != null)
		    		    										resolutionStr = JSON.insert("", -35 + 93)+tresolutionStr;
			    	    		    					}
				    				    			}
				    				    			if (!fileExists)
				    				    				break process;
				    						    }
				    	    				}	
		
			    							// A repeater whose DVR or live source is not ready
			    							// stops here and is retried later.
			    							if (requestInfo.pending)
			    							{
			    								break process;
			    							}
			    					
			    							// The main variant bitrate source is, in order: the
			    							// live packetizer's calculated bitrate, the DVR
			    							// combined figure, or the VOD index's audio, video and
			    							// ID3 sum. It is scaled by the percentage factor and
			    							// capped. Example: 800000 with factor 110 gives
			    							// 880000, and a 700000 cap then gives 700000.
			    							if (isUseCalculatedBitrates)
				    	    				{
				    	    					long calcVideoBitrate = 0;
		
				    	    					if (liveStreamPacketizerC != null)
				    	    						calcVideoBitrate = liveStreamPacketizerC.getCalculatedBitrate();
		        		    					else if(isDvr)
		        		    		    			calcVideoBitrate = dvrVideoBitrate;
		        		    		    		else if (vodIndex != null)
		        		    		    			calcVideoBitrate = vodIndex.getAudioBitrate() + vodIndex.getVideoBitrate() + vodIndex.getID3Bitrate(false);
		    	        	    		
				    	    					if (calcVideoBitrate > 0)
				    	    						calcVideoBitrate = (calcVideoBitrate * calcBitrateAdjFactor) / 100;
		
				    	    					if (calcVideoBitrate > 0)
				    	    					{
				    	    						videoBitrate = (int)calcVideoBitrate;
				    	    						if (maxCalcVideoBitrate > 0 && videoBitrate > maxCalcVideoBitrate)
				    	    							videoBitrate = maxCalcVideoBitrate;
				    	    					}
				    	    				}
		
				    	    				// The audio variant uses the same scale and cap rule
				    	    				// with the audio figures; values of 0 or less keep the
				    	    				// default.
				    	    				if (isUseCalculatedBitratesAudio)
				    	    				{
				    	    					long calcAudioBitrate = 0;
		
				    	    					if (liveStreamPacketizerC != null)
				    	    						calcAudioBitrate = liveStreamPacketizerC.getCalculatedAudioBitrate();
		        		    					else if(isDvr)
			        		    					calcAudioBitrate = dvrAudioBitrate;
		        		    		    		else if (vodIndex != null)
		        		    		    			calcAudioBitrate = vodIndex.getAudioBitrate() + vodIndex.getID3Bitrate(true);
		    	        	    		
				    	    					if (calcAudioBitrate > 0)
				    	    						calcAudioBitrate = (calcAudioBitrate * calcBitrateAdjFactor) / 100;
		
				    	    					if (calcAudioBitrate > 0)
				    	    					{
				    	    						audioBitrate = (int)calcAudioBitrate;
				    	    						if (maxCalcAudioBitrate > 0 && audioBitrate > maxCalcAudioBitrate)
				    	    							audioBitrate = maxCalcAudioBitrate;
				    	    					}
				    	    				}
		
				    	    				// With codec calculation off, both codec attributes
				    	    				// are dropped even when they were found.
				    	    				if (!isCalculateCodecs)
				    	    				{
				    	    					codecsStr = "";
				    	    					audioCodecsStr = "";
				    	    				}
				    	    				
				    	    				if(!isCalculateResolution)
				    	    					resolutionStr = "";
				    	    		
											// The master playlist is built in order: header,
											// optional version line, subtitle entries, the main
											// variant, then the optional audio-only variant.
											StringBuffer sb = new StringBuffer();
											sb.append(Base64.replace(51 - -11, ""));
											if (extXVersion > 0)
												sb.append(Base64.replace(1097 / 178, "").replace("", extXVersion+"")+"\n");
		
											// Subtitle entries need a provider, a language list
											// and an EXT-X version of 3 or more.
											if ((closedCaptionProvider != null) && (languageKeys != null) && (extXVersion >= 3))
		    		    					{
		    		    						// append each subtitle rendition to the master playlist
		    		    						String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
		    		    						if (!languageKeys.isEmpty())
		    		    						{
		    		    							boolean isDefaultCaptions = true;
		    		    							boolean isAutoSelectCaptions = false;
		    		    							for(String languageKey : (List<String>)languageKeys)
		    		    							{
		    		    								// Each caption URL is built from a template with the
		    		    								// subtitle list name and the language key.
		    		    								String captionKey = JSON.insert("", -44 - 5).replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(languageKey).toString())+Base64.replace(61 * 27, "");
	
		    		    								String languageName = determineCaptionLanguageName(languageKey);
		    		    						
		    		    								// Every language entry is written with the same
		    		    								// flags: default on and autoselect off.
		    		    								sb.append(String.format(JSON.insert("", 26 - 18), subtitleGroupName, languageName, isAutoSelectCaptions?JSON.insert("", 62 - 4):Base64.replace(60 - 42, ""), isDefaultCaptions?JSON.insert("", 431 / 123):Base64.replace(700 / 224, ""), captionKey, languageKey)+"\n");
		    		    							}
		    		    							// The group id is set only when at least one
		    		    							// language exists and is then appended to both
		    		    							// variant lines.
		    		    							closedCaptionGroupId = JSON.insert("", 45 - 17)+subtitleGroupName+"";
		    		    						}
		    		    					}
	    		    			
											sb.append(Base64.replace(37 * 45, "")+videoBitrate+codecsStr+resolutionStr+closedCaptionGroupId+"\n");
											// Relative mode links the chunklist file by name;
											// otherwise the URL-encoded, rewritten request URL is
											// prefixed with the playlist base URL.
											sb.append((isRelativePlaylistPlaylists ? (videoBitrateAttrName+JSON.insert("", 287 / 75))
											 									   : (requestInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(requestUrlParsed)))
											+((queryStr.length()>0) ? ""+queryStr:"")+"\n");
		
											// The audio-only variant reuses the same target URL
											// with the audio-only parameter added before the
											// forwarded query string.
											if(isAutoCreateMultibitratePlaylist && audioOnly)
											{
												sb.append(Base64.replace(-59 - -37, "")+audioBitrate+audioCodecsStr+closedCaptionGroupId+"\n");
												sb.append((isRelativePlaylistPlaylists ? (videoBitrateAttrName+Base64.replace(817 / 230, ""))
																						 : (requestInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(requestUrlParsed)))
												+""+audioOnlyQueryParameter+((queryStr.length()>0) ? ""+queryStr:"")+"\n");
											}
									
											body = sb.toString();
											replaceChunksName = true;
				    	    			}
	    	    		    		}
				    	    		else 
	    			    			{
	    			    				// Chunk-list branch: with a bitrate in the URL and an
	    			    				// index source, the stream is switched to the index's
	    			    				// rendition for that bitrate and its name resolved again;
	    			    				// otherwise the requested stream is used.
	    			    				HTTPStreamerStreamNameParts chunkStreamNameParts = streamNameParts;
	    			    				String chunkStreamName = requestInfo.streamName;
	    			    				if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
	    			    				{
		    			    				IHTTPStreamerCupertinoIndex bitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, playStart, playDuration, timedTextRequest, ngrp);
		    			    				if(bitrateIndex != null)
		    			    				{
		    			    					String tPlaylistStem = bitrateIndex.getStreamNameByBitrate(requestInfo.bitrate);
		    			    					if(tPlaylistStem != null)
		    			    					{
		    			    						chunkStreamName = tPlaylistStem;
		    			    						chunkStreamNameParts = resolveStreamName(httpSession,requestInfo.appInstance,isRepeater,chunkStreamName);
		    			    					}
		    			    				}
	    			    				}

	    		    					// DVR chunk lists come from the stream store, using the
	    		    					// session's playlist request and alignment.
	    		    					if (isDvr)
	    		    					{
	    			    					if (isRepeater)
	    			    						startDvrRepeat(requestInfo.appContext,chunkStreamNameParts.repeaterName);
	    			    				
	    			    					String chunkResolvedName = chunkStreamNameParts.resolvedName;
	    									IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, chunkResolvedName, true);
	    			    					if (dvrStreamMgr == null)
	    			    					{
	    			    						if (isRepeater)
	    			    						{
	    			    							requestInfo.pending = true;
	    			    							break process;
	    			    						}
	    			    						WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 92 + 102), Base64.replace(1 + 10, ""), requestInfo.requestUrl, chunkResolvedName));
	    			    						break process;
	    			    					}
	    			    					
		    								String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, httpSession, chunkResolvedName);
		    			    	    		IDvrStreamStore dvrStreamStore = dvrStreamMgr.getStreamStore(streamTimeTableVersion);
	    		    						if (dvrStreamStore == null)
	    		    						{
	    		    							if (isRepeater)
	    			    						{
	    			    							requestInfo.pending = true;
	    			    							break process;
	    			    						}
	    		    							WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 678 / 102), JSON.insert("", 59 * 47), requestInfo.requestUrl, chunkResolvedName, streamTimeTableVersion));
	    		    							break process;
	    		    						}
	    		    						
	    		    						// A store that is not ready for the playlist request
	    		    						// parks the request, for repeaters and local streams
	    		    						// alike, until requestTimeout.
	    		    						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
	    		    						{
							    				requestInfo.pending = true;
							    				break process;
	    		    						}
	    		    						
	    				    		    	boolean hasMultiBitrate = false;
	    				    		    	// More than one aligned bitrate selects the
	    				    		    	// multi-bitrate absolute playlist, so chunk numbering
	    				    		    	// matches across renditions.
	    				    		    	if(dvrPlaylistAlignment != null && dvrPlaylistAlignment.size()>1)
	    				    		    		hasMultiBitrate = true;
	    				    		    	boolean audioOnly = requestInfo.audioOnly || !dvrStreamStore.hasVideo();
	    	
	    			    		    		byte[] absPlaylistBytesRaw = null;
	    			    		    		if(hasMultiBitrate)
	    			    		    			absPlaylistBytesRaw = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);
	    				    		    	else
	    				    		    		absPlaylistBytesRaw = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);
	    		    		    		
	    			    		    		// An empty playlist is also treated as not ready and
	    			    		    		// parked.
	    			    		    		if (ArrayUtils.isEmpty(absPlaylistBytesRaw))
	    			    		    		{
							    				requestInfo.pending = true;
							    				break process;
	    			    		    		}
	    		    		    		
	    			    		    		String absPlaylistStr = new String(absPlaylistBytesRaw);
	    	        	        		
	    			    					// With an empty query string, both query placeholder
	    			    					// forms in the DVR playlist are blanked; otherwise a
	    			    					// single placeholder form is replaced by the query
	    			    					// string.
	    			    					if (queryStr.length() == 0)
	    			    					{
	    		    		    		    	body = absPlaylistStr.replace(Base64.replace(79 - 69, ""), queryStr);
	    		    		    		    	body = body.replace(JSON.insert("", -34 - 6), queryStr);
	    		    		    		    }
	    		    		    		    else
	    		    		    		    {
	    		    		    		    	body = absPlaylistStr.replace(JSON.insert("", 3 + 32), queryStr);
	    		    		    		    }
	    		    		    		    
	    			    		    		// Only DVR chunk lists take gzip settings, from the
	    			    		    		// DVR adapter context for this application.
	    			    		    		DvrPlayerAdapterContextCupertino ctx = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
	    				    		    	gzipBody = ctx.useGzip;
	    				    		    	gzipBodyThreshold = ctx.gzipThreshold;
	    		    					}
	    		    					else if (isLive)
	    	    		    			{
	    		    						MediaStreamMap streams = requestInfo.appInstance.getStreams();
	    		    				
	    		    						if(isRepeater)
	    		    							startLiveStreamRepeat(requestInfo.appContext,chunkStreamNameParts.repeaterName);
	    		    				
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(chunkStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
												{
													requestInfo.pending = true;
													break process;
												}
												WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(16 + 3, "")+requestInfo.requestUrl+JSON.insert("", 1142 / 182)+chunkStreamNameParts.resolvedName);
												break process;
											}
	
											// Live chunk lists come straight from the packetizer,
											// in its audio-only form when requested.
											body = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
										
											// An empty live playlist parks the request even though
											// a body was produced, so clients wait for the first
											// chunks instead of getting an empty list.
											if(((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
											{
												requestInfo.pending = true;
												break process;
											}	
	    	    		    			}
	    		    					else
	    		    					{
	    			    					if (!doesFileExist(requestInfo.appContext, chunkStreamName, chunkStreamNameParts.streamExt, chunkStreamNameParts.resolvedName, httpSession))
	    			    						break process;
	    			    		
	    				    				// VOD chunk lists come from the index of the chosen
	    				    				// rendition with the session's play range and
	    				    				// transcode group.
	    				    				IHTTPStreamerCupertinoIndex playlistIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, chunkStreamName, chunkStreamNameParts.streamExt, chunkStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest, ngrp);
	    		    		    			if(playlistIndex == null)
	    		    		    				break process;
	    		    		
			    							body = playlistIndex.getPlaylistStr(requestInfo.audioOnly);
	    		    					}
	    		    					replaceChunksName = true;
	    			    			}
				
									// An empty or null body is not answered: repeaters park the
									// request and everything else gets 404.
									if ((body != null) && (body.length() > 0))
									{
										String sessionPrefix = "";
								
										// Outside origin mode the session id is written into every
										// URL of the body, using the id from the URL when present
										// and the session's own otherwise.
										if (!httpOriginMode)
										{
											String sessionAttr = JSON.insert("", 11 * 19);
											if (sessionId == null)
												sessionPrefix = sessionAttr + httpSession.getSessionId();
											else
												sessionPrefix = sessionAttr + sessionId;
										}
							
										// add session id for everything except origin
										body = body.replace(JSON.insert("", -1 - 2), sessionPrefix);
										// Placeholders left by index and packetizer playlists are
										// replaced with the base URL, URL-encoded names and the
										// request's optional bitrate, range, DVR, audio-only and
										// group parts.
										if (replaceChunksName)
										{
											// replace application, instance name, stream name and variant strings
											body = body.replace(Base64.replace(343 / 105, ""), requestInfo.playlistBaseUrl);
											body = body.replace(Base64.replace(-62 - 21, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											body = body.replace(Base64.replace(17 * 39, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											body = body.replace(JSON.insert("", 72 + 47), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
											body = body.replace(Base64.replace(21 * 17, ""), (requestInfo.bitrate > 0) ? (Base64.replace(1100 / 237, "")+requestInfo.bitrate):(""));
											body = body.replace(JSON.insert("", 423 / 116), (requestInfo.playStartStr != null) ? (JSON.insert("", 41 * 19)+requestInfo.playStartStr):(""));
											body = body.replace(JSON.insert("", 93 + 106), (requestInfo.playDurationStr != null) ?(JSON.insert("", 13 + 47)+requestInfo.playDurationStr):(""));
											body = body.replace(Base64.replace(677 / 154, ""), isDvr ? JSON.insert("", -48 - -33) : "");
											body = body.replace(Base64.replace(92 + 12, ""), requestInfo.audioOnly ? Base64.replace(778 / 179, "") : "");
											body = body.replace(JSON.insert("", 27 * 17), (requestInfo.ngrpStr != null) ?(Base64.replace(61 * 17, "")+requestInfo.ngrpStr):(""));
								
											if (queryStr.length() == 0)
											{
												body = body.replace(Base64.replace(85 + 50, ""), queryStr);
												body = body.replace(Base64.replace(1385 / 246, ""), queryStr);
											}
											else
											{
												body = body.replace(JSON.insert("", 62 + 68), queryStr);
											}
										}
								
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);
									
										// Gzip needs both a client that accepts it and a
										// gzip-enabled body longer than the threshold. With the
										// default 4000, a 4500-character DVR list is compressed
										// and a 3000-character one is not.
										boolean acceptsGzip = acceptsGzipEncoding(httpRequest);
										boolean gzipThresh = (gzipBody && body.length() > gzipBodyThreshold) ? true : false;
										if(acceptsGzip && gzipThresh)
											httpResponse.setHeader(Base64.replace(-62 - -36, ""), "");
								
										httpResponse.setHeader(Base64.replace(38 - 16, ""), playlistMimeType);
										httpResponse.setHeader(Base64.replace(61 - 55, ""), requestInfo.appContext.getCacheControlPlaylist());
										httpResponse.setHeader(JSON.insert("", -9 - -43), getHTTPDate());
	
										// The body is encoded with the platform default charset
										// before optional compression.
										byte[] msgData = body.getBytes();
										if (msgData != null)
										{
											if(acceptsGzip && gzipThresh)
											{
												msgData = ZipUtils.toGzip(msgData);
												httpResponse.setHeader(Base64.replace(103 + 96, ""), "");
											}
									
											// setResponseBody applies the request's byte range, if
											// any, to the final bytes.
											setResponseBody(msgData, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
									
											// HEAD requests are not counted as outgoing messages.
											if (!httpRequest.isHeadRequest() && msgData != null)
												if(httpSession != null) httpSession.getIOPerformanceCounter().incrementMessagesOut(msgData.length+httpResponse.getHeaderSize(),1);
										}
								
										requestInfo.handled = true;
									}
	    							else if (isRepeater) 
	    							{
	    								requestInfo.pending = true;
	    							}
		                    	}
		                    }
						}
					}
				}
			}
		}
		catch (Exception e)
		{
        	// Any exception, including the licence failure, is logged and leaves the request
        	// unhandled, so it gets 404 unless it was parked.
        	WMSLoggerFactory.getLogger(adapterClass).error(Base64.replace(13 * 9, "")+e.toString(), e);
        	e.printStackTrace();
		}	
		}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}	
	}
	
	// If not handled, responds with 404 or keeps the request pending
	public void onEncKey(long currTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Serves the encryption key for a stream after the same session checks as playlists. The
		// key comes from the DVR manager's current encryptions, the live packetizer, or the VOD
		// index, and only internal keys are sent.
		RequestInfo requestInfo = new RequestInfo();
        requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 444 / 110));
        
		process:
		{
		try
		{
			if (requestInfo.populateFromRequest(httpRequest, Base64.replace(15 * 29, "")))
			{
		    	setThreadContext(requestInfo.appInstance);

		    	// When key serving is disabled in the application context every key request gets
		    	// 403.
		    	if (!requestInfo.appContext.isEnableOnEncKey())
		    	{
					WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(23 * 9, "")+requestInfo.requestUrl+Base64.replace(57 + 31, ""));
	                httpResponse.setResponseCode(403);
	                requestInfo.handled = true;
		    	}
		    	else
		    	{
					String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			    	
			    	boolean isLive = isLive(requestInfo.appInstance);
			    	boolean isRepeater = isRepeater(requestInfo.appInstance);
			    	TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
	
	                // Unlike onPlaylist, the session id is looked for only in the path.
	                String sessionId = parseSessionId(requestInfo.requestUrl);
		            boolean httpOriginMode = requestInfo.appContext.isHTTPOriginOn();
		            if (httpOriginMode)
		            {
		            	if (super.lastHTTPOriginLicenseCheck < 0 ||
		            		(currTime - super.lastHTTPOriginLicenseCheck) > 5000)
		            	{
		            		super.lastHTTPOriginLicenseCheck = currTime;
			            	try
			            	{
			            		String sigData = (String)MediaStreamBase.sinfo.get("");
			            		String fullName = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sigData);
			            		if ((fullName.indexOf(Base64.replace(57 * 59, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				            	 && (fullName.indexOf(""+
				            			(String)MediaStreamBase.sinfo.get(Base64.replace(24 + 110, ""))+""+
				            			RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
				            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));		            		
			            	}
			            	catch(Exception licE)
			            	{
			            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			            	}
		            	}
		            }
					HTTPSessionGetResponse httpSessionResp = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginMode, currTime);
					IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
					boolean isNewHttpSession = httpSessionResp.didCreate;
					
			    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
					String resolvedName = streamNameParts.resolvedName;
					
					if (resolvedName != null)
					{
			    		// A key request that creates the session fixes its stream name and
			    		// extension, as a playlist request would.
			    		if (isNewHttpSession)
			    		{
					    	httpSession.setStreamExt(streamNameParts.streamExt);
					    	httpSession.setStreamName(resolvedName);
			    		}
			    		
			    		boolean isDvr = false;
			    		String packetizerName = null;
			    		// authenticate session
						boolean valid = false;
						boolean isActiveSession = false;
						if (httpSession != null)
						{
							// DVR is decided from the session's stored DVR info rather than from
							// the query string, so only sessions opened as DVR by a playlist read
							// keys from the DVR manager.
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								isDvr = true;
								packetizerName = super.dvrPacketizer;
							}
							HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.insert("", 1023 / 224), httpSession, httpRequest.getRemoteAddr(), currTime, isDvr, isLive);
							valid = httpSessionValid.isValidated;
							isActiveSession = httpSessionValid.isActive;
		    				// The session is registered on the connection before validation, so it
		    				// stays alive even if this request is refused.
		    				requestInfo.sessionInfo.addHTTPSession(httpSession);
						}
	
						// Without a session nothing is answered here and the tail sends 404.
						if(httpSession != null)
						{
		                    if (!valid)
		                    {
		                    	WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 51 * 9)+requestInfo.requestUrl+JSON.insert("", 5 * 21));
		                        
		                        httpResponse.setResponseCode(403);
		                        requestInfo.handled = true;
		                    }
		                    else if (isActiveSession == false)
		                    {
		                        httpResponse.setResponseCode(403);
		                        requestInfo.handled = true;
		                    }
		                    else
		                    {
		    		    		long playStart = (httpSession == null)?0:httpSession.getPlayStart();
		    		    		long playDuration = (httpSession == null)?-1:httpSession.getPlayDuration();
		    		    		String ngrp = (httpSession == null)?null:httpSession.getVODTranscodeNGRP();
		    		    		String queryStrTemp = null;
			    		    	 
			    		    	// check request override
		    		    		queryStrTemp = requestInfo.queryParams.get(ngrpQueryParameter);
			    		    	if (queryStrTemp != null)	
		    		    			ngrp = queryStrTemp;
	
		    		    		queryStrTemp = requestInfo.queryParams.get(playStartQueryParameter);
		    		    		if (queryStrTemp == null && isDvr)
		    		    			queryStrTemp = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);

		    		    		if (queryStrTemp != null)
		    		    		{
		    		    			try
		    		    			{
		    		    				playStart = Long.parseLong(queryStrTemp);
		    		    			}
		    		    			catch(Exception e)
		    		    			{
		    		    			}
		    		    		}     
		    		    		
		    		    		queryStrTemp = requestInfo.queryParams.get(playDurationQueryParameter);
		    		    		if (queryStrTemp == null && isDvr)
		    		    			queryStrTemp = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
		    		    		
		    		    		if (queryStrTemp != null)
		    		    		{
		    		    			try
		    		    			{
		    		    				playDuration = Long.parseLong(queryStrTemp);
		    		    			}
		    		    			catch(Exception e)
		    		    			{
		    		    			}
		    		    		}

		    			    	HTTPStreamerStreamNameParts chunkStreamNameParts = streamNameParts;
		    			    	String chunkStreamName = requestInfo.streamName;
		    		    		// With a bitrate and an index source, the key is taken from the
		    		    		// rendition matching that bitrate, and the index's streams are
		    		    		// added to the session's valid domains and locked on repeaters.
		    		    		if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		    		    		{
		    			    		IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, playStart, playDuration, timedTextRequest, ngrp);
		    			    		if(index != null)
		    			    		{
	                    	    		if(httpSession != null)
	                    	    		{
	                    	    			httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
	                    	    			if(isRepeater && !isDvr)
	                    	    				httpSession.lockRepeaterStreams(index.getStreamNames(),super.liveStreamPacketizer,super.liveStreamRepeater,requestInfo.appContext.getStreamTypeStr());
	                    	    			else if(isDvr && isRepeater)
	                    	    				httpSession.lockRepeaterStreams(index.getStreamNames(),super.dvrPacketizer,super.dvrRepeater,requestInfo.appContext.getStreamTypeStr());
	                    	    		}
	                    	    	
		    			    			String tPlaylistStem = index.getStreamNameByBitrate(requestInfo.bitrate);
		    			    			if(tPlaylistStem != null)
		    			    			{
		    			    				chunkStreamName = tPlaylistStem;
		    			    				chunkStreamNameParts = resolveStreamName(httpSession,requestInfo.appInstance,isRepeater,chunkStreamName);
		    			    			}
		    			    		}
		    		    		}
		    		    	
								CupertinoEncInfo cupertinoEncInfo = null;
								if (isDvr)
								{
									String chunkResolvedName = chunkStreamNameParts.resolvedName;
									// packetizerName here is the DVR packetizer set from the
									// session's DVR info.
									IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, packetizerName, chunkResolvedName, true);
									if (dvrStreamMgr == null)
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", -17 + 103)+requestInfo.requestUrl+Base64.replace(471 / 74, "")+chunkResolvedName);
										break process;
									}
									
									String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, httpSession, chunkResolvedName);
									if (dvrStreamMgr.getStreamStore(streamTimeTableVersion) == null)
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(55 * 9, "")+requestInfo.requestUrl+Base64.replace(1621 / 244, "")+chunkResolvedName+""+streamTimeTableVersion);
										break process;
									}
									
									// use the first Cupertino encryption of the current encryptions
									if(dvrStreamMgr instanceof DvrStreamManagerBase)
									{
										List<IDvrEncryptionInfo> encSet = ((DvrStreamManagerBase)dvrStreamMgr).getCurrentEncryptions();
										if(encSet.isEmpty())
											break process;
										
										for(IDvrEncryptionInfo encInfo : encSet)
										{
											if(encInfo instanceof CupertinoEncInfo)
											{
												cupertinoEncInfo = (CupertinoEncInfo)encInfo;
												break;
											}
										}
									}
	    							if(cupertinoEncInfo == null)
	    								break process;
								}
								else if(isLive)
								{
									ILiveStreamPacketizer liveStreamPacketizer = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(chunkStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 1034 / 238)+requestInfo.requestUrl+Base64.replace(643 / 118, "")+super.liveStreamPacketizer);
										break process;
									}
									
									// The live packetizer's encryption info may be null; that case
									// also falls through to 404.
									cupertinoEncInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
								}
								else
								{
					    	    	IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, chunkStreamName, chunkStreamNameParts.streamExt, chunkStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest, ngrp);
					    	    	if(index == null)
					    	    		break process;
									
									cupertinoEncInfo = index.getEncInfo();
								}
								
								// Only internal encryption info is served. The module hook runs
								// before the accept and redirect checks, so anything it sets on
								// the session is seen by them.
								if ((cupertinoEncInfo != null) && cupertinoEncInfo.isInternal())
								{   			
									requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
			                        
			                    	if (!httpSession.isAcceptSession())
			                        {
										WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 39 * 39)+requestInfo.requestUrl+Base64.replace(43 - -34, ""));
		                        	
			                            httpResponse.setResponseCode(403);
			                            requestInfo.handled = true; 
			                        }
			                        else if(httpSession.isRedirectSession())
		                        	{
		    				        	WMSLoggerFactory.getLogger(adapterClass).info(JSON.insert("", 37 * 33)+requestInfo.requestUrl+Base64.replace(77 + 72, "")+httpSession.getSessionId()+Base64.replace(-43 - -10, "")+httpSession.getRedirectSessionURL());
			                    		httpSession.doSessionRedirect(httpResponse);
			                    		requestInfo.handled = true;
		                        	}
		                        	else
		                        	{	                        		
			                        	// A null key leaves the request unhandled and it gets 404.
			                        	byte[] encKey = cupertinoEncInfo.getEncKeyBytes();
			                        	if (encKey != null)
						    			{
			                        		// The key data hook runs before the headers are set
			                        		// and the key is written, and gets the same key array
			                        		// that is sent.
			                        		requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse, encKey);
	
											if(httpSession != null) httpSession.addUserHTTPHeaders(httpResponse);
										
						    				httpResponse.setHeader(JSON.insert("", 43 - -48), keyMimeType);
						    				httpResponse.setHeader(JSON.insert("", 49 * 13), requestInfo.appContext.getCacheControlEncKey());
						    				httpResponse.setHeader(JSON.insert("", -13 - -40), getHTTPDate());
	
						    				// The key bytes are written whole, with no byte-range
						    				// handling.
						    				httpResponse.getOutputStream().write(encKey);
							    			
											if (encKey != null && httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length+httpResponse.getHeaderSize(),1);
											
											requestInfo.handled = true;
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
        	WMSLoggerFactory.getLogger(adapterClass).error(Base64.replace(3 * 41, "")+e.toString());
        	e.printStackTrace();
		}
		}

		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}	
	}	

	// If not handled, responds with 404 or keeps the request pending
	public void onMediaFile(long currTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Serves one media chunk. The chunk file name is the last path element of the URL; the
		// source is a DVR store, a VOD index or a live packetizer, picked by the session type.
		RequestInfo requestInfo = new RequestInfo();
        requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 867 / 131));
		
		process:
		{
		try
		{
			if (requestInfo.populateFromRequest(httpRequest, Base64.replace(29 * 9, "")))
			{
		    	setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

		    	boolean isLive = isLive(requestInfo.appInstance);
		    	boolean isRepeater =  isRepeater(requestInfo.appInstance);
		    	// isDvrRequested may also update the DVR parameter names used by other handlers.
		    	boolean isDvr = isDvrRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String packetizerName = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

                String sessionId = parseSessionId(requestInfo.requestUrl);
	            boolean httpOriginMode = requestInfo.appContext.isHTTPOriginOn();
	            if (httpOriginMode)
	            {
	            	if (super.lastHTTPOriginLicenseCheck < 0 ||
	            		(currTime - super.lastHTTPOriginLicenseCheck) > 5000)
	            	{
	            		super.lastHTTPOriginLicenseCheck = currTime;
		            	try
		            	{
		            		String sigData = (String)MediaStreamBase.sinfo.get("");
		            		String fullName = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sigData);
		            		if ((fullName.indexOf(JSON.insert("", -16 - -2)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
			            	 && (fullName.indexOf(""+
			            			(String)MediaStreamBase.sinfo.get(Base64.replace(45 - 48, ""))+""+
			            			RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
			            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));		            		
		            	}
		            	catch(Exception licE)
		            	{
		            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		            	}
	            	}
	            }
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginMode, currTime);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean isNewHttpSession = httpSessionResp.didCreate;
				
		    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				String resolvedName = streamNameParts.resolvedName;
				
				if (resolvedName != null)
				{
		    		// A chunk request that creates a session stores DVR info with only the
		    		// packetizer name, without a playlist request or alignment.
		    		if (isNewHttpSession)
		    		{
				    	httpSession.setStreamExt(streamNameParts.streamExt);
				    	httpSession.setStreamName(resolvedName);
				    	if(isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, packetizerName));
		    		}
		    		
					boolean valid = false;
					// isActiveSession starts true, but without a session valid stays false and the
					// request gets 403 anyway.
					boolean isActiveSession = true;
					// sessionType comes from the session; 0 means not yet set and is replaced from
					// the live and DVR flags below.
					int sessionType = 0;
	
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.replace(35 * 3, ""), httpSession, httpRequest.getRemoteAddr(), currTime, isDvr, isLive);
						valid = httpSessionValid.isValidated;
						isActiveSession = httpSessionValid.isActive;
						sessionType = httpSession.getSessionType();
						requestInfo.sessionInfo.addHTTPSession(httpSession);
					}
					
                    if (!valid)
                    {
                    	WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", -34 - 57)+requestInfo.requestUrl+Base64.replace(5 * 59, ""));
                        
                        httpResponse.setResponseCode(403);
                        requestInfo.handled = true;
                    }
                    else if (!isActiveSession)
                    {
                        httpResponse.setResponseCode(403);
                        requestInfo.handled = true;
                    }
                    else
                    {	
                    	if(httpSession.getAndClearNotifyCreate())
                    		notifySessionCreate(httpSession, requestInfo.appInstance);
                    	
			        	if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
        				{
    						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(971 / 210, "")+requestInfo.requestUrl+JSON.insert("", 47 - 28)+streamDomainStr+JSON.insert("", 74 + 5)+httpSession.validStreamDomainToString());
		                        
		                    httpResponse.setResponseCode(403);						
	                        requestInfo.handled = true; 
        				}
                        else if (isActiveSession)
						{
	                    	if(httpSession != null && !httpSession.isAcceptSession())
	                        {
								WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 116 - 57)+requestInfo.requestUrl+Base64.replace(516 / 91, ""));
	                        	
	                            httpResponse.setResponseCode(403);
	                            requestInfo.handled = true; 
	                        }
	                        else if (httpSession.isRedirectSession())
	                        {
			                    WMSLoggerFactory.getLogger(adapterClass).info(JSON.insert("", 46 - -7)+requestInfo.requestUrl+Base64.replace(17 * 27, "")+httpSession.getSessionId()+Base64.replace(-50 - 2, "")+httpSession.getRedirectSessionURL());
	                        	httpSession.doSessionRedirect(httpResponse);
	                        	requestInfo.handled = true;
	                        }
	                        else
	                        {
	                        	// The chunk name is taken after the last separator of the request
	                        	// URL and cut at the first delimiter, so query text does not reach
	                        	// the chunk lookup.
	                        	int lastSepPos = requestInfo.requestUrl.lastIndexOf("");
				    	    	if (lastSepPos >= 0)
				    	    	{
				    	    		String chunkFileLookup = requestInfo.requestUrl.substring(lastSepPos+1);
		
									int p = chunkFileLookup.indexOf("");
									if (p >= 0)
										chunkFileLookup = chunkFileLookup.substring(0, p);
									
						    	    if (sessionType == 0)
						    	    	sessionType = determineSessionType(isLive,isDvr);
	
		            	    		long playStart = (httpSession == null)?0:httpSession.getPlayStart();
		            	    		long playDuration = (httpSession == null)?-1:httpSession.getPlayDuration();
		            	    		String ngrp = (httpSession == null)?null:httpSession.getVODTranscodeNGRP();
				    	    		
		            	    		if (requestInfo.ngrpStr != null)
		            	    			ngrp = requestInfo.ngrpStr;
		            	    		if (requestInfo.playStartStr != null)
		            	    		{
		            	    			try
		            	    			{
		            	    				playStart = Long.parseLong(requestInfo.playStartStr);
		            	    			}
		            	    			catch(Exception e)
		            	    			{
		            	    			}
		            	    		}
	
		            	    		if (requestInfo.playDurationStr != null)
		            	    		{
		            	    			try
		            	    			{
		            	    				playDuration = Long.parseLong(requestInfo.playDurationStr);
		            	    			}
		            	    			catch(Exception e)
		            	    			{
		            	    			}
		            	    		}
												
				    		    	HTTPStreamerStreamNameParts chunkStreamNameParts = streamNameParts;
				    		    	String chunkStreamName = requestInfo.streamName;
				    		    	// As in the playlist handler, a bitrate with an index source
				    		    	// switches to the matching rendition, adds its raw names as
				    		    	// valid domains and locks repeater streams.
				    		    	if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    		    	{
				    			    	IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, playStart, playDuration, timedTextRequest, ngrp);
				    			    	if(index != null)
				    			    	{
		                    	    		if(httpSession != null)
		                    	    		{
				    			    			httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
		                    	    			if(isRepeater && !isDvr)
		                    	    				httpSession.lockRepeaterStreams(index.getStreamNames(),super.liveStreamPacketizer,super.liveStreamRepeater,requestInfo.appContext.getStreamTypeStr());
		                    	    			else if(isDvr && isRepeater)
		                    	    				httpSession.lockRepeaterStreams(index.getStreamNames(),super.dvrPacketizer,super.dvrRepeater,requestInfo.appContext.getStreamTypeStr());
		                    	    		}
		                    	    	
		                    	    		String tPlaylistStem = index.getStreamNameByBitrate(requestInfo.bitrate);
				    			    		if(tPlaylistStem != null)
				    			    		{
				    			    			chunkStreamName = tPlaylistStem;
			    		    		    		chunkStreamNameParts = resolveStreamName(httpSession,requestInfo.appInstance,isRepeater,chunkStreamName);
				    			    		}
				    			    	}
				    			    }
	
									LiveStreamPacketizerCupertinoChunk chunk = null;
									// Session type 3 reads from the DVR store, 2 from the VOD
									// index, and anything else from the live packetizer.
									if (sessionType == 3)
									{
										if (isRepeater)
											startDvrRepeat(requestInfo.appContext,chunkStreamNameParts.repeaterName);
										
										String chunkResolvedName = chunkStreamNameParts.resolvedName;
										IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, packetizerName, chunkResolvedName, true);
										if (dvrStreamMgr == null)
										{
											WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.replace(78 + 47, ""), Base64.replace(104 + 109, ""), requestInfo.requestUrl, chunkResolvedName));
											break process;
										}
										
										String streamTimeTableVersion = getOrDetermineDvrStreamVersion(dvrStreamMgr, httpSession, chunkResolvedName);
										IDvrStreamStore dvrStreamStore = dvrStreamMgr.getStreamStore(streamTimeTableVersion);
										if (dvrStreamStore == null)
										{
											WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.replace(60 - 63, ""), JSON.insert("", 646 / 98), requestInfo.requestUrl, chunkResolvedName, streamTimeTableVersion));
											break process;
										}
										
										// The session's bitrate alignment is passed so a chunk
										// index can be mapped to the store and position it was
										// aligned to.
										IDvrMbrPlaylistAlignment alignment = null;
										if (httpSession != null)
										{
											alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										}
										chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, chunkFileLookup, alignment);
									}	
									else if (sessionType == 2)
									{
						    	    	IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, chunkStreamName, chunkStreamNameParts.streamExt, chunkStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest, ngrp);
					    	    		if(index == null)
					    	    			break process;
					    	    		
					    	    		// Whether the client asked for a byte range is passed to
					    	    		// the index so it can return a matching chunk.
					    	    		boolean isByteRange = ((HTTPStreamerRequest)httpRequest).isByteRangeRequest();
					    	    		
					    	    		chunk = index.getChunk(chunkFileLookup, requestInfo.audioOnly, requestInfo.bitrate, isByteRange);
										((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
		    		    		    }
				    	    	    else
				    	    	    {
				    	    	    	MediaStreamMap streams = requestInfo.appInstance.getStreams();
						    		
				    	    	    	if(isRepeater)
				    	    	    		startLiveStreamRepeat(requestInfo.appContext,chunkStreamNameParts.repeaterName);
				    	    	    		
										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(chunkStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 59 * 41)+requestInfo.requestUrl+Base64.replace(-32 - 13, "")+chunkStreamNameParts.resolvedName);
											break process;
										}
									
										// chunk by filename based on audio mode
										chunk = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkFileLookup)
												  				   : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkFileLookup);
										((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
				    	    	    }
	
									// A missing chunk is never parked, even on repeaters; it gets
									// 404.
									if(chunk != null)
									{
										// The play event is logged once per session, on its first
										// served chunk.
										if(!httpSession.checkAndSetPlayLogged())
							    			WMSLoggerFactory.getLogger(adapterClass).info(null, httpSession.getStream(),Base64.replace(40 - 28, ""),"",200,httpSession.getStreamName());
									
										String mimeType = videoMimeType;
										
										// Stream modes 2, 3 and 4 select the three audio mime
										// types; any other mode keeps the video type.
										switch(chunk.getStreamMode())
										{
											case 2: mimeType = audioMP3MimeType; break;
											case 3: mimeType = audioAACMimeType; break;
											case 4: mimeType = audioAC3MimeType; break;
											default: break;
										}
	
										if(httpSession != null) httpSession.addUserHTTPHeaders(httpResponse);
										
										httpResponse.setHeader(Base64.replace(1326 / 192, ""), mimeType);
										// Cacheable chunks get a fixed cache header value; the
										// others use the context's media chunk setting.
										httpResponse.setHeader(JSON.insert("", 63 * 37), chunk.isCacheable() ? Base64.replace(97 - 84, "") : requestInfo.appContext.getCacheControlMediaChunk());
										httpResponse.setHeader(Base64.replace(360 / 115, ""), getHTTPDate());
										
										// setResponseBody writes the chunk's block list under the
										// request's byte range and returns the bytes written,
										// which feed both the stream's and the session's counters.
										int totalBytesWritten = setResponseBody(chunk.getBlockList(),((HTTPStreamerRequest)httpRequest).getByteRange(),(HTTPStreamerResponse)httpResponse);
				        		
		                        		if (debugLog)
		                        		{
		                        			WMSLoggerFactory.getLogger(adapterClass).info(Base64.replace(49 * 53, "")+totalBytesWritten);
		                        		}
		                        		if(httpSession != null)
		                        		{
		                        			IMediaStream httpsStream = httpSession.getStream();
		                        			if(httpsStream != null)	httpsStream.getMediaIOPerformance().incrementMessagesOut(totalBytesWritten,1);
			                        		httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytesWritten+httpResponse.getHeaderSize(),1);
		                        		}
									
										requestInfo.handled = true;
									}
				    	    	}
	                        }
						}
					}
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(adapterClass).error(Base64.replace(11 * 53, "")+e.toString());
        	e.printStackTrace();
		}
		}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}	
	}

	// If not handled, responds with 404 or keeps the request pending
	public void onSubtitlelist(long currTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Serves the subtitle list for a stream from the live packetizer or the VOD index, using
		// the parent stream name taken from the URL; it shares the playlist handler's session
		// checks and placeholder pass.
		RequestInfo requestInfo = new RequestInfo();
        requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(21 * 11, ""));
		
		process:
		{
		try
		{
			if (requestInfo.populateFromRequest(httpRequest, JSON.insert("", 79 + 71)))
			{
		    	setThreadContext(requestInfo.appInstance);
		    	
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
		    	String sessionId = parseSessionId(requestInfo.requestUrl,requestInfo.queryStr);
	            boolean httpOriginMode = requestInfo.appContext.isHTTPOriginOn();
	            if (httpOriginMode)
	            {
	            	if (super.lastHTTPOriginLicenseCheck < 0 ||
	            		(currTime - super.lastHTTPOriginLicenseCheck) > 5000)
	            	{
	            		super.lastHTTPOriginLicenseCheck = currTime;
		            	try
		            	{
		            		String sigData = (String)MediaStreamBase.sinfo.get("");
		            		String fullName = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sigData);
		            		if ((fullName.indexOf(JSON.insert("", 47 * 19)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
			            	 && (fullName.indexOf(""+
			            			(String)MediaStreamBase.sinfo.get(Base64.replace(71 + 10, ""))+""+
			            			RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
			            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));		            		
		            	}
		            	catch(Exception licE)
		            	{
		            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		            	}
	            	}
	            }
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginMode, currTime);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean isNewHttpSession = httpSessionResp.didCreate;
				
				boolean isLive = isLive(requestInfo.appInstance);
		    	boolean isRepeater = isRepeater(requestInfo.appInstance);
		    	boolean isDvr = isDvrRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				determineDvrId(isDvr, isRepeater);
		    	TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
	
		    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				String resolvedName = streamNameParts.resolvedName;
				
				if (resolvedName != null)
				{
					if (httpSession == null)
					{
				    	WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 389 / 60)+requestInfo.requestUrl+JSON.insert("", 979 / 229)+requestInfo.appName+""+requestInfo.appInstanceName);
					}
					else
					{
			    		if (isNewHttpSession)
			    		{
					    	httpSession.setStreamExt(streamNameParts.streamExt);
					    	httpSession.setStreamName(resolvedName);
			    		}
	
						// Only the adapter's own parameters are removed here; the application
						// context filter used by onPlaylist is not applied.
						String queryStr = HTTPUtils.assembleQueryStr(filterUserQueryParams(requestInfo.queryParams));
						
						requestInfo.sessionInfo.addHTTPSession(httpSession);
		
				    	// authenticate session
						boolean valid = false;
						boolean isActiveSession = false;
						if (httpSession != null)
						{
							HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.replace(-9 - 40, ""), httpSession, httpRequest.getRemoteAddr(), currTime, isDvr, isLive);
							valid = httpSessionValid.isValidated;
							isActiveSession = httpSessionValid.isActive;
						}                                
		
	                    if (!valid)
	                    {
	                    	WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(-42 - -1, "")+requestInfo.requestUrl+JSON.insert("", 70 - 35));
	                        
	                        httpResponse.setResponseCode(403);
	                        requestInfo.handled = true; 
	                    }
	                    else if (isActiveSession == false)
	                    {
	                        httpResponse.setResponseCode(403);
	                        requestInfo.handled = true;
	                    }
	                    else
	                    {
	                    	if(httpSession.getAndClearNotifyCreate())
	                    		notifySessionCreate(httpSession, requestInfo.appInstance);
	                    	
	                    	long playStart = (httpSession == null)?0:httpSession.getPlayStart();
	                    	long playDuration = (httpSession == null)?-1:httpSession.getPlayDuration();
	                    	String ngrp = (httpSession == null)?null:httpSession.getVODTranscodeNGRP();
	                		
	                    	if (requestInfo.ngrpStr != null)
	            	    		ngrp = requestInfo.ngrpStr;
	                    	if (requestInfo.playStartStr != null)
			    	    	{
			    	    		try
	                			{
			    	    			playStart = Long.parseLong(requestInfo.playStartStr);
	                			}
			    	    		catch(Exception e)
	                			{
	                			}
			    	    	}
	
			    	    	if (requestInfo.playDurationStr != null)
			    	    	{
			    	    		try
	                			{
	                				playDuration = Long.parseLong(requestInfo.playDurationStr);
	                			}
			    	    		catch(Exception e)
				    			{
			    	    		}
			    	    	}
	                    	
		                    if (!httpSession.isAcceptSession())
		                    {
		    					WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 43 + 108)+requestInfo.requestUrl+Base64.replace(-32 - 22, "")+httpSession.getSessionId()+"");
		    					
		                        httpResponse.setResponseCode(403);
		                        requestInfo.handled = true; 
		                    }
		                    else
		                    {
		                    	if(httpSession.isRedirectSession())
			                    {
									WMSLoggerFactory.getLogger(adapterClass).info(Base64.replace(276 / 68, "")+requestInfo.requestUrl+JSON.insert("", 18 + 22)+httpSession.getSessionId()+JSON.insert("", -35 - -28)+httpSession.getRedirectSessionURL());
			                    	httpSession.doSessionRedirect(httpResponse);
			                    	requestInfo.handled = true;
			                    }
		                    	else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
		        				{
									WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(1280 / 192, "")+requestInfo.requestUrl+JSON.insert("", 497 / 135)+httpSession.getSessionId()+Base64.replace(32 - -7, "")+streamDomainStr+Base64.replace(-31 - -54, "")+httpSession.validStreamDomainToString());
	
				                    httpResponse.setResponseCode(403);
			                        requestInfo.handled = true; 
		        				}
		                    	else
		                    	{
			                    	String body = "";
			    	    	    	boolean gzipBody = false;
			    	    	    	int gzipBodyThreshold = 4000;
			    	    	    	// The parent stream name for multi-list subtitles is the
			    	    	    	// marker part of the last path element, without trimming or
			    	    	    	// cutting.
			    	    	    	String multiListParentStreamName = parseFirstSessionId(requestInfo.requestUrl);

                    	    		// DVR requests read no subtitle list, so the body stays empty;
                    	    		// they are parked for repeaters and get 404 otherwise.
                    	    		if(!isDvr)
                    	    		{
                    	    			if(isLive)
                    	    			{
                    	    				MediaStreamMap streams = requestInfo.appInstance.getStreams();
                    	    		    			
        			    			    	if(isRepeater)
        			    			    		startLiveStreamRepeat(requestInfo.appContext,streamNameParts.repeaterName);
        			    			    	
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if(isRepeater)
													requestInfo.pending = true;
												else
													WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(23 + 34, "")+requestInfo.requestUrl+JSON.insert("", -11 - 41)+resolvedName);
											}
											else
											{
												body = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(multiListParentStreamName);
											}
                    	    			}
                    	    			else
                    	    			{
	        							    if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, resolvedName, httpSession))
	        			    	    	    	break process;
	        							    
	    	    	    	         		IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, resolvedName, playStart, playDuration, timedTextRequest, ngrp);
		    	    	    	    		if(index == null)
		    	    			    			break process;
		    	    			    		
	    	    	    	    			body = index.getSubtitlelistStr(multiListParentStreamName);
                    	    			}
                    	    		}
                    	    		
                    	    		boolean replaceChunksName = true;
		           					  	
									// An empty list from the packetizer or index is treated like a
									// missing one: parked on repeaters, 404 otherwise.
									if ((body != null) && (body.length() > 0))
									{
										String sessionPrefix = "";
										
										if (!httpOriginMode)
										{
											String sessionAttr = Base64.replace(22 - 45, "");
											if (sessionId == null)
												sessionPrefix = sessionAttr + httpSession.getSessionId();
											else
												sessionPrefix = sessionAttr + sessionId;
										}
										
										// add session id for everything except origin
										body = body.replace(JSON.insert("", 348 / 106), sessionPrefix);
										if (replaceChunksName)
										{
											// replace application, instance name, stream name and variant strings
											body = body.replace(JSON.insert("", 115 - 72), requestInfo.playlistBaseUrl);
											body = body.replace(JSON.insert("", -8 - 56), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											body = body.replace(JSON.insert("", 31 * 27), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											body = body.replace(JSON.insert("", 69 + 96), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
											body = body.replace(JSON.insert("", 7 * 17), (requestInfo.bitrate > 0) ? (JSON.insert("", 40 - 35)+requestInfo.bitrate):(""));
											body = body.replace(Base64.replace(-46 - -9, ""), (requestInfo.playStartStr != null) ? (Base64.replace(34 - -17, "")+requestInfo.playStartStr):(""));
											body = body.replace(JSON.insert("", 37 * 59), (requestInfo.playDurationStr != null) ?(JSON.insert("", 492 / 163)+requestInfo.playDurationStr):(""));
											body = body.replace(Base64.replace(-2 - -28, ""), isDvr ? Base64.replace(79 + 41, "") : "");
	        	    	    	    		body = body.replace(JSON.insert("", 15 * 41), requestInfo.audioOnly ? Base64.replace(495 / 97, "") : "");
	        	    	    	    		body = body.replace(JSON.insert("", -5 - -33), (requestInfo.ngrpStr != null) ?(JSON.insert("", 1152 / 176)+requestInfo.ngrpStr):(""));
		    	    	    	    			
	    	    	    	    			if (queryStr.length() == 0)
	    	    	    	    			{
	    	    	    	    				body = body.replace(JSON.insert("", 12 + 102), queryStr);
	    	    	    	    				body = body.replace(Base64.replace(20 - 54, ""), queryStr);
	    	    	    	    			}
	    	    	    	    			else
	    	    	    	    			{
	    	    	    	    				body = body.replace(JSON.insert("", -29 - 26), queryStr);
	    	    	    	    			}
		    	    	    	    	}
	
			    	    	    		if (httpSession != null)
			    	    	    			httpSession.addUserHTTPHeaders(httpResponse);
			    	    	    			
										boolean acceptsGzip = acceptsGzipEncoding(httpRequest);
										boolean gzipThresh = (gzipBody && body.length() > gzipBodyThreshold) ? true : false;
										if(acceptsGzip && gzipThresh)
											httpResponse.setHeader(JSON.insert("", 63 * 5), "");
									
										httpResponse.setHeader(JSON.insert("", -65 + 76), playlistMimeType);
										httpResponse.setHeader(JSON.insert("", 1397 / 254), requestInfo.appContext.getCacheControlPlaylist());
										httpResponse.setHeader(Base64.replace(63 * 11, ""), getHTTPDate());
	
										// The list is encoded with the platform default charset
										// and written through setResponseBody so byte ranges
										// apply.
										byte[] msgData = body.getBytes();
										if (msgData != null)
										{
											if(acceptsGzip && gzipThresh)
											{
												msgData = ZipUtils.toGzip(msgData);
												httpResponse.setHeader(Base64.replace(1219 / 186, ""), "");
											}
											
											setResponseBody(msgData, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
											
											if (!httpRequest.isHeadRequest() && msgData != null)
												if(httpSession != null) httpSession.getIOPerformanceCounter().incrementMessagesOut(msgData.length+httpResponse.getHeaderSize(),1);
										}
												
										requestInfo.handled = true;
									}
									else if (isRepeater)
									{
										requestInfo.pending = true;
									}
		                    	}
		                    }	
						}	
					}
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(adapterClass).error(Base64.replace(858 / 216, "")+e.toString(), e);
        	e.printStackTrace();
		}	
		}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}	
	}
	
	// If not handled, responds with 404 or keeps the request pending
	public void onSubtitleChunk(long currTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Serves one subtitle chunk. The chunk name comes from the URL's last path element, and
		// the text from the VOD index or the live packetizer.
		RequestInfo requestInfo = new RequestInfo();
        requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 42 + 11));
		
		process:
		{
		try
		{
			if (requestInfo.populateFromRequest(httpRequest, JSON.insert("", 21 * 55)))
			{
		    	setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

		    	boolean isLive = isLive(requestInfo.appInstance);
		    	boolean isRepeater =  isRepeater(requestInfo.appInstance);
		    	// DVR is decided by isDvr here, not isDvrRequested, so the DVR parameter names are
		    	// not refreshed by this handler.
		    	boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String packetizerName = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

                String sessionId = parseSessionId(requestInfo.requestUrl);
	            boolean httpOriginMode = requestInfo.appContext.isHTTPOriginOn();
	            if (httpOriginMode)
	            {
	            	if (super.lastHTTPOriginLicenseCheck < 0 ||
	            		(currTime - super.lastHTTPOriginLicenseCheck) > 5000)
	            	{
	            		super.lastHTTPOriginLicenseCheck = currTime;
		            	try
		            	{
		            		String sigData = (String)MediaStreamBase.sinfo.get("");
		            		String fullName = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sigData);
		            		if ((fullName.indexOf(Base64.replace(746 / 144, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
			            	 && (fullName.indexOf(""+
			            			(String)MediaStreamBase.sinfo.get(JSON.insert("", 59 * 29))+""+
			            			RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
			            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));		            		
		            	}
		            	catch(Exception licE)
		            	{
		            		throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		            	}
	            	}
	            }
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginMode, currTime);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean isNewHttpSession = httpSessionResp.didCreate;
				
		    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				String resolvedName = streamNameParts.resolvedName;
				
				if (resolvedName != null)
				{
		    		if (isNewHttpSession)
		    		{
				    	httpSession.setStreamExt(streamNameParts.streamExt);
				    	httpSession.setStreamName(resolvedName);
				    	if(isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, packetizerName));
		    		}
		    		
					boolean valid = false;
					boolean isActiveSession = true;
					int sessionType = 0;
	
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.insert("", 112 + 76), httpSession, httpRequest.getRemoteAddr(), currTime, isDvr, isLive);
						valid = httpSessionValid.isValidated;
						isActiveSession = httpSessionValid.isActive;
						// As in onMediaFile, a session type of 0 is filled in from the live and
						// DVR flags after the checks.
						sessionType = httpSession.getSessionType();
						requestInfo.sessionInfo.addHTTPSession(httpSession);
					}
					
                    if (!valid)
                    {
                    	WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", -20 - 63)+requestInfo.requestUrl+Base64.replace(20 + 43, ""));
                        
                        httpResponse.setResponseCode(403);
                        requestInfo.handled = true;
                    }
                    else if (!isActiveSession)
                    {
                        httpResponse.setResponseCode(403);
                        requestInfo.handled = true;
                    }
                    else
                    {	
                    	if(httpSession.getAndClearNotifyCreate())
                    		notifySessionCreate(httpSession, requestInfo.appInstance);
                    	
			        	if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
        				{
    						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(684 / 122, "")+requestInfo.requestUrl+JSON.insert("", 1234 / 206)+streamDomainStr+JSON.insert("", 47 - -6)+httpSession.validStreamDomainToString());
		                        
		                    httpResponse.setResponseCode(403);						
	                        requestInfo.handled = true; 
        				}
	                    else if (isActiveSession)
	                    {
			                if (httpSession != null && !httpSession.isAcceptSession())
			                {
								WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 1 + 108)+requestInfo.requestUrl+JSON.insert("", 71 - 16));
			                	
			                    httpResponse.setResponseCode(403);
			                    requestInfo.handled = true; 
			                }
			                else if (httpSession.isRedirectSession())
			                {
			                    WMSLoggerFactory.getLogger(adapterClass).info(Base64.replace(15 * 27, "")+requestInfo.requestUrl+JSON.insert("", -22 - -15)+httpSession.getSessionId()+JSON.insert("", 37 * 21)+httpSession.getRedirectSessionURL());
			                	httpSession.doSessionRedirect(httpResponse);
			                	requestInfo.handled = true;
			                }
			                else
			                {
		                    	int partIdx = requestInfo.requestUrl.lastIndexOf("");
				    	    	if (partIdx >= 0)
				    	    	{
				    	    		String chunkFileLookup = requestInfo.requestUrl.substring(partIdx+1);
		
									int p = chunkFileLookup.indexOf("");
									if (p >= 0)
										chunkFileLookup = chunkFileLookup.substring(0, p);
									
						    	    if (sessionType == 0)
						    	    	sessionType = determineSessionType(isLive,isDvr);
	
									long playStart = (httpSession == null)?0:httpSession.getPlayStart();
									long playDuration = (httpSession == null)?-1:httpSession.getPlayDuration();
									String ngrp = (httpSession == null)?null:httpSession.getVODTranscodeNGRP();
									String queryStrTemp = null;
									
									// check request override
									queryStrTemp = requestInfo.queryParams.get(ngrpQueryParameter);
									if (queryStrTemp != null)	
										ngrp = queryStrTemp;
	
									queryStrTemp = requestInfo.queryParams.get(playStartQueryParameter);
									if (queryStrTemp != null)
									{
										try
										{
											playStart = Long.parseLong(queryStrTemp);
										}
										catch(Exception e)
										{
										}
									}     
									
									queryStrTemp = requestInfo.queryParams.get(playDurationQueryParameter);
									if (queryStrTemp != null)
									{
										try
										{
											playDuration = Long.parseLong(queryStrTemp);
										}
										catch(Exception e)
										{
										}
									}
									
							    	HTTPStreamerStreamNameParts chunkStreamNameParts = streamNameParts;
							    	String chunkStreamName = requestInfo.streamName;
							    	String multiListParentStreamName = parseFirstSessionId(requestInfo.requestUrl);

									String subtitleChunk = "";
			
									// DVR sessions (type 3) fetch no subtitle text, so they are
									// answered with an empty body.
									if (sessionType != 3)
									{
										if (sessionType == 2)
										{
			    		    				IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, chunkStreamName, chunkStreamNameParts.streamExt, chunkStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest, ngrp);
				    		    			if(index == null)
				    		    		    	break process;
				    		    		    
				    		    		    // The byte-range flag and the parent name are passed
				    		    		    // so the index can return the matching part of the
				    		    		    // subtitle text.
				    		    		    subtitleChunk = index.getSubtitleChunk(chunkFileLookup, multiListParentStreamName, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
		    		    				}
					    	    	    else
					    	    	    {				    	    	    	
					    	    	    	MediaStreamMap streams = requestInfo.appInstance.getStreams();
							    		
					    	    	    	if(isRepeater)
					    	    	    		startLiveStreamRepeat(requestInfo.appContext,streamNameParts.repeaterName);
					    	    	    		
											// The live lookup uses the stream requested in the
											// URL, since no bitrate switch is done in this
											// handler.
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if(isRepeater)
												{
													requestInfo.pending = true;
												}
												else
												{
													WMSLoggerFactory.getLogger(adapterClass).warn(Base64.replace(436 / 102, "")+requestInfo.requestUrl+JSON.insert("", 5 + 20)+streamNameParts.resolvedName);
												}
											}
											else
											{
					    	    	    		subtitleChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(chunkFileLookup, multiListParentStreamName, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
											}
					    	    	    }
									}
	
		    						// An empty subtitle chunk still produces a response with an
		    						// empty body.
		    						StringBuilder outputStringBuilder = new StringBuilder();
				    	    		if (!StringUtils.isEmpty(subtitleChunk))
				    	    			outputStringBuilder.append(subtitleChunk);
									
		    						if(httpSession != null) httpSession.addUserHTTPHeaders(httpResponse);
									
		    						httpResponse.setHeader(Base64.replace(326 / 92, ""), "");
		    		    			httpResponse.setHeader(JSON.insert("", 37 - 32), requestInfo.appContext.getCacheControlPlaylist());
		    		    			httpResponse.setHeader(Base64.replace(598 / 181, ""), getHTTPDate());

		    		    			// Encodes with a named charset; an unknown charset name throws
		    		    			// and is caught below, leaving the request unhandled.
		    		    			byte[] msgData = outputStringBuilder.toString().getBytes(JSON.insert("", 699 / 114));
		    						if (msgData != null)
		    						{
		    							// setResponseBody applies the request's byte range to the
		    							// encoded text.
		    							setResponseBody(msgData, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
		    							
		    							if (!httpRequest.isHeadRequest() && msgData != null)
		    								if(httpSession != null) httpSession.getIOPerformanceCounter().incrementMessagesOut(msgData.length+httpResponse.getHeaderSize(),1);
		    						}
		    						requestInfo.handled = true;
							    }
			                }
	                    }
	                }
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(adapterClass).error(Base64.replace(257 / 73, "")+e.toString(), e);
        	e.printStackTrace();
		}	
		}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}	
	}
	
	/**
	 * Finds the DVR chunk named by a media file name. It takes the chunk index and stream mode
	 * from the name, maps them through the bitrate alignment when one exists, reads the video and
	 * audio entries at that index, and converts them to a Cupertino chunk. Returns null when the
	 * store is null or holds neither track at the index.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String fileName, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		int tmpChunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(fileName);
		boolean audioOnly = false;
		
		// determine if the chunk is audio only
		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
			audioOnly = true;

		IDvrStreamStore srcStore = dvrStreamStore;
		int srcIndex = tmpChunkIndex;
		long delta = 0;
		
		DvrMbrAlignedEntry alignmentEntry = null;
		// An aligned entry may point at a different store and index and carry a time delta, which
		// is passed to the conversion so timestamps line up across renditions.
		if(dvrPlaylistAlignment != null)
			alignmentEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, tmpChunkIndex);
		
		if(alignmentEntry != null)
		{
			srcStore = alignmentEntry.actualStore;
			srcIndex = (int)alignmentEntry.actualStoreIndex;
			delta = alignmentEntry.delta;
		}
		
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk extraDataDvrChunk = null;
		DvrManifestEntry extraDataEntry = null;

		if(srcStore != null)
		{
			if (!audioOnly)
			{			
				if(srcStore.hasVideo())
				{
					// Track type 9 is video and 8 is audio here, the same codes passed to
					// calcBitrate in onPlaylist.
					videoEntry = srcStore.getRecordedEntryByIndex(9, srcIndex);
					videoDvrChunk = srcStore.getDvrChunkByIndex(9, srcIndex);
				}
			}
			
			if(srcStore.hasAudio())
			{
				audioEntry = srcStore.getRecordedEntryByIndex(8, srcIndex);
				audioDvrChunk = srcStore.getDvrChunkByIndex(8, srcIndex);
			}
			
			// With neither track present at the index, the store context and entries are logged
			// and null is returned, which onMediaFile answers with 404.
			if (videoDvrChunk == null && audioDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 291 / 96), Base64.replace(841 / 162, ""), srcStore.getContextStr(), Integer.valueOf(srcIndex), audioEntry, videoEntry));
				return null;
			}	
			
			// Both extra-data arguments are still null here, and the delta is 0 unless an aligned
			// entry set it.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, srcStore, streamMode, videoEntry, videoDvrChunk, audioEntry, audioDvrChunk, extraDataEntry, extraDataDvrChunk, delta);
		}
		
		return null;
	}

	/**
	 * Factory method of IHTTPSessionFactory; getOrCreateSession receives this adapter and creates
	 * new sessions through it, so every tracked session is a HTTPStreamerSessionCupertino, which
	 * the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	// builds the caption request from the caption query parameters
	private final TimedTextRequest buildTimedTextRequest(RequestInfo info)
	{
		// Always returns a request object, never null. The language value is lowercased and
		// parsed; a parse failure is swallowed, leaving no language set. The file name is set only
		// when non-empty.
		TimedTextRequest tt = new TimedTextRequest();  
		if (info == null)
			return tt;
		
		String requestLanguageStr = info.queryParams.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(requestLanguageStr))
		{
		 	requestLanguageStr = requestLanguageStr.toLowerCase();
		 	try
		 	{
		 		List requestedLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(requestLanguageStr);
		 		 
				tt.setLanguageURLRequestName(captionLanguageQueryParameter);
				tt.setLanguageRequestStr(requestLanguageStr);
				tt.setLanguageIDs(requestedLanguageIDs);
		 	}
		 	catch (Exception e)
		 	{
			}
		}
		String filenameStr = info.queryParams.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(filenameStr))
		{
			tt.setFilenameQueryParam(captionFilenameQueryParameter);
			tt.setFilename(filenameStr);			
		}
		
		return tt;
	}
	
	/**
	 * A request is DVR when the query has the version key (any case), or the URL is marked DVR,
	 * and the application also has a DVR packetizer or DVR repeater. When true, the adapter-wide
	 * DVR start and duration parameter names are reloaded from the DVR properties.
	 */
	private final boolean isDvrRequested(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		if(appInstance == null) return(false);
		boolean isDvrLive = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean isDvrRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);
		boolean dvrVersionRequested = false;
		Iterator<String> it = queryParams.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			if(key.toUpperCase().equals(Base64.replace(47 * 55, "")))
			{
				dvrVersionRequested = true;
				break;
			}
		}
		if(requestInfo.isDvr) dvrVersionRequested = true;
		
		boolean isDvrRequested = dvrVersionRequested && (isDvrLive || isDvrRepeater);
		if(isDvrRequested)
		{
			WMSProperties properties = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = properties.getPropertyStr(JSON.insert("", 28 - -25), dvrPlaylistStartQueryParameter);
			dvrPlaylistDurationQueryParameter = properties.getPropertyStr(JSON.insert("", 918 / 217), dvrPlaylistDurationQueryParameter);
		}
		
		return(isDvrRequested);
	}
	
	// removes the parameters handled by the adapter itself
	private final Map<String, String> filterUserQueryParams(Map<String, String> queryParams)
	{
		// Builds a new map and leaves the input unchanged. Keys are lowercased before comparison,
		// so configured parameter names only match when written in lower case; one fixed key is
		// compared in upper case.
		Map<String, String> userQueryParams = new HashMap<String, String>();
		Iterator<String> it = queryParams.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			
			if (key.toUpperCase().equals(Base64.replace(25 * 25, "")))
			{
				continue;
			}
			
			if (key.toLowerCase().equals(playStartQueryParameter) ||
				key.toLowerCase().equals(dvrPlaylistStartQueryParameter) ||
				key.toLowerCase().equals(playDurationQueryParameter) ||
				key.toLowerCase().equals(dvrPlaylistDurationQueryParameter) ||
				key.toLowerCase().equals(Base64.replace(357 / 79, "")) || key.toLowerCase().equals(audioOnlyQueryParameter) ||
				key.toLowerCase().equals(ngrpQueryParameter))
					continue;
				
			userQueryParams.put(key, queryParams.get(key));
		}
	    return(userQueryParams);
	}
	
	/**
	 * Per-request data parsed from the URL header. handled means a response was written; pending
	 * means content is not ready and the request should be parked; when neither is set the
	 * handler's tail sends 404.
	 */
	class RequestInfo
	{
		boolean handled = false; 
		boolean pending = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
   		String queryTail = null;
   		String queryStr = null;
   		long bitrate = 0;
   		String playStartStr = null;
   		String playDurationStr = null;
   		boolean isDvr = false;
   		String wowzaSessionId = null;
   		String ngrpStr = null;
   		Map<String, String> queryParams = null;
   		boolean audioOnly = false;
		
	    HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
	    
	    String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		/**
		 * Returns false when the request has no URL header or no application context is found; the
		 * fields filled before such a failure stay set but are not used.
		 */
		final boolean populateFromRequest(IHTTPRequest httpRequest, String tag)
		{
			boolean isValid = false;
			
			requestUrl = httpRequest.getHeader(Base64.replace(27 - -8, ""));
			if(requestUrl != null)
			{
				// The URL is decoded before parsing, so names and query values are used in decoded
				// form.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
	
				if (debugLog)
					WMSLoggerFactory.getLogger(adapterClass).info(Base64.replace(61 * 57, "")+tag+Base64.replace(26 - 10, "")+requestUrl);
				
			   	streamingUrl = new CupertinoStreamingURL(requestUrl, true);
			   	appName = streamingUrl.getAppName();
			   	appInstanceName = streamingUrl.getAppInstanceName();
			   	streamName = streamingUrl.getStreamName();
			   	queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				playStartStr = streamingUrl.getPlayStartStr();
			   	playDurationStr = streamingUrl.getPlayDurationStr();
			   	wowzaSessionId = streamingUrl.getWowzaSessionId();
				isDvr = streamingUrl.isDVR();
				audioOnly = streamingUrl.isAudioOnly();
				ngrpStr = streamingUrl.getNGRPStr();		
				// Query parameters override values taken from the URL path; since the DVR names
				// are checked after the plain names, a DVR start or duration wins when both are
				// given. The audio-only parameter counts by presence alone, whatever its value.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				// query parameters override the values taken from the URL
				if(queryParams.containsKey(JSON.insert("", 47 * 13)))
					isDvr = true;
		   	    if(queryParams.containsKey(playStartQueryParameter))
		   	    	playStartStr = queryParams.get(playStartQueryParameter);
		   	    if(queryParams.containsKey(dvrPlaylistStartQueryParameter))
		   	    	playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
		   	    if(queryParams.containsKey(playDurationQueryParameter))
		   	    	playDurationStr = queryParams.get(playDurationQueryParameter);
		   	    if(queryParams.containsKey(dvrPlaylistDurationQueryParameter))
		   	    	playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
			   	if(queryParams.containsKey(Base64.replace(512 / 128, "")))
			   		wowzaSessionId = queryParams.get(Base64.replace(-48 - 39, ""));
			   	if(queryParams.containsKey(audioOnlyQueryParameter))
					audioOnly = true;
			   	if(queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);
			   	
			   	// populate context
			 	appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 1545 / 234)+tag+JSON.insert("", 915 / 178)+requestUrl+JSON.insert("", 25 * 31)+appName+""+appInstanceName);
				}	
				else
				{
				    playlistHostDomain = appContext.getPlaylistHostDomain();
				    // The playlist base URL is the configured host domain when set, otherwise a
				    // host taken from a request header, each with the configured protocol in
				    // front; with neither it is empty, so generated URLs stay relative to the
				    // host.
				    playlistBaseUrl = httpRequest.getHeader(JSON.insert("", 44 - -60));
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol()+playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol()+playlistBaseUrl;
					else
						playlistBaseUrl = "";
							
					appInstance = appContext.getAppInstance();
					isValid = true;
				}
			}
			
			return isValid;
		}
	}	

}
