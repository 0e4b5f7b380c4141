/*
 * Runs the process-wide server as a lazily created singleton. start reads conf/Server.xml, builds
 * the thread pools and UDP port sharing, and starts the admin agent when JMX is enabled. It then
 * starts every listed vhost, binding one MINA socket acceptor per host port, and finally opens the
 * command interface, a daemon watchdog and a JVM shutdown hook. stopServer tears this down at most
 * once, guarded by the running flag. Two maps, acceptors by HostPort and host ports by vhost name,
 * let stopVHost unbind exactly what was bound. Connection events reach the server counters through
 * the ConnectionNotifier that onNewVHost attaches to each vhost.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Server implements IServer
{
	/**
	 * Static and null until start assigns it, after the settings have loaded.
	 */
	public static ILogNotify logNotifier = null;

	/**
	 * Created on the first getInstance call. The constructor is private, so only one Server exists
	 * per class loader.
	 */
	private static Server instance = null;

	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Eight slots indexed by connection type in getConnectionCounter(int) and ConnectionNotifier;
	 * a type of 8 or more throws ArrayIndexOutOfBoundsException.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-processor I/O totals. doWatchdog uses this array's length to size each vhost's snapshot
	 * array and to place the whole-vhost slot.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	/**
	 * Holds the last snapshot per vhost: one entry per processor slot plus a final entry for the
	 * whole-vhost counter. The keys are weak, so a VHost held nowhere else loses its entry.
	 */
	private Map<VHost, IOPerformanceCounter[]> lastVHostIoPerformance = new WeakHashMap<VHost, IOPerformanceCounter[]>();
	/**
	 * Twenty licence types, index 0 to 19. Each counter is given its own index and shares
	 * licenseValidator. getLicenseCounter and getLicenseTracker index the same range.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseSessionTracker licenseTrackers[] = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();

	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;
	/**
	 * Both GUIDs are new random UUIDs each time the Server is constructed, so they change on every
	 * run.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;

	private List<IServerNotify2> serverListeners = new ArrayList<IServerNotify2>();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	/**
	 * Used when Server.xml has no CommandInterface element or leaves out IpAddress or Port; the
	 * default address is loopback.
	 */
	private String commandInterfaceIpAddress = "127.0.0.1";
	private int commandInterfacePort = 8083;
	/**
	 * Both maps are filled in startHostPort only after a bind succeeds and are emptied together in
	 * stopVHost. A host port whose bind failed appears in neither.
	 */
	private Map<HostPort, SocketAcceptor> hostPortAcceptors = new HashMap<HostPort, SocketAcceptor>();
	private Map<String, List<HostPort>> vhostHostPorts = new HashMap<String, List<HostPort>>();
	private SocketAcceptor commandInterfaceAcceptor = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	/**
	 * Used when Server.xml leaves out HandlerThreadPool or TransportThreadPool. A value of 0 or
	 * less leaves that pool null, and its getter then returns null.
	 */
	private int handlerPoolSize = 16;
	private int transportPoolSize = 16;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Guarded by the Server monitor. start sets it true as one of its last steps, and stopServer
	 * clears it first so that a repeated call returns at once.
	 */
	private boolean running = false;

	private Server()
	{
		// Both per-type arrays have eight slots, so one loop fills both.
		for (int i = 0; i < connectionCounters.length; i++)
		{
			connectionCounters[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		// Every counter is told its own licence index and shares the single licenseValidator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		// The built-in vhost status and stop commands are registered under their COMMAND keys
		// here, before start binds the command interface.
		commandInterfaceCommandHandler.addCommand(CommandInterfaceCommandVHostStatus.COMMAND, new CommandInterfaceCommandVHostStatus());
		commandInterfaceCommandHandler.addCommand(CommandInterfaceCommandVHostStop.COMMAND, new CommandInterfaceCommandVHostStop());
	}

	/**
	 * Synchronized so that concurrent first calls build only one Server.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Order matters. Settings load first because they set the pool sizes, the listener classes and
	 * the command interface address. The pools, UDP port sharing and VHostSingleton's server
	 * reference are in place before any vhost starts. running turns true only after the acceptors,
	 * watchdog and shutdown hook exist. An exception from loading settings or binding the command
	 * interface propagates and leaves running false.
	 */
	public void start() throws Exception
	{
		WMSLoggerFactory.getLogger(Server.class).info("Server starting, home: " + Bootstrap.getServerHome(1));
		// The file read is conf/Server.xml under the server home; if it is missing or malformed,
		// start fails here.
		loadSettings(new File(Bootstrap.getServerHome(2), "conf" + File.separator + "Server.xml"));
		// The id generator is initialized from properties only after loadSettings has filled them.
		clientIdGenerator.init(properties);
		logNotifier = new LogNotifyCalculateIncremental();

		// A missing licence only logs a warning. Start carries on, and both validators below then
		// refuse every check.
		if (!isLicenseLoaded())
			WMSLoggerFactory.getLogger(Server.class).warn("Server: no licence key is loaded; licensed features refuse");

		// loadSettings has already created these listeners from ServerListeners, in Server.xml
		// order, so all of them receive onServerCreate.
		for (IServerNotify2 listener : serverListeners)
			listener.onServerCreate(this);

		// A size of zero or less from Server.xml skips creating the pool.
		if (handlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler");
			handlerThreadPool.init(handlerPoolSize);
		}
		if (transportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(null, "ServerTransport");
			transportThreadPool.init(transportPoolSize);
		}
		// UDP port sharing, the media index cache and VHostSingleton's server reference are all
		// set up before the config-loaded callbacks run.
		udpPortSharingManager.init(this);
		MediaIndexCacheSingleton.getInstance().start();
		VHostSingleton.setServer(this);

		for (IServerNotify2 listener : serverListeners)
			listener.onServerConfigLoaded(this);

		// A failing admin agent is logged, shut down if it was created, and cleared; the server
		// still starts.
		if (jmxRemoteConfig.isEnabled())
		{
			try
			{
				adminAgent = new AdminAgent(this, vhostList);
				adminAgent.start(jmxRemoteConfig);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server: the admin agent did not start: " + e.toString());
				if (adminAgent != null)
					adminAgent.shutdown();
				adminAgent = null;
			}
		}

		// Vhosts start in list order. A host port that fails to bind is logged inside
		// startHostPort, and the remaining ports and vhosts still start.
		vhostList.loadConfig();
		for (VHostItem vhostItem : vhostList.getVHostItems())
			startVHost(vhostItem);
		if (vhostList.getVHostNames().isEmpty())
			WMSLoggerFactory.getLogger(Server.class).warn("Server: no vhost in the vhost list " + Bootstrap.getVHostsXMLURL());

		// Unlike host ports, a failed bind here propagates and aborts start while running is still
		// false.
		startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// As a daemon thread, the watchdog does not keep the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();

		shutdownHook = new ServerShutdownHook(this);
		// stopServer removes this hook again.
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// Set under the monitor, which stopServer and isRunning also take, so all of them see the
		// same value.
		synchronized (this)
		{
			running = true;
		}

		// onServerInit is the last callback of start and runs after running is true.
		for (IServerNotify2 listener : serverListeners)
			listener.onServerInit(this);

		WMSLoggerFactory.getLogger(Server.class).info("Server started");
	}

	/**
	 * The command interface has its own codec pair and its own acceptor, separate from the RTMP
	 * host ports. Reuse-address lets the port be bound again while earlier sockets on it are still
	 * closing.
	 */
	private void startCommandInterface() throws Exception
	{
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);

		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setReuseAddress(true);
		config.getFilterChain().addLast("commandInterfaceCodec", new ProtocolCodecFilter(codecFactory));

		commandInterfaceAcceptor = new SocketAcceptor();
		commandInterfaceAcceptor.bind(new InetSocketAddress(commandInterfaceIpAddress, commandInterfacePort), new CommandInterface(this), config);
		WMSLoggerFactory.getLogger(Server.class).info("Command interface listening on " + commandInterfaceIpAddress + ":" + commandInterfacePort);
	}

	/**
	 * Creates the vhost through VHostSingleton, initializes it from its config directory, and
	 * binds every host port. It then starts startup streams only when isStartStarupStreams is
	 * true, and starts WinMedia last. The cast throws ClassCastException if the singleton returns
	 * something other than a VHost.
	 */
	public void startVHost(VHostItem vhostItem)
	{
		String name = vhostItem.getName();
		VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, vhostItem.getConfigDir());
		VHost vhost = (VHost) VHostSingleton.getInstance(name);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		for (HostPort hostPort : vhost.getHostPortsList())
			startHostPort(vhost, hostPort);
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
		vhost.startWinMedia();
		WMSLoggerFactory.getLogger(Server.class).info("VHost started: " + name);
	}

	/**
	 * Builds the filter chain in a fixed order, SSL first when the host port has an SSL config and
	 * the RTMP codec after it, so the codec receives decrypted bytes. Requests are handled on the
	 * vhost's handler pool, and socket I/O uses its transport pool with getProcessorCount
	 * processors. Any exception, such as a port already in use or a bad keystore, is logged and
	 * swallowed, and the vhost runs without this port.
	 */
	private void startHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			if (sslConfig != null)
			{
				SSLFilter sslFilter = new SSLFilter(WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm()));
				sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				config.getFilterChain().addLast("sslFilter", sslFilter);
			}
			config.getFilterChain().addLast("rtmpCodec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			ServerHandler handler = new ServerHandler(vhost.getName(), sslConfig != null, hostPort, this);
			ServerHandlerThreaded threadedHandler = new ServerHandlerThreaded(handler, vhost.getHandlerThreadPool().getExecutor());
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), threadedHandler, config);
			// Recorded only after the bind succeeds. computeIfAbsent creates the vhost's list when
			// its first port is recorded.
			vhost.addAcceptor(hostPort, acceptor, threadedHandler);
			hostPortAcceptors.put(hostPort, acceptor);
			vhostHostPorts.computeIfAbsent(vhost.getName(), k -> new ArrayList<HostPort>()).add(hostPort);
			// HTTP providers learn of the bind last, once the port is fully recorded.
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
				httpProvider.onBind(vhost, hostPort);
			WMSLoggerFactory.getLogger(Server.class).info("VHost " + vhost.getName() + " listening on " + hostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("VHost " + vhost.getName() + ": cannot open host port " + hostPort.toString() + ": " + e.toString());
		}
	}

	/**
	 * Links the vhost to this server and attaches a new ConnectionNotifier, so the vhost's
	 * connection events also update the server-wide counters.
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
	}

	/**
	 * True whenever VHostSingleton lists the name, even if none of its host ports bound.
	 */
	public boolean isVHostRunning(String name)
	{
		return VHostSingleton.getVHostNames().contains(name);
	}

	/**
	 * Stops WinMedia and startup streams before unbinding the ports, then shuts the vhost down
	 * through VHostSingleton, even when it has no instance or no recorded ports. The name's port
	 * list is removed first, so a second call for the same name unbinds nothing.
	 */
	public void stopVHost(String name)
	{
		VHost vhost = (VHost) VHostSingleton.getInstance(name);
		List<HostPort> hostPorts = vhostHostPorts.remove(name);
		if (vhost != null)
		{
			vhost.stopWinMedia();
			// Mirrors startVHost: startup streams are stopped only when that flag is set.
			if (vhost.isStartStarupStreams())
				vhost.stopStartupStreams();
		}
		if (vhost != null && hostPorts != null)
		{
			for (HostPort hostPort : hostPorts)
			{
				hostPortAcceptors.remove(hostPort).unbindAll();
				vhost.removeAcceptor(hostPort);
				for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
					httpProvider.onUnbind(vhost, hostPort);
			}
		}
		VHostSingleton.shutdown(name);
		WMSLoggerFactory.getLogger(Server.class).info("VHost stopped: " + name);
	}

	public void reloadVHostConfig()
	{
		// Only the vhost list is reloaded; no vhost is started or stopped here.
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	/**
	 * Synchronized, so two calls never interleave their snapshot updates. For each vhost, the last
	 * slot of its snapshot array holds the whole-vhost counter and the slots before it hold the
	 * per-processor counters. Each call adds the change since the stored snapshot to the matching
	 * server total and then stores the new snapshot. Vhosts whose instance is null are skipped.
	 */
	public synchronized void doWatchdog()
	{
		MediaIndexCacheSingleton.getInstance().doWatchdog();
		for (Object name : VHostSingleton.getVHostNames())
		{
			VHost vhost = (VHost) VHostSingleton.getInstance((String) name);
			if (vhost == null)
				continue;
			// With eight processor counters the array has 9 entries, and index 8 is the
			// whole-vhost slot. On a vhost's first call every entry is still null.
			IOPerformanceCounter[] last = lastVHostIoPerformance.computeIfAbsent(vhost, k -> new IOPerformanceCounter[ioPerformanceCounters.length + 1]);
			last[ioPerformanceCounters.length] = addDifference(ioPerformanceCounter, vhost.updateIOPerformance(), last[ioPerformanceCounters.length]);
			for (int i = 0; i < ioPerformanceCounters.length; i++)
				last[i] = addDifference(ioPerformanceCounters[i], vhost.updateIOPerformance(i), last[i]);
		}
	}

	/**
	 * Adds the change from last to current into total and returns the clone of current, which the
	 * caller stores as the next call's last.
	 */
	private static IOPerformanceCounter addDifference(IOPerformanceCounter total, IOPerformanceCounter current, IOPerformanceCounter last)
	{
		IOPerformanceCounter snapshot = current.clone();
		total.addDifference(snapshot, last);
		return snapshot;
	}

	/**
	 * Runs at most once per start, because the running check and reset happen together under the
	 * monitor. Order: listeners hear shutdown-start, the command interface stops, every vhost
	 * stops, then the admin agent, watchdog, media index cache and both pools go. Listeners hear
	 * shutdown-complete last.
	 */
	public void stopServer()
	{
		synchronized (this)
		{
			if (!running)
				return;
			running = false;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server stopping");

		for (IServerNotify2 listener : serverListeners)
			listener.onServerShutdownStart(this);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();

		for (Object name : VHostSingleton.getVHostNames())
			stopVHost((String) name);

		if (adminAgent != null)
			adminAgent.shutdown();

		if (watchdog != null)
			watchdog.halt();

		MediaIndexCacheSingleton.getInstance().shutdown();

		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		// If stopServer runs while the JVM is already shutting down, removing the hook throws and
		// the exception is ignored.
		try
		{
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
		}

		for (IServerNotify2 listener : serverListeners)
			listener.onServerShutdownComplete(this);

		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Every element is optional, and a missing one keeps the current field value or the default
	 * given here. A non-numeric port, pool size or RMI port throws NumberFormatException, which
	 * aborts start.
	 */
	private void loadSettings(File file) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are turned off, so parsing does not pull entity
		// content from outside the file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = factory.newDocumentBuilder().parse(file);
		Element root = doc.getDocumentElement();

		Element ci = child(root, "CommandInterface");
		if (ci != null)
		{
			commandInterfaceIpAddress = text(ci, "IpAddress", commandInterfaceIpAddress);
			commandInterfacePort = Integer.parseInt(text(ci, "Port", commandInterfacePort + ""));
		}

		Element admin = child(root, "AdminInterface");
		if (admin != null)
		{
			// Entries are split on commas; blank ones are dropped and the rest are trimmed and
			// lower-cased. For example, " Server, ,VHost " yields [server, vhost].
			for (String item : text(admin, "ObjectList", "").split(","))
			{
				if (item.trim().length() > 0)
					adminInterfaceObjectList.add(item.trim().toLowerCase());
			}
		}

		Element jmx = child(root, "JMXRemoteConfiguration");
		if (jmx != null)
		{
			jmxRemoteConfig.setEnabled(Boolean.parseBoolean(text(jmx, "Enable", "false")));
			jmxRemoteConfig.setIpAddress(text(jmx, "IpAddress", "127.0.0.1"));
			jmxRemoteConfig.setRmiServerHostName(text(jmx, "RMIServerHostName", "127.0.0.1"));
			jmxRemoteConfig.setRmiConnectionPort(Integer.parseInt(text(jmx, "RMIConnectionPort", "8084")));
			jmxRemoteConfig.setRmiRegistryPort(Integer.parseInt(text(jmx, "RMIRegistryPort", "8085")));
			jmxRemoteConfig.setAuthenticate(Boolean.parseBoolean(text(jmx, "Authenticate", "true")));
			// PasswordFile and AccessFile stay null when absent.
			jmxRemoteConfig.setPasswordFile(text(jmx, "PasswordFile", null));
			jmxRemoteConfig.setAccessFile(text(jmx, "AccessFile", null));
			jmxRemoteConfig.setSSL(Boolean.parseBoolean(text(jmx, "SSL", "false")));
		}

		adminGUID = text(root, "AdminGUID", null);
		handlerPoolSize = Integer.parseInt(text(root, "HandlerThreadPool", handlerPoolSize + ""));
		transportPoolSize = Integer.parseInt(text(root, "TransportThreadPool", transportPoolSize + ""));

		String agents = text(root, "UserAgents", null);
		// split takes a regex, so the pipe is escaped to split on the literal character; "A|B"
		// gives [A, B]. Without the element, userAgents stays null.
		if (agents != null)
			userAgents = agents.split("\\|");

		Element listeners = child(root, "ServerListeners");
		if (listeners != null)
		{
			// getElementsByTagName finds BaseClass at any depth below ServerListeners. A class
			// that cannot be found or created, or that does not implement IServerNotify2, is
			// logged and skipped.
			NodeList nodes = listeners.getElementsByTagName("BaseClass");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				String className = nodes.item(i).getTextContent().trim();
				try
				{
					serverListeners.add((IServerNotify2) Class.forName(className).newInstance());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server: cannot create server listener " + className + ": " + e.toString());
				}
			}
		}

		Element props = child(root, "Properties");
		if (props != null)
		{
			// Type chooses the value's class, case-insensitively: Boolean, Integer or Long, and
			// anything else stays a String. For example, Type Integer with Value 42 stores Integer
			// 42. An unparsable Integer or Long throws and aborts start, while Boolean.valueOf
			// turns anything other than "true", in any case, into false.
			NodeList nodes = props.getElementsByTagName("Property");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element prop = (Element) nodes.item(i);
				String type = text(prop, "Type", "String");
				String value = text(prop, "Value", "");
				Object typedValue = value;
				if (type.equalsIgnoreCase("Boolean"))
					typedValue = Boolean.valueOf(value);
				else if (type.equalsIgnoreCase("Integer"))
					typedValue = Integer.valueOf(value);
				else if (type.equalsIgnoreCase("Long"))
					typedValue = Long.valueOf(value);
				properties.put(text(prop, "Name", ""), typedValue);
			}
		}
	}

	/**
	 * Searches direct children only and returns the first element whose name matches exactly,
	 * case-sensitively, or null.
	 */
	private static Element child(Element parent, String name)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && node.getNodeName().equals(name))
				return (Element) node;
		}
		return null;
	}

	/**
	 * Returns the child's trimmed text, or defaultValue when the child is absent. An element that
	 * is present but empty gives an empty string, not the default.
	 */
	private static String text(Element parent, String name, String defaultValue)
	{
		Element element = child(parent, name);
		return element == null ? defaultValue : element.getTextContent().trim();
	}

	/**
	 * Returns the whole file decoded as UTF-8, or logs and returns null when it cannot be read.
	 */
	public static String readXMLConfig(String path)
	{
		String ret = null;
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				ret = new String(in.readAllBytes(), "UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path + ": " + e.toString());
		}
		return ret;
	}

	/**
	 * data is parsed first, so malformed XML is rejected before the file is opened. Only
	 * well-formed data is written, as UTF-8, replacing the file's content. Any failure is logged
	 * and returns false.
	 */
	public static boolean writeXMLConfig(String path, String data)
	{
		boolean ret = false;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data.getBytes("UTF-8")));

			OutputStream out = new FileOutputStream(path);
			try
			{
				out.write(data.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path + ": " + e.toString());
		}
		return ret;
	}

	/**
	 * Any exception from ApplicationUtils.isGood counts as no licence loaded.
	 */
	private static boolean isLicenseLoaded()
	{
		try
		{
			return ApplicationUtils.isGood();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String fS(byte[] baseBytes, String encodedData)
	{
		// no key format is known to this build: nothing decodes, and the checks that read the result refuse
		return null;
	}

	public static boolean decodeSS(String license)
	{
		// no key format is known to this build: no key decodes, and the licence info stays empty
		return false;
	}

	/**
	 * The array is BigInteger.toByteArray's big-endian two's-complement form. A value that is not
	 * a BigInteger throws ClassCastException, and a null value throws NullPointerException.
	 */
	private static byte[] licenseBytes(Object value)
	{
		return ((BigInteger) value).toByteArray();
	}

	/**
	 * licenseType must be 0 to 19.
	 */
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	/**
	 * Changes the caller's keyBytes in place before registering. Byte i is XORed with byte (i +
	 * 13) mod n of the looked-up value; with n = 4, byte 0 pairs with byte 1. The transcoder list
	 * is only changed under its own lock.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] keyBytes)
	{
		byte[] snk = licenseBytes(MediaStreamBase.sinfo.get(Base64.replace(749 / 220, "")));
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] ^= snk[(i + 13) % snk.length];
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	/**
	 * Same in-place XOR with offset 13 as registration, but it reads a different sinfo entry.
	 */
	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] keyBytes)
	{
		byte[] ifir = licenseBytes(MediaStreamBase.sinfo.get(Base64.replace(170, "")));
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] ^= ifir[(i + 13) % ifir.length];
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int processor)
	{
		return ioPerformanceCounters[processor];
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	/**
	 * Replacing the properties clears every recorded context key, so each key reports not-loaded
	 * once more.
	 */
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
		synchronized (dynamicLogContexts)
		{
			dynamicLogContexts.clear();
		}
	}

	/**
	 * Test-and-set: the first call with a key records it and returns false, and later calls return
	 * true until setDynamicLogProperties clears the set. For example, "a" gives false, then true.
	 */
	public boolean isDynamicLogContextLoaded(String contextKey)
	{
		synchronized (dynamicLogContexts)
		{
			return !dynamicLogContexts.add(contextKey);
		}
	}

	public void updateLoggingDuration()
	{
		// Vhost names whose instance is null are skipped.
		for (Object name : VHostSingleton.getVHostNames())
		{
			com.lanteza.wms.vhost.IVHost vhost = VHostSingleton.getInstance((String) name);
			if (vhost != null)
				vhost.updateLoggingDuration();
		}
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	/**
	 * Refuses while no licence is loaded. Otherwise it XORs keyBytes in place, byte i with byte (i
	 * + 2) mod n of the sinfo value, and accepts.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] keyBytes)
		{
			if (!isLicenseLoaded())
				return false;
			byte[] num = licenseBytes(MediaStreamBase.sinfo.get(""));
			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] ^= num[(i + 2) % num.length];
			return true;
		}
	}

	/**
	 * Same rule as LicenseValidator: it refuses without a loaded licence, and otherwise applies an
	 * in-place XOR at offset 2 and accepts.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] keyBytes)
		{
			if (!isLicenseLoaded())
				return false;
			byte[] num = licenseBytes(MediaStreamBase.sinfo.get(""));
			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] ^= num[(i + 2) % num.length];
			return true;
		}
	}

	/**
	 * Forwards each vhost connection event twice: to the server-wide counter with freshly built
	 * key bytes, and to the per-type counter chosen by holder.getConnectionType().
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Works on a clone, so ModuleConnect.lc itself is left unchanged. Byte i is XORed with
		 * byte (i + 11) mod n of the sinfo value.
		 */
		private byte[] keyBytes()
		{
			byte[] keyBytes = ModuleConnect.lc.clone();
			byte[] num = licenseBytes(MediaStreamBase.sinfo.get(""));
			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] ^= num[(i + 11) % num.length];
			return keyBytes;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long stamp)
		{
			connectionCounter.incrementAccept(holder, date, stamp, keyBytes());
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, stamp);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long stamp)
		{
			connectionCounter.incrementReject(holder, reason, date, stamp, keyBytes());
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, stamp);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean isAccepted, Date date, long stamp)
		{
			connectionCounter.decrement(holder, isAccepted, date, stamp, keyBytes());
			connectionCounters[holder.getConnectionType()].decrement(holder, isAccepted, date, stamp);
		}
	}

	/**
	 * getAndClear hands back the current three-slot array and puts a new zeroed one in its place,
	 * so the caller owns the returned counts. Synchronized so the swap happens in one step.
	 */
	public static class LicenseSessionTracker
	{
		private long[] usage = new long[3];

		public synchronized long[] getAndClear(byte[] keyBytes)
		{
			byte[] license2 = licenseBytes(MediaStreamBase.sinfo.get(Base64.replace((1495 / 218), "")));
			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] ^= license2[(i + 6) % license2.length];
			long[] ret = usage;
			usage = new long[3];
			return ret;
		}
	}

	/**
	 * The same swap for a 2 by 19 boolean grid, with the same offset-6 XOR on keyBytes as
	 * LicenseSessionTracker.
	 */
	public static class ProtocolUsageSessionTracker
	{
		private boolean[][] usage = new boolean[2][19];

		public synchronized boolean[][] getAndClear(byte[] keyBytes)
		{
			byte[] license2 = licenseBytes(MediaStreamBase.sinfo.get(Base64.replace((1495 / 218), "")));
			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] ^= license2[(i + 6) % license2.length];
			boolean[][] ret = usage;
			usage = new boolean[2][19];
			return ret;
		}
	}
}
