/*
 * Routes incoming SIP traffic on a media-server connection into RTP sessions. service is the entry
 * point: it resumes any deferred request, then sends data chunks to decodeMessage and idle events
 * to handleIdle. decodeMessage splits the byte stream into '$'-framed interleaved packets and SIP
 * text messages. Each SIP message goes through handleMessage, which finds or creates an RTPSession
 * via getSession, authenticates it and dispatches by method code to SIPCore. Partial bytes and
 * deferred requests are kept on the connection's RtmpSessionInfo between calls, and session
 * creation runs connection-counter and key checks that can stop the process.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class SIPRequestAdapter {
	
	/**
	 * Looks up the RTP session for a request without creating one, using the RTSP session id
	 * stored on the connection's session info; returns null if the vhost, RTP context, session
	 * table or id is missing, or if no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{	
					String rtspSessionId = null;

					if (rtspSessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							rtspSessionId = sessionInfo.getRTSPSessionId();					
					}

					if (rtspSessionId != null)
						rtpSession = rtpSessions.getSession(rtspSessionId);
				}
			}
		}	
		
		return rtpSession;
	}
	
	/**
	 * Finds the RTPSession a SIP request belongs to, or builds and registers a new one when
	 * createSession is true and none matches. The id comes first from the request itself, then
	 * from a request header. Returns null when no session is found and none can be made, for
	 * example when the application or instance is not loaded.
	 */
	public static RTPSession getSession(IoSession rtmpSession, SIPRequestMessage request, boolean createSession)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String rtspSessionId = null;
		// Cleared when the id came from the request itself, so the id is written back to the
		// request at the end only when it came from a header or was newly generated.
		boolean saveRTSPSessionId = true;

		if (rtspSessionId == null)
		{
			rtspSessionId = request.getSessionId();
			if (rtspSessionId != null)
				saveRTSPSessionId = false;
		}

		if (rtspSessionId == null)
			rtspSessionId = request.getHeader(Base64.replace(-48 - -55, ""));
		
		if (rtspSessionId != null)
		{
			rtpSession = rtpSessions.getSession(rtspSessionId);
			if (rtpSession == null)
			{
				// An id that names no live session is treated like no id, which lets the create
				// branch below start a fresh session.
				rtspSessionId = null;
			}
		}

		if (rtspSessionId == null && createSession)
		{
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String instanceName = sipUrl.getAppInstanceName();

			IApplication app = null; 
			IApplicationInstance appInstance = null;
			
			IAuthenticateSIP authHandlerPublish = null;
			IAuthenticateSIP authHandlerPlay = null;
				
			// The write side of the application lock is held while the application and instance
			// are resolved; finally releases it even when the lookup throws, and a failure leaves
			// appInstance null so no session is made.
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app !=null)
				{
					appInstance = app.getAppInstance(instanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.insert("", 21 + 106)+appName+Base64.replace(27 * 35, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.replace(19 + 89, "")+e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// Overrides the connection's request timeout with an application RTP property when
				// present, keeping the current value as the default; service compares this
				// timeout, in milliseconds, with the age of a deferred request.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.replace(31 * 59, ""), sessionInfo.getRTSPRequestTimeout()));
				
				String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are set up only when both publish and play methods are configured;
				// otherwise both stay null, and handleMessage answers any method other than code 4
				// with 403.
				if (publishAuthMethod != null && playAuthMethod != null)
				{
					IAuthenticate authHandler = null;
					
					// Identical methods share one handler instance for publish and play; differing
					// methods each get their own, kept only if it implements IAuthenticateSIP.
					if (publishAuthMethod.equals(playAuthMethod))
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authHandler != null)
						{
							authHandlerPublish = (IAuthenticateSIP)authHandler;
							authHandlerPlay = (IAuthenticateSIP)authHandler;
						}
					}
					else
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authHandler != null && authHandler instanceof IAuthenticateSIP)
							authHandlerPublish = (IAuthenticateSIP)authHandler;
						authHandler = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if (authHandler != null && authHandler instanceof IAuthenticateSIP)
							authHandlerPlay = (IAuthenticateSIP)authHandler;
					}
				}
			}

			if (appInstance != null)
			{
				rtspSessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(rtspSessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.replace(-38 - -5, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				
				rtpSession.setAppInstance(appInstance);
				// validateConnection returns a key buffer when the instance's connection counter
				// admits the session, or null when it refuses. A refusal marks the session invalid
				// and disconnected and records a rejection; an admission is checked with
				// verifyKey, then recorded with buildAcceptKey. Either key is then checked by
				// verifyKeyDetailed, which exits the process on a mismatch.
				byte[] conformationKey = validateConnection(appInstance, rtpSession);
				if (conformationKey == null)
				{
					rtpSession.setSessionValid(false);
					conformationKey = buildRejectKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyKeyDetailed(conformationKey);
				}
				else 
				{
					verifyKey(conformationKey);
					conformationKey = buildAcceptKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyKeyDetailed(conformationKey);
				}
				
				// The referrer is read from one header, falling back to a second header name when
				// the first is absent.
				String headerReferrer = request.getHeader(Base64.replace(27 * 39, ""));
				if (headerReferrer == null)
					headerReferrer = request.getHeader(Base64.replace(17 * 63, ""));
				
				rtpSession.setReferrer(headerReferrer);
				
				String path = null;	// Request Path
				String host = null;
				int port = 554;	// Default port in the RTSP spec
				String musicMATQueryStr = null;
				
				// path is cut at the separator and stored as the session URI, while requestPath
				// stays whole for the parsing below.
				String requestPath = request.getHeader(JSON.insert("", 61 * 59));
				path = requestPath;
				if (path != null)
				{
					int separatorPos = path.indexOf("");
					if (separatorPos >= 0)
						path = path.substring(0, separatorPos);
				}
				
				URI uri = null;
				// Only a path containing a fixed marker is parsed as a full URI; a parse failure
				// is ignored and leaves uri null, which sends control to the plain-path branch.
				if (requestPath != null && requestPath.indexOf(JSON.insert("", 29 + 107)) >= 0)
				{
					try
					{
						uri = new URI(requestPath);
					}
					catch (Exception e)
				    {
						
				    }
				}
				
				// Host, port and query are taken from the URI only when present; for example, a
				// URI with no explicit port makes getPort() return -1, so port keeps 554.
				if (uri != null)
				{
			        if (uri.getHost() != null)
			            host = uri.getHost();
			        if (uri.getPort() > 0)
			            port = uri.getPort();
			        if (uri.getQuery() != null)
			            musicMATQueryStr = uri.getQuery();
				}
				else if (requestPath != null)
				{
					// Without a parsed URI, the query is everything after the first separator in
					// the raw path, and host stays null.
					int separatorPos = requestPath.indexOf("");
					if (separatorPos >= 0)
						musicMATQueryStr = requestPath.substring(separatorPos + 1);					
				}
				
				rtpSession.setUri(path);
				rtpSession.setServerIp(host);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(musicMATQueryStr);
				rtpSession.setUserAgent(request.getHeader(JSON.insert("", 59 * 59)));
				
				rtpSession.setCookieStr(request.getHeader(Base64.replace(63 * 3, "")));
				
				// The handlers are stored as IAuthenticateRTSP; getAuthenticator casts them back
				// to IAuthenticateSIP when a request arrives.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authHandlerPublish);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authHandlerPlay);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());
				
				// Attaches the session's RTP write listener to the network session so it sees
				// writes on this connection.
				rtmpSession.addWriteListener(rtpSession.getRTPWriteListener());
				
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		// Saves a header-derived or newly created id on the request; an id the request already
		// carried is not rewritten.
		if (rtspSessionId != null && saveRTSPSessionId)
			request.setSessionId(rtspSessionId);
		
		// Each returned session, found or new, is touched on every request.
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;	
	}
	
	/**
	 * URL-decodes with a fixed charset name; on failure it logs the input and error and returns
	 * the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String retStr = str;
		try
		{
			retStr = URLDecoder.decode(retStr, JSON.insert("", 85 + 40));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.insert("", 37 * 7)+str+Base64.replace(-16 - -38, "")+e.toString());
		}
		return retStr;
	}
	
	/**
	 * URL-encodes with a fixed charset name, then applies four fixed string replacements to the
	 * encoded text; if encoding throws, the error is logged and the original string is returned.
	 */
	public static String urlEncode(String str)
	{
		String retStr = str;
		try
		{
			retStr = URLEncoder.encode(str, JSON.insert("", 27 * 59));
			retStr = retStr.replace(Base64.replace(35 * 7, ""), "").replace(JSON.insert("", 39 - -58), "");
			retStr = retStr.replace(Base64.replace(35 * 63, ""), "").replace(Base64.replace(1334 / 236, ""), "");
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace(21 * 21, "")+str+Base64.replace(37 * 17, "")+e.toString());
		}
		return retStr;
	}
	
	/**
	 * Builds a SIPUrl from a fixed request header, passing ignorePort through; a missing header or
	 * a parse exception is logged and yields null.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage message, boolean ignorePort)
	{
		SIPUrl ret = null;
		
		try
		{
			String headerValue = message.getHeader(Base64.replace(875 / 187, ""));
			if (headerValue == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.replace(41 * 33, ""));
			else
				ret = new SIPUrl(headerValue, ignorePort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.insert("", 29 * 41)+e.toString());
			e.printStackTrace();
		}
		
		return ret;	
	}

	/**
	 * Handles each connection event. A deferred SIP request is retried first, with its age
	 * deciding the timeout flag: a request created 5000 ms ago with a 3000 ms timeout is retried
	 * with timeout true. If the retry defers again, the current event waits; otherwise type 2
	 * events go to decodeMessage, type 3 to handleIdle, and other types are ignored.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo(); 
		
		int sessionTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean rollInto = true;

		// Clear pending request (incase we are deferring the response)
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// A data chunk that arrives while a request is deferred is not parsed yet: its bytes
			// are appended after any existing leftover and stored as the single new leftover, and
			// decodeMessage picks them up once the deferral ends.
			if (request.getType() == 2)
			{
				// Check if we have any leftover data that needs to be combined with the new body
				RtmpLeftover leftoverSave = null;
				int leftovers = 0;
				if (sessionInfo.isLeftover())
				{
					leftoverSave = sessionInfo.getLeftovers().get(0);
					leftovers = leftoverSave.len;
					sessionInfo.clearLeftover();
				}
				
				byte[] buf1 = request.getBody().array();
				int buf1Len = request.getBody().limit();
				int combinePos = 0;
				
				// Example: 10 leftover bytes plus a 100-byte body give a 110-byte buffer, with the
				// leftover first.
				byte[] combineBuf = new byte[buf1Len + leftovers];
				

				// Copy the leftover data in first if needed
				if (leftoverSave != null)
				{
					System.arraycopy(leftoverSave.buffer, leftoverSave.offset, combineBuf, combinePos, leftoverSave.len);
					combinePos += leftoverSave.len;
				}
				System.arraycopy(buf1, 0, combineBuf, combinePos, buf1Len);	

				// Save the leftover data
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = combineBuf;
				leftover.offset = 0;
				leftover.len = combineBuf.length;
				sessionInfo.addLeftover(leftover);
				request.setBody(ByteBuffer.wrap(new byte[0])); // the chunk now stands in the leftover
			}
			
			// If we have a pending request, then just continue processing it with the current request's data
			boolean re = handleMessage(ioSession, pendingRequest, response, true, System.currentTimeMillis()-pendingRequest.getCreateTime() > sessionTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
			if (re)
			{
				rollInto = false;
			}
			
		}
		
		if (rollInto)
		{
			
			request.getProtocol();
			switch(request.getType())
			{
				case 2:
					decodeMessage(ioSession, request, response);
					break;
				case 3:
					handleIdle(ioSession, request, response);
					break;
			}
		}
	}
	
	/**
	 * Splits the connection's accumulated bytes into messages. Any saved leftover is placed before
	 * the new body, then the loop takes '$'-framed interleaved packets, handed to the handler for
	 * their channel, and SIP text messages, handed to handleMessage. It stops on an incomplete
	 * frame, an unparsable header, a deferred message or when all bytes are used; any unconsumed
	 * tail is saved as a leftover for the next call.
	 */
	public static void decodeMessage(IoSession rtmpSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo(); 

		byte[]	origBuf = request.getBody().array();
		int origBufLen = request.getBody().limit();
		int position = 0;
		
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftoverSave = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
		
			byte[] combineBuf = new byte[origBufLen+leftoverSave.len];
			
			System.arraycopy(leftoverSave.buffer, leftoverSave.offset, combineBuf, 0, leftoverSave.len);
			
			System.arraycopy(origBuf, 0, combineBuf, leftoverSave.len, origBufLen);
			
			origBuf = combineBuf;
			origBufLen = combineBuf.length;
		}
		
		while (true)
		{
			boolean done = false;
			
			// Interleaved frame layout is one '$' byte, a channel byte, then a 16-bit big-endian
			// payload length. For hex bytes 24 01 01 00 the channel is 1 and packetSize is 256, so
			// 260 bytes must be available before the frame is consumed.
			if (origBuf[position] == '$')
			{
				int availSize = origBufLen - position;
				if (availSize < 4)
					break;
				int packetSize = ((origBuf[position+2]&0xFF)<<8)+(origBuf[position+3]&0xFF);
				
				if (availSize < 4 + packetSize)
					break;
				
				int rtpRequestChannel = origBuf[position+1]&0xFF;
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(rtpRequestChannel);
				
				// Packets for channels without a handler are skipped
				if (handler != null)
				{
					handler.handleMessage(null, origBuf, position+4, packetSize);
				}
					
				position += packetSize + 4; 
			}
			else
			{
				int availSize = origBufLen - position;
				
				// quickParseHeader returns two lengths whose sum is the full message size, or null
				// when no complete header is present; a body that has not fully arrived also
				// breaks out so its bytes are kept for the next chunk.
				int[] pktPos = SIPRequestMessage.quickParseHeader( origBuf, position, origBufLen - position);
				if (pktPos != null)
				{
					
					if (availSize < pktPos[0] + pktPos[1])
						break;
					
					// A true result means the message was deferred; parsing stops so later
					// messages wait, as leftover bytes, until the pending request finishes.
					done = handleMessage(rtmpSession, request, response, false, false, origBuf, position, pktPos[0] + pktPos[1]);
					position += pktPos[0]+pktPos[1];

					if (done)
						break;
				}				
				else
				{
					break;
				}
			}
			
			if (position >= origBufLen)
				break;
		}
		
		// The tail is copied into its own array so the leftover does not refer to the request body
		// buffer.
		if (position < origBufLen)
		{
			byte[] buf = new byte[origBufLen-position];
			System.arraycopy(origBuf, position, buf, 0, origBufLen-position);
		
			// Create a leftover box for this now
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = buf;
			leftover.offset = 0;
			leftover.len = buf.length;
			sessionInfo.addLeftover(leftover);
			
		}	
	}
	
	/**
	 * Handles one SIP message held in origBuf from pos for remaining bytes. Method code 4 skips
	 * session creation and authentication and goes to SIPCore.options; other methods need the
	 * session's play authenticator, and without one a 403 response echoing the CSeq is queued.
	 * After authentication the connect is logged once per session and the method code picks the
	 * SIPCore handler. Returns true when the request deferred, keeping a copy as the pending
	 * request.
	 */
	public static boolean handleMessage(IoSession rtmpSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean resumedRequest, boolean timeout, byte[] origBuf, int pos, int remaining)
	{
		boolean defer = false;
		
		SIPRequestMessage sipRequest = new SIPRequestMessage(request, origBuf, pos, remaining);
		SIPResponseMessages sipResponses = new SIPResponseMessages(response);
		// Passes the timeout flag to the request via setLastDefer, so handlers can see that a
		// retried request has outlived the connection's request timeout.
		sipRequest.setLastDefer(timeout);
	
		try
		{
			int type = sipRequest.getMethod();
			// Method code 4 only looks up an existing session, so such a request never creates one
			// and may run with a null session.
			boolean createSession = type != 4;
			
			RTPSession sipSession = getSession(rtmpSession, sipRequest, createSession);

			if (sipSession != null && sipSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.insert("", 54 + 65) + sipRequest.toString());
			
			if (type == 4)
			{
				if (sipSession != null)
				{
					RTPStream rtspStream = sipSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				
				SIPCore.options(sipSession, sipRequest, sipResponses);
			}
			else
			{
				boolean basicAuth = true;
				boolean authenticated = false;
				
				IAuthenticateSIP handler = getAuthenticator(sipSession, type);
				
				if (handler != null)
				{	
					authenticated = handler.authenticateSIP(sipSession, sipRequest, sipResponses);
				}
				else 
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					
					SIPResponseMessage message = new SIPResponseMessage();
					message.setResponseCode(status.getResponseCode());							
					message.setResponseMessage(status.getResponseMessage());
					
					message.setCSeq(sipRequest.getCSeq(),sipRequest.getMethodString());
					sipResponses.addMessage(message);
					
					authenticated = false;				
				}
				
				if (authenticated)
				{
					// updateLoggingValues and clearLoggingValues bracket the single connect log
					// entry, and the flag set afterwards keeps later requests from logging it
					// again.
					if (!sipSession.isLoggedConnect())
					{
						// Log the connect
						sipSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(sipSession.getAppInstance()).info(null, null, Base64.replace(55-28, ""), "", 200, sipSession.getSessionId());
						sipSession.clearLoggingValues();
						sipSession.setLoggedConnect(true);
					}
					
					// Binds the application instance to the worker thread before dispatch, so
					// per-instance context is set while SIPCore runs.
					setThreadContext(sipSession.getAppInstance());
					
					if (sipSession != null)
					{
						RTPStream rtspStream = sipSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					
					
					// Method code 0 only logs a warning; codes outside 0 to 11 add no response
					// here.
					switch (type)
					{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.insert("", 221)+sipRequest.getMethodString());
							break;
						case 1:
							SIPCore.invite(sipSession, sipRequest, sipResponses);
							break;
						case 2:
							SIPCore.ack(sipSession, sipRequest, sipResponses);
							break;
						case 3:
							SIPCore.cancel(sipSession, sipRequest, sipResponses);
							break;
						case 4:
							SIPCore.options(sipSession, sipRequest, sipResponses);
							break;
						case 5:
							SIPCore.bye(sipSession, sipRequest, sipResponses);
							break;
						case 6:
							SIPCore.refer(sipSession, sipRequest, sipResponses);
							break;
						case 7:
							SIPCore.notify(sipSession, sipRequest, sipResponses);
							break;
						case 8:
							SIPCore.message(sipSession, sipRequest, sipResponses);
							break;
						case 9:
							SIPCore.subscribe(sipSession, sipRequest, sipResponses);
							break;
						case 10:
							SIPCore.info(sipSession, sipRequest, sipResponses);
							break;
						case 11:
							SIPCore.register(sipSession, sipRequest, sipResponses);
							break;
						
					}
				
				}
			}
			
			// When the request defers, queued responses are not sent; the message bytes are cloned
			// into the pending slot, which service retries on the next event.
			if (sipRequest.isDefer())
			{
				RtmpSessionInfo sessionInfo = request.getSessionInfo(); 
				
				// Clone the request now, because the request pending may change because of this lock. We are promising the cur data, not later data
				sessionInfo.setPendingRequest(request.clone(origBuf, pos, remaining));
				defer = true;

				if (sipSession != null && sipSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.insert("", 43 * 55));
				
				
			}
			else
			{
				// Only send the result if we are not deferring the response
				if (sipResponses.getMessageCount() > 0)
				{
					if (sipSession != null && sipSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.replace(806 / 135, "") + sipResponses.toString());
					sipResponses.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.insert("", 39 * 23)+e.toString());
			e.printStackTrace();
		}

		return defer;
	}
	
	/**
	 * Sets the thread context information if this request is on a VHostWorkerThread
	 * 
	 * @param appInstance
	 */	
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread  currentThread = Thread.currentThread();
		if (currentThread instanceof VHostWorkerThread) 
		{
			((VHostWorkerThread)currentThread).setAppInstance(appInstance);
		}
	}
	
	/**
	 * On an idle event for a valid session with an active stream, applies back-pressure and
	 * keep-alives. If the client has shut down, or the scheduled write bytes exceed a positive
	 * pending-write limit, the connection and any tunneling POST sessions are closed and the
	 * method returns. Otherwise the stream's idle work runs, and a stream property can enable
	 * keep-alive responses.
	 */
	public static void handleIdle(IoSession rtmpSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession != null)
		{
			if (rtpSession.isSessionValid())
			{
				RTPStream rtspStream = rtpSession.getRTSPStream();
				if(rtspStream!=null)
				{
					IMediaStream stream = rtspStream.getStream();
					if (stream != null)
					{
						boolean clientShutDownStream = rtpSession.isShutdownClient();
						int maxPendingBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
						// A limit of zero or less disables the byte check; with a limit of 500000
						// and 600000 bytes scheduled, the connection is closed.
						if (clientShutDownStream || maxPendingBytes > 0)
						{
							int schedWriteBytes = rtmpSession.getScheduledWriteBytes();
							if (clientShutDownStream || schedWriteBytes > maxPendingBytes)
							{
								String warnDetailsStr = "";
								IApplicationInstance appInstance = rtspStream.getAppInstance();
								if(appInstance!=null)
									warnDetailsStr += appInstance.getContextStr()+"";
								
								warnDetailsStr += stream.getName();
								
								if (clientShutDownStream)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.insert("", 598/100)+rtspStream.getSession().getSessionId()+""+warnDetailsStr+JSON.insert("", 41+85));
								}
								
								if (schedWriteBytes > maxPendingBytes)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.replace(45 * 63, "")+rtspStream.getSession().getSessionId()+""+warnDetailsStr+JSON.insert("", 106-10)+schedWriteBytes+""+maxPendingBytes);
								}
								try
								{
									rtmpSession.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.insert("", 28 - 4)+e.toString());									
								}
								// Tunneled connections also close the POST sessions of their
								// tunneling session, found by id in the RTP context.
								String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();
								if(tunnelSessionId!=null)
								{
									IVHost vhost = rtpSession.getVHost();
									RTPContext rtpContext = vhost.getRTPContext();    	
									RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
									if(tunnelingSession!=null)
									{
										tunnelingSession.closeAllPOSTSessions();
									}
								}
								return;
							}
						}
						// The write listener is added to this response before idle processing, so
						// writes it produces are seen by the session.
						response.addResponseListener(rtpSession.getRTPWriteListener());
						rtspStream.idle(rtmpSession, response);

						WMSProperties props = stream.getProperties();
						if (props.getPropertyBoolean(JSON.insert("", 684/207), false))
						{
							long curTime = System.currentTimeMillis();
							// A stored value of -1 means no check time yet, so a time is only
							// written; otherwise a keep-alive goes out once at least 10000 ms have
							// passed, e.g. 1000 stored and 11500 now give 10500, so one is sent.
							Long lastCheckedTimeObj = props.getPropertyLong(JSON.insert("", -7-(-19)), -1L);
							if (lastCheckedTimeObj.longValue() == -1L)
							{
								props.setProperty(Base64.replace(79 - 55, ""), new Long(curTime));
							}
							else if ((curTime - lastCheckedTimeObj) >= 10000L)
							{
								props.setProperty(JSON.insert("", 59 * 21), new Long(curTime));
								try
								{
									SIPResponseMessage keepAliveMessage = new SIPResponseMessage();
									// The keep-alive uses CSeq -1 and carries the session id.
									keepAliveMessage.setCSeq(-1, JSON.insert("", 49 * 33));
									if (rtpSession != null)
										keepAliveMessage.setSession(rtpSession.getSessionId());
									SIPResponseMessages sipResponses = new SIPResponseMessages(response);
									sipResponses.addMessage(keepAliveMessage);
									if (sipResponses.getMessageCount() > 0)
										sipResponses.serialize();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.insert("", -53 - 9)+e.toString());
									e.printStackTrace();
								}								
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Shuts down the RTP session tied to a closing network session, found through the session info
	 * stored as an IoSession attribute and its RTSP session id; does nothing when either is absent
	 * or no session matches.
	 */
	public static void closeSession(IVHost vhost, IoSession rtmpSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(JSON.insert("", 63 * 19));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			String rtspSessionId = sessionInfo.getRTSPSessionId();
			if (rtspSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions =  rtpContext.getSessions();
				RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
				if (rtpSession != null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}
	
	/**
	 * XORs a copy of ModuleConnect.lc with bytes of a stored BigInteger, starting at offset 11
	 * (0x79 - 0x6E) and wrapping; with a 16-byte key, byte 0 uses key index 11 and byte 5 uses
	 * index 0. The result goes to the connection counter's acceptConnection under the application
	 * write lock and is returned for verifyKeyDetailed.
	 */
	private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 117 - 52));
		
		byte[] keyBytes = b1.toByteArray();
		
		byte[] ret = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ret, 0, ModuleConnect.lc.length);
	
		for(int i = 0; i < ret.length; i++)
		{
		 	ret[i]^=keyBytes[(i + (0x79 - 0x6E)) % keyBytes.length];
		}
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.insert("", 21*17)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}		
		return ret;
	}
	
	/**
	 * Builds a key the same way as buildAcceptKey but records a rejection with the given status,
	 * also under the application write lock; a failure there is logged and the key is still
	 * returned.
	 */
	private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int status)
	{
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 1128/206));
		byte[] keyBytes = b1.toByteArray();
		
		byte[] ret = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ret, 0, ModuleConnect.lc.length);
	
		for(int i = 0; i < ret.length; i++)
		{
			ret[i]^=keyBytes[(i + (0x79 - 0x6E)) % keyBytes.length];
		}
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), status, ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.replace(64 + 6, "")+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}		
		return ret;
	}
	
	/**
	 * Asks the connection counter, under the application write lock, to validate the new
	 * connection with a copy of ModuleConnect.lc; returns that buffer on success and null on
	 * refusal or exception.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean ok = false;
		
		byte[] ret = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ret, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			ok = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.insert("", 482 / 80)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		if (ok)
			return ret;
		else
			return null;
	}

	
	/**
	 * Rebuilds a reference from ModuleConnect.lc by XORing four bytes per position from two stored
	 * BigIntegers at wrapped offsets 3, 8, 2 and 1, and compares it with key byte by byte; the
	 * first mismatch is logged and ends the JVM with exit code 1. key must be at least as long as
	 * ModuleConnect.lc.
	 */
	private static void verifyKey(byte[] key)
	{		
		
		byte[] ret = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ret, 0, ModuleConnect.lc.length);
		
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(9 - -48, ""));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(14 - -46, ""));

		byte[] keyBytes1 = b1.toByteArray();
		byte[] keyBytes2 = b2.toByteArray();
		
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
		 	ret[i]^=keyBytes2[(i + 4 - 1) % keyBytes2.length];
		 	ret[i]^=keyBytes1[(i + 7 + 1) % keyBytes1.length];
		 	ret[i]^=keyBytes2[(i + 2) % keyBytes2.length];
		 	ret[i]^=keyBytes1[(i + 1) % keyBytes1.length];
		 	
		 	if (ret[i] != key[i])
		 	{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 11+29)+key[i]+""+ret[i]);
				System.exit(1);
		 	}
		}
	}
	
	/**
	 * Same style of check with two XOR steps at wrapped offsets 11 and 8; a mismatch logs the
	 * index, both bytes, the intermediate values and array lengths, then exits with code 1. For
	 * example, at i = 3 with 10-byte arrays the indices are 14 % 10 = 4 and 11 % 10 = 1.
	 */
	private static void verifyKeyDetailed(byte[] key)
	{		
		
		byte[] ret = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ret, 0, ModuleConnect.lc.length);
		
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 283/84));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 17 - -50));

		byte[] keyBytes1 = b1.toByteArray();
		byte[] keyBytes2 = b2.toByteArray();
		
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte original = ret[i];
	
			int pos = 0;
			pos = 11;
			byte afterFirst = ret[i]^=keyBytes1[(i + pos) % keyBytes1.length];
			
			pos = 8;
			byte afterSecond = ret[i]^=keyBytes2[(i + pos) % keyBytes2.length];
			
			
			if (key[i] != ret[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 752/226)+i+Base64.replace(45 + 48, "")+key[i]+JSON.insert("", 86 + 50)+ret[i]+JSON.insert("", 11 - -62)+original+""+afterFirst+""+afterSecond+""+JSON.insert("", 1240/240)+keyBytes1.length+""+keyBytes2.length+JSON.insert("", 43*59)+key.length+""+ModuleConnect.lc.length+""+ret.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null for a null session; otherwise records authenticate method 1 on the session and
	 * returns its play handler, cast to IAuthenticateSIP.
	 */
	private static IAuthenticateSIP getAuthenticator(RTPSession sipSession, int type)
	{
		IAuthenticateSIP ret = null;
		
		if (sipSession == null)
			return null;
		
		sipSession.getLastAuthenticateMethod();
		int method = 1;
		sipSession.setLastAuthenticateMethod(method);
		
		switch(method)
		{
		case 1:
			ret = (IAuthenticateSIP)sipSession.getAuthenticatePlayHandler();
			break;
		case 2:
			ret = (IAuthenticateSIP)sipSession.getAuthenticatePublishHandler();
			break;
		}

		return ret;
	}

}
