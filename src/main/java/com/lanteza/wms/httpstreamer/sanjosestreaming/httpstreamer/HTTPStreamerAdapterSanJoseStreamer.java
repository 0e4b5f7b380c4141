/*
 * Serves HTTP streaming requests that arrive as server request messages: a manifest or bootstrap
 * playlist, media fragments, and a crossdomain file. `service` either retries a parked request and
 * manages idle connections (message type 3), or hands the message to `serviceMsg`, which routes by
 * path to `onPlaylist`, `onMediaFile` or `onCrossdomain`. The playlist and fragment handlers
 * follow the same order: find the application context, check licensing, get or create the HTTP
 * streamer session, resolve the stream name, validate the session, then build the body from a DVR
 * store, a live packetizer or a VOD index. When the data is not ready yet, `onPlaylist` can park
 * the request on the connection's `RtmpSessionInfo`. The next type-3 message retries it until
 * `requestTimeout`; in other cases the handlers answer 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * Adapter for one streaming protocol that also acts as the session factory: `this` is passed to
 * `getOrCreateSession`, so every session created there is an `HTTPStreamerSessionSanJose`, which
 * the casts throughout the handlers depend on.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger category used for every log line in this class except the debug fragment-range
	 * message in `onMediaFile`.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * When true, routing, playlist and chunk details are logged at info level. `init` can turn it
	 * on through either of two properties, or by debug logging being enabled for this class.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age in milliseconds of the cached crossdomain text before `onCrossdomain` reads the
	 * file again.
	 */
	final public static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * A parked request that is still waiting after this many milliseconds, measured from its
	 * creation time, is dropped with a 404 by `service`.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which `service` closes a connection whose request asked to
	 * close on idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds for keep-alive connections. It is also the limit for a write
	 * backlog whose size has not changed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Defaults for response mime types. `init` replaces each one with its property value when that
	 * property is set.
	 */
	protected String playlistMimeType = JSON.insert("", 49 * 55);
	protected String videoMimeType = JSON.insert("", -1 - 28);
	protected String audioAACMimeType = Base64.replace(23 * 11, "");
	protected String audioMP3MimeType = JSON.insert("", 111 + 31);
	protected String keyMimeType = Base64.replace(198 / 38, "");
	/**
	 * May contain environment-style variables; `getCrossdomainFile` expands them once, using the
	 * vhost name and home path.
	 */
	protected String crossdomainPath = JSON.insert("", 113 + 69);

	/**
	 * Lazy-resolution flag for `crossdomainPath` and cache state for the crossdomain body. All
	 * three fields are shared by every request this adapter serves.
	 */
	protected boolean crossdomainResolved = false;
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters that let a playlist request override the session's play start
	 * and play duration.
	 */
	protected String playStartQueryParameter = Base64.replace(13 * 9, "");
	protected String playDurationQueryParameter = Base64.replace(-74 + 114, "");
	
	/**
	 * Name of the query parameter that overrides the session's VOD transcode NGRP value in
	 * `onPlaylist`.
	 */
	protected String ngrpQueryParameter = JSON.insert("", 41 * 39);

	/**
	 * Names of the query parameters from which `buildTimedTextRequest` reads the caption language
	 * and caption file.
	 */
	protected String captionLanguageQueryParameter = JSON.insert("", 43 * 47);
	protected String captionFilenameQueryParameter = Base64.replace(8 - 6, "");

	@Override
	public void init()
	{
		// Runs first so that `properties` and `getProperties()` are populated before any setting
		// below is read.
		super.init();

		// The session protocol value this adapter registers for its sessions.
		this.setSessionProtocol(2);

		// Installs the DVR player adapter that the handlers later cast `super.dvrPlayerAdapter`
		// to. Replacing it with another type would break those casts.
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Every property read below falls back to the current field value, so an unset property
		// keeps the default declared above.
		crossdomainPath = properties.getPropertyStr(Base64.replace(-18 + 93, ""), this.crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(JSON.insert("", 127 - 96), this.playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.insert("", 25 * 11), this.videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.insert("", -10 - 27), this.audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.replace(117 - 47, ""), this.audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.insert("", -20 - 37), this.keyMimeType);

		// Timeouts in milliseconds, read as integers. They control pending-request expiry and idle
		// connection closing in `service`.
		requestTimeout = getProperties().getPropertyInt(Base64.replace(-4 + 71, ""), this.requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.replace(25 * 51, ""), this.tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.insert("", 43 * 43), this.tcpKeepAliveTimeout);

		// Query-parameter names are configurable, so clients can use other keys for play start,
		// duration, NGRP and captions.
		playStartQueryParameter = getProperties().getPropertyStr(JSON.insert("", 13 * 5), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.insert("", 31 * 17), playDurationQueryParameter);
		
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.insert("", -23 - 43), ngrpQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.insert("", 39 - 3), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.replace(51 * 59, ""), captionFilenameQueryParameter);

		debugLog = getProperties().getPropertyBoolean(JSON.insert("", 43 * 29), debugLog);
		
		// The second property uses the first result as its default, so it decides the value when
		// it is set. Debug logging on this class then forces the flag on regardless of either
		// property.
		debugLog = getProperties().getPropertyBoolean(JSON.insert("", 203 / 60), debugLog);
		if(WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String httpOrigReq)
	{
		int iqs = httpOrigReq.indexOf("");
		if(iqs >= 0)
			httpOrigReq = httpOrigReq.substring(0, iqs);
		
		// Accepts whatever the base adapter accepts. Otherwise the request is accepted when its
		// path contains a fixed marker string.
		boolean result = super.canHandle(httpOrigReq);
		if (!result)
		{
			result = httpOrigReq.indexOf(Base64.replace(19 * 61, "")) >= 0;
		}

		if(debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", -31 - -48) + httpOrigReq + Base64.replace(39 * 25, "") + result);

		return result;
	}

	/**
	 * Type-3 messages are not served as requests themselves: they retry a parked request, or they
	 * do idle and stalled-write housekeeping for the connection.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timeNow = System.currentTimeMillis();
		if (request.getType() == 3)
		{
			// Per-connection state holding the parked request, the idle mode and the write-backlog
			// tracker.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(20 - 25, ""));

			// Clearing before the retry lets `serviceMsg` park the request again if its data is
			// still missing. That is how `isPendingRequest` below tells a still-waiting request
			// from a finished one.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(timeNow, session, pendingRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation, not from this retry.
					// With `requestTimeout` 8000, a request created at t=0 and still waiting at
					// t=8001 is dropped and answered with 404.
					long reqRunTime = timeNow - pendingRequest.getCreateTime();
					if (reqRunTime > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(115 + 92, "") + this.requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// No parked request: measure how long the connection has had no I/O and how many
				// bytes are still queued for writing.
				long ioTime = timeNow - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean isTimout = false;
				// Nothing queued, so the backlog tracker is reset to -1. Connections that asked to
				// close on idle use the short `tcpTimeToLive`; others use `tcpKeepAliveTimeout`.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (ioTime >= this.tcpTimeToLive)
						{
							// This close does not set `isTimout`, so the HTTP sessions below are
							// still touched on this tick.
							session.close();
						}
					}
					else
					{
						if (ioTime >= this.tcpKeepAliveTimeout)
						{
							session.close();
							isTimout = true;
						}
					}
				}
				else
				{
					//set or reset lastBytesToWrite
					long prevBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					// When bytes are queued, a stall is detected by an unchanged backlog size. For
					// example, 1000 bytes queued at t=0 and still 1000 at t=5001 closes the
					// connection when the keep-alive timeout is 5000.
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					if ((prevBytesToWrite != -1) && (prevBytesToWrite == bytesToWrite))
					{
						long scheduledWriteBytesIdleTime = timeNow - lastBytesToWriteTimecode;
						if (scheduledWriteBytesIdleTime > this.tcpKeepAliveTimeout)
						{
							session.close();
							isTimout = true;
						}
					}
					else
					{
						// The backlog size changed (or there was none before), so the tracker
						// restarts with the new size and the current time.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
				}
				// only touch sessions if keep-alive has not expired
				if (!isTimout)
				{
					// Touching every HTTP session bound to this connection keeps them from
					// expiring while the connection is alive. The double cast only changes the
					// generic type of the returned set.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(timeNow);
					}
				}
			}
		}
		else
		{
			// Any other message type is a new request and is served at once.
			serviceMsg(timeNow, session, request, response);
		}
	}

	/**
	 * Routes one request to the playlist, media-fragment or crossdomain handler. Any exception is
	 * logged here instead of propagating to the connection layer.
	 */
	public void serviceMsg(long timeNow, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 57 * 11));

			String httpOrigReq = request.getPath();
			// A path ending with the fixed suffix loses its last character before logging and
			// routing.
			if (httpOrigReq.endsWith(JSON.insert("", 957 / 222)))
			{
				httpOrigReq = httpOrigReq.substring(0, httpOrigReq.length() - 1);
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 47 * 11) + httpOrigReq);

			// Wrappers give the handlers `IHTTPRequest`/`IHTTPResponse` views. The handlers later
			// cast them back to reach the byte range and the original message.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

			// Requests rejected by `checkValidRequest` are not routed; the response is left as
			// that check set it.
			if (this.checkValidRequest(httpRequest, httpResponse))
			{
				IVHost vhost = request.getVHost();

				// The connection header decides which idle timeout `service` applies later. A
				// match of its value, ignoring case, marks the connection to close on idle.
				String connHdr = httpRequest.getHeader(Base64.replace(123 - 18, ""));
				boolean closeOnIdle = false;
				if (connHdr != null)
				{
					if (connHdr.equalsIgnoreCase(JSON.insert("", 66 + 14)))
					{
						closeOnIdle = true;
					}
				}
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

				int iqs = httpOrigReq.indexOf("");
				if (iqs >= 0)
					httpOrigReq = httpOrigReq.substring(0, iqs);

				// Two path suffixes select the playlist handler. A third suffix test decides
				// whether it builds a manifest (`doF4M`) or bootstrap data.
				if (httpOrigReq.endsWith(Base64.replace(9 * 5, "")) || httpOrigReq.endsWith(JSON.insert("", 37 * 55)))
				{
					this.onPlaylist(timeNow, session, vhost, httpRequest, httpResponse, httpOrigReq.endsWith(JSON.insert("", 907 / 164)));
				}
				else if (httpOrigReq.indexOf(JSON.insert("", 49 * 3)) >= 0)
				{
					// A marker anywhere in the path selects fragment serving. Paths that match no
					// branch get no response code here.
					this.onMediaFile(timeNow, session, vhost, httpRequest, httpResponse);
				}
				else if (httpOrigReq.endsWith(Base64.replace(738 / 244, "")))
				{
					this.onCrossdomain(timeNow, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(-58 - -46, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the real session when there is one. Otherwise it builds a throwaway
	 * `HTTPStreamerSessionSanJose` filled from the request, so `resolveStreamName` always has a
	 * session to read from. The throwaway session is not registered anywhere in this class.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if(httpRequest != null)
			{
				phantomSession.extractHTTPRequestInfo(httpRequest);
			}
		}
		return phantomSession;
	}

	public File getCrossdomainFile()
	{
		// Expansion happens once and only after the inherited `vhost` field is set. Until then the
		// unexpanded path is returned on every call.
		if (!crossdomainResolved)
		{
			if (vhost != null)
			{
				Map<String, String> envMap = new HashMap<String, String>();
				// Two variables are made available for expansion: the vhost name and the vhost
				// home path.
				envMap.put(JSON.insert("", 17 * 9), vhost.getName());
				envMap.put(Base64.replace(27 * 31, ""), vhost.getHomePath());
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envMap);
				crossdomainResolved = true;
			}
		}
		return new File(crossdomainPath);
	}

	/**
	 * Serves the crossdomain file from a shared in-memory copy, reloading it from disk at most
	 * once every `CROSSDOMAIN_READ_FREQUENCY` ms.
	 */
	public void onCrossdomain(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// Reloads when nothing is cached or the copy is stale. With a last read at t=10000, a
			// request at t=15001 reloads and one at t=14000 does not.
			if ((crossdomainStr == null) || ((timeNow - (lastCrossdomainRead)) > CROSSDOMAIN_READ_FREQUENCY))
			{
				boolean readCrossdomain = true;

				File file = getCrossdomainFile();
				// A missing file skips the read and leaves `lastCrossdomainRead` unchanged, so any
				// earlier cached text is still served and the file is checked again on the next
				// request.
				if (file.exists() == false)
					readCrossdomain = false;

				if (readCrossdomain)
				{
					BufferedReader bufferedReader = null;
					try
					{
						StringBuffer stringBuffer = new StringBuffer();
						bufferedReader = new BufferedReader(new FileReader(file));
						String line = null;
						// Each line is re-terminated with a newline, so the cached text has
						// normalized line endings and ends with one.
						while ((line = bufferedReader.readLine()) != null)
							stringBuffer.append(line + "\n");
						crossdomainStr = stringBuffer.toString();
					}
					catch (Exception e)
					{}
					finally
					{
						if (bufferedReader != null)
							try
							{
								bufferedReader.close();
							}
							catch (Exception e2)
							{}
					}

					lastCrossdomainRead = timeNow;
				}
			}

			boolean haveCrossdomain = true;
			// A null or empty cache means no file content is available, and the response is 404.
			if (crossdomainStr == null)
				haveCrossdomain = false;
			else if (crossdomainStr.length() == 0)
				haveCrossdomain = false;

			try
			{
				if (haveCrossdomain)
				{
					httpResponse.setHeader(Base64.replace(596 / 121, ""), "");
					httpResponse.setHeader(JSON.insert("", 53 * 35), "");
					httpResponse.setHeader(Base64.replace(457 / 116, ""), "");
					// Headers are set before the body. The body is the cached text as
					// default-charset bytes, cut to the request's byte range, if any.
					this.setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 425 / 92) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 221 / 69) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a manifest (`doF4M` true) or bootstrap bytes for a stream. A first pass checks that
	 * DVR or live data is ready before session state is committed; the second pass builds the
	 * body. The two flags decide the outcome after the labeled block: a response was written, the
	 * request is parked for retry, or 404.
	 */
	public void onPlaylist(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean doF4M)
	{
		boolean httpDone = false;
		boolean pendingRequest = false;

		// Needed at the end to park the request, and to bind the HTTP session to the connection.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(-5 - 10, ""));
		
		String sessionId = null;

		// Filled by `determineDvrStreamVersion` during the checks. On a first request it is stored
		// in the new `DvrSessionInfo`, so later requests use the same recording versions.
		Map<String, String> dvrVersionMap = new HashMap<String, String>();
		
		// Set during the readiness checks and reused when the body is built, so both passes use
		// the same playlist request and multi-bitrate alignment.
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

		// Request path plus app/instance names, used as context in warnings and in the final error
		// log.
		String debugKey = "";

		// leaving this block without a response ends in either a pending request or a 404
		processRequest:
		try
		{
			// The request path is read from a header, URL-decoded, and has one trailing character
			// removed when it ends with the fixed suffix.
			String httpOrigReq = httpRequest.getHeader(JSON.insert("", 4 + 100));
			if (httpOrigReq != null)
			{
				httpOrigReq = HTTPStreamerUtils.urlDecode(httpOrigReq);
				if (httpOrigReq.endsWith(Base64.replace(29 - 35, "")))
				{
					httpOrigReq = httpOrigReq.substring(0, httpOrigReq.length() - 1);
				}

				// Mode 1 parses the URL as a playlist request; `onMediaFile` uses mode 2 for
				// fragments.
				SanJoseStreamingURL url = new SanJoseStreamingURL(httpOrigReq, 1);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				httpRequest.getHeader(JSON.insert("", 16 - -15));
				String queryString = url.getQueryStr();
				Map<String, String> queryStringParams = HTTPUtils.splitQueryStr(queryString);
				String abstStreamName = null;

				debugKey = "" + httpOrigReq + Base64.replace(37 * 47, "") + appName + "" + appInstanceName;

				// No application context means the request falls out of the block with a warning,
				// and the epilogue answers 404.
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 19 * 29) + debugKey + Base64.replace(20 - 34, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					// Query string filtered by the application context. It is later merged with
					// the session's user query and written into the manifest.
					String playlistQueryString = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStringParams));

					// Stream domain string for this request, checked against the session when
					// stream-domain protection is active.
					String host = getStreamDomainStr(appInstance, streamName);

					String fragOrBMbps = null;

					vhost.getHTTPStreamerContext();

					boolean isLive = this.isLive(appInstance);
					boolean isRepeater = this.isRepeater(appInstance);

					// DVR use is decided from the app instance and query parameters. The DVR id
					// also depends on whether the instance is a repeater.
					boolean isDvr = isDvr(appInstance, queryStringParams);
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStringParams);

					// Bootstrap requests carry a fragment-style URL that names the session and
					// optionally a bitrate. A bitrate of 1500 becomes the string "1500", which
					// multi-bitrate indexes map to a stream name.
					if(!doF4M)
					{
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(httpOrigReq, false);
						if(fragmentId != null)
						{
							sessionId = fragmentId.getSessionId();
							if(fragmentId.getBitrate() > 0)
							{
								fragOrBMbps = fragmentId.getBitrate() + "";
							}
						}
					}
					
					// Licensing starts from whether HTTP origin is on. The detailed check runs at
					// most once per 5000 ms, timed by a field shared by all requests: a check at
					// t=0 covers requests up to t=5000, and t=5001 checks again.
					boolean licenseCkOK = httpStreamerAppContext.isHTTPOriginOn();
					if (licenseCkOK && ((lastHTTPOriginLicenseCheck < 0) || (timeNow - lastHTTPOriginLicenseCheck) > 5000L))
					{
						lastHTTPOriginLicenseCheck = timeNow;
						// Any failure inside the check, including a negative result, is rethrown
						// as `LicensingException`, which ends this request.
						try
						{
							String testStr = (String) MediaStreamBase.sinfo.get("");
							String licensesStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), testStr);
							licenseCkOK = (licensesStr.indexOf(JSON.insert("", 40 - 18) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0
									|| (licensesStr.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.insert("", 71 + 123)))
									+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0));
							if (!licenseCkOK)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// Finds the session named by `sessionId` or creates one through this factory.
					// `didCreate` marks the first request of a session, which is when its stream
					// and DVR state are recorded.
					HTTPSessionGetResponse httpSessResp = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, host, licenseCkOK, timeNow);
					IHTTPStreamerSession httpStreamerSession = httpSessResp.httpStreamerSession;
					boolean isFirstRequest = httpSessResp.didCreate;

					// DVR readiness check. It uses a throwaway session, so no real session state
					// changes until every needed store and playlist is available.
					if (isDvr)
					{
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						//handle 404 in case alias does not exist
						if(streamNameParts.resolvedName == null)
							break processRequest;

						// For content type 2 the stream is an index listing several stream names
						// and bitrates, and each listed stream is checked.
						if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							if(!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break processRequest;

							IHTTPStreamerSanJoseIndex indexLive = null;
							if(httpStreamerSession != null)
							{
								indexLive = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}
							else
							{
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}

							// An index with no bitrates gives nothing to serve, so the response is
							// 404.
							if(indexLive == null || indexLive.getBitrates().isEmpty())
								break processRequest;

							Iterator<String> streamNames = indexLive.getStreamNames().iterator();
							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							while (streamNames.hasNext())
							{
								String s = streamNames.next();

								// Repeaters start DVR repeating for every listed stream before any
								// of them is checked, so all sources warm up in parallel.
								if (isRepeater)
								{
									String nkey = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, s);
									this.startDvrRepeat(httpStreamerAppContext, nkey);
								}

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, s, true);
								// A missing manager parks the request but the loop continues, so
								// every stream's repeat is started before the retry.
								if (dvrStreamManager == null)
								{
									pendingRequest = true;
									continue;
								}

								String dvrStreamVersionName = null;
								// Later requests reuse the version and playlist request stored in
								// the session, so every response comes from the same recording
								// version.
								if(!isFirstRequest)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if(httpStreamerSession != null)
									{
										dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									}
									if(dvrSessionInfo != null)
									{
										dvrStreamVersionName = dvrSessionInfo.getStreamVersionName(s, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								
								if(dvrStreamVersionName == null)
								{
									dvrStreamVersionName = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, s);
								}
								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
								if (dvrStreamStore == null)
								{
									pendingRequest = true;
									continue;
								}

								dvrStores.add(dvrStreamStore);
							}

							// Any stream without a manager or store parks the whole request;
							// playlists are never built from a partial set.
							if (pendingRequest)
								break processRequest;

							if(dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryStringParams);
							if (dvrPlaylistRequest == null)
							{
								pendingRequest = true;
								break processRequest;
							}

							// The alignment is built once from all bitrates and stores. It maps
							// indexes between bitrate renditions and is stored by id in the
							// session.
							if(dvrMbrPlaylistAlignment == null)
								dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, indexLive.getBitrates(), dvrStores);
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
							{
								pendingRequest = true;
								break processRequest;
							}
						}
						else
						{
							if (isRepeater)
							{
								this.startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
							}
							
							String dvrStreamName = streamNameParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
							// Single-stream DVR: only repeaters wait for a missing manager or
							// store; for other instances the request ends with 404.
							if (dvrStreamManager == null)
							{
								if (isRepeater)
									pendingRequest = true;
								break processRequest;
							}

							String dvrStreamVersionName = null;
							if(!isFirstRequest)
							{
								// `isFirstRequest` false implies an existing session, so this
								// lookup expects a non-null session.
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if(dvrSessionInfo != null)
								{
									dvrStreamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
                            
							if(dvrStreamVersionName == null)
							{
								dvrStreamVersionName = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, dvrStreamName);
							}
							
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
									pendingRequest = true;
								break processRequest;
							}

							if(dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStringParams);
							// A playlist that is not ready yet parks the request for the next
							// retry tick.
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								pendingRequest = true;
								break processRequest;
							}
						}
					}
					else if (isRepeater && isLive)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						//handle 404 in case alias does not exist
						if(streamNameParts.resolvedName == null)
							break processRequest;

						if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex indexLive = null;
							if(httpStreamerSession != null)
							{
								indexLive = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}
							else
							{
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}

							if(indexLive == null)
								break processRequest;

							// Every listed stream is started and checked before deciding, so one
							// retry covers all renditions.
							for(String s : indexLive.getStreamNames())
							{
								if (isRepeater)
								{
									String nkey = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, s);
									this.startLiveStreamRepeat(httpStreamerAppContext, nkey);
								}
								
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(s, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pendingRequest = true;
									continue;
								}
								if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady())
								{
									pendingRequest = true;
								}
							}

							if (pendingRequest)
								break processRequest;
						}
						else
						{
							if (isRepeater)
							{
								this.startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
							}

							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								pendingRequest = true;
								break processRequest;
							}
							if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady())
							{
								pendingRequest = true;
								break processRequest;
							}
						}
					}
					else if (isLive)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						//handle 404 in case alias does not exist
						if(streamNameParts.resolvedName == null)
							break processRequest;

						if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							// Records which stream's bootstrap is served, so the first-bootstrap
							// bookkeeping after the response uses the right name.
							abstStreamName = streamNameParts.resolvedName;

							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									pendingRequest = true;
								break processRequest;
							}
							if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady())
							{
								pendingRequest = true;
								break processRequest;
							}
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace(112 + 4, "") + sessionId);

					// Resolution runs again with the real session when there is one, since the
					// earlier checks used throwaway sessions.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
					//handle 404 in case alias does not exist
					if(streamNameParts.resolvedName != null)
					{
						if(httpStreamerSession == null)
						{
						    // No session could be obtained, so a warning is logged and the request
						    // ends in 404.
						    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(63 * 19, "") + httpOrigReq + Base64.replace(484 / 108, "") + appName + "" + appInstanceName);
						}
						else
						{
							// Only the creating request records the stream and DVR choices. Later
							// requests read them back from the session.
							if(isFirstRequest)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								if(isDvr)
								{
									String playlistAlignmentId = null;
									if(dvrMbrPlaylistAlignment != null)
									{
										playlistAlignmentId = dvrMbrPlaylistAlignment.getId();
									}
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrVersionMap, dvrPlaylistRequest, playlistAlignmentId));
								}
							}

							// The session id is added to the query parameters for the rest of the
							// request. The connection also keeps this session alive through
							// `service`.
							queryStringParams.put(Base64.replace(1275 / 213, ""), httpStreamerSession.getSessionId());

							rtmpSessionInfo.addHTTPSession(httpStreamerSession);

							boolean isValidated = false;
							boolean isActive = false;

							if (httpStreamerSession != null)
							{
								// Validation and activity come from the shared session check.
								// Either failing answers 403, and only a validation failure is
								// logged.
								HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, Base64.replace(6 - 5, ""), httpStreamerSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
								isValidated = httpSessionValid.isValidated;
								isActive = httpSessionValid.isActive;
							}

							if (!isValidated)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 84 + 81));
								httpResponse.setResponseCode(403);
								httpDone = true;
							}
							else if (!isActive)
							{
								httpResponse.setResponseCode(403);
								httpDone = true;
							}
							else
							{
								// The create notification fires once per session, because the flag
								// is cleared when read.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);

								// Checks in order: the session is refused (403), redirected
								// (redirect response), or its stream domain fails the active
								// domain protection (403). Only then is content served.
								if (!httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									httpDone = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 47 * 7) + httpOrigReq + Base64.replace(578 / 90, "") + httpStreamerSession.getSessionId() + Base64.replace(-39 - -28, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									httpDone = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(host) && httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									httpDone = true;
								}
								else
								{
									// The session's stored user query string is appended to the
									// filtered playlist query.
									String httpSessionQueryStr = httpStreamerSession.getUserQueryStr();
									if (httpSessionQueryStr != null)
									{
										if (playlistQueryString.length() > 0)
											playlistQueryString += "";
										playlistQueryString += httpSessionQueryStr;
									}

									// caculate client play start
									long playStart = 0;
									// Session values are the defaults for play start, duration and
									// NGRP; matching query parameters below override them.
									if (httpStreamerSession != null)
									{
										playStart = httpStreamerSession.getPlayStart();
									}

									long playDuration = -1;
									if (httpStreamerSession != null)
									{
										playDuration = httpStreamerSession.getPlayDuration();
									}
									
									String ngrp = null;
									if (httpStreamerSession != null)
									{
										ngrp = httpStreamerSession.getVODTranscodeNGRP();
									}

									// check for over ride of start time in query params
									String playStartStr = queryStringParams.get(playStartQueryParameter);
									// A numeric value replaces the session value, so a parameter
									// of "30000" makes `playStart` 30000. A non-numeric value is
									// ignored and the session value is kept.
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
										}
										catch (Exception e)
										{}
									}

									String playDurationStr = queryStringParams.get(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch (Exception e)
										{}
									}
									
									String ngrpStr = queryStringParams.get(ngrpQueryParameter);
									if(ngrpStr != null)
									{
										ngrp = ngrpStr;
									}

									// Either `f4m` (manifest text) or `abst` (bootstrap bytes)
									// ends up set. A version of -1 and a null chunk range mean the
									// optional debug headers are left out.
									String f4m = null;
									byte[] abst = null;
									int abstBootstrapVersion = -1;
									long[] chunkRange = null;
									int requestcount = 0;
									if (isDvr)
									{
										// Multi-stream DVR: every stream name in the index is
										// added to the session's allowed stream domains. Repeaters
										// also lock those streams in the session.
										if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											if(!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
												break processRequest;

											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if(indexLive == null)
												break processRequest;

											if(httpStreamerSession != null)
											{
												List<String> streamNames = indexLive.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);

												if (isRepeater)
												{
													httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}

											if(doF4M)
											{
												// The manifest uses the playlist request stored in
												// the session and collects a store for every stream
												// in the index.
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();

												Iterator<String> streamNames = indexLive.getStreamNames().iterator();
												boolean haveAllData = true;
												List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
												while (streamNames.hasNext())
												{
													String dvrStreamName = streamNames.next();
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
													if (dvrStreamManager == null)
													{
														// don't exit immediately
														haveAllData = false;
														if (isRepeater)
														{
															pendingRequest = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(722 / 120, ""), JSON.insert("", 109 + 123), httpOrigReq, dvrStreamName));
														continue;
													}

													String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);

													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
													if (dvrStreamStore == null)
													{
														haveAllData = false;
														if (isRepeater)
														{
															pendingRequest = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(-3 - 54, ""), JSON.insert("", 27 * 35), httpOrigReq, dvrStreamName, dvrStreamVersionName));
														continue;
													}

													dvrStores.add(dvrStreamStore);
												}

												if (!haveAllData)
													break processRequest;

												// When the session has no stored playlist request,
												// one is built from the collected stores and the
												// query parameters.
												if(playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryStringParams);

												if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
												{
													haveAllData = false;
													pendingRequest = true;
												}

												if (!haveAllData)
													break processRequest;

												// The multi-bitrate manifest uses the alignment from
												// the readiness check. A null result is logged and
												// answered with 404.
												f4m = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, httpOrigReq, appInstance, dvrSessionInfo, streamNameParts.resolvedName, indexLive, playlistRequest, dvrMbrPlaylistAlignment);
												if (f4m == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 47 * 41), JSON.insert("", 50 - 26), debugKey, streamNameParts.resolvedName));
													break processRequest;
												}
											}
											else
											{
												// The bootstrap is built for the single stream
												// mapped from the requested bitrate. When no stream
												// maps, `abst` stays null and the request ends with
												// 404, or is parked for repeaters.
												String dvrStreamName = indexLive.bitrateStrToStreamName(fragOrBMbps);
												if(dvrStreamName != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
													if(dvrStreamManager == null)
													{
														if (isRepeater)
														{
															pendingRequest = true;
															break processRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(11 * 33, ""), Base64.replace(126 + 28, ""), httpOrigReq, dvrStreamName));
														break processRequest;
													}

													// Uses the version pinned in the session for this
													// stream, or determines one.
													String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);

													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
													if (dvrStreamStore == null)
													{
														if (isRepeater)
														{
															pendingRequest = true;
															break processRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(47 * 63, ""), JSON.insert("", 125 + 112), httpOrigReq, dvrStreamName, dvrStreamVersionName));
														break processRequest;
													}

													abst = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
												}
											}
										}
										else
										{
											// Single-stream DVR: one store supplies either the
											// manifest or the bootstrap. A null result from either
											// ends in 404.
											String dvrStreamName = streamNameParts.resolvedName;
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
											if (dvrStreamManager == null)
											{
												if (isRepeater)
												{
													pendingRequest = true;
													break processRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 1265 / 242), JSON.insert("", 543 / 99), httpOrigReq, dvrStreamName));
												break processRequest;
											}

											String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
											if (dvrStreamStore == null)
											{
												if (isRepeater)
												{
													pendingRequest = true;
													break processRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 594 / 153), Base64.replace(90 - 34, ""), httpOrigReq, dvrStreamName, dvrStreamVersionName));
												break processRequest;
											}

											// Reuses the playlist request found in the readiness
											// check when there is one; otherwise builds it from
											// this store.
											if (dvrPlaylistRequest == null)
											{
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStringParams);
											}

											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												pendingRequest = true;
												break processRequest;
											}

											if (doF4M)
											{
												f4m = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
												if (f4m == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(9 + 70, ""), Base64.replace(908 / 170, ""), debugKey, dvrStreamVersionName));
													break processRequest;
												}
											}
											else
											{
												abst = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
												if (abst == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 1466 / 235), Base64.replace(510 / 158, ""), debugKey, dvrStreamVersionName));
													break processRequest;
												}
											}
										}
									}
									else if (isLive)
									{
										MediaStreamMap streams = appInstance.getStreams();
										// get the packetizer
										if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											// Multi-stream live: the index's streams are added to
											// the allowed stream domains. Repeaters lock them in
											// the session.
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if(indexLive == null)
												break processRequest;

											if(httpStreamerSession != null)
											{
												List<String> streamNames = indexLive.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);

												if (isRepeater)
												{
													httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}
											
											if(doF4M)
											{
												// A manifest needs every listed stream's packetizer
												// to exist and be ready. Any gap clears `itMuxed`,
												// and the loop continues so each gap is handled.
												Map<String, LiveStreamPacketizerSanJose> liveStreamPackertizers = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> bitrateStreamNames = new ArrayList<String>();
												
												Iterator<String> streamNames = indexLive.getStreamNames().iterator();
												boolean itMuxed = true;
												while(streamNames.hasNext())
												{
													String s = streamNames.next();
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(s, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														itMuxed = false;
														if (isRepeater)
														{
															pendingRequest = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 82 - 24) + httpOrigReq + JSON.insert("", 20 - 16) + streamNameParts.resolvedName);
														continue;
													}

													LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
													if (!liveStreamPacketizerSanJose.isPlaylistReady())
													{
														itMuxed = false;
														pendingRequest = true;
														continue;
													}

													liveStreamPackertizers.put(s, liveStreamPacketizerSanJose);
													bitrateStreamNames.add(s);
												}

												if (!itMuxed)
													break processRequest;

												// Multi-bitrate manifest built from the ready
												// packetizers, in index order.
												f4m = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, bitrateStreamNames, liveStreamPackertizers);
											}
											else
											{
												// The bootstrap comes from the packetizer of the
												// stream mapped from the requested bitrate.
												String liveStreamName = indexLive.bitrateStrToStreamName(fragOrBMbps);
												if(liveStreamName != null)
												{
													abstStreamName = liveStreamName;
													
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
														{
															pendingRequest = true;
															break processRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(463 / 114, "") + httpOrigReq + Base64.replace(-15 - -46, "") + streamNameParts.resolvedName);
														break processRequest;
													}

													LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
													// Bootstrap data and debug values are read under the
													// packetizer's lock, so they describe the same
													// packetizer state. A session's first bootstrap for
													// a stream gets start data; later ones get full
													// data.
													Object lock = liveStreamPacketizerSanJose.getLock();
													boolean isFirstRequest2 = ((HTTPStreamerSessionSanJose) httpStreamerSession).isFirstABSTRequest(abstStreamName);
													synchronized (lock)
													{
														abst = isFirstRequest2 ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData(); 
														
														// Chunk range and bootstrap version are collected
														// only when fragment-error debugging is on. They
														// become extra response headers.
														if(((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = liveStreamPacketizerSanJose.getChunkRange();
															abstBootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											// Single live stream: the manifest comes straight from
											// the packetizer; the bootstrap follows the same
											// first/full rule under the lock.
											abstStreamName = streamNameParts.resolvedName;

											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
												{
													pendingRequest = true;
													break processRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -5 - -47) + httpOrigReq + JSON.insert("", 15 + 92) + streamNameParts.resolvedName);
												break processRequest;
											}

											LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
											if (!liveStreamPacketizerSanJose.isPlaylistReady())
											{
												pendingRequest = true;
												break processRequest;
											}

											if (doF4M)
											{
												f4m = liveStreamPacketizerSanJose.getPlaylistStr();
											}
											else
											{
												Object lock = liveStreamPacketizerSanJose.getLock();
												boolean isFirstRequest2 = ((HTTPStreamerSessionSanJose) httpStreamerSession).isFirstABSTRequest(abstStreamName);
												synchronized (lock)
												{
													abst = isFirstRequest2 ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData(); 
													
													if(((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = liveStreamPacketizerSanJose.getChunkRange();
														abstBootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// VOD: the index is built per session from the play
										// window, caption request and NGRP. It yields either the
										// manifest text or the bootstrap for the requested
										// bitrate.
										if(!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
											break processRequest;

										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest, ngrp);
										if(index == null)
											break processRequest;

										if(doF4M)
										{
											f4m = index.getPlaylistStr();
										}
										else
										{
											abst = index.getABSTData(fragOrBMbps);
										}
									}

									// Placeholders in the manifest are filled with the filtered
									// query string, its Base64 form, or blanks. A passed license
									// check removes a further placeholder; otherwise the session
									// id is written there.
									if (f4m != null)
									{
										String f4mQueryString = playlistQueryString.replace("", Base64.replace(813 / 140, ""));
										
										f4m = f4m.replace(JSON.insert("", 18 - 27), ((f4mQueryString.length() > 0) ? "" + f4mQueryString : ""));
										if (playlistQueryString.length() > 0)
										{
											String queryStringTemp = Base64.encodeBytes(playlistQueryString.getBytes(Base64.replace(849 / 125, "")), 8).replace("", "").replace("", "");

											f4m = f4m.replace(JSON.insert("", -12 - -24), JSON.insert("", 717 / 196) + queryStringTemp);
										}
										else
										{
											f4m = f4m.replace(JSON.insert("", 311 / 83), "");
										}

										if (licenseCkOK)
										{
											f4m = f4m.replace(Base64.replace(-45 - -58, ""), "");
										}
										else
										{
											f4m = f4m.replace(Base64.replace(63 * 49, ""), httpStreamerSession.getSessionId());
										}
									}

									//send out headers based on service response
									String mimeType = "";
									// A manifest is sent as default-charset bytes with the
									// manifest mime type; otherwise the bootstrap mime type is
									// used.
									if (f4m != null)
									{
										abst = f4m.getBytes();
										mimeType = JSON.insert("", 1293 / 211);
									}
									else
									{
										mimeType = JSON.insert("", 9 - -35);
									}

									// No body: repeaters park the request for a retry; other
									// instances end in 404.
									if (abst == null)
									{
										if (isRepeater)
											pendingRequest = true;
									}
									else
									{
										if(debugLog)
											WMSLoggerFactory.getLogger(loggerClass).info(mimeType + Base64.replace(11 + 6, "") + DebugUtils.formatBytes(abst, 0, 32));

										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										
										// Content type, cache-control from the application
										// context, and the date header are always sent. The debug
										// headers are sent only when their values were collected.
										httpResponse.setHeader(Base64.replace(8 + 32, ""), mimeType);
										httpResponse.setHeader(Base64.replace(47 * 9, ""), ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.insert("", 683 / 134), getHTTPDate());
										
										if (abstBootstrapVersion >= 0)
										{
											httpResponse.setHeader(Base64.replace(21 + 31, ""), abstBootstrapVersion + "");
										}
										if(chunkRange != null)
										{
											httpResponse.setHeader(Base64.replace(112 - 54, ""), chunkRange[0] + "" + chunkRange[1]);
										}

										setResponseBody(abst, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
										httpDone = true;

										// Recording the bootstrap only after it has been sent
										// means a failed request still gets start data on its next
										// try.
										if (!doF4M && abstStreamName != null)
										{
											((HTTPStreamerSessionSanJose) httpStreamerSession).addFirstABSTRequest(abstStreamName);
										}

										// Output counters include the header size as well as the
										// body length.
										if (abst != null && httpStreamerSession != null)
										{
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(abst.length + httpResponse.getHeaderSize(), 1);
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
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(207 / 37, ""), Base64.replace(-15 - -42, ""), debugKey, e.toString()), e);
		}

		// Nothing was written: a parked request is stored on the connection for `service` to
		// retry; otherwise the response is 404.
		if (!httpDone)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one media fragment. It parses the fragment URL, runs the same context, license,
	 * session and validation steps as the playlist handler, then takes the chunk from a DVR store,
	 * a VOD index or a live packetizer, based on the session type.
	 */
	public void onMediaFile(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean httpDone = false;
		boolean pendingRequest = false;

		// Filled in the DVR branch from the alignment id stored in the session. It lets a fragment
		// index be mapped across bitrate renditions.
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(55 + 8, ""));
		
		Map<String, String> dvrVersionMap = new HashMap<String, String>();
		
		// leaving this block without a response ends in a 404
		processRequest:
		try
		{
			String httpOrigReq = httpRequest.getHeader(Base64.replace(111 + 81, ""));
			if (httpOrigReq != null)
			{
				httpOrigReq = HTTPStreamerUtils.urlDecode(httpOrigReq);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", -44 - 8) + httpOrigReq);

				// Mode 2 parses the URL as a fragment request, giving the app, instance, stream
				// and query string.
				SanJoseStreamingURL url = new SanJoseStreamingURL(httpOrigReq, 2);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();

				String queryString = url.getQueryStr();
				Map<String, String> queryStringParams = HTTPUtils.splitQueryStr(queryString);

				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 43 * 35) + httpOrigReq + JSON.insert("", 291 / 69) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					String host = getStreamDomainStr(appInstance, streamName);

					boolean isLive = this.isLive(appInstance);
					boolean isRepeater = this.isRepeater(appInstance);

					// Here DVR use is decided by the path shape, through `isChunkRequest`, rather
					// than by the app configuration the playlist handler uses.
					boolean isDvr = isChunkRequest(httpOrigReq);
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStringParams);

					// The fragment id supplies the session id, the bitrate, the play window and
					// its own query string. A bitrate of 0 or less leaves `fragOrBMbps` empty.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(httpOrigReq, true);
					String sessionId = fragmentId.getSessionId();

					String fragOrBMbps = "";
					if(fragmentId.getBitrate() > 0)
					{
						fragOrBMbps = fragmentId.getBitrate() + ""; 
					}
					// The fragment's query string is merged into the request's, so session
					// validation sees both.
					String fragQueryStr = fragmentId.getQueryStr();
					if (fragQueryStr.length() > 0)
					{
						if (queryString.length() > 0)
							queryString += "";
						queryString += fragQueryStr;
					}

					// Same licensing step as in `onPlaylist`, sharing the same 5000 ms check
					// interval.
					boolean licenseCkOK = httpStreamerAppContext.isHTTPOriginOn();
					// check the license at most every 5 seconds
					if (licenseCkOK && ((lastHTTPOriginLicenseCheck < 0) || (timeNow - lastHTTPOriginLicenseCheck) > 5000L))
					{
						lastHTTPOriginLicenseCheck = timeNow;
						try
						{
							String testStr = (String) MediaStreamBase.sinfo.get("");
							String licensesStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), testStr);
							licenseCkOK = (licensesStr.indexOf(Base64.replace(-49 - -13, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0
									|| (licensesStr.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.replace(21 * 43, "")))
									+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0));
							if (!licenseCkOK)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, host, licenseCkOK, timeNow);
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean isFirstRequest = httpSessionGetResponse.didCreate;
					//handle 404 in case alias does not exist
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
					if(streamNameParts.resolvedName != null)
					{
						// The first request records the stream. For DVR it creates an empty
						// `DvrSessionInfo`; versions and alignment are filled in lazily below.
						if (isFirstRequest)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							if(isDvr)
							{
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
							}
						}

						boolean isActive = false;
						boolean isValidated = false;
						int sessionType = 0;
						// Validation, session type and binding the session to the connection
						// happen only when a session exists. Without one, the validation check
						// below answers 403.
						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, Base64.replace(-55 - -17, ""), httpStreamerSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
							isValidated = httpSessionValid.isValidated;
							isActive = httpSessionValid.isActive;
							sessionType = httpStreamerSession.getSessionType();
	
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}

						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 11 * 59));
							httpResponse.setResponseCode(403);
							httpDone = true;
						}
						else if (!isActive)
						{
							httpResponse.setResponseCode(403);
							httpDone = true;
						}
						else
						{
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);

							if (!httpStreamerSession.isValidStreamDomainStr(host) && httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								httpDone = true;
							}
							else if (!isActive)
							{
								httpResponse.setResponseCode(403);
								httpDone = true;
							}
							else
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									httpDone = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace(13 * 37, "") + httpOrigReq + JSON.insert("", 23 * 19) + httpStreamerSession.getSessionId() + Base64.replace(43 * 21, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									httpDone = true;
								}
								else
								{
									long playStart = fragmentId.getPlayStart();
									long playDuration = fragmentId.getPlayDuration();
									String ngrp = fragmentId.getVODTranscodeNGRP();
									
									int iq = httpOrigReq.lastIndexOf("");
									if (iq >= 0)
									{
										String lastPathPart = httpOrigReq.substring(iq + 1);
										iq = lastPathPart.indexOf("");
										if (iq >= 0)
											lastPathPart = lastPathPart.substring(0, iq);

										// A session without a stored type gets one from the live
										// and DVR flags.
										if (sessionType == 0)
										{
											sessionType = determineSessionType(isLive, isDvr);
										}

										LiveStreamPacketizerSanJoseChunk chunk = null;
										long[] chunkRange = null;
										// Session type 3 takes its chunks from DVR stores.
										if (sessionType == 3)
										{
											DvrSessionInfo dvrSessionInfo = null;
											if(httpStreamerSession != null)
											{
												dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											}

											String dvrStreamName;
											if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if(indexLive == null)
													break processRequest;

												// Recovers the multi-bitrate alignment: the id is
												// computed and saved when the session has none. When
												// the manager no longer holds that alignment, it is
												// rebuilt from the current stores and its new id is
												// saved.
												if(dvrSessionInfo != null)
												{
													String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
													if(dvrMbrAlignmentManager != null)
													{
														if(playlistAlignmentId == null)
														{
															playlistAlignmentId = dvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession,  indexLive.getStreamNames()));
															dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
														}
														dvrMbrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
														if(dvrMbrPlaylistAlignment == null)
														{
															List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpStreamerSession,  indexLive.getStreamNames());
															dvrMbrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, indexLive.getBitrates(), dvrStores);
															if(dvrMbrPlaylistAlignment != null)
															{
																dvrSessionInfo.setPlaylistAlignmentId(dvrMbrPlaylistAlignment.getId());
															}
														}
													}
												}
												
												// The fragment's bitrate picks the stream; with no
												// mapping, `dvrStreamName` is null and no chunk is
												// fetched.
												dvrStreamName = indexLive.bitrateStrToStreamName(fragOrBMbps);
											}
											else
											{
												dvrStreamName = streamNameParts.resolvedName;
											}

											if (dvrStreamName != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 479 / 76), Base64.replace(30 - -2, ""), httpOrigReq, dvrStreamName));
													break processRequest;
												}

												String dvrStreamVersionName;
												// The first fragment of each stream pins the
												// recording version in the session, so later
												// fragments keep reading from the same version.
												if (dvrSessionInfo.getStreamVersionName(dvrStreamName, false) == null)
												{
													dvrStreamVersionName = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, dvrStreamName);
													dvrSessionInfo.putStreamVersionMapping(dvrStreamName, dvrStreamVersionName);
												}
												else
												{
													dvrStreamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
												}

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -109 + 123), JSON.insert("", 59 * 39), httpOrigReq, dvrStreamName, dvrStreamVersionName));
													break processRequest;
												}

												// get the chunk
												chunk = getDvrChunk(httpStreamerAppContext, dvrStreamStore, fragmentId.getFragmentId() - 1, dvrMbrPlaylistAlignment);
											}

											// A missing chunk is logged, and the request later
											// ends in 404.
											if (chunk == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 11 - 28), JSON.insert("", 45 + 52), Long.valueOf(fragmentId.getFragmentId() - 1), httpOrigReq, dvrStreamName));
											}
										}
										else if (sessionType == 2)
										{
											// get the Index which is needed here to getChunk
											IHTTPStreamerSanJoseIndex indexVOD = null;
											if(httpStreamerSession != null)
											{
												indexVOD = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest, ngrp);
											}
											if(indexVOD == null)
												break processRequest;

											chunk = indexVOD.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
											((HTTPStreamerSessionSanJose) httpStreamerSession).logVODChunk(chunk);
										}
										else
										{
											// get the packetizer
											MediaStreamMap streams = appInstance.getStreams();
											ILiveStreamPacketizer liveStreamPacketizer = null;
											// Live: for content type 2 the packetizer is chosen by
											// the fragment's bitrate; otherwise the resolved
											// stream's packetizer is used. A missing packetizer
											// ends in 404.
											if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												String liveStreamName = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(fragOrBMbps);
												if(liveStreamName != null)
												{
													liveStreamPacketizer = streams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
													if(liveStreamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(36 - -12, "") + httpOrigReq + JSON.insert("", 2 + 105) + streamNameParts.resolvedName);
														break processRequest;
													}
												}
											}
											else
											{
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if(liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 32 - 14) + httpOrigReq + JSON.insert("", 7 * 27) + streamNameParts.resolvedName);
													break processRequest;
												}
											}
											
											if (liveStreamPacketizer != null)
											{
												if(((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
												{
													chunkRange = ((LiveStreamPacketizerSanJose) liveStreamPacketizer).getChunkRange();
												}
												
												// get the chunk
												chunk = ((LiveStreamPacketizerSanJose) liveStreamPacketizer).getChunkByIndex(fragmentId.getFragmentId());
												if (chunk != null)
												{
													((HTTPStreamerSessionSanJose) httpStreamerSession).logLiveChunk(chunk);
												}
												else if(((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
												{
													WMSLoggerFactory.getLogger(ModuleCore.class).info(JSON.insert("", -48 - 33) + appInstance.getContextStr() + "" + streamName + JSON.insert("", -54 - -19) + fragmentId.getFragmentId() + Base64.replace(442 / 87, "") + chunkRange[0] + "" + chunkRange[1]);
												}
											}
										}
										
										if (chunk != null)
										{
											// The play event is logged only once per session, on
											// its first served chunk.
											if(!httpStreamerSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.insert("", 9 * 57), "", 200, httpStreamerSession.getStreamName());
											}

											String mimeType = Base64.replace(16 + 115, "");

											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpResponse);
											httpResponse.setHeader(JSON.insert("", 90 - 54), mimeType);
											// Cacheable chunks get a fixed cache-control value.
											// Others use the media-chunk value from the
											// application context.
											String cacheControlHdr = chunk.isCacheable() ? Base64.replace(-22 - 45, "") : ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).getCacheControlMediaChunk();
											httpResponse.setHeader(JSON.insert("", 356 / 82), cacheControlHdr);
											httpResponse.setHeader(Base64.replace(294 / 68, ""), getHTTPDate());
											if(chunkRange != null)
											{
												httpResponse.setHeader(Base64.replace(-24 - 45, ""), chunkRange[0] + "" + chunkRange[1]);
											}

											// The chunk's block list is written within the
											// requested byte range. The returned byte count feeds
											// the stream counter and the session counter, which
											// also adds the header size.
											int responseBytes = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
											httpDone = true;

											if(httpStreamerSession != null)
											{
												IMediaStream mediaStream = httpStreamerSession.getStream();
												if(mediaStream != null)
													mediaStream.getMediaIOPerformance().incrementMessagesOut(responseBytes, 1);
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes + httpResponse.getHeaderSize(), 1);
											}
										}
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", -43 - -56) + e.toString());
			e.printStackTrace();
		}

		if (!httpDone)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}

	}

	/**
	 * Reads one DVR chunk's video, audio and data entries at an index and has the player adapter
	 * combine them into a chunk object. With an alignment, the requested index may be served from
	 * another store, with a time offset.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore requestedStreamStore, long chunkRequest, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 44 - -48), JSON.insert("", 17 - 12), Long.valueOf(chunkRequest)));
		}

		// Data entries are included unless the DVR properties turn this setting off; the default
		// is true.
		boolean hasData = getDvrProperties(httpStreamerAppContext).getPropertyBoolean(JSON.insert("", 31 - 23), true);

		// Narrowed to int because the store lookups take an int index.
		int requestIndex = (int) chunkRequest;

		DvrManifestEntry videoEntry = null;
		DvrChunk videoChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry dataEntry = null;
		DvrChunk dataChunk = null;
		long time_delta = 0;
		
		IDvrStreamStore dvrStreamStore = requestedStreamStore;
		
		if(dvrPlaylistAlignment != null)
		{
			// The alignment can redirect the request. For example, index 10 on the requested store
			// may map to another store's index, with `delta` as the time shift. Without a matching
			// entry, the requested store and index are used unchanged.
			DvrMbrAlignedEntry dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(requestedStreamStore, chunkRequest);
			if(dvrMbrAlignedEntry != null)
			{
				dvrStreamStore = dvrMbrAlignedEntry.actualStore;
				requestIndex = (int) dvrMbrAlignedEntry.actualStoreIndex;
				time_delta = dvrMbrAlignedEntry.delta;
			}
		}

		if(dvrStreamStore != null)
		{
			// Each track is read only when the store has it; video uses type 9, audio 8 and data
			// 18. A missing entry or chunk is only logged, and nulls are passed on to the
			// converter.
			if (dvrStreamStore.hasVideo())
			{
				videoEntry = dvrStreamStore.getRecordedEntryByIndex(9, requestIndex);
				videoChunk = dvrStreamStore.getDvrChunkByIndex(9, requestIndex);

				if (videoEntry == null || videoChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(35 * 53, "") + requestIndex);
				}
			}

			if(dvrStreamStore.hasAudio())
			{
				audioEntry = dvrStreamStore.getRecordedEntryByIndex(8, requestIndex);
				audioChunk = dvrStreamStore.getDvrChunkByIndex(8, requestIndex);
				
				if (audioEntry == null || audioChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 24 - -48) + requestIndex);
				}
			}

			if (hasData && dvrStreamStore.hasData())
			{
				dataEntry = dvrStreamStore.getRecordedEntryByIndex(18, requestIndex);
				dataChunk = dvrStreamStore.getDvrChunkByIndex(18, requestIndex);
			}
		}

		DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = (DvrPlayerAdapterSanJose) super.dvrPlayerAdapter;
		// The conversion result is cast to the live chunk type, which is the type the fragment
		// handler serves.
		return (LiveStreamPacketizerSanJoseChunk) dvrPlayerAdapterSanJose.convertDvrChunks(httpStreamerAppContext, dvrStreamStore, requestIndex, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, time_delta);
	}

	/**
	 * Splits the path and upper-cases its last segment. The request counts as a DVR chunk when
	 * that segment starts with a fixed prefix; with no segment it does not.
	 */
	private final boolean isChunkRequest(String path)
	{
		int p1 = path.lastIndexOf("");
		if (p1 >= 0)
		{
			String basicPath = path.substring(0, p1);
			String[] pathParts = basicPath.split(Base64.replace(27 + 84, ""));
			if (pathParts.length >= 1)
			{
				String lastPathPart = pathParts[pathParts.length - 1].toUpperCase();
				return lastPathPart.startsWith(JSON.insert("", 5 * 29));
			}
		}
		return false;
	}

	/**
	 * Factory hook used by `getOrCreateSession`; every session it creates is the type that the
	 * handlers' casts expect.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}

	/**
	 * build the timed text request from user supplied query params
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStringParams)
	{
		// timed text - query for caption language 
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		// Always returns a request object. Its language and file fields are set only when the
		// matching query parameters are present and non-empty.
		String captionLanguageNameBase = captionLanguageQueryParameter;
		 
		// look for caption Language request in query params
		String captionLanguageQuery = queryStringParams.get(captionLanguageNameBase);
		if(StringUtils.isNotEmpty(captionLanguageQuery))
		{
			List<String> timedTextLanguageIDs;
			// language ids are parsed in lower case
			String captionLanguage = captionLanguageQuery.toLowerCase();
			try
			{
				// A language value that fails to parse is ignored, so the request carries no
				// language fields rather than failing the playlist or fragment.
				timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionLanguage);
				timedTextRequest.setLanguageURLRequestName(captionLanguageNameBase);
				timedTextRequest.setLanguageRequestStr(captionLanguage);
				timedTextRequest.setLanguageIDs(timedTextLanguageIDs);
			}
			catch(Exception e)
			{
			}
		}

		// look for caption filename request in query params
		String captionFilenameQuery= queryStringParams.get(captionFilenameQueryParameter);
		// The caption file name is taken from the query as given, together with the parameter name
		// it came from.
		if (StringUtils.isNotEmpty(captionFilenameQuery))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(captionFilenameQuery);
		}

		return timedTextRequest;
	}
}
