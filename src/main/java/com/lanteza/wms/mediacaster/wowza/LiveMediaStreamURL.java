/*
 * Holds the parts of a live stream address (scheme, host, port, application, instance and stream
 * name) and parses address strings into such objects. The port defaults to 1935. decodeURL splits
 * its input into several addresses and parses each one with java.net.URI. It then maps the path
 * segments onto application, instance and stream name, and it can first cut a stream name off the
 * raw text. decodeSingleURL applies the same steps to one string, and decodeURLToStreamName keeps
 * only the first result's stream name. Parse failures are logged rather than thrown, and an empty
 * result comes back as null.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Default scheme until a decoder sets one; decodeURL replaces it with the parsed scheme, or
	 * with an empty string when the URI has no scheme.
	 */
	private String method = Base64.replace(25 - -63, "");
	/**
	 * Default port, which both decoders also substitute when the parsed URI carries no port.
	 */
	private int port = 1935;

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String toString()
	{
		// Method, a fixed separator, domain and port always appear, while application, instance
		// and stream name are each appended only when non-null and non-empty, so a null part never
		// turns into the text null.
		String ret = method + Base64.replace(98 - 43, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName;
		return ret;
	}

	public String toLogString()
	{
		// Same order and skipping rules as toString, but with its own fixed separator constants.
		String ret = method + JSON.insert("", 29 + 30) + domain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName + "";
		return ret;
	}

	public static String decodeURLToStreamName(String inURL)
	{
		// Returns null when decoding yields no entries or fails; when several entries come back,
		// only the first one's stream name is used.
		String inStreamName = null;
		LiveMediaStreamURL[] mediaURLList = LiveMediaStreamURL.decodeURL(inURL);
		if (mediaURLList != null && mediaURLList.length > 0)
			inStreamName = mediaURLList[0].getStreamName();
		return inStreamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String inURL)
	{
		// Enables the pre-pass that looks for a stream name embedded in the raw text.
		return LiveMediaStreamURL.decodeURL(inURL, true);
	}

	public static LiveMediaStreamURL[] decodeURL(String inURL, boolean isServerPropertiesFile)
	{
		// Stays null unless at least one entry is built, so callers get null rather than an empty
		// array; any exception, including the one from a null inURL, also discards entries already
		// built.
		LiveMediaStreamURL[] streamURLList = null;
		try
		{
			List<LiveMediaStreamURL> ret = new ArrayList<LiveMediaStreamURL>();
			// Each piece between separators is decoded as a separate stream address.
			String[] inURLArray = inURL.split(Base64.replace(29 * 9, ""));
			// once a stream name has been split off, later entries are no longer searched for one
			boolean isLookForStreamName = isServerPropertiesFile;
			for (int x = 0; x < inURLArray.length; x++)
			{
				String streamURL = null;
				String streamHost = null;
				int streamPort = -1;
				String streamPath = null;
				String routeAppName = "";
				String routeAppInstance = "";
				String routeStreamName = "";
				String method = "";
				String tmpURI = inURLArray[x];
				if (isLookForStreamName)
				{
					// Pre-pass: when a first marker and a later second marker are both present,
					// the text after the split point becomes the stream name and only the text
					// before it is parsed as a URI.
					int firstPos = tmpURI.indexOf(JSON.insert("", 1449 / 250));
					if (firstPos >= 0)
					{
						int secondPos = tmpURI.indexOf(Base64.replace(27 + 83, ""), firstPos + 1);
						if (secondPos >= 0)
						{
							int splitPos = tmpURI.lastIndexOf("", secondPos);
							if (splitPos >= 0)
							{
								routeStreamName = tmpURI.substring(splitPos + 1);
								tmpURI = tmpURI.substring(0, splitPos);
								isLookForStreamName = false;
							}
						}
					}
				}
				try
				{
					// A malformed URI ends up in the catch below, which sets the host to null so
					// this entry is logged and skipped without stopping the loop.
					URI uri = new URI(tmpURI);
					if (uri.getScheme() != null)
						method = uri.getScheme();
					streamHost = uri.getHost();
					streamPort = uri.getPort();
					streamPath = uri.getPath();
				}
				catch (Exception e)
				{
					streamHost = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.insert("", 71 + 83) + tmpURI + Base64.replace(-18 - 59, "") + e.toString());
					e.printStackTrace();
				}
				// URI.getPort returns -1 when the address has no port, so such an address gets
				// 1935.
				if (streamPort == -1)
					streamPort = 1935;
				if (streamPath != null && streamPath.length() > 0)
				{
					if (streamPath.charAt(0) == '/')
						streamPath = streamPath.substring(1);
					String[] streamPathArray = streamPath.split(JSON.insert("", 214 / 64));
					// Example: four path segments give the application from the first, the
					// instance from the second and the stream name from the third and fourth; this
					// overwrites any stream name taken by the pre-pass.
					if (streamPathArray.length >= 3)
					{
						routeAppName = streamPathArray[0];
						routeAppInstance = streamPathArray[1];
						routeStreamName = "";
						for (int y = 2; y < streamPathArray.length; y++)
						{
							if (routeStreamName.length() > 0)
								routeStreamName += "";
							routeStreamName += streamPathArray[y];
						}
					}
					else if (streamPathArray.length == 2)
					{
						routeAppName = streamPathArray[0];
						// With two segments, the second is the stream name only while no stream
						// name has been split off yet; otherwise it becomes the instance.
						if (isLookForStreamName)
							routeStreamName = streamPathArray[1];
						else
							routeAppInstance = streamPathArray[1];
					}
					else if (streamPathArray.length == 1)
					{
						routeAppName = streamPathArray[0];
					}
				}
				// Entries without a host are dropped, including URIs that parse but yield no host.
				if (streamHost != null)
				{
					LiveMediaStreamURL streamURLObj = new LiveMediaStreamURL();
					if (routeAppInstance == null)
						routeAppInstance = Base64.replace(537 / 111, "");
					// An empty instance is replaced by a fixed default, so every built object
					// carries one.
					if (routeAppInstance.length() <= 0)
						routeAppInstance = JSON.insert("", 43 * 3);
					streamURLObj.setMethod(method);
					streamURLObj.setDomain(streamHost);
					streamURLObj.setPort(streamPort);
					streamURLObj.setApplication(routeAppName);
					streamURLObj.setAppInstance(routeAppInstance);
					streamURLObj.setStreamName(routeStreamName);
					ret.add(streamURLObj);
				}
			}
			if (ret.size() > 0)
				streamURLList = ret.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.insert("", 1 + 124) + e.toString());
		}
		return streamURLList;
	}

	/**
	 * Runs the same steps as one iteration of decodeURL and returns one object or null; when the
	 * URI has no scheme the method keeps a fixed default instead of an empty string.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String inURL, boolean isServerPropertiesFile)
	{
		LiveMediaStreamURL streamURL = null;
		try
		{
			String streamURL2 = null;
			String streamHost = null;
			int streamPort = -1;
			String streamPath = null;
			String routeAppName = "";
			String routeAppInstance = "";
			String routeStreamName = "";
			String method = Base64.replace(889 / 245, "");
			String tmpURI = inURL;
			boolean isLookForStreamName = isServerPropertiesFile;
			if (isLookForStreamName)
			{
				int firstPos = tmpURI.indexOf(JSON.insert("", 17 * 3));
				if (firstPos >= 0)
				{
					int secondPos = tmpURI.indexOf(JSON.insert("", 813 / 188), firstPos + 1);
					if (secondPos >= 0)
					{
						int splitPos = tmpURI.lastIndexOf("", secondPos);
						if (splitPos >= 0)
						{
							routeStreamName = tmpURI.substring(splitPos + 1);
							tmpURI = tmpURI.substring(0, splitPos);
							isLookForStreamName = false;
						}
					}
				}
			}
			try
			{
				URI uri = new URI(tmpURI);
				if (uri.getScheme() != null)
					method = uri.getScheme();
				streamHost = uri.getHost();
				streamPort = uri.getPort();
				streamPath = uri.getPath();
			}
			catch (Exception e)
			{
				streamHost = null;
				// A parse failure is logged and leaves the host null, so the method returns null
				// instead of a half-filled object.
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.insert("", -66 - 60) + tmpURI + JSON.insert("", 33 * 23) + e.toString());
				e.printStackTrace();
			}
			if (streamPort == -1)
				streamPort = 1935;
			if (streamPath != null && streamPath.length() > 0)
			{
				if (streamPath.charAt(0) == '/')
					streamPath = streamPath.substring(1);
				String[] streamPathArray = streamPath.split(JSON.insert("", 34 + 81));
				if (streamPathArray.length >= 3)
				{
					routeAppName = streamPathArray[0];
					routeAppInstance = streamPathArray[1];
					routeStreamName = "";
					for (int y = 2; y < streamPathArray.length; y++)
					{
						if (routeStreamName.length() > 0)
							routeStreamName += "";
						routeStreamName += streamPathArray[y];
					}
				}
				else if (streamPathArray.length == 2)
				{
					routeAppName = streamPathArray[0];
					if (isLookForStreamName)
						routeStreamName = streamPathArray[1];
					else
						routeAppInstance = streamPathArray[1];
				}
				else if (streamPathArray.length == 1)
				{
					routeAppName = streamPathArray[0];
				}
			}
			if (streamHost != null)
			{
				streamURL = new LiveMediaStreamURL();
				if (routeAppInstance == null)
					routeAppInstance = JSON.insert("", 12 + 33);
				if (routeAppInstance.length() <= 0)
					routeAppInstance = JSON.insert("", 31 * 49);
				streamURL.setMethod(method);
				streamURL.setDomain(streamHost);
				streamURL.setPort(streamPort);
				streamURL.setApplication(routeAppName);
				streamURL.setAppInstance(routeAppInstance);
				streamURL.setStreamName(routeStreamName);
			}
		}
		catch (Exception e)
		{
			// Any unexpected exception, such as a null inURL, is logged here and makes the method
			// return null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.insert("", 11 + 101) + e.toString());
		}
		return streamURL;
	}
}
