package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum initial capacity of pendingBytes in decodeMessage; when more data arrives than fits,
	 * the array is regrown to exactly the size needed.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	/**
	 * The constructor lowercases each entry into knownCommands.
	 */
	public static final String RTSP_COMMANDS[] = {
													Base64.replace(1235 / 179,""),
													Base64.replace(1442 / 220,""),
													JSON.insert("",-47 - -16),
													Base64.replace(32 + 15,""),
													JSON.insert("",61 * 47),
													Base64.replace(73 - 17,""),
													JSON.insert("",1344 / 201),
													JSON.insert("",-41 - 38),
													Base64.replace(-55 - 33,""),
													JSON.insert("",96 + 76),
													Base64.replace(190 / 61,"")
												};
	
	
	private  IApplicationInstance appInstance = null;
	/**
	 * Rewritten description built by finishSdp; it stays null until every kept track has had its
	 * setup reply, and sessionStart sends nothing while it is null.
	 */
	private  String sdpData = null;
	/**
	 * Raw body of the description reply, with line endings normalized before it is split into
	 * lines.
	 */
	private  String describeBody = null;
	private  String originalUrl = null;
	/**
	 * Target of most requests; it equals originalUrl unless removeUserInfo is set and doConnect
	 * cut the user info out of the URL.
	 */
	private  String targetUrl = null;
	private  RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private  IoSession ioSession = null;
	private  RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * Next sequence number. Each request this class originates takes it and increments it; answers
	 * to messages started by the peer reuse the peer's number instead.
	 */
	private  int cSeqCounter = 1;;
	/**
	 * Receive buffer for non-interleaved mode. Bytes in [bufferStart, bufferEnd) are still
	 * unparsed, and the array is dropped once both indexes meet.
	 */
	private  byte[] pendingBytes = null;
	private  int bufferEnd = 0;
	private  int bufferStart = 0;
	/**
	 * Outgoing requests keyed by CSeq so a reply can find the request it answers; handleResponse
	 * prunes older entries once a reply matches.
	 */
	private  TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Ids of the kept tracks in description order; trackIndex points at the next one to set up.
	 */
	private  List<String> trackIds = new ArrayList<String>();
	/**
	 * Besides the kept tracks, this map holds a session-level entry under a fixed key that
	 * collects the description lines before the first media line.
	 */
	private  Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	private  int trackIndex = 0;
	private  String sessionId = null;
	private  int sessionTimeout = 0;
	/**
	 * Keep-alive interval in milliseconds, used when the server gave no session timeout; zero or
	 * less disables that fallback.
	 */
	private  int validationFrequency = 15000; 
	private  boolean filterUnknownTracks = false;
	private  boolean removeUserInfo = true;
	private  String bindIpAddress = null;
	private  int blockSize = 0;
	/**
	 * Base ports of the UDP pairs taken from the RTP context for unicast setups; close hands each
	 * one back.
	 */
	private  List<Integer> udpPortPairs = new ArrayList<Integer>();
	private  Set<String> knownCommands = new HashSet<String>();
	private  RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * Time of the last keep-alive. The value -1 keeps doIdle from pinging until finishSdp sets it.
	 */
	private  long lastActivityTime = -1L;
	private  int pingIntervalMs = 30000;
	/**
	 * User info taken from the connect URL; it is the only source of credentials when a 401 reply
	 * arrives.
	 */
	private  String userInfo = null;

	private  boolean useContentBase = true;	
	private  boolean urlDecodeAuth = true;
	private  boolean authUseFullUri = false;
	
	
	/**
	 * Tail of the previous interleaved chunk that did not hold a whole packet or reply; it is
	 * prepended to the next chunk.
	 */
	private  RtmpLeftover leftover = null;
	/**
	 * Count of interleaved setups sent so far; setup n claims channels 2n and 2n+1.
	 */
	private  int interleaveCounter = 0;;
	private  RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the handler for the packets on that channel;
	 * sessionStart fills it.
	 */
	private  Map<Integer, TrackHolder> trackHolders = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets collected while decoding under the worker lock; onMessage hands them to their
	 * handlers after releasing the lock.
	 */
	private  List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private  String contentBase = null;
	private  boolean debugEnabled = false;
	
	/**
	 * Nonce count shared by every digest computation, both the first 401 retry and each later
	 * AuthInfo.getResponse call.
	 */
	private  int authNonceCounter = 1;
	/**
	 * When true, the credentials built for a 401 retry are stored in authInfo and attached to
	 * every request sent later.
	 */
	private  boolean resendAuthHeader = true;
	private  AuthInfo authInfo = null;
	private String defaultAudioRtpMap=null;
	private String defaultVideoRtpMap=null;
	/**
	 * The value 1 selects interleaved transport over the control connection. Any other value means
	 * multicast when the description gives a multicast destination, and otherwise a UDP port pair
	 * per track.
	 */
	private  int rtpTransportMode = 2;
	private  MediaCaster mediaCaster = null;
	private  boolean streamVideoTrack = true;
	private  boolean streamAudioTrack = true;
	private  Map<String, String> trackIdByUrl = new HashMap<String, String>();
	
	
	/**
	 * Together with bufferLock and queuedBuffers, this lets one thread at a time drain incoming
	 * chunks in arrival order.
	 */
	private boolean processing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	
	
	
	/**
	 * A slice of a byte array plus the handler it goes to. The array can be the shared decode
	 * buffer, so the slice is used before the next chunk is decoded.
	 */
	class PenndingInterleaveMessage
	{
		byte[]  data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Handler for one interleaved channel; firstPacket makes the first packet on the channel log
	 * once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * Credentials kept after a 401 retry so later requests can carry an authorization header
	 * without waiting for another challenge.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		String basicResponse = null;
		
		
		/**
		 * A stored basic value is returned unchanged. For digest, it recomputes uri from the
		 * target, takes a fresh nonce count, stores the command, and hashes with the saved realm,
		 * nonce, qop and client nonce. If the target cannot be parsed, the previous uri is kept.
		 */
		public String getResponse(String command, String target)
		{
			String outStr = "";
			if (this.basicResponse != null)
			{
				return this.basicResponse;
			}
			
			try
			{
				URI targetUri = new URI(target);
				// The URI is rebuilt with null user info, so credentials embedded in the target
				// never appear in the uri that is hashed or sent.
				URI hostUri = new URI(targetUri.getScheme(), null, targetUri.getHost(), targetUri.getPort(), targetUri.getPath(), targetUri.getQuery(), targetUri.getFragment());
				if (authUseFullUri)
					uri = hostUri.toString();
				else
					uri = targetUri.getPath();
			}
			catch (Exception ignore)
			{
			}
			

			
			nonceCount = authNonceCounter + "";
			while (nonceCount.length() < 8)
				nonceCount = "" + nonceCount;
			
			// Advancing the shared counter means every header built from these credentials carries
			// a new nonce count.
			authNonceCounter++;
			
			this.command = command;

			String digest = MD5DigestUtils.generateAuth(command, this.uri, this.username, this.password, this.realm, this.nonce, this.qop, this.nonceCount, this.clientNonce);
			
			
			// The header value is built from the stored fields; the qop, nonce count and client
			// nonce parameters are added only when the challenge had a qop.
			outStr += JSON.insert("", 48 - -4) +this.username+"";
				
			outStr += JSON.insert("", -53 - 33) +this.realm+"";
			
			outStr += Base64.replace(740 / 246,"") +this.nonce+"";
			
			outStr += Base64.replace(237 / 36,"") +this.uri+"";
			
			if (this.qop != null)
			{
				outStr += JSON.insert("", 367 / 82) +this.qop+"";
				
				outStr += Base64.replace(15 * 3,"") +this.nonceCount;
				
				outStr += JSON.insert("", 43 * 61) +this.clientNonce+"";
			}
			
			outStr += JSON.insert("", 13 * 5) +digest+"";
				
			return (JSON.insert("",989 / 207) + outStr);
		}
	}
	
	/**
	 * State for one media track: the description lines that belong to it, the transport header
	 * from its setup reply, and values parsed lazily from that header.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		
		private boolean transportParsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcString = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportKind = 0;
		private String requestUrl = null;

		
		/**
		 * Splits the transport header into segments. The first segment sets transportKind, and the
		 * later segments set multicast, the SSRC, the destination, the mode and the client port
		 * pair. Exceptions are logged, and transportParsed is set anyway, so parsing runs at most
		 * once per track.
		 */
		private final void parseTransport()
		{
			
			try
			{
				if (transport != null)
				{
					String typeSegs[] = transport.split(JSON.insert("",48 - 11));
					
					if(0 < typeSegs.length)
					{
						String typeStr = typeSegs[0].trim();
						
						// When both checks match, the second wins, so transportKind ends up as 1.
						if(typeStr.indexOf(JSON.insert("",973 / 222)) >= 0)
							transportKind = 2;
						
						if(typeStr.indexOf(JSON.insert("",41 * 63)) >= 0)
							transportKind = 1;
						
					}
					
					for(int i = 0; i < typeSegs.length; i++)
					{
						
						String seg = typeSegs[i].trim();
						
						if(seg.equalsIgnoreCase(JSON.insert("",72 + 3)))
						{
							multicast = true;
						}
						
						else if(seg.startsWith(JSON.insert("",1226 / 198)))
						{
							int offset = -1;
							if(offset < 0)
								offset = seg.indexOf("");
							if(offset < 0)
								offset = seg.indexOf("");
							
							if(offset >= 0)
							{
								this.ssrcString = seg.substring(offset+1);
								// A hex SSRC that does not decode leaves ssrc at 0, and finishSdp
								// then adds no SSRC line for the track.
								byte data[] = BufferUtils.decodeHexString(this.ssrcString);
								if(data != null)
									this.ssrc = BufferUtils.byteArrayToLong(data, 0, data.length);
							}
						}
						
						else if(seg.startsWith(JSON.insert("",-22 - 19)))
						{
							int offset = -1;
							if(offset < 0)
								offset = seg.indexOf("");
							if(offset < 0)
								offset = seg.indexOf("");
							
							if(offset >= 0)
								this.destination = seg.substring(offset+1);
						}
						else if(seg.startsWith(Base64.replace(21 * 19,"")))
						{
							int offset = -1;
							if(offset < 0)
								offset = seg.indexOf("");
							if(offset < 0)
								offset = seg.indexOf("");
							
							if(offset >= 0)
								this.mode = seg.substring(offset+1);
						}
						
						else if(seg.startsWith(JSON.insert("",1100 / 167)))
						{
							int offset = -1;
							if(offset < 0)
								offset = seg.indexOf("");
							if(offset < 0)
								offset = seg.indexOf("");
							
							if(offset >= 0)
							{
								String trStr = seg.substring(offset+1);
								offset = trStr.indexOf("");
								if(offset >= 0)
								{
									String portStr1 = trStr.substring(0,offset);
									String portStr2 = trStr.substring(offset+1);
									try
									{
										this.clientPort = Integer.parseInt(portStr1);
										this.clientCPort = Integer.parseInt(portStr2);
									}
									catch(Exception ignore)
									{}
								}
							}
						}
						else if(seg.startsWith(JSON.insert("",27 + 42)))
						{
							// When transportKind is 2, this segment only logs a warning and the
							// port pair is not read from it.
							if (this.transportKind == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.insert("",34 + 38) + transport);
							}
							else
							{
								int offset = -1;
								if(offset < 0)
									offset = seg.indexOf("");
								if(offset < 0)
									offset = seg.indexOf("");
								
								if(offset >= 0)
								{
									String trStr = seg.substring(offset+1);
									offset = trStr.indexOf("");
									if(offset >= 0)
									{
										String portStr1 = trStr.substring(0,offset);
										String portStr2 = trStr.substring(offset+1);
										try
										{
											this.clientPort = Integer.parseInt(portStr1);
											this.clientCPort = Integer.parseInt(portStr2);
										}
										catch(Exception ignore)
										{}
									}
								}
							}
						}
					}

				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.insert("",265 / 42) + ex.toString());
				
			}
			// Set even after a failure, so the getters never retry a transport header that failed
			// to parse.
			this.transportParsed = true;
		}
		
		
		/**
		 * Unlike the other getters, this does not trigger parsing, so it returns null until some
		 * other getter has run parseTransport.
		 */
		public String getSSRCStr()
		{
			return this.ssrcString;
		}
		
		/**
		 * The getters below parse the transport on first use. Values read from the setup reply
		 * then replace any port or destination taken earlier from the description.
		 */
		public long getSSRC()
		{
			if(!this.transportParsed)
				this.parseTransport();
			return this.ssrc;
		}

		public int getClientPort()
		{
	
			if(!this.transportParsed)
				this.parseTransport();
			
			return this.clientPort;
		}
		
		public int getClientCPort()
		{
			if(!this.transportParsed)
				this.parseTransport();
			return this.clientCPort;
		}		
		
		public String getDestination()
		{
			if(!this.transportParsed)
				this.parseTransport();
			return this.destination;
		}
		
		public String getMode()
		{
			if(!this.transportParsed)
				this.parseTransport();
			return this.mode;
		}
		
		public boolean isMulticast()
		{
			if(!this.transportParsed)
				this.parseTransport();
			
			return this.multicast;			
		}
		
		/**
		 * TTL comes only from the description's connection lines, never from the transport header.
		 */
		public int getTTL()
		{
			return this.ttl;
		}
	}
	
	
	/**
	 * Each setting is replaced by the context's get, given the field's present value. A null
	 * context changes nothing.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if(context == null)
			return;
		rtpTransportMode = context.rtpRequestTransportMode.get(rtpTransportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = context.debugRTSPSession.get(debugEnabled);

		urlDecodeAuth = context.rtspURLDecodeAuthentication.get(urlDecodeAuth);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = context.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
	}

	/**
	 * Settings are applied in layers: application media caster properties, then the transport mode
	 * from an RTPMediaCaster, then an explicit boolean property that forces mode 1 or 2, then the
	 * caller's context, which is applied last.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider,IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		int i;
		this.provider = provider;
		this.appInstance = appInstance;
		this.mediaCaster = provider.getMediaCaster();
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		 
		WMSProperties props = appInstance.getMediaCasterProperties();

		if (props != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext appContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			appContext.loadSettings(props);
			this.applyContext(appContext);

			// The caster's own transport mode replaces whatever the application properties set.
			if (this.mediaCaster instanceof RTPMediaCaster)
				this.rtpTransportMode = ((RTPMediaCaster)this.mediaCaster).getRTPRequestTransportMode();
			
			if(props.containsKey(Base64.replace(39 + 115,"")))
			{
				if(props.getPropertyBoolean(JSON.insert("",364 / 81), false))
					this.rtpTransportMode = 1;
				else
					this.rtpTransportMode = 2;
			}
		}

		this.applyContext(context);
				
		// A logger already at debug level turns on session debugging whatever the contexts said.
		if(WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			this.debugEnabled = true;
		
		for(i = 0; i < RTSP_COMMANDS.length; i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
		
	}
	
	
	/**
	 * Logs through this class's logger.
	 */
	public void logDebug(String logMsg)
	{
		
		logDebug(WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class),logMsg);
		
	}
	/**
	 * When the logger is not at debug level the message goes out at info level, so enabling
	 * debugEnabled alone still produces output.
	 */
	public void logDebug(WMSLogger logger, String logMsg)
	{
		if(logger.isDebugEnabled())
			logger.debug(logMsg);
		else
			logger.info(logMsg);
	}
	
	
	
	
	
	/**
	 * Sends a keep-alive request to targetUrl with the session id and any stored credentials,
	 * registered under a new CSeq so its reply is matched and pruned like any other. Errors,
	 * including a missing ioSession, are logged and not thrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(JSON.insert("",25 + 54));
			req.setTarget(this.targetUrl);
			req.setCSeq(this.cSeqCounter);
			if (this.authInfo != null)
				req.addHeader(JSON.insert("",61 + 64), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
			
			if(this.sessionId != null)
				req.addHeader(Base64.replace(41 + 26,""), this.sessionId);
			
			this.pendingRequests.put(new Integer(this.cSeqCounter), req);
			
			this.cSeqCounter++;
			
			this.provider.rtspMessageHook(req);
			
			byte[] data = req.getMessage();
	
			if (this.debugEnabled)
				logDebug(JSON.insert("",1651 / 240) + req.getCommand());
			
			this.ioSession.write(ByteBuffer.wrap(data));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(349 / 82,"") + ex.toString());
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Clears authInfo so credentials from an earlier connection are not sent, then sends the first
	 * request marked initial; only that flag makes its reply start the description step.
	 */
	public  void onOpen(IoSession session)
	{
		try
		{
		
			synchronized(this)
			{
				this.authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(JSON.insert("",2 - -35));
				req.setTarget(this.targetUrl);
				req.setCSeq(this.cSeqCounter);
				req.setInitialReq(true);
				
				this.pendingRequests.put(new Integer(this.cSeqCounter), req);
				
				this.cSeqCounter++;
				
				this.provider.rtspMessageHook(req);
				
				byte[] data = req.getMessage();
	
				if (this.debugEnabled)
				{
					logDebug(Base64.replace(53 + 77,"") + req.getCommand()+ "" + this.targetUrl + "\n" + req.toString());
				}
				
				session.write(ByteBuffer.wrap(data));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(-7 - -13,"") + ex.toString());
			ex.printStackTrace();
		}
		// The session is registered with the singleton even when building or writing the first
		// request failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	/**
	 * Dropping ioSession stops doIdle from pinging and makes close skip its final request.
	 */
	public  void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.ioSession = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.insert("",28 - -6));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	
	/**
	 * Only the thread that finds processing false decodes; others queue their chunk and return,
	 * and the decoding thread drains the queue in arrival order. For example, if chunk B arrives
	 * while A is being decoded, B's thread returns at once and A's thread decodes B on its next
	 * pass.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer itemToProcess = null;
		synchronized(bufferLock)
		{
			queuedBuffers.add(message);
			if (!processing)
			{
				itemToProcess = queuedBuffers.remove(0);
				processing = true;
			}
		}
		
		try
		{
			while(true)
			{
				// The mode is read on every pass, so a change through setRTPRequestTransportMode
				// takes effect from the next chunk.
				if (this.rtpTransportMode == 1)
				{
					synchronized(this)
					{
						decodeMessageInterleaved(session, itemToProcess);
					}
					// Handlers run after the worker lock is released, so packet processing does
					// not block requests sent from other threads.
					for(PenndingInterleaveMessage pendingRtp : this.pendingInterleaved)
						pendingRtp.handler.handleMessage(null, pendingRtp.data, pendingRtp.offset, pendingRtp.length);
					this.pendingInterleaved.clear();
				}
				else
				{
					synchronized(this)
					{
						decodeMessage(session, itemToProcess);
					}
				}
			
				synchronized(bufferLock)
				{
					if (queuedBuffers.size() > 0)
						itemToProcess = queuedBuffers.remove(0);
					else
					{
						processing = false;
						break;
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			// On a failure the flag is reset so a later onMessage can decode again; chunks still
			// queued wait for that next call.
			this.pendingInterleaved.clear();
			synchronized(bufferLock)
			{
				processing = false;
			}
			throw e;
		}
	}
	
	/**
	 * Walks the buffer one item at a time. A 0x24 byte starts a binary frame: channel in byte 1
	 * and a big-endian length in bytes 2 and 3. Anything else is parsed as a text reply. An
	 * incomplete item stops the loop and is saved as the leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		// Reads the backing array from index 0 up to the limit, so the chunk is taken as starting
		// at the array's beginning.
		byte[] buffer = message.array();
		int inPos = 0;
		int len = message.limit();
		
		if (this.leftover != null)
		{
			RtmpLeftover leftover = this.leftover;
			this.leftover = null;
			
			// The old tail comes first, so a frame split across two chunks is decoded as one.
			byte combinedBuffer[] = new byte[len + leftover.len];
			
			System.arraycopy(leftover.buffer, leftover.offset, combinedBuffer, 0, leftover.len);
			System.arraycopy(buffer, 0, combinedBuffer, leftover.len, len);
			
			buffer = combinedBuffer;
			len = buffer.length;
		}
			
		while(true)
		{
			if (buffer[inPos] == (byte)0x24)
			{
				if ((len - inPos) < 4)
				{
					break;
				}
				// Example: header bytes 24 00 01 F4 give channel 0 and length 0x01F4 = 500, so the
				// frame needs 504 bytes from inPos before it is taken.
				int dataLen = ( (0x00FF & (int)buffer[inPos + 2]) << 8) + (0x00FF & (int)buffer[inPos + 3]);
				if (((len-inPos) < (dataLen+4)))
				{
					break;
				}
								
				int channel = (0x00FF & (int)buffer[inPos + 1]);
				
				TrackHolder holder = this.trackHolders.get(new Integer(channel));
				
				// Frames on channels that have no holder are skipped, but inPos still moves past
				// them.
				if (holder != null)
				{
					PenndingInterleaveMessage pendingIm = new PenndingInterleaveMessage();
					
					// The packet points into the current buffer without copying; onMessage
					// dispatches it before the next chunk replaces that buffer.
					pendingIm.data = buffer;
					pendingIm.offset = inPos + 4;
					pendingIm.length = dataLen;
					pendingIm.handler = holder.handler;
					this.pendingInterleaved.add(pendingIm);
					
					if (holder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.insert("",-15 - 57) + channel);
						holder.firstPacket = false;
					}
				}
				inPos += (dataLen + 4); // Move past this message
			}
			else
			{
				// quickParseHeader gives the header length and the body length; a null result
				// means the header is not complete yet.
				int[] indexAndLen = RTSPRequestMessage.quickParseHeader(buffer, inPos, len-inPos);
				
				if (indexAndLen == null)
					break;
				
				if ((len - inPos) < (indexAndLen[0] + indexAndLen[1]))
					break;
					
					// Exactly one reply's bytes are passed, so parseResponses handles it alone.
					this.parseResponses(session, buffer, inPos, (indexAndLen[0] + indexAndLen[1]));
					
					inPos += (indexAndLen[0] + indexAndLen[1]);
					
			}
			
			if (inPos >= len)
			{
				break;
			}
		}

		// The unconsumed tail is copied into its own array because the next chunk arrives in a
		// different buffer.
		if (inPos < len)
		{
			RtmpLeftover leftover = new RtmpLeftover();
			
			byte leftoverBuffer[] = new byte[len - inPos];
			System.arraycopy(buffer, inPos, leftoverBuffer, 0, len - inPos);
			
			leftover.buffer = leftoverBuffer;
			leftover.offset = 0;
			leftover.len = leftoverBuffer.length;
			
			this.leftover = leftover;
		}
	}
	
	
	/**
	 * Appends the chunk to pendingBytes, parses as many whole replies as possible, and advances
	 * bufferStart by the bytes used. The space before bufferStart is reclaimed only when the
	 * buffer empties completely.
	 */
	public  synchronized void decodeMessage(IoSession session, ByteBuffer in)
	{
		
		try
		{
			if (in != null)
			{
				int avail = in.remaining();
	
				if (this.pendingBytes == null)
				{
					this.bufferStart = 0;
					this.bufferEnd = 0;
					// The first allocation is at least MSGBUFFER_SIZE, or the chunk size if that
					// is larger.
					this.pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, avail)];
				}
					
				if ((this.bufferEnd + avail) > this.pendingBytes.length)
				{
					// The array grows to exactly the needed size. Example: with a capacity of
					// 2048, bufferEnd 2000 and 100 new bytes, the new array holds 2100.
					byte[] newBuffer = new byte[(this.bufferEnd + avail)];
					System.arraycopy(this.pendingBytes, 0, newBuffer, 0, this.bufferEnd);
					this.pendingBytes = newBuffer;
					
				}
					
				in.get(this.pendingBytes, this.bufferEnd, avail);
				
				this.bufferEnd += avail;	
					
				int bytesUsed = this.parseResponses(session, this.pendingBytes, this.bufferStart, this.bufferEnd - this.bufferStart);
				
				this.bufferStart += bytesUsed;
				
				// When every byte has been used, the array is released, so the next chunk starts a
				// fresh buffer.
				if (this.bufferStart == this.bufferEnd)
				{
					this.bufferStart = 0;
					this.bufferEnd = 0;
					this.pendingBytes = null;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(323 / 96,"") + ex.toString());
		}
	}
	
	
	/**
	 * Splits the range into whole replies using getResponseLength, where 0 or a length beyond the
	 * range means the rest is incomplete. It parses all of them first and then handles each in
	 * order, and returns the bytes consumed so the caller can keep the unparsed tail.
	 */
	private final int parseResponses(IoSession session, byte[] data, int offset, int len)
	{
		int bytesParsed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		
		
		try
		{
			while(true)
			{
				int respLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, offset, len);
				if (respLen == 0 || respLen > len)
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse resp = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				resp.setLoggingContext(this.contentBase == null ? Base64.replace(41 - -48,"") : this.contentBase);
				resp.parseMessage(data, offset, respLen);
				
				responses.add(resp);
				
				offset += respLen;
				len -= respLen;
				bytesParsed += respLen;
				
				if (len == 0)
					break;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(204 / 55,"") + ex.toString());
		}
		
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse resp : responses)
				this.handleResponse(session, resp);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(-1 - 44,"") + ex.toString());
		}
		
		
		return (bytesParsed);
	}
	
	/**
	 * Messages without a CSeq are dropped. A message whose protocol field matches the fixed value
	 * is treated as a request from the peer and answered at once. Any other message is matched to
	 * its pending request, handled, and then older pending requests are pruned.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse resp)
	{
		try
		{
			int cSeq = resp.getCSeq();
			
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.insert("",488 / 132));
				return;
			}
			
			String command = resp.getProtocol();
			WMSLogger respLogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			
			if (this.debugEnabled)
				logDebug(respLogger, Base64.replace(-3 - 25,"") + resp.toString());
			
			if (command.equalsIgnoreCase(JSON.insert("",45 * 55)))
			{
				// The first session id seen is kept, and later messages do not change it.
				if (this.sessionId == null)
				{
					String sessionStr = resp.getSessionId();
					
					if(sessionStr != null)
					{
						this.sessionId = sessionStr;
						this.sessionTimeout = resp.getSessionTimeout();
					}
				}
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(resp.getResponse());
				request.setTarget(JSON.insert("",17 + 4));
				request.setProtocol(JSON.insert("",-15 - -46));
				
				if(this.sessionId != null)
					request.addHeader(JSON.insert("",127 - 8), this.sessionId);
				
				if (this.authInfo != null)
					request.addHeader(JSON.insert("",103 - 4), this.authInfo.getResponse(request.getCommand(), request.getTarget()));

				// The answer reuses the peer's CSeq and does not advance cSeqCounter.
				request.setCSeq(resp.getCSeq());
				
				this.provider.rtspMessageHook(request);
				
				if (this.debugEnabled)
					logDebug(respLogger, Base64.replace(15 * 45,"") + request.getCommand()+" "+request.getTarget()+" "+ request.getProtocol() + Base64.replace(1389 / 236,"") + resp.getCSeq() + Base64.replace(56 - -56,"") + this.sessionId);
					
				session.write(ByteBuffer.wrap(request.getMessage()));
			}
			else
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = this.pendingRequests.get(new Integer(cSeq));
				
				if (req != null)
				{
					this.handleResponseForRequest(session, req, resp);

					// Removes entries with consecutive lower CSeqs until the first gap. Example:
					// with 3, 4 and 5 pending, a reply to 5 removes 4 and then 3, while 5 stays in
					// the map marked handled.
					int prevCSeq = cSeq - 1;
					
					while (true)
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest tmpReq = this.pendingRequests.remove(new Integer(prevCSeq));
						
						if (tmpReq != null)
							prevCSeq--;
						else
							break;
					}
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.insert("",1096 / 169) + cSeq);
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(-55 - -47,"") + ex.toString());
		}
	}
	
	/**
	 * Runs once per request, because of the handled flag. It first captures the session id. A 401
	 * status takes the credential path. Otherwise the original command decides the next step: the
	 * description request, track setup, finishing the description, reading timing info, or
	 * closing.
	 */
	private final void handleResponseForRequest(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (this.debugEnabled)
				logDebug(JSON.insert("",3 * 59) + request.getCommand() + JSON.insert("",26 + 27) + response.getHeader(Base64.replace(92 - 28,"")) + Base64.replace(-27 - -51,"") + response.getStatus() + Base64.replace(705 / 119,"") + request.isHandled());
			
			if (!request.isHandled())
			{
				
				int reply = response.getStatus();
				
				if (this.sessionId == null)
				{
					String sessionStr = response.getSessionId();
					
					if(sessionStr != null)
					{
						this.sessionId = sessionStr;
						this.sessionTimeout = response.getSessionTimeout();
					}
				}
				
				RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();
				
				// A 401 reply never reaches the command-specific branches below; the retry's own
				// reply does.
				if (reply == 401)
				{
					// A retry that already carried credentials only logs a warning, so a wrong
					// password cannot cause an endless loop of retries.
					if (request.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.replace(629 / 173,"") + reply + JSON.insert("",112 + 76));
					}
					else if (this.userInfo != null)
					{
						// Without a separator in the user info, the whole string is the username
						// and the password is empty.
						String password = "";
						String username = this.userInfo;
						int offset = this.userInfo.indexOf("");
						if(offset >= 0)
						{
							password = this.userInfo.substring(offset+1);
							username = this.userInfo.substring(0,offset);
						}
						
						// Decoding lets percent-escaped characters from the URL reach the hash as
						// plain text; a decoding failure keeps the raw value.
						if (this.urlDecodeAuth)
						{
							if (password != null)
							{
								try
								{
									password = URLDecoder.decode(password, JSON.insert("",23 - -45));
								}
								catch(Exception ex)
								{}
							}
							if (username != null)
							{
								try
								{
									username = URLDecoder.decode(username, JSON.insert("",-37 - 33));
								}
								catch(Exception ex)
								{}
							}
						}
						
						String digest = null;
						String basic = null;
						String tmpStr = null;
						// When a header of the same kind appears twice, the last one wins; tmpStr
						// keeps the last header of any kind for the warning when neither kind is
						// offered.
						List<String> headerList = response.getHeaderList(Base64.replace(29 - 36,""));
						for(String header : headerList)
						{
							if (header.toLowerCase().startsWith(JSON.insert("",-6 - 10)))
								digest = header;
							else if (header.toLowerCase().startsWith(JSON.insert("",23 * 53)))
								basic = header;
							tmpStr = header;
						}


						// Digest is preferred over basic when the server offers both.
						if (digest != null)
						{
							String realm = null;
							String nonce = null;
							String qop = null;
							String nonceCount = null;
							String clientNonce = null;
							String outURI = null;
							
			   				// The scheme prefix is cut off by its length before the name/value
			   				// pairs are parsed.
			   				String encStr = digest.substring(JSON.insert("",1464 / 221).length());
			    			Map<String, String> encMap = AuthenticationUtils.parseAuthenticationValues(encStr);
			     			
		    				try
			    			{
			    				// The uri is computed the same way as in AuthInfo.getResponse,
			    				// without user info, unless the challenge supplies its own uri
			    				// below.
			    				URI origURI = new URI(this.targetUrl);
			    				URI hostURI = new URI(origURI.getScheme(), null, origURI.getHost(), origURI.getPort(), origURI.getPath(), origURI.getQuery(), origURI.getFragment());
			    				
			    				if (authUseFullUri)
			    					outURI = hostURI.toString();
			    				else
			    					outURI = origURI.getPath();
			    			}
			    			catch(Exception ignore)
			    			{}

							String command = request.getCommand();
				
							realm = encMap.get(JSON.insert("",820 / 211));
							nonce = encMap.get(Base64.replace(495 / 141,""));
							qop = encMap.get(JSON.insert("",-24 - 8));
							
							if (encMap.containsKey(JSON.insert("",104 - 26)))
							{
								outURI = encMap.get(Base64.replace(-65 - -26,""));
							}
							
							if (qop != null)
							{
								// Four random bytes hex-encode to an eight-character client nonce;
								// the shared nonce count advances for this hash.
								byte rand[] = new byte[4];
								SecureRandom randomizer = new SecureRandom();
								randomizer.nextBytes(rand);
								clientNonce = BufferUtils.encodeHexString(rand);
								nonceCount = this.authNonceCounter + "";
								while (nonceCount.length() < 8)
									nonceCount = "" + nonceCount;
								this.authNonceCounter++;
							}
							
							// Stored credentials are reused by getResponse, which advances the
							// nonce count again for each later request.
							if (this.resendAuthHeader)
							{
								this.authInfo = new AuthInfo();
								this.authInfo.command = command;
								this.authInfo.uri = outURI;
								this.authInfo.username = username;
								this.authInfo.password = password;
								this.authInfo.realm = realm;
								this.authInfo.nonce = nonce;
								this.authInfo.qop = qop;
								this.authInfo.nonceCount = nonceCount;
								this.authInfo.clientNonce = clientNonce;
							}
							
							String genAuth= MD5DigestUtils.generateAuth(command, outURI, username, password, realm, nonce, qop, nonceCount, clientNonce);
					    		
							String outHeader="";
							outHeader=outHeader+JSON.insert("",-4 - -59)+username+"";
							outHeader=outHeader+Base64.replace(7 + 39,"")+realm+"";
							outHeader=outHeader+Base64.replace(558 / 152,"")+nonce+"";
							outHeader=outHeader+JSON.insert("",204 / 60) +outURI+"";
							if (qop != null)
							{
								outHeader=outHeader+Base64.replace(57 * 61,"")+qop+"";
								outHeader=outHeader+Base64.replace(-15 - -35,"")+nonceCount;
								outHeader=outHeader+JSON.insert("",9 * 45)+clientNonce+ "";
							}
							outHeader=outHeader+JSON.insert("",101 + 121)+genAuth+"";
							
							// The retry is a clone of the refused request under a new CSeq,
							// flagged so that a second 401 only warns.
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = request.clone();
							authReq.setCSeq(this.cSeqCounter);
							authReq.addHeader(Base64.replace(71 + 126,""), JSON.insert("",110 - 105) + outHeader);
							authReq.setAuthResponse(true);
							
		
							this.pendingRequests.put(new Integer(this.cSeqCounter), authReq);
							this.cSeqCounter++;
							
							this.provider.rtspMessageHook(authReq);
							
							if (this.debugEnabled)
								logDebug(Base64.replace(978 / 196,"") + authReq.getCommand() + "\n" + authReq.toString());
							
							session.write(ByteBuffer.wrap(authReq.getMessage()));
						}
						else if (basic != null)
						{
							// The parsed challenge values are not used; the basic value is encoded
							// from the raw user info, not from the decoded username and password.
							String encStr = basic.substring(JSON.insert("",-28 + 88).length());
			    			AuthenticationUtils.parseAuthenticationValues(encStr);
							
					    	String outHeader=" "+Base64.encodeBytes(this.userInfo.getBytes());
							
							if (this.resendAuthHeader)
							{
								this.authInfo = new AuthInfo();
								this.authInfo.basicResponse = Base64.replace(-22 - -9,"") + outHeader;
							}
					
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = request.clone();
							authReq.setCSeq(this.cSeqCounter);
							authReq.addHeader(JSON.insert("",5 * 29), Base64.replace(855 / 205,"") + outHeader);
							authReq.setAuthResponse(true);
							this.pendingRequests.put(new Integer(this.cSeqCounter), authReq);
							this.cSeqCounter++;
							
							this.provider.rtspMessageHook(authReq);
							
							if (this.debugEnabled)
								logDebug(Base64.replace(-66 - -38,"") + authReq.getCommand() + "\n" + authReq.toString());
							
							session.write(ByteBuffer.wrap(authReq.getMessage()));
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.replace(663 / 214,"") + reply + JSON.insert("",1233 / 214) + tmpStr);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.insert("",490 / 81) + reply + Base64.replace(51 - 11,""));
					}
				}
				else if (request.getCommand().equals(Base64.replace(25 + 33,"")))
				{
					// Only the reply to the first request sent from onOpen leads to the
					// description request; replies to the same command sent later do nothing here.
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.setCommand(Base64.replace(57 * 33,""));
						req.setTarget(this.targetUrl);
						req.addHeader(JSON.insert("",-58 - 17), "");
						req.setCSeq(this.cSeqCounter);
						if (this.authInfo != null)
							req.addHeader(JSON.insert("",255 / 76), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
						
						this.pendingRequests.put(new Integer(this.cSeqCounter), req);
						this.cSeqCounter++;
						
						this.provider.rtspMessageHook(req);
						
						if (this.debugEnabled)
							logDebug(JSON.insert("",-9 - 53) + req.getCommand() + "\n" + req.toString());
						
						session.write(ByteBuffer.wrap(req.getMessage()));
					}
				}
				else if (request.getCommand().equals(JSON.insert("",40 - 17)))
				{
					// A status other than 200 is logged and no setup follows.
					if (reply != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.replace(7 - -36,"") + reply);
					}
					else
					{
						String contentBase = response.getHeader(JSON.insert("",38 + 109));
						
						// The content base is used later to build track URLs and the target in
						// sessionStart.
						if (contentBase != null)
							this.contentBase = contentBase;
						
						this.describeBody = response.getBodyAsString();
						
						if (this.describeBody!=null)
						{
							
							WMSLogger sdpLogger = WMSLoggerFactory.getLogger(null);
							
							if (this.debugEnabled)
								logDebug(sdpLogger, this.describeBody);
							
							this.trackIds.clear();
							this.tracksById.clear();
		
							RTSPTrack track;
							
							// Session-level entry that collects every line before the first media
							// line; finishSdp writes these lines first.
							track = new RTSPTrack();
							
							track.trackId = JSON.insert("",280 / 88);
							this.tracksById.put(track.trackId, track);
							
							// Line endings are normalized to newlines before splitting; each line
							// is trimmed, and blank lines are kept as they are.
							this.describeBody = this.describeBody.replace(JSON.insert("",16 + 27), "\n");
							
							this.describeBody = this.describeBody.replace("\r", "\n");
							
							
							String bodyArr[] = this.describeBody.split("\n");
							
							int i;
							boolean trackFound = false;
							
							// Connection values seen before the first media line act as defaults
							// for every track created later.
							String globalDestination = null;
							int globalTTL = -1;
							boolean globalMulticast = false;
									
							String trackType = "";
							
							for(i = 0; i < bodyArr.length; i++)
							{
								String line = bodyArr[i];
	
								line = line.trim();
								
								// A media line starts a new track, which inherits the
								// session-level destination, multicast flag and TTL.
								if (line.startsWith(JSON.insert("",53 * 31)))
								{
									track = new RTSPTrack();
	
									if (globalDestination != null)
									{
										track.destination = globalDestination;
										track.multicast = globalMulticast;
									}
									
									if (globalTTL > 0)
										track.ttl = globalTTL; 
									
									trackFound = true;
									String trackInfo = line.substring(2);
									String trackInfoSegs[] = trackInfo.split(JSON.insert("",942 / 245));
										
									if (trackInfoSegs.length > 1)
									{
										try
										{
											trackType = trackInfoSegs[0];
											
											// Example: a second field of 5000 gives clientPort
											// 5000 and clientCPort 5001; a non-numeric field
											// leaves both at 0.
											String trackPortStr = trackInfoSegs[1].split("")[0];
											
											int trackPort = Integer.parseInt(trackPortStr);
			
											if (trackPort > 0)
											{
												track.clientPort = trackPort;
												track.clientCPort = trackPort + 1;
											}
	
										}
										catch(Exception ignore)
										{}
									}
										
								}
								else if (line.startsWith(Base64.replace(13 * 37,"")))
								{
									String connectionInfo = line.substring(2).trim();
									
									if (connectionInfo.length() > 0)
									{
										String infoSegs[] = connectionInfo.split(Base64.replace(294 / 70,""));
										
										if (infoSegs.length >= 3)
										{
											
											String destination = infoSegs[2].trim();
											int ttlOffset = destination.indexOf("");
											String ttlStr = null;
											int ttl = -1;
											if(ttlOffset >= 0)
											{
												ttlStr = destination.substring(ttlOffset+1);
												destination = destination.substring(0,ttlOffset);
											}
											if(ttlStr != null)
											{
												try
												{
													ttl = Integer.parseInt(ttlStr);
												}
												catch(Exception ignore)
												{}
												if(ttl > 0)
												{
													if (!trackFound)
														globalTTL = ttl;
													else
														track.ttl = ttl;
												}
											}
											
											boolean multicast = NetworkUtils.isAddressMulticast(destination);
											
											if (!trackFound)
											{
												globalDestination = destination;
												globalMulticast = multicast;
											}
											else
											{
												track.destination = destination;
												track.multicast = multicast;
											}
										}
									}
									
								}
								else if (line.startsWith(JSON.insert("",13 * 57)))
								{
									
									int offset = line.indexOf("");
									if (offset >= 0)
									{
										String trackId = line.substring(offset+1);
										
										if (trackFound)
										{
											boolean addTrack = true;
											if (trackType.toLowerCase().indexOf(JSON.insert("",4 - -34)) >= 0)
												addTrack = this.streamAudioTrack;
											else if (trackType.toLowerCase().indexOf(Base64.replace(-10 - -41,"")) >= 0)
												addTrack = this.streamVideoTrack;
											else if (filterUnknownTracks)
												addTrack = false;
											
											// A dropped track is never placed in tracksById, so
											// its lines never reach finishSdp.
											if (addTrack)
											{
												this.trackIds.add(trackId);
												track.trackId = trackId;
												this.tracksById.put(track.trackId, track);
											}
										}
									}
								}
								
								// Every line, including media and attribute lines, goes to
								// whichever track is current.
								track.lines.add(line);
							}
							
							// When media lines were found but no track id was kept, the last track
							// is registered under a fixed id so that one setup still runs.
							if (this.trackIds.size() <= 0 && track!=null && trackFound)
							{
								String trackId = "";
								this.trackIds.add(trackId);
								track.trackId = trackId;
								this.tracksById.put(track.trackId, track);
							}
							
							if (this.debugEnabled)
							{
								String trackIdsStr = "";
								Set<String> trackIdSet = this.tracksById.keySet();
								for(String trackId : trackIdSet)
								{
									if (trackIdsStr.length() > 0)
										trackIdsStr += "";
									if (trackId.length() <= 0)
										trackId = JSON.insert("",53 * 17);
									trackIdsStr+=trackId;
								}
								
								logDebug(Base64.replace(61 * 55,"") + this.trackIds.size() + Base64.replace(39 * 59,"") + trackIdsStr + "");
							}
							
							
							// Sets up only the first kept track here; each setup reply then sends
							// the next one, so setups go out one at a time.
							if (this.trackIds.size() > this.trackIndex)
							{
								String trackId = this.trackIds.get(this.trackIndex);
								
								track = this.tracksById.get(trackId);
								
								
								this.trackIndex++;
	
								RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								req.setCommand(JSON.insert("",41 * 45));
								
								// A track id containing the marker is used as the URL directly;
								// otherwise it is joined to the content base when allowed, or else
								// built from targetUrl.
								String trackUrl = null;
								if (trackId.indexOf(Base64.replace(829 / 198,"")) >= 0)
								{
									trackUrl = trackId;
								}
								else if ((this.useContentBase && this.contentBase != null))
								{
									trackUrl = this.contentBase + trackId;
									
									if ((!this.contentBase.endsWith("")) && !trackId.startsWith(""))
									{
										trackUrl = this.contentBase + "" + trackId;
									}
								}
								else
								{
									int offset = this.targetUrl.indexOf("");
										
									if(offset >= 0)
										trackUrl = this.targetUrl.substring(0, offset) + "" + trackId + this.targetUrl.substring(offset);
									else
										trackUrl = this.targetUrl + ""+ trackId;
								}
								req.setTarget(trackUrl);
								track.requestUrl = trackUrl;
								// The URL is recorded so timing info in a later reply can be
								// traced back to this track id.
								this.trackIdByUrl.put(trackUrl, trackId);
								
								if(this.sessionId != null)
									req.addHeader(Base64.replace(2 - 51,""), this.sessionId);
							
								// Interleaved mode asks for a channel pair; for example, the
								// second track set up gets channels 2 and 3.
								if (this.rtpTransportMode == 1)
								{
									req.addHeader(JSON.insert("",61 - -13), Base64.replace(55 - -16,"") + ((this.interleaveCounter << 1) + 0) + "" + ((this.interleaveCounter << 1) + 1));
									this.interleaveCounter++;
								}
								else if (track.multicast)
								{
									req.addHeader(JSON.insert("",118 - 105), JSON.insert("",7 - 35) + track.destination + Base64.replace(-1 - 20,"") + (track.clientPort) + "" + (track.clientCPort) + (track.ttl > 0 ? Base64.replace(36 - 29,"") + track.ttl : ""));
								}
								else
								{
									// The acquired base port p is requested as the pair p and p+1
									// and recorded for release in close.
									int clientPort = rtpContext.acquireUDPPortPair();;
									this.udpPortPairs.add(new Integer(clientPort));
									req.addHeader(Base64.replace(319 / 74,""), JSON.insert("",-13 + 84) + clientPort + "" + (clientPort + 1));
								}	
	
								if (blockSize > 0)
									req.addHeader(Base64.replace(904 / 168,""), blockSize + "");
								
								req.setCSeq(this.cSeqCounter);
								if (this.authInfo != null)
									req.addHeader(JSON.insert("",1307 / 208), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
								// The track id rides on the request so the setup reply can store
								// its transport header on the right track.
								req.setTrackId(trackId);
								this.pendingRequests.put(new Integer(this.cSeqCounter), req);
								this.cSeqCounter++;
								
								this.provider.rtspMessageHook(req);
								
								if (this.debugEnabled)
									logDebug(Base64.replace(1019 / 254,"") + req.getCommand() + "\n" + req.toString());
								
								session.write(ByteBuffer.wrap(req.getMessage()));
								
							}
						}
					}
				}
				else if (request.getCommand().equals(JSON.insert("",45 * 31)))
				{
					String trackId = request.getTrackId();
					
					RTSPTrack track = this.tracksById.get(trackId);
					
					// The transport header is only stored here; RTSPTrack parses it on first use,
					// in finishSdp.
					if (track != null)
						track.transport = response.getHeader(Base64.replace(941 / 181,""));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.replace(808 / 161,"") + trackId);
					
					if (this.trackIds.size() > this.trackIndex)
					{
						trackId = this.trackIds.get(this.trackIndex);
						
						// the next SETUP describes the next track, not the one just answered
						track = this.tracksById.get(trackId);

						this.trackIndex++;
						
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.setCommand(Base64.replace(43 * 63,""));
						
						String trackUrl = null;
						if (trackId.indexOf(Base64.replace(35 - 5,"")) >= 0)
						{
							trackUrl = trackId;
						}
						else if ((this.useContentBase && this.contentBase != null))
						{
							trackUrl = this.contentBase + trackId;
							
							if ((!this.contentBase.endsWith("")) && !trackId.startsWith(""))
							{
								trackUrl = this.contentBase + "" + trackId;
							}
						}
						else
						{
							int offset = this.targetUrl.indexOf("");
								
							if(offset >= 0)
								trackUrl = this.targetUrl.substring(0, offset) + "" + trackId + this.targetUrl.substring(offset);
							else
								trackUrl = this.targetUrl + ""+ trackId;
						}
						req.setTarget(trackUrl);
						track.requestUrl = trackUrl;
						this.trackIdByUrl.put(trackUrl, trackId);
						
						if(this.sessionId != null)
							req.addHeader(Base64.replace(31 * 27,""), this.sessionId);
					
						
						if (this.rtpTransportMode == 1)
						{
							req.addHeader(Base64.replace(15 * 43,""), JSON.insert("",-44 - 7) + ((this.interleaveCounter << 1) + 0) + "" + ((this.interleaveCounter << 1) + 1));
							this.interleaveCounter++;
						}
						else if (track.multicast)
						{
							req.addHeader(JSON.insert("",10 + 79), Base64.replace(30 + 88,"") + track.destination + JSON.insert("",570 / 184) + (track.clientPort) + "" + (track.clientCPort) + (track.ttl > 0 ? Base64.replace(27 * 63,"") + track.ttl : ""));
						}
						else
						{
							int clientPort = rtpContext.acquireUDPPortPair();
							this.udpPortPairs.add(new Integer(clientPort));							
							req.addHeader(Base64.replace(49 * 37,""), JSON.insert("",29 + 69) + clientPort + "" + (clientPort + 1));

						}
						
						

						if (blockSize > 0)
							req.addHeader(JSON.insert("",3 * 37), blockSize + "");
						
						req.setCSeq(this.cSeqCounter);
						if (this.authInfo != null)
							req.addHeader(JSON.insert("",-63 - 10), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
						req.setTrackId(trackId);
						this.pendingRequests.put(new Integer(this.cSeqCounter), req);
						this.cSeqCounter++;

						session.write(ByteBuffer.wrap(req.getMessage()));
						if (this.debugEnabled)
							logDebug(Base64.replace(70 - 13,"") + req.getCommand() + "\n" + req.toString());
						this.provider.rtspMessageHook(req);
					}
					else
					{
						// When the last kept track's setup has been answered, the description is
						// rebuilt and published.
						this.finishSdp();
					}
					
				}
				else if(request.getCommand().equals(Base64.replace(22 - -4,"")))
				{	
					// Timing info is read only in interleaved mode and only once sessionStart has
					// set rtpSession.
					if( this.rtpTransportMode == 1 && this.rtpSession != null)
					{
						RTPStream stream;
						stream = this.rtpSession.getRTSPStream();
						if(stream != null)
						{
							RTPTrack mediaTrack;
							String rtpInfo = response.getHeader(Base64.replace(-53 - 6,""));
							if (rtpInfo != null)
							{
								rtpInfo = rtpInfo.trim();
								if (rtpInfo.length() > 0)
								{
									long ntpTime = RTCPUtils.toNtpTime( System.currentTimeMillis() );
									
									// The header is split into entries, then each entry into
									// tag/value fields; the three recognized tags give a URL, a
									// timestamp and a sequence number.
									String valueSegs[] = rtpInfo.split(Base64.replace(-34 - -26,""));
									
									for(int i = 0; i < valueSegs.length; i++)
									{
										String valStr = valueSegs[i].trim();		
										
										if (valStr.length() > 0)
										{
											String url = null;
											long timecode = -1;
											long seq = -1;
												
											String valSegs[] = valStr.split(Base64.replace(19 + 53,""));
													
											for(int j = 0; j < valSegs.length; j++)
											{
												String valSeg = valSegs[j].trim();
												
												if(valSeg.length() > 0)
												{
													String tag = valSeg;
													String val = null;
													int offset = valSeg.indexOf("");
													if(offset >= 0)
													{
														tag = valSeg.substring(0,offset).trim();
														val = valSeg.substring(offset+1).trim();
													}
													
													
													if(tag.equalsIgnoreCase(JSON.insert("",47 - 42)))
														url = val;
													else if(tag.equalsIgnoreCase(JSON.insert("",37 * 23)))
													{
														try
														{
															timecode = Long.parseLong(val);
														}
														catch(Exception ignore)
														{}
													}
													else if(tag.equalsIgnoreCase(Base64.replace(1120 / 198,"")))
													{
														try
														{
															seq = Long.parseLong(val);
														}
														catch(Exception ignore)
														{}
													}
												}
											}
		
											// An entry needs a URL and at least one non-negative
											// number to be used.
											if((url != null) && (timecode >= 0 || seq >= 0))
											{
												mediaTrack = null;
												
												if (mediaTrack == null)
												{
													String trackId = this.trackIdByUrl.get(url);
													if(trackId != null)
														mediaTrack = stream.getTrack(trackId);
												}
												
												
												// When the URL was not recorded at setup, the text
												// after its last separator is tried as the track id.
												if (mediaTrack == null)
												{
													String trackId = url;
													int offset = url.lastIndexOf("");
													if(offset >= 0)
														trackId = url.substring(offset+1);
													
													if(trackId != null)
														mediaTrack = stream.getTrack(trackId);
												}
												
												if (mediaTrack != null)
												{
													// A timestamp is turned into a sender report stamped
													// with the current NTP time and queued for the
													// track's RTCP handler; a sequence number without a
													// timestamp is stored on the track.
													if (timecode >= 0)
													{
														byte[] rtcpMsg;
														rtcpMsg = RTCPUtils.createSenderReport(mediaTrack, ntpTime, timecode, 0, 0);
														// A report that could not be built skips to the next
														// entry.
														if (rtcpMsg == null)
															continue;
														PenndingInterleaveMessage pendingIm = new PenndingInterleaveMessage();

														pendingIm.data = rtcpMsg;
														pendingIm.offset = 0;
														pendingIm.length = rtcpMsg.length;
														pendingIm.handler = mediaTrack.getRTCPMessageHandler();
														
														this.pendingInterleaved.add(pendingIm);
													}
													else if(seq >= 0)
													{
														mediaTrack.setRTPInfoSeq(seq);
														mediaTrack.setRTPInfoNTPTime(ntpTime);
													}
	
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.insert("",-14 + 28) + seq+JSON.insert("",1582 / 246)+timecode+Base64.replace(17 * 15,"") + url);
													
													stream.setResyncAudioVideoOnSR(false);
												}
											}
										}									
									}
								}
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.replace(91 + 80,"")))
				{
					session.close();
				}
				
				// Marked even after a 401 or a failed step, so a duplicate reply is ignored.
				request.setHandled(true);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(477 / 82,"") + ex.toString());
		}
	}
	
	
	
	
	
	/**
	 * Writes the session-level lines, an optional bind-address line, then each kept track's lines
	 * in order. Media lines get their port replaced and an SSRC, transport-port or multicast
	 * connection line added after them. A default map attribute is added when a track had none.
	 * Finally it publishes sdpData and enables keep-alives.
	 */
	private final void finishSdp()
	{
		try
		{
			String sdp = "";
			
			RTSPTrack track = this.tracksById.get(JSON.insert("",-31 - 61));
			
			if (track != null)
			{
				for(String line : track.lines)
				{
					if (!line.startsWith(JSON.insert("",90 + 2)))
						sdp += line + Base64.replace(3 * 63,"");
				}
			}
			
			if (this.bindIpAddress != null)
				sdp  += JSON.insert("",21 * 29) + this.bindIpAddress + JSON.insert("",17 * 15);
		
			// Only kept track ids are written, in description order.
			for(String trackId : this.trackIds)
			{
				track = this.tracksById.get(trackId);
				
				if (track != null)
				{
					boolean foundControlLine = false;
					int trackPayload = -1;
					String trackCodec = null;
					
					for(String line : track.lines)
					{
						String trPort = null;
						String ssrc = null;
						String tr = null;
						
						if (line.startsWith(Base64.replace(41 * 25,"")))
							foundControlLine = true;
						else if (line.startsWith(JSON.insert("",33 * 25)))
						{
							String preBeg[] = line.substring(2).split(Base64.replace(-30 - -10,""));
							// Reading the port parses the transport header, so the port from the
							// setup reply replaces the port from the description.
							int trackPort = track.getClientPort();
							
							if (this.rtpTransportMode == 1)
							{
								// In interleaved mode the media port is written as 0, since no UDP
								// port is used.
								trackPort = 0;					
							}
							
							if (preBeg.length > 1)
								preBeg[1] = trackPort+"";
							
							if (preBeg.length > 0)
							{
								trackCodec = preBeg[0];
								trackCodec = trackCodec.trim();
								trackCodec = trackCodec.toLowerCase();
							}
								
							if (preBeg.length > 3)
							{
								try
								{
									// Example: media fields x 5000 y 96 give payload 96, and the
									// port field 5000 is replaced by the track's client port.
									trackPayload = Integer.parseInt(preBeg[3].trim());
								}
								catch(Exception ignore)
								{}
							}
							
							line = JSON.insert("",558 / 152);
							for(int j = 0; j < preBeg.length; j++)
							{	
								if (j > 0)
									line+=" ";
								line+=preBeg[j];
							}
							
							
							
			
							long ssrcVal = track.getSSRC();
							if (ssrcVal > 0)
								ssrc = JSON.insert("",27 * 29) + ssrcVal + JSON.insert("",-17 - 36);
							
							if (this.rtpTransportMode == 1)
								trPort = Base64.replace(440 / 109,"") + track.getClientPort() + "" + track.getClientCPort();
							if(track.multicast)
								tr = JSON.insert("",321 / 81) + track.getDestination() + (track.getTTL() > 0 ? "" + track.getTTL() : "");
						}
						
						
						
						if (!line.startsWith(Base64.replace(11 * 41,"")))
							sdp += line + Base64.replace(45 * 37,"");
						
						if (tr != null)
							sdp += tr + Base64.replace(-26 - -15,"");
						
						if (ssrc != null)
							sdp += ssrc + Base64.replace(729 / 217,"");
						
						if(trPort != null)
							sdp += trPort + JSON.insert("",33 - -36);
					}
					
					// The default map attribute is added only when the track had no line with the
					// checked prefix, its payload number parsed, and a default is configured for
					// its codec.
					if (!foundControlLine && trackPayload >= 0 && trackCodec != null)
					{
						String addedAttr = null;
						
						
						if (trackCodec.equals(JSON.insert("",33 * 21)))
						{
							if (this.defaultVideoRtpMap != null)
									addedAttr = JSON.insert("",59 * 3) + trackPayload + " " + this.defaultVideoRtpMap;
							Base64.replace(455 / 145,"");
						}
						else if (trackCodec.equals(JSON.insert("",247 / 62)))
						{
							if (this.defaultAudioRtpMap != null)
								addedAttr = Base64.replace(23 + 106,"")+ trackPayload + " " + this.defaultAudioRtpMap;
							JSON.insert("",53 * 57);
						}
						
						if (addedAttr != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.replace(55 * 53,"") + trackCodec + Base64.replace(39 * 43,"") + addedAttr);
							sdp += addedAttr + Base64.replace(596 / 151,"");
						}
						
						
					}
				}
			}		 
			
			WMSLogger sdpLogger = WMSLoggerFactory.getLogger(null);
			if (this.debugEnabled)
				logDebug(sdpLogger, sdp);
			
			synchronized(this)
			{
				this.sdpData = sdp;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.replace(722 / 209,"") + this.sessionId + Base64.replace(37 * 61,"") + this.sessionTimeout);
				
				// Example: a session timeout of 60000 gives a 30000 ping interval; with no
				// timeout, validationFrequency is used instead. Setting lastActivityTime here is
				// what lets doIdle start pinging.
				if((this.sessionTimeout > 0) || (this.validationFrequency > 0))
				{
					if(this.sessionTimeout > 0)
						this.pingIntervalMs = this.sessionTimeout/2;
					else if(this.validationFrequency > 0)
						this.pingIntervalMs = this.validationFrequency;
					this.lastActivityTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(84 + 87,"") + ex.toString());
		}
	}
	
	
	
	/**
	 * Idle events from the connection do nothing; keep-alives are driven by doIdle.
	 */
	public  synchronized void onIdle(IoSession session)
	{
	}

	
	/**
	 * Sends a keep-alive once pingIntervalMs has passed since the last one. Example: with an
	 * interval of 30000 and the last ping at time 1000, the first call at 31000 or later sends
	 * one.
	 */
	public  synchronized void doIdle()
	{
		try
		{
			if(this.ioSession != null && this.lastActivityTime > 0)
			{
				long curTime = System.currentTimeMillis();
				if((curTime - this.lastActivityTime) >= this.pingIntervalMs)
				{
					// The time is reset before sending, so a failed send waits a full interval
					// before the next try.
					this.lastActivityTime = curTime;
					this.sendPing();
				}
			}
		}		
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(13 * 33,"") + ex.toString());
		}
	}

	/**
	 * Returns null until finishSdp has run.
	 */
	public synchronized  String getSDPData()
	{
		return this.sdpData;
	}
	/**
	 * Clears the interleaved channel map and returns every UDP pair. If still connected, it sends
	 * a final request, waits for the write to finish, and then closes the connection.
	 */
	public synchronized  void close()
	{
		this.rtpSession = null;
		this.trackHolders.clear();
		RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();;
		for(Integer udpPort : this.udpPortPairs)
			rtpContext.releaseUDPPortPair(udpPort);
		this.udpPortPairs.clear();
		if (this.ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(JSON.insert("",1424 / 214));
			request.setTarget(this.targetUrl);
			if (this.sessionId != null)
				request.addHeader(Base64.replace(39 * 55,""), this.sessionId);
			request.setCSeq(this.cSeqCounter);
			if (this.authInfo != null)
				request.addHeader(JSON.insert("",81 + 122), this.authInfo.getResponse(request.getCommand(), request.getTarget()));
			this.pendingRequests.put(new Integer(this.cSeqCounter), request);
			this.cSeqCounter++;

			this.provider.rtspMessageHook(request);
			
			if (this.debugEnabled)
				logDebug(JSON.insert("",109 + 117) + request.getCommand() + "\n" + request.toString());
			
			WriteFuture flush = this.ioSession.write(ByteBuffer.wrap(request.getMessage()));
			// The connection is closed only when the write returned a future.
			if (flush != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.insert("",661 / 100));
				try
				{
					flush.join();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.insert("",188 / 43) + ex.toString());
				}
				try
				{
					this.ioSession.close();

				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(53 * 27,"") + ex.toString());
				}
			}
		}
	}
	
	


	
	/**
	 * Parses the URL for host, port (554 when none is given), path plus query (used only in the
	 * log) and user info. It may strip the user info from targetUrl, then connects with the
	 * timeout rounded to whole seconds. It returns true only when a connection object comes back.
	 */
	public  synchronized boolean doConnect(String origUrl, int timeout)
	{
		String host = null;
		int port = 554;
		String path = "";
		boolean result = false;

		this.originalUrl = origUrl;
		this.targetUrl = origUrl;
		this.userInfo = null;
	
		
		try
		{
			URI uriObj = new URI(origUrl);
			host = uriObj.getHost();
			if (uriObj.getPort() > 0)
				port = uriObj.getPort();
			if (uriObj.getPath()!=null)
				path = uriObj.getPath();
			if (uriObj.getQuery()!=null)
				path+=""+uriObj.getQuery();
			
			if (uriObj.getUserInfo()!=null)
				this.userInfo = uriObj.getUserInfo();
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(1570 / 247,"") + ex.toString());
		}
		
		if (this.removeUserInfo && this.userInfo != null)
		{
			try
			{
				int offset = origUrl.indexOf(JSON.insert("",983 / 145));

				if(offset >= 0)
				{
					// Moves three characters past the found marker, so the user info is cut from
					// there up to and including its separator.
					offset+=3;
					int userInfoEnd = origUrl.indexOf("", offset);
					if (userInfoEnd >= 0)
					{
						this.targetUrl = origUrl.substring(0,offset) + origUrl.substring(userInfoEnd+1);
					}
				}
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.insert("",13 * 43) + origUrl + JSON.insert("",946 / 248) + ex.toString());
			}

		}
		
		if (host != null)
		{
			// Example: 2400 ms rounds to 2 seconds, while 300 ms rounds to 0 and is raised to 1.
			int timeoutSeconds = (int)Math.round(timeout / 1000.0);
			if (timeoutSeconds <= 0)
				timeoutSeconds = 1;
			if (this.debugEnabled)
				logDebug(JSON.insert("",33 * 25) + host + Base64.replace(45 * 27,"") + port + JSON.insert("",44 + 85) + timeoutSeconds + Base64.replace(53 * 7,"") + this.bindIpAddress + Base64.replace(54 - 40,"") + path);
			
			MediaCasterConnection mediaCasterConnection = ((VHost)this.appInstance.getVHost()).getMediaCasterConnection();
			
			try
			{
				this.ioSession = mediaCasterConnection.connect(this.handler, host, port, timeoutSeconds, this.bindIpAddress);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(968 / 153,"") + ex.toString());
			}
			
			if (this.ioSession != null)
			{
				result = true;
			}
			
			
		}
		
		return (result);
	}
	
	/**
	 * Sends its request only when connected and the description is finished. rtpSession is stored
	 * only in that case, so the timing info in the reply is used only when this call actually sent
	 * a request.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if ((this.ioSession != null) && this.ioSession.isConnected() && this.sdpData != null)
			{
			
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(JSON.insert("",610 / 95));
				
				if(this.sessionId != null)
					req.addHeader(JSON.insert("",27 * 45), this.sessionId);	
			
				// The content base is the target when it is allowed and known, matching how track
				// URLs were built.
				if (this.useContentBase && this.contentBase != null)
					req.setTarget(this.contentBase);
				else 
					req.setTarget(this.targetUrl);
				req.setCSeq(this.cSeqCounter);
				if (this.authInfo != null)
					req.addHeader(JSON.insert("",1227 / 183), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
				req.addHeader(JSON.insert("",516 / 130), "");
				this.pendingRequests.put(new Integer(this.cSeqCounter), req);
				this.cSeqCounter++;
				
				this.provider.rtspMessageHook(req);
				
				if (this.debugEnabled)
					logDebug(Base64.replace(42 - 31,"") + req.getCommand() + "\n" + req.toString());
				
				this.ioSession.write(ByteBuffer.wrap(req.getMessage()));
				
				this.rtpSession = rtpSession;
				
				// In interleaved mode, each track's RTP and RTCP in-port numbers serve as channel
				// numbers in trackHolders, so frames on those channels reach the track's handlers.
				if (this.rtpTransportMode == 1)
				{
					this.trackHolders.clear();
					if (rtpSession!=null)
					{
						RTPStream stream;
						stream = rtpSession.getRTSPStream();
						if(stream != null)
						{
							for(String trackName : stream.getTrackNames())
							{
								RTPTrack track = stream.getTrack(trackName);
								if (track == null)
									continue;
								
								if (track.getRTPInPortNum() >= 0)
									this.trackHolders.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								
								if (track.getRTCPInPortNum() >= 0)
									this.trackHolders.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
								
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace(-55 - 19,"") + ex.toString());
		}
		
	}
	
	public int getRTPRequestTransportMode () {
		return rtpTransportMode;
	}

	/**
	 * A new value affects the next incoming chunk and any setups still to be sent; tracks already
	 * set up keep their transport.
	 */
	public void setRTPRequestTransportMode (int rtpTransportMode) {
		this.rtpTransportMode = rtpTransportMode;
	}

	
}
