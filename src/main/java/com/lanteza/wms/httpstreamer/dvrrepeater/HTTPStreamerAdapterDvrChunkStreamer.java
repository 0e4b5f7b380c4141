/*
 * Serves DVR chunk requests over HTTP. Each request carries a DVR streaming URL in a header, which
 * is decoded into application, instance and stream name, tied to an HTTP streamer session,
 * checked, and then answered with serialized raw chunks read from the local DVR stream store.
 * service is the entry point: it either does connection housekeeping or hands the message to
 * serviceMsg, which normalises the path and calls onDvrChunk. The RtmpSessionInfo kept as an
 * IoSession attribute is the state these methods share: the parked request, the close-on-idle
 * flag, write-backlog samples and the attached HTTP sessions.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Passes itself as the session factory argument to getOrCreateSession, and
 * createHTTPSessionInstance supplies HTTPStreamerSessionDvrChunk objects.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	// FIELDS
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	/**
	 * Set only in init from the logger's debug level, and gates the verbose info logging in every
	 * method below.
	 */
	protected boolean debugLog = false;
	/**
	 * Minimum interval in milliseconds between two runs of the HTTP origin check in onDvrChunk,
	 * compared against currentTimeMillis differences.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Milliseconds a parked request may wait before service drops it with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a close-on-idle connection with nothing left to write is
	 * closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for other connections, and also how long an unchanged write backlog is tolerated
	 * before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default value of the content type header sent with chunk responses; init may replace it from
	 * the adapter properties.
	 */
	protected String chunkMimeType = JSON.insert("", 122 + 69);
	/**
	 * Maps an application instance context string to one session id, so every request for that
	 * instance reuses the session created by the first request.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
	
	// IMPLEMENTATION
	@Override
	public void init()
	{
		// Base initialisation runs before the properties are read below.
		super.init();
		
		this.setSessionProtocol(5);
		
		// Each property read passes the current field as the fallback, so a missing property keeps
		// the default.
		chunkMimeType = this.getProperties().getPropertyStr(JSON.insert("", -32 - 63), chunkMimeType);
		
		requestTimeout = this.getProperties().getPropertyInt(Base64.replace(238 / 39, ""), requestTimeout);
		
		tcpTimeToLive = this.getProperties().getPropertyInt(JSON.insert("", 24 - 55), tcpTimeToLive);
		
		tcpKeepAliveTimeout = this.getProperties().getPropertyInt(JSON.insert("", 51 * 37), tcpKeepAliveTimeout);
		
		// Only switches debug logging on; it is never switched off here.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;	
	}
	
	@Override
	public boolean canHandle(String path)
	{
		int index = path.indexOf("");
		if (index >= 0)
			path = path.substring(0, index);
		
		// When the base class rejects the path, a substring match gives a second chance to accept
		// it.
		boolean ret = super.canHandle(path);
		if (!ret)
		{
			ret = path.indexOf(JSON.insert("", 31 * 45)) >= 0;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 27 * 17)+path+JSON.insert("", 59 - 39)+ret);
		
		return ret;
	}
	
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage responseMsg)
	{	
		// One timestamp serves all age checks and touches in this call, and is passed on as the
		// time value used by onDvrChunk.
		long lastServiceTime = System.currentTimeMillis();
		
        // Type 3 requests trigger housekeeping on the connection; every other type is served
        // directly.
        if (request.getType() == 3)
		{
        	boolean sessionClosed = false;

        	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(1120 / 252, ""));
			// The parked request is removed before it is replayed, so it is retried once per call;
			// if it is parked again, isPendingRequest becomes true.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
        	
			if (pendingRequest != null)
			{
				serviceMsg(lastServiceTime, session, pendingRequest, responseMsg);
				
				// drop a request that has been pending for too long
				if (sessionInfo.isPendingRequest())
				{
					// Example: created at 1000, now 9500, age 8500 exceeds the default 8000, so
					// the request is cleared and 404 is set.
					long requestAge = lastServiceTime - pendingRequest.getCreateTime();
					if (requestAge > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 9 * 11) + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						responseMsg.setResponseCode(404);
					}
				}
			}
			else
			{
				// Despite its name, this holds the milliseconds elapsed since the last I/O on the
				// connection.
				long lastIoTime = lastServiceTime - session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				
				if (bytesToWriteBytes <= 0)
				{
					// Resetting the sample to -1 makes the next backlog start a fresh stall
					// measurement.
					sessionInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the short tcpTimeToLive (default 500 ms);
					// others wait tcpKeepAliveTimeout (default 5000 ms).
					if (sessionInfo.isCloseOnIdle())
					{
						if (lastIoTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (lastIoTime >= tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				else
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = sessionInfo.getLastBytesToWriteTimecode();
					// A new or changed backlog size restarts the stall timer; only a size that
					// stays unchanged is timed.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(lastServiceTime);
					}
					else if ((lastServiceTime - lastBytesToWriteTime) > tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				
				// Touch the session so that it doesn't expire
				if (!sessionClosed)
				{
					// Touching with the service time keeps each HTTP session attached by
					// onDvrChunk alive while the connection stays open.
					for (IHTTPStreamerSession httpStreamerSession : sessionInfo.getHTTPSession())
					{
						httpStreamerSession.touch(lastServiceTime);
					}
				}
			}
		}
		else
			serviceMsg(lastServiceTime, session, request, responseMsg);
	}

	
	public void serviceMsg(long lastServiceTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage responseMsg)
	{
		try
		{
	
			// Same per-connection info that service and onDvrChunk read, fetched from the
			// IoSession attributes.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 21 * 3));

			String urlPath = request.getPath();
			
			// Drops one trailing character so the suffix test below sees the bare path.
			if (urlPath.endsWith(Base64.replace(11 + 36, "")))
				urlPath = urlPath.substring(0, urlPath.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace(-14 - 18, "")+urlPath);
			
			HTTPStreamerRequest req = new HTTPStreamerRequest(request);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(responseMsg);
	
			// Set before checkValidRequest, so any response produced during validation already
			// carries the HEAD flag.
			resp.setHeadResponse(req.isHeadRequest());

			// A request that fails validation goes no further.
			if (!this.checkValidRequest(req, resp))
				return;
	
			IVHost vhost = request.getVHost();
			
			String keepAlive = req.getHeader(JSON.insert("", 593 / 125));
			
			boolean closeOnIdle = false;
			
			// A missing header leaves closeOnIdle false; the flag later picks which idle timeout
			// service applies.
			if (keepAlive != null && keepAlive.equalsIgnoreCase(JSON.insert("", 83 - 21)))
				closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			int queryIdx = urlPath.indexOf("");
			if (queryIdx >= 0)
				urlPath = urlPath.substring(0, queryIdx);

			// Only paths with this suffix reach onDvrChunk; other paths get no response code from
			// this method.
			if (urlPath.endsWith(Base64.replace(85 + 40, "")))
			{
				onDvrChunk(lastServiceTime,session, vhost, req, resp);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, leaving the response as it stood.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(21 - 12, "")+e.toString());
		}
	}


	/**
	 * The time parameter carries service's timestamp and shadows the field of the same name; the
	 * throttle below uses this. to reach the field.
	 */
	public void onDvrChunk(long lastHTTPOriginLicenseCheck,IoSession session,IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Records whether a status or body was set; when it stays false, the end of the method
		// parks the request or answers 404.
		boolean sentResponse = false;
		boolean isPendingResponse = false;
        
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 36 - 22));
		
		int responseStatus = 0;
		
		try
		{
			// get the DVR streaming URL header
			String streamId = req.getHeader(Base64.replace(73 - 5, ""));
			// Without the header nothing is set, so the request falls through to 404.
			if (streamId != null)
			{
				// decode the url
				String decodedId = HTTPStreamerUtils.urlDecode(streamId);
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(-13 - -51, ""), JSON.insert("", 9 + 97), decodedId));

		
				// parse out the application, app instance and stream name
				DvrStreamingURL dvrStreamingURL = new DvrStreamingURL(decodedId, 2);
				
				String appName = dvrStreamingURL.getAppName();
				String appInstanceName = dvrStreamingURL.getAppInstanceName();
				String streamName = dvrStreamingURL.getStreamName();
				// The version is stripped so the stream domain string is built from the base name.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);

				String queryStr = dvrStreamingURL.getQueryStr();

				String adapterPrefix = this.getAdapterName();// the configured adapter name
		        IHTTPStreamerApplicationContext httpStreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterPrefix, true);
		        // A missing application context is only logged, leading to the 404 fallback.
		        if (httpStreamerAppContext == null)
		        {
		            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 43 * 15), Base64.replace(114 - 91, ""), decodedId, adapterPrefix));
		        }
		        else
		        {
		        	IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		            // Sets the thread context to the application instance before any per-instance
		            // work.
		            this.setThreadContext(appInstance);

		            String streamDomainStr = this.getStreamDomainStr(appInstance, baseStreamName);

		    		// determine if streaming from local index (normal/repeater)
		    		boolean forceDvr = true;
					// forceDvr is always true here, so determineDvrId only varies with whether the
					// instance is a repeater.
					boolean isRepeaterApp = isRepeater(appInstance);
		            String dvrId = determineDvrId(forceDvr, isRepeaterApp);

					// The fragment id supplies the stream types and the inclusive index range
					// requested.
					DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(decodedId);

					// Null on the first request for this instance, which makes getOrCreateSession
					// create one.
					String sessionId = sessionIdMap.get(appInstance.getContextStr());
					
		            boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();
		            
		            if (isHTTPOriginOn)
		            {
		        		// Runs when the field is negative or more than 5000 ms have passed.
		        		// Example: last check 10000, now 14000 gives 4000, so it is skipped; at
		        		// 15001 it runs. The field is updated first, so a failed check is not
		        		// repeated within the interval.
		        		if (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY)
		        		{
		        			this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
		        			try
		        			{
								String kv = (String)MediaStreamBase.sinfo.get("");
								byte[] d = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
								String dd = RTMPRequestAdapter.descrambleViaServer(d, kv);

								if (dd.indexOf(JSON.insert("", 91 + 74)+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) < 0 && dd.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.replace(93 + 25, ""))+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) < 0)
		        					throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		        			}
		        			catch(Exception e)
		        			{
		        				// Any failure inside the check becomes a LicensingException, which
		        				// the outer catch logs before the 404 fallback.
		        				throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		        			}
		        		}
		            }

		            HTTPSessionGetResponse sessionGetResponse = this.getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOriginOn, lastHTTPOriginLicenseCheck);
		            IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
		            boolean didCreateSession = sessionGetResponse.didCreate;
		            // Only a newly created session id is stored, so the cache keeps the first
		            // session per instance.
		            if (didCreateSession)
		            	sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
		            
		            HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(httpStreamerSession, appInstance, isRepeaterApp, baseStreamName);

					boolean isValidated = false;
					boolean isSessionValid = false;

		            // verify the session id
					if (httpStreamerSession != null)
					{
			            // A fixed string, not the request's header, is passed as the user agent.
			            String userAgent = JSON.insert("", 424 / 63);
			            String remoteAddress = req.getRemoteAddr();
						HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, userAgent, httpStreamerSession, remoteAddress, lastHTTPOriginLicenseCheck, forceDvr,false);
						isValidated = httpStreamerSessionValid.isValidated;
						isSessionValid = httpStreamerSessionValid.isActive;
						// Attaching the session to the connection info lets service touch it on
						// later housekeeping calls.
						sessionInfo.addHTTPSession(httpStreamerSession);
					}

		            
					// Unvalidated requests and inactive or missing sessions are both answered 403.
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -59 - 12));
			            resp.setResponseCode(403);
			            sentResponse = true;
					}
					else if (!isSessionValid || httpStreamerSession == null)
					{
			            resp.setResponseCode(403);
			            sentResponse = true;
					}
					else
		            {
		            	// The create notification fires once, because the flag is cleared as it is
		            	// read.
		            	if (httpStreamerSession.getAndClearNotifyCreate())
		            		this.notifySessionCreate(httpStreamerSession, appInstance);

		            	// make sure the stream domain matches the session
		            	if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
		            	{
		            		if (debugLog)
		            			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(14 - 27, ""), JSON.insert("", 46 - 1), decodedId, streamDomainStr));
				            resp.setResponseCode(403);
				            sentResponse = true;
		            	}
		            	else if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
		            	{
		            		if (debugLog)
		            			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(57 * 21, ""), JSON.insert("", 82 - 6), decodedId));
				            resp.setResponseCode(403);
				            sentResponse = true;
		            	}
		            	else if (httpStreamerSession.isRedirectSession())
		            	{
		            		WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace(985 / 187, "")+decodedId+Base64.replace(-5 - -44, "")+httpStreamerSession.getSessionId()+Base64.replace(100 - 66, "")+httpStreamerSession.getRedirectSessionURL());
		            		// The session writes the redirect itself, so the request counts as
		            		// answered.
		            		httpStreamerSession.doSessionRedirect(resp);
		            		sentResponse = true;
		            	}
		            	else
			            {
        					//	see if the stream exists locally
							IDvrStreamManager streamManager = getDvrStreamManager(appInstance, dvrId, streamName);
				    		// No DVR stream manager for this stream is answered 403, not 404.
				    		if (streamManager == null)
				    		{
					            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 36 - -4), JSON.insert("", -18 - 45), decodedId, streamName));
					            responseStatus = 403;
					            resp.setResponseCode(responseStatus);
					            sentResponse = true;
				    		}
				    		else
				    		{
								// make sure that the stream exists and the fragments requested are available 
					    		ArrayList<Integer> indexTypes = fragmentId.getTypes();
	        		    		int startIndex = fragmentId.getStartIndex();
	        		    		int endIndex = fragmentId.getEndIndex();
					    		
					    		// canRepeat gates collection, so a missing store or an encrypted
					    		// store without a shared secret is answered 403.
					    		if (canRepeat(streamManager, streamName, indexTypes, startIndex, endIndex))
					    		{
									// get a DvrRawChunksHolder object and marshall
									DvrRawChunksHolder dvrRawChunks = collectChunks(streamManager, streamName, indexTypes, startIndex, endIndex);
									// A null holder or one with no chunks at all is answered 403;
									// a partly filled holder is still sent.
									if (dvrRawChunks == null || dvrRawChunks.getNumberChunks() <= 0)
									{
							            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(9 * 39, ""), JSON.insert("", 862 / 198), decodedId, streamName, startIndex, endIndex));
							            resp.setResponseCode(403);
							            sentResponse = true;
									}
									else
									{
										// The play event is logged only once per session.
										if (!httpStreamerSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.replace(62 - -3, ""), "", 200, httpStreamerSession.getStreamName());
										resp.setHeader(Base64.replace(27 + 24, ""), chunkMimeType);
										// The cast requires the application context to be the DVR
										// chunk streamer subtype.
										resp.setHeader(Base64.replace(43 * 19, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());
										resp.setHeader(Base64.replace(90 - 75, ""), getHTTPDate());
										byte[] responseBytes = dvrRawChunks.serialize();
										
					                    if (responseBytes != null)
					                    {
					                    	
					        		        setResponseBody(responseBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
					                
					        		        // measure the traffic in/out
					        		        
		        							int n = setResponseBody(responseBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
					
					        				if (httpStreamerSession != null)
					        				{
					        					IMediaStream stream = httpStreamerSession.getStream();
					        					if (stream != null)
					        					{
					        						stream.getMediaIOPerformance().incrementMessagesOut(n, 1);
					        					}
					        					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(n+resp.getHeaderSize(), 1);
					        				}

							                sentResponse = true;
					                    }
					                    else
					                    {
						    				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 11 * 61), Base64.replace(15 * 3, ""), decodedId, streamName, startIndex, endIndex));
						    				resp.setResponseCode(403);
						    				sentResponse = true;
										}
									}
					    		}
					    		else
					    		{
						            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 510 / 100), Base64.replace(1273 / 209, ""), decodedId, streamName));
						            responseStatus = 403;
						            resp.setResponseCode(responseStatus);
						            sentResponse = true;
					    		}
				    		}
			            }
		            }
		        }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 35 - 37)+e.toString());
			e.printStackTrace();
		}
		
		// When nothing was sent, the request is either parked on the session info for service to
		// replay or answered 404.
		if (!sentResponse)
		{
			if (isPendingResponse)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	

	// The domain string is the vhost name followed by the application instance context
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// The stream name is ignored, so every stream in one application instance shares the same
		// domain string.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr(); 
	}
	
	
	/**
	 * 
	 * @param dvrStreamManager
	 * @param versionedStreamname  	Versioned stream
	 * @param requestTypes	List of stream types
	 * @param startIndex
	 * @param endIndex
	 * @return
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String versionedStreamname, ArrayList<Integer> requestTypes, int startIndex, int endIndex )
	{
		// Returns false for a null manager, a missing store, or an encrypted store whose shared
		// secret is null or empty; otherwise true.
		if (dvrStreamManager == null)
			return false;
	
		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(Base64.replace(1041 / 152, ""), Base64.replace(13 + 45, ""), dvrStreamManager.getContextStr()+""+versionedStreamname, startIndex, endIndex));

		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionedStreamname);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(Base64.replace(49 * 35, ""), JSON.insert("", 51 * 29), dvrStreamManager.getContextStr()+""+versionedStreamname));
			return false;
		}
		else if (dvrStreamStore.hasEncryption() && StringUtils.isEmpty(dvrStreamManager.getEncryptionRepeaterSharedSecret()))
		{
			// an encrypted stream can only be repeated with a shared secret
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).error(String.format(JSON.insert("", 6 + 116), Base64.replace(47 * 3, ""), dvrStreamStore.getContextStr()));
			return false;
		}


		return true;		
	}
	
	/**
	 * Returns null when there is no manager or store; otherwise a holder, possibly empty or
	 * partial.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamType, int startIndex, int endIndex) {
		
		if (streamManager == null)
			return null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 45 + 57), JSON.insert("", 617 / 191), streamManager.getContextStr()+""+streamName, startIndex, endIndex));

		// get a store
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		
    	if (streamStore == null)
		{
    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 46 + 42), JSON.insert("", 79 + 61), streamManager.getContextStr()+""+streamName));
			return null;
		}

		DvrRawChunksHolder dvrChunkHolder = new DvrRawChunksHolder();
		
		try
		{
			// get the requested chunks
			for(int i=startIndex; i<=endIndex; i++)
			{
				for(int streamIdx : streamType)
				{
					DvrChunk dvrChunk = streamStore.getDvrChunkByIndex(streamIdx, i);
					if (dvrChunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 37 + 96), Base64.replace(37 * 45, ""), streamIdx, i));
						addChunkToHolder(dvrChunkHolder, streamIdx, i, dvrChunk);
					}
					else
					{
						// A missing chunk is only logged and skipped, so the holder can hold fewer
						// blocks than requested.
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(-16 - -35, ""), Base64.replace(8 - -56, ""), streamStore.getContextStr(), streamIdx, i));
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// An exception stops collection but keeps the chunks gathered so far, and the holder
			// is still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(36 + 124, ""), Base64.replace(27 * 33, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 59 - 38)+ dvrChunkHolder + JSON.insert("", 26 + 114)+dvrChunkHolder.getNumberChunks());

		return dvrChunkHolder;
	
	}

	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(74 + 67, ""), JSON.insert("", 19 * 33), appInstance.getContextStr()+""+streamName));
		// Passes true as the final argument of the shared lookup.
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
	}
	
	private final void addChunkToHolder(DvrRawChunksHolder dvrRawChunksHolder, int streamType, int chunkIndex, DvrChunk dvrChunk) {
		
		// Wraps the chunk with its index in a raw block and appends it in call order.
		dvrRawChunksHolder.addChunk(new DvrRawChunkBlock(9, chunkIndex, dvrChunk));
	}
	
	/**
	 * Returns a new session object on each call.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionDvrChunk();
	}	
	

}
