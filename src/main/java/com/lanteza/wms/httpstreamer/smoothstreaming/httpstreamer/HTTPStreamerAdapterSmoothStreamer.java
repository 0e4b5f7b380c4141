/*
 * Answers Smooth Streaming HTTP requests that arrive as RTMP request messages on MINA sessions.
 * service receives each message: for type 3 messages it replays a parked request or closes idle
 * and stalled connections, and it hands every other message to serviceMsg. serviceMsg dispatches
 * on the URI stem to the manifest, media fragment, data fragment, client access policy and publish
 * handlers, and it sends chunked bodies to onPublishChunked. The manifest and fragment handlers
 * share one sequence: decode the URI, find the application context, get or create an HTTP streamer
 * session, validate it, then build the answer from a VOD index, DVR stores or live packetizers.
 * When content is not ready, they park the request on the connection's RtmpSessionInfo, and
 * service replays it until it is older than requestTimeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter for Smooth Streaming: serves manifests, media and data fragments,
 * the client access policy file and publish requests.
 */

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger category for every log call in this class; each handler looks the logger up through
	 * it rather than holding a logger field.
	 */
	private final static Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static and public, so setting it affects every adapter instance at once; it gates the
	 * console dumps of manifests and fragment sizes and the log line in canHandle.
	 */
	public static boolean doDebug = false;
	
	/**
	 * 5000 ms. It drives two throttles: how long the cached client access policy text is served
	 * before the file is read again, and the minimum gap between runs of the check the handlers
	 * guard with the inherited lastHTTPOriginLicenseCheck field.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5*1000;
	/**
	 * Default policy file path. init may replace it from properties, and getClientAccessPolicyFile
	 * expands its variables once a vhost is available.
	 */
	protected String clientAccessPolicyPath = JSON.insert("", 19 * 23);
	/**
	 * Set once the path has had its variables expanded, so expansion runs at most once per
	 * adapter; from then on the expanded string is the path.
	 */
	protected boolean clientAccessPolicyResolved = false;	
	/**
	 * Time of the last read attempt of an existing policy file, on the same clock as the time
	 * argument the handlers receive; -1 until the first read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text. It is replaced only when the file exists at refresh time, so a file
	 * removed later keeps being served from this cache; null or empty text gives 404.
	 */
	protected String clientAccessPolicyStr = null;			
	/**
	 * Defaults to true. init may override it from two properties in turn, and it forces the flag
	 * on when the class logger has debug enabled.
	 */
	protected boolean debugLog = true;
		
	// this is the time in milliseconds after which a pending request is dropped and answered with a 404
	// the default is 12 seconds
	protected int requestTimeout = 12000;
	// this is the time in milliseconds that an idle TCP connection marked close-on-idle is left open
	// the default is 500 milliseconds
	protected int tcpTimeToLive = 500;
	// this is the time in milliseconds before a tcp connection that has been idle is closed
	// the default is 5 seconds
	protected int tcpKeepAliveTimeout = 5*1000;
	
	/**
	 * When non-null, the media and data handlers record each fragment request here per session id
	 * and drop the entry once the fragment is sent, so whatever remains is still unanswered. Every
	 * access synchronizes on the map itself.
	 */
	private Map<String,DebugSession> debugSessions = null;
	/**
	 * Thread that prints the leftover entries of debugSessions once a second through
	 * dumpDebugRequests.
	 */
	private DebugThread debugThread = null;
	/**
	 * Name of the query parameter that overrides the session's play start; the manifest code also
	 * writes this name into the manifest in place of a template token.
	 */
	protected String playStartQueryParameter = Base64.replace(34 + 20, "");
	/**
	 * Name of the query parameter that overrides the session's play duration; it is handled the
	 * same way as playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = JSON.insert("", 35 - 26);
	/**
	 * Name of the query parameter whose value replaces the session's VOD transcode group; it is
	 * also substituted into manifests.
	 */
	protected String ngrpQueryParameter = JSON.insert("", 23 - 38);
	
	/**
	 * Loops forever, calling dumpDebugRequests on adapter and sleeping one second. adapter must be
	 * assigned before start; any exception, including one from a null adapter or map, is printed
	 * and the loop continues.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;

		@Override
		public void run()
		{			
			System.out.println(JSON.insert("", 17 * 15));    	
			while(true)
			{	
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(JSON.insert("", 61 - -29)+e.toString());
				}				
			}
		}			
	}

	/**
	 * Per-session record for the debug dump; requests maps a key to a fragment request still
	 * waiting for its answer.
	 */
	class DebugSession
	{
		Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * An outstanding fragment request: its fragment type and its start timecode as a string. The
	 * handlers also use that string as the map key when storing it.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Field initializers have already run when this body executes, so the thread starts only if
	 * debugSessions was non-null at construction, and debugThread must then have been assigned
	 * too.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{	
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}
 
	@Override
	public void init()
	{
		// Runs the base initialization first, then reads this adapter's settings. Each property
		// read passes the current field value as its default, so keys that are absent keep the
		// initial values above.
		super.init();
		setSessionProtocol(0);
		// The handlers cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming for fragment and
		// playlist calls, so this assignment must stay of that type.
		dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();     
		
		// The path is only stored here. Variable expansion waits until getClientAccessPolicyFile
		// runs, because it needs the vhost name and home path.
		clientAccessPolicyPath = properties.getPropertyStr(JSON.insert("", -31 - -28), clientAccessPolicyPath);
		
		requestTimeout = getProperties().getPropertyInt(JSON.insert("", 1427 / 235), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.replace(-7 - 62, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.insert("", 410 / 65), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(JSON.insert("", 45 * 33), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.insert("", 49 - 26), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.replace(1337 / 241, ""), ngrpQueryParameter);
		
		// Two keys feed debugLog in turn. When both are set, the second read decides, and an
		// enabled debug level on the class logger overrides both.
		debugLog = getProperties().getPropertyBoolean(Base64.replace(101 - 23, ""), debugLog);
		debugLog = getProperties().getPropertyBoolean(Base64.replace(27 * 61, ""), debugLog);
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String uriStem)
	{
		// Cuts the stem at the first occurrence of the marker string so the base class matches
		// only the part before it; serviceMsg applies the same cut before it dispatches.
		int docNameIndex = uriStem.indexOf("");
		if (docNameIndex >= 0)
			uriStem = uriStem.substring(0,docNameIndex);
		
		boolean canHandle = super.canHandle(uriStem);
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.insert("", -59 - -36)+uriStem+JSON.insert("", 356 / 56)+canHandle);
		}
		return canHandle;
	}
	
	public void dumpDebugRequests()
	{
		// Builds the whole dump while holding the map's lock, so the handlers cannot add or remove
		// entries mid-iteration; printing happens after the lock is released. Requires
		// debugSessions to be non-null.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(17 * 55, ""));
		synchronized(debugSessions)
		{
			for(String sessionKey : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionKey);
				if (debugSession == null)
					continue;
				
				for(String key : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(key);
					// One line per outstanding request, made of the session key, the request key
					// and the fragment type.
					sb.append(JSON.insert("", 168 / 33)+sessionKey+""+key+""+debugRequest.fragmentType+"\n");
				}
			} 			
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}
	
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		// One clock reading per message. It is passed down to every handler as their time
		// argument, so all timing decisions in a request use the same instant.
		long currTime = System.currentTimeMillis();
		
	    // Type 3 messages are not serviced themselves; this branch uses them to replay a parked
	    // request or to do idle connection housekeeping.
	    if (req.getType() == 3)
	    {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(624 / 143, ""));

			// Taking the pending request also clears it. A handler that still cannot answer parks
			// it again, and that is what isPendingRequest detects just below.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
		        serviceMsg(currTime,session,pendingRequest,resp);
		        if (sessionInfo.isPendingRequest())
		        {
		        	long createTime = pendingRequest.getCreateTime();
		        	// A re-parked request created more than requestTimeout ms ago is dropped and
		        	// answered 404. Example with the 12000 default: created at t=1000 and retried
		        	// at t=13001 gives an age of 12001 > 12000, so it is cleared and 404 is set.
		        	if (currTime - createTime > requestTimeout)
		        	{
		        		WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 114 - 101)+requestTimeout);
		        		sessionInfo.getAndClearPendingRequest();
		        		resp.setResponseCode(404);
		        	}	        		
		        			
		        }
			}
			else
			{
				// No parked request, so decide whether the connection should close. idleTime
				// counts from the last I/O on the MINA session.
				long lastIoTime = session.getLastIoTime();
				long idleTime = currTime - lastIoTime;
				
				long lastBytesToWriteBytes = -1;
				long lastBytesToWriteTimecode = -1;

				long bytesToWrite = session.getScheduledWriteBytes();
				
				boolean isSessionClosed = false;
				// Nothing queued for writing: reset the stall tracker, then close after
				// tcpTimeToLive if the request asked for close-on-idle, or after
				// tcpKeepAliveTimeout otherwise. The close-on-idle path leaves isSessionClosed
				// false, so its HTTP sessions are still touched below.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1L);				

					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}						
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						isSessionClosed = true;
					}
				}				
				else
				{
					// Bytes are queued, so watch for a stalled writer by remembering the queued
					// byte count and when that count was first seen.
					lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

					// A first or changed count restarts the stall timer, so any write progress
					// keeps the connection open.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);				
						sessionInfo.setLastBytesToWriteTimecode(currTime);				
					}
					else
					{
						// The count is unchanged: close once it has stayed the same for longer
						// than tcpKeepAliveTimeout. Example with 5000: 4096 bytes seen at t=20000
						// and still 4096 at t=25001 gives 5001 > 5000, so the session is closed.
						long idleWriteTime = currTime - lastBytesToWriteTimecode;
						if (idleWriteTime > tcpKeepAliveTimeout)
						{
							session.close();
							isSessionClosed = true; 
						}
					}
				}
				
				if (!isSessionClosed)
				{
					// Stamps every HTTP streamer session attached to this connection with the
					// current time, so those sessions stay alive while the connection is open.
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
					{
						httpSession.touch(currTime);
					}
				}
			}
		}
		else
		{
	        // Every other message type is a normal request.
	        serviceMsg(currTime,session,req,resp);	        
		}
	}

    /**
     * Despite its name, the first parameter is the current time supplied by service; it is passed
     * on unchanged to each handler as that handler's clock.
     */
    public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
    {
	    try
	    {			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 195 / 31));
			
	    	// Chunked messages skip URI dispatch and the validity check and go straight to
	    	// onPublishChunked.
	    	if (req.isChunkedMsg())
	    	{
				onPublishChunked(lastHTTPOriginLicenseCheck,session, req.getVHost(), req, resp);
	    	}
	    	else
	    	{
				String uriStem = req.getPath();
				int docNameIndex = uriStem.indexOf("");
				if (docNameIndex >= 0)
					uriStem = uriStem.substring(0,docNameIndex);
	
				// Wraps the raw message in the HTTP request and response views that the handlers
				// and setResponseBody work with.
				HTTPStreamerRequest request = new HTTPStreamerRequest(req);        
				HTTPStreamerResponse response = new HTTPStreamerResponse(resp);
				
				// checkValidRequest decides on its own how to answer a rejected request; returning
				// here leaves the response as it was set there.
				if (!checkValidRequest(request, response))
	            return;
	
				IVHost vhost = req.getVHost();
					
		    	// Close-on-idle is decided per request from a header compared case-insensitively.
		    	// It is stored on the shared RTMP session info, where the idle branch of service
		    	// reads it.
		    	boolean closeOnIdle = false;
	    		String connection = request.getHeader(Base64.replace(51 * 43, ""));
	    		if (connection != null && connection.equalsIgnoreCase(Base64.replace(195 / 41, "")))
	    			closeOnIdle = true;
	    		sessionInfo.setCloseOnIdle(closeOnIdle);
	    		
				// Manifest
				if (uriStem.endsWith(Base64.replace(90 + 89, "")))
				{
					// Each branch returns after its handler, so the first matching suffix wins. A
					// stem that matches none of the checks gets no response code from this method.
					onManifest(lastHTTPOriginLicenseCheck,session,vhost,request,response);
					return;
				}
				// all media
				if (uriStem.endsWith(Base64.replace(14 - -15, "")) || uriStem.endsWith(JSON.insert("", 3 * 63)))
				{	
					onISMVData(lastHTTPOriginLicenseCheck,session,vhost,request,response);
					return;
				}
				// data
				if (uriStem.endsWith(Base64.replace(89 - 61, "")))
				{
					onISMDData(lastHTTPOriginLicenseCheck,session,vhost,request,response);
					return;
				}
				// clientaccesspolicy 
				if (uriStem.endsWith(JSON.insert("", -56 - -26)))
				{
					onClientAccessPolicy(lastHTTPOriginLicenseCheck,session,vhost,request,response);
					return;
				}
				
				// The publish branch matches either a suffix or a substring anywhere in the stem.
				// It is checked last, so the suffix branches above take precedence.
				if (uriStem.endsWith(Base64.replace(51 + 95, "")) || uriStem.indexOf(JSON.insert("", 19 * 61)) >= 0)
				{
					onPublish(lastHTTPOriginLicenseCheck,session,vhost,request,response);
					return;
				}
			}
	    }
	    catch(Exception e)
	    {
			// Exceptions that escape a handler are logged with a stack trace; no response code is
			// set here.
			WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 51 - -48)+e.toString());
			e.printStackTrace();	    	
	    }
    }

    /**
     * Expansion needs the vhost, so until vhost is set the raw path is returned and expansion is
     * tried again on the next call. Two variables are supplied: the vhost name and its home path.
     */
    public File getClientAccessPolicyFile()
    {
    	if (!clientAccessPolicyResolved && vhost != null)
    	{
    		Map<String,String> props = new HashMap<String,String>();
    		props.put(Base64.replace(55 * 25, ""), vhost.getName());
    		props.put(Base64.replace(560 / 116, ""), vhost.getHomePath());
    		clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, props);
    		clientAccessPolicyResolved = true;
    	}
    	return new File(clientAccessPolicyPath);
    }

    public void onClientAccessPolicy(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
	    try
	    {
	    	// Reads the file again when nothing is cached or the last read is more than
	    	// CLIENTACCESSPOLICY_READ_FREQUENCY old. Example: read at t=1000; a request at t=6000
	    	// gives 5000, which is not more than 5000, so the cache is served; at t=6001 the file
	    	// is read again.
	    	if(clientAccessPolicyStr == null || (lastHTTPOriginLicenseCheck-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
	    	{
	    		File clientAccessPolicyFile = getClientAccessPolicyFile();
	    		if (clientAccessPolicyFile.exists())
	    		{
	    	    	BufferedReader br = null;
	    	    	
	    	    	try
	    	    	{
	    	    		String line = null;
	    	    		StringBuffer xml = new StringBuffer();
	    				br = new BufferedReader(new FileReader(clientAccessPolicyFile));
	    				// Lines are joined again with newline terminators, so the cached text can
	    				// differ from the file's bytes when the file uses other line endings or
	    				// its last line has none.
	    				while((line = br.readLine()) != null)
	    					xml.append(line+"\n");
	    				clientAccessPolicyStr = xml.toString();
	    	    	}
	    	    	catch (Exception e) {
	    	    	} 
	    	    	finally
	    	    	{
	    	    		try {
	    	    			if (br != null)
	    	    				br.close();
	    	    		} catch (Exception e) {}
	    	    		br = null;
	    	    	}
	    			// Stamped after the finally block, so even a failed read delays the next
	    			// attempt by the refresh interval. A missing file is not stamped, so its
	    			// existence is checked again on every request.
	    			lastClientAccessPolicyRead = lastHTTPOriginLicenseCheck;
	    		}
	    	}
	    	// Only non-empty cached text is served; null or empty text gives 404.
	    	boolean doRespond = true;
	    	
	    	if (clientAccessPolicyStr == null)
	    		doRespond = false;
	    	else if (clientAccessPolicyStr.length() == 0)
	    		doRespond = false;
	    	
	    	try {
	    		
	    		if (doRespond)
	    		{

	    			resp.setHeader(Base64.replace(60 - -61, ""), "");
	    			resp.setHeader(JSON.insert("", 43 - -43), "");
	    			resp.setHeader(JSON.insert("", 13 * 51), "");
	    			// The body goes through setResponseBody with the request's byte range, so a
	    			// range request gets the matching slice of the policy text.
	    			setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
	    		}
	    		else
	    		{
	    			resp.setResponseCode(404);
	    		}
		    } catch (Exception e) {
		    	WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 865 / 237)+e.toString());
			}
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 17 * 41)+e.toString());
			e.printStackTrace();	    	
	    }
    }

    /**
     * Returns the given session when there is one. Otherwise it returns a new
     * HTTPStreamerSessionSmoothStreamer filled from the request, which this method stores nowhere
     * and which serves only as context for resolveStreamName.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
    {
    	IHTTPStreamerSession phantomHTTPStreamerSession = httpStreamerSession;
    	if(phantomHTTPStreamerSession == null)
    	{
    		phantomHTTPStreamerSession = new HTTPStreamerSessionSmoothStreamer();
    		if(req != null)
        		phantomHTTPStreamerSession.extractHTTPRequestInfo(req);   
    	}
    	
    	return phantomHTTPStreamerSession;
    }

	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Outcome flags. If no response was sent, retryLater parks the request for service to
		// replay; otherwise 404 is set after the try block.
		boolean isResponseSent = false;
		boolean retryLater = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(-48 - 31, ""));				

		// Every break manifest jumps past the try to that fallback, while the early returns for
		// 403 and redirects skip it.
		manifest:
		try
		{
			// The full request URI is read from a header. If it is absent, nothing in the try sets
			// a response and the fallback answers 404.
			String uriArg = req.getHeader(JSON.insert("", -18 - -28));
			if (uriArg != null)
			{
				uriArg = HTTPStreamerUtils.urlDecode(uriArg);
			
				if (doDebug)
					System.out.println(JSON.insert("", 21 * 49)+uriArg);
				
				// Splits the decoded URI into application, instance, stream name and query string;
				// the query string is also parsed into a mutable map used below.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriArg,true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// Without an application context the request is only logged and falls through to
				// 404.
				IHTTPStreamerApplicationContext httpStrAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStrAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace(-49 - 45, "")+uriArg+JSON.insert("", 57 * 37)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStrAppCtxSmoothStreamer = null;
					// The subtype reference stays null for other context types, while several
					// later branches cast httpStrAppCtx directly instead.
					if (httpStrAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStrAppCtxSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx;
						
					IApplicationInstance appInstance = httpStrAppCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance,streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// isDvr depends on the query map as well as on the application, so the same
					// application may be served live or DVR per request.
					boolean isDvr = isDvr(appInstance,queryStrMap);
					
					// Passed to determineDvrStreamVersion for each probed stream and later stored
					// in the new session's DvrSessionInfo, so fragment requests of that session
					// see the same map.
					Map dvrStreamVersions = new HashMap();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					
					String dvrRequestParam = determineDvrId(isDvr,isRepeater);
					// Stays null, so a manifest request calls getOrCreateSession without a session
					// id, unlike the fragment handlers, which pass the id parsed from the fragment
					// URL.
					String dvrSessionId = null;	
					
					boolean useLicenseCheck = httpStrAppCtx.isHTTPOriginOn();
					if (useLicenseCheck)
					{
						// Runs at most once per CLIENTACCESSPOLICY_READ_FREQUENCY across all
						// requests, tracked in the inherited field against the current time. Any
						// failure inside becomes a LicensingException, which the outer catch logs,
						// leading to 404.
						if ((this.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck-this.lastHTTPOriginLicenseCheck > CLIENTACCESSPOLICY_READ_FREQUENCY))
						{
							this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try
							{
								String ctStr = (String)MediaStreamBase.sinfo.get("");
								String decData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ctStr);
								if (decData.indexOf(Base64.replace(59 + 110, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && decData.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.replace(-30 - -57, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							}
							catch(Exception e)
							{
								throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							}
						}			
					}
					
					HTTPSessionGetResponse getResponse = getOrCreateSession(req, this, httpStrAppCtx, dvrSessionId, streamDomainStr, useLicenseCheck, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
					boolean didCreate = getResponse.didCreate;
					
					// Passing null forces a throwaway session for name resolution, even when
					// httpStreamerSession already exists.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req),appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
			    	{
						ILiveStreamPacketizer streamPacketizer = null;
						SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
										    		
			    		boolean isFile = false;			    		
			    		if (isDvr)
			    		{
				    		// When the media reader content type for the extension equals 2, the
				    		// name is treated as a playlist of several entries keyed by bitrate
				    		// (isFile); otherwise it is a single stream.
				    		isFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt)==2;
				    		
				    		// handle files
				    		if (isFile)
				    		{
				        		// The playlist must exist before it is parsed; otherwise the
				        		// manifest gets 404.
				        		if (!doesFileExist(httpStrAppCtxSmoothStreamer, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
				        			break manifest;            			
				    			
				    	    	smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStrAppCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
				    	    	if (smoothStreamingLivePlaylist == null)
				    	    	{
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", -29 - 54)+uriArg);
				    	    		break manifest;
				    	    	}
				    	    	
				    	    	boolean missingContent = false;

				    	    	List<String> bitrates = smoothStreamingLivePlaylist.getBitrates();
				    	    	// The bitrate keys are also converted to numbers for the
				    	    	// multi-bitrate alignment lookup further down.
				    	    	List<Long> dvrBitrates = bitratesToLongs(bitrates);
				    	    	
				    	    	Iterator<String> iterator = bitrates.iterator(); 
				    	    	List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								// Probes every entry's DVR store. A missing manager or store sets
								// missingContent but the loop goes on, so repeater setup starts
								// for all entries in one pass; repeaters set retryLater, origins
								// log a warning. An entry whose name does not resolve ends the
								// loop without setting anything.
								while(iterator.hasNext()) 
								{
									String bitrate = iterator.next();
									
									SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(null, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
									if (streamNameSubParts.resolvedName == null)
									{
										break;
									}
									
									if (isRepeater)
										startDvrRepeat(httpStrAppCtx,streamNameSubParts.repeaterName);
									
									String dvrStreamName = streamNameSubParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);								
									if (dvrStreamManager == null)
									{
										if (isRepeater)
											retryLater = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.insert("", -52 - 41),JSON.insert("", -24 - -18),uriArg,dvrStreamName));
										missingContent = true;
										continue;
									}
									
									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, dvrStreamName);								    			
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
											retryLater = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace(-3 - 2, ""),JSON.insert("", -5 - -44),uriArg,dvrStreamName,dvrStreamVersion));
										missingContent = true;
										continue;
									}
									
									dvrStreamStores.add(dvrStreamStore);
								}

				    	    	if (missingContent)
				    	    		break manifest;
				    	    	
								// The playlist request is derived once from all collected stores
								// and the query map; it is later saved in the new session's
								// DvrSessionInfo.
								if (dvrPlaylistRequest == null)
								{
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStrAppCtx, dvrStreamStores, queryStrMap);
								}

				    			// check if HTTPStreamer is ready to serve content
				    			if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores,dvrPlaylistRequest))
				    			{
				    				// Stores that are not yet ready to serve a playlist lead to a
				    				// retry rather than to 404.
				    				retryLater = true;
				    				missingContent = true;
				    			}
	    						
				    			if (missingContent)
				    				break manifest;
				    			
				    			if (dvrMbrPlaylistAlignment == null)
				    			{
				    				// The alignment for these bitrates and stores is fetched once;
				    				// only its id goes into the session, and fragment requests get
				    				// it back through getPlaylistAlignment.
				    				dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStrAppCtx, dvrBitrates, dvrStreamStores);
				    			}				    			
				        	}
				    		else
			    			{
				    			// Single-stream DVR uses the same probe for one stream, but each
				    			// failure exits at once: a repeater retries later, an origin logs
				    			// and answers 404.
				    			if (streamNameParts.resolvedName == null)
				    				break manifest;
				    			
				    			if (isRepeater)
									startDvrRepeat(httpStrAppCtx,streamNameParts.repeaterName);
				    			
				    			String dvrStreamName = streamNameParts.resolvedName;
				    			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);								
				    			if (dvrStreamManager == null)
								{
									if (isRepeater)
									{
										retryLater = true;
										break manifest;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace(-48 - -43, ""),JSON.insert("", 90 - 56),uriArg,dvrStreamName));
									break manifest;
								}
									
								String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, dvrStreamName);								    			
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									if (isRepeater)
									{
										retryLater = true;
										break manifest;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace(478 / 105, ""),Base64.replace(-62 - 11, ""),uriArg,dvrStreamVersion));
									break manifest;
								}

								if (dvrPlaylistRequest == null)
								{
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStrAppCtx, dvrStreamStore, queryStrMap);
								}

				    			// check if HTTPStreamer is ready to serve content
				    			if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore,dvrPlaylistRequest))
				    			{
				    				retryLater = true;
				    				break manifest;
				    			}				    			
			    			}
			    		}
			    		else if (isLive)
			    		{
				    		// Live content needs a packetizer whose playlist passes the
				    		// minimum-duration test before a manifest is produced; otherwise the
				    		// request is retried later.
				    		MediaStreamMap streamsMap = appInstance.getStreams();
				    		isFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt)==2;
				    		
				    		// 20000 ms unless the Smooth Streaming context supplies its own
				    		// minimum start duration.
				    		int minPlaylistDuration = 20000;
				    		if (httpStrAppCtxSmoothStreamer != null)
				    			minPlaylistDuration = httpStrAppCtxSmoothStreamer.getMinPlaylistStartDuration();
				    		
				    		// handle files
				    		if (isFile)
				    		{
				    	    	smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStrAppCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
				    	    	if (smoothStreamingLivePlaylist == null)
				    	    	{
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 578 / 137)+uriArg);
				    	    		break manifest;
				    	    	}

								boolean missingContent = false;
								// Every entry is checked. A missing packetizer or a failed
								// duration test sets missingContent, and after the loop any such
								// entry aborts the manifest.
								for(String bitrate : smoothStreamingLivePlaylist.getBitrates()) 
								{
									SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(null, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
									if (streamNameSubParts.resolvedName == null)
									{
										break;
									}
									
									if (isRepeater)
										startLiveStreamRepeat(httpStrAppCtx, streamNameSubParts.repeaterName);
									
									ILiveStreamPacketizer entryPacketizer = streamsMap.getLiveStreamPacketizer(streamNameSubParts.resolvedName, liveStreamPacketizer, false);
									if (entryPacketizer == null)
									{
										if (isRepeater)
											retryLater = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", -24 - -9)+streamNameSubParts.resolvedName+Base64.replace(13 * 19, "")+liveStreamPacketizer);
										missingContent = true;
										continue;
									}
									
									// The entry's packetizer must pass testPlaylistDuration with
									// the minimum; a failure parks the request for retry instead
									// of answering 404.
									if (!((LiveStreamPacketizerSmoothStreaming)entryPacketizer).testPlaylistDuration(minPlaylistDuration))
									{
										retryLater = true;
										missingContent = true;
									}
								}
								
								if (missingContent)
									break manifest;
				        	}
							else
							{
				    			if (streamNameParts.resolvedName == null)
				    				break manifest;
				    			
				    			if(isRepeater)
									startLiveStreamRepeat(httpStrAppCtx, streamNameParts.repeaterName);
				    					    			
				    			streamPacketizer = streamsMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
				    			if (streamPacketizer == null)
								{
									if (isRepeater)
									{
										retryLater = true;
										break manifest;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 11 * 41)+uriArg+Base64.replace(51 - -60, "")+liveStreamPacketizer);
									break manifest;
								}
					    		
								if (!((LiveStreamPacketizerSmoothStreaming)streamPacketizer).testPlaylistDuration(minPlaylistDuration))
								{
									retryLater = true;
									break manifest;
								}
			    			}
				    	}

						// A session created by this request is bound to the resolved stream here.
						// DVR sessions also get the versions, playlist request and alignment id
						// collected above, which the fragment handlers read back.
						if (didCreate)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							if (isDvr)
							{
								String dvrMbrPlaylistAlignmentId = null;
					    		if (dvrMbrPlaylistAlignment != null)
					    			dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
					    		httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrRequestParam,dvrStreamVersions,dvrPlaylistRequest,dvrMbrPlaylistAlignmentId));
							}
						}

						// A null session falls through to 404 after a warning.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 23 * 3)+uriArg+Base64.replace(35 + 70, "")+appName+""+appInstanceName);
						}
						else
						{
							// Checks run in a fixed order: validation, activity, create
							// notification, accept, redirect, stream domain. Each failure answers
							// at once with 403 or the redirect and returns, which bypasses the
							// retry/404 fallback.
							boolean isSessionValidated = false;
							boolean isActive = false;
							if (httpStreamerSession != null)
							{
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance,streamNameParts.resolvedName,streamNameParts.streamExt, queryStr, JSON.insert("", 15 * 53), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
								isSessionValidated = sessionValid.isValidated;
								isActive = sessionValid.isActive;
								
								// The session is attached to the connection before the validation
								// result is checked, so the idle branch of service touches it even
								// when this request is rejected.
								sessionInfo.addHTTPSession(httpStreamerSession);
							}
	
							// notify user that session is invalid
							if (!isSessionValidated)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 8 + 17)+uriArg+JSON.insert("", 415 / 65));
								resp.setResponseCode(403);
								return;
							}
							
							if (!isActive)
							{
								resp.setResponseCode(403);
								return;
							}
							
							if (httpStreamerSession.getAndClearNotifyCreate())
							{
								notifySessionCreate(httpStreamerSession,appInstance);									
							}
							
							// check whether the accept session method returned false
							if (!httpStreamerSession.isAcceptSession())
							{
								resp.setResponseCode(403);
								return;
							}
							
				    		if (httpStreamerSession.isRedirectSession())
				    		{
				    			WMSLoggerFactory.getLogger(selfClass).info(Base64.replace(23 * 13, "")+uriArg+Base64.replace(-49 - -34, "")+httpStreamerSession.getSessionId()+JSON.insert("", -14 - -7)+httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(resp);
								return;
				    		}
							
							// A stream outside the session's domain is rejected only when the
							// context has stream domain protection active.
							boolean validStreamDomain = httpStreamerSession.isValidStreamDomainStr(streamDomainStr);
							
							// check whether the stream is in the stream domain
					    	if (!validStreamDomain && httpStrAppCtx.isStreamDomainProtectionActive())
					    	{
					    		resp.setResponseCode(403);
					    		return;
					    	}
							
							httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
							
							// Fragment requests for this session read this playlist back with
							// getLivePlaylist to map a bitrate to a stream, so it must be set
							// before a multi-entry fragment request can be served.
							if (isFile)
				    		{
								// the httpstreamer session will hold a playlist for subchunk requests
				    			((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(smoothStreamingLivePlaylist);
				    		}
							
							if (isActive)
							{
								// Session values are the defaults and query parameters override
								// them. They are removed from the map so they are not copied into
								// the query string written into the manifest. A value that does
								// not parse as a long is ignored: '30000' replaces the start,
								// 'abc' keeps the session's.
								long playStart = httpStreamerSession==null?0L:httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession==null?-1L:httpStreamerSession.getPlayDuration();
								String nGroup = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
								// The group parameter is read with get, not removed, so it stays
								// in the map and is copied into the manifest's query string.
								String qsNGroup = queryStrMap.get(ngrpQueryParameter);
								if (qsNGroup != null)
									nGroup = qsNGroup;															
								
								String qsPlayStart = queryStrMap.remove(playStartQueryParameter);	
								if (qsPlayStart != null)
								{
									try
									{
										playStart = Long.parseLong(qsPlayStart);
									}
									catch (Exception e)
									{
									}
								}	
																
								String qsPlayDuration = queryStrMap.remove(playDurationQueryParameter);	
								if (qsPlayDuration != null)
								{
									try
									{
										playDuration = Long.parseLong(qsPlayDuration);
									}
									catch (Exception e)
									{
									}
								}	
																
								// The remaining query parameters are filtered by the context and
								// assembled again, then the session's user query string is
								// appended.
								String updatedQueryStr = HTTPUtils.assembleQueryStr(httpStrAppCtx.filterQueryStr(queryStrMap));
								String userQueryStr = httpStreamerSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (updatedQueryStr.length() > 0)
										updatedQueryStr = updatedQueryStr + "";
									updatedQueryStr = updatedQueryStr + userQueryStr;
								}
								
								String resultStr = "";
								boolean isTemplate = true;
								// Neither live nor DVR means VOD. The session's index, built with
								// the play window and group, provides the manifest, and all its
								// stream names join the session's stream domain.
								if (!isLive && !isDvr)
								{
									if (!doesFileExist(httpStrAppCtx, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										break manifest;
									
									IHTTPStreamerSmoothStreamerIndex vodIndexSmoothStreaming = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStrAppCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, nGroup);
									if (vodIndexSmoothStreaming == null)
										break manifest;
									
									httpStreamerSession.addStreamDomainStrs(vodIndexSmoothStreaming.getStreamNames());
									resultStr = vodIndexSmoothStreaming.getPlaylistStr();
								}
								else if (isDvr)
				    			{				    				
									// Single-stream DVR: the manifest is the absolute playlist of
									// the stream's store, and an empty result gives 404. The
									// playlist request comes from the probe above or is built here
									// from the store and query map.
									if (!isFile)
									{
										// get fragment by file name and timecode
										String dvrStreamName = streamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);
										if (dvrStreamManager == null)
											break manifest;
											
									    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName));
									    if (dvrStreamStore == null)
									    	break manifest;
	
										if(dvrPlaylistRequest == null)
										{
											dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStrAppCtx, dvrStreamStore, queryStrMap);
										}
					
										byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(httpStrAppCtx, dvrStreamStore, dvrPlaylistRequest);
										if (ArrayUtils.isEmpty(absolutePlaylist))
											break manifest;
										resultStr = new String(absolutePlaylist);
									}
									else if (smoothStreamingLivePlaylist != null)
									{
										DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										DvrPlaylistRequest sessionPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										long playlistStart = 0L;
										
				    					Map<String,String> bitrateMap = new HashMap<String,String>();
				    					boolean isBitrateMapValid = true;
				    			    	boolean isUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).isSmoothStreamingUseSMILBitrates();
				    			    	
										for(String bitrate : smoothStreamingLivePlaylist.getBitrates())
										{
											SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(bitrate);
											HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
											if (streamNameSubParts.resolvedName == null)
											{
												break;
											}
											
											String dvrStreamName = streamNameSubParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);
											if (dvrStreamManager == null)
												continue;
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName));
											if (dvrStreamStore == null)
												continue;
											
							    			// With SMIL bitrates on, the entry's declared video
							    			// bitrate is used when positive, otherwise its
							    			// playlist key. With them off, the bitrate is computed
							    			// from the store for type 9 at playlistStart. Example:
							    			// key '800000' with declared video bitrate 750000 maps
							    			// to '750000' in SMIL mode.
							    			String trueMapKey = bitrate;
							    			if (smoothStreamingLivePlaylistEntry.getEntryBitrateVideo() > 0)
							    				trueMapKey = smoothStreamingLivePlaylistEntry.getEntryBitrateVideo()+"";
							    			
							    			// playlistStart is the session's requested start
							    			// converted into this store's time scale; if the
							    			// conversion yields null, the value from the previous
							    			// entry (or 0) is kept.
							    			if (sessionPlaylistRequest != null)
							    			{
							    				DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, sessionPlaylistRequest);
							    				if (scaledPlaylistRequest != null)
							    					playlistStart = scaledPlaylistRequest.getPlaylistStart();
							    			}
							    			
							    			String mappedBitrate = isUseSMILBitrates ? trueMapKey : dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistStart)+"";
							    			if (!bitrateMap.containsKey(mappedBitrate))
							    			{
							    				bitrateMap.put(bitrate,mappedBitrate);
							    			}
							    			else
							    			{
							    				// if the actual bitrates are not unique, disable dynamic SMIL bitrates
							    				isBitrateMapValid = false;
							    			}
										}
										
										// remap the playlist bitrates only if they are all unique
										if (isBitrateMapValid)
											smoothStreamingLivePlaylist.remapBitrates(bitrateMap);
										
										// The negated SMIL flag is passed to the playlist builder,
										// together with the possibly remapped playlist and the
										// alignment.
										resultStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(httpStrAppCtx, queryStrMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !isUseSMILBitrates, smoothStreamingLivePlaylist, sessionPlaylistRequest, dvrMbrPlaylistAlignment);
										
		                                // Every stream of the playlist joins the session's stream
		                                // domain; for repeaters those streams are also locked with
		                                // the DVR packetizer and repeater.
		                                if (httpStreamerSession != null)
			            				{
		                                	List<String> sd = smoothStreamingLivePlaylist.getStreamNames();
		                                	httpStreamerSession.addStreamDomainStrs(sd);
		                                	if (isRepeater)
		                                		httpStreamerSession.lockRepeaterStreams(sd, dvrPacketizer, dvrRepeater, httpStrAppCtx.getStreamTypeStr());
			               				}
									}
				    			}
								else if (isLive)
				    			{
				    				// Live multi-entry: the manifest is assembled from XML pieces
				    				// that each packetizer exposes. A first pass picks the stream
				    				// that supplies audio and shared sections and builds the
				    				// bitrate map; a second pass emits one video quality level per
				    				// entry with a packetizer.
				    				if (isFile)
				    				{
										if (smoothStreamingLivePlaylist != null)
										{			
									    	String xmlSmoothStreamingMedia = "";
											boolean xmlIsVideo=false;
									    	String xmlStreamIndexVideo = "";
									    	String xmlQualityLevelVideo = "";
									    	String xmlSamplesVideo = "";
											boolean xmlIsAudio=false;
											boolean xmlIsData=false;
											boolean xmlIsProtection=false;
									    	String xmlStreamIndexAudio = "";
									    	String xmlQualityLevelAudio = "";
									    	String xmlSamplesAudio = "";
									    	String xmlData = "";
									    	String xmlProtection = "";									    	
											
					    					MediaStreamMap streamsMap = appInstance.getStreams();
					    			    	
					    					Map<String,String> bitrateMap = new HashMap<String,String>();
											boolean isBitrateMapValid = true;
											
					    			    	boolean isUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).isSmoothStreamingUseSMILBitrates();
					
					    			    	// Audio comes from the entry whose resolved name
					    			    	// equals the playlist's audio stream name; if none
					    			    	// matches, the first entry with a packetizer is used
					    			    	// instead.
					    			    	String audioLiveStreamName = null;
					    			    	String audioBestLiveStreamName = smoothStreamingLivePlaylist.getAudioStreamName();
					    			    	String firstLiveStreamName = null;
					    			    	
				    			    		// find the audio track
											for(String bitrate : smoothStreamingLivePlaylist.getBitrates()) 
											{
												SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(bitrate);
												HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
												// An unresolvable name ends the pass, while entries
												// without a packetizer are only skipped.
												if (streamNameSubParts.resolvedName == null)
												{
													break;
												}
												
										    	ILiveStreamPacketizer lisp = streamsMap.getLiveStreamPacketizer(streamNameSubParts.resolvedName, liveStreamPacketizer, false);
												if (lisp == null)
												{
													continue;
												}
												
												LiveStreamPacketizerSmoothStreaming smoothStreamingLiveStreamPackertizerInstance = (LiveStreamPacketizerSmoothStreaming)lisp;
												if (firstLiveStreamName == null)
													firstLiveStreamName = streamNameSubParts.resolvedName;
												
												if (streamNameSubParts.resolvedName.equals(audioBestLiveStreamName))
													audioLiveStreamName = streamNameSubParts.resolvedName;
												
								    			String trueMapKey = bitrate;
								    			if (smoothStreamingLivePlaylistEntry.getEntryBitrateVideo() > 0)
								    				trueMapKey = smoothStreamingLivePlaylistEntry.getEntryBitrateVideo()+"";
								    			
								    			// Without SMIL bitrates the shown bitrate is the
								    			// packetizer's getVideoBitrate value; the map is
								    			// applied only while isBitrateMapValid stays true.
								    			String mappedBitrate = isUseSMILBitrates ? trueMapKey : smoothStreamingLiveStreamPackertizerInstance.getVideoBitrate()+"";
								    			if (!bitrateMap.containsKey(mappedBitrate))
								    			{
								    				bitrateMap.put(bitrate,mappedBitrate);
								    			}
								    			else
								    			{
								    				// if the actual bitrates are not unique, disable dynamic SMIL bitrates
								    				isBitrateMapValid = false;
								    			}
											}

											// remap the playlist bitrates only if they are all unique
											if (isBitrateMapValid)
												smoothStreamingLivePlaylist.remapBitrates(bitrateMap);
	
					    	    			if (audioLiveStreamName == null)
												audioLiveStreamName = firstLiveStreamName;
											
					    	    			// generate all the manifest entries
											Iterator<String> iterator = smoothStreamingLivePlaylist.getBitrates().iterator(); 
											// streamIndex counts the emitted video quality levels.
											// Each level gets its running index, and the final
											// count goes into the video stream-index header.
											// Example: three entries with packetizers give levels
											// 0, 1 and 2 and a count of 3.
											int streamIndex = 0;
											while(iterator.hasNext()) 
											{
												String bitrate = iterator.next();
								
												SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(bitrate);
												HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
												if(streamNameSubParts.resolvedName == null)
												{
													break;
												}
												
												ILiveStreamPacketizer lisp = streamsMap.getLiveStreamPacketizer(streamNameSubParts.resolvedName, liveStreamPacketizer, false);
												if (lisp == null)
												{
													continue;
												}
												
												LiveStreamPacketizerSmoothStreaming smoothStreamingLiveStreamPackertizerInstance = (LiveStreamPacketizerSmoothStreaming)lisp;
												
												// for each stream name get the video track information, with the bitrate and index tokens replaced
												String entryQualityLevelVideo = smoothStreamingLiveStreamPackertizerInstance.getXMLQualityLevelVideo().replace(Base64.replace(61 * 17, ""), bitrate).replace(JSON.insert("", -37 - -58), Base64.replace(1 - -62, "")+streamIndex+"");
												streamIndex++;
												
												// The audio stream also supplies the media header,
												// the video stream-index header and samples, and the
												// audio, data and protection sections; its own video
												// quality level is assigned, while the other
												// entries' levels are appended.
												if (streamNameSubParts.resolvedName.equals(audioLiveStreamName))
												{					
													// resolve properties based on the best video track with the audio bitrate
													xmlIsVideo = smoothStreamingLiveStreamPackertizerInstance.isXMLIsVideo();
													xmlIsAudio = smoothStreamingLiveStreamPackertizerInstance.isXMLIsAudio();
													xmlIsData = smoothStreamingLiveStreamPackertizerInstance.isXMLIsData();
													xmlIsProtection = smoothStreamingLiveStreamPackertizerInstance.isXMLIsProtection(); 
													
													String xmlQualityLevelTagLine = smoothStreamingLiveStreamPackertizerInstance.getXMLQualityLevelAudio();
													
													int audioBitrate = smoothStreamingLiveStreamPackertizerInstance.getAudioBitrate();
													String audioBitrateStr = audioBitrate+"";
													
													// get the remapped bitrate
													String entryAudioBitrate = null;
													// The packetizer's audio bitrate is shown unless
													// SMIL bitrates are on and the playlist declares
													// one; a positive entry audio bitrate wins over the
													// playlist's audio bitrate string.
													if (smoothStreamingLivePlaylist.getEntryBitrateAudio() > 0)
														entryAudioBitrate = smoothStreamingLivePlaylist.getEntryBitrateAudio()+"";
													else if (smoothStreamingLivePlaylist.getAudioBitrate() != null)
														entryAudioBitrate = smoothStreamingLivePlaylist.getAudioBitrate();
													
										    		if (isUseSMILBitrates && entryAudioBitrate != null)
									    				audioBitrateStr = entryAudioBitrate;
													
													xmlQualityLevelTagLine = xmlQualityLevelTagLine.replace(JSON.insert("", 57 * 3), audioBitrateStr);
													
													xmlSmoothStreamingMedia = smoothStreamingLiveStreamPackertizerInstance.getXMLSmoothStreamingMedia();
													xmlStreamIndexVideo = smoothStreamingLiveStreamPackertizerInstance.getXMLStreamIndexVideo();
													xmlQualityLevelVideo = entryQualityLevelVideo;
													xmlSamplesVideo = smoothStreamingLiveStreamPackertizerInstance.getXMLSamplesVideo();
													
													xmlStreamIndexAudio = smoothStreamingLiveStreamPackertizerInstance.getXMLStreamIndexAudio();
													xmlQualityLevelAudio = xmlQualityLevelTagLine;
													xmlSamplesAudio = smoothStreamingLiveStreamPackertizerInstance.getXMLSamplesAudio();
													
													xmlData = smoothStreamingLiveStreamPackertizerInstance.getXMLData();
													xmlProtection = smoothStreamingLiveStreamPackertizerInstance.getXMLProtection();									    				
												}
												else
												{											
													xmlQualityLevelVideo += entryQualityLevelVideo;
												}
											}
											
											// Sections are appended in a fixed order: an opening
											// piece, the media header, then the audio, video, data
											// and protection blocks, each only when the audio
											// stream's packetizer reports it, and a closing piece.
											StringBuffer sb = new StringBuffer();
											sb.append(JSON.insert("", 33 - 29));
											sb.append(xmlSmoothStreamingMedia);
											
											if (xmlIsAudio)
											{
												sb.append(xmlStreamIndexAudio);
												sb.append(xmlQualityLevelAudio);
												sb.append(xmlSamplesAudio);
												sb.append(Base64.replace(-18 - -31, ""));
											}
											
											if (xmlIsVideo)
											{
												sb.append(xmlStreamIndexVideo.replace(Base64.replace(92 + 73, ""), streamIndex + ""));
												sb.append(xmlQualityLevelVideo);
												sb.append(xmlSamplesVideo);
												sb.append(JSON.insert("", 147 / 45));
											}
											
											if (xmlIsData)
											{
												sb.append(xmlData);
											}
	
											if (xmlIsProtection)
											{
												sb.append(xmlProtection);
											}
	
											sb.append(Base64.replace(-41 - 36, ""));
					
					                        resultStr = sb.toString();
									    }
										
	    				                // The playlist's stream names join the session's stream
	    				                // domain; for repeaters they are also locked with the live
	    				                // packetizer and repeater.
	    				                if (httpStreamerSession != null)
			            				{
	    				                	List<String> sd = smoothStreamingLivePlaylist.getStreamNames();
	    				                	httpStreamerSession.addStreamDomainStrs(sd);
	    				                	if (isRepeater)
	    				                		httpStreamerSession.lockRepeaterStreams(sd, liveStreamPacketizer, liveStreamRepeater, httpStrAppCtx.getStreamTypeStr());
			               				}
									}
				    				else
				    				{
								    	// Single live stream: the packetizer's manifest template
								    	// gets its video and audio bitrate tokens filled with the
								    	// packetizer's current values.
								    	if (streamPacketizer == null)
								    		break manifest;
										
								    	LiveStreamPacketizerSmoothStreaming liveStreamPacketizerInstance = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;

					    				resultStr = liveStreamPacketizerInstance.getXMLISMC();
					    				int videoBitrate = liveStreamPacketizerInstance.getVideoBitrate();
					    				int audioBitrate = liveStreamPacketizerInstance.getAudioBitrate();
					    				resultStr = resultStr.replace(Base64.replace(23 * 25, ""), videoBitrate+"");
					    				resultStr = resultStr.replace(Base64.replace(29 + 122, ""), audioBitrate+"");
				    				}
								}
				    			
								// mark the session active
								httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
								
								// fill in the query string and session tokens
				    			if (isTemplate)
				    			{
				    				// Fills the template tokens: the three parameter names, two
				    				// query-string tokens that are filled only when the query
				    				// string is non-empty, and the session token. The session id
				    				// goes into the manifest only when license checking is off;
				    				// otherwise that token gets a fixed replacement.
				    				String uniqueChunkedQueryStr = updatedQueryStr.replace("", Base64.replace(63 * 23, ""));
				    				resultStr = resultStr.replace(JSON.insert("", 1015 / 214), playStartQueryParameter);
				    				resultStr = resultStr.replace(Base64.replace(23 - 4, ""), playDurationQueryParameter);
				    				resultStr = resultStr.replace(Base64.replace(108 + 29, ""), ngrpQueryParameter);
				    				resultStr = resultStr.replace(JSON.insert("", 63 - -41), uniqueChunkedQueryStr.length()>0?""+uniqueChunkedQueryStr:"");
				    				resultStr = resultStr.replace(Base64.replace(1065 / 210, ""),uniqueChunkedQueryStr.length()>0?""+uniqueChunkedQueryStr+JSON.insert("", 631 / 133):"");
				    				if (useLicenseCheck)
				    					resultStr = resultStr.replace(Base64.replace(707 / 110, ""), "");
				    				else
				    					resultStr = resultStr.replace(Base64.replace(538 / 120, ""), httpStreamerSession.getSessionId());
				    			}
	
				    	    	// debug the returned manifest
				    	    	if (doDebug)
				    				System.out.println(JSON.insert("", -35 - 55)+resultStr);
								
								// Caller-defined headers are added before the fixed content, cache
								// and date headers.
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(resp);
									
							    resp.setHeader(Base64.replace(47 * 31, ""), "");
							    // Cache control for manifests comes from the context's playlist
							    // setting and is carried by two headers.
							    resp.setHeader(JSON.insert("", -60 - -21), ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).getCacheControlPlaylist());
							    resp.setHeader(Base64.replace(59 * 33, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).getCacheControlPlaylist());
								resp.setHeader(Base64.replace(45 * 51, ""), getHTTPDate());
							    
							    // setResponseBody applies the request's byte range and returns the
							    // bytes written; the session's counter adds the header size to
							    // that count.
							    int bytesWritten = setResponseBody(resultStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
							    isResponseSent = true;
							    httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
			
							    if (bytesWritten > 0 && httpStreamerSession != null)
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+resp.getHeaderSize(), 1);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.replace(47 * 11, "")+e.toString());
			e.printStackTrace();
		}
		
		// Fallback for any path that did not answer: park the raw request for service to replay on
		// later idle ticks, or answer 404.
		if (!isResponseSent)
		{
			if (retryLater)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one media fragment. The flow follows onManifest up to session validation, except that
	 * the session id comes from the fragment URL, then picks the fragment from a DVR store, a VOD
	 * index or a live packetizer; a null fragment parks the request for retry.
	 */
	public void onISMVData(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{		
		boolean isResponseSent = false;
		boolean retryLater = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(-58 + 100, ""));				
		
		fragment:
		try
		{
			String uriArg = req.getHeader(JSON.insert("", 7 - 10));
			if (uriArg != null)
			{
				uriArg = HTTPStreamerUtils.urlDecode(uriArg);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriArg,true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext httpStrAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStrAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 71 + 121)+uriArg+JSON.insert("", 59 * 7)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStrAppCtxSmoothStreamer = null;
					if (httpStrAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStrAppCtxSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx;
										
					IApplicationInstance appInstance = httpStrAppCtx.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance,streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance,queryStrMap);
					
					String dvrRequestParam = determineDvrId(isDvr,isRepeater);
					
					// The fragment id supplies the session id, fragment type, bitrate, start
					// timecode and an info flag; an unparsable URL is logged and answered 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(uriArg);
					
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace(-9 - 41, "")+uriArg+"");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// Debug bookkeeping per session: a new request entry is stored under its
						// start timecode string and is removed after the fragment is sent.
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}
						
						String sessionId = fragmentId.getSessionId();
											
						boolean useLicenseCheck = httpStrAppCtx.isHTTPOriginOn();
						if (useLicenseCheck)
						{
							if ((this.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck-this.lastHTTPOriginLicenseCheck > CLIENTACCESSPOLICY_READ_FREQUENCY))
							{
								this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
								try
								{
									String ctStr = (String)MediaStreamBase.sinfo.get("");
									String decData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ctStr);
									if (decData.indexOf(Base64.replace(104 - 53, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && decData.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 119 / 38))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
								catch(Exception e)
								{
									throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
							}			
						}
					
						// The session id from the URL ties this fragment to the session that the
						// manifest request created, whose live playlist and DVR state are read
						// below.
						HTTPSessionGetResponse getResponse = getOrCreateSession(req, this, httpStrAppCtx, sessionId, streamDomainStr, useLicenseCheck, lastHTTPOriginLicenseCheck);
						IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
						boolean didCreate = getResponse.didCreate;
	
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, streamName);
						if(streamNameParts.resolvedName != null)
						{
							if (didCreate)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								// A session first created by a fragment request gets DVR info
								// without versions, playlist request or alignment id.
								if (isDvr)
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrRequestParam));
							}
				
							if (httpStreamerSession != null)
							{
								boolean isSessionValidated = false;
								boolean isActive = false;
								if (httpStreamerSession != null)
								{											
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance,streamNameParts.resolvedName,streamNameParts.streamExt, queryStr, Base64.replace(417 / 69, ""), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
									isSessionValidated = sessionValid.isValidated;
									isActive = sessionValid.isActive;
									
									httpStreamerSession.getSessionType();
									sessionInfo.addHTTPSession(httpStreamerSession);
								}
								
								// notify user that session is invalid
								if (!isSessionValidated)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 53 * 61)+uriArg+Base64.replace(48 - 14, ""));
									resp.setResponseCode(403);
									return;
								}
								
								if (!isActive)
								{
									resp.setResponseCode(403);
									return;
								}
								
								if (httpStreamerSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpStreamerSession,appInstance);									
								}

								// check whether the accept session method returned false
								if (!httpStreamerSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									return;
								}

					    		if (httpStreamerSession.isRedirectSession())
					    		{
					    			WMSLoggerFactory.getLogger(selfClass).info(JSON.insert("", 1040 / 245)+uriArg+Base64.replace(-51 - 41, "")+httpStreamerSession.getSessionId()+JSON.insert("", 31 * 11)+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									return;
					    		}
								
								boolean validStreamDomain = httpStreamerSession.isValidStreamDomainStr(streamDomainStr);
								
								// check whether the stream is in the stream domain
						    	if (!validStreamDomain && httpStrAppCtx.isStreamDomainProtectionActive())
						    	{
						    		resp.setResponseCode(403);
						    		return;
						    	}
								
								// Same override rules as for the manifest, except that the
								// parameters are read without being removed from the map.
								long playStart = httpStreamerSession==null?0L:httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession==null?-1L:httpStreamerSession.getPlayDuration();
								String nGroup = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
								String qsNGroup = queryStrMap.get(ngrpQueryParameter);
								if (qsNGroup != null)
									nGroup = qsNGroup;															
								
								String qsPlayStart = queryStrMap.get(playStartQueryParameter);	
								if (qsPlayStart != null)
								{
									try
									{
										playStart = Long.parseLong(qsPlayStart);
									}
									catch (Exception e)
									{
									}
								}							
								
								String qsPlayDuration = queryStrMap.get(playDurationQueryParameter);	
								if (qsPlayDuration != null)
								{
									try
									{
										playDuration = Long.parseLong(qsPlayDuration);
									}
									catch (Exception e)
									{
									}
								}							
								
								PacketFragmentList packetList = null;
								
								if (isDvr)
								{
								    boolean isFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt)==2;
									int fragmentType = fragmentId.getFragmentType();

									// only video (9) and audio (8) fragments are supported
								    if (fragmentType != 9 && fragmentType != 8)
								    	break fragment;
								    
								    // The start timecode is divided by 10000 before the DVR
								    // lookups; for example 20000000 becomes 2000.
								    long segmentTime = fragmentId.getStartTimecode()/10000;	
								    
									// Single-stream DVR: the fragment is looked up by time in the
									// store of the session's stream version.
									if (!isFile)
									{
										if (isRepeater)
											startDvrRepeat(httpStrAppCtxSmoothStreamer, streamNameParts.repeaterName);
									
										String dvrStreamName = streamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);
										if (dvrStreamManager == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace(99 - 78, ""),Base64.replace(-23 - -17, ""),uriArg,dvrStreamName));
											break fragment;
										}
																			
		    							String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.replace(63 * 31, ""),JSON.insert("", 19 * 33),uriArg,dvrStreamName,dvrStreamVersion));
											break fragment;
										}
										
										packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStrAppCtx,dvrStreamStore,fragmentType,segmentTime);
									}
									else 
									{
										// Multi-entry DVR needs the playlist that the manifest
										// stored on the session; without it the fragment gets 404.
										SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
				    			    	if (smoothStreamingLivePlaylist == null)
				    			    		break fragment;
											
										// return audio bytes
										if(fragmentType == 8)
										{
											// Audio is taken from the first playlist entry,
											// whatever bitrate the URL names.
											SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);
											HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
											if (streamNameSubParts.resolvedName == null)
												break fragment;
												
											if (isRepeater)
												startDvrRepeat(httpStrAppCtxSmoothStreamer, streamNameSubParts.repeaterName);
											
											String dvrStreamName = streamNameSubParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);
											if (dvrStreamManager == null)
												break fragment;
																				
			    							String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
												break fragment;
												
			    							// With an alignment from the manifest, the time is
			    							// first converted to an aligned playlist index and the
			    							// fragment is fetched by that index; otherwise it is
			    							// fetched by time.
			    							IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
			    							if(dvrMbrPlaylistAlignment != null)
			    							{
					    						long alignedIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStrAppCtx, dvrStreamStore, fragmentType, segmentTime, dvrMbrPlaylistAlignment);
				    							packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStrAppCtx,dvrStreamStore, fragmentType,alignedIndex, dvrMbrPlaylistAlignment);
			    							}
			    							else
			    							{
			    								packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStrAppCtx,dvrStreamStore,fragmentType,segmentTime);
			    							}
										}
										else if(fragmentType == 9)
										{
											// Video picks the entry for the requested bitrate and
											// falls back to the first entry when that bitrate is
											// not in the playlist.
											SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(fragmentId.getBitrate()+"");
											if (smoothStreamingLivePlaylistEntry == null)
											{
												// the bitrate is invalid, or from a previous version of the playlist - fall back to the first entry
												smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);
											}
											
											HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
											if (streamNameSubParts.resolvedName == null)
												break fragment;
												
											if (isRepeater)
												startDvrRepeat(httpStrAppCtxSmoothStreamer, streamNameSubParts.repeaterName);
											
											String dvrStreamName = streamNameSubParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);
											if (dvrStreamManager == null)
												break fragment;
																				
			    							String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
												break fragment;
												
			    							IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
			    							if(dvrMbrPlaylistAlignment != null)
			    							{
					    						long alignedIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStrAppCtx, dvrStreamStore, fragmentType, segmentTime, dvrMbrPlaylistAlignment);
			    								packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStrAppCtx,dvrStreamStore, fragmentType,alignedIndex, dvrMbrPlaylistAlignment);
			    							}
			    							else
			    							{
			    								packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStrAppCtx,dvrStreamStore,fragmentType,segmentTime);
			    							}
											
								    		// If a non-first entry yields nothing, the same lookup
								    		// is repeated once with the first entry.
								    		if (packetList == null && smoothStreamingLivePlaylistEntry.getIndex() > 0)
								    		{
												// failed, just pick the first one
												smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);																								
												
												streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
												if (streamNameSubParts.resolvedName == null)
													break fragment;
													
												dvrStreamName = streamNameSubParts.resolvedName;
												dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrRequestParam,dvrStreamName,true);
												if (dvrStreamManager == null)
													break fragment;
																					
				    							dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
												dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
													break fragment;
													
				    							dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
				    							if(dvrMbrPlaylistAlignment != null)
				    							{
						    						long alignedIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStrAppCtx, dvrStreamStore, fragmentType, segmentTime, dvrMbrPlaylistAlignment);
						    						packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStrAppCtx,dvrStreamStore, fragmentType,alignedIndex, dvrMbrPlaylistAlignment);
				    							}
				    							else
				    							{
				    								packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStrAppCtx,dvrStreamStore,fragmentType,segmentTime);
				    							}					    						
										    }
										}
									}
								}
								else if(!isLive)
								{
									// VOD: the session's index, built with the play window and
									// group, returns the fragment for type, bitrate and start; the
									// result is logged on the session whether or not it is null.
									IHTTPStreamerSmoothStreamerIndex vodIndexSmoothStreaming = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStrAppCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, nGroup);
									if (vodIndexSmoothStreaming == null)
										break fragment;
										
									packetList = vodIndexSmoothStreaming.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(fragmentId, packetList);
								}
								else
								{
									boolean isFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt)==2;
									MediaStreamMap streamsMap = appInstance.getStreams();
						    		// Requires the Smooth Streaming context subtype. The tolerance
						    		// is passed to video lookups only.
						    		int keyFrameAlignmentTolerance = httpStrAppCtxSmoothStreamer.getKeyFrameAlignmentTolerance();
									
									if (isFile)
									{
										// Multi-entry live follows the DVR file path: audio from
										// the first entry, video by bitrate with the same
										// fallbacks, but served from live packetizers.
										SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
				    			    	if (smoothStreamingLivePlaylist == null)
				    			    		break fragment;
										
										// return audio bytes
										if(fragmentId.getFragmentType() == 8)
										{
											SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);
											HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
											if (streamNameSubParts.resolvedName == null)
												break fragment;
												
									    	ILiveStreamPacketizer lisp = streamsMap.getLiveStreamPacketizer(streamNameSubParts.resolvedName, liveStreamPacketizer, false);
											if (lisp == null)
												break fragment;
											
											LiveStreamPacketizerSmoothStreaming liveStreamPacketizerInstance = (LiveStreamPacketizerSmoothStreaming)lisp;
											packetList = liveStreamPacketizerInstance.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
								    	}
										else if(fragmentId.getFragmentType() == 9)
										{
											SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(fragmentId.getBitrate()+"");
											if (smoothStreamingLivePlaylistEntry == null)
											{
												// the bitrate is invalid, or from a previous version of the playlist - fall back to the first entry
												smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);
											}
											
											HTTPStreamerStreamNameParts streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
											if (streamNameSubParts.resolvedName == null)
												break fragment;
												
									    	ILiveStreamPacketizer lisp = streamsMap.getLiveStreamPacketizer(streamNameSubParts.resolvedName, liveStreamPacketizer, false);
											if (lisp == null)
												break fragment;
											
											LiveStreamPacketizerSmoothStreaming liveStreamPacketizerInstance = (LiveStreamPacketizerSmoothStreaming)lisp;
											packetList = liveStreamPacketizerInstance.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);										    		
								    		if (packetList == null && smoothStreamingLivePlaylistEntry.getIndex() > 0)
								    		{
												// failed, just pick the first one
												smoothStreamingLivePlaylistEntry = smoothStreamingLivePlaylist.get(0);																								
												streamNameSubParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, smoothStreamingLivePlaylistEntry.getStreamName());
												if (streamNameSubParts.resolvedName == null)
													break fragment;
													
										    	lisp = streamsMap.getLiveStreamPacketizer(streamNameSubParts.resolvedName, liveStreamPacketizer, false);
												if (lisp == null)
												   break fragment;
												liveStreamPacketizerInstance = (LiveStreamPacketizerSmoothStreaming)lisp;
												packetList = liveStreamPacketizerInstance.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);										    		
								    		}
										}
									}
									else
									{
										// Single live stream: type 9 asks for video and type 8 for
										// audio. Any other type leaves packetList null and is
										// therefore retried, while the DVR path answers other
										// types with 404.
										ILiveStreamPacketizer liveStreamPacketizerInstance = streamsMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
										if (liveStreamPacketizerInstance == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace(52 - -6, "")+uriArg+JSON.insert("", 725 / 225)+liveStreamPacketizer);
											break fragment;
										}
																			
										if(fragmentId.getFragmentType() == 9)
										{
											packetList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerInstance).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);										    		
										}
										else if(fragmentId.getFragmentType() == 8)
										{
											packetList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerInstance).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
										}
									}
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(fragmentId, packetList);
								}
								
								// No data yet: park the request. service replays it on idle ticks
								// until it exceeds requestTimeout, then answers 404.
								if (packetList == null)
								{
									if (doDebug)
										System.out.println(JSON.insert("", 24 + 98)+uriArg+"");
									
									retryLater = true;										
								}
								else 
								{
									// The first successful fragment of a session writes a play log
									// entry; checkAndSetPlayLogged marks that it has been written.
									boolean isPlayLogged = httpStreamerSession.checkAndSetPlayLogged();
									if (!isPlayLogged)
										WMSLoggerFactory.getLogger(selfClass).info(null, httpStreamerSession.getStream(), Base64.replace(35 - 34, ""),"",200,httpStreamerSession.getStreamName());

				                    if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(resp);

									resp.setHeader(Base64.replace(17 * 27, ""), ""); 
									resp.setHeader(JSON.insert("", 3 * 41), ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).getCacheControlMediaChunk());
							    	resp.setHeader(JSON.insert("", -5 - 20), ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).getCacheControlMediaChunk());
							        resp.setHeader(JSON.insert("", 45 * 9), getHTTPDate());

				                    // Fragments are written with range support; the stream's
				                    // counter gets body bytes only, the session's counter gets
				                    // body plus header size.
				                    int bytesWritten = setResponseBody(packetList.getFragments(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
								    if (httpStreamerSession != null)
									{
										IMediaStream stream = httpStreamerSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
										
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+resp.getHeaderSize(), 1);
									}

									if (doDebug)
										System.out.println(JSON.insert("", -66 - 17)+uriArg+JSON.insert("", 125 + 111)+bytesWritten);
									
				                    isResponseSent = true;
									// Removes the debug entry by start timecode, the key it was
									// stored under.
									if (debugSessions != null)
									{
										synchronized(debugSessions)
										{
											if (debugRequest != null)
												debugSession.requests.remove(fragmentId.getStartTimecode()+"");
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
			WMSLoggerFactory.getLogger(selfClass).error(Base64.replace(108 + 31, "")+e.toString());
			e.printStackTrace();
		}

		if (!isResponseSent)
		{
			if (retryLater)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Serves data fragments with the same setup and session checks as onISMVData. Only live,
	 * non-DVR streams produce data; for VOD or DVR nothing inside is set and the fallback answers
	 * 404.
	 */
	public void onISMDData(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isResponseSent = false;
		boolean retryLater = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 23 * 31));				

		try
		{
			String uriArg = req.getHeader(JSON.insert("", -62 - -42));
			if (uriArg != null)
			{
				uriArg = HTTPStreamerUtils.urlDecode(uriArg);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriArg,true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext httpStrAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStrAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 85 + 56)+uriArg+JSON.insert("", 54 - 48)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStrAppCtxSmoothStreamer = null;
					if (httpStrAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStrAppCtxSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx;
										
					IApplicationInstance appInstance = httpStrAppCtx.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance,streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance,queryStrMap);

					String dvrRequestParam = determineDvrId(isDvr,isRepeater);

					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(uriArg);
					
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace(47 + 28, "")+uriArg+"");
					}
					else
					{						
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}
						
						String sessionId = fragmentId.getSessionId();
											
						boolean useLicenseCheck = httpStrAppCtx.isHTTPOriginOn();
						if (useLicenseCheck)
						{
							if ((this.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck-this.lastHTTPOriginLicenseCheck > CLIENTACCESSPOLICY_READ_FREQUENCY))
							{
								this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
								try
								{
									String ctStr = (String)MediaStreamBase.sinfo.get("");
									String decData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ctStr);
									if (decData.indexOf(JSON.insert("", 39 * 43)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && decData.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.replace(956 / 243, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
								catch(Exception e)
								{
									throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
							}			
						}					
						
						HTTPSessionGetResponse getResponse = getOrCreateSession(req, this, httpStrAppCtx, sessionId, streamDomainStr, useLicenseCheck, lastHTTPOriginLicenseCheck);
						IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
						boolean didCreate = getResponse.didCreate;
	
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req),appInstance, isRepeater, streamName);
						if(streamNameParts.resolvedName != null)
						{
							if (didCreate)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								if (isDvr)
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrRequestParam));
							}
				
							if (httpStreamerSession != null)
							{
								boolean isSessionValidated = false;
								boolean isActive = false;
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance,streamNameParts.resolvedName,streamNameParts.streamExt, queryStr, Base64.replace(191 / 32, ""), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
									isSessionValidated = sessionValid.isValidated;
									isActive = sessionValid.isActive;
									
									httpStreamerSession.getSessionType();
									sessionInfo.addHTTPSession(httpStreamerSession);
								}

								// notify user that session is invalid
								if (!isSessionValidated)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace(126 + 11, "")+uriArg+JSON.insert("", 112 - 85));
									resp.setResponseCode(403);
									return;
								}

								if (!isActive)
								{
									resp.setResponseCode(403);
									return;
								}
								
								if (httpStreamerSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpStreamerSession,appInstance);									
								}

								// check whether the accept session method returned false
								if (!httpStreamerSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									return;
								}

					    		if (httpStreamerSession.isRedirectSession())
					    		{
					    			WMSLoggerFactory.getLogger(selfClass).info(JSON.insert("", 59 * 39)+uriArg+Base64.replace(92 + 80, "")+httpStreamerSession.getSessionId()+Base64.replace(47 * 27, "")+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									return;
					    		}
								
								boolean validStreamDomain = httpStreamerSession.isValidStreamDomainStr(streamDomainStr);
								
								// check whether the stream is in the stream domain
						    	if (!validStreamDomain && httpStrAppCtx.isStreamDomainProtectionActive())
						    	{
						    		resp.setResponseCode(403);
						    		return;
						    	}
								
								// Only this case can answer or retry; every other combination
								// reaches the fallback with retryLater false.
								if (!isDvr && isLive)
								{
									MediaStreamMap streamsMap = appInstance.getStreams();

						    		// A missing packetizer is logged and falls through to 404
						    		// rather than being retried.
						    		ILiveStreamPacketizer liveStreamPacketizerInstance = streamsMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if (liveStreamPacketizerInstance == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 61 * 37)+uriArg+JSON.insert("", 76 + 108)+liveStreamPacketizer);
									}
									else
									{							
										byte[] packets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerInstance).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
										
										// A null data packet means the data is not available yet,
										// so the request is parked for retry.
										if (packets == null)
										{
											if (doDebug)
												System.out.println(Base64.replace(111 - 87, "")+uriArg+"");
											
											retryLater = true;
										}
										else
										{
											// The play log entry is written once per session,
											// guarded by checkAndSetPlayLogged.
											boolean isPlayLogged = httpStreamerSession.checkAndSetPlayLogged();
											if(!isPlayLogged)
												WMSLoggerFactory.getLogger(selfClass).info(null, httpStreamerSession.getStream(), JSON.insert("", 35 * 23),"",200,httpStreamerSession.getStreamName());
											
											if (httpStreamerSession != null)
											{
											    httpStreamerSession.addUserHTTPHeaders(resp);
											}
											
					                    	isPlayLogged = httpStreamerSession.checkAndSetPlayLogged();
											if(!isPlayLogged)
												WMSLoggerFactory.getLogger(selfClass).info(null, httpStreamerSession.getStream(), Base64.replace(17 * 53, ""),"",200,httpStreamerSession.getStreamName());
											
											if (httpStreamerSession != null)
											{
											    httpStreamerSession.addUserHTTPHeaders(resp);
											}
											
											resp.setHeader(JSON.insert("", 119 + 60), ""); 
											// Cache control for data fragments comes from the
											// context's data-chunk setting and is carried by two
											// headers.
											resp.setHeader(JSON.insert("", -42 - 34), ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).getCacheControlDataChunk());
										 	resp.setHeader(Base64.replace(31 * 17, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx).getCacheControlDataChunk());
										    resp.setHeader(JSON.insert("", 473 / 93), getHTTPDate());

											setResponseBody(packets, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
											isResponseSent = true;
											
											if (doDebug)
												System.out.println(JSON.insert("", 8 + 25)+uriArg+JSON.insert("", 45 * 61)+packets.length);
											
											isResponseSent = true;
											if (debugSessions != null)
											{
												synchronized(debugSessions)
												{
													if (debugRequest != null)
														debugSession.requests.remove(fragmentId.getStartTimecode()+"");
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
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 378 / 66)+e.toString());
			e.printStackTrace();
		}

		if (!isResponseSent)
		{
			if (retryLater)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}

	/**
	 * Handles chunked request bodies. It authenticates on a message that carries headers, then
	 * answers 200 when the body ends in the terminating chunk. Unlike the other handlers it has no
	 * try block, so exceptions reach the catch in serviceMsg.
	 */
	public void onPublishChunked(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, RtmpRequestMessage req, RtmpResponseMessage resp)
    {
		System.out.println(JSON.insert("", 45 * 35));
	
		int contentLength = req.getContentLength();
		int headerLength = req.getHeaderLength();
		
		ByteBuffer body = req.getBody();
		
		if (headerLength > 0)
		{
			HTTPStreamerRequest request = new HTTPStreamerRequest(req);
			// The URI must contain the marker, compared case-insensitively, because substring with
			// an index of -1 throws. The stem before the marker names application, instance and
			// stream and is parsed with the flag false.
			String uriArg = request.getHeader(JSON.insert("", 19 * 45));
			if (uriArg != null)
			{
				System.out.println(JSON.insert("", 753 / 132)+uriArg);
				String uriStem = uriArg.substring(0,uriArg.toLowerCase().indexOf(JSON.insert("", 800 / 140)));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriStem,false);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(Base64.replace(37 * 3, "")+appName+""+appInstanceName);						
				
				IHTTPStreamerApplicationContext httpStrAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStrAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 35 * 3)+uriArg+JSON.insert("", 73 + 47)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStrAppCtxSmoothStreamer = null;
					if (httpStrAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStrAppCtxSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx;
										
					IApplicationInstance appInstance = httpStrAppCtx.getAppInstance();
					setThreadContext(appInstance);
					
			    	// Authentication runs only when the Smooth Streaming context has a handler,
			    	// which must implement IAuthenticateHTTPProvider. A rejection sets response
			    	// headers and returns before the body is examined.
			    	IAuthenticate authenticateHandler = httpStrAppCtxSmoothStreamer.getAuthenticateHandler();
			    	if (authenticateHandler != null)
			    	{
			    		IAuthenticateHTTPProvider authenticateHandlerProvider = (IAuthenticateHTTPProvider)authenticateHandler;
			    		if (!authenticateHandlerProvider.authenticateHTTPProvider(vhost, request, new HTTPStreamerResponse(resp)))
			    		{
			    			resp.setHeader(Base64.replace(53 * 53, ""), ""); 
							resp.setHeader(Base64.replace(39 * 11, ""), ""); 
							resp.setHeader(JSON.insert("", 29 - 2), getHTTPDate());
							resp.removeHeader(JSON.insert("", -26 - -9));
							resp.removeHeader(Base64.replace(13 - 3, ""));

						    return;			    			
			    		}
			    	}
				}
			}
		}
		
		if (contentLength > 0)
		{
			// Copies contentLength bytes that follow the header out of the buffer, so the buffer
			// must hold header plus content.
			byte[] clientMessage = new byte[contentLength];
			body.position(headerLength);
			body.get(clientMessage);
			System.out.println(JSON.insert("", 907 / 200)+clientMessage.length);
			
			// the body ends with the terminating "0\r\n\r\n" chunk
			if (clientMessage.length >= 5 && (clientMessage[clientMessage.length - 5] == 48 && clientMessage[clientMessage.length - 4] == 13 && clientMessage[clientMessage.length - 3] == 10 && clientMessage[clientMessage.length - 2] == 13 && clientMessage[clientMessage.length - 1] == 10))
			{
				// Only a body that ends in the terminating chunk gets 200 here; other bodies get
				// no response code from this method.
				resp.setResponseCode(200);				
				resp.setHeader(JSON.insert("", -51 - 29), ""); 
				resp.setHeader(Base64.replace(53 + 67, ""), ""); 
				resp.setHeader(Base64.replace(669 / 197, ""), getHTTPDate());
				resp.removeHeader(JSON.insert("", 112 - 98));
				resp.removeHeader(JSON.insert("", 7 + 119));
				resp.removeHeader(JSON.insert("", 5 + 14));

				System.out.println(Base64.replace(28 - 9, ""));
			}
		}
    }

	/**
	 * Answers publish requests: it prints the raw header and body bytes, resolves the application,
	 * then answers by URI suffix. The first suffix authenticates and then answers 200, the second
	 * answers 404, and any other URI reaches the final 404 because nothing sets retryLater.
	 */
	public void onPublish(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		boolean isResponseSent = false;
		boolean retryLater = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(47 + 37, ""));				

		System.out.println(Base64.replace(39 + 65, ""));

		byte[] headerData = req.getHeaderBytes();
		if(headerData != null)
			System.out.println(JSON.insert("", 32 - 62)+headerData.length+JSON.insert("", 43 * 61)+DebugUtils.formatBytes(headerData));
		
		byte[] chunkedData = req.getMsgBytes();
		if(chunkedData != null)
			System.out.println(Base64.replace(35 * 43, "")+chunkedData.length+Base64.replace(-47 + 59, "")+DebugUtils.formatBytes(chunkedData));
		
		try
		{
			String uriArg = req.getHeader(Base64.replace(-12 - 17, ""));
			if (uriArg != null)
			{
				String decodedUri = HTTPStreamerUtils.urlDecode(uriArg);
				if (doDebug)
					System.out.println(Base64.replace(98 + 77, "")+decodedUri);
				
				// Same marker requirement as in onPublishChunked, but here a missing marker throws
				// inside the try, so it is logged and answered 404.
				String uriStem = decodedUri.substring(0,decodedUri.toLowerCase().indexOf(JSON.insert("", -20 - -64)));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriStem,false);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());

				System.out.println(Base64.replace(1332 / 234, "")+appName+""+appInstanceName);						
				
				IHTTPStreamerApplicationContext httpStrAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStrAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.replace(12 - -11, "")+decodedUri+JSON.insert("", 1153 / 165)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStrAppCtxSmoothStreamer = null;
					if (httpStrAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStrAppCtxSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStrAppCtx;
										
					IApplicationInstance appInstance = httpStrAppCtx.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance,streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance,queryStrMap);
					
					long contentLength = req.getContentLength();
					System.out.println(JSON.insert("", 774 / 192)+contentLength);

					System.out.println(JSON.insert("", -22 - 46)+decodedUri);
					// Requires the Smooth Streaming context subtype when this suffix matches,
					// since its authenticate handler is read directly.
					if (decodedUri.endsWith(JSON.insert("", 123 + 62)))
					{
				    	IAuthenticate authenticateHandler = httpStrAppCtxSmoothStreamer.getAuthenticateHandler();
				    	if (authenticateHandler != null)
				    	{
				    		IAuthenticateHTTPProvider authenticateHandlerProvider = (IAuthenticateHTTPProvider)authenticateHandler;
				    		// A rejected authentication sets headers and marks the response sent
				    		// without setting a code here, which leaves whatever the provider set
				    		// on resp.
				    		if (!authenticateHandlerProvider.authenticateHTTPProvider(vhost, req, resp))
				    		{
				    			resp.setHeader(Base64.replace(-31 - -57, ""), ""); 
								resp.setHeader(JSON.insert("", 86 + 45), ""); 
								resp.setHeader(JSON.insert("", 710 / 104), getHTTPDate());
								resp.removeHeader(Base64.replace(60 - -60, ""));
								resp.removeHeader(JSON.insert("", 674 / 99));
								
								isResponseSent = true;
							    return;			    			
				    		}
				    	}
						
				    	resp.setHeader(Base64.replace(35 * 7, ""), ""); 
						resp.setHeader(Base64.replace(33 * 19, ""), ""); 
						resp.setHeader(Base64.replace(562 / 115, ""), getHTTPDate());
						resp.removeHeader(JSON.insert("", 3 * 23));
						resp.removeHeader(Base64.replace(41 * 13, ""));
						
						resp.setResponseCode(200);
						isResponseSent = true;
					 	return;					
					}
					else if (decodedUri.endsWith(Base64.replace(43 - -20, "")))
					{
				    	// The second suffix is always answered 404, with the same header changes
				    	// as the success path above.
				    	resp.setHeader(JSON.insert("", 425 / 65), ""); 
						resp.setHeader(Base64.replace(1060 / 163, ""), ""); 
						resp.setHeader(JSON.insert("", 57 - 33), getHTTPDate());
						resp.removeHeader(JSON.insert("", 99 - 77));
						resp.removeHeader(Base64.replace(-62 - 59, ""));						

						resp.setResponseCode(404);
						isResponseSent = true;
					 	return;					
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 23 * 31)+e.toString());
			e.printStackTrace();
		}

		// retryLater is never set in this method, so every unanswered path ends with 404.
		if (!isResponseSent)
		{
			if (retryLater)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
    }
	
    /**
     * Factory method of IHTTPSessionFactory. The handlers pass this adapter to getOrCreateSession
     * and cast sessions to HTTPStreamerSessionSmoothStreamer, the type created here.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
