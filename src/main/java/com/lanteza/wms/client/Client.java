/*
 * Holds the per-connection state of one streaming client on a virtual host and ties it to an
 * application instance. Incoming request buffers are queued in requestData and drained by a
 * ClientWorker, which addRequestData starts on the vhost thread pool. Outgoing messages are queued
 * as ResponseFunction objects in respFunctions by call, ping, shutdownClient and closeOpenStream.
 * Each play stream gets three consecutive response AMF slots in respAMFObjs after five fixed
 * slots, tracked in streamResponseIndex. shutdownClientInternal first waits for the worker to
 * stop, then releases subscriptions, any RTP stream, registered streams and shared objects in a
 * fixed order.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Most fields are plain and unsynchronized. The request queue, play list, registered streams,
 * shared objects, touch time, send flag, idle flag, I/O wait count and subscription map each use
 * the monitor noted at their declaration.
 */
public class Client implements IClient
{
	/**
	 * Step for the receive acknowledgement threshold: nextConfirmBytesReceived starts at this
	 * value and incrementNextConfirmBytesReceived adds it each time, giving 625500, 1251000,
	 * 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Returned by getValidationFrequency only when neither an application instance nor a vhost is
	 * set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;		// 8 seconds
	/**
	 * This and the next two values are fallbacks for getMaximumPendingWriteBytes,
	 * getMaximumPendingReadBytes and getMaximumSetBufferTime, used only when both appInstance and
	 * vhost are null.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;	// disabled
	/**
	 * 512 * 1024 gives 524288 bytes.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;	// 512k
	public static final int MAXIMUMSETBUFFERTIME = 0;		// disabled
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	// General info
	private int			clientId					= -1;
	/**
	 * Protocol code. updateLoggingValues treats 3 and 4 specially and handles every other value,
	 * including this default of 1, in one shared branch.
	 */
	private int			protocol					= 1;
	/**
	 * ssl and encrypted together decide isSecure, and updateLoggingValues checks ssl before
	 * encrypted when choosing which value to log.
	 */
	private boolean		ssl							= false;
	private boolean		encrypted					= false;
	private HostPort	serverHostPort				= null;
	/**
	 * Changed through setShutdownClient, which also runs doIdle when the flag becomes true.
	 */
	private boolean		shutdownFlag				= false;
	private int			handshake					= 0;
	private int			debugDumpData				= 0;
	/**
	 * Partial chunk carried between reads: a private copy of the bytes, how many bytes are still
	 * missing, and the chunk stream id, where -1 means none. isLeftOverData treats either non-null
	 * bytes or a non-negative id as pending.
	 */
	private byte[]		leftOverData				= null;
	private int			leftOverMissing				= 0;
	private int			leftOverCID					= -1;
	
	// Request info
	private int			objectEncoding				= 0;
	/**
	 * Request AMF objects indexed by slot; the constructor fills indices 0 to 4 with null.
	 */
	private List<AMFObj> reqAMFObjs					= new ArrayList<AMFObj>();
	/**
	 * Initial chunk sizes of 128 bytes in and 512 out, kept until setReceiveChunkSize or
	 * setSendChunkSize changes them.
	 */
	private int			receiveChunkSize			= 128;
	private int			sendChunkSize				= 512;

	// Response info
	private int			lastRequestType				= 0;
	/**
	 * Counter handed out by incResponseIndex, which returns the value before incrementing.
	 */
	private int			responseIndex				= 0;
	/**
	 * Request functions keyed by integer id. setPartialFunctions merges into this map rather than
	 * replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	/**
	 * Outgoing message queue. call, ping, shutdownClient and closeOpenStream append to it, and
	 * shutdownClientInternal clears it.
	 */
	private ResponseFunctions respFunctions			= new ResponseFunctions();
	private ResponseStreams respStreams				= new ResponseStreams();
	/**
	 * Response AMF objects by slot. Indices 0 to 4 are fixed, with 3 and 4 created in the
	 * constructor. From index 5 on, each play stream owns a block of three in the order data,
	 * audio, video.
	 */
	private List<AMFObj>	respAMFObjs					= new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the index of the first of its three slots in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> streamResponseIndex = new HashMap<IMediaStream, Integer>();
	
	/**
	 * Control-channel AMF object kept outside respAMFObjs; setObjectEncoding updates it along with
	 * the response slots.
	 */
	private AMFObj		controlAMFObj				= new AMFObj(5, 0);
	private	byte		lastHandshakeByte			= (byte) 0x00;

	// Tracking
	private IOPerformanceCounter totalIOPerformance			= new IOPerformanceCounter();
	/**
	 * Previous totals kept separately for addIOPerformance and addIOPerformance2, so each caller
	 * gets only the growth since its own last call. Both start null.
	 */
	private IOPerformanceCounter totalIOPerformanceSnapshot	= null;
	private IOPerformanceCounter totalIOPerformanceSnapshot2 = null;
	private IOPerformanceCounter mediaIOPerformance			= new IOPerformanceCounter();
	private long						nextConfirmBytesReceived	= CONFIRM_BYTESRECEIVED;

	// Assignments
	private IVHost			vhost						= null;
	private IApplicationInstance appInstance			= null;

	// Client content
	private String						streamType					= Base64.replace(25 * 61, "");
	private String						flashVer					= JSON.insert("", 125 - 2);
	private String						queryStr					= "";
	private String						referrer					= "";
	private String						pageUrl						= "";
	private String						uri							= "";
	private String						ip							= Base64.replace(79 + 117, "");
	private long						connectTime					= 0;	// Time client connected
	private long						pingRoundTripTime			= 0;	// Ping request round trip time in milliseconds
	/**
	 * Cached results of the Flash version tests: 0 means not yet tested, positive means capable,
	 * negative means not.
	 */
	private int							flashH264Capability			= 0;
	private int							flashVersion90115Capability	= 0;
	private int							flashVersion10Capability	= 0;
	private int							mediaLiveEncoderState		= 0;	// 0=undetermined, 1=yes. -1=no
	private int							liveRepeaterState			= 0;	// 0=undetermined, 1=yes. -1=no
	private String						streamVideoSampleAccess		= "";
	private String						streamAudioSampleAccess		= "";
	private String						streamReadAccess			= "";
	private String						streamWriteAccess			= "";
	private String						sharedObjectReadAccess		= "";
	private String						sharedObjectWriteAccess		= "";
	/**
	 * Extra name/value pairs added through addAcceptConnectionAttribute and handed out directly by
	 * getAcceptConnectionAttributes.
	 */
	private Map<String, AMFData>		acceptConnectionAttributes	= new HashMap<String, AMFData>();
	
