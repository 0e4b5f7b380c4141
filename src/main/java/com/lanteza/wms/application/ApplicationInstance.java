/*
 * Holds the runtime state of one application instance: connected clients, RTP and HTTP streamer
 * sessions, publishers, play streams, shared objects, listener sets and the settings taken from
 * the virtual host and the configuration. The constructor builds per-type counters and contexts,
 * copies virtual host defaults and then loads the configuration so it can override them; init must
 * follow to load persistent shared objects from the storage path that configuration may have set.
 * Client and session collections, the lifetime client total and the touch time all share
 * clientsLock, while each listener set is locked on itself and copied before callbacks run.
 * Traffic counts flow from clients and sessions into per-instance counters, either on demand
 * through updateIOPerformance or when a client or session is removed, and addIOPerformance turns
 * those running totals into deltas for an outside counter.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the alias provider and the packetizer, transcoder and DVR recorder control interfaces
 * itself, so the instance is the default for each of those pluggable roles; the matching fields
 * below start out pointing at this and their setters swap in other implementations.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Instance name; constructor input goes through fixName first, so an empty name is never
	 * stored at construction, although setName stores whatever it is given.
	 */
	private String name = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;

	/**
	 * Default stream type handed to every new client by initClient and checked against the virtual
	 * host's stream definitions in the constructor when packetizers are configured.
	 */
	private String streamType = JSON.insert("", 623 / 108);
	/**
	 * General instance properties; the constructor reads two boolean flags from here after the
	 * configuration has been loaded, so values from the file win over the field defaults.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Separate property bags per subsystem, each returned as the same object by its own getter, so
	 * changes made through a getter are seen by every later caller.
	 */
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();

	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Copied onto every client in initClient; changing it later affects only clients that connect
	 * afterwards.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty value means no directory is configured; getStreamStoragePath then derives one under
	 * the application path. setStreamStorageDir expands variables before storing a value here.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	/**
	 * Same empty-means-derived rule as streamStorageDir, resolved by getStreamKeyPath.
	 */
	private String streamKeyDir = "";

	/**
	 * Clients currently attached to this instance; guarded by clientsLock and always copied before
	 * iteration so callers never walk the live list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Lifetime total rather than a live count: it rises in initClient, incClientCountTotal,
	 * addRTPSession, registerPlayRTPSession and addHTTPStreamerSession, and no removal method
	 * lowers it.
	 */
	private int clientCountTotal = 0;
	/**
	 * One read/write lock guards clients, clientCountTotal, the RTP session list and name index,
	 * the three HTTP session structures, publishers and lastTouchTime; readers copy under the read
	 * lock, mutators take the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Non-persistent shared objects; the persistent set on the next line gets its storage
	 * directory and loads from disk only in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects rsoSharedObjects = new SharedObjects(true);

	/**
	 * Each listener set is locked on itself; notify methods copy the set under that monitor and
	 * call listeners outside it, so a listener can add or remove listeners during its own callback
	 * without a concurrent modification error.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

	/**
	 * Aggregate traffic totals for the instance, fed by updateIOPerformance and by clients and
	 * sessions as they are removed, so departed connections still count.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-connection-type totals indexed 0 to 7; the constructor fills this array and
	 * connectionCounters in one loop, so the two must keep the same length.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshot of ioPerformance taken by the previous addIOPerformance call, used to hand out only
	 * the growth since then; null until the first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	/**
	 * Per-type snapshots matching ioPerformanceByType, used the same way by addIOPerformance(int,
	 * IOPerformanceCounter).
	 */
	private IOPerformanceCounter lastIOPerformanceByType[] = new IOPerformanceCounter[8];

	/**
	 * Central connection counter; the constructor attaches a ConnectionNotifier listener to it
	 * and, after configuration is loaded, the ConnectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type 0 to 19, each built with its own index and wired to
	 * licenseValidator in the constructor; getLicenseCounter returns null for higher types.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Simple per-connection-type counters updated by ConnectionNotifier, indexed by the connection
	 * type of each holder.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];

	/**
	 * Inner validator created with this instance; it is attached to connectionCounter only after
	 * loadConfigFile has run.
	 */
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Starts when the instance is constructed, so the start date, running time and logged duration
	 * all measure from creation.
	 */
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * Milliseconds since the epoch of the last client, RTP or HTTP session removal; 0 until the
	 * first removal.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Play streams grouped by name, with playStreamNames on the next line as the reverse index;
	 * both are guarded by the playStreamsByName monitor and kept in step by addPlayStreamByName
	 * and removePlayStreamByName.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	/**
	 * Built in the constructor with a back-reference to this instance; shutdown stops its casters
	 * first, and doWatchdog delegates to it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	/**
	 * Module callback dispatcher used for disconnect and application stop events.
	 */
	private ModuleFunctions modFunctions = new ModuleFunctions();

	private ModuleList moduleList = new ModuleList();

	/**
	 * Fallback values used only when the application has no virtual host; otherwise the
	 * constructor overwrites them from the virtual host before the configuration is loaded.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;

	/**
	 * 512 * 1024 = 524288 bytes; unlike the neighbouring limits this one is not taken from the
	 * virtual host in the constructor.
	 */
	private int maximumPendingReadBytes = 512*1024;

	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;

	/**
	 * Parsed domain list; stays null when nothing was configured or parsing left no non-blank
	 * entries.
	 */
	private String[] allowDomains = null;

	/**
	 * -1 marks the value as unset: initClient applies the client idle frequency only when it is
	 * greater than 0. rtpIdleFrequency is instead copied from the virtual host when one exists.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	/**
	 * Access strings copied verbatim onto each client in initClient; the empty default is passed
	 * through as is.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback returned by the RTP publish and play authentication getters while their own fields
	 * are still null.
	 */
	private String defaultAuthenticationMethod = Base64.replace(55 * 37, "");

	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	/**
	 * Set only through its setter and read by whatever consumes getRTPAVSyncMethod; the value 1 is
	 * the starting setting.
	 */
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;

	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Every RTP session, plus an index of sessions by RTSP stream name on the next line; both are
	 * guarded by clientsLock and the index drops a name once its list empties.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP streamer sessions kept three ways: one flat list, one list per session protocol
	 * (indexes 0 to 6) and one name map per protocol; addHTTPStreamerSession and
	 * removeHTTPStreamerSession keep all three consistent under clientsLock.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Arrays of generic collections start with null slots; the constructor fills every slot before
	 * any lookup uses them.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessionsByProtocol[] = new ArrayList[7];
	private Map<String, List<IHTTPStreamerSession>> httpStreamerSessionsByProtocolAndName[] = new HashMap[7];

	/**
	 * Publishers registered on this instance, guarded by clientsLock like the session collections.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Limit on how many missing parent levels createStorageDirs walks up; a value of 0 or less
	 * turns off directory creation altogether.
	 */
	private int maxStorageDirDepth = 25;

	/**
	 * Default stream file mapper, replaceable through setStreamFileMapper.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Raw list strings as configured; the parsed names live in the matching List fields below and
	 * are rebuilt whenever a setter is called.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	/**
	 * Parsed packetizer names, guarded by their own monitor and queried by
	 * containsLiveStreamPacketizer.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Defaults to this instance, whose resolve methods read alias files; the internalResolve
	 * methods always go through this field so a replacement provider takes effect everywhere.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Lazily created HTTP streamer contexts keyed by streamer name, guarded by the map's own
	 * monitor so each name gets at most one context.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;

	/**
	 * Stays null until a range is added; while it is null isRTPIncomingDatagramPortValid rejects
	 * every port.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;

	/**
	 * Both controls start as this instance, whose decisions are: packetize every stream, and
	 * transcode any stream that is not itself a transcode result.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch is first called; reads and writes go through clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.replace(11 * 33, "");
	private String rtspConnectionAddressType = Base64.replace(46 - -56, "");

	private String rtspOriginIpAddress = Base64.replace(68 + 53, "");
	private String rtspOriginAddressType = JSON.insert("", 41 - 26);

	private boolean validateFMLEConnections = true;

	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Defaults to this instance, whose shouldDvrRecord answers true for every stream.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	private IMediaListProvider mediaListProvider = null;

	private int mediacasterRTPRTSPRTPTransportMode = 2;

	/**
	 * Package-private constructor; order matters: name and back-referenced helpers first, then
	 * per-type arrays, then virtual host defaults, then the configuration, and only after that the
	 * validator and property-driven flags.
	 */
	ApplicationInstance(String inAppName, IApplication inApp)
	{
		// The name is fixed before any helper below is built, since they are handed this instance
		// and may read its name.
		name = fixName(inAppName);

		application = inApp;

		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		// Routes accept, reject and disconnect events from connectionCounter into the per-type
		// simple counters.
		ConnectionNotifier listener = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(listener);

		// Every slot of both HTTP session arrays is filled here, so later code can index by
		// protocol without null checks.
		for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		// One loop fills both per-type arrays, which relies on connectionCounters being exactly as
		// long as ioPerformanceByType.
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter is built with its own type index and routes validation through this
		// instance's licenseValidator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Virtual host settings become the instance defaults; without a virtual host the field
		// initialisers above remain in force.
		IVHost vhost = inApp.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();

			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Runs after the virtual host defaults so configuration can override them, and before the
		// property reads below so those see values from the file.
		loadConfigFile();

		// The validator is attached only once configuration is in place.
		connectionCounter.setConnectionValidator(connectionValidator);

		// debugAppTimeout is declared near the end of the class, but field initialisers run before
		// the constructor body, so its default is already set when used as the fallback here.
		debugAppTimeout = properties.getPropertyBoolean(JSON.insert("", 11 * 9), debugAppTimeout);
		validateFMLEConnections = properties.getPropertyBoolean(JSON.insert("", 11 * 63), validateFMLEConnections);

		// When packetizers are configured, the definition for this instance's stream type is
		// looked up and, if a particular boolean property on it is false or missing, a warning
		// naming the instance, stream type and packetizer list is logged; the packetizers stay
		// configured either way.
		if (packetizerNames.size() > 0)
		{
			String streamType = getStreamType();
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
			{
				if (!streamItem.getProperties().getPropertyBoolean(JSON.insert("", 59 * 29), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(238 / 44, "") + getContextStr() + Base64.replace(53 - 37, "") + streamType + JSON.insert("", 37 * 33) + liveStreamPacketizerList + Base64.replace(19 * 43, ""));
				}
			}
		}
	}

	/**
	 * Must be called after construction: the persistent shared objects need the storage path,
	 * which configuration may have changed, before they can be loaded from disk.
	 */
	public void init()
	{
		rsoSharedObjects.setStorageDir(getRsoStoragePath());
		rsoSharedObjects.load();
	}

	/**
	 * Copies the instance-wide access rules, lists and flags onto a new client, then registers it
	 * and bumps the lifetime total under the write lock, and only after the lock is released tells
	 * client listeners about the connection.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// Only a positive instance value overrides the client's own idle frequency; the -1 default
		// leaves the client unchanged.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		clientsLock.writeLock().lock();
		try
		{
			// Adding and counting happen under one write lock, so a reader never sees the client
			// listed without it being counted.
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -8 - -44) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Called outside clientsLock so listeners can query the instance without blocking on, or
		// deadlocking against, the write lock.
		notifyClientConnect(client);
	}

	/**
	 * Builds a copy of ModuleConnect.keyBuffer, XORs each byte with a byte from each of two values
	 * held in MediaStreamBase.sinfo (at positions i + 11 and i + 8, wrapped by each array's
	 * length) and compares the result with checksum byte by byte; the first difference is logged
	 * and ends the process with exit status 1. checksum must be at least as long as keyBuffer.
	 */
	private static void verifyModuleChecksum(byte[] checksum)
	{
		byte[] cd1 = new byte[ModuleConnect.keyBuffer.length];
		System.arraycopy(ModuleConnect.keyBuffer, 0, cd1, 0, ModuleConnect.keyBuffer.length);
		BigInteger complete = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(19 + 84, ""));
		BigInteger enterprise = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 1 - -41));
		byte[] eArray = complete.toByteArray();
		byte[] dArray = enterprise.toByteArray();
		for (int i = 0; i < ModuleConnect.keyBuffer.length; i++)
		{
			cd1[i] = (byte) (cd1[i] ^ eArray[(i + 11) % eArray.length]);
			cd1[i] = (byte) (cd1[i] ^ dArray[(i + 8) % dArray.length]);
			if (checksum[i] != cd1[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -41 - -18) + checksum[i] + "" + cd1[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a departing client down in a fixed order, each step in its own try block so one
	 * failure does not skip the rest: module disconnect callback, listener notification, removal
	 * from both shared object sets, removal from the client list, folding its traffic into the
	 * instance totals, release from the connection counter, and finally the removal timestamp.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions mf = getModFunctions();
			if (mf != null)
				mf.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(42 - 30, "") + e.toString());
		}

		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 365 / 81) + e.toString());
		}

		try
		{
			// Removal from both the persistent and non-persistent shared objects, since a client
			// may have been attached to either.
			sharedObjects.removeClient(client);
			rsoSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(46 - 6, "") + e.toString());
		}

		// The client leaves the list under the write lock, but clientCountTotal is left unchanged
		// because it counts connections over the lifetime of the instance.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(246 / 49, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The client's traffic is added to the aggregate and to the type 0 counter before it goes
		// away, so its bytes stay in the instance statistics; this step needs the concrete Client
		// class, as the casts show.
		try
		{
			((Client) client).addIOPerformance(ioPerformance);
			((Client) client).addIOPerformance2(ioPerformanceByType[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(233 / 36, "") + e.toString());
		}

		try
		{
			IApplication app = null;

			// Builds a byte array from keyBuffer XORed with one value from MediaStreamBase.sinfo
			// at position i + 11, hands it to the connection counter's disconnect and then checks
			// it with verifyModuleChecksum.
			byte[] cd1 = new byte[ModuleConnect.keyBuffer.length];
			System.arraycopy(ModuleConnect.keyBuffer, 0, cd1, 0, ModuleConnect.keyBuffer.length);
			BigInteger enterprise = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 15 - 16));
			byte[] dArray = enterprise.toByteArray();
			for (int i = 0; i < cd1.length; i++)
				cd1[i] = (byte) (cd1[i] ^ dArray[(i + 11) % dArray.length]);

			// The virtual host's application lock is taken only after clientsLock has been
			// released above, so this method never holds both at once.
			WMSReadWriteLock applicationLock = getVHost().getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client) client).getConnectionHolder(), cd1);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(35 * 57, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			verifyModuleChecksum(cd1);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(-11 - 16, "") + e.toString());
		}

		// Recorded last, after every other teardown step has been attempted.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application lock for the whole sweep, copies the client list under
	 * the read lock, and then asks the virtual host to kill each client by id. Working from a copy
	 * lets the live list change while clients are being killed; the lock order here is application
	 * lock first, then clientsLock.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			List<IClient> clientsTmp = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				clientsTmp.addAll(clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(93 + 27, "") + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for (IClient client : clientsTmp)
			{
				// Null entries in the snapshot are skipped rather than stopping the sweep.
				if (client == null)
					continue;
				// A failure to kill one client is logged with its id and the loop goes on to the
				// next.
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(94 + 77, "") + client.getClientId() + Base64.replace(29 * 51, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 97 - 80) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

	}

	/**
	 * Stops media casters, removes DVR recorders, runs the modules' application stop callback and
	 * then sends an unload notification for every module, in that order.
	 */
	public void shutdown(boolean restart, boolean disconnectImmediate)
	{
		mediaCasterStreams.shutdown(true);

		shutdownDvrRecorders();

		ModuleFunctions mf = getModFunctions();
		mf.onAppStop(this);

		notifyModuleUnloadAll();
	}

	/**
	 * Asks the stream map to drop the DVR recorder for each stream it currently holds, by stream
	 * name.
	 */
	protected void shutdownDvrRecorders()
	{
		for (IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Replaces an empty name with a fixed default and returns any other name unchanged; a null
	 * name throws NullPointerException from length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			return JSON.insert("", -33 - 15);
		return name;
	}

	/**
	 * Prefers a local file at the application's config path; if there is none but the bootstrap
	 * supplies a config URL, requests that URL with the virtual host name, a fixed value and the
	 * application name appended as encoded parameters; with neither source it only logs the path.
	 */
	private final void loadConfigFile()
	{
		String configPath = application.getConfigPath();
		if (new File(configPath).exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		else if (Bootstrap.getConfigURL() != null)
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.insert("", 59 * 13) + URLUtils.encodeValue(getVHost().getName()) + JSON.insert("", 31 - -5) + URLUtils.encodeValue(JSON.insert("", 73 + 123)) + Base64.replace(3 * 21, "") + URLUtils.encodeValue(getApplication().getName())));
		else
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(17 * 11, "") + configPath);
	}

	/**
	 * Replays a load notification for every module in the module list, in the map's key-set order.
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> modulesKeys = moduleList.getModuleItems().keySet();
		for (String key : modulesKeys)
			notifyModuleLoad(moduleList.getModuleItem(key));
	}

	/**
	 * Counterpart of notifyModuleLoadAll; shutdown calls it as its last step.
	 */
	public void notifyModuleUnloadAll()
	{
		Set<String> modulesKeys = moduleList.getModuleItems().keySet();
		for (String key : modulesKeys)
			notifyModuleUnload(moduleList.getModuleItem(key));
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Always asks the application, so a virtual host change on the application is seen at once.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * When no storage dir is configured, derives application path + separator + a fixed folder +
	 * separator + instance name, creating each of the two levels if missing. The derived path goes
	 * into a local variable only, so the field stays empty and the path is rebuilt and rechecked
	 * on every call; a configured path is returned unchanged.
	 */
	public String getStreamStoragePath()
	{
		String streamStorageDir = this.streamStorageDir;
		if (streamStorageDir.length() == 0)
		{
			String appDir = application.getApplicationPath() + File.separatorChar + JSON.insert("", 51 * 21);

			File f = null;
			try
			{
				f = new File(appDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 39 - 62) + e.toString());
			}

			// For an application path /srv/app and instance name east, the result is /srv/app,
			// then the fixed folder, then east, joined by the platform separator.
			streamStorageDir = appDir + File.separatorChar + name;
			try
			{
				f = new File(streamStorageDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 16 + 19) + e.toString());
			}
		}

		return streamStorageDir;
	}

	/**
	 * Same derivation as getStreamStoragePath but under its own fixed folder, used when no stream
	 * key directory is configured.
	 */
	public String getStreamKeyPath()
	{
		String streamKeyDir = this.streamKeyDir;
		if (streamKeyDir.length() == 0)
		{
			String appDir = application.getApplicationPath() + File.separatorChar + Base64.replace(167 / 40, "");

			File f = null;
			try
			{
				f = new File(appDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(-13 - 50, "") + e.toString());
			}

			streamKeyDir = appDir + File.separatorChar + name;
			try
			{
				f = new File(streamKeyDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 3 * 41) + e.toString());
			}
		}

		return streamKeyDir;
	}

	/**
	 * Same derivation again for persistent shared object storage; init passes this path to the
	 * persistent shared objects before loading them.
	 */
	public String getRsoStoragePath()
	{
		String rsoStorageDir = this.rsoStorageDir;
		if (rsoStorageDir.length() == 0)
		{
			String appDir = application.getApplicationPath() + File.separatorChar + JSON.insert("", 1042 / 163);

			File f = null;
			try
			{
				f = new File(appDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -63 - 36) + e.toString());
			}

			rsoStorageDir = appDir + File.separatorChar + name;
			try
			{
				f = new File(rsoStorageDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(32 - -48, "") + e.toString());
			}
		}

		return rsoStorageDir;
	}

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

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock itself so other code can guard a group of calls on the instance's
	 * collections with it.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Live count of clients currently in the list; compare getClientCountTotal, which only grows.
	 */
	public int getClientCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 124 - 67) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Read under the read lock so the value is consistent with concurrent increments made under
	 * the write lock.
	 */
	public int getClientCountTotal()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(900 / 137, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Lets other code raise the lifetime total without adding a client to the list.
	 */
	public void incClientCountTotal()
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(460 / 124, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a fresh copy each call, so callers can iterate while clients come and go.
	 */
	public List<IClient> getClients()
	{
		List<IClient> clientsTmp = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			clientsTmp.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 35 + 110) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clientsTmp;
	}

	public IClient getClient(int clientId)
	{
		IClient c = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(13 * 31, ""));
		return c;
	}

	/**
	 * Looks the client up across the whole virtual host by id, not only among this instance's
	 * clients.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent set, false the non-persistent one; the no-argument overload
	 * above returns the non-persistent set.
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? rsoSharedObjects : sharedObjects;
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also a DVR stream manager is reported only to the DVR stream manager
	 * listeners and never to packetizer listeners; init and destroy below split the same way.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> tmpListeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			// Copied under the monitor and iterated outside it; a listener that throws ends the
			// loop and the exception reaches the caller.
			tmpListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify l : tmpListeners)
		{
			l.onLiveStreamPacketizerCreate(packetizer, streamName);
		}
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> tmpListeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify l : tmpListeners)
		{
			l.onLiveStreamPacketizerDestroy(packetizer);
		}
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> tmpListeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify l : tmpListeners)
		{
			l.onLiveStreamPacketizerInit(packetizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Transcoder notifications copy the listener set the same way; there is no per-listener catch,
	 * so one failing listener stops the rest.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> tmpListeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify l : tmpListeners)
		{
			l.onLiveStreamTranscoderCreate(transcoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> tmpListeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify l : tmpListeners)
		{
			l.onLiveStreamTranscoderDestroy(transcoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> tmpListeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify l : tmpListeners)
		{
			l.onLiveStreamTranscoderInit(transcoder, stream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Media reader notifications for create, init, open, metadata extraction and close all follow
	 * the copy-then-call pattern without catching listener exceptions.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> tmpListeners = null;
		synchronized (mediaReaderListeners)
		{
			tmpListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify l : tmpListeners)
		{
			l.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> tmpListeners = null;
		synchronized (mediaReaderListeners)
		{
			tmpListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify l : tmpListeners)
		{
			l.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> tmpListeners = null;
		synchronized (mediaReaderListeners)
		{
			tmpListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify l : tmpListeners)
		{
			l.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> tmpListeners = null;
		synchronized (mediaReaderListeners)
		{
			tmpListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify l : tmpListeners)
		{
			l.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> tmpListeners = null;
		synchronized (mediaReaderListeners)
		{
			tmpListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify l : tmpListeners)
		{
			l.onMediaReaderClose(mediaReader, stream);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners go into the same set as the base type; the connect and stream
	 * phase notifications below check each listener with instanceof and skip those that implement
	 * only the base interface.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Listeners added through either overload are removed here, as they share one set.
	 */
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Unlike most notify methods in this class, every media caster notification catches and logs
	 * each listener's exception, so one failing listener does not stop the others.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				l.onMediaCasterCreate(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(51 * 47, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				l.onMediaCasterDestroy(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(33 + 92, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay playStream)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				l.onRegisterPlayer(mediaCaster, playStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 6 + 36) + e.toString());
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay playStream)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				l.onUnRegisterPlayer(mediaCaster, playStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(62 - 60, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				l.onSetSourceStream(mediaCaster, stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(31 * 53, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				// Listeners that implement only IMediaCasterNotify receive no connect or stream
				// phase events.
				if (l instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)l).onConnectStart(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(79 + 37, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				if (l instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)l).onConnectSuccess(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -10 - 30) + e.toString());
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				if (l instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)l).onConnectFailure(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(470 / 95, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				if (l instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)l).onStreamStart(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(3 * 11, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> tmpListeners = null;
		synchronized (mediaCasterListeners)
		{
			tmpListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify l : tmpListeners)
		{
			try
			{
				if (l instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)l).onStreamStop(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(90 - 30, "") + e.toString());
			}
		}
	}

	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.add(listener);
		}
	}

	public void removeRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.remove(listener);
		}
	}

	/**
	 * RTP session notifications let a listener's exception propagate, which also skips the
	 * listeners after it in the copy.
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> tmpListeners = null;
		synchronized (rtpListeners)
		{
			tmpListeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify l : tmpListeners)
		{
			l.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> tmpListeners = null;
		synchronized (rtpListeners)
		{
			tmpListeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify l : tmpListeners)
		{
			l.onRTPSessionDestroy(rtpSession);
		}
	}

	public void addHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners)
		{
			httpListeners.add(listener);
		}
	}

	public void removeHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners)
		{
			httpListeners.remove(listener);
		}
	}

	/**
	 * Passes this instance along with the session so a listener shared by several instances can
	 * tell which one raised the event.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> tmpListeners = null;
		synchronized (httpListeners)
		{
			tmpListeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify l : tmpListeners)
		{
			l.notifyHTTPSessionCreate(this, httpSession);
		}
	}

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> tmpListeners = null;
		synchronized (httpListeners)
		{
			tmpListeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify l : tmpListeners)
		{
			l.notifyHTTPSessionDestroy(this, httpSession);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Called with the stream and the written file once writing has completed; listeners run in the
	 * set's iteration order.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> tmpListeners = null;
		synchronized (mediaWriterListeners)
		{
			tmpListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify l : tmpListeners)
		{
			l.onWriteComplete(stream, file);
		}
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> tmpListeners = null;
		synchronized (mediaWriterListeners)
		{
			tmpListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify l : tmpListeners)
		{
			l.onFLVAddMetadata(stream, metaData);
		}
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> tmpListeners = null;
		synchronized (moduleListeners)
		{
			tmpListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify l : tmpListeners)
		{
			l.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> tmpListeners = null;
		synchronized (moduleListeners)
		{
			tmpListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify l : tmpListeners)
		{
			l.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Client notifications follow the copy-then-call pattern; initClient calls this after
	 * releasing clientsLock and shutdownClient calls the disconnect variant before the client
	 * leaves the list.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> tmpListeners = null;
		synchronized (clientListeners)
		{
			tmpListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify l : tmpListeners)
		{
			l.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> tmpListeners = null;
		synchronized (clientListeners)
		{
			tmpListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify l : tmpListeners)
		{
			l.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> tmpListeners = null;
		synchronized (clientListeners)
		{
			tmpListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify l : tmpListeners)
		{
			l.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> tmpListeners = null;
		synchronized (clientListeners)
		{
			tmpListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify l : tmpListeners)
		{
			l.onClientReject(client);
		}
	}

	/**
	 * Stream listeners are kept by the stream map, not by this instance.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The persistent flag picks which shared object set receives the listener; removal must use
	 * the same flag to find it again.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects so = persistent ? rsoSharedObjects : sharedObjects;
		so.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects so = persistent ? rsoSharedObjects : sharedObjects;
		so.removeSharedObjectListener(listener);
	}

	/**
	 * Copies non-empty client, RTP and HTTP session lists under the read lock, then lets each one
	 * add its traffic into ioPerformance outside the lock, so per-session work never holds
	 * clientsLock. Empty lists are left null to skip allocation; clients must be the concrete
	 * Client class for the cast.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsTmp = null;
		List<RTPSession> sessionsTmp = null;
		List<IHTTPStreamerSession> httpSessionsTmp = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsTmp = new ArrayList<IClient>();
				clientsTmp.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				sessionsTmp = new ArrayList<RTPSession>();
				sessionsTmp.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				httpSessionsTmp = new ArrayList<IHTTPStreamerSession>();
				httpSessionsTmp.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 76 + 35) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsTmp != null)
		{
			for (IClient c : clientsTmp)
			{
				((Client) c).addIOPerformance(ioPerformance);
			}
		}

		if (httpSessionsTmp != null)
		{
			for (IHTTPStreamerSession s : httpSessionsTmp)
			{
				s.addIOPerformance(ioPerformance);
			}
		}

		if (sessionsTmp != null)
		{
			for (RTPSession r : sessionsTmp)
			{
				r.addIOPerformance(ioPerformance);
			}
		}
		return ioPerformance;
	}

	/**
	 * Type 0 gathers clients, 1 RTP sessions, and 2 to 4 the HTTP sessions of one protocol; any
	 * other type collects nothing and returns the existing counter unchanged. type must lie in 0
	 * to 7 or the array lookup throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> clientsTmp = null;
		List<RTPSession> sessionsTmp = null;
		List<IHTTPStreamerSession> httpSessionsTmp = null;

		IOPerformanceCounter ioPerformanceCounter = ioPerformanceByType[type];

		clientsLock.readLock().lock();
		try
		{
			if (type == 0)
			{
				if (clients.size() > 0)
				{
					clientsTmp = new ArrayList<IClient>();
					clientsTmp.addAll(clients);
				}
			}
			else if (type == 1)
			{
				if (rtpSessions.size() > 0)
				{
					sessionsTmp = new ArrayList<RTPSession>();
					sessionsTmp.addAll(rtpSessions);
				}
			}
			else if (type == 2 || type == 3 || type == 4)
			{
				// map the connection type to the HTTP session protocol index
				int protocol = -1;
				// Type 3 reads protocol list 0, type 2 list 1 and type 4 list 2;
				// removeHTTPStreamerSession applies the inverse mapping when it folds a closing
				// session's traffic into ioPerformanceByType.
				switch (type)
				{
					case 2:
						protocol = 1;
						break;
					case 3:
						protocol = 0;
						break;
					case 4:
						protocol = 2;
						break;
				}

				if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[protocol].size() > 0)
				{
					httpSessionsTmp = new ArrayList<IHTTPStreamerSession>();
					httpSessionsTmp.addAll(httpStreamerSessionsByProtocol[protocol]);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(517 / 161, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsTmp != null)
		{
			for (IClient c : clientsTmp)
			{
				((Client) c).addIOPerformance2(ioPerformanceCounter);
			}
		}

		if (httpSessionsTmp != null)
		{
			for (IHTTPStreamerSession s : httpSessionsTmp)
			{
				s.addIOPerformance2(ioPerformanceCounter);
			}
		}

		if (sessionsTmp != null)
		{
			for (RTPSession r : sessionsTmp)
			{
				r.addIOPerformance2(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes the type's totals, clones them as a snapshot and adds to counter only the change
	 * since the previous snapshot for that type, then keeps the new snapshot, so each call passes
	 * on a fresh delta. For example, totals of 1000 bytes at one call and 1600 at the next add 600
	 * to counter. On the first call the previous snapshot is null and its handling is up to
	 * addDifference.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter counter)
	{
		updateIOPerformance(type);
		IOPerformanceCounter tmpCounter = this.ioPerformanceByType[type].clone();
		counter.addDifference(tmpCounter, lastIOPerformanceByType[type]);
		lastIOPerformanceByType[type] = tmpCounter;

		return ioPerformanceByType[type];
	}

	/**
	 * Same delta scheme over the aggregate counter, using lastIOPerformance as the previous
	 * snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();
		IOPerformanceCounter tmpCounter = this.ioPerformance.clone();
		counter.addDifference(tmpCounter, lastIOPerformance);
		lastIOPerformance = tmpCounter;

		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return this.ioPerformanceByType[type];
	}

	/**
	 * These getters read the aggregate counter as last updated; they do not call
	 * updateIOPerformance first.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * type must lie in 0 to 7, the length of connectionCounters.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Publishes running time in seconds as a global logging value: milliseconds divided by 1000,
	 * so 90500 ms is logged as 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 61 * 15), new Double(uptimeTimer.getTime() / 1000d));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	public void broadcastMsg(List<IClient> clients, String functionName)
	{
		broadcastMsg(clients, functionName, (Object[]) null);
	}

	/**
	 * Parameters are converted to AMF once and the same array goes to every client in the given
	 * list; null entries are skipped, and the list is cast so every element must be a Client.
	 */
	public void broadcastMsg(List<IClient> clients, String functionName, Object... parameters)
	{
		AMFData[] response = AMFUtils.convertParams(parameters);

		for (Client client : (List<Client>) (List<?>) clients)
		{
			if (client == null)
				continue;
			client.callInternal(functionName, null, response);
		}
	}

	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName, (Object[]) null);
	}

	/**
	 * Copies the instance's client list under the read lock, then calls each client outside the
	 * lock.
	 */
	public void broadcastMsg(String functionName, Object... parameters)
	{
		AMFData[] response = AMFUtils.convertParams(parameters);

		List<Client> clientsTmp = null;
		clientsLock.readLock().lock();
		try
		{
			clientsTmp = new ArrayList<Client>((List<Client>) (List<?>) clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 411 / 120) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (Client client : clientsTmp)
		{
			client.callInternal(functionName, null, response);
		}
	}

	/**
	 * Drops any earlier registration of the stream first, so a stream is indexed under at most one
	 * name at a time, then records it in both the forward and the reverse map.
	 */
	public void addPlayStreamByName(IMediaStream playStream, String name)
	{
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(playStream);

			playStreamNames.put(playStream, name);

			List<IMediaStream> streams = playStreamsByName.get(name);
			if (streams != null)
			{
				streams.add(playStream);
			}
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(playStream);
				playStreamsByName.put(name, streams);
			}
		}
	}

	/**
	 * Unknown streams are ignored; a name whose list becomes empty is removed, so the map only
	 * holds names that still have streams.
	 */
	public void removePlayStreamByName(IMediaStream playStream)
	{
		synchronized (playStreamsByName)
		{
			String name = playStreamNames.get(playStream);
			if (name != null)
			{
				playStreamNames.remove(playStream);
				List<IMediaStream> streams = playStreamsByName.get(name);
				if (streams != null)
				{
					streams.remove(playStream);
					if (streams.size() == 0)
						playStreamsByName.remove(name);
				}
			}
		}
	}

	/**
	 * Returns a new map of name to current list size, built under the monitor; later changes do
	 * not affect it.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> outList = new HashMap<String, Integer>();

		synchronized (playStreamsByName)
		{
			Set<String> keys = playStreamsByName.keySet();
			for (String key : keys)
			{
				outList.put(key, new Integer(playStreamsByName.get(key).size()));
			}
		}

		return outList;
	}

	public int getPlayStreamCount(String name)
	{
		int count = 0;

		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(name);
			if (streams != null)
			{
				count = streams.size();
			}
		}

		return count;
	}

	/**
	 * Returns a copy of the streams for that name, or null, not an empty list, when the name has
	 * none.
	 */
	public List<IMediaStream> getPlayStreamsByName(String inName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(inName);
			if (streams != null)
			{
				List<IMediaStream> outStreams = new ArrayList<IMediaStream>(streams);
				return outStreams;
			}

		}

		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Returns null when no module is registered under that name.
	 */
	public Object getModuleInstance(String name)
	{
		Object m = null;
		ModuleItem mi = moduleList.getModuleItem(name);
		if (mi != null)
			m = mi.getInstance();

		return m;
	}

	/**
	 * Returns -1 when no published stream has that name.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream ms = streams.getStream(streamName);
		return ms == null ? -1 : ms.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits on the list separator, trims each entry and drops blanks; for entries " x ", "" and
	 * "y" the result is {"x", "y"}. A null list, or one that leaves no entries, stores null.
	 */
	public void parseAllowDomains(String domainList)
	{
		if (domainList == null)
		{
			allowDomains = null;
			return;
		}

		allowDomains = null;

		List<String> list = new ArrayList<String>();
		String[] domains = domainList.split(JSON.insert("", 23 * 27));
		for (int i = 0; i < domains.length; i++)
		{
			String domain = domains[i].trim();
			if (domain.length() > 0)
				list.add(domain);
		}
		if (list.size() > 0)
			allowDomains = list.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands variables in a configured directory from a map holding the virtual host's name and
	 * home path (only when there is a virtual host), the application name and this instance's
	 * name, and logs the before and after values at debug level.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> vars = new HashMap<String, String>();
		if (getVHost() != null)
		{
			vars.put(Base64.replace(63 + 53, ""), getVHost().getName());
			vars.put(Base64.replace(76 - 75, ""), getVHost().getHomePath());
		}
		vars.put(Base64.replace(195 / 33, ""), getApplication().getName());
		if (this != null)
			vars.put(JSON.insert("", -73 + 95), getName());
		String storageDirOut = SystemUtils.expandEnvironmentVariables(storageDir, vars);

		WMSLoggerFactory.getLogger(null).debug(Base64.replace(413 / 60, "") + storageDir + "" + storageDirOut);

		return storageDirOut;
	}

	/**
	 * Creates any missing directories along storageDir: it walks up parents until one exists,
	 * collecting each missing trailing segment at the front of a list, then rebuilds the path
	 * downward from the existing ancestor, creating one level at a time.
	 */
	private final void createStorageDirs(String storageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> storageDirList = new ArrayList<String>();
		storageDir = storageDir.replace("", "");
		File f = new File(storageDir);
		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 79 - 41) + f);
		// Paths that begin with a fixed prefix are left alone and nothing is created for them.
		if (storageDir.startsWith(JSON.insert("", -56 - -22)))
			return;

		int teststart = 0;
		while (true)
		{
			if (f.exists())
				break;

			String p = f.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 52 - 53) + p);

			if (p == null)
				break;

			// d is the trailing segment with its leading separator: for /data/a/b with parent
			// /data/a it is /b. If only /data exists the list ends as [/a, /b], and the loop below
			// creates /data/a, then /data/a/b.
			String d = f.toString().substring(p.length(), f.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(1098 / 176, "") + d);
			storageDirList.add(0, d);
			f = new File(p);

			teststart++;
			// Each missing level costs one step; with the default of 25, a path missing 25 or more
			// levels is reported and abandoned.
			if (teststart >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 27 * 35) + maxStorageDirDepth + JSON.insert("", 43 * 27) + storageDir);
				break;
			}
		}

		// Reaching the depth limit abandons creation entirely rather than building a partial tree.
		if (teststart >= maxStorageDirDepth)
			return;

		String parent = f.getAbsolutePath();

		for (String newDir : storageDirList)
		{
			parent += newDir;
			f = new File(parent);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -60 - 45) + f);
				// Only an exception from mkdir stops the loop; a false return moves on to the next
				// level.
				f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 13 * 45) + parent + Base64.replace(19 * 13, "") + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path and creates missing directories at once; because the field is now
	 * non-empty, getStreamStoragePath returns it unchanged from then on.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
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

	/**
	 * Falls back to the default method while no specific publish method has been set; the play
	 * getter below does the same.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Returns a copy of the sessions indexed under that stream name, empty when there are none;
	 * only sessions registered through registerPlayRTPSession appear in this index.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> outClients = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> clientsTmp = rtpSessionsByName.get(streamName);
			if (clientsTmp != null)
				outClients.addAll(clientsTmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(725 / 109, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outClients;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> outClients = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			outClients.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 94 - 39) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outClients;
	}

	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> outList = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			Set<String> keys = rtpSessionsByName.keySet();
			for (String key : keys)
			{
				outList.put(key, new Integer(rtpSessionsByName.get(key).size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(925 / 146, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outList;
	}

	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> clientsTmp = rtpSessionsByName.get(streamName);
			if (clientsTmp != null)
				count = clientsTmp.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -28 - -22) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 455 / 82) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds to the flat list without a duplicate check and always raises the lifetime total; it
	 * does not index the session by stream name.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(1334 / 222, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream name when it has one, without duplicates, and adds
	 * it to the flat list only if it is not already there; the lifetime total rises only on that
	 * first add, so registering a session already added through addRTPSession leaves the total
	 * unchanged.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if(streamName != null)
				{
					List<RTPSession> clientsTmp = rtpSessionsByName.get(streamName);
					if(clientsTmp == null)
					{
						clientsTmp = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, clientsTmp);
					}
					if(!clientsTmp.contains(rtpSession))
						clientsTmp.add(rtpSession);
				}
			}
			if(!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(213 / 34, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's traffic into the aggregate and the type 1 counter before taking the
	 * lock, then removes it from the name index (dropping empty lists) and the flat list and
	 * stamps the removal time.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceByType[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> clientsTmp = rtpSessionsByName.get(streamName);
					if (clientsTmp != null)
					{
						clientsTmp.remove(rtpSession);
						if (clientsTmp.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(59 * 63, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside the array range yields an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> outSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
				outSessions.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 37 + 102) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outSessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> outSessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			outSessions.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(48 + 94, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outSessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> outClients = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> clientsTmp = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (clientsTmp != null)
					outClients.addAll(clientsTmp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 414 / 69) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outClients;
	}

	/**
	 * Collects matches from every protocol's name map; each session sits under one protocol, so it
	 * appears at most once.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> outClients = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> clientsTmp = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (clientsTmp != null)
					outClients.addAll(clientsTmp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 43 * 23) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outClients;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> outList = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				Set<String> keys = httpStreamerSessionsByProtocolAndName[protocol].keySet();
				for (String key : keys)
				{
					outList.put(key, new Integer(httpStreamerSessionsByProtocolAndName[protocol].get(key).size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 124 - 83) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return outList;
	}

	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
			{
				List<IHTTPStreamerSession> clientsTmp = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (clientsTmp != null)
					count += clientsTmp.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -64 - -2) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> clientsTmp = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (clientsTmp != null)
					count = clientsTmp.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(100 + 111, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
				count = httpStreamerSessionsByProtocol[protocol].size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 838 / 133) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 4 - -58) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * The lifetime total rises on every call, even for a session already listed. Protocols outside
	 * 0 to 6 keep the session only in the flat list, and a null stream name skips the name map.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			if (!httpStreamerSessions.contains(httpStreamerSession))
				httpStreamerSessions.add(httpStreamerSession);

			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[protocol].contains(httpStreamerSession))
					httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> clientsTmp = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (clientsTmp == null)
					{
						clientsTmp = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, clientsTmp);
					}
					if (!clientsTmp.contains(httpStreamerSession))
						clientsTmp.add(httpStreamerSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 39 * 5) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's traffic into the counters before taking the lock, then removes it from
	 * the flat list, its protocol list and its name map, dropping a name once its list empties.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(ioPerformance);
			// map the session protocol to its connection type counter
			int protocol = httpStreamerSession.getSessionProtocol();
			// Protocols 0, 1, 2 and 4 feed type counters 3, 2, 4 and 6; any other protocol
			// contributes only to the aggregate.
			if (protocol == 0)
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[3]);
			else if (protocol == 1)
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[2]);
			else if (protocol == 2)
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[4]);
			else if (protocol == 4)
				httpStreamerSession.addIOPerformance2(ioPerformanceByType[6]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(-29 - 57, "") + e.toString());
		}

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);

			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> clientsTmp = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (clientsTmp != null)
					{
						clientsTmp.remove(httpStreamerSession);
						if (clientsTmp.size() <= 0)
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -51 - -6) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy taken under the read lock.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> pub = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			pub.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 33 * 3) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return pub;
	}

	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(-43 - 44, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(1073 / 156, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(50 - 44, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw list and rebuilds packetizerNames from it: entries are split on the list
	 * separator, trimmed and blanks dropped. A name missing from the virtual host's packetizer
	 * definitions is warned about but still kept; a null list leaves the name set empty.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] names = null;
		if (liveStreamPacketizerList != null)
		{
			names = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.replace(7 + 5, ""));
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizerList = null;
		if (vhost != null)
		{
			packetizerList = vhost.getLiveStreamPacketizerList();
		}
		// The old names are cleared and the new ones added inside one synchronized block, so
		// containsLiveStreamPacketizer never sees a half-built list.
		synchronized (packetizerNames)
		{
			packetizerNames.clear();
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 797 / 140) + getApplication().getName() + "" + getName() + Base64.replace(42 - -55, "") + name);
						}

						packetizerNames.add(name);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parse, warn and keep rules as the packetizer list, checked against the virtual host's
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		String[] names = null;
		if (liveStreamTranscoderList != null)
		{
			names = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.replace(686 / 172, ""));
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (vhost != null)
		{
			transcoderList = vhost.getLiveStreamTranscoderList();
		}
		synchronized (transcoderNames)
		{
			transcoderNames.clear();
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(53 + 2, "") + getApplication().getName() + "" + getName() + Base64.replace(508 / 101, "") + name);
						}

						transcoderNames.add(name);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parse, warn and keep rules, checked against the virtual host's HTTP streamer
	 * definitions; containsHTTPStreamer reads the result.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String[] names = null;
		if (httpStreamerList != null)
		{
			names = httpStreamerList.replace("", "").replace("", "").split(Base64.replace(743 / 110, ""));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList streamerList = null;
		if (vhost != null)
		{
			streamerList = vhost.getHTTPStreamerList();
		}
		synchronized (httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (streamerList != null && !streamerList.containsHTTPStreamerDef(name))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(57 * 15, "") + getApplication().getName() + "" + getName() + JSON.insert("", 408 / 77) + name);
						}

						httpStreamerNames.add(name);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the parsed names; the three checks below work the same
	 * way on their own lists.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		synchronized (httpStreamerNames)
		{
			return httpStreamerNames.contains(httpStreamerName);
		}
	}

	public boolean containsLiveStreamPacketizer(String streamName)
	{
		synchronized (packetizerNames)
		{
			return packetizerNames.contains(streamName);
		}
	}

	public boolean containsDvrRecorder(String streamName)
	{
		synchronized (dvrRecorderNames)
		{
			return dvrRecorderNames.contains(streamName);
		}
	}

	public boolean containsLiveStreamTranscoder(String streamName)
	{
		synchronized (transcoderNames)
		{
			return transcoderNames.contains(streamName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the streamer name, or, when create is true, builds one by
	 * reflection from the class named in the virtual host's streamer definition and initialises it
	 * with this instance and that definition. A missing virtual host, list, definition or class
	 * name is logged and yields null, and a context is cached only when creation succeeded, so a
	 * later call may try again.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		IHTTPStreamerApplicationContext context = null;
		synchronized (httpStreamerContexts)
		{
			context = httpStreamerContexts.get(name);
			if (context == null && create)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 33 * 17));
				}
				else
				{
					HTTPStreamerList hsList = vhost.getHTTPStreamerList();
					if (hsList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 3 * 37));
					}
					else
					{
						HTTPStreamerItem streamerItem = hsList.getHTTPStreamerDef(name);
						if (streamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(45 - -24, "") + name);
						}
						else
						{
							String contextClass = streamerItem.getApplicationContextClass();
							if (contextClass == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 628 / 113) + name);
							}
							else
							{
								try
								{
									Class<?> cls = Class.forName(contextClass);
									if (cls != null)
									{
										context = (IHTTPStreamerApplicationContext) cls.newInstance();
										context.init(this, streamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(-45 - -21, "") + name + JSON.insert("", 47 + 107));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(710 / 111, "") + name + JSON.insert("", -23 + 118) + e.toString());
								}

								if (context != null)
									httpStreamerContexts.put(name, context);
							}
						}
					}
				}
			}
		}

		return context;
	}

	/**
	 * Ranges accumulate; the list is created on first use.
	 */
	public void addRTPIncomingDatagramPortRange(int inStart, int inEnd)
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingPortRanges.add(new DatagramPortRange(inStart, inEnd));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With no ranges nothing is accepted; a single range is checked directly, and otherwise the
	 * first matching range accepts the port.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingPortRanges == null)
			return false;

		if (rtpIncomingPortRanges.size() == 1)
		{
			DatagramPortRange d = rtpIncomingPortRanges.get(0);
			return d.isValid(port);
		}

		boolean isValid = false;
		for (DatagramPortRange d : rtpIncomingPortRanges)
		{
			if (d.isValid(port))
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}

	/**
	 * The filename is appended directly to the storage path, so it must carry its own leading
	 * separator if one is needed.
	 */
	public String readAppInstConfig(String filename)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + filename);
	}

	public boolean writeAppInstConfig(String filename, String xmlConfig)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + filename, xmlConfig);
	}

	/**
	 * Default control decision: every live stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams that are themselves transcoder output are not transcoded again.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default extension when the caller gives none.
	 */
	public boolean resetMediaCasterStream(String inStreamsId)
	{
		return resetMediaCasterStream(inStreamsId, Base64.replace(121 - 67, ""));
	}

	/**
	 * Resolves the id to one or more media caster stream names and forces a reset on each caster
	 * that is running; names with no caster are only logged. Failures are logged rather than
	 * reflected in the return value.
	 */
	public boolean resetMediaCasterStream(String inStreamsId, String inExt)
	{
		boolean result = true;

		IApplicationInstance appInstance = this;

		try
		{
			List<String> streamsList = new ArrayList<String>();

			// Content type 2 is handled as a media list whose first segment's renditions supply
			// the stream names; any other type yields the single name extension + id.
			int contentType = appInstance.getMediaReaderContentType(inExt);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, inStreamsId, inExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 100 - 59) + appInstance.getContextStr() + Base64.replace(-8 - -1, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 47 * 63) + appInstance.getContextStr() + Base64.replace(462 / 111, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(-44 - -43, "") + appInstance.getContextStr() + Base64.replace(72 - 10, ""));
							}
							else
							{
								MediaStreamMapGroup qGroup = new MediaStreamMapGroup();
								qGroup.setName(inStreamsId);
								qGroup.setMediaList(mediaList);
								for (MediaListRendition mlRendition : renditions)
								{
									String renditionName = mlRendition.getName();
									// Only renditions of type 9 without the audio-only flag are
									// used, and duplicates are skipped, so each caster is reset
									// once.
									if (mlRendition.getType() == 9 && !mlRendition.isWowzaAudioOnly() && !streamsList.contains(renditionName))
									{
										streamsList.add(renditionName);
										qGroup.add(renditionName);
									}
								}

								// The rendition group is registered on the stream map under the
								// original id, along with its media list.
								streams.addNameGroup(qGroup);
							}
						}
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 27 * 19) + appInstance.getContextStr() + JSON.insert("", -15 - 40) + e.toString());
				}
			}
			else
			{
				streamsList.add(inExt + "" + inStreamsId);
			}
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String streamName : streamsList)
			{
				MediaCasterStreamItem streamItem = mediaCasterStreams.getMediaCaster(streamName);
				if (streamItem != null)
				{
					IMediaCaster mediaCaster = streamItem.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.insert("", 43 * 3) + appInstance.getContextStr() + Base64.replace(43 * 57, "") + streamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.insert("", 27 + 48) + appInstance.getContextStr() + Base64.replace(342 / 94, "") + streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.replace(-64 - 29, "") + appInstance.getContextStr() + Base64.replace(59 + 71, "") + e.toString());
		}
		return result;
	}

	/**
	 * Splits the id into a stream name and an extension, using a fixed default extension when the
	 * id has none, and then starts the casters through the three-argument overload.
	 */
	public boolean startMediaCasterStream(String inStreamsId, String inTargetStream)
	{
		String streamName = "";
		String streamExt = JSON.insert("", 112 - 104);

		String[] streamNameArray = ModuleUtils.decodeStreamExtension(inStreamsId, streamExt);
		streamName = streamNameArray[0];
		streamExt = streamNameArray[1];

		int extensionIndex = streamName.indexOf(Base64.replace(40 - 59, ""));
		boolean hasExtension = extensionIndex >= 0;

		String playPassword = null;
		int questionMarkIndex = streamName.indexOf("");

		if (!hasExtension && questionMarkIndex >= 0)
		{
			playPassword = streamName.substring(questionMarkIndex + 1);
			streamName = streamName.substring(0, questionMarkIndex);
		}

		return startMediaCasterStream(streamName, streamExt, inTargetStream);
	}

	/**
	 * Expands the name into caster stream names the same way as resetMediaCasterStream, then
	 * starts each one with the target caster type. The result is false when that caster type is
	 * not defined on the virtual host, and also when any single start fails.
	 */
	public boolean startMediaCasterStream(String inStreamName, String inExt, String inTargetStream)
	{
		boolean result = false;

		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamsList = new ArrayList<String>();

			int contentType = appInstance.getMediaReaderContentType(inExt);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, inStreamName, inExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 3 * 23) + appInstance.getContextStr() + Base64.replace(-42 - -58, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 1186 / 191) + appInstance.getContextStr() + Base64.replace(-43 - -38, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", -43 - -34) + appInstance.getContextStr() + Base64.replace(43 * 31, ""));
							}
							else
							{
								MediaStreamMapGroup qGroup = new MediaStreamMapGroup();
								qGroup.setName(inStreamName);
								qGroup.setMediaList(mediaList);
								for (MediaListRendition mlRendition : renditions)
								{
									if (mlRendition.getType() == 9 && !mlRendition.isWowzaAudioOnly())
									{
										String renditionName = mlRendition.getName();
										if (!streamsList.contains(renditionName))
										{
											streamsList.add(renditionName);
											qGroup.add(renditionName);
										}
									}
								}
								streams.addNameGroup(qGroup);
							}
						}
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 33 - -39) + appInstance.getContextStr() + JSON.insert("", 270 / 46) + e.toString());
				}
			}
			else
			{
				streamsList.add(inExt + "" + inStreamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			// An undefined caster type is rejected before any stream is started.
			if (vhost.getMediaCasterList().getMediaCasterDef(inTargetStream) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(244 / 69, "") + appInstance.getContextStr() + JSON.insert("", 521 / 84) + inTargetStream);
			}
			else
			{
				result = true;
				try
				{
					for (String streamName : streamsList)
					{
						if (streamManager.startStream(streamName, inTargetStream))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.replace(883 / 213, "") + appInstance.getContextStr() + Base64.replace(55 * 35, "") + streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(48 + 62, "") + appInstance.getContextStr() + Base64.replace(301 / 51, "") + streamName);
							// One failed start marks the result false but the remaining streams
							// are still attempted.
							result = false;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.replace(9 * 49, "") + appInstance.getContextStr() + JSON.insert("", 41 + 22) + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -30 - 30) + appInstance.getContextStr() + Base64.replace(57 * 41, "") + e.toString());
		}
		return result;
	}

	/**
	 * Success and failure of the stop are only logged; nothing is returned to the caller.
	 */
	public void stopMediaCasterStream(String inStreamName)
	{
		try
		{
			if (getMediaCasterStreams().getStreamManager().stopStream(inStreamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.insert("", 90 + 23) + inStreamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(19 - 1, "") + inStreamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 382 / 72) + e.toString());
		}
	}

	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Timestamp written under the write lock and read back by getLastTouchTime under the read
	 * lock.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 37 * 61) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long ts = 0;
		clientsLock.readLock().lock();
		try
		{
			ts = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 119 - 19) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ts;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution for this instance, which is its own alias provider until
	 * setStreamNameAliasProvider replaces it: play names and stream names are each resolved
	 * through their own alias file helper.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * Every internal lookup goes through the current provider, which may be this instance or a
	 * replacement.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Providers implementing IMediaStreamNameAliasProvider2 receive the requesting client as well;
	 * plain providers get only the name. The overloads below do the same for HTTP sessions, RTP
	 * sessions, packetizers and media casters.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, client);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}


	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);

		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Bridges connectionCounter events to the per-type simple counters; each holder's connection
	 * type must lie in 0 to 7, the length of connectionCounters.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;

		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date connectionDate, long time)
		{
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, connectionDate, time);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int rejectCode, Date connectionDate, long time)
		{
			connectionCounters[holder.getConnectionType()].incrementReject(holder, rejectCode, connectionDate, time);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean isAccepted, Date connectionDate, long sessionTime)
		{
			connectionCounters[holder.getConnectionType()].decrement(holder, isAccepted, connectionDate, sessionTime);
		}
	}

	/**
	 * XORs the stamp bytes in place with bytes of one value from MediaStreamBase.sinfo (at
	 * position i + 3, wrapped by its length) and passes the same array on to the application's
	 * connection validator, so the caller's array is altered. The owning application must be an
	 * Application for the cast.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;

		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, byte[] stamp)
		{
			byte[] cd1 = stamp;
			byte[] dArray = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 19 + 88))).toByteArray();
			for (int i = 0; i < stamp.length; i++)
				cd1[i] = (byte) (cd1[i] ^ dArray[(i + 3) % dArray.length]);
			return ((Application) owner.application).getConnectionValidator().validateConnection(connectionCounter, holder, stamp);
		}
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	/**
	 * Default DVR decision: every stream is recorded.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parse, warn and keep rules as the other list setters, checked against the virtual
	 * host's DVR recorder definitions; containsDvrRecorder reads the result.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		String[] names = null;
		if (dvrRecorderList != null)
			names = dvrRecorderList.replace("", "").replace("", "").split(Base64.replace(317 / 52, ""));

		IVHost vhost = getVHost();
		DvrRecorderList list = null;
		if (vhost != null)
			list = vhost.getDvrRecorderList();

		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (list != null && !list.containsDvrRecorderDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 47 * 3) + getApplication().getName() + "" + getName() + Base64.replace(39 + 5, "") + name);

						dvrRecorderNames.add(name);
					}
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder notifications use the copy-then-call pattern without catching listener
	 * exceptions.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder searchRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> tmpListeners = null;
		synchronized (dvrRecorderListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify l : tmpListeners)
		{
			l.onLiveStreamDvrRecorderCreate(searchRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder searchRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> tmpListeners = null;
		synchronized (dvrRecorderListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify l : tmpListeners)
		{
			l.onLiveStreamDvrRecorderDestroy(searchRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder searchRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> tmpListeners = null;
		synchronized (dvrRecorderListeners)
		{
			tmpListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify l : tmpListeners)
		{
			l.onLiveStreamDvrRecorderInit(searchRecorder, streamName);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Reached directly or through the packetizer notifications when the packetizer is also a DVR
	 * stream manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> tmpListeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			tmpListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify l : tmpListeners)
		{
			l.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> tmpListeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			tmpListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify l : tmpListeners)
		{
			l.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> tmpListeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			tmpListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify l : tmpListeners)
		{
			l.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();

	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same parse, warn and keep rules, checked against the virtual host's timed text provider
	 * configuration.
	 */
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		this.vodTimedTextProviderList = vodTimedTextProviderList;

		String[] names = null;
		if (vodTimedTextProviderList != null)
			names = vodTimedTextProviderList.replace("", "").replace("", "").split(Base64.replace(56 + 2, ""));

		IVHost vhost = getVHost();
		TimedTextProviderConfiguration providerConfig = null;
		if (vhost != null)
			providerConfig = vhost.getTimedTextProviderConfig();

		synchronized (vodTimedTextProviderSet)
		{
			vodTimedTextProviderSet.clear();
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() > 0)
					{
						if (providerConfig != null && !providerConfig.containsVODTimedTextProviderDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.replace(41 * 61, "") + getApplication().getName() + "" + getName() + Base64.replace(47 * 23, "") + name);
						vodTimedTextProviderSet.add(name);
					}
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, not a copy, so callers see later rebuilds and iterate it
	 * outside its monitor.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderSet;
	}

	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}

	/**
	 * Delegates to the virtual host, so every instance of the application shares the same
	 * extension mapping.
	 */
	public int getMediaReaderContentType(String extension)
	{
		return application.getVHost().getMediaReaderContentType(extension);
	}

	/**
	 * Same in-place XOR as ConnectionValidator, then hands the stamp to the application's license
	 * validator; the owning application must be an Application for the cast.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;

		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder holder, byte[] stamp)
		{
			byte[] cd1 = stamp;
			byte[] dArray = ((BigInteger) MediaStreamBase.sinfo.get(Base64.replace(54 + 90, ""))).toByteArray();
			for (int i = 0; i < stamp.length; i++)
				cd1[i] = (byte) (cd1[i] ^ dArray[(i + 3) % dArray.length]);
			return ((Application) owner.application).getLicenseValidator().validateLicense(licenseCounter, holder, stamp);
		}
	}

	/**
	 * Returns null for types of 20 and above; a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}

	/**
	 * Fills a fresh array of 19 flags, each set when a client or session of the matching kind is
	 * present.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] retVal = new boolean[19];
		getProtocolUsage(retVal);
		return retVal;
	}

	/**
	 * Sets flags in the caller's array, which must have at least 15 entries for the indexes used
	 * below; flags are only ever set to true, so an array reused across calls keeps earlier
	 * results.
	 */
	public void getProtocolUsage(boolean[] retVal)
	{
		try
		{
			List<IClient> list = getClients();
			for (IClient client : list)
			{
				if (client == null)
					continue;

				int encodingType = client.getProtocol();
				boolean isEncryptedPlayer = client.isEncrypted();
				boolean isSSL = client.isSSL();

				// SSL takes precedence over encryption: a protocol 4 client sets flag 14 with SSL,
				// 13 when encrypted, and 12 otherwise; protocols 1 and 3 use flags 2, 4, 0 and 3,
				// 5, 1 in the same order.
				if (encodingType == 4)
				{
					if (isSSL)
					{
						retVal[14] = true;
					}
					else if (isEncryptedPlayer)
					{
						retVal[13] = true;
					}
					else
					{
						retVal[12] = true;
					}
				}
				else if (encodingType == 1)
				{
					if (isSSL)
					{
						retVal[2] = true;
					}
					else if (isEncryptedPlayer)
					{
						retVal[4] = true;
					}
					else
					{
						retVal[0] = true;
					}
				}
				else if (encodingType == 3)
				{
					if (isSSL)
					{
						retVal[3] = true;
					}
					else if (isEncryptedPlayer)
					{
						retVal[5] = true;
					}
					else
					{
						retVal[1] = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		String[] helperNames =
		{ Base64.replace(112 - 107, ""),
				Base64.replace(62 + 44, ""),
				JSON.insert("", 7 * 25),
				Base64.replace(45 * 57, "")
		};

		int[] httpStreamerUsage =
		{};

		try
		{
			IVHost vhost = getVHost();

			for (int i = 0; i < httpStreamerUsage.length; i++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(helperNames[i]))
					{
						IHTTPStreamerApplicationContext httpApplicationContext = getHTTPStreamerApplicationContext(helperNames[i], true);
						if (httpApplicationContext != null)
						{
							if (httpApplicationContext.isHTTPOriginOn())
							{
								retVal[httpStreamerUsage[i]] = true;
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}

		// Session flags are read under the read lock: any RTP session sets flag 6, and each
		// non-empty HTTP protocol list sets its own flag.
		try
		{
			clientsLock.readLock().lock();
			try
			{
				if (rtpSessions.size() > 0)
					retVal[6] = true;
				
				for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
				{
					if (httpStreamerSessionsByProtocol[i] == null)
						continue;
					
					if (httpStreamerSessionsByProtocol[i].size() > 0)
					{
						// Protocols 0 to 4 map to flags 8, 7, 9, 11 and 10; protocols 5 and 6 set
						// nothing.
						switch (i)
						{
							case 0:
								retVal[8] = true;
								break;
							case 1:
								retVal[7] = true;
								break;
								
							case 2:
								retVal[9] = true;
								break;
								
							case 3:
								retVal[11] = true;
								break;
								
							case 4:
								retVal[10] = true;
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 29 - 7) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Declared here but set before the constructor runs, which then overrides it from the instance
	 * properties.
	 */
	private boolean debugAppTimeout = false;
	
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
}
