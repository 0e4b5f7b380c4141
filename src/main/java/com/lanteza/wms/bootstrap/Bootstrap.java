/*
 * Starts the server from a home directory. startServer derives the home, config home, config URL,
 * native OS tag and native library path, keeps them in static fields for the getters, sets up
 * logging and starts the Server singleton; main runs it and blocks until the server stops.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transcoder.standin.TranscoderNativeStandIn;

import java.io.File;

public class Bootstrap
{
	private static String serverHome = null;
	private static String serverConfigHome = null;
	private static String configURL = null;
	private static String vhostsXMLURL = null;
	private static String nativeLibPath = null;
	private static String nativeOS = null;

	public static String getServerHome(int homeType)
	{
		// homeType 2 selects the config home; any other value returns the server home.
		return homeType == 2 ? serverConfigHome : serverHome;
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return configURL != null;
	}

	public static String getVHostsXMLURL()
	{
		return vhostsXMLURL;
	}

	public static String getNativeLibPath()
	{
		return nativeLibPath;
	}

	public static String getNativeOS()
	{
		return nativeOS;
	}

	public static Server startServer(String home) throws Exception
	{
		File homeDir = new File(home).getAbsoluteFile();
		serverHome = homeDir.getPath();
		// The home is published as lanteza.home before the config home is read, and the config
		// home defaults to that same path when lanteza.configHome is unset.
		System.setProperty("lanteza.home", serverHome);
		serverConfigHome = System.getProperty("lanteza.configHome", serverHome);
		configURL = System.getProperty("lanteza.configURL");

		String osName = System.getProperty("os.name", "").toLowerCase();
		// Any os.name not starting with windows or mac maps to linux.
		nativeOS = osName.startsWith("windows") ? "win" : (osName.startsWith("mac") ? "mac" : "linux");
		nativeLibPath = System.getProperty("lanteza.nativeLibPath", serverHome + File.separator + "lib-native" + File.separator + nativeOS);

		File confDir = new File(serverConfigHome, "conf");
		File log4jFile = new File(confDir, "log4j.properties");
		// Logging is set up from conf/log4j.properties only when that file exists, and before the
		// first getLogger call below.
		if (log4jFile.exists())
			WMSLoggerFactory.initializeLogging(log4jFile.toURI().toString());
		vhostsXMLURL = new File(confDir, "VHosts.xml").toURI().toString();

		WMSLoggerFactory.getLogger(Bootstrap.class).info("Bootstrap: server home " + serverHome + ", conf " + confDir.getPath());
		if (!TranscoderNativeStandIn.load())
			WMSLoggerFactory.getLogger(Bootstrap.class).warn("Bootstrap: the transcoder's native stand-in could not be built or loaded");
		Server server = Server.getInstance();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		String home = args.length > 0 ? args[0] : System.getProperty("lanteza.home", ".");
		Server server = startServer(home);
		synchronized (server)
		{
			// wait(1000) releases the server lock while waiting, and the one-second timeout
			// rechecks isRunning even without a notify.
			while (server.isRunning())
				server.wait(1000);
		}
	}
}
