/*
 * Represents one virtual host. It owns the registry of connected clients and loaded applications,
 * the listening acceptors, and the host's thread pools, IO scheduler and media subsystems. The
 * constructor builds the counters and loads an optional plugin. init must then run once with the
 * home path; it reads configuration from local files or a remote config URL and starts the
 * watchdog, pools and idle workers, and shutdown undoes this. The clients and applications maps
 * share one reentrant read/write lock, which outside callers also take through getApplicationLock.
 * The periodic doWatchdog pass times out clients, drops applications with no instances and drives
 * the RTP, HTTP streamer and transcoder contexts. Inner classes route connection and license
 * events into the host's counters and the server-wide validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The class is also its own default HTTP streamer and RTSP request validator. The two validator
 * fields start out pointing at this instance and can be replaced through their setters.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator {

	/**
	 * Maps client id to client. It is read and written only under applicationLock: the read lock
	 * for lookups and the write lock for inserts and removals.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();

	/**
	 * Maps application name to Application and is guarded by applicationLock. getApplication adds
	 * entries lazily and destroyApplication removes them.
	 */
	private Map applications = new HashMap();
	/**
	 * Id sources for NetConnection and media caster ids. getNextNetConnectionId and
	 * getNextMediaCasterId synchronize on each source object before incrementing it. Client ids
	 * come from the server's shared generator instead.
	 */
	private ClientID clientIdSource = new ClientID(100);
	private NetConnectionID netConnectionIdSource = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdSource = new MediaCasterID(100);
	/**
	 * checkClientTimeout compares this against a difference of System.currentTimeMillis values, so
	 * it is in milliseconds: the default 90000 is ninety seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;

	private int keepAliveTimeout = 2000;

	/**
	 * Read once in init. A positive size creates a pool private to this host; zero or less leaves
	 * the pool field null, and the pool getters then fall back to the server's pools. Changing
	 * this after init does not resize or create a pool.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	/**
	 * Passed to ioScheduler.init during init, so a later change is not applied to the running
	 * scheduler.
	 */
	private int fileIOPoolSize = 20;

	private VHostWatchdog watchdog = null;

	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Maps HostPort to a two-entry map that holds the IoAcceptor and its IoHandlerAdapter.
	 * addAcceptor, removeAcceptor and getAcceptors synchronize on this map.
	 */
	private Map acceptors = new HashMap();

	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;

	protected WMSProperties properties = new WMSProperties();

	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name = null;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-processor IO counters. The constructor fills this array and connectionCounters in one
	 * loop bounded by this array's length, so the two arrays must keep the same length; valid
	 * indexes are 0 to 7.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by license type. The constructor creates each counter with its own index and wires
	 * it to licenseValidator, and getApplication attaches one LicenseNotifier per entry to every
	 * new application.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;
	private ElapsedTimer runningTimer = new ElapsedTimer();

	/**
	 * ConnectionValidator applies this limit only when it is positive; zero or less means no host
	 * limit.
	 */
	private int connectionLimit = 0;
	/**
	 * Filled by loadConfigFiles from the mp3 tag configuration and returned by getMp3TagMap.
	 */
	public Map mp3TagMap = new HashMap();

	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * Guards clients and applications. Several paths take it again while already holding it. For
	 * example, shutdown calls killClient and getApplication under the write lock, and
	 * getApplication starts with the read lock. The lock must therefore stay reentrant and grant a
	 * read lock to a thread that holds the write lock.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Tracks open IoSessions. killClient and killRTSPSession scan it and match sessions by an
	 * attribute stored on each session.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * The class loaded from the path given to setByteArrayOutputStreamBaseClassPath. It is null
	 * when that load failed, and getOutputStream then returns null.
	 */
	private Class outputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	/**
	 * Changed only through setShuttingDown; shutdown itself leaves it unchanged.
	 */
	private boolean shuttingDown = false;
	private RandomIdGenerator clientIdGenerator = null;

	private Properties dynamicLogProperties = null;

	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled during configuration through addStartupStream, and walked by startStartupStreams and
	 * stopStartupStreams.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;

	/**
	 * Points at this host by default; setHTTPStreamerRequestValidator can swap in another
	 * implementation, and the RTSP field below works the same way.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;

	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Server.getInstance() must already exist, because the client id generator is taken from it
	 * here. The plugin is loaded last, after the counters and connection objects are built, and it
	 * is passed this host. homePath stays null until init runs.
	 */
	public VHost(String name) {
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();

		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();

		setByteArrayOutputStreamBaseClassPath(Base64.replace(-61 - -16, ""));

		// One loop fills both per-index arrays and relies on their equal length.
		for (int i = 0; i < ioPerformanceCounters.length; i++) {
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter learns its own type index, and all of them share the single
		// licenseValidator.
		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		loadPlugin();
	}

	/**
	 * Loads a class by name, builds it through its no-argument constructor, and calls a method on
	 * it that takes this host. On success the instance and the class are both stored in
	 * properties. Any failure, including an absent class, is swallowed and leaves properties
	 * untouched, so the host runs without a plugin.
	 */
	private final void loadPlugin() {
		try {
			Class pluginClass = Class.forName(JSON.insert("", 57 * 23));
			if (pluginClass != null) {
				Object plugin = pluginClass.newInstance();
				if (plugin != null) {
					Method method = pluginClass.getMethod(JSON.insert("", 11 * 47), new Class[] { IVHost.class });
					if (method != null) {
						method.invoke(plugin, new Object[] { this });
						properties.put(JSON.insert("", 35 * 5), plugin);
						properties.put(Base64.replace(-54 - -40, ""), pluginClass);
					}
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Calls a no-argument method, chosen by name, on a plugin instance whose class and object are
	 * read from properties. If either is missing, the method is not found, or the call throws,
	 * nothing happens and no error is reported.
	 */
	private final void invokePluginMethod(String method) {
		try {
			Class pluginClass = (Class) properties.get(JSON.insert("", 51 - -35));
			if (pluginClass != null) {
				Object plugin = properties.get(Base64.replace(25 + 98, ""));
				if (plugin != null) {
					Method mpp = pluginClass.getMethod(method);
					if (mpp != null) {
						mpp.invoke(plugin);
					}
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Forwards a fixed method name to the plugin; init calls this as its final step.
	 */
	public void initWinMedia() {
		invokePluginMethod(Base64.replace(760 / 127, ""));
	}

	/**
	 * Forwards a fixed method name to the plugin and does nothing when no plugin is stored.
	 */
	public void startWinMedia() {
		invokePluginMethod(JSON.insert("", 772 / 252));
	}

	/**
	 * Forwards a fixed method name to the plugin and, like the other plugin hooks, never throws.
	 */
	public void stopWinMedia() {
		invokePluginMethod(JSON.insert("", 88 - 10));
	}

	@NoMBean
	public void setServer(IServer server) {
		this.server = server;
	}

	/**
	 * Must run once after construction. homePath is stored first because every configuration path
	 * and the logging check are built from it. loadConfigFiles runs before the pools and idle
	 * workers are sized, so any setter it calls takes effect here.
	 */
	@NoMBean
	public void init(String homePath) {
		this.homePath = normalizeHomePath(homePath);
		loadConfigFiles();
		loadLoggingConfig();

		// The watchdog is a daemon thread, so it does not keep the JVM alive; shutdown halts it.
		this.watchdog = new VHostWatchdog(this, 500);
		this.watchdog.setName(Base64.replace(93 + 60, ""));
		this.watchdog.setDaemon(true);
		this.watchdog.start();

		this.ioScheduler.init(fileIOPoolSize);

		// With a size of zero or less, no host pool is built, and getTransportThreadPool and
		// getHandlerThreadPool return the server's pools instead.
		if (coreTransportPoolSize > 0) {
			this.transportThreadPool = new ThreadPool(this, JSON.insert("", 99 + 5) + this.name);
			this.transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0) {
			this.handlerThreadPool = new ThreadPool(this, JSON.insert("", 95 + 112) + this.name);
			this.handlerThreadPool.init(coreHandlerPoolSize);
		}

		// The idle workers are configured from the current getter values and are started only
		// after that.
		this.idleWorkers.setWorkerCount(getIdleWorkerCount());
		this.idleWorkers.setPollFreq(getIdleCheckFrequency());
		this.idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		this.idleWorkers.start();

		this.udpTransportManager.init(this);

		this.rtpContext.init();
		this.httpStreamerContext.init();

		initWinMedia();
	}

	/**
	 * Always returns false when the server is configured from a URL. Otherwise the host home and
	 * the server home are compared as abstract File paths without resolving them, so two different
	 * spellings of one directory count as different.
	 */
	public boolean isHomePathAppPath() {
		if (Bootstrap.isServerURLConfig()) {
			return false;
		}

		String serverHome = Bootstrap.getServerHome(1);
		return new File(this.homePath).equals(new File(serverHome));
	}

	/**
	 * Runs only when the host has a home separate from the server home. A local logging file wins.
	 * Without one, a remote URL built from the config URL and the encoded host name is used. With
	 * neither, logging stays as it was.
	 */
	private final void loadLoggingConfig() {
		if (!isHomePathAppPath()) {
			String s = this.homePath + File.separatorChar + Base64.replace(27 * 11, "") + File.separatorChar + JSON.insert("", 229 / 43);
			if (new File(s).exists()) {
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(s), this);
			} else {
				if (Bootstrap.getConfigURL() != null) {
					WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.insert("", 5 * 11) + URLUtils.encodeValue(getName()) + JSON.insert("", 1589 / 251) +
							URLUtils.encodeValue(Base64.replace(11 + 105, ""))), this);
				}
			}
		}
	}

	/**
	 * Stops the RTP, HTTP streamer and VOD transcoder contexts and the idle workers first. Then,
	 * under the write lock, it kills every client and destroys every application. Finally it halts
	 * the watchdog and releases the pools and the IO scheduler. Afterwards the pool getters fall
	 * back to the server pools and getIOScheduler returns null.
	 */
	public void shutdown() {
		List list = new ArrayList();
		this.rtpContext.shutdown();
		this.httpStreamerContext.shutdown();
		this.transcoderVODContext.shutdown();

		this.idleWorkers.halt();

		this.applicationLock.writeLock().lock();

		try {
			// Client ids are copied first because killClient removes entries from clients during
			// this loop; iterating the map itself would fail.
			list.addAll(this.clients.keySet());

			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Integer clientId = (Integer) iterator.next();
				killClient(clientId.intValue());
			}

			list.clear();

			// Application names are copied for the same reason, since destroyApplication removes
			// each application from the map. One exception anywhere in these loops ends both loops
			// and skips the remaining clients and applications.
			for (String appName : (Set<String>) this.applications.keySet()) {
				list.add(new String(appName));
			}

			for (String appName : (List<String>) list) {
				IApplication app = getApplication(appName);
				// The logging context is cleared before and after each destroy, so one
				// application's context does not carry into the next.
				VHostUtils.clearLoggingContext();
				if (app != null) {
					// The timeout flag is true here, while shutdownApplication and the idle sweep
					// pass false.
					destroyApplication(app, true);
				}
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 45 * 41) + exception.toString());
			exception.printStackTrace();
		} finally {
			this.applicationLock.writeLock().unlock();
		}

		this.watchdog.halt();

		if (this.transportThreadPool != null) {
			this.transportThreadPool.terminate();
			this.transportThreadPool = null;
		}

		if (this.handlerThreadPool != null) {
			this.handlerThreadPool.terminate();
			this.handlerThreadPool = null;
		}

		if (this.ioScheduler != null) {
			this.ioScheduler.terminate();
		}

		this.ioScheduler = null;
	}

	/**
	 * Runs under the write lock, so no other thread can look the application up halfway through.
	 * It shuts down each instance by name and then destroys the application. An unknown name does
	 * nothing.
	 */
	public void shutdownApplication(String appName) {
		this.applicationLock.writeLock().lock();

		try {
			Application app = (Application) this.applications.get(appName);
			if (app != null) {
				List<String> keys = app.getAppInstanceNames();
				for (String key : keys) {
					app.shutdownAppInstance(key);
				}

				destroyApplication(app, false);
			}
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 3 * 23) + exception.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Both overloads substitute a default name for a null application name or instance name.
	 */
	public boolean startApplicationInstance(String appName) {
		return startApplicationInstance(appName, null);
	}

	/**
	 * Returns true only when getApplication yields an application and getAppInstance returns an
	 * instance; getApplication may load the application from its folder. Failures are logged and
	 * give false.
	 */
	public boolean startApplicationInstance(String appName, String instanceName) {
		boolean started = false;

		this.applicationLock.writeLock().lock();

		try {
			if (appName == null) {
				appName = JSON.insert("", 198 / 65);
			}

			if (instanceName == null) {
				instanceName = Base64.replace(33 * 3, "");
			}

			IApplication app = getApplication(appName);
			if (app != null) {
				IApplicationInstance appInstance = app.getAppInstance(instanceName);
				if (appInstance != null) {
					started = true;
				}
			}
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 381 / 70) + exception.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}

		return started;
	}

	public boolean touchApplicationInstance(String appName) {
		return touchApplicationInstance(appName, null);
	}

	/**
	 * Same lookup as startApplicationInstance, but it also touches the instance it finds, and
	 * returns true only in that case.
	 */
	public boolean touchApplicationInstance(String appName, String instanceName) {
		boolean started = false;

		this.applicationLock.writeLock().lock();

		try {
			if (appName == null) {
				appName = JSON.insert("", 38 - -56);
			}

			if (instanceName == null) {
				instanceName = Base64.replace(82 + 96, "");
			}

			IApplication app = getApplication(appName);
			if (app != null) {
				IApplicationInstance appInstance = app.getAppInstance(instanceName);
				if (appInstance != null) {
					appInstance.touch();
					started = true;
				}
			}
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(27 - 61, "") + exception.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}

		return started;
	}

	/**
	 * Collects application names from directories under the local home and, when a config URL is
	 * set, from the remote configuration. The two lists are appended without removing duplicates.
	 */
	public List getApplicationFolderNames() {
		List names = new ArrayList();

		String appParentPath = getHomePath() + JSON.insert("", 27 * 31);
		File appParentFolder = new File(appParentPath);
		if (appParentFolder.exists()) {
			File appFolders[] = appParentFolder.listFiles();
			for (int i = 0; i < appFolders.length; i++) {
				File appFolder = appFolders[i];
				if (!appFolder.getName().startsWith("")) {
					if (appFolder.exists() && appFolder.isDirectory()) {
						names.add(appFolder.getName());
					}
				}
			}
		}

		if (Bootstrap.getConfigURL() != null) {
			List names1 = VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.insert("", 19 * 53) + URLUtils.encodeValue(getName()) +
					Base64.replace(43 - 55, "") + URLUtils.encodeValue(JSON.insert("", -20 - -62))));

			names.addAll(names1);
		}

		return names;
	}

	/**
	 * Returns a copy taken under the read lock, so callers can iterate it while applications come
	 * and go.
	 */
	public List getApplicationNames() {
		List names = new ArrayList();

		this.applicationLock.readLock().lock();

		try {
			names.addAll(this.applications.keySet());
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(19 - 45, "") + exception.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}

		return names;
	}

	/**
	 * The application's IO totals are added into the host counter before shutdown, so they are
	 * kept after its removal. The map entry is removed under the write lock. Listeners are told
	 * after that lock is released, and they are told even if the removal step threw.
	 */
	private final void destroyApplication(IApplication app, boolean timeout) {
		((Application) app).addIOPerformance(this.ioPerformanceCounter);

		app.shutdown(timeout);

		this.applicationLock.writeLock().lock();

		try {
			String appName = app.getName();
			this.applications.remove(appName);
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 11 * 59) + exception.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}

		notifyApplicationDestroy(app);
	}

	/**
	 * Returns the path unchanged.
	 */
	private final String normalizeHomePath(String path) {
		return path;
	}

	public String getProperty(String name) {
		return this.properties.getPropertyStr(name);
	}

	/**
	 * Each configuration area loads the same way. It tries a file in a subfolder of the home path
	 * first. Failing that, it uses the config URL, if set, with the encoded host name and a type
	 * parameter appended. Failing both, it logs an error naming the missing file.
	 */
	private final void loadConfigFiles() {
		String configURLStr = Bootstrap.getConfigURL();
		// The first area fills streamTypes. The next areas fill the media reader and writer lists,
		// the mp3 tag map and the caption context. The remaining areas pass the whole host to the
		// matching utility.
		String filePath = this.homePath + File.separatorChar + JSON.insert("", 65 + 115) + File.separatorChar + Base64.replace(63 + 3, "");

		if (new File(filePath).exists()) {
			StreamUtils.loadConfigFile(this.streamTypes, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			StreamUtils.loadConfigFile(
					this.streamTypes,
					URLUtils.appendParamsToUrl(configURLStr, Base64.replace(43 + 15, "") + URLUtils.encodeValue(getName()) + JSON.insert("", 9 * 3)
							+ URLUtils.encodeValue(Base64.replace(234 / 46, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(27 * 15, "") + filePath);
		}

		filePath = this.homePath + File.separatorChar + JSON.insert("", 126 - 63) + File.separatorChar + Base64.replace(-49 - 9, "");

		if (new File(filePath).exists()) {
			MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			MediaReaderUtils.loadConfigFile(
					this.mediaReaders,
					URLUtils.appendParamsToUrl(configURLStr, Base64.replace(-13 - 48, "") + URLUtils.encodeValue(getName()) + Base64.replace(11 * 35, "")
							+ URLUtils.encodeValue(Base64.replace(-45 - -53, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(68 + 117, "") + filePath);
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(3 * 43, "") + File.separatorChar + JSON.insert("", 984 / 210);

		if (new File(filePath).exists()) {
			MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			MediaWriterUtils.loadConfigFile(this.mediaWriters,
					URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", 1060 / 159) + URLUtils.encodeValue(getName()) + JSON.insert("", 114 + 18) + URLUtils.encodeValue(Base64.replace(364 / 90, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 1701 / 248) + filePath);
		}

		filePath = this.homePath + File.separatorChar + JSON.insert("", 33 * 37) + File.separatorChar + Base64.replace(10 + 91, "");

		if (new File(filePath).exists()) {
			VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			VHostUtils.loadMP3TagMap(
					this.mp3TagMap,
					URLUtils.appendParamsToUrl(configURLStr, Base64.replace(17 * 51, "") + URLUtils.encodeValue(getName()) + Base64.replace(79 + 13, "")
							+ URLUtils.encodeValue(JSON.insert("", 1246 / 199))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", -9 - -12) + filePath);
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(104 - 54, "") + File.separatorChar + JSON.insert("", 26 + 111);

		if (new File(filePath).exists()) {
			VHostUtils.loadCEAConversionContexts(this.ceaCaptionConversionContext, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			VHostUtils.loadCEAConversionContexts(
					this.ceaCaptionConversionContext,
					URLUtils.appendParamsToUrl(configURLStr, Base64.replace(1337 / 254, "") + URLUtils.encodeValue(getName()) + Base64.replace(28 - -52, "")
							+ URLUtils.encodeValue(JSON.insert("", 70 - 43))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 124 - 70) + filePath);
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(37 * 31, "") + File.separatorChar + Base64.replace(95 + 29, "");

		if (new File(filePath).exists()) {
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			HTTPStreamerUtils.loadConfigFile(this,
					URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", 63 * 29) + URLUtils.encodeValue(getName()) + JSON.insert("", 44 + 38) + URLUtils.encodeValue(Base64.replace(50 + 76, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 127 - 65) + filePath);
		}

		filePath = this.homePath + File.separatorChar + JSON.insert("", 154 / 51) + File.separatorChar + JSON.insert("", 941 / 175);

		if (new File(filePath).exists()) {
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			LiveStreamPacketizerUtils.loadConfigFile(this,
					URLUtils.appendParamsToUrl(configURLStr, Base64.replace(710 / 215, "") + URLUtils.encodeValue(getName()) + Base64.replace(19 * 53, "")
							+ URLUtils.encodeValue(JSON.insert("", -22 - -39))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(19 * 3, "") + filePath);
		}

		// Live transcoder settings. Unlike most areas, nothing is logged here when neither a file
		// nor a config URL exists, and the DVR area below behaves the same way.
		filePath = this.homePath + File.separatorChar + JSON.insert("", 22 - 3) + File.separatorChar + Base64.replace(-59 - 45, "");

		if (new File(filePath).exists()) {
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", 1157 / 196) + URLUtils.encodeValue(getName()) +
					Base64.replace(103 + 83, "") + URLUtils.encodeValue(Base64.replace(59 + 5, ""))));
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(1225 / 209, "") + File.separatorChar + JSON.insert("", 460 / 73);

		if (new File(filePath).exists()) {
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, Base64.replace(19 + 4, "") + URLUtils.encodeValue(getName()) + JSON.insert("", 11 * 53) +
					URLUtils.encodeValue(Base64.replace(9 * 57, ""))));
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(63 * 21, "") + File.separatorChar + JSON.insert("", -36 - 54);
		if (new File(filePath).exists()) {
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", 11 * 33) + URLUtils.encodeValue(getName()) + Base64.replace(1067 / 182, "") +
					URLUtils.encodeValue(Base64.replace(-37 - -52, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 96 + 69) + filePath);
		}

		filePath = this.homePath + File.separatorChar + JSON.insert("", -1 - 31) + File.separatorChar + Base64.replace(895 / 213, "");
		if (new File(filePath).exists()) {
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", 85 + 66) + URLUtils.encodeValue(getName()) + Base64.replace(-40 - -9, "") +
					URLUtils.encodeValue(JSON.insert("", 745 / 179))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(54 - -44, "") + filePath);
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(528 / 93, "") + File.separatorChar + Base64.replace(61 - 46, "");
		if (new File(filePath).exists()) {
			// RTP settings go into rtpContext, which the field initializer creates, so it already
			// exists at this point.
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", 584 / 182) + URLUtils.encodeValue(getName()) + Base64.replace(-38 - -24, "") +
					URLUtils.encodeValue(JSON.insert("", -14 - 19))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 21 * 7) + filePath);
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(50 - 18, "") + File.separatorChar + JSON.insert("", 6 + 117);
		if (new File(filePath).exists()) {
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			AuthenticationUtils.loadConfigFile(this,
					URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", -12 - 46) + URLUtils.encodeValue(getName()) + Base64.replace(-34 - -2, "") + URLUtils.encodeValue(JSON.insert("", 61 * 31))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(1374 / 215, "") + filePath);
		}

		filePath = this.homePath + File.separatorChar + Base64.replace(468 / 111, "") + File.separatorChar + JSON.insert("", 79 + 28);
		if (new File(filePath).exists()) {
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURLStr, JSON.insert("", -56 - 26) + URLUtils.encodeValue(getName()) + JSON.insert("", 581 / 87) +
					URLUtils.encodeValue(Base64.replace(965 / 147, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(8 - -18, "") + filePath);
		}

		filePath = this.homePath + File.separatorChar + JSON.insert("", 83 - 35) + File.separatorChar + Base64.replace(1213 / 175, "");
		if (new File(filePath).exists()) {
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		} else if (configURLStr != null) {
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, Base64.replace(1444 / 230, "") + URLUtils.encodeValue(getName()) + JSON.insert("", -4 + 23) +
					URLUtils.encodeValue(JSON.insert("", 45 - 17))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(332 / 54, "") + filePath);
		}

		// Runs after every area, so each adapter registered before this point is initialized once
		// here; adapters registered later are not initialized by this method.
		initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes() {
		return this.streamTypes;
	}

	public int getClientTimeout() {
		return this.clientTimeout;
	}

	/**
	 * The id source is synchronized because several threads may ask for ids at the same time.
	 */
	public int getNextNetConnectionId() {
		int id = 0;
		synchronized (this.netConnectionIdSource) {
			id = this.netConnectionIdSource.incNetConnectionID();
		}

		return id;
	}

	public int getNextMediaCasterId() {
		int id = 0;
		synchronized (this.mediaCasterIdSource) {
			id = this.mediaCasterIdSource.incMediaCasterID();
		}
		return id;
	}

	/**
	 * A clientId of -1 means allocate. With create true, a new id is drawn from the shared
	 * generator and a Client is built and stored under the write lock; with create false, the
	 * result is null. Any other id is a plain lookup under the read lock: getClient(42, false)
	 * returns the client stored under 42, or null.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean create) {
		IClient result = null;

		if (clientId == -1) {
			if (create) {
				// The id is drawn before the lock is taken, so the generator call never runs while
				// this host's lock is held.
				int newClientID = this.clientIdGenerator.getNextId();
				this.applicationLock.writeLock().lock();

				try {
					result = new Client(this, newClientID);
					this.clients.put(new Integer(newClientID), result);
				} catch (Exception exception) {
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 439 / 138) + exception.toString());
				} finally {
					this.applicationLock.writeLock().unlock();
				}
			}
		} else {
			this.applicationLock.readLock().lock();

			result = this.clients.get(new Integer(clientId));

			this.applicationLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Moves a client from its current host to this one. The old host's write lock is released
	 * before this host's write lock is taken, so two hosts moving clients toward each other never
	 * hold both locks. In between, the client is in neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client) {
		VHost oldVHost = (VHost) client.getVHost();
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try {
			oldVHost.clients.remove(Integer.valueOf(clientId));
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(157 / 32, "") + exception.toString());
		} finally {
			oldVHost.applicationLock.writeLock().unlock();
		}

		this.applicationLock.writeLock().lock();

		try {
			// The client is told its new host before it becomes visible in this host's clients
			// map.
			client.reparentClient(this);
			this.clients.put(new Integer(clientId), client);
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 123 + 98) + exception.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId) {
		return getClient(clientId, false);
	}

	/**
	 * Works from a copy of the names. Each application runs its own watchdog pass without any host
	 * lock held. It is destroyed under the write lock only if it has no instances at that moment,
	 * so an instance created during doWatchdog keeps it alive.
	 */
	private final void removeIdleApplications() {

		this.applicationLock.readLock().lock();
		List applicationNames = new ArrayList(this.applications.keySet());
		this.applicationLock.readLock().unlock();

		for (String appName : (List<String>) applicationNames) {
			Application app = (Application) getApplication(appName);
			if (app != null) {
				VHostUtils.clearLoggingContext();
				app.doWatchdog();

				WMSReadWriteLock lock = getApplicationLock();
				lock.writeLock().lock();
				try {
					if (app.getInstanceCount() == 0) {
						destroyApplication(app, false);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(5 * 47, "") + e.toString());
				} finally {
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		applicationNames.clear();
	}

	/**
	 * Each step has its own try block, so a failure in one step is logged and the later steps
	 * still run. Client timeouts come first, then idle applications, IO statistics, and the UDP,
	 * RTP, HTTP streamer and VOD transcoder housekeeping.
	 */
	@NoMBean
	public void doWatchdog() {
		boolean debug = false;
		try {
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(1372 / 209, ""));
			}
			checkClientTimeout();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(31 + 108, "") + e.toString());
		}

		try {
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(631 / 111, ""));
			}
			removeIdleApplications();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(43 - -40, "") + e.toString());
		}

		try {
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(70 + 23, ""));
			}
			updateApplicationIOPerformance();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(21 * 9, "") + e.toString());
		}

		try {
			getUDPTransportManager().doIdle();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(39 * 53, "") + e.toString());
		}

		try {
			getRTPContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(432 / 108, "") + e.toString());
		}

		try {
			getHTTPStreamerContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(15 - 19, "") + e.toString());
		}

		try {
			getTranscoderVODContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(45 + 75, "") + e.toString());
		}

	}

	/**
	 * Copies the applications under the read lock and updates each one after releasing it, so a
	 * slow update never blocks threads that need the write lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance() {
		List applications = null;

		boolean debug = false;

		this.applicationLock.readLock().lock();

		applications = new ArrayList(this.applications.values());

		this.applicationLock.readLock().unlock();

		if (debug) {
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", -5 - 33) + applications.size());
		}

		for (Iterator iterator = applications.iterator(); iterator.hasNext();) {
			Application app = (Application) iterator.next();
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(65 + 15, "") + app.getName());
			}
			app.updateIOPerformance();
		}
	}

	/**
	 * Runs in two passes. The first pass only decides: a client expires when it is not waiting on
	 * IO, has been touched at least once, and its last touch is more than clientTimeout old. With
	 * clientTimeout at 90000 and a touch at 1000, a time of 91000 gives a gap of 90000 and keeps
	 * the client, while 91001 expires it. The second pass kills the expired ids. The lock is held
	 * only for each lookup, so clients can come and go between the passes.
	 */
	@NoMBean
	public void checkClientTimeout() {
		long now = System.currentTimeMillis();

		List bobos = null;
		List clientIds = new ArrayList();
		this.applicationLock.readLock().lock();

		clientIds.addAll(this.clients.keySet());

		this.applicationLock.readLock().unlock();

		for (Iterator iterator1 = clientIds.iterator(); iterator1.hasNext();) {
			Integer clientId = (Integer) iterator1.next();
			this.applicationLock.readLock().lock();

			IClient client = this.clients.get(clientId);

			this.applicationLock.readLock().unlock();
			if (client != null) {
				long touch = ((Client) client).getTouch();
				if (!((Client) client).isWaitingForIO() && (touch > 0L) && (now - touch > this.clientTimeout)) {
					if (bobos == null) {
						bobos = new ArrayList();
					}
					bobos.add(clientId);
					continue;
				}
				// A touch of zero means the client was never touched. Stamping it now starts its
				// timeout clock, so a client cannot expire on the pass that first sees it.
				if (touch == 0L) {
					((Client) client).touch();
				}
			}
		}

		if (bobos != null) {
			for (Iterator iterator2 = bobos.iterator(); iterator2.hasNext();) {
				int clientId = ((Integer) iterator2.next()).intValue();
				this.applicationLock.readLock().lock();

				Client client = (Client) this.clients.get(clientId);

				this.applicationLock.readLock().unlock();
				try {
					if (client != null) {
						// The expired client's thread context is set before the log line and the
						// kill; any failure here is ignored.
						client.setThreadContext();
					}

				} catch (Exception localException1) {
				}
				String clientIdStr = clientId + "";
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 33 * 23) + clientIdStr + Base64.replace(47 * 61, ""), Base64.replace(46 - 45, ""), "", 401, "" + client.getClientId());

				killClient(clientId);
				try {
					// Clears the per-thread state a worker thread still holds after
					// setThreadContext above, so it does not stay on that thread.
					if ((Thread.currentThread() instanceof VHostWorkerThread)) {
						((VHostWorkerThread) Thread.currentThread()).clear();
					}
				} catch (Exception localException3) {
				}
			}
		}
	}

	/**
	 * Scans every session for session info whose RTSP session id equals the given id, and closes
	 * only the first match. Sessions with no info or no id are skipped, and no match just logs.
	 */
	public void killRTSPSession(String sessionId) {
		try {
			IoSession sessionFound = null;
			List sessions = this.sessionMap.getSessions();
			for (Iterator iterator = sessions.iterator(); iterator.hasNext();) {
				IoSession session = (IoSession) iterator.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(5 * 59, ""));
				if (sessionInfo == null) {
					continue;
				}
				String curSessionId = sessionInfo.getRTSPSessionId();
				if ((curSessionId == null) || (!curSessionId.equals(sessionId))) {
					continue;
				}
				sessionFound = session;
				break;
			}
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 9 * 35) + sessionId);
			if (sessionFound != null) {
				sessionFound.close();
			}
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 60 - -64) + exception.toString());
		}
	}

	/**
	 * A client may own several sessions. Matching sessions are collected first and closed and
	 * removed afterwards, so the session list is not changed while it is being iterated. Each
	 * close and removal has its own try block, so one failing session does not stop the rest.
	 * removeClient runs last, even if no session matched.
	 */
	public void killClient(int clientId) {

		Iterator iterator = this.sessionMap.getSessions().iterator();
		List sessionList = new ArrayList();
		while (iterator.hasNext()) {
			IoSession session = (IoSession) iterator.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace(49 - -37, ""));
			if ((sessionInfo == null) || (sessionInfo.getClientId() != clientId)) {
				continue;
			}
			sessionList.add(session);
		}
		for (int i = 0; i < sessionList.size(); i++) {
			IoSession session = (IoSession) sessionList.get(i);
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.replace(59 * 37, "") + clientId);
			try {
				session.close();
			} catch (Exception localException) {
			}
			try {
				removeSession(session);
			} catch (Exception localException1) {
			}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", -58 - -9) + clientId + "" + sessionList.size());
		try {
			removeClient(clientId);
		} catch (Exception localException2) {
		}
	}

	/**
	 * The id is released back to the shared generator even when no client was stored under it. The
	 * client is shut down only after this method's write lock is released.
	 */
	public void removeClient(int clientId) {
		IClient client = null;

		this.applicationLock.writeLock().lock();

		try {
			client = this.clients.remove(new Integer(clientId));
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(176 / 53, "") + exception.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}

		this.clientIdGenerator.releaseId(clientId);

		if (client != null) {
			((Client) client).shutdownClientInternal();
		}
	}

	/**
	 * Counts under the read lock; the number can be out of date as soon as the lock is released.
	 */
	public int getClientCount() {
		int count = 0;

		this.applicationLock.readLock().lock();

		count = this.clients.size();

		this.applicationLock.readLock().unlock();

		return count;
	}

	/**
	 * Only checks the map and never loads the application, unlike getApplication. An empty name
	 * gives false.
	 */
	public boolean isApplicationLoaded(String name) {
		if (name.length() == 0) {
			return false;
		}
		boolean loaded = false;
		this.applicationLock.readLock().lock();
		try {
			loaded = this.applications.containsKey(name);
			return loaded;
		} catch (Exception localException) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 25 * 49) + localException.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}
		return loaded;
	}

	/**
	 * The fast path looks the name up under the read lock. On a miss it takes the write lock and
	 * looks again, because another thread may have created the application between the two locks.
	 * It creates an application only when applicationExists confirms it. An empty name returns
	 * null without locking, and an unknown name also returns null.
	 */
	@NoMBean
	public IApplication getApplication(String name) {
		IApplication application = null;
		if (name.length() == 0) {
			return null;
		}
		this.applicationLock.readLock().lock();
		try {
			application = (IApplication) this.applications.get(name);
		} catch (Exception localException1) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(51 * 41, ""));
		} finally {
			this.applicationLock.readLock().unlock();
		}
		if (application == null) {
			this.applicationLock.writeLock().lock();
			try {
				application = (IApplication) this.applications.get(name);
				// applicationExists may query the remote configuration while this write lock is
				// held. Every thread that needs the write lock waits until that query finishes,
				// and so does any other thread that misses the fast path.
				if ((application == null) && (applicationExists(name))) {
					application = new Application(name, this);
					this.applications.put(name, application);
					WMSLoggerFactory.initContextLogging(application);

					// A new application gets one connection notifier, plus one license notifier
					// per license type, which is 20 with the current array. Create listeners run
					// while the write lock is still held.
					ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
					application.getConnectionCounter().addConnectionListener(connectionNotifier);

					for (int i = 0; i < this.licenseCounters.length; i++) {
						LicenseNotifier licenseNotifier = new LicenseNotifier(this);
						((Application) application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
					}

					notifyApplicationCreate(application);
				}
			} catch (Exception localException2) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(486 / 125, ""));
			} finally {
				this.applicationLock.writeLock().unlock();
			}
		}
		return application;
	}

	/**
	 * Checks for a local directory first. It asks the remote configuration only when that check
	 * fails and a config URL is set.
	 */
	public boolean applicationExists(String name) {
		boolean result = false;
		String appParentPath = getHomePath() + JSON.insert("", 45 * 3) + name;
		File file = new File(appParentPath);
		result = (file.exists()) && (file.isDirectory());

		if ((!result) && (Bootstrap.getConfigURL() != null)) {
			result = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.insert("", 57 - -19) + URLUtils.encodeValue(getName()) +
					JSON.insert("", 328 / 54) + URLUtils.encodeValue(JSON.insert("", 4 - 41)) + JSON.insert("", 23 + 17) + URLUtils.encodeValue(name)));
		}
		return result;
	}

	public String getHomePath() {
		return this.homePath;
	}

	@NoMBean
	public WMSProperties getProperties() {
		return this.properties;
	}

	public int getCoreTransportPoolSize() {
		return this.coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int newPoolSize) {
		this.coreTransportPoolSize = newPoolSize;
	}

	public int getCoreHandlerPoolSize() {
		return this.coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int newPoolSize) {
		this.coreHandlerPoolSize = newPoolSize;
	}

	/**
	 * Stored unchanged; checkClientTimeout uses the value as milliseconds.
	 */
	public void setClientTimeout(int timeoutSecs) {
		this.clientTimeout = timeoutSecs;
	}

	@NoMBean
	public HostPortList getHostPortsList() {
		return this.hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool() {
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the server-wide pool when init created no host pool or shutdown released it.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool() {
		return this.transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : this.transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool() {
		return this.handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : this.handlerThreadPool;
	}

	public String getName() {
		return this.name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort() {
		return this.adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort) {
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Replaces any existing entry for the same HostPort. Listeners are told while the acceptors
	 * monitor is still held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandlerAdapter) {
		synchronized (this.acceptors) {
			Map map = new HashMap();
			map.put(JSON.insert("", 11 * 33), acceptor);
			map.put(Base64.replace(11 - -17, ""), ioHandlerAdapter);
			this.acceptors.put(hostPort, map);

			notifyAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * Listeners are told even when no entry existed; they then receive null as the acceptor
	 * object.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort) {
		synchronized (this.acceptors) {
			Map acceptorObject = (Map) this.acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptorObject);
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate it while acceptors are added or removed; the
	 * inner two-entry maps are shared, not copied.
	 */
	@NoMBean
	public Map getAcceptors() {
		Map map = null;
		synchronized (this.acceptors) {
			map = new HashMap(this.acceptors);
		}

		return map;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerListener) {
		this.idleWorkers.addIdleWorkerListener(idleWorkerListener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerListener) {
		this.idleWorkers.removeIdleWorkerListener(idleWorkerListener);
	}

	@NoMBean
	public void addSession(Object session) {
		this.sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int service, IClient client) {
		this.sessionMap.notifySessionOpen(session, service, client);
	}

	@NoMBean
	public void removeSession(Object session) {
		this.sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions() {
		return this.sessionMap.getSessions();
	}

	public int getFileIOPoolSize() {
		return this.fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize) {
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection() {
		return this.netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection() {
		return this.mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection connection) {
		this.netConnectionConnection = connection;
	}

	public int getNetConnectionProcessorCount() {
		return this.netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount) {
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	/**
	 * The listener sets are HashSets, so a listener added twice is registered once, and
	 * notification order is unspecified.
	 */
	@NoMBean
	public void addApplicationListener(IApplicationNotify applicationListener) {
		synchronized (this.applicationListeners) {
			this.applicationListeners.add(applicationListener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify applicationListener) {
		synchronized (this.applicationListeners) {
			this.applicationListeners.remove(applicationListener);
		}
	}

	/**
	 * The listener set is copied under its monitor, and listeners are called outside it. A
	 * listener may therefore add or remove listeners during the call without deadlock or a
	 * concurrent modification failure.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app) {
		ArrayList<IApplicationNotify> listeners = null;
		synchronized (this.applicationListeners) {
			listeners = new ArrayList<IApplicationNotify>(this.applicationListeners);
		}
		for (IApplicationNotify applicationListener : listeners) {
			applicationListener.onApplicationCreate(app);
		}
	}

	/**
	 * Uses the same copy-then-call pattern as notifyApplicationCreate.
	 */
	@NoMBean
	public void notifyApplicationDestroy(IApplication app) {
		ArrayList<IApplicationNotify> listeners = null;
		synchronized (this.applicationListeners) {
			listeners = new ArrayList<IApplicationNotify>(this.applicationListeners);
		}
		for (IApplicationNotify applicationListener : listeners) {
			applicationListener.onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify acceptorListener) {
		synchronized (this.acceptorListeners) {
			this.acceptorListeners.add(acceptorListener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify acceptorListener) {
		synchronized (this.acceptorListeners) {
			this.acceptorListeners.remove(acceptorListener);
		}
	}

	/**
	 * Copies the acceptor listeners under their monitor and calls each outside it.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map) {
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized (this.acceptorListeners) {
			listeners = new ArrayList<IAcceptorNotify>(this.acceptorListeners);
		}

		for (IAcceptorNotify acceptorListener : listeners) {
			acceptorListener.onAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * Copies the acceptor listeners under their monitor and calls each outside it; acceptorObject
	 * may be null when removeAcceptor found no entry.
	 */
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorObject) {
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized (this.acceptorListeners) {
			listeners = new ArrayList<IAcceptorNotify>(this.acceptorListeners);
		}

		for (IAcceptorNotify acceptorListener : listeners) {
			acceptorListener.onAcceptorDestroy(hostPort, acceptorObject);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler() {
		return this.ioScheduler;
	}

	/**
	 * Each loaded application adds its figures into the single host-wide counter, which is then
	 * returned. The application list is copied under the read lock, and the adding happens after
	 * the lock is released.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance() {
		List<Application> applicationList = null;
		this.applicationLock.readLock().lock();

		try {
			applicationList = new ArrayList(this.applications.values());
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 54 - 28) + exception.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}

		if (applicationList != null) {
			for (Application application : applicationList) {
				application.addIOPerformance(this.ioPerformanceCounter);
			}

		}

		return this.ioPerformanceCounter;
	}

	/**
	 * The processor index must be 0 to 7, the length of ioPerformanceCounters, or the array access
	 * throws.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int processor) {
		List<Application> applicationList = null;

		this.applicationLock.readLock().lock();

		try {
			applicationList = new ArrayList(this.applications.values());
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(63 * 17, "") + exception.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}

		if (applicationList != null) {
			for (Application application : applicationList) {
				application.addIOPerformance(processor, this.ioPerformanceCounters[processor]);
			}

		}

		return this.ioPerformanceCounters[processor];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter() {
		return this.ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int processor) {
		return this.ioPerformanceCounters[processor];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter() {
		return this.connectionCounter;
	}

	/**
	 * connectionType must be 0 to 7. ConnectionNotifier indexes this array with each holder's
	 * connection type in the same way.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType) {
		return this.connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator() {
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator() {
		return this.licenseValidator;
	}

	public String getDateStarted() {
		return this.runningTimer.getDateString();
	}

	public double getTimeRunningSeconds() {
		return this.runningTimer.getTimeSeconds();
	}

	public String getTimeRunning() {
		return this.runningTimer.getTimeString();
	}

	public int getConnectionLimit() {
		return this.connectionLimit;
	}

	public void setConnectionLimit(int limit) {
		this.connectionLimit = limit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders() {
		return this.mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters() {
		return this.mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap() {
		return this.mp3TagMap;
	}

	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext() {
		return this.ceaCaptionConversionContext;
	}

	/**
	 * Publishes the host's uptime in seconds: a running time of 125000 milliseconds becomes 125.0.
	 */
	@NoMBean
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(37 * 41, ""), new Double(this.runningTimer.getTime() / 1000.0D));
	}

	public int getApplicationTimeout() {
		return this.applicationTimeout;
	}

	public void setApplicationTimeout(int timeout) {
		this.applicationTimeout = timeout;
	}

	public int getPingTimeout() {
		return this.pingTimeout;
	}

	public void setPingTimeout(int timeout) {
		this.pingTimeout = timeout;
	}

	public int getValidationFrequency() {
		return this.validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return this.maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return this.maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock() {
		return this.applicationLock;
	}

	public boolean isRemoveApplications() {
		return this.removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications) {
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency() {
		return this.clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency() {
		return this.rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency() {
		return this.idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency) {
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount() {
		return this.idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout() {
		return this.keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig() {
		return this.netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings() {
		return this.mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList() {
		return this.mediaCasterList;
	}

	public int getNetConnectionIdleFrequency() {
		return this.netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath() {
		return this.byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The cached class is cleared before loading. A path that fails to load therefore leaves it
	 * null, and getOutputStream then returns null rather than an instance of the previous class.
	 * Load errors are logged, not thrown.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath) {
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;

		this.outputStreamClass = null;
		try {
			this.outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(null).error(Base64.replace(37 * 37, "") + byteArrayOutputStreamBaseClassPath + JSON.insert("", -24 - -43) + exception.toString());
		}
	}

	/**
	 * Creates a new stream on each call through the class's no-argument constructor. Returns null
	 * when no class is loaded or creation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream() {
		IFasterByteArrayOutputStream byteArrayOutputStream = null;
		try {
			if (this.outputStreamClass != null) {
				byteArrayOutputStream = (IFasterByteArrayOutputStream) this.outputStreamClass.newInstance();
			}
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 49 * 35) + exception.toString());
		}

		return byteArrayOutputStream;
	}

	public long getScheduledWriteMaxSessionBytes() {
		return this.sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId() {
		return this.sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions() {
		return this.sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests() {
		return this.sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes() {
		return this.sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes() {
		return this.sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes() {
		return this.sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext() {
		return this.rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext() {
		return this.httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming() {
		return this.rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing() {
		return this.rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList() {
		return this.authenticationList;
	}

	public int getIdleMinimumWaitTime() {
		return this.idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime) {
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers() {
		return this.idleWorkers;
	}

	public boolean isShuttingDown() {
		return this.shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties() {
		return this.dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties) {
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager() {
		return this.udpTransportManager;
	}

	/**
	 * Works on a copy of the acceptor keys. The acceptors stay registered; closeHostPort only
	 * suspends their addresses.
	 */
	public void unbindAllHostPorts() {
		Set hostPorts = getAcceptors().keySet();

		for (HostPort hostPort : (Set<HostPort>) hostPorts) {
			closeHostPort(hostPort, false);
		}
	}

	/**
	 * Differs from unbindAllHostPorts only in the flag passed to closeHostPort.
	 */
	public void suspendAllHostPorts() {
		Set hostPorts = getAcceptors().keySet();

		for (HostPort hostPort : (Set<HostPort>) hostPorts) {
			closeHostPort(hostPort, true);
		}
	}

	/**
	 * True only when every registered HostPort is suspended; with no acceptors at all, the result
	 * is true.
	 */
	public boolean isSuspended() {
		boolean suspended = true;
		Set hostPorts = getAcceptors().keySet();

		for (HostPort hostPort : (Set<HostPort>) hostPorts) {
			if (!hostPort.isSuspended()) {
				suspended = false;
			}
		}
		return suspended;
	}

	/**
	 * Suspends each address managed by the acceptor when the acceptor is a SocketAcceptor; other
	 * acceptor types are only logged. The suspend flag only chooses the log wording, since both
	 * values suspend in the same way. A failing address is logged and the rest continue. Then
	 * every non-null HTTP provider is told of the unbind, and the HostPort is marked suspended.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend) {
		Map acceptorObject = (Map) this.acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor) acceptorObject.get(JSON.insert("", 338 / 107));

		Set socketAddresses = acceptor.getManagedServiceAddresses();
		for (SocketAddress socketAddress : (Set<SocketAddress>) socketAddresses) {
			WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 9 + 43) + (suspend ? JSON.insert("", -30 + 100) : JSON.insert("", 8 - -28)) + "" + getName() + Base64.replace(92 + 99, "") + socketAddress);

			try {
				if ((acceptor instanceof SocketAcceptor)) {
					SocketAcceptor sa = (SocketAcceptor) acceptor;
					sa.suspend(socketAddress);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(39 * 27, "") + (suspend ? Base64.replace(704 / 136, "") : Base64.replace(48 - 25, "")) + "" + getName() + JSON.insert("", 987 / 167)
						+ socketAddress + JSON.insert("", 47 * 3) + e.toString());
			}

		}

		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null) {
			for (Object httpProviderObj : httpProviders) {
				IHTTPProvider httpProvider = (IHTTPProvider) httpProviderObj;
				if (httpProvider == null)
					continue;
				httpProvider.onUnbind(this, hostPort);
			}
		}
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList() {
		return this.httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adpaterName) {
		IHTTPStreamerAdapter adapter = null;
		synchronized (this.httpStreamerAdapters) {
			adapter = this.httpStreamerAdapters.get(adpaterName);
		}
		return adapter;
	}

	/**
	 * Replaces any adapter registered under the same name. Adapters put after loadConfigFiles are
	 * not initialized by this class.
	 */
	public void putHTTPStreamerAdapter(String adpaterName, IHTTPStreamerAdapter adapter) {
		synchronized (this.httpStreamerAdapters) {
			this.httpStreamerAdapters.put(adpaterName, adapter);
		}
	}

	/**
	 * Copies the adapters under the map's monitor and calls init outside it. An adapter's init may
	 * therefore register more adapters without deadlock, but those new adapters are not
	 * initialized in this pass.
	 */
	private final void initHTTPStreamerAdapters() {
		List adptorList = new ArrayList();
		synchronized (this.httpStreamerAdapters) {
			adptorList.addAll(this.httpStreamerAdapters.values());
		}
		for (IHTTPStreamerAdapter adapter : (List<IHTTPStreamerAdapter>) adptorList) {
			adapter.init();
		}
	}

	/**
	 * Returns a copy of the adapter names taken under the map's monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs() {
		List adaptorIDs = new ArrayList();
		synchronized (this.httpStreamerAdapters) {
			adaptorIDs.addAll(this.httpStreamerAdapters.keySet());
		}
		return adaptorIDs;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList() {
		return this.liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList() {
		return this.liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig() {
		return this.timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList() {
		return this.dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList() {
		return this.dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams() {
		return this.startupStreams;
	}

	/**
	 * Additions synchronize on the list itself.
	 */
	public void addStartupStream(StartupStream ss) {
		synchronized (this.startupStreams) {
			this.startupStreams.add(ss);
		}
	}

	public boolean isStartStarupStreams() {
		return this.startStartupStreams;
	}

	/**
	 * Stores the flag only; startStartupStreams does not read it.
	 */
	public void setStartStarupStreams(boolean startStartupStreams) {
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * For each configured startup stream, finds the application and instance, which getApplication
	 * and getAppInstance may create. It then builds the list of stream names and starts each one
	 * through the instance's media caster stream manager. A name whose reader type is a media list
	 * expands to its renditions; any other name becomes a single stream. Failures are logged for
	 * each entry, and the walk moves on to the next entry.
	 */
	public void startStartupStreams() {
		for (StartupStream startupStream : this.startupStreams) {
			String appName = startupStream.getApplicationName();
			String appInstanceName = Base64.replace(81 - 79, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			// When the separator is found, the text after it names the instance and the text
			// before it names the application. Otherwise the default instance name is kept.
			int equ = appName.indexOf("");
			if (equ >= 0) {
				appInstanceName = appName.substring(equ + 1);
				appName = appName.substring(0, equ);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = getApplicationLock();
			// Only the lookup runs under the write lock; stream parsing and starting happen after
			// it is released.
			applicationLock.writeLock().lock();

			try {
				app = getApplication(appName);
				if (app != null) {
					appInstance = app.getAppInstance(appInstanceName);
					if (appInstance == null) {
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 682 / 166) + appName + "" + appInstanceName);
					}

				} else {
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 18 - 14) + appName + Base64.replace(57 * 23, ""));
				}
			} catch (Exception exception) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", -46 - -44) + exception.toString());
			} finally {
				applicationLock.writeLock().unlock();
			}

			if ((app != null) && (appInstance != null)) {
				IApplicationInstance appInstance2 = appInstance;

				MediaStreamMap streams = appInstance2.getStreams();

				// true while a stream name is present to start
				boolean doInitStreams = true;

				String defaultStreamExt = Base64.replace(57 * 5, "");
				String defaultStreamExtTag = "";

				if (streamName != null) {
					String _streamName = streamName;
					// Play aliases are resolved before the extension is split off, so the resolved
					// name decides the reader type.
					streamName = ((ApplicationInstance) appInstance2).internalResolvePlayAlias(streamName);
				}

				List mediaStreamMapGroupStreams = new ArrayList();
				if (streamName != null) {
					// decodeStreamExtension returns the base name in slot 0 and the extension in
					// slot 1, and uses defaultStreamExt when the name carries no extension.
					String[] parts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
					streamName = parts[0];
					String streamNameExt = parts[1];

					boolean hasExtension = streamName.indexOf(JSON.insert("", 25 * 15)) >= 0;
					int equalPos = streamName.indexOf("");
					if ((!hasExtension) && (equalPos >= 0)) {
						defaultStreamExtTag = streamName.substring(equalPos + 1);
						streamName = streamName.substring(0, equalPos);
					}

					// Content type 2 takes the media list branch. Every other type adds one stream
					// name, formed by joining the extension and the base name.
					int collectionType = appInstance2.getMediaReaderContentType(streamNameExt);
					if (collectionType == 2) {
						try {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.insert("", 1006 / 183) + appInstance2.getContextStr() + JSON.insert("", -38 + 93) + streamNameExt.toUpperCase() + JSON.insert("", 55 * 21));

							MediaList mediaList = MediaListUtils.parseMediaList(appInstance2, streamName, streamNameExt, null);
							if (mediaList == null) {
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -28 + 95) + appInstance2.getContextStr() + Base64.replace(85 - 64, ""));
							} else {
								MediaListSegment mediaListSeg = mediaList.getFirstSegment();
								if (mediaListSeg == null) {
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -58 - 39) + appInstance2.getContextStr() + Base64.replace(59 * 19, ""));
								} else {
									List renditionList = mediaListSeg.getRenditions();

									if (renditionList.size() <= 0) {
										WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace(-14 - -35, "") + appInstance2.getContextStr() + JSON.insert("", 1000 / 238));
									} else {
										MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
										mediaStreamMapGroup.setName(streamName);
										mediaStreamMapGroup.setMediaList(mediaList);
										Iterator rIter = renditionList.iterator();
										while (rIter.hasNext()) {
											MediaListRendition rendition = (MediaListRendition) rIter.next();

											// Only renditions of type 9 that are not flagged
											// audio-only are collected. A name already collected
											// is skipped, so a rendition listed twice starts once.
											// The collected names also form one name group, which
											// is registered in the instance's stream map.
											if ((rendition.getType() == 9) && (!rendition.isWowzaAudioOnly())) {
												String renditionStreamName = rendition.getName();
												if (!mediaStreamMapGroupStreams.contains(renditionStreamName)) {
													mediaStreamMapGroupStreams.add(renditionStreamName);
													mediaStreamMapGroup.add(renditionStreamName);
												}

											}

										}

										streams.addNameGroup(mediaStreamMapGroup);
									}
								}
							}
						} catch (Exception exception) {
							WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 9 + 68) + appInstance2.getContextStr() + Base64.replace(46 - -27, "") + exception.toString());
						}
					} else {
						mediaStreamMapGroupStreams.add(streamNameExt + "" + streamName);
					}
				} else {
					doInitStreams = false;
				}

				if (doInitStreams) {

					MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();

					// An unknown media caster type skips the whole entry before any stream is
					// started.
					if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null) {
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 197 / 56) + appInstance2.getContextStr() + JSON.insert("", -12 - -9) + mediaCasterType);
						continue;
					}
					try {
						Iterator iter = mediaStreamMapGroupStreams.iterator();
						while (iter.hasNext()) {
							String mpStream = (String) iter.next();

							// startStream's boolean result chooses between the info and warning
							// log lines. A throw ends the loop for this entry only.
							if (streamManager.startStream(mpStream, mediaCasterType))
								WMSLoggerFactory.getLogger(VHost.class).info(
										JSON.insert("", 71 + 101) + appInstance2.getContextStr() + JSON.insert("", 25 - -12) + mpStream);
							else
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 1195 / 247) + appInstance2.getContextStr() + Base64.replace(-55 - 37, "") + mpStream);
						}
					} catch (Exception exception) {
						WMSLoggerFactory.getLogger(VHost.class).error(
								Base64.replace(49 + 78, "") + appInstance2.getContextStr() + "" + streamName + Base64.replace(4 - -49, "") + exception.toString());
					}
				}
			}
		}
	}

	/**
	 * Mirrors startStartupStreams but only uses applications and instances that are already
	 * loaded, checked through isApplicationLoaded and isAppInstanceLoaded, so stopping never
	 * creates them. The stream list is built the same way. The media list group is removed from
	 * the stream map instead of added, and each name is stopped without checking the media caster
	 * type.
	 */
	public void stopStartupStreams() {
		for (StartupStream startupStream : this.startupStreams) {
			String appName = startupStream.getApplicationName();
			String appInstanceName = JSON.insert("", 332 / 59);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			int equ = appName.indexOf("");
			if (equ >= 0) {
				appInstanceName = appName.substring(equ + 1);
				appName = appName.substring(0, equ);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try {
				// isApplicationLoaded and getApplication take the read lock while this write lock
				// is held, which again depends on the lock being reentrant.
				if (isApplicationLoaded(appName)) {
					app = getApplication(appName);
					if ((app != null) && (app.isAppInstanceLoaded(appInstanceName)))
						appInstance = app.getAppInstance(appInstanceName);
				}
			} catch (Exception exception) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace(5 - 21, "") + exception.toString());
			} finally {
				applicationLock.writeLock().unlock();
			}

			if ((app == null) || (appInstance == null)) {
				WMSLoggerFactory.getLogger(VHost.class).warn(
						Base64.replace(1431 / 233, "") + appName + "" + appInstanceName + Base64.replace(35 + 72, "") + streamName);

			} else {
				IApplicationInstance appInstance2 = appInstance;

				MediaStreamMap streams = appInstance2.getStreams();

				// true while a stream name is present to stop
				boolean doInitStreams = true;

				String defaultStreamExt = JSON.insert("", -69 + 120);
				String defaultStreamExtTag = "";

				if (streamName != null) {
					String _streamName = streamName;
					streamName = ((ApplicationInstance) appInstance2).internalResolvePlayAlias(streamName);
				}

				List mediaStreamMapGroupStreams = new ArrayList();
				if (streamName != null) {
					String[] parts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
					String streamNameBase = parts[0];
					String streamNameExt = parts[1];

					boolean hasExtension = streamNameBase.indexOf(JSON.insert("", 1105 / 170)) >= 0;
					int equalPos = streamNameBase.indexOf("");
					if ((!hasExtension) && (equalPos >= 0)) {
						defaultStreamExtTag = streamNameBase.substring(equalPos + 1);
						streamNameBase = streamNameBase.substring(0, equalPos);
					}

					int collectionType = appInstance2.getMediaReaderContentType(streamNameExt);
					if (collectionType == 2) {
						try {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.insert("", 58 - 9) + appInstance2.getContextStr() + Base64.replace(-1 - -13, "") + streamNameExt.toUpperCase()
									+ Base64.replace(3 * 5, ""));

							MediaList mediaList = MediaListUtils.parseMediaList(appInstance2, streamNameBase, streamNameExt, null);
							if (mediaList == null) {
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 808 / 116) + appInstance2.getContextStr() + Base64.replace(606 / 187, ""));
							} else {
								MediaListSegment mediaListSeg = mediaList.getFirstSegment();
								if (mediaListSeg == null) {
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 93 + 114) + appInstance2.getContextStr() + Base64.replace(13 * 29, ""));
								} else {
									List renditionList = mediaListSeg.getRenditions();

									if (renditionList.size() <= 0) {
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 63 * 31) + appInstance2.getContextStr() + Base64.replace(7 + 103, ""));
									} else {
										MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
										mediaStreamMapGroup.setName(streamNameBase);
										mediaStreamMapGroup.setMediaList(mediaList);
										Iterator rIter = renditionList.iterator();
										while (rIter.hasNext()) {
											MediaListRendition rendition = (MediaListRendition) rIter.next();

											if ((rendition.getType() == 9) && (!rendition.isWowzaAudioOnly())) {
												String renditionStreamName = rendition.getName();
												if (!mediaStreamMapGroupStreams.contains(renditionStreamName)) {
													mediaStreamMapGroupStreams.add(renditionStreamName);
													mediaStreamMapGroup.add(renditionStreamName);
												}

											}

										}

										streams.removeNameGroup(mediaStreamMapGroup);
									}
								}
							}
						} catch (Exception exception) {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.insert("", 8 - 23) + appInstance2.getContextStr() + Base64.replace(24 - -37, "") + exception.toString());
						}
					} else {
						mediaStreamMapGroupStreams.add(streamNameExt + "" + streamNameBase);
					}

				} else {
					doInitStreams = false;
				}

				// The stream manager is fetched even when there is no stream name; in that case
				// nothing is stopped.
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();

				if (doInitStreams) {
					Iterator iter = mediaStreamMapGroupStreams.iterator();
					while (iter.hasNext()) {
						String mpStream = (String) iter.next();

						if (streamManager.stopStream(mpStream))
							WMSLoggerFactory.getLogger(VHost.class).info(
									JSON.insert("", 51 - 11) + appName + "" + appInstanceName + JSON.insert("", -37 - -56) + mpStream);

						else
							WMSLoggerFactory.getLogger(VHost.class).warn(
									JSON.insert("", 7 * 51) + appName + "" + appInstanceName + Base64.replace(-19 - -54, "") + mpStream);
					}
				}
			}
		}
	}

	/**
	 * Lists entries directly under the local applications folder only, without the directory check
	 * or remote lookup that getApplicationFolderNames does.
	 */
	public List getApplicationNamesStatic() {
		List names = new ArrayList();
		String appParentPath = getHomePath() + Base64.replace(230 / 65, "");
		File appParentFolder = new File(appParentPath);
		String[] appFolders = appParentFolder.list();
		for (String f : appFolders) {
			if (!f.startsWith("")) {
				names.add(f);
			}
		}
		return names;
	}

	/**
	 * Refuses a name already known locally or remotely. Otherwise it creates the application
	 * directory, its configuration directory and a new XML file, copies a template into that file,
	 * and sets the web root and stream API version elements. Each failing step returns false and
	 * leaves any directories already made in place. After the copy, it returns true whatever the
	 * element updates report.
	 */
	public boolean createApplication(String appName, String webRoot, String streamAPIVersion) {
		List appNameFolders = getApplicationFolderNames();

		if (appNameFolders.contains(appName)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace(5 + 89, "") + appName + "");
			return false;
		}

		String appDirPath = getHomePath() + Base64.replace(57 * 35, "") + appName + "";

		File appHomeDirFile = new File(appDirPath);

		// mkdirs returns false when the directory already exists or cannot be created, and either
		// case ends creation here.
		boolean created = appHomeDirFile.mkdirs();

		if (created) {

			String appConfDirPath = getHomePath() + Base64.replace(80 + 72, "") + appName + "";

			File appConfDirFile = new File(appConfDirPath);

			boolean createdConfDir = appConfDirFile.mkdirs();
			try {
				if (createdConfDir) {
					String appXmlPath = getHomePath() + JSON.insert("", 24 + 82) + appName + JSON.insert("", 728 / 224);
					File xmlFile = new File(appXmlPath);

					// createNewFile returns false when the file already exists, so an existing
					// configuration file is never overwritten here.
					if (xmlFile.createNewFile()) {

						File source = new File(getHomePath() + Base64.replace(66 - 40, ""));
						FileUtils.copyFile2(source, xmlFile);

						updateXMLElementValue(appXmlPath, Base64.replace(11 + 6, ""), webRoot);
						// Two recognised version strings each write a fixed value into their own
						// element. Any other value is written unchanged into a third element.
						if (JSON.insert("", -24 - 17).equals(streamAPIVersion)) {
							updateXMLElementValue(appXmlPath, JSON.insert("", -8 - 20), "");
							return true;
						} else if (Base64.replace(57 - 23, "").equals(streamAPIVersion)) {
							updateXMLElementValue(appXmlPath, Base64.replace(43 + 52, ""), "");
							return true;
						} else {
							updateXMLElementValue(appXmlPath, Base64.replace(98 + 15, ""), streamAPIVersion);
							return true;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}

			} catch (IOException e) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -43 - 2));
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Parses the file, sets the text of one named element, and writes the whole document back to
	 * the same path. Exactly one matching element is required: with none, or with two elements of
	 * that name, it returns false and leaves the file untouched. Failures in parser setup and
	 * parsing also return false.
	 */
	public static boolean updateXMLElementValue(String path, String elementName, String elementValue) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// keep the parser from resolving external entities and DTDs
		try {
			// A parser that does not support one of these features throws. The remaining features
			// in the block are then skipped, and parsing goes ahead with the factory as configured
			// so far.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -53 - -51));
			return false;
		}

		Document doc;
		try {
			doc = docBuilder.parse(path);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace(43 * 5, ""));
			return false;
		} catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -20 - -46));
			return false;
		}

		// normalize text representation
		doc.getDocumentElement().normalize();

		NodeList listOfNodes = doc.getElementsByTagName(elementName);

		if (listOfNodes.getLength() == 1) {
			// After normalize, adjacent text nodes are merged, so the first child holds the
			// element's whole text, and replacing its value replaces that text.
			Node node = listOfNodes.item(0).getFirstChild();

			String currentValue = node.getNodeValue();

			node.setNodeValue(elementValue);

			// writeXmlFile swallows transformer errors, so true here means the value was changed
			// in memory; it does not show that the write succeeded.
			writeXmlFile(doc, path);
			return true;
		} else {
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 5 * 7));
			return false;
		}
	}

	/**
	 * Uses the default identity transformer to overwrite the file with the document. Configuration
	 * and transform errors are swallowed, so a caller cannot detect a failed write.
	 */
	public static void writeXmlFile(Document doc, String filename) {
		try {
			// Prepare the DOM document for writing
			DOMSource source = new DOMSource(doc);

			File file = new File(filename);

			StreamResult result = new StreamResult(file);

			// Write the DOM document to the file
			TransformerFactory.newInstance().newTransformer().transform(source, result);
		} catch (TransformerConfigurationException e) {
		} catch (TransformerException e) {
		}
	}

	/**
	 * Only names reported by getApplicationFolderNames can be removed. The application directory
	 * is deleted first, and the configuration directory only if that succeeded, so a false result
	 * can leave either directory behind. An application already loaded is not shut down here.
	 */
	public boolean removeApplication(String appName) {
		boolean result = false;
		List appNameFolders = getApplicationFolderNames();
		if (!appNameFolders.contains(appName)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace(13 + 108, "") + appName + "");
			return false;
		}

		File appHomeDir = new File(getHomePath() + Base64.replace(302 / 91, "") + appName + "");

		result = FileUtils.deleteDirectory(appHomeDir);
		if (result) {
			File appConfDir = new File(getHomePath() + JSON.insert("", 67 + 63) + appName + "");
			result = FileUtils.deleteDirectory(appConfDir);
		}
		return result;
	}

	/**
	 * The relative path is resolved under the host home path before it is passed to the server's
	 * XML helper; writeVHostConfig below does the same.
	 */
	public String readVHostConfig(String filePath) {
		return Server.readXMLConfig(getHomePath() + JSON.insert("", -14 - 19) + filePath);
	}

	public boolean writeVHostConfig(String filePath, String data) {
		return Server.writeXMLConfig(getHomePath() + Base64.replace(40 - -33, "") + filePath, data);
	}

	public VHostWatchdog getWatchDogThread() {
		return this.watchdog;
	}

	/**
	 * The extension is lowercased before the lookup, so MP4 and mp4 find the same reader. An
	 * extension with no reader gives 1.
	 */
	public int getMediaReaderContentType(String streamExt) {
		int result = 1;
		MediaReaderItem mediaReader = this.mediaReaders.getMediaReaderDef(streamExt.toLowerCase());
		if (mediaReader != null) {
			result = mediaReader.getContentType();
		}
		return result;
	}

	/**
	 * An index at or above the array length gives null; a negative index throws.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) {
		if (licenseType < this.licenseCounters.length) {
			return this.licenseCounters[licenseType];
		}
		return null;
	}

	public int getMaximumPendingReadBytes() {
		return this.maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Each loaded application sets entries in the caller's array. This method does not reset the
	 * array first, so entries the caller already set stay set.
	 */
	public void getProtocolUsage(boolean[] protocolList) {
		List applicationList = new ArrayList();

		this.applicationLock.readLock().lock();

		try {
			applicationList.addAll(this.applications.values());
		} catch (Exception exception) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 36 + 78) + exception.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}

		for (IApplication application : (List<IApplication>) applicationList) {
			if (application == null) {
				continue;
			}
			application.getProtocolUsage(protocolList);
		}
	}

	public TranscoderVODContext getTranscoderVODContext() {
		return this.transcoderVODContext;
	}

	/**
	 * Reads one header as the request URI; with no such header, the request passes. Otherwise the
	 * URI is split at the query separator, and the path and the query are each limited to
	 * rtspMaxPathLen: with the default 2048, a path of 2048 characters passes and one of 2049
	 * fails. A path that contains either of two forbidden substrings is rejected too.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage request) {
		String uri = request.getHeader(JSON.insert("", 27 * 17));
		if (uri != null) {
			String uriQuery = "";
			int p = uri.indexOf("");
			if (p >= 0) {
				uriQuery = uri.substring(p + 1);
				uri = uri.substring(0, p);
			}
			if (uri.length() > this.rtspMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -40 - -47) + uri.length() + "" + this.rtspMaxPathLen);

				return false;
			}
			if (uriQuery.length() > this.rtspMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 26 - -32) + uriQuery.length() + "" + this.rtspMaxPathLen);

				return false;
			}
			if ((uri.contains(Base64.replace(114 - 40, ""))) || (uri.contains(""))) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace(7 * 61, ""));

				return false;
			}
		}
		return true;
	}

	/**
	 * Applies the same checks as validateRTSPRequest to requestPath, using httpStreamerMaxPathLen;
	 * a null path passes. The request and hostPort arguments are not used.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String requestPath) {
		String rawPath = requestPath;

		if (rawPath != null) {
			String uriQuery = "";
			int p = rawPath.indexOf("");
			if (p >= 0) {
				uriQuery = rawPath.substring(p + 1);
				rawPath = rawPath.substring(0, p);
			}
			if (rawPath.length() > this.httpStreamerMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace(1026 / 174, "") + rawPath.length() + "" + this.httpStreamerMaxPathLen);

				return false;
			}
			if (uriQuery.length() > this.httpStreamerMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 732 / 117) + uriQuery.length() + "" + this.httpStreamerMaxPathLen);

				return false;
			}
			if ((rawPath.contains(Base64.replace(-56 - 3, ""))) || (rawPath.contains(""))) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -60 - 53));

				return false;
			}
		}
		return true;
	}

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator() {
		return this.httpStreamerRequestValidator;
	}

	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator) {
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	public int getHTTPStreamerMaxPathLen() {
		return this.httpStreamerMaxPathLen;
	}

	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen) {
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	public IVHostRTSPRequestValidator getRTSPRequestValidator() {
		return this.rtspRequestValidator;
	}

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator) {
		this.rtspRequestValidator = rtspRequestValidator;
	}

	public int getRTSPMaxPathLen() {
		return this.rtspMaxPathLen;
	}

	public void setRTSPMaxPathLen(int rtspMaxPathLen) {
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * Checks license requests for this host. It rewrites the key bytes in place, applies the
	 * host's own limit for license type 1, and combines that with the server-wide license
	 * validator's answer.
	 */
	class LicenseValidator implements ILicenseValidator {

		private VHost vhost = null;

		public LicenseValidator(VHost vhost) {
			this.vhost = vhost;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] keyBytes) {

			// Each key byte is XORed with a byte of a shared BigInteger value, starting two
			// positions in and wrapping around. With a four-byte value, byte 0 uses position 2 and
			// byte 3 uses position 1. The caller's array is changed in place before it reaches the
			// server validator.
			byte num[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.replace(94 - 37, ""))).toByteArray();

			for (int i = 0; i < keyBytes.length; i++) {
				keyBytes[i] = (byte) (keyBytes[i] ^ num[(i + 2) % num.length]);
			}

			int licenseType = counter.getLicenseType();
			boolean accept = true;
			long current = this.vhost.getLicenseCounter(licenseType).getCurrent();

			// For license type 1, a positive maximum from the live transcoder list caps concurrent
			// use: with a maximum of 4, a current count of 3 accepts and 4 rejects. A maximum of
			// zero or less sets no host limit.
			switch (licenseType) {
			case 1: {
				int maximumConcurrentTranscodes = this.vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
				if (maximumConcurrentTranscodes > 0) {
					if (current >= maximumConcurrentTranscodes) {
						accept = false;
					}
				}
			}
				break;
			}

			// The server validator is called first and always runs, even when the host limit has
			// already rejected the request. The result is true only when both agree.
			return ((Server) this.vhost.server).getLicenseValidator().validateLicense(counter, holder, keyBytes) && accept;
		}
	}

	/**
	 * Forwards license accept, reject and disconnect events to this host's counter of the same
	 * type. It passes a working copy of a precomputed byte array and checks afterwards that the
	 * bytes match what it expects.
	 */
	class LicenseNotifier implements ILicenseNotify {

		private VHost vhost = null;
		private byte expectedKey[] = null;

		public LicenseNotifier(VHost vhost) {
			this.vhost = vhost;
			// expectedKey is built once per notifier from a copy of a shared byte array, XORed
			// with a shared BigInteger value starting at offset 11 and wrapping by the value's
			// length.
			this.expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.expectedKey, 0, ModuleConnect.lc.length);

			byte num[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 763 / 120))).toByteArray();

			for (int i = 0; i < this.expectedKey.length; i++) {
				this.expectedKey[i] = (byte) (this.expectedKey[i] ^ num[(i + 11) % num.length]);
			}
		}

		/**
		 * Applies one more XOR, starting at offset 8, to the first bytes and compares each result
		 * with expectedKey. Any mismatch logs both bytes and calls System.exit(0), which ends the
		 * whole JVM, not just this host.
		 */
		private final void verifyKeyBytes(byte[] keyBytes) {
			byte num[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 32 - -33))).toByteArray();

			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				keyBytes[i] = (byte) (keyBytes[i] ^ num[(i + 8) % num.length]);
				if (keyBytes[i] != this.expectedKey[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 33 * 25) + keyBytes[i] + "" + this.expectedKey[i]);

					System.exit(0);
				}
			}
		}

		/**
		 * The counter receives a fresh copy of expectedKey, and verifyKeyBytes then decides from
		 * the bytes it gets back whether the process continues.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long currentTimestamp) {
			byte keyBytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			int licenseType = licenseCounter.getLicenseType();
			this.vhost.getLicenseCounter(licenseType).incrementAccept(licenseHolder, date, currentTimestamp, keyBytes);
			verifyKeyBytes(keyBytes);
		}

		/**
		 * Same copy, counter call and check as onAcceptLicense, for a rejection.
		 */
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int type, Date date, long currentTimestamp) {
			byte keyBytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			int licenseType = licenseCounter.getLicenseType();
			this.vhost.getLicenseCounter(licenseType).incrementReject(licenseHolder, type, date, currentTimestamp, keyBytes);
			verifyKeyBytes(keyBytes);
		}

		/**
		 * Same copy, counter call and check as onAcceptLicense, for a disconnect; the counter is
		 * decremented instead of incremented.
		 */
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean timeout, Date date, long currentTimestamp) {
			byte keyBytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			int licenseType = licenseCounter.getLicenseType();
			this.vhost.getLicenseCounter(licenseType).decrement(licenseHolder, timeout, date, currentTimestamp, keyBytes);
			verifyKeyBytes(keyBytes);
		}

	}

	/**
	 * Combines the server-wide connection validator's answer with this host's connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator {

		private VHost vhost = null;

		public ConnectionValidator(VHost vhost) {
			this.vhost = vhost;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] keyBytes) {

			// Applies the same in-place XOR, starting at offset 2, as LicenseValidator before the
			// bytes reach the server validator.
			byte nums[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 1023 / 252))).toByteArray();
			for (int i = 0; i < keyBytes.length; i++) {
				keyBytes[i] = (byte) (keyBytes[i] ^ nums[(i + 2) % nums.length]);
			}

			boolean accept = ((Server) this.vhost.server).getConnectionValidator().validateConnection(counter, holder, keyBytes);

			// A positive connectionLimit rejects once the host-wide current count reaches it. With
			// a limit of 100, a request that sees a count of 100 is refused and the admin notifier
			// is told. The limit can only turn an accept into a reject, never the reverse.
			int connectionLimit = this.vhost.getConnectionLimit();
			if (connectionLimit > 0) {
				if (this.vhost.getConnectionCounter().getCurrent() >= connectionLimit) {
					AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), JSON.insert("", 1115 / 219));
					accept = false;
				}
			}
			return accept;
		}
	}

	/**
	 * getApplication creates one of these for each application and attaches it to that
	 * application's connection counter. Each event updates both the host-wide ConnectionCounter
	 * and the simple counter for the holder's connection type, then checks the key bytes as
	 * LicenseNotifier does.
	 */
	class ConnectionNotifier implements IConnectionNotify {

		private VHost vhost = null;
		private byte expectedKey[] = null;

		public ConnectionNotifier(VHost vhost) {
			this.vhost = vhost;
			this.expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.expectedKey, 0, ModuleConnect.lc.length);

			byte num[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 1113 / 197))).toByteArray();

			for (int i = 0; i < this.expectedKey.length; i++) {
				this.expectedKey[i] = (byte) (this.expectedKey[i] ^ num[(i + 11) % num.length]);
			}
		}

		private final void verifyKeyBytes(byte[] keyBytes) {
			byte num[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 63 * 59))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				keyBytes[i] = (byte) (keyBytes[i] ^ num[(i + 8) % num.length]);

				if (keyBytes[i] != this.expectedKey[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 29 * 5) + keyBytes[i] + "" + this.expectedKey[i]);

					System.exit(0);
				}
			}
		}

		/**
		 * this.vhost and VHost.this refer to the same host, because getApplication constructs the
		 * notifier with this. The holder's connection type must be 0 to 7 to index
		 * connectionCounters.
		 */
		public void onAcceptConnection(ConnectionCounter connCounter, ConnectionHolder holder, Date date, long currentTimestamp) {
			byte keyBytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementAccept(holder, date, currentTimestamp, keyBytes);

			VHost.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, currentTimestamp);

			verifyKeyBytes(keyBytes);
		}

		/**
		 * Same pattern as onAcceptConnection for a rejection: both counters record the reject
		 * before the bytes are checked.
		 */
		public void onRejectConnection(ConnectionCounter connCounter, ConnectionHolder holder, int type, Date date, long currentTimestamp) {
			byte keyBytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementReject(holder, type, date, currentTimestamp, keyBytes);
			VHost.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, type, date, currentTimestamp);

			verifyKeyBytes(keyBytes);
		}

		/**
		 * Same pattern as onAcceptConnection for a disconnect: both counters are decremented
		 * before the bytes are checked.
		 */
		public void onDisconnect(ConnectionCounter connCounter, ConnectionHolder holder, boolean timeout, Date date, long currentTimestamp) {
			byte keyBytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedKey, 0, keyBytes, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.decrement(holder, timeout, date, currentTimestamp, keyBytes);
			VHost.this.connectionCounters[holder.getConnectionType()].decrement(holder, timeout, date, currentTimestamp);

			verifyKeyBytes(keyBytes);
		}

	}

}
