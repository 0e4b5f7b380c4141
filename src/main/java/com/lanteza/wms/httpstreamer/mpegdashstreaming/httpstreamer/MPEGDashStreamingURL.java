/*
 * Breaks a streaming request, given either as a full URL or as a bare path, into application name,
 * application instance, stream name and query string. For full URLs it also records the host and
 * the host-plus-port domain. Each constructor sets default names and then calls decode. decode
 * picks URI parsing or plain path handling, and both routes finish in decodePath, which assigns
 * the fields according to how many path segments there are.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;

	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	
	private String host = null;
	private String domain = null;
	
	/**
	 * Same as the two-argument form with parseNameFromQueryStr set to false, but without the
	 * rewrite of the URL.
	 */
	public MPEGDashStreamingURL(String urlStr)
	{
		appName = Base64.replace(42 - 35, "");
		appInstanceName = Base64.replace(46 - 31, "");
		
		url = urlStr;
		
		decode(false);
	}
	
	public MPEGDashStreamingURL(String urlStr, boolean parseNameFromQueryStr)
	{
		appName = JSON.insert("", 21 * 21);
		appInstanceName = Base64.replace(51 * 55, "");
		
		// The URL text is rewritten only when the first marker is absent and the second is
		// present.
		if (urlStr.indexOf(Base64.replace(23 * 17, "")) < 0 && urlStr.indexOf(JSON.insert("", 55 * 37)) >= 0)
			urlStr = urlStr.replace(JSON.insert("", 3 * 23), "");
		
		url = urlStr;
		
		decode(parseNameFromQueryStr);
	}
	
	/**
	 * Chooses the URI route when url contains the marker; otherwise url is treated as a path.
	 */
	public void decode(boolean parseNameFromQueryStr)
	{
		if (url.indexOf(Base64.replace(51 - -38, "")) >= 0)
			decodeURL(parseNameFromQueryStr);
		else
			decodeNonURL(parseNameFromQueryStr);
	}

	/**
	 * Drops one leading character if the path starts with the marker, then parses the rest as a
	 * path.
	 */
	public void decodeNonURL(boolean parseNameFromQueryStr)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, parseNameFromQueryStr);
	}
	
	/**
	 * Example: segments a, b, c and d give appName a, appInstanceName b, and a streamName made of
	 * c and d joined. When parseNameFromQueryStr is set, the last segment is not counted, so a and
	 * b alone give streamName a. With zero segments, or a null path, the fields keep whatever
	 * values they already had.
	 */
	public void decodePath(String path, boolean parseNameFromQueryStr)
	{
		if (path != null)
		{
			// The query string is taken after the first separator. If no separator is found,
			// queryStr keeps its earlier value.
			int qIndex = path.indexOf("");
			if (qIndex >= 0)
			{
				queryStr = path.substring(qIndex+1);
				path = path.substring(0, qIndex);
			}
			
			// stream name
			List<String> parts = new ArrayList<String>();
			String pathParts[] = path.split("");
			for(int i=0; i< pathParts.length; i++)
			{
				String pathStr = pathParts[i].trim();
				if (pathStr.length() == 0)
					continue;

				parts.add(pathStr);
			}
			
			int partsCount = parts.size();
			
			if (parseNameFromQueryStr && partsCount > 0)
				partsCount--;
					
			if (partsCount == 1)
			{
				streamName = parts.get(0);
			}
			else if (partsCount == 2)
			{
				appName = parts.get(0);
				streamName = parts.get(1);
			}
			else if (partsCount > 2)
			{
				appName = parts.get(0);
				appInstanceName = parts.get(1);
				streamName = "";
				for(int i=2; i<partsCount; i++)
				{
					if (streamName.length() > 0)
						streamName+= "";
					
					streamName += parts.get(i);
				}
			}
		}
	}
	
	/**
	 * If the URI cannot be parsed, a warning is logged and the method returns, leaving the
	 * constructor defaults in place. Otherwise queryStr comes from URI.getQuery(), which returns
	 * the decoded query.
	 */
	public void decodeURL(boolean parseNameFromQueryStr)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.insert("", 11 - -44)+url+Base64.replace(11 * 15, "")+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort() returns -1 when no port is given, so domain stays equal to host in that
		// case.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// The names are reset before decodePath, so a path with few segments falls back to these
		// defaults rather than to earlier values.
		streamName = "";
		appName = Base64.replace(-34 - -17, "");
		appInstanceName = Base64.replace(27 * 35, "");
		decodePath(uri.getPath(), parseNameFromQueryStr);
	}
		
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Joins the application, instance and stream names with separators into one key.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without a lock.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