	// Special use and derived client objects
	private List<RequestData>			requestData					= null;
	private ClientWorker				worker						= new ClientWorker();
	/**
	 * Last activity time in milliseconds, read and written under touchLock. doIdle refreshes it
	 * both before and after idle processing.
	 */
	private long						touchTime					= 0;
	private Object						touchLock					= new Object();
	/**
	 * Set false by shutdownClientInternal; otherwise changed only through setIsConnected.
	 */
	private	boolean						connected					= false;
	private Object						sendLock					= new Object();
	/**
	 * Single-sender flag. canSendData sets it and returns true only when it was clear, and
	 * doneSendData clears it, so only one caller at a time holds permission to send.
	 */
	private boolean						sendInProgress				= false;
	/**
	 * Guarded by its own monitor in addPlayStreams, getPlayResponse and removePlayStreams.
	 */
	private List<IMediaStream>			playStreams					= new ArrayList<IMediaStream>();
	private List<IMediaStream>			publishStreams				= new ArrayList<IMediaStream>();
	private int							bufferTime					= 0;
	private int							lastStreamId				= 0;
	/**
	 * Pending call listeners. callInternal registers a listener here and uses the returned id as
	 * the message's call id.
	 */
	private ClientCallResults			callResults					= new ClientCallResults();
	/**
	 * Pending pings: ping adds an entry, handlePingResult resolves it and checkPingTimeout expires
	 * old ones.
	 */
	private ClientPingResults			pingResults					= new ClientPingResults();
	/**
	 * Streams to close at shutdown. removeOpenStreams copies this list under its monitor before
	 * closing them.
	 */
	private List<IMediaStream>			registeredStreams			= new ArrayList<IMediaStream>();
	/**
	 * Shared objects this client belongs to, kept free of duplicates by registerSharedObject.
	 */
	private List<ISharedObject>			sharedObjects				= new ArrayList<ISharedObject>();
	private FastPlaySettings			fastPlaySettings			= null;
	private boolean						validatingConnection		= false;
	private long						lastValidateTime			= 0;
	private WMSProperties				properties					= new WMSProperties();
	/**
	 * Both helpers receive this client during field initialization, before the constructor body
	 * runs.
	 */
	private ConnectionHolder			connectionHolder			= new ConnectionHolder(this);
	private ClientWriteListener			writeListener				= new ClientWriteListener(this);
	/**
	 * Created together with the client object. It feeds getDateStarted, getTimeRunning and the
	 * duration published by updateLoggingDuration.
	 */
	private ElapsedTimer				elapsedTimer				= new ElapsedTimer();
	/**
	 * Network session. doIdle and checkPingTimeout tolerate null here, and shutdownClientInternal
	 * clears its write listeners before dropping the reference.
	 */
	private IoSession					ioSession					= null;
	/**
	 * Flag for an early idle pass. clearImmediateIdle reads and resets it as one step under
	 * immediateIdleLock.
	 */
	private boolean						immediateIdle				= false;
	private Object						immediateIdleLock			= new Object();
	/**
	 * The default of 500 is replaced in the constructor by the vhost's idle frequency, and again
	 * by reparentClient.
	 */
	private int							idleFrequency				= 500;
	private long						timebase					= 0;	// time base value when using relative timecode
	private long						lastPingWriteId				= -1;	// byte counter/write id when last ping was sent
	/**
	 * Count of outstanding I/O waits, plus the time isWaitingForIO first saw the current wait (-1
	 * when not yet recorded). Both change only under ioWaitLock.
	 */
	private int							waitingForIOCount			= 0;
	private Object						ioWaitLock					= new Object();
	private long						waitingForIOSince			= -1;
	/**
	 * Per-client override; getRepeaterOriginUrl falls back to the application instance value when
	 * this is null.
	 */
	private String						repeaterOriginUrl			= null;
	
	// RTP
	private AtomicReference<RTPStream> rtpStream		= new AtomicReference<RTPStream>(null);
	
	// RTMPE
	private IRTMPEncrypt				rtmpEncryptHandlerIn		= null;
	private IRTMPEncrypt				rtmpEncryptHandlerOut		= null;
	
	// fcSubscribe subscriptions
	private String						liveStreamPacketizerList	= null;
	private String						liveStreamTranscoderList	= null;
	private int							liveRepeaterCapabilities	= 0;
	private Object						fcLock						= new Object();
	/**
	 * Subscriptions by stream name, created lazily and touched only under fcLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders		= null;
	/**
	 * Stream lookup by long key, returned as is by getStreamCache with no locking in this class.
	 */
	private Map<Long, IMediaStream>		streamCache					= new HashMap<Long, IMediaStream>();
	private boolean						validateFMLEConnections		= true;
	/**
	 * incAndGetLastReqChunkCounter pre-increments this value, so its first call after construction
	 * returns 1.
	 */
	private long						lastReqChunkCounter			= 0;
	
	// RTMPT
	private Object						requestLock					= new Object();
	/**
	 * Created on first use by getRequestPending. The RTMPT sequence starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending			= null;
	private long						requestRTMPTSequence		= 1;
	
	// WOWZ
	private WOWZSession wowzSession = null;
	
	/**
	 * One subscription record per stream name. refCount goes up with each successful fcSubscribe
	 * and down with each fcUnSubscribe. streamItems holds one acquired media caster stream per
	 * successful subscribe, and fcUnSubscribe releases them oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	}
	
	
	/**
	 * Binds the client to a vhost and id, stamps the connect time used for ping ids and timeouts,
	 * copies the vhost idle frequency and sets the connection holder type to 0. It then pads both
	 * AMF object lists to five null entries and fills response slots 3 and 4, so the first stream
	 * block allocateStreamResponseSlots hands out starts at index 5.
	 */
	public Client(IVHost inVhost, int id)
	{
		vhost = inVhost;
		clientId = id;
		requestData = new ArrayList<RequestData>();

		connectTime = System.currentTimeMillis();
		idleFrequency = vhost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);
		
