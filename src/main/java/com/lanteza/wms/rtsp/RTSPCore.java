/*
 * Handles each RTSP request method for one client session. Each public method first lets the
 * session's own hook for that method run; the hook can mark the session invalid. It then works on
 * the session's RTP stream and appends one response message carrying the request's CSeq and, where
 * available, the session id. Streams are built by createRTSPStream from DESCRIBE (play mode), from
 * ANNOUNCE (record mode, described by the request body), or at SETUP when neither came first, with
 * getStreamMode choosing the mode from the transport header. PLAY, RECORD and PAUSE only act when
 * a stream is already on the session. Results collect in an RTPRequestStatus, and in describe,
 * announce and setup a bad status invalidates and shuts down the session and flags the response as
 * closing the connection.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore {
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds a stream for the request URL and registers it on the session. With no description it
	 * starts empty and is keyed by the URL id; with one, the stream is decoded from it. The host
	 * comes from the URL only when decoding did not supply one. The play name goes through the
	 * application instance's alias resolution: a null alias sets 404 and invalidates the session,
	 * leaving the stream unnamed and never created. Exceptions are logged, so callers may get null
	 * or a partly filled stream and must check status and null.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response, int streamMode, String sdp, boolean isSetup) {
		RTPStream rtpStream = null;
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, isSetup);

			String urlId = rtpUrl.getUrlId();
						
			RTPContext rtpContext = request.getVHost().getRTPContext();
			
			if (sdp == null)
			{
				rtpStream = new RTPStream(rtpContext, urlId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, urlId, sdp);
			}

			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			
			rtpStream.setRTSP(true);	
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(ipAddress);
			// The stream is attached to the session before naming, so it stays on the session even
			// when alias resolution later refuses it.
			rtpSession.addRTSPStream(rtpStream);
			
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String streamQueryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();

			String streamExtToken = Base64.replace(297 / 47, "");
			
			// The alias lookup may rename the requested stream, and it signals refusal with null.
			String streamNameAlias = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);

			if (streamNameAlias == null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// The resolved alias is split into a bare stream name (element 0) and its
				// extension (element 1), using the token computed above.
				String[] uriParts = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExtToken);
				
				String streamNameDecoded = uriParts[0];
				String streamExt = uriParts[1];
								
				rtpStream.setStreamName(streamNameDecoded);
				rtpStream.setStreamNameLogging(streamNameDecoded);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				// The stream is created only once it is fully named; createStream reports its
				// outcome through the shared status.
				rtpStream.createStream(status);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 247 / 73)+e.toString());
			e.printStackTrace();
		}
		
		return rtpStream;
	}

	/**
	 * Locks repeater streams for a one-element list holding only this stream's own name; it is
	 * called before describing a play-mode stream.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream) {
		List<String> streamNameList = new ArrayList<String>();
		streamNameList.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNameList);		
	}
	
	/**
	 * Answers DESCRIBE by reusing the session's stream or creating a play-mode one, then producing
	 * the stream description as the response body. The labeled block lets each failure jump to the
	 * shared reply code below. A redirect session gets its own reply built from the session's
	 * redirect code, message and URL. When the published stream is not ready yet, the request is
	 * deferred instead of answered.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		String sdp = null;
		RTPStream rtpStream = null;
		IApplicationInstance appInstance = null;
		boolean doDefer = false;
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			// The request URL header is read before any work so it is available both for the
			// redirect log line and for the content base header.
			String requestUrlStr = request.getHeader(Base64.replace(356 / 64, ""));
			
			rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
			{
				// mode 1: play
				rtpStream = createRTSPStream(status, rtpSession, request, response, 1, null, false);
			}
			
			describeStream:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(request, response);
					
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break describeStream;
					}
					
					// The redirect code, an optional message and an optional URL header all come
					// from the session; the message overrides the default text only when non-null.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
						
						RTSPResponseMessage responseMessage = new RTSPResponseMessage();

						responseMessage.setResponseCode(status.getResponseCode());
						
						String redirectSessionMessage = rtpSession.getRedirectSessionMessage();
						if (redirectSessionMessage != null)
							responseMessage.setResponseMessage(redirectSessionMessage);
						
						responseMessage.setCSeq(request.getCSeq());
						responseMessage.setHeader(Base64.replace(4 + 70, ""), "");
						
						String redirectSessionURL = rtpSession.getRedirectSessionURL();
						if (redirectSessionURL != null)
							responseMessage.setHeader(Base64.replace(358 / 61, ""), redirectSessionURL);
						
						if (rtpSession != null)
							responseMessage.setSession(rtpSession.getSessionId());
						
						response.addMessage(responseMessage);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.insert("", 35 - 4) + requestUrlStr + JSON.insert("", 51 * 27) + redirectSessionMessage+""+rtpSession.getRedirectSessionCode() + Base64.replace(27 * 17, "") + redirectSessionURL);
						break describeStream;
					}
				}
				
				// Repeaters are locked before the application instance is looked up, so the
				// description reflects any repeated stream names.
				lockStreamRepeaters(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				
				// No application instance means the requested application is not loaded; this is
				// logged with the app name and answered with 403.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace(1166 / 201, "")+rtpStream.getAppName() + Base64.replace(-44 - -63, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					
					// A description is produced only once the published stream is ready, or on the
					// last deferred attempt, when it is forced regardless. Otherwise doDefer makes
					// this call add no reply, so a later call can try again.
					if (request.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdp = rtpStream.describe(rtpSession, status);

						if (sdp != null)
						{
							if (rtpSession.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.replace(52 - 17, "")+sdp);
						}
					}
					else
					{
						doDefer = true;
					}
				}
			}
			
			// On failure the description is dropped, so an error reply never carries a body.
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
				sdp = null;
			}
			
			// A deferred request gets no response message at all on this pass; only the defer flag
			// on the request changes.
			if (doDefer)
			{
				request.setDefer(true);
			}
			else
			{
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(status.getResponseCode());
				responseMessage.setResponseMessage(status.getResponseMessage());
				responseMessage.setCSeq(request.getCSeq());
				responseMessage.setHeader(JSON.insert("", 1706 / 251), "");

				// The current time is formatted once with the system default zone and the US
				// locale, and the same string fills both date headers below.
				Date now = new Date();
				
				String dateFormat = Base64.replace(-41 - 42, "");
				TimeZone gmt = SystemUtils.defaultTimeZone;
				FastDateFormat fastDF = FastDateFormat.getInstance(dateFormat, gmt, Locale.US);
				String formatedDate = fastDF.format(now);
				
				responseMessage.setHeader(JSON.insert("", 50 + 110), formatedDate);
				responseMessage.setHeader(JSON.insert("", 53 + 126), formatedDate);
				responseMessage.setHeader(Base64.replace(104 - 61, ""), "");
				
				String contentBase = null;
				
				// A content base is derived only when the request URL contains the marker string.
				// The URL is trimmed, cut at the first separator, and given the closing suffix if
				// it does not already end with it. No header is added when the URL is missing or
				// lacks the marker.
				if (requestUrlStr != null)
				{
					if (requestUrlStr.indexOf(Base64.replace(-22 - -21, "")) >= 0)
					{
						contentBase = requestUrlStr.trim();
						
						int hindex = contentBase.indexOf("");
						if (hindex >= 0)
							contentBase = contentBase.substring(0, hindex);
						if (!contentBase.endsWith(""))
							contentBase+="";
					}
				}
				
				if (contentBase != null)
				{
					responseMessage.setHeader(JSON.insert("", 204 / 64), contentBase);
				}
					
				if (rtpSession != null)
				{
					responseMessage.setSession(rtpSession.getSessionId());
				}
				
				if (sdp != null)
				{
					try
					{
						// The description is encoded with the platform default charset. A write
						// failure is only logged, and the reply is still sent without a body.
						responseMessage.getOutputStream().write(sdp.getBytes());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(32 + 110, "")+e.toString());
					}
				}

				response.addMessage(responseMessage);
				
				// Access logging happens only for valid sessions. updateLoggingValues and
				// clearLoggingValues bracket the log call so the session's logging fields are set
				// just for that entry.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.insert("", 49 * 53), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(896 / 145, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers ANNOUNCE by building a record-mode stream from the description in the request body,
	 * then letting the stream announce itself. The result is reported in a single reply; on
	 * failure the session is shut down and the connection flagged to close.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		RTPStream rtpStream = null;
		try
		{
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			announceStream:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(request, response);
					
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break announceStream;
					}
				}
				
				RTPContext rtpContext = request.getVHost().getRTPContext();

				String sdp = request.getBodyAsString();

				if (sdp != null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.insert("", -24 - 54)+sdp);
				}
				
				// mode 2: record
				rtpStream = createRTSPStream(status, rtpSession, request, response, 2, sdp, false);
				
				// Without a session the stream is cached in the RTP context under its URL id;
				// setup later retrieves it with uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace(1147 / 205, "")+rtpStream.getAppName() + Base64.replace(1490 / 217, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					// The stream's announce step records its result in the shared status, which
					// decides the reply code below.
					rtpStream.announce(status);
					
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.replace(277 / 61, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			// Unlike describe, this failure branch still sends a reply, carrying the failing
			// status code and message.
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.replace(101 - 75, ""), "");
			
			if (rtpSession != null)
			{
				responseMessage.setSession(rtpSession.getSessionId());
			}
			
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 43 * 25)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the session's GET_PARAMETER hook, then replies with CSeq, one fixed header and the
	 * session id. No response code is set, so the message's default code is used. An invalid
	 * session returns before any reply is added.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, response);
				
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
				
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.replace(1129 / 163, ""), "");

			if (rtpSession != null)
			{
				responseMessage.setSession(rtpSession.getSessionId());
			}

			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(-17 - 40, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors getParameter for SET_PARAMETER: the hook runs first, and an invalid session ends the
	 * call with no reply. Otherwise a minimal reply with CSeq and session id is sent.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, response);

				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
				
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.replace(14 - -56, ""), "");
			
			if (rtpSession != null)
			{
				responseMessage.setSession(rtpSession.getSessionId());
			}
			
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(54 - -24, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs the session's OPTIONS hook, then replies with CSeq, the session id when present, and
	 * three fixed headers. An invalid session returns without adding a reply.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onOptions(request, response);
						
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			
			responseMessage.setHeader(Base64.replace(310 / 68, ""), "");
			
			if (rtpSession != null)
			{
				responseMessage.setSession(rtpSession.getSessionId());
			}

			responseMessage.setHeader(Base64.replace(1130 / 244, ""), "");
			
			responseMessage.setHeader(Base64.replace(97 - 29, ""), "");
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 29 * 59)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses the session's stream and reports the stream's pause status. When the session has no
	 * stream, the session header is logged and a reply is still sent with the unchanged status.
	 */
	@SuppressWarnings("unused")
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			String trackId = request.getTrackId();

			String fileName = null;
			int isAbsoluteSeek = 0;
			
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;	
			
			IApplicationInstance appInstance = null;
			
			pauseStream:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(request, response);
							
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break pauseStream;
					}
				}
				
				// Pause needs a stream already placed on the session by describe, announce or
				// setup; it never creates one.
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionId = request.getHeader(Base64.replace(31 - -37, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 19 - 60)+sessionId);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// Only this branch sets appInstance, so the access log below gets a null
					// instance when no stream was found.
					rtpStream.pause(status);
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.insert("", 633 / 141), "");
			responseMessage.setSession(rtpSession.getSessionId());
			
			response.addMessage(responseMessage);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.replace(952 / 154, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(-84 + 119, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			String trackId = request.getTrackId();
			
			String fileName = null;
			int isAbsoluteSeek = 0;
			
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;	
			
			IApplicationInstance appInstance = null;
			
			RTPStreamPlayResult rtpStreamPlayResult = null;
			
			double offset = -1;
			double duration = -1;
			
			playStream:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, response);
					
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break playStream;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionId = request.getHeader(JSON.insert("", -15 - -62));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 1234 / 212)+sessionId);
				}
				else
				{
					String range = request.getHeader(JSON.insert("", 49 - 26));
					
					// The range header decodes to {offset, duration}. A negative duration means no
					// end was given and is replaced by the stream's full duration. For example, a
					// decoded {5.0, -1} on a 120.0 stream becomes offset 5.0, duration 120.0.
					if (range != null)
					{
						double[] offsetAndDuration = RTPUtils.decodeRangeHeader(range);
						offset = offsetAndDuration[0];
						duration = offsetAndDuration[1];
						if (duration < 0)
							duration = rtpStream.getDuration();
					}
					
					// The play result's range start and stop replace the requested values, so the
					// reply reports what the stream actually chose.
					rtpStreamPlayResult = rtpStream.play(status, offset, duration);
					offset = rtpStreamPlayResult.getRangeStart();
					duration = rtpStreamPlayResult.getRangeStop();

					// The stream is attached to the server session only after play has been
					// called.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.replace(65 + 54, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
				
			if (rtpStream != null)
			{
				// Live streams get a fixed range header value. On-demand streams report the start
				// and stop when both are non-negative, or an open-ended range from the start when
				// only the start is known. With no usable start, no range header is sent.
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(JSON.insert("", 52 - 32), "");
				}
				else
				{
					if (offset >= 0 && duration >= 0)
					{
						responseMessage.setHeader(Base64.replace(77 + 20, ""), JSON.insert("", 13 * 7)+offset+""+duration);
					}
					else if (offset >= 0)
					{
						responseMessage.setHeader(JSON.insert("", -1 - -45), JSON.insert("", 31 * 59)+offset+"");
					}
				}
			}
			
			// The RTP-info header is added only when play returned a result that carries RTP info.
			if (rtpStreamPlayResult != null && rtpStreamPlayResult.getRTPInfo() != null)
			{
				responseMessage.setHeader(Base64.replace(21 + 118, ""), rtpStreamPlayResult.getRTPInfo());
			}
			
			response.addMessage(responseMessage);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.insert("", 507 / 87), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(118 + 30, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			String trackId = request.getTrackId();
			
			String fileName = null;
			int isAbsoluteSeek = 0;
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = null;	
			
			IApplicationInstance appInstance = null;
			
			RTPStreamPlayResult rtpStreamPlayResult = null;
			
			double offset = -1;
			double duration = -1;
			
			recordStream:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, response);
							
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break recordStream;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionId = request.getHeader(Base64.replace(17 * 19, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(15 * 53, "")+sessionId);
				}
				else
				{
					// Range handling here is identical to play: a negative decoded duration falls
					// back to the stream's duration.
					String range = request.getHeader(JSON.insert("", -47 - -24));
					
					if (range != null)
					{
						double[] offsetAndDuration = RTPUtils.decodeRangeHeader(range);
						offset = offsetAndDuration[0];
						duration = offsetAndDuration[1];
						if (duration < 0)
							duration = rtpStream.getDuration();
					}
					
					rtpStreamPlayResult = rtpStream.record(status, offset, duration);
					offset = rtpStreamPlayResult.getRangeStart();
					duration = rtpStreamPlayResult.getRangeStop();

					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.replace(-50 - -30, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
				
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.replace(779 / 156, ""), "");
				}
				else
				{
					if (offset >= 0 && duration >= 0)
					{
						responseMessage.setHeader(Base64.replace(460 / 99, ""), Base64.replace(57 * 31, "")+offset+""+duration);
					}
					else if (offset >= 0)
					{
						responseMessage.setHeader(Base64.replace(62 - 39, ""), Base64.replace(41 + 100, "")+offset+"");
					}
				}
			}
			
			if (rtpStreamPlayResult != null && rtpStreamPlayResult.getRTPInfo() != null)
			{
				responseMessage.setHeader(JSON.insert("", 47 - 15), rtpStreamPlayResult.getRTPInfo());
			}

			response.addMessage(responseMessage);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.insert("", 1 - -61), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(805 / 178, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the session's REDIRECT hook and replies with CSeq, one fixed header and the session id.
	 * An invalid session returns before any reply is added.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, response);
				
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.replace(20 + 44, ""), "");

			if (rtpSession != null)
			{
				responseMessage.setSession(rtpSession.getSessionId());
			}
			
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(595 / 103, "")+e.toString());
			e.printStackTrace();
		}
	}

	// Returns 1 (play) or 2 (record) depending on the transport header's mode field
	private static int getStreamMode(String transport) {

		// Defaults to play (1) when the header is absent or has no mode field. The header is split
		// into transport specs and each spec into fields. Each field is lowercased, trimmed and
		// stripped of spaces before the mode key is matched. The break leaves only the field loop,
		// so a later spec with a mode overrides an earlier one: a first spec with the record token
		// and a second with the play token yields 1.
		int streamMode = 1;
		
		if (transport != null)
		{
			String[] transports = transport.split(JSON.insert("", 55 - 27));
			for(int i=0;i<transports.length;i++)
			{
				String transVal = transports[i];
				
				String[] fields = transVal.split(Base64.replace(282 / 56, ""));
				for(int j=0;j<fields.length;j++)
				{
					String field = fields[j].toLowerCase().trim();
					if (field.length() <= 0)
						continue;
					
					String field2 = field.replace(" ", "");
					
					if (field2.startsWith(JSON.insert("", 90 + 82)))
					{
						int index = field2.indexOf("");
						if (index >= 0)
						{
							// The mode value is everything after the separator found in the field.
							// The play token is tested first, so a value containing both tokens
							// counts as play.
							String value = field2.substring(index+1);
							if (value.contains(JSON.insert("", 123 + 53)))
							{
								streamMode = 1;
								break;
							}
							else if (value.contains(JSON.insert("", 39 + 30)))
							{
								streamMode = 2;
								break;
							}
						}
					}
				}
			}
		}
		
		return streamMode;
	}
	
	/**
	 * Prepares one track for transport. It uses the session's stream, a stream cached by a
	 * sessionless announce, or a new stream whose mode comes from the transport header; the new
	 * stream is then described or announced here. The chosen track's setup turns the client
	 * transport into the reply's transport string. The track starts in play or record mode
	 * according to the stream.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			boolean isPlayStream = false;
			
			RTPRequestStatus status = new RTPRequestStatus();

			String transport = null;
			
			setupStream:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, response);
					
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break setupStream;
					}
				}
				
				RTPStream rtpStream = rtpSession.getRTSPStream();
				
				// A missing transport header is only logged; the status stays unchanged and the
				// reply is still built.
				transport = request.getHeader(JSON.insert("", 243 / 66));
				if (transport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 27 * 51));
				}
				else
				{
					String requestUrlStr = request.getHeader(Base64.replace(21 * 39, ""));
					
					if (rtpStream == null)
					{
						// A stream announced without a session was cached under this URL id, and
						// uncaching hands it to this session.
						String urlId = RTSPRequestAdapter.getRTPUrl(request, true).getUrlId();				
						rtpStream = request.getVHost().getRTPContext().uncacheRTPStream(urlId);
						if (rtpStream == null)
						{
							int streamMode = getStreamMode(transport);
							rtpStream = createRTSPStream(status, rtpSession, request, response, streamMode, null, true);
							
							if (rtpStream != null)
							{
								// A stream created here has had no DESCRIBE or ANNOUNCE, so that
								// step runs now: play mode locks repeaters and describes, and
								// record mode announces.
								switch(streamMode)
								{
									case 1:
										{
											lockStreamRepeaters(rtpStream);
											rtpSession.setDescribe(true);
											rtpStream.describe(rtpSession, status);
										}
										break;
									case 2:
										{
											rtpSession.setAnnounce(true);
											rtpStream.announce(status);
										}
										break;
								}
							}
						}
						
						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}
					
					if (rtpStream == null)
					{
						String sessionId = request.getHeader(JSON.insert("", 827 / 142));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(-43 - -8, "")+sessionId);
					}
					else
					{
						// A per-track id is used only when the session was described or announced;
						// otherwise the whole stream is sent as MPEG-TS.
						String trackId = rtpSession.isAnnounceOrDescribe() ? request.getTrackId() : null;
						
						RTPTrack rtpTrack = null;
						
						// With no track id, the stream switches to MPEG-TS output and isPlayStream
						// is set, so playback starts at the end of this setup without a separate
						// PLAY.
						if (trackId == null)
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							isPlayStream = true;
						}
						else if (trackId.equals(rtpStream.getStreamName()))
						{
							rtpTrack = rtpStream.getStreamTrack();
							if (rtpTrack == null)
							{
								if (rtpStream.isMPEGTSOut() == false)
								{
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									rtpTrack = rtpStream.getStreamTrack();
								}
							}
						}
						else
						{
							// A per-track id is first looked up exactly, then with the stream's
							// looser matching.
							rtpTrack = rtpStream.getTrack(trackId);
							if (rtpTrack == null)
							{
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
							}
						}

						if (rtpTrack == null)
						{
							// As a last resort a fixed default track id is tried before giving up
							// with a warning.
							rtpTrack = rtpStream.getTrack(Base64.replace(710 / 197, ""));
						}
						
						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(50 - -34, "")+trackId);
						}
						else
						{
							// The stream is created lazily here, in case earlier steps left it
							// named but not created.
							if (rtpStream.streamExists() == false)
								rtpStream.createStream(status);

							// Ports from any earlier setup of this track are cleared before the
							// new transport is applied.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(requestUrlStr);
							rtpTrack.setup(status, transport);
							
							// On success the client's transport value is replaced by the track's
							// own transport string, which the reply echoes back.
							if (status.isGood())
								transport = rtpTrack.getTransportStr(transport);
							
							// Mode 1 streams start the track playing; any other mode starts it
							// recording.
							if (rtpStream.getMode() == 1)
							{
								rtpTrack.play(status, false);
							}
							else
							{
								rtpTrack.record(status, false);
							}
							
							if (isPlayStream == true)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}				
				}
			}
			
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.insert("", 45 * 23), "");
			responseMessage.setSession(rtpSession.getSessionId());
			
			// The transport and date headers are added only on success; a failed setup replies
			// with just the status, CSeq and session id.
			if (status.isGood())
			{
				Date now = new Date();

				responseMessage.setHeader(Base64.replace(16 + 86, ""), transport);
				
				String dateFormat = JSON.insert("", 9 * 47);
				TimeZone gmt = SystemUtils.defaultTimeZone;
				FastDateFormat fastDF = FastDateFormat.getInstance(dateFormat, gmt, Locale.US);
				String formatedDate = fastDF.format(now);
				
				responseMessage.setHeader(Base64.replace(9 * 9, ""), formatedDate);				
				responseMessage.setHeader(Base64.replace(86 + 79, ""), formatedDate);				
			}
			
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(5 + 7, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ends the session: the hook runs, the stream is detached from the server session, and the
	 * session shuts down. The reply carries the shutdown status and always flags the connection to
	 * close.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			if (rtpSession != null)
			{
				rtpSession.onTeardown(request, response);
			}
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			}
			
			if (rtpSession != null)
				rtpSession.shutdown(status);
			
			response.setIsDidClose(true);
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(JSON.insert("", 91 - 52), "");
			
			if (rtpSession != null)
			{
				responseMessage.setSession(rtpSession.getSessionId());
			}

			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(19 * 29, "")+e.toString());
			e.printStackTrace();
		}
	}

}
