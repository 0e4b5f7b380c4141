/*
 * Holds the state of one RTSP/RTP client session: its streams, the application instance it is
 * attached to, client request details, authentication handlers, redirect settings and per-session
 * packetizer overrides. Streams are kept both in a map by id and in an insertion-ordered list, and
 * the most recently added one acts as the current stream for I/O accounting and log values.
 * setAppInstance registers the session and arms a one-time shutdown. shutdown then disconnects
 * from the instance under its vhost's application write lock, checks the bytes that disconnect
 * hands back, and shuts down and drops every stream. RTSP method events go out to registered
 * listeners from a copied list, and updateLoggingValues and clearLoggingValues publish and
 * withdraw per-session global log values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod; the class itself only keeps the value and never
	 * reads it to decide anything.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

    protected String sessionId = null;
    protected String rtspTunnelingSessionId = null;
    /**
     * Same streams as streamsOrder, keyed by stream id; the two collections are changed together
     * by addRTSPStream, removeRTSPStream and shutdown.
     */
    protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
    /**
     * Insertion order of added streams; the last element is what getRTSPStream() with no argument
     * returns.
     */
    protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
    protected IVHost vhost = null;
    protected String userAgent = Base64.replace(-65 - -51, "");
    protected String cookieStr = null;
    protected String ip = Base64.replace(776 / 129, "");
    protected boolean isSessionValid = true;
    protected IAuthenticateRTSP authenticatePlayHandler = null;
    protected IAuthenticateRTSP authenticatePublishHandler = null;
    protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
    protected IApplicationInstance appInstance = null;
    /**
     * Non-null only between setAppInstance and the first shutdown that claims it; guarded by lock
     * so that only one caller runs the shutdown body.
     */
    protected IApplicationInstance appInstanceShutdown = null;
    protected boolean loggedConnect = false;
    protected WMSProperties properties = new WMSProperties();
    protected boolean isDescribe = false;
    protected boolean isAnnounce = false;
    protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
    /**
     * Wall-clock milliseconds at construction, set once and not changed by this class.
     */
    protected long timeCreated = -1L;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Separate baselines for addIOPerformance and addIOPerformance2, so two consumers can each
     * take deltas from the same live counter without sharing a starting point.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays -1 until setAppInstance copies the instance's RTP idle frequency, or until
	 * setIdleFrequency is called directly.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Play range bounds default to -1.0 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Per-session packetizer overrides keyed by sample rate, frame rate or packet type; each map
	 * is created lazily on the first put, so it is null until then.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * Status code used by redirectSession(String), which leaves this value as it is;
	 * redirectSession(String, int) replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.replace(529 / 173, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Monitor for appInstanceShutdown only; other fields are read and written without it.
	 */
	protected Object lock = new Object();
	
	protected BaseIoSession ioSession = null;

	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		// The connection type is set before any caller can use the holder, because shutdown passes
		// it to the instance's connection counter on disconnect.
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Sets the stream's back-reference, then indexes it by its own id. Adding a second stream with
	 * an id already present replaces the map entry, but both objects stay in streamsOrder.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Removes by id from the map and, only when something was found, drops that same object from
	 * the order list, so the two collections stay matched.
	 */
	public RTPStream removeRTSPStream(String streamName)
	{
		RTPStream stream = streams.remove(streamName);
		if(stream != null)
		{
			streamsOrder.remove(stream);
		}
		return stream;
	}

	public RTPStream getRTSPStream(String streamName)
	{
		return streams.get(streamName);
	}

	/**
	 * Returns the most recently added stream still present, or null when none are; accounting and
	 * logging code treats this as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream=null;
		if (streamsOrder.size()>0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards the touch to every stream held in the map; does nothing when the session has no
	 * streams.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}

	/**
	 * Shuts down with a fresh default status object.
	 */
	public void shutdown()
	{
		this.shutdown(new RTPRequestStatus());
	}

	/**
	 * Only the first call after setAppInstance does any work: the flag is taken and
	 * appInstanceShutdown cleared inside the lock, so concurrent or repeated calls see null and
	 * return without touching streams or the instance.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		boolean doSessionShutdown = false;
		synchronized(lock)
		{
			if (appInstanceShutdown!=null)
			{
				doSessionShutdown = true;
				this.appInstanceShutdown = null;
			}
		}
		
		if (doSessionShutdown)
		{
			// The disconnect and key check run only when the session was marked connected and an
			// instance is set; the connected flag is cleared even when appInstance is null.
			if(isConnected())
			{
				if(appInstance != null)
				{
					byte[] reqKey = disconnectFromInstance(appInstance);
					if (reqKey!=null)
						verifyKey(reqKey);
				}
				
				setConnected(false);
			}
			
			// Deregisters from the instance whether or not the session was connected, undoing the
			// addRTPSession done in setAppInstance.
			appInstance.removeRTPSession(this);
			
			for(RTPStream stream : streams.values())
			{
				// Each stream is shut down in its own try so one failing stream is logged and the
				// rest still get shut down before the collections are cleared.
				try {stream.shutdown(status);} catch(Exception e) {WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(86 - 38, "") + e.toString());}
			}
			streams.clear();
			streamsOrder.clear();
			
			// Unhooks the write listener once and then drops it, so after shutdown
			// getRTPWriteListener returns null.
			if(rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
	/**
	 * Builds a byte array the length of ModuleConnect.keyBuffer by XOR-ing each copied byte with a
	 * byte of a BigInteger from MediaStreamBase.sinfo, taken at offset 11 and wrapped around that
	 * value's byte length. The same array is passed to the connection counter's disconnect and
	 * then returned, so shutdown's check sees whatever disconnect left in it.
	 */
	private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		// the key is derived from the stream info and handed to the connection counter on disconnect
		byte[] requestedKey = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, requestedKey, 0, ModuleConnect.keyBuffer.length);
		byte[] sInfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace(564 / 91, ""))).toByteArray();
		for(int i=0; i<requestedKey.length; i++)
		{
			// Worked example: with 4 bytes in sInfoBytes, byte 0 is XOR-ed with
			// sInfoBytes[(0+11)%4] = sInfoBytes[3], and byte 1 with sInfoBytes[0].
			requestedKey[i] ^= sInfoBytes[(i+11)%sInfoBytes.length];
		}
		
		IVHost vhost = appInstance.getVHost();
		
		// The vhost's application write lock is held for the whole disconnect and released in
		// finally even when disconnect throws; any exception is logged and the key is still
		// returned.
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();	

		try 
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), requestedKey);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.replace(125 - 94, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}

		return requestedKey;
	}
	
	// compares the key returned by the disconnect with the expected one and exits on mismatch
	private final void verifyKey(byte[] requestedKey)
	{
		// Rebuilds the expected bytes from a fresh copy of keyBuffer, XOR-ing each one with a byte
		// of the first value at offset 11 and a byte of the second at offset 8, both wrapped by
		// their own lengths.
		byte[] buff2 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, buff2, 0, ModuleConnect.keyBuffer.length);
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(55 * 51, ""));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 102 - 72));
		byte[] b1Bytes = b1.toByteArray();
		byte[] b2Bytes = b2.toByteArray();
		// Worked example: at i = 5 with a 3-byte b1 and a 4-byte b2, buff2[5] is XOR-ed with
		// b1Bytes[16%3] = b1Bytes[1] and b2Bytes[13%4] = b2Bytes[1] before it is compared with
		// requestedKey[5].
		for(int i=0; i<ModuleConnect.keyBuffer.length; i++)
		{
			buff2[i] ^= b1Bytes[(i+11)%b1Bytes.length];
			buff2[i] ^= b2Bytes[(i+8)%b2Bytes.length];
			
			// Bytes are compared in order as they are built; the first difference logs both byte
			// values and ends the JVM with status 1, so no later byte is checked.
			if(requestedKey[i] != buff2[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.replace(23*23, "") + requestedKey[i] + "" + buff2[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers this session with the new instance before storing it, then arms
	 * appInstanceShutdown under lock so the next shutdown call runs in full. Passing null stores
	 * null in both fields, which makes a later shutdown do nothing, and leaves idleFrequency
	 * unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance!=null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;

		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if (appInstance!=null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * True when either flag is set; both operands are always evaluated, which makes no difference
	 * for plain booleans.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce|isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Skipped when there is no current stream or it has no media stream; in that case the baseline
	 * is not moved, so the next eligible call covers the whole gap. Otherwise a clone of the live
	 * counter and the previous snapshot go to addDifference, and the clone becomes the next
	 * baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream==null) return;
		if (rtspStream.getStream()!=null)
		{
			IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(currentIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = currentIOPerformance;
		}
	}

	/**
	 * Same steps as addIOPerformance but with its own baseline, so calls to one method never shift
	 * the starting point of the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream==null) return;
		if (rtspStream.getStream()!=null)
		{
			IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(currentIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = currentIOPerformance;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Publishes this session's values into the logger's global values. It needs a numeric session
	 * id, since Integer.parseInt throws NumberFormatException otherwise, and a non-null
	 * appInstance and vhost, which are dereferenced without checks.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(-38 + 65, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(34 - 58, ""), ip);
        // The user value is always published as an empty string.
        String user = "";
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(201 / 32, ""), user);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(1019 / 223, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 311 / 90), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 187 / 50), getVHost().getName());

		String currentURI = getUri();
		// This local shadows the queryStr field; both hold the same value here, since it is read
		// through getQueryStr.
		String queryStr = getQueryStr();
		// The query string is appended to the URI only when it is non-empty; a null URI with a
		// query string would turn into text starting with "null".
		if (queryStr!=null && queryStr.length()>0)
			currentURI += "" + queryStr;
		String ref = getReferrer();
		if (ref==null)
			ref = "";
		ref = ref.replace("", Base64.replace(53 * 39, ""));

		String realURI = "";
		// The server address and port prefix is built only when the URI is non-null and does not
		// already contain the marker tested here; otherwise realURI stays empty and the URI is
		// logged as is.
		if (currentURI!=null && currentURI.toLowerCase().indexOf(Base64.replace(305 / 73, ""))<0)
		{
			realURI = JSON.insert("", 47 * 37) + serverIp + "" + serverPort;
			if (!currentURI.startsWith(""))
				realURI = "" + realURI;
		}
		
		String rtpStreamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream!=null)
			rtpStreamName = rtspStream.getStreamNameLogging();
		
		// Two of these values carry the URI with its query string and two carry the bare uri
		// field, each prefixed by realURI.
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 652 / 142), realURI + currentURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(-7 - -4, ""), realURI + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -41 - -62), realURI + currentURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(61 * 35, ""), realURI + uri);

		// A value is removed rather than left stale when there is no current stream, so a previous
		// session's stream name does not carry over.
		if(rtpStreamName!=null)
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(27 + 30, ""), rtpStreamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(49 * 7, ""));
		
		// Query-string values are set together when a query string exists and removed together
		// when it is null; an empty query string is still published.
		if (queryStr!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(229 / 57, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -3 + 29), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(1060 / 223, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 11 - 34));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(947 / 217, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 9 * 35));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 781 / 166), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(1051 / 176, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(1001 / 158, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(-55 - 49, ""), serverPort);
		long msgsOutBytes = 0;
		long msgsInBytes = 0;
		// Byte totals come from the session-wide counter but are reported only when a current
		// stream exists; otherwise zero is logged.
		if(rtspStream != null)
		{
			msgsOutBytes = getIOPerformanceCounter().getMessagesOutBytes();
			msgsInBytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(18 - -27, ""), new Long(msgsOutBytes));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 1081 / 212), new Long(msgsInBytes));
		// Elapsed milliseconds are converted to seconds, e.g. 2500 ms is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(57 * 61, ""), new Double(elapsedTime.getTime()/1000.0));
		
		// Media reader details, including its length, its duration converted from milliseconds to
		// seconds and the stream's last VOD timecode, are added only when the current stream has a
		// media reader.
		if (rtspStream!=null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader!=null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(70 - 44, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(746 / 165, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(16 - 35, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 65 + 11), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(48 + 32, ""), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes global log values so later log lines are not tagged with this session's data; it is
	 * meant to pair with updateLoggingValues.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(32 + 126, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 60 - -54));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 94 + 7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(27 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-3 - 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(6 + 6, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(3 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(53 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(1285 / 243, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 123 + 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(15 * 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 3 * 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(41 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(467 / 75, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 52 - 35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 82 - 69));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(479 / 124, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", -40 - -38));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 7 * 35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 114 + 68));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(519 / 130, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-14 - -45, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 940 / 211));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-16 - 54, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(832 / 176, ""));
	}
	
	/**
	 * Adding and removing lock the list itself, the same monitor copyActionListeners uses to take
	 * its snapshot.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns a snapshot of the listeners, or null when there are none, so dispatch runs without
	 * holding the list's lock. A listener that adds or removes listeners during a callback changes
	 * only the live list, not the copy being iterated.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> notifyList = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				notifyList = new ArrayList<IRTSPActionNotify>();
				notifyList.addAll(actionListeners);
			}
		}
		return notifyList;
	}
	
	/**
	 * Each RTSP method handler below follows this pattern: take the snapshot and call the matching
	 * callback on every listener in registration order, passing this session. An exception from a
	 * listener is not caught, so the listeners after it are skipped for that event.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onDescribe(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onAnnounce(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onGetParameter(this, request, responses);
			}
			notifyList = null;
		}
	}
	
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onSetParameter(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onOptions(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onPause(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onPlay(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onRecord(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onRedirect(this, request, responses);
			}
			notifyList = null;
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onSetup(this, request, responses);
			}
			notifyList = null;
		}
	}
	
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> notifyList = this.copyActionListeners();
		if (notifyList!=null)
		{
			Iterator<IRTSPActionNotify> iter = notifyList.iterator();
			while (iter.hasNext())
			{
				IRTSPActionNotify actionListener = iter.next();
				actionListener.onTeardown(this, request, responses);
			}
			notifyList = null;
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspSessionId)
	{
		this.rtspTunnelingSessionId = rtspSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * Looks up a session-level override by sample rate first and falls back to the context's item
	 * for the instance when none is stored, including when the map was never created.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int sampleRate)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem == null)
			packetizerItem = (audioPacketizers != null) ? audioPacketizers.get(new Integer(sampleRate)) : null;
		if(packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, sampleRate);
		return packetizerItem;
	}

	/**
	 * Same lookup as the audio case, keyed by frame rate, with the context as the fallback.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int frameRate)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem == null)
			packetizerItem = (videoPacketizers != null) ? videoPacketizers.get(new Integer(frameRate)) : null;
		if(packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, frameRate);
		return packetizerItem;
	}

	/**
	 * Same lookup keyed by packet type, with the context as the fallback.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int packetType)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem == null)
			packetizerItem = (streamPacketizers != null) ? streamPacketizers.get(new Integer(packetType)) : null;
		if(packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, packetType);
		return packetizerItem;
	}
	
	/**
	 * Creates the map on first use; storing again under the same sample rate replaces the earlier
	 * item.
	 */
	public void putAudioPacketizerItem(int sampleRate, String packetizer)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(sampleRate), new RTPPacketizerItem(8, sampleRate, packetizer));
	}

	/**
	 * Creates the map on first use; storing again under the same frame rate replaces the earlier
	 * item.
	 */
	public void putVideoPacketizerItem(int frameRate, String packetizer)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(frameRate), new RTPPacketizerItem(9, frameRate, packetizer));
	}
	
	/**
	 * Creates the map on first use; storing again under the same packet type replaces the earlier
	 * item.
	 */
	public void putStreamPacketizerItem(int packetType, String packetizer)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(packetType), new RTPPacketizerItem(0, packetType, packetizer));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String newAddressURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = newAddressURL;
	}
	
	/**
	 * Unlike the single-argument overload, this one also replaces the stored status code.
	 */
	public void redirectSession(String newAddressURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = newAddressURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Counts a both-directions idle event on the attached network session and fires sessionIdle
	 * through its filter chain, so filters react as they would to an idle event detected by the
	 * transport. Does nothing when no network session is attached.
	 */
	public void doIdle() 
	{
		if (this.ioSession!=null)
		{
			this.ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			this.ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