		// store first 5 response objects
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// Slots 3 and 4 are created with the encoding in effect at construction, which is 0;
		// setObjectEncoding updates them later.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost and adopts that vhost's idle frequency; no other field is
	 * changed here.
	 */
	public void reparentClient(IVHost inVhost)
	{
		vhost = inVhost;
		idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Assigns the application instance and lets it set up this client. The instance must be an
	 * ApplicationInstance, or the cast throws ClassCastException.
	 */
	@NoMBean
	public void init(IApplicationInstance inAppInstance)
	{
		appInstance = inAppInstance;
		((ApplicationInstance) appInstance).initClient(this);
	}

	/**
	 * @return clientId
	 */
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the request worker to finish before shutdown continues. If the worker is flagged
	 * running but has no thread, the flag is simply cleared and there is nothing to wait for.
	 * Otherwise the method polls every 100 ms. After the 101st sleep, about 10.1 seconds, it logs
	 * the worker thread's stack, interrupts the thread and stops waiting whether or not the worker
	 * has ended.
	 */
	private final void stopClientWorker()
	{
		if (worker == null)
			return;	// not initialized
		// wait for worker to exit
		boolean isRunning = false;
		// The running flag and the thread are read together under the worker monitor, the same
		// lock addRequestData holds when it sets the flag.
		synchronized (worker)
		{
			isRunning = worker.isRunning();
			Thread t = worker.getThread();
			
			if (isRunning && t == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.replace(59 * 37, "") + getClientId());
				worker.setRunning(false);
				return;
			}
		}
		
		int cnt = 0;
		while (worker.isRunning())
		{
			try { Thread.sleep(100); } catch(Exception e) { WMSLoggerFactory.getLogger(Client.class).error(JSON.insert("", 33 * 35) + e.toString()); }		// poll on shutdown

			cnt++;
			if (cnt > 100)
			{
				Thread t = worker.getThread();
				if (t != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.replace(524 / 91, "") + getClientId());
					StackTraceElement[] steArray = t.getStackTrace();
					if (steArray != null)
					{
						for (int i = 0; i < steArray.length; i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.insert("", -48 - -46) + steArray[i].getClassName() + "" + steArray[i].getMethodName() + JSON.insert("", 85 + 125) + steArray[i].getLineNumber());
						}
					}
					try
					{
						t.interrupt();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.replace(88 - 28, "") + e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.replace(-64 - -42, "") + getClientId());
				}
				break;
			}
		}
	}

	/**
	 * Read under the worker monitor, the lock used when entries are added and removed.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized (worker)
		{
			return requestData.size();
		}
	}
	
	/**
	 * Appends an incoming buffer. If the worker is idle, it marks the worker running and submits
	 * it to the vhost thread pool. Because the check, the flag change and the submit happen inside
	 * one synchronized block, concurrent adds start at most one worker.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer bb, int size, int size2, List lostpacket)
	{
		synchronized (worker)
		{
			requestData.add(new RequestData(bb, size, size2, lostpacket));
			if (!worker.isRunning())
			{
				ThreadPool t = vhost.getThreadPool();
				worker.setRunning(true);
				t.execute(worker);
			}
		}
	}

	/**
	 * Removes and returns the oldest queued request (FIFO), or null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData r = null;
		synchronized (worker)
		{
			if (requestData.size() > 0)
			{
				r = requestData.remove(0);
			}
		}
		return r;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns the first of the stream's three response slots. It returns -1 when no block was
	 * allocated or the lookup throws.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream inStream)
	{
		try
		{
			int idx = -1;
			Integer idxInt = streamResponseIndex.get(inStream);
			if (idxInt != null)
				idx = idxInt.intValue();
			return idx;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.replace(31 * 33, "") + e.toString());
		}
		return -1;
	}

	/**
	 * Audio is the slot after the base: a stream with base 5 gets slot 6 here, 7 for video and 5
	 * for data.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream inStream)
	{
		try
		{
			AMFObj obj = null;
			int idx = getRespAFMIndex(inStream);
			if (idx >= 0)
			{
				obj = respAMFObjs.get(idx + 1);
			}
			return obj;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.replace(311 / 88, "") + e.toString());
		}
		return null;
	}

	/**
	 * Video is the second slot after the base, for example 7 for base 5.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream inStream)
	{
		try
		{
			AMFObj obj = null;
			int idx = getRespAFMIndex(inStream);
			if (idx >= 0)
			{
				obj = respAMFObjs.get(idx + 2);
			}
			return obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.replace(1106 / 241, "") + e.toString());
		}
		return null;
	}

	/**
	 * Data uses the base slot itself.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream inStream)
	{
		try
		{
			AMFObj obj = null;
			int idx = getRespAFMIndex(inStream);
			if (idx >= 0)
			{
				obj = respAMFObjs.get(idx + 0);
			}
			return obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.insert("", 11 * 37) + e.toString());
		}
		return null;
	}
	
	public String getFlashVer()
	{
		return flashVer;
	}
	
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int 	getHandshake()
	{
		return handshake;
	}
	
	@NoMBean
	public void	setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions rf)
	{
		respFunctions = rf;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}
	
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}
	
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: with the index at 0, this returns 0 and leaves the field at 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int idx = responseIndex;
		responseIndex++;
		return idx;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Copies the running totals and adds to the given counter the difference between that copy and
	 * the copy kept from this method's previous call. It then keeps the new copy and returns the
	 * live totals. Each call therefore reports only what accumulated since the last one.
	 * addIOPerformance2 keeps its own snapshot so a second consumer can do the same independently.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter newTotalIOPerformanceSnapshot = totalIOPerformance.clone();
		ioPerformanceCounter.addDifference(newTotalIOPerformanceSnapshot, totalIOPerformanceSnapshot);
		totalIOPerformanceSnapshot = newTotalIOPerformanceSnapshot;
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter newTotalIOPerformanceSnapshot = totalIOPerformance.clone();
		ioPerformanceCounter.addDifference(newTotalIOPerformanceSnapshot, totalIOPerformanceSnapshot2);
		totalIOPerformanceSnapshot2 = newTotalIOPerformanceSnapshot;
		return totalIOPerformance;
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long newBytes)
	{
		return totalIOPerformance.incrementMessagesIn(newBytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long newBytes)
	{
		return totalIOPerformance.incrementMessagesOut(newBytes);
	}

	/**
	 * Media and total counters are separate, and these methods do not forward media bytes to the
	 * totals; callers update each counter they need.
	 */
	@NoMBean
	public long incrementMediaOutBytes(long newBytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesOut(newBytes, messages);
	}

	@NoMBean
	public long incrementMediaLossBytes(long newBytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesLoss(newBytes, messages);
	}

	@NoMBean
	public long incrementTotalLossBytes(long newBytes, long messages)
	{
		return totalIOPerformance.incrementMessagesLoss(newBytes, messages);
	}

	@NoMBean
	public long incrementMediaInBytes(long newBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(newBytes);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long nextBytesReceived)
	{
		nextConfirmBytesReceived = nextBytesReceived;
	}

	/**
	 * Raises the threshold by one step and returns it, for example from 625500 to 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived = nextConfirmBytesReceived + CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Needs an application instance; before init or setAppInstance the field is null and this
	 * dereferences it.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance instance)
	{
		appInstance = instance;
	}
	
	/**
	 * Gives a stream its own block of three response AMF objects (data, audio, video), reusing a
	 * freed block when one exists.
	 */
	private final void allocateStreamResponseSlots(IMediaStream inStream)
	{
		// A stream that already holds a block keeps it, so repeated adds do not allocate twice.
		if (streamResponseIndex.containsKey(inStream))
			return;
		
		boolean foundOne = false;
		int idx;
		// Scans each three-slot block from index 5 for one whose data slot is null, which is how
		// releaseStreamResponseSlots marks a free block. The list size is always 5 plus a multiple
		// of 3, so a scan that finds nothing ends with idx equal to the current size.
		for (idx = 5; idx <= respAMFObjs.size() - 3; idx = idx + 3)
		{
			if (respAMFObjs.get(idx) == null)
			{
				foundOne = true;
				break;
			}
		}
		
		// No free block was found, so three entries are appended and idx now names the first of
		// them. For example, the first stream gets 5 as the list grows from 5 to 8, and the second
		// gets 8. If the first stream is then released, the next stream reuses block 5.
		if (!foundOne)
		{
			respAMFObjs.add(null);	// data
			respAMFObjs.add(null);	// audio
			respAMFObjs.add(null);	// video
		}
		
		streamResponseIndex.put(inStream, new Integer(idx));
		// Each new AMF object takes the current object encoding and its own slot number.
		respAMFObjs.set(idx, new AMFObj(idx, objectEncoding));
		respAMFObjs.set(idx + 1, new AMFObj(idx + 1, objectEncoding));
		respAMFObjs.set(idx + 2, new AMFObj(idx + 2, objectEncoding));
	}

	/**
	 * Nulls the three slots so allocateStreamResponseSlots can reuse the block; this method does
	 * not shrink the list. Errors are logged, not thrown.
	 */
	private final void releaseStreamResponseSlots(IMediaStream inStream)
	{
		try
		{
			int idx = getRespAFMIndex(inStream);
			if (idx >= 0)
			{
				respAMFObjs.set(idx, null);
				respAMFObjs.set(idx + 1, null);
				respAMFObjs.set(idx + 2, null);
			}
			streamResponseIndex.remove(inStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.replace(49 * 5, "") + e.toString());
		}
	}

	/**
	 * Adds the stream and allocates its slots under the play list monitor, which serializes
	 * allocation with the release in removePlayStreams.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream inStream)
	{
		synchronized (playStreams)
		{
			playStreams.add(inStream);
			allocateStreamResponseSlots(inStream);
		}
	}

	/**
	 * Flushes direct messages for every publish stream under the publishStreams monitor. Each
	 * entry must be a MediaStream for the cast to succeed.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator it = publishStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream inStream = (IMediaStream) it.next();
					((MediaStream)inStream).processSendDirectMessages();
				}
			}
		}
	}
	
	/**
	 * Asks each play stream's player to play and queues the stream in respStreams when play
	 * returns true. Streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int count = 0;
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator it = playStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream inStream = (IMediaStream) it.next();
					boolean res = false;
					IMediaStreamPlay player = inStream.getPlayer();
					if (player != null)
						res = player.play();
					if (res)
					{
						respStreams.addStreamResponse(inStream);
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Response slots are released even if the stream was not in the list. Errors are logged rather
	 * than thrown.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream inStream)
	{
		try
		{
			synchronized (playStreams)
			{
				int idx = playStreams.indexOf(inStream);
				if (idx >= 0)
				{
					playStreams.remove(idx);
				}
				releaseStreamResponseSlots(inStream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.insert("", 747 / 194) + e.toString());
		}
	}
	
	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream inStream)
	{
		publishStreams.add(inStream);
	}

	/**
	 * Errors during removal are logged rather than thrown.
	 */
	@NoMBean
	public void removePublishStreams(IMediaStream inStream)
	{
		try
		{
			publishStreams.remove(inStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.insert("", 45 * 57) + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(Integer id, RequestFunction inFunc)
	{
		partialFunctions.put(id, inFunc);
	}

	/**
	 * Shuts the RTP stream down while holding that stream's own lock, then clears the reference.
	 * Does nothing when no stream is set.
	 */
	private final void releaseRTPStream()
	{
		RTPStream rStream = getRTPStream();
		if (rStream != null)
		{
			synchronized (rStream.getStreamLock())
			{
				rStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	/**
	 * Tears the client down in a fixed order. The worker is stopped first, so no queued request is
	 * processed during cleanup. Then media caster subscriptions, the RTP stream, open streams and
	 * shared objects are released before the application instance is told. Finally the client is
	 * marked disconnected, pending responses are discarded and the session's write listeners are
	 * removed before the session reference is dropped.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();

		fcUnSubscribeAll();
		releaseRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.replace(858 / 181, ""), "", 200, getClientId()+"");
		removeSharedObjects();
		
		// appInstance is still null if init was never called.
		if (appInstance != null)
			appInstance.shutdownClient(this);
		connected = false;
		respFunctions.clear();

		if (ioSession != null)
		{
			ioSession.clearWriteListeners();
		}
		ioSession = null;
	}

	/**
	 * Only queues a response function holding zero bytes; all resource cleanup is done by
	 * shutdownClientInternal.
	 */
	public void shutdownClient()
	{
		// enqueue an empty response
		byte[] responseData = new byte[0];
		ResponseFunction data = new ResponseFunction(this);
		data.addBytes(responseData);
		getRespFunctions().add(data);
	}

	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long t = 0;
		synchronized (touchLock)
		{
			t = touchTime;
		}
		return t;
	}
	
	@NoMBean
	public void setIsConnected(boolean res)
	{
		connected = res;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Returns true to exactly one caller until doneSendData runs; every other caller gets false in
	 * the meantime.
	 */
	public boolean canSendData()
	{
		boolean res = false;
		
		synchronized (sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				res = true;
			}
		}
		
		return res;
	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}
	
	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}
	
	@NoMBean
	public void setLeftOverCID(int inCID)
	{
		leftOverCID = inCID;
	}
	
	/**
	 * Keeps the current chunk id and resets the missing count to 0.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int size)
	{
		setLeftOverData(data, offset, size, 0);
	}
	
	/**
	 * Copies size bytes starting at offset into a new array, so later writes to the caller's
	 * buffer do not affect the copy. A null array keeps any previous leftover bytes but still
	 * updates the missing count.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int size, int missing)
	{
		byte[] myData = data;
		if (myData != null)
		{
			leftOverData = new byte[size];
			System.arraycopy(myData, offset, leftOverData, 0, size);
		}
		leftOverMissing = missing;
	}
	
	/**
	 * Same as the four-argument form, and also records the chunk stream id.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int size, int missing, int cid)
	{
		byte[] myData = data;
		if (myData != null)
		{
			leftOverData = new byte[size];
			System.arraycopy(myData, offset, leftOverData, 0, size);
		}
		leftOverMissing = missing;
		leftOverCID = cid;
	}
	
	/**
	 * Resets all three fields to their empty values, after which isLeftOverData returns false.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}
	
	@NoMBean
	public boolean isLeftOverData()
	{
		return (leftOverData != null || leftOverCID >= 0);
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	// Connections can be rejected during the connection handling routines
	private boolean acceptingConnections = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExRedirect = false;
	private String acceptConnectionDescription = null;

	public boolean isAcceptConnection()
	{
		return acceptingConnections;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		acceptingConnections = acceptConnection;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@NoMBean
	public void acceptConnection(String data)
	{
		acceptConnection(new AMFDataItem(data));
	}

	/**
	 * Accepts the connection and replaces the stored data, even with null. The description and the
	 * redirect object are left as they were.
	 */
	@NoMBean
	public void acceptConnection(AMFData data)
	{
		acceptingConnections = true;
		acceptConnectionObj = data;
	}
	
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}

	@NoMBean
	public void rejectConnection(String data)
	{
		rejectConnection(null, new AMFDataItem(data));
	}

	@NoMBean
	public void rejectConnection(AMFData data)
	{
		rejectConnection(null, data);
	}

	@NoMBean
	public void rejectConnection(String description, String data)
	{
		rejectConnection(description, new AMFDataItem(data));
	}
	
	/**
	 * Refuses the connection. A null data or description argument leaves any earlier value in
	 * place.
	 */
	@NoMBean
	public void rejectConnection(String description, AMFData data)
	{
		acceptingConnections = false;
		if (data != null)
			acceptConnectionObj = data;
		if (description != null)
			acceptConnectionDescription = description;
	}
	
	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url, null, (AMFData)null);
	}

	@NoMBean
	public void redirectConnection(String url, String description)
	{
		redirectConnection(url, description, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String url, String description, String data)
	{
		redirectConnection(url, description, new AMFDataItem(data));
	}
	
	/**
	 * Refuses the connection like rejectConnection, creates the extra object if needed and stores
	 * the target URL and the number 302 in it under fixed keys. It then flags the result as a
	 * redirect. Repeated calls overwrite the same two keys.
	 */
	@NoMBean
	public void redirectConnection(String url, String description, AMFData data)
	{
		acceptingConnections = false;
		if (data != null)
			acceptConnectionObj = data;
		if (description != null)
			acceptConnectionDescription = description;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(JSON.insert("", 1016 / 206), new AMFDataItem(url));
		acceptConnectionExObj.put(Base64.replace(29 * 29, ""), new AMFDataItem(302));
		acceptConnectionExRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExRedirect;
	}
	
	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int newStreamId)
	{
		lastStreamId = newStreamId;
	}

	/**
	 * Converts the Java arguments to AMF values, then queues the call through callInternal.
	 */
	@NoMBean
	public void call(String cmd, IModuleCallResult listener, Object... params)
	{
		AMFData[] amfDataParams = AMFUtils.convertParams(params);
		callInternal(cmd, listener, amfDataParams);
	}

    /**
     * Method call()
     * Causes the player to execute the cmd method.
     * no value is returned
     */
    public void call(String cmd)
    {
    	callInternal(cmd, (IModuleCallResult)null, (AMFData[])null);
    }

	/**
	 * Builds a message for cmd and queues it on respFunctions. Without a listener the call id is
	 * 0. With one, the id comes from callResults, so a later result can be matched back to the
	 * listener. The return AMF number 4, source 0 and timecode 0 are fixed, and the parameters are
	 * appended to the body in order.
	 */
	@NoMBean
	public void callInternal(String cmd, IModuleCallResult listener, AMFData[] params)
	{
		double callId = 0.0;
		if (listener != null)
			callId = callResults.add(listener);
		
		ResponseFunction data = new ResponseFunction(this);
		data.createDefaultMessage(cmd, callId);
		data.setRetAMFNumber(4);
		data.setSrc(0);
		data.setTimecode(0L);

		if (params != null)
		{
			for (int i=0; i<params.length; i++)
				data.addBody(params[i]);
		}
		
		getRespFunctions().add(data);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream inStream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(inStream);
		}
	}
	
	@NoMBean
	public void unregisterStream(IMediaStream inStream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(inStream);
		}
	}
	
	/**
	 * Closes an open stream and sends the matching notices. It does nothing for a null stream, a
	 * stream without a stream map or one already closed, and all work happens under the stream's
	 * monitor. For publish streams, the record-stop and publish-stop status messages are each
	 * guarded by a flag cleared after sending, so a second close does not repeat them. Play
	 * streams are removed from the application instance by name and get their play-stop notice
	 * once.
	 */
	public void closeOpenStream(IMediaStream inStream)
	{
		if (inStream == null)
			return;
		
		MediaStreamMap streamMap = inStream.getStreams();
		if (streamMap == null)
			return;

		synchronized (inStream)
		{					
			if (inStream.isOpen())
			{
				inStream.close();

				if (!inStream.isPlay())
				{
					// The client id, converted to a double, is added to each status object below.
					double callId = getClientId();
					
					ResponseFunctions respFunctions = getRespFunctions();
					if (inStream.isSendRecordStopLogEvent())
					{
						ResponseFunction data = new ResponseFunction(inStream.getClient(), inStream.getRespAMFDataObj());
						data.createDefaultMessage(JSON.insert("", 42 + 112), 0.0);
						data.setSrc(inStream.getSrc());
						AMFDataObj amfInfoObj = new AMFDataObj();
						amfInfoObj.put(Base64.replace(793 / 178, ""), new AMFDataItem(JSON.insert("", 25 + 90)));
						amfInfoObj.put(JSON.insert("", 62 + 37), new AMFDataItem(JSON.insert("", 37 - 40)));
						amfInfoObj.put(Base64.replace(5 * 19, ""), new AMFDataItem(Base64.replace(70 + 25, "") + inStream.getName() + ""));
						amfInfoObj.put(JSON.insert("", 65 + 95), new AMFDataItem(callId));
						data.addBody(amfInfoObj);
						respFunctions.add(data);
						inStream.setSendRecordStopLogEvent(false);
					}
					if (inStream.isSendPublishStopLogEvent())
					{
						ResponseFunction data = new ResponseFunction(inStream.getClient(), inStream.getRespAMFDataObj());
						data.createDefaultMessage(JSON.insert("", 57 * 49), 0.0);
						data.setSrc(inStream.getSrc());
						AMFDataObj amfInfoObj = new AMFDataObj();
						amfInfoObj.put(Base64.replace(57 * 45, ""), new AMFDataItem(Base64.replace(103 + 15, "")));
						amfInfoObj.put(JSON.insert("", 24 - -55), new AMFDataItem(JSON.insert("", 9 * 45)));
						amfInfoObj.put(JSON.insert("", 21 * 47), new AMFDataItem(inStream.getName() + JSON.insert("", 60 - 35)));
						amfInfoObj.put(JSON.insert("", 201 / 36), new AMFDataItem(callId));
						data.addBody(amfInfoObj);
						respFunctions.add(data);
						// Play subscribers on the stream map are notified of the unpublish before
						// this stream's own publish state is reset.
						streamMap.notifyPlayUnpublish(inStream);
						inStream.setSendPublishStopLogEvent(false);
					}
					
					// These two calls run for every closed non-play stream, whether or not any
					// notice was queued above.
					inStream.publish();
					inStream.stopPublishing();
				}
				else // Play stream 
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						appInstance.removePlayStreamByName(inStream);
					}
				}
				
				if (inStream.isPlay())
				{
					if (inStream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, Base64.replace(772 / 244, ""), "", 200, inStream.getName());
						inStream.setSendPlayStopLogEvent(false);
						inStream.notifyActionStop();
						inStream.sendPlayStop(0L, inStream.getName());
					}
				}
				else
				{
					// Clears this stream's name entry in the stream map and logs the event. It
					// adds a separate log entry when the stream was recording, then notifies
					// listeners with the record and append flags.
					streamMap.clearStreamName(inStream.getName(), inStream);
					if (inStream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, Base64.replace(-7 - 9, ""), "", 200, inStream.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, Base64.replace(38 - -19, ""), "", 200, inStream.getName());
					inStream.notifyActionUnPublish(inStream.getName(),inStream.isRecord(), inStream.isAppend());
				}
			}			
		}
	}
	
	/**
	 * Closes every registered stream and removes it from the application's stream list by source
	 * id. It works on a copy taken under the registeredStreams monitor, so the lock is not held
	 * while streams close and the registered list may change during the loop.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List streams = new ArrayList();
		synchronized(registeredStreams)
		{
			streams.addAll(registeredStreams);
		}
		
		Iterator it = streams.iterator();
		while(it.hasNext())
		{
			IMediaStream inStream = (IMediaStream)it.next();
			if (inStream == null)
				continue;
			closeOpenStream(inStream);
			
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, inStream.getSrc());
		}
	}	

	@NoMBean
	public void registerSharedObject(ISharedObject inSO)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(inSO))
			{
				sharedObjects.add(inSO);
			}
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject inSO)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(inSO))
			{
				sharedObjects.remove(inSO);
			}
		}
	}
	
	/**
	 * Detaches this client from each shared object using a copy of the list, so removeClient runs
	 * without the sharedObjects monitor held.
	 */
	private final void removeSharedObjects()
	{
		List<ISharedObject> sharedObjectList = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			sharedObjectList.addAll(sharedObjects);
		}
		
		Iterator<ISharedObject> it = sharedObjectList.iterator();
		while(it.hasNext())
		{
			ISharedObject inSO = it.next();
			inSO.removeClient(this);
		}
	}	
	
	/**
	 * Collects pending updates from each shared object while holding the sharedObjects monitor.
	 * Every registered object must be a SharedObject, or the cast fails.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			Iterator<SharedObject> it = (Iterator<SharedObject>)(Iterator)sharedObjects.iterator();
			while(it.hasNext())
			{
				SharedObject inSO = it.next();
				inSO.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * Publishes the elapsed time in seconds as a Double; for example, 2500 ms becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 125 + 112), new Double(elapsedTimer.getTime() / 1000.0));
	}
	
	/**
	 * Removes twelve global log values by key.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(828 / 145, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(86 + 104, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 32 - -55));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(25 * 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(59 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 37 - 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-54 - -38, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(46 - 20, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-56 - 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(27 + 18, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 36 - 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(35 * 23, ""));
	}
	
	/**
	 * Publishes per-connection values to the global log context. These are the application and
	 * instance names when an instance is assigned, the vhost name, IP, a protocol value, the URI
	 * with its query string, the raw URI, query, referrer, Flash version, client id, the server
	 * address and port when known, and the byte totals out and in.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 125 - 15), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 102 - 54), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 3 + 115), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(90 + 88, ""), getIp());
		// Each protocol branch picks its value by ssl first, then encrypted, then neither, so a
		// connection that is both is logged by its ssl value.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 1352 / 221), ssl?Base64.replace(-51 - 47, ""):(encrypted?Base64.replace(49 - -49, ""):Base64.replace(-45 - -50, "")));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 40 - 37), ssl?Base64.replace(-48 - 14, ""):(encrypted?Base64.replace(378 / 73, ""):Base64.replace(29 * 51, "")));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(27 * 57, ""), ssl?JSON.insert("", 57 * 11):(encrypted?JSON.insert("", 79 + 65):Base64.replace(9 * 7, "")));
			
		// The query string is appended to the logged URI only when it is non-empty.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			uri += "" + queryStr;
			
		String referer = getReferrer();
		// A null referrer is logged as an empty string.
		if (referer == null)
			referer = "";
		referer.replace("", JSON.insert("", 359 / 85));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 127 + 115), uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 46 + 9), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 124 + 1), queryStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 37 * 11), referer);
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(-21 - -40, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 47 * 31), new Integer(getClientId()));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 206 / 54), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 41 * 39), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 46 - 24), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(-19 - 46, ""), new Long(totalIOPerformance.getMessagesInBytes()));
	}

	/**
	 * Attaches this client to the current thread only when that thread is a VHostWorkerThread;
	 * other threads are left unchanged.
	 */
	@NoMBean
	public void setThreadContext()
	{
		Thread thisThread = Thread.currentThread();
		if (thisThread instanceof VHostWorkerThread)
			((VHostWorkerThread)thisThread).setClient(this);
	}

	/**
	 * Queues an empty response and records the ping against its time since connect. The id is that
	 * elapsed time cut to 32 bits: 5000 ms gives id 5000, and values at or above 2^31 turn
	 * negative through the int cast.
	 */
	@NoMBean
	public int ping(IModulePingResult listener)
	{
		long curTime = System.currentTimeMillis();
		long pingTime = curTime - connectTime;
		int id = (int) (pingTime % 0x100000000L);		// handle wrap

		// send the ping
		ResponseFunction data = new ResponseFunction(this);
		byte[] responseData = new byte[0];
		data.addBytes(responseData);
		getRespFunctions().add(data);

		// remember some info for later resolution
		pingResults.add(pingTime, id, listener);
		
		return id;
	}

	@NoMBean
	public void handlePingResult(int id, boolean result)
	{
		pingResults.handleResult(this, id, result);
	}

	/**
	 * Timeouts are checked only when no bytes are waiting in the session; while output is pending,
	 * pings are left alone. A missing session counts as zero bytes waiting.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesWaiting = (ioSession == null ? 0 : ioSession.getMessageBytesWaiting());
		if (messageBytesWaiting == 0)
		{
			long curTime = System.currentTimeMillis();
			long pingTime = curTime - connectTime;
			pingResults.checkPingTimeout(this, pingTime);
		}
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownFlag;
	}

	/**
	 * Setting the flag to true also runs doIdle right away; setting it to false only clears the
	 * flag.
	 */
	public void setShutdownClient(boolean shutdownFlag)
	{
		this.shutdownFlag = shutdownFlag;
		if (shutdownFlag)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startValue)
	{
		callResults.setResultIndex(startValue);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Uses the default extension and creates no directories.
	 */
	public File getStreamFile(String fileName)
	{
		return getStreamFile(fileName, Base64.replace(21 - -41, ""), false);
	}

	public File getStreamFile(String fileName, String extension)
	{
		return getStreamFile(fileName, extension, false);
	}

	/**
	 * Resolves a stream file under the application instance's storage path and returns null when
	 * the result would fall outside that path. It needs an application instance to be set.
	 */
	public File getStreamFile(String fileName, String extension, boolean createDirs)
	{
		File result = null;
		
		String fName = fileName.replace("", "");
		// Splits the name into parts: the last part is the file name, and only the parts before it
		// are candidates for directories.
		String[] folders = fName.split(JSON.insert("", 14 + 51));
		File baseDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		// With createDirs and at least one folder part, each directory level is built in turn
		// under the storage path. For parts A, B and C, it checks and creates storage/A and then
		// storage/A/B. It stops at the first level whose canonical path lies outside the storage
		// directory, and mkdir failures are ignored.
		if (createDirs && folders.length > 1)
		{
			String dirPath = getAppInstance().getStreamStoragePath();
			
			for (int i=0; i<folders.length-1; i++)
			{
				dirPath = dirPath + File.separatorChar + folders[i];
				File f = new File(dirPath);
				if (!isInsideFolder(baseDir, f))
					break;
				if (!f.exists())
					try { f.mkdir(); } catch(Exception e) {}
			}
		}
			
		// The full path is checked against the storage directory once more. null is returned when
		// it resolves outside, whether or not createDirs was set.
		String filePath = getAppInstance().getStreamStoragePath() + File.separatorChar + fName + "" + extension;
		result = new File(filePath);
		if (!isInsideFolder(baseDir, result))
			return null;
		return result;
	}

	/**
	 * Compares canonical paths, so . and .. segments are resolved first. The separator appended to
	 * the base keeps a sibling such as /data/media2 from matching the base /data/media. The base
	 * itself counts as inside, and any IOException while resolving gives false.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index past the end of the list; free slots return
	 * null.
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int idx)
	{
		return respAMFObjs.get(idx);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referer)
	{
		this.referrer = referer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String url)
	{
		this.uri = url;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure()
	{
		return (ssl || encrypted);
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Returns the previous flag and clears it in one locked step, so each early idle request is
	 * seen by only one caller.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean wasIdle = false;
		synchronized(immediateIdleLock)
		{
			wasIdle = immediateIdle;
			immediateIdle = false;
		}
		return wasIdle;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Runs one idle pass for the session. If the session carries RtmpSessionInfo and a handler is
	 * currently active for it, a null entry is queued on its message queue instead of firing idle
	 * now. Otherwise sessionIdle is fired on the filter chain directly. In both cases the
	 * session's idle count is increased and the touch time is refreshed before and after.
	 */
	@NoMBean
	public void doIdle()
	{
		// Reads the field once into a local, so a concurrent change to ioSession does not affect
		// this pass.
		IoSession session = ioSession;
		if (session == null)
			return;

		touch();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.insert("", 74 - 44));
		boolean immediate = false;
	
		if (rtmpSessionInfo != null)
		{
			// The handler count check and the queue entry happen as one step under the session
			// monitor.
			synchronized (session)
			{
				int cnt = rtmpSessionInfo.getInHandler();
				if (cnt <= 0)
				{
					immediate = true;
				}
				else
					rtmpSessionInfo.addMessageQueue(null);
			}
		}
		else
			immediate = true;
	
		if (immediate)
		{
			session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
		}
	
		((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
		touch();
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj attributeObj)
	{
		acceptConnectionAttributes.put(name, attributeObj);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String attributeStr)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(attributeStr));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Incrementing and decrementing both reset the wait start, so the 60-second warning in
	 * isWaitingForIO measures from the first check after the last change.
	 */
	public void incWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount++;
			waitingForIOSince = -1;
		}
	}
	
	public void decWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount--;
			waitingForIOSince = -1;
		}
	}
	
	/**
	 * Reports whether any I/O wait is outstanding. The first check with a positive count records
	 * the time, and a check more than 60000 ms later logs a warning with the wait length outside
	 * the lock. For example, a count of 1 first seen at t=0 and checked again at 61000 logs 61000.
	 * A negative count also reports waiting but does not start the timer.
	 */
	public boolean isWaitingForIO()
	{
		boolean isWaiting = false;
		boolean isWarnTimeoutFound = false;
		long MAX_WAITTIME = 60000;
		long warnWaitTime = -1;
		
		synchronized(ioWaitLock)
		{
			if (waitingForIOCount > 0)
			{
				long currentTime = System.currentTimeMillis();
				
				if (waitingForIOSince < 0)
					waitingForIOSince = currentTime;
				else if (currentTime - waitingForIOSince > MAX_WAITTIME)
				{
					isWarnTimeoutFound = true;
					warnWaitTime = currentTime - waitingForIOSince;
				}
			}
			isWaiting = (waitingForIOCount != 0);
		}
		
		if (isWarnTimeoutFound)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace(-53 - 18, "") + clientId + Base64.replace(170 / 42, "") + warnWaitTime);
		return isWaiting;
	}

	/**
	 * The per-client value wins; the application instance value is used only when none is set
	 * here.
	 */
	public String getRepeaterOriginUrl()
	{
		String url = repeaterOriginUrl;
		if (url == null && appInstance != null)
			url = appInstance.getRepeaterOriginUrl();
		return url;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * This getter and the four after it use the same order: the application instance setting
	 * first, then the vhost setting, then a built-in default, which is 12000 here.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vhost != null)
			return vhost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Decides once, by comparing the referrer with a fixed string, and caches 1 or -1; later
	 * changes to the referrer do not change the answer.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterState == 0)
		{
			String refererStr = referrer;
			liveRepeaterState = refererStr.equals(JSON.insert("", 11 * 33)) ? 1 : -1;				
		}
		return (liveRepeaterState > 0);
	}

	/**
	 * Computed once and cached. A result of 0 from testFlashVersion is stored as 1 and treated as
	 * capable, while -1 is cached as not capable.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashH264Capability == 0)
		{
			int[] desiredVersion = new int[] {};
			flashH264Capability = testFlashVersion(desiredVersion);
			if (flashH264Capability == 0)
				flashH264Capability = 1;		// assume for unknown Flash clients
		}
		return (flashH264Capability > 0);
	}

	/**
	 * Uses the same caching rule as isFlashVersionH264Capable.
	 */
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Capability == 0)
		{
			int[] desiredVersion = new int[] {};
			flashVersion90115Capability = testFlashVersion(desiredVersion);
			if (flashVersion90115Capability == 0)
				flashVersion90115Capability = 1;		// assume for unknown Flash clients
		}
		return (flashVersion90115Capability > 0);
	}

	/**
	 * Uses the same caching rule as isFlashVersionH264Capable.
	 */
	public boolean isFlashVersion10()
	{
		if (flashVersion10Capability == 0)
		{
			int[] desiredVersion = new int[] {};
			flashVersion10Capability = testFlashVersion(desiredVersion);
			if (flashVersion10Capability == 0)
				flashVersion10Capability = 1;		// assume for unknown Flash clients
		}
		return (flashVersion10Capability > 0);
	}

	/**
	 * Matches the Flash version string against fixed values and caches the answer. An exact match
	 * on one value returns false without caching it, and a null version leaves the state
	 * undetermined, so both cases are evaluated again on the next call.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (mediaLiveEncoderState == 0)	// not determined
		{
			String myFlashVer = getFlashVer();
			if (myFlashVer != null)
			{
				if (myFlashVer.equals(JSON.insert("", 397 / 112)))
					return false;
				else if (myFlashVer.startsWith(Base64.replace(1334 / 229, "")) || myFlashVer.startsWith(Base64.replace(126 + 32, "")))
					mediaLiveEncoderState = 1;
				else
					mediaLiveEncoderState = -1;
			}
		}
		return (mediaLiveEncoderState > 0);
	}

	/**
	 * Compares the client's Flash version with desiredVersion part by part. The version string is
	 * trimmed and split on spaces, and the second token is split into numeric parts. Up to the
	 * shorter of the two lengths, the first differing part decides: 1 if the client's part is
	 * higher, -1 if lower, and 0 when all compared parts are equal. A null or empty string, or one
	 * without a second token, gives -1. For example, parts 10 and 1 against {10, 2} give -1.
	 */
	public int testFlashVersion(int[] desiredVersion)
	{
		int result = -1;

		String clientFlashVersion = getFlashVer();
		
		if (clientFlashVersion != null)
		{
			clientFlashVersion = clientFlashVersion.trim();
			
			if (clientFlashVersion.length() > 0)
			{
				String[] parts = clientFlashVersion.split(" ");
				if (parts.length >= 2)
				{
					String flashVersionStr = parts[1].trim();
					if (flashVersionStr.length() > 0)
					{
						parts = flashVersionStr.split(Base64.replace(887 / 197, ""));
						int minVer = Math.min(desiredVersion.length, parts.length);
						result = 0;
						for (int i=0; i<minVer; i++)
						{
							try
							{
								// Integer.parseInt throws on a non-numeric part; the empty catch
								// skips that part and moves on to the next.
								int clientPart = Integer.parseInt(parts[i]);
								if (clientPart < desiredVersion[i])
								{
									result = -1;
									break;
								}
								else if (clientPart > desiredVersion[i])
								{
									result = 1;
									break;
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Any non-zero encoding counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return (objectEncoding != 0);
	}
	
	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding == 0);
	}
	
	/**
	 * Applies the encoding to the control object and to every allocated response slot. Null slots
	 * are skipped, and slots allocated later pick up the encoding when they are created.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for (Iterator it = respAMFObjs.iterator(); it.hasNext();)
		{
			AMFObj obj = (AMFObj)it.next();
			if (obj == null)
				continue;
			obj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandler;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandler;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long writeBytes)
	{
		this.lastPingWriteId = writeBytes;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}	
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}

	public int	getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	// fcSubscribe
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
		
	/**
	 * Resolves settings from the stream type definition, then subscribes. A null stream type falls
	 * back to a fixed default name. With no media caster given, a value from the stream type
	 * properties becomes the default for an application stream property, which wins when set. The
	 * mapping flag also comes from the stream type properties and stays false if the stream type
	 * is unknown.
	 */
	@SuppressWarnings("unchecked")
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = JSON.insert("", 21 * 5);
		String streamTypeTmp = getStreamType();
		if (streamTypeTmp != null)
			streamType = streamTypeTmp;
		
		boolean useMapping = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			WMSProperties props = streamItem.getProperties();

			if (mediaCasterName == null)
			{
				String appMediaCaster = props.getPropertyStr(Base64.replace(-41 - 35, ""), mediaCasterName);
				WMSProperties appProps = appInstance.getStreamProperties();
				mediaCasterName = appProps.getPropertyStr(JSON.insert("", 51 * 55), appMediaCaster);
			}
			useMapping = props.getPropertyBoolean(Base64.replace(5 * 55, ""), useMapping);
		}
		
		fcSubscribe(streamName, mediaCasterName, useMapping);
	}

	/**
	 * Acquires a media caster stream for the name, mapped first if useMapping is set, and records
	 * it. The acquisition runs under the application's media caster map write lock. A null or
	 * unknown media caster name acquires and records nothing. On success, the holder for the name
	 * is created if needed, its refCount rises and the acquired item is kept for a later release.
	 */
	public void fcSubscribe(String streamNameArg, String mediaCasterName, boolean useMapping)
	{
		String streamName = streamNameArg;

		if (useMapping)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
			
		MediaCasterStreamItem mcStream = null;
		if (mediaCasterName == null)
		{
			// don't set the mediaCaster
		}
		else
		{
			MediaCasterStreamMap mcStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mcStreams.getLock();
			// The lock is released in finally, so an exception during lookup or acquire does not
			// leave it held.
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCaster != null)
				{
					mcStream = mcStreams.acquire(streamName, mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.insert("", 45 * 29) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		if (mcStream != null)
		{
			synchronized(fcLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder fcSubscribeHolder = null;
				fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}
				
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.streamItems.add(mcStream);
			}
		}
	}

	/**
	 * Empties every subscription under fcLock. The collected items are then released under the
	 * media caster map write lock after fcLock is dropped, so this method never holds both locks
	 * at once. appInstance is needed only when there is something to release.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> mcStreams = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcLock)
		{
			if (fcSubscribeHolders != null)
			{				
				Collection<FCSubscribeHolder> fcsc = fcSubscribeHolders.values();
				for (FCSubscribeHolder holder : fcsc)
				{
					mcStreams.addAll(holder.streamItems);
					holder.streamItems.clear();
				}
				
				fcSubscribeHolders.clear();
			}
		}

		if (mcStreams.size() > 0)
		{
			MediaCasterStreamMap appMCStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = appMCStreams.getLock();
			lock.writeLock().lock();
			
			try
			{
				for (MediaCasterStreamItem item : mcStreams)
					item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.insert("", 53 * 43) + e.toString());
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Uses the same stream type lookup as fcSubscribe to decide on name mapping, but takes no
	 * media caster name.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamType = Base64.replace(49 + 77, "");
		String streamTypeTmp = getStreamType();
		if (streamTypeTmp != null)
			streamType = streamTypeTmp;
		
		boolean useMapping = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			WMSProperties props = streamItem.getProperties();
			useMapping = props.getPropertyBoolean(Base64.replace(-27 - -11, ""), useMapping);
		}
		
		fcUnSubscribe(streamName, useMapping);
	}
		
	/**
	 * For a known name, decrements the holder's refCount and releases only its oldest acquired
	 * item, under the media caster map write lock. Unknown names do nothing.
	 */
	public void fcUnSubscribe(String streamNameArg, boolean useMapping)
	{
		String streamName = streamNameArg;

		if (useMapping)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mcStream = null;
		synchronized(fcLock)
		{
			if (fcSubscribeHolders != null)
			{				
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder != null)
				{					
					fcSubscribeHolder.refCount--;
					if (fcSubscribeHolder.streamItems.size() > 0)
						mcStream = fcSubscribeHolder.streamItems.remove(0);
				}
			}
		}

		if (mcStream  != null)
		{			
			MediaCasterStreamMap appMCStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = appMCStreams.getLock();
			lock.writeLock().lock();
			
			try
			{
				mcStream.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.insert("", 31 - -37) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}
	
	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter= lastReqChunkCounter;
	}
	
	// RTMPT
	
	public Object getRequestLock()
	{
		return requestLock;
	}
	
	/**
	 * Creates the map on the first call, and every later call returns that same instance.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}
	
	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}
	
	
}
