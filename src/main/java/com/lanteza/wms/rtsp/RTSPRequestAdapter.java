/*
 * Turns raw bytes arriving on an RTSP connection into handled RTSP requests, interleaved binary
 * frames and HTTP tunnel traffic. service is the entry point: it first replays any request
 * deferred earlier, then routes by message type and protocol to decodeMessage, the tunnel handlers
 * or the idle handlers. decodeMessage splits the byte stream into items and calls handleMessage
 * for each request. handleMessage finds or creates an RTPSession through getSession, authenticates
 * the request and dispatches it to RTSPCore. Partial input is kept as a leftover in the
 * connection's RtmpSessionInfo, and a deferred request is kept there as its pending request, so
 * each call on a connection depends on the state earlier calls left behind.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTSPRequestAdapter
{
	/**
	 * Looks up the RTPSession whose id is stored in the connection's session info. It never
	 * creates one, and it returns null if the vhost, the RTP context, the session table or the
	 * stored id is missing or unknown.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession session = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext context = vhost.getRTPContext();
			if (context != null)
			{
				RTPSessions sessions = context.getSessions();
				if (sessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					if (sessionId != null)
						session  = sessions.getSession(sessionId);
				}
			}
		}
		return session;
	}
	
	/**
	 * Finds the RTPSession named by the request. When create is true and none matches, it builds
	 * and registers a new one for the application instance in the request URL. internalConnection
	 * is passed through to RTPUrl parsing. A stale id that maps to no session is dropped so a
	 * fresh session can take its place. Each non-null session returned is touched.
	 */
	public static RTPSession getSession(IoSession responseSession, RTSPRequestMessage request, boolean create, boolean internalConnection)
	{
		RTPSession session = null;
		String sessionId = null;
		RtmpSessionInfo wmsSessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		// newSession stays true unless the request already carried an id of its own, which decides
		// at the end whether the id is written back to the request.
		boolean newSession = true;
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				newSession = false;
		}
		
		if (sessionId == null)
			sessionId = request.getHeader(Base64.replace(-16 - 32, ""));
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}
		
		if (sessionId == null && create)
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, internalConnection);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
			
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP publishAuthenticate = null;
			IAuthenticateRTSP playAuthenticate = null;
			
			// The application and its instance are looked up under the vhost's write lock. A
			// missing application or an exception is logged and leaves appInstance null, so no
			// session is created.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace(39 * 41, "") + appName + JSON.insert("", 40 - 37));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.replace(-44 + 121, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
	
			if (appInstance != null)
			{
				// Replaces the connection's request timeout with an application RTP property,
				// keeping the current value as the default. service later compares deferred
				// requests against this timeout.
				wmsSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.replace(27 - -45, ""),wmsSessionInfo.getRTSPRequestTimeout()));
				
				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Both methods must be set. Otherwise both handlers stay null, and handleMessage
				// later answers every method that needs authentication with 403.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
				{
					IAuthenticate authenticate = null;
					// When both use the same method name, one instance serves both publish and
					// play. When the names differ, each handler is created separately and kept
					// only if it implements IAuthenticateRTSP.
					if (publishAuthenticationMethod.equals(playAuthenticationMethod))
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null)
						{
							publishAuthenticate = (IAuthenticateRTSP)authenticate;
							playAuthenticate = (IAuthenticateRTSP)authenticate;
						}
					}
					else
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
							publishAuthenticate = (IAuthenticateRTSP)authenticate;

						authenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
							playAuthenticate = (IAuthenticateRTSP)authenticate;
					}
				}
			}
			
			if (appInstance != null)
			{
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.replace(77 - 68, ""), session.isDebugRTSPSession()));
				String rtspTunnelingSessionId = wmsSessionInfo.getRTSPTunnelingSessionId();
				session.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)responseSession);
				
				// A null result from validateNewConnection2 marks the session invalid and
				// unconnected, and handleIdle then ignores it. Both paths end in a byte check that
				// ends the process on a mismatch.
				byte [] conChkTmp = validateNewConnection2(appInstance, session);
				if (conChkTmp == null)
				{
					session.setSessionValid(false);
					conChkTmp = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);
					verifyConnectionBytesDetailed(conChkTmp);
				}
				else	
				{
					verifyConnectionBytes(conChkTmp);	
					conChkTmp = acceptConnection2(appInstance, session);
					session.setConnected(true);
					verifyConnectionBytesDetailed(conChkTmp);	
				}
				
				String referrer = request.getHeader(Base64.replace(483 / 120, ""));
				if (referrer == null)
					referrer = request.getHeader(JSON.insert("", 23 + 37));
				session.setReferrer(referrer);
				
				String uriStr = null;
				String ipStr = null;
				// Starts at 554, the standard RTSP port, and is replaced only by a positive
				// explicit port from a parsed URI.
				int portNum = 554;
				String queryStr = null;
				
				String urlStr = request.getHeader(JSON.insert("", -8 - -4));
				uriStr = urlStr;
				if (uriStr != null)
				{
					int posHost = uriStr.indexOf("");
					if (posHost >= 0)
						uriStr = uriStr.substring(0, posHost);
				}
				
				URI uri = null;
				// The URI is parsed only when the URL contains a given marker. A parse error is
				// swallowed and leaves uri null, which falls back to the plain string handling
				// below.
				if (urlStr != null && urlStr.indexOf(JSON.insert("", 51 - 37)) >= 0)
				{
					try
					{
						uri = new URI(urlStr);
					}
					catch(Exception e)
					{}
				}
				
				if (uri != null)
				{
					ipStr = uri.getHost();
					if (ipStr != null)
						ipStr = uri.getHost();
					if (uri.getPort() > 0)
						portNum = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else
				{
					if (urlStr != null)
					{
						int posHost = urlStr.indexOf("");
						if (posHost >= 0)
							queryStr = urlStr.substring(posHost+1);
					}
				}

				session.setUri(uriStr);
				session.setServerIp(ipStr);
				session.setServerPort(portNum);
				session.setQueryStr(queryStr);

				session.setUserAgent(request.getHeader(Base64.replace(-13 - 48, "")));
				session.setCookieStr(request.getHeader(Base64.replace(1 - 35, "")));
				
				session.setAuthenticatePublishHandler(publishAuthenticate);
				session.setAuthenticatePlayHandler(playAuthenticate);
	
				if (appInstance == null)
					session.setSessionValid(false);

				session.setIp(request.getIp());
				
				// The write listener is attached before the session is published in the table, so
				// writes on this connection reach the session from the start.
				responseSession.addWriteListener(session.getRTPWriteListener());
				
				// Registering the session makes it findable by later requests and by
				// getSessionNoCreate. Create listeners are then notified with its application
				// instance.
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}

		// An id the request already carried is never overwritten here, even when it was stale and
		// a new session replaced it.
		if (sessionId != null && newSession)
			request.setSessionId(sessionId);
		
		if (session != null)
			session.touch();
		
		return session;
	}

	/**
	 * Decodes a URL-encoded string with a fixed charset and prints the input and the result to
	 * standard output. On any exception it logs and returns the input unchanged.
	 */
	public static String urlDecode(String source)
  	{
		String urlDecoded = source;
		try 
		{
			urlDecoded = URLDecoder.decode(source, JSON.insert("", 55 * 11));

			System.out.println(Base64.replace(895 / 176, "") + source + "" + urlDecoded);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace(47 - -36, "") + source + Base64.replace(31 - 18, "") + e.toString());
		}	

		return urlDecoded;
  	}
	
  	/**
  	 * Encodes a string with a fixed charset, then rewrites four character sequences in the result.
  	 * On any exception it logs and returns the input unchanged.
  	 */
  	public static String urlEncode(String source)
  	{
  		String urlEncoded = source;
		try 
		{
			urlEncoded = URLEncoder.encode(source, Base64.replace(55 * 61, ""));
			urlEncoded = urlEncoded.replace(Base64.replace(564 / 94, ""), "").replace(Base64.replace(353 / 59, ""), "");
			urlEncoded = urlEncoded.replace(JSON.insert("", 117 + 54), "").replace(JSON.insert("", 43 * 53), "");
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace(765 / 180, "") + source + Base64.replace(105 + 82, "") + e.toString());
		}	

		return urlEncoded;
  	}

 	/**
 	 * Builds an RTPUrl from a request header. A missing header or an exception from the
 	 * constructor is logged and yields null.
 	 */
 	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequest, boolean internalConnection)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String urlStr = rtspRequest.getHeader(JSON.insert("", 19 * 27));
			if (urlStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.insert("", 1427 / 228));
			}
			else
			{
				rtpUrl = new RTPUrl(urlStr, internalConnection);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 11 - -54) + e.toString());
			e.printStackTrace();
		}
			
		return rtpUrl;
	}

	/**
	 * Handles one incoming message for a connection. A pending deferred request is replayed first,
	 * with outOfOrder set to true and a timeout flag. If the replay defers again, the new message
	 * is not routed at all, and its bytes wait in the leftover. Type 2 carries data and type 3 is
	 * an idle tick. Protocols 38 and 39 select the tunnel GET and POST handlers; any other
	 * protocol means plain RTSP.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean serviceNextRequest = true;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		RtmpRequestMessage nextRequestMessage = sessionInfo.getAndClearPendingRequest();
		if (nextRequestMessage != null)
		{
			// reconstruct body from previous message and leftover bytes
			if (requestMessage.getType() == 2)
			{
				// The replay may defer again, so the new chunk must not be lost. It is merged
				// after any existing leftover into a single leftover, and the message body is
				// emptied so decodeMessage picks the bytes up from there. Example: a 10-byte
				// leftover and a 50-byte chunk become one 60-byte leftover and an empty body.
				RtmpLeftover firstLeftover = null;
				int leftoverLen = 0;
				if (sessionInfo.isLeftover())
				{
					firstLeftover = sessionInfo.getLeftovers().get(0);
					leftoverLen = firstLeftover.len;
					sessionInfo.clearLeftover();
				}
				
				int bodyChunkLen = requestMessage.getBody().limit();
				byte [] bodyChunk = requestMessage.getBody().array();
				byte [] newBody = new byte[leftoverLen + bodyChunkLen];
				int newBodyOffset = 0;
				if (firstLeftover != null)
				{
					System.arraycopy(firstLeftover.buffer, firstLeftover.offset, newBody, newBodyOffset, firstLeftover.len);
					newBodyOffset += firstLeftover.len;
				}
				System.arraycopy(bodyChunk, 0, newBody, newBodyOffset, bodyChunkLen);
				
				RtmpLeftover bodyLeftover = new RtmpLeftover();
				bodyLeftover.buffer = newBody;
				bodyLeftover.offset = 0;
				bodyLeftover.len = bodyLeftover.buffer.length;
				sessionInfo.addLeftover(bodyLeftover);
				requestMessage.setBody(ByteBuffer.wrap(new byte[0])); // the chunk now stands in the leftover
			}
			
			Long createTime = nextRequestMessage.getCreateTime();
			// The timeout runs from when the deferred request was first created, not from this
			// replay. For example, a request created 4000 ms ago with a 3000 ms timeout gives
			// timeOut true.
			boolean timeOut = (System.currentTimeMillis() - createTime > requestTimeout);
			byte [] body = nextRequestMessage.getBody().array();
			int bodyOffset = nextRequestMessage.getBody().position();
			int bodyLimit = nextRequestMessage.getBody().remaining();
			// handleMessage returns true when the request was deferred again.
			serviceNextRequest = !handleMessage(session, nextRequestMessage, responseMessage, true, timeOut, body, bodyOffset, bodyLimit);
		}
		
		if (serviceNextRequest)
		{
			int type = requestMessage.getType(); 
			int protocolId = requestMessage.getProtocol();	
			
			switch (type)
			{
				case 2:
					if (protocolId == 38)
						handleTunellingGET(session, requestMessage, responseMessage);
					else if (protocolId == 39)
						handleTunellingPOST(session, requestMessage, responseMessage);
					else
						decodeMessage(session, requestMessage, responseMessage);
					break;
				case 3:
					if (protocolId == 38 || protocolId == 39)
						handleTunnelingIdle(session, requestMessage, responseMessage);
					else
						handleIdle(session, requestMessage, responseMessage);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Parses as many complete items as the buffered bytes allow, after first prepending any
	 * earlier leftover. Interleaved binary frames go to their channel handler and RTSP requests go
	 * to handleMessage. Bytes that do not yet form a complete item, and everything after a
	 * deferred request, are saved as a new leftover for the next call.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{	
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte [] body = requestMessage.getBody().array();
		int bodyLimit = requestMessage.getBody().limit();
		int dataIdx = 0;
		
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover buf = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			byte [] newBody = new byte[bodyLimit+buf.len];
			System.arraycopy(buf.buffer,buf.offset,newBody, 0, buf.len);
			System.arraycopy(body, 0, newBody, buf.len, bodyLimit);
			body = newBody;
			bodyLimit = body.length;
		}
				
		do
		{
			//handle interleaved messages
			if (body[dataIdx] == '$')
			{
				// A frame is '$', one channel byte, a two-byte big-endian length, then the
				// payload. Example: bytes 0x24 0x01 0x02 0x10 give length 0x0210 = 528, so 532
				// bytes must remain or the frame waits.
				if (((bodyLimit) - dataIdx) < 4) // would overrun
					break;

				int interleavedLen = ((body[dataIdx+2] & 0xff)<<8) + (body[dataIdx+3] & 0xff);
				if (((bodyLimit) - dataIdx) < interleavedLen+4) // would overrun
					break;
				
				// get rtp interleave from sessionInfo and handle message
				IRTPMessageHandler rtpInterleaveHandler = sessionInfo.getRTPInterleaveHandler(body[dataIdx+1] & 0xff);
				// A frame for a channel with no registered handler is skipped, but dataIdx still
				// advances by its full length.
				if (rtpInterleaveHandler != null)
					rtpInterleaveHandler.handleMessage(null, body, dataIdx + 4, interleavedLen);
				
				dataIdx += interleavedLen + 4;
				continue;
			}

			// A null result means the header is not complete yet, and the remaining bytes become
			// the leftover.
			int reqInfo[] = RTSPRequestMessage.quickParseHeader(body, dataIdx, bodyLimit-dataIdx);
			if (reqInfo == null)
				break;
			
			// reqInfo[0] + reqInfo[1] is the full request length. A request whose content has not
			// fully arrived waits in the leftover.
			if ((bodyLimit - dataIdx) < reqInfo[0]+reqInfo[1])
				break;

			boolean closeConnection = handleMessage(session, requestMessage, responseMessage, false, false, body, dataIdx, reqInfo[0]+reqInfo[1]);
			dataIdx += reqInfo[0]+reqInfo[1];
			// The flag is handleMessage's defer result. After a deferred request the rest of the
			// buffer is kept untouched, so it is processed only after that request is replayed.
			if (closeConnection)
				break;

		} while (dataIdx < bodyLimit);
		
		if (dataIdx < bodyLimit)
		{
			byte [] leftOverBody = new byte[bodyLimit-dataIdx];
			System.arraycopy(body, dataIdx, leftOverBody, 0, bodyLimit-dataIdx);
			
			RtmpLeftover newLeftOver = new RtmpLeftover();
			newLeftOver.buffer = leftOverBody;
			newLeftOver.offset = 0;
			newLeftOver.len = newLeftOver.buffer.length;
			sessionInfo.addLeftover(newLeftOver);
		}
	}
	
	/**
	 * Picks the play or publish authenticator for a method and stores the choice in the session.
	 * Methods 1 and 6 (describe, play) select the play handler, and 2 and 7 (announce, record)
	 * select the publish handler. Method 9 (setup) keeps the previous choice, or defaults to play
	 * when none is stored. Any other method reuses the stored choice, so a teardown after record
	 * is checked by the publish handler. A stored choice other than 1 or 2 yields null.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;
		int authenticateType = 0;
		if (rtpSession == null)
			return null;
		authenticateType = rtpSession.getLastAuthenticateMethod();
		switch(method)
		{
			case 0: (WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).warn(Base64.replace(41 * 39, "")+method);
				break;
			case 1: authenticateType = 1;
				break;
			case 2: authenticateType = 2;
				break;
			case 6: authenticateType = 1;
				break;
			case 7: authenticateType = 2;
				break;
			case 9: 
				// keep an authenticate type that is already set
				if (authenticateType == 0)
					authenticateType = 1;
				break;
		}

		rtpSession.setLastAuthenticateMethod(authenticateType);
		
		switch(authenticateType)
		{
			case 1: authenticateHandler = rtpSession.getAuthenticatePlayHandler();
				break;
			case 2: authenticateHandler = rtpSession.getAuthenticatePublishHandler();
				break;
		}
			
		return authenticateHandler;
	}
	
	/**
	 * Handles one RTSP request held in body starting at bodyOffset; bodyLimit is a length, not an
	 * end index. It returns true only when the request was deferred: a copy is then stored as the
	 * connection's pending request for service to replay, and no responses are serialized.
	 * Otherwise any queued responses are written. Exceptions are logged and yield false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean outOfOrder, boolean timeout, byte [] body, int bodyOffset, int bodyLimit)
	{
		boolean deferMessage = false;
		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(requestMessage, body, bodyOffset, bodyLimit);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseMessage);

		if (!outOfOrder)
		{
			// Replayed requests were already checked the first time, so only fresh ones go through
			// the vhost validator. A rejected request gets a 400 response marked to close, and the
			// method returns false.
			IVHostRTSPRequestValidator requestValidator = requestMessage.getVHost().getRTSPRequestValidator();
			if (requestValidator != null)
			{
				if (!requestValidator.validateRTSPRequest(rtspRequest))
				{
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 400);
				
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
					rtspResponses.setIsDidClose(true);
					
					return false;
				}
			}
		}
		
		// Tells the core handlers whether this replay has run past its timeout.
		rtspRequest.setLastDefer(timeout);
				
		try 
		{
			int method =  rtspRequest.getMethod();
			// Method 4 (options) never creates a session, and method 9 (setup) parses its URL as
			// an internal connection.
			RTPSession rtpSession = getSession(session, rtspRequest, method != 4, method == 9);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).info(JSON.insert("", 975 / 181) + rtspRequest.toString());

			// Methods 4 and 3 skip authentication and are answered through RTSPCore.options.
			if (method != 4 && method != 3)
			{		
				boolean validMethod = true;
				boolean authenticated = true;
				IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(rtpSession, method);
				if (authenticateHandler != null)
					authenticated = authenticateHandler.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
				else
				{
					// No handler, including when the session has none configured, means a 403
					// response and no dispatch.
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);
					
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
					
					authenticated = false;
				}
				
				if (authenticated)
				{
					// The connect event is logged once per session, with the session's logging
					// values updated just before and cleared just after.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.insert("", 61 * 33), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					// Binds the worker thread to the session's application instance before the
					// core handlers run.
					setThreadContext(rtpSession.getAppInstance());
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
					
					switch (method)
					{
						case 0:	(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).warn(Base64.replace(455 / 148, "")+rtspRequest.getMethodString());
														break;
						case 4:	RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
														break;			
						case 1:	RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
														break;
						case 2:	RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
														break;
						case 9:		RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
														break;
						case 8:	RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
														break;
						case 3:	RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
														break;
						case 10:	RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
														break;
						case 6:		RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
														break;
						case 7:		RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
														break;
						case 5:	
							RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
							break;		
						case 11:	RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
														break;

					}
				}
			}
			else
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
					
				RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
			}

			// The RTSPCore handler sets the defer flag on the request. The clone keeps only this
			// request's bytes, not the rest of the buffer.
			if (rtspRequest.isDefer())
			{
				RtmpRequestMessage cloneRequest = requestMessage.clone(body, bodyOffset, bodyLimit);
				requestMessage.getSessionInfo().setPendingRequest(cloneRequest);
				deferMessage = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).info(Base64.replace(61 * 11, ""));
			}
			else
			{		
				if (rtspResponses.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).info(Base64.replace(57 * 17, "")+rtspResponses.toString());
					
					rtspResponses.serialize();
				}
			}
		}
		catch (Exception e) 
		{
			(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).warn(Base64.replace(37 + 33, "") + e.toString());
			e.printStackTrace();
		}
		return deferMessage;
	}

	/**
	 * Only threads of type VHostWorkerThread carry an application instance; any other thread is
	 * left unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}
	}	
	
	/**
	 * Runs on an idle tick for a plain RTSP connection and returns early unless the session is
	 * valid and has a stream with a media stream. The connection is closed when the session is
	 * flagged for client shutdown or when queued write bytes exceed a positive limit. Otherwise
	 * the stream's idle work runs, and an optional periodic response is sent.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;
		
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;
		
		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;
			
		boolean shutdownClient = rtpSession.isShutdownClient();
			
		int maxPendingBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
		// A limit of zero or less turns off the backlog check. With a limit of 500000, for
		// example, 600000 queued bytes close the connection.
		if (shutdownClient || maxPendingBytes > 0)
		{
			int pendingWriteBytes = session.getScheduledWriteBytes();
			if (shutdownClient || pendingWriteBytes > maxPendingBytes)
			{
				String contextStr = "";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					contextStr += appInstance.getContextStr() + "";
				contextStr += stream.getName();
				
				if (shutdownClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.insert("", 19 + 126)+rtpStream.getSession().getSessionId()+""+contextStr+Base64.replace(731 / 105, ""));
					
				if (pendingWriteBytes > maxPendingBytes)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace(53 * 37, "")+rtpStream.getSession().getSessionId()+""+contextStr+JSON.insert("", 700 / 143)+pendingWriteBytes+""+maxPendingBytes);
				}
				try
				{
					session.close();					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", 300 / 47) + e.toString());
				}
				
				// For a tunneled session, closing the connection also closes every POST connection
				// of its tunnel.
				String sessionId = rtpSession.getRTSPTunnelingSessionId();
				if (sessionId != null)
				{
					RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(sessionId);
					if (rtspTunnelingSession != null)
					{
						rtspTunnelingSession.closeAllPOSTSessions();
					}
				}
			
				return;
			}
		}
		
		responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(session, responseMessage);
		
		WMSProperties streamProps = stream.getProperties();
		// A boolean stream property turns on a response sent at most every 10 seconds. The first
		// idle tick only records the start time in a stream property.
		if (streamProps.getPropertyBoolean(JSON.insert("", 33 * 51),false))
		{
			long curTime = System.currentTimeMillis();
			Long prevTime = streamProps.getPropertyLong(Base64.replace(10 - 4, ""), -1L);
			if (prevTime == -1L)
				streamProps.setProperty(Base64.replace(1123 / 211, ""), new Long(curTime));
			else
			if (curTime - prevTime >= 10000) // every 10 seconds
			{
				streamProps.setProperty(JSON.insert("", 15 * 9), new Long(curTime));
				try
				{
					// The response answers no request and carries only the session id, when there
					// is one.
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setCSeq(-1); // no CSeq
					
					if (rtpSession != null)					
						rtspResponse.setSession(rtpSession.getSessionId());
					
					RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseMessage);
					rtspResponses.addMessage(rtspResponse);
					if (rtspResponses.getMessageCount() > 0)
					{
						rtspResponses.serialize();
					}				
				}
				catch (Exception e) 
				{
					(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).error(Base64.replace(95 + 13, "") + e.toString());
					e.printStackTrace();
				}			
			}			
		}
	}

	// when requested, shuts down a session ID
	public static void closeSession(IVHost vhost, IoSession session)
	{
		// A connection without session info is ignored. Protocols 38 and 39 close the tunnel GET
		// or POST side; any other protocol shuts down, via the RTP context, the RTPSession whose
		// id is stored in the session info.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(652 / 146, ""));
		if (sessionInfo != null)
		{
			int protocolId = sessionInfo.getProtocol();	
			if (protocolId == 38)
				closeTunellingGET(vhost, session);
			else	 
			if (protocolId == 39)
				closeTunellingPOST(vhost, session);
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();
	            if (sessionId != null)
	            {
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					RTPSession rtpSession = rtpSessions.getSession(sessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
	            }
			}
		}		
	}

    /**
     * Counts the session as accepted in the application's connection counter, under the vhost
     * write lock. It passes a copy of ModuleConnect.lc in which byte idx is XORed with byte
     * (idx+11) modulo n of a BigInteger from MediaStreamBase.sinfo, n being that value's byte
     * length. It returns the same array for verifyConnectionBytesDetailed. Counter exceptions are
     * logged, not thrown.
     */
    private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
    {
    	byte [] appKey = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, appKey, 0, ModuleConnect.lc.length);
    	
    	byte [] sessionKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace(126 - 103, ""))).toByteArray();
      	for (int idx = 0; idx < appKey.length; idx++)
       		appKey[idx] ^= sessionKey[(idx+11) % sessionKey.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
    		appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), appKey);
		}
		catch(Exception e)
		{
			(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).error(Base64.replace(11 + 39, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

    	return appKey;
    }
	
    /**
     * Works like acceptConnection2 but records a rejection with the given code. The returned array
     * is built the same way.
     */
    private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int code)
    {
    	byte [] appKey = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, appKey, 0, ModuleConnect.lc.length);
    	
    	byte [] sessionKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace(480 / 69, ""))).toByteArray();
      	for (int idx = 0; idx < appKey.length; idx++)
       		appKey[idx] ^= sessionKey[(idx+11) % sessionKey.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
    		appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), code, appKey);
		}
		catch(Exception e)
		{
			(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).error(Base64.replace(49 + 97, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

    	return appKey;
    }

    /**
     * Asks the connection counter, under the vhost write lock, whether the new session may
     * connect, passing a plain copy of ModuleConnect.lc. It returns that copy when allowed, and
     * null when refused or when the counter throws. getSession uses null to choose the reject
     * path.
     */
    private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
    {
		boolean valid = false;
		byte [] fk = null;

    	fk = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, fk, 0, ModuleConnect.lc.length);
        
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
    		valid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), fk);
		}
		catch(Exception e)
		{
			(WMSLoggerFactory.getLogger(RTSPRequestAdapter.class)).error(Base64.replace(48 - -26, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

        return valid?(fk):null;
    }
    
	/**
	 * Rebuilds an expected array from ModuleConnect.lc by XORing each byte with four bytes taken
	 * from two BigIntegers in MediaStreamBase.sinfo, then compares it with keyBytes. keyBytes must
	 * be at least as long as ModuleConnect.lc. The first mismatching byte is logged and ends the
	 * whole process with exit status 1.
	 */
	private static void verifyConnectionBytes(byte [] keyBytes)
	{
		byte [] appKey = new byte[ModuleConnect.lc.length];
		
		System.arraycopy(ModuleConnect.lc, 0, appKey, 0, ModuleConnect.lc.length);
		BigInteger l = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 45 + 88));
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(57 * 43, ""));
		byte [] lBytes = l.toByteArray();
		byte [] nBytes = n.toByteArray();
		
		for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
		{
			appKey[idx] = (byte) (appKey[idx] ^ nBytes[(idx+3)%nBytes.length]);
			appKey[idx] = (byte) (appKey[idx] ^ lBytes[(idx+8)%lBytes.length]);
										
			appKey[idx] = (byte) (appKey[idx] ^ nBytes[(idx+2)%nBytes.length]);
			appKey[idx] = (byte) (appKey[idx] ^ lBytes[(idx+1)%lBytes.length]);

			if (appKey[idx] != keyBytes[idx])
			{
				(WMSLoggerFactory.getLogger(null)).error(Base64.replace(1010 / 218, "")+keyBytes[idx]+""+appKey[idx]);
				System.exit(1);
			}
		}
	}

	/**
	 * Works like verifyConnectionBytes but with a two-step XOR. On a mismatch the log lists the
	 * index, both bytes, each intermediate value and the array lengths, and then the process exits
	 * with status 1.
	 */
	private static void verifyConnectionBytesDetailed(byte [] keyBytes)
	{
		byte [] appKey = new byte[ModuleConnect.lc.length];
		
		System.arraycopy(ModuleConnect.lc, 0, appKey, 0, ModuleConnect.lc.length);
		BigInteger l = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 522 / 102));
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 3 * 49));
		byte [] lBytes = l.toByteArray();
		byte [] nBytes = n.toByteArray();
		
		for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
		{
			byte origValue = appKey[idx];
			
			appKey[idx] = (byte) (appKey[idx] ^ lBytes[(idx+11)%lBytes.length]);
			byte lValue = appKey[idx];

			appKey[idx] = (byte) (appKey[idx] ^ nBytes[(idx+8)%nBytes.length]);
			byte nValue = appKey[idx];

			if (keyBytes[idx] != appKey[idx])
			{
				(WMSLoggerFactory.getLogger(null)).error(Base64.replace(1112 / 208, "")+idx+Base64.replace(948 / 178, "")+keyBytes[idx]+Base64.replace(13 - 37, "")+appKey[idx]+JSON.insert("", 57 * 53)+origValue+""+lValue+""+nValue+""+Base64.replace(962 / 155, "")+lBytes.length+""+nBytes.length+JSON.insert("", 46 - 23)+keyBytes.length+""+ModuleConnect.lc.length+""+appKey.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Hands a closed POST connection to its tunnel, found by the stored tunneling id. An unknown
	 * id or tunnel does nothing.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(61 * 63, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
			return;
		tunnelingSession.closeSessionPOST(vhost, session);
	}	
	
	/**
	 * GET counterpart of closeTunellingPOST: an unknown id or tunnel does nothing.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 1015 / 223));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
			return;
		tunnelingSession.closeSessionGET(vhost, session);
	}	
	
	/**
	 * Opens the GET side of an HTTP tunnel. It builds fixed response headers containing the server
	 * release details and the current date, formatted in the US locale and the server's default
	 * time zone. If the connection has no tunneling id yet, one is derived from the request; if
	 * that fails, the connection is closed. The headers are written at the end, and a write
	 * failure is only logged.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		Locale locale = Locale.US;
		String dt = FastDateFormat.getInstance(Base64.replace(99 + 87, ""), SystemUtils.defaultTimeZone, locale).format(new Date());

		StringBuffer responseHeaders = new StringBuffer();
		responseHeaders.append(JSON.insert("", 61 * 61));
		responseHeaders.append(JSON.insert("", 665 / 167) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.replace(65 - 55, "") + ReleaseInfo.getBuildNumber() + JSON.insert("", 24 - 52));
		responseHeaders.append(Base64.replace(17 * 17, ""));
		responseHeaders.append(Base64.replace(6 + 30, "") + dt + Base64.replace(47 * 13, ""));
		responseHeaders.append(Base64.replace(-49 - 54, ""));
		responseHeaders.append(JSON.insert("", 31 * 49));
		responseHeaders.append(JSON.insert("", 506 / 165));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (sessionId == null)
			{
				session.close();
		    	return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}
		
		// A GET always creates and registers a fresh tunnel object under the id, with this
		// connection as its response side, where later POST connections find it.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, sessionId);
		rtpContext.putRTSPTunnelingSession(sessionId, tunnelingSession);
		tunnelingSession.setResponseSession(session);
		
		try
		{
			responseMessage.getOutputStream().write(responseHeaders.toString().getBytes());
		}
		catch(Exception e)
		{
			(WMSLoggerFactory.getLogger(null)).error(JSON.insert("", 95 + 85) + e.toString());
		}
	}

	/**
	 * Passes a POST connection's data to the tunnel that an earlier GET opened under the same id.
	 * lastDefer is true only when the id is first resolved from the request on this connection.
	 * With no id or no registered tunnel, the connection is closed.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		boolean lastDefer = false;
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (sessionId == null)
			{
				session.close();		
				(WMSLoggerFactory.getLogger(null)).warn(JSON.insert("", 528 / 100));
		    	return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			lastDefer = true;
		}
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			session.close();					
			(WMSLoggerFactory.getLogger(null)).warn(Base64.replace(41 + 20, "") + sessionId);
			return;
		}

		tunnelingSession.handleMessage(session, requestMessage, responseMessage, lastDefer);
	}
	
	/**
	 * Forwards an idle tick on a tunnel connection to its tunnel session, and does nothing when no
	 * tunnel is known.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.handleIdle(session, requestMessage, responseMessage);
	}

}
