/*
 * Splits a stream address, either a full URI or a bare path, into an application name, an
 * application instance name, a stream name, a query string and, for URIs, a host. The constructors
 * seed default names and call decode, which picks a parser. Both parsers end in decodePath, and
 * then the names are URL-decoded. The setters do not re-parse, so after setUrl the other fields
 * keep their values until decode runs again.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url= null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public RTPUrl(String url)
	{
		appName = JSON.insert("", 61 * 3);
		appInstanceName = JSON.insert("", 33 * 41);
		this.url = url;
		decode(false);
	}

	/**
	 * With dropLast true, the last path element is left out. Before decoding, a substring is
	 * removed from the address only when one tested text is absent and another is present.
	 */
	public RTPUrl(String url, boolean dropLast)
	{
		appName = JSON.insert("", -8 - -13);
		appInstanceName = Base64.replace(37 - 30, "");
		if (url.indexOf(JSON.insert("", 31 * 7)) < 0 && url.indexOf(JSON.insert("", 742 / 189)) >= 0)
			url = url.replace(JSON.insert("", 101 + 125), "");
		this.url = url; 
		decode(dropLast);
	}
	
	public void decode(boolean dropLast)
	{
		// Parsing the address as a URI also yields the host and the query; otherwise the whole
		// string is treated as a path.
		if (url.indexOf(JSON.insert("", -49 - -58)) >= 0)
			decodeURL(dropLast);
		else
			decodeNonURL(dropLast);
		// url-decode the fields to convert any %xx to characters.
		decodeFields();
	}
	
	public void decodeNonURL(boolean dropLast)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, dropLast);
	}

	/**
	 * Cuts the query suffix from the parts, then rejoins and re-splits them, drops blank elements
	 * and assigns fields by element count. If no elements are left, nothing is written and earlier
	 * values stay.
	 */
	public void decodePath(String path, boolean dropLast)
	{
		if (path != null)
		{
			path = path.trim();
			
			boolean isRooted = path.startsWith("");
			
			if (isRooted)
			{
				if (path.length() > 1)
					path = path.substring(1);
				else
					path = "";
			}

			String[] pathParts = path.split("");
			
			path = "";

			for(int i = 0; i < pathParts.length; i++)
			{
				String part = pathParts[i].trim();
				
				// The text after the query marker replaces queryStr and the part is cut there, so
				// the last part that has a marker wins.
				int queryPos = part.indexOf("");
				if (queryPos  >= 0)
				{
					queryStr = part.substring(queryPos + 1);
					part = part.substring(0,queryPos);				
				}
				
				if (path.length() > 0)
					path += "";
				
				path += part;
			}
			
			if (isRooted)
				path = "" + path;
		
			pathParts = path.split("");
			
			List<String> elements = new ArrayList<String>();
	
			for(int i = 0; i < pathParts.length; i++)
			{
				String part = pathParts[i].trim();
				if (part.length() != 0)
					elements.add(part);
			}
	
			// Example: elements a, b, c and d give appName a, appInstanceName b and a streamName
			// built from c and d. With dropLast the count becomes three and streamName is just c.
			int elementCount = elements.size();
			
			if (dropLast && elementCount > 0)
				elementCount -= 1;
			
			if (elementCount == 1)
			{
				streamName = elements.get(0);
			}
			else if (elementCount == 2)
			{
				appName = elements.get(0);
				streamName = elements.get(1);
			}
			else if (elementCount > 2)
			{
				appName = elements.get(0);
				appInstanceName = elements.get(1);
				streamName = "";
				for(int i = 2; i < elementCount; i++)
				{
					if (streamName.length() > 0) streamName += "";
					streamName += elements.get(i);
				}
			}
		}
	}
	
	/**
	 * Returns the input unchanged when it is null or when decoding throws; a failure is logged,
	 * not rethrown.
	 */
	private final String urlDecode(String name)
	{
		if (name != null)
		{
			try
			{
				name = URLDecoder.decode(name, Base64.replace(-64 - 18, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace(16 + 105, "") + name + JSON.insert("", 1369 / 206) + e.toString());
			}
		}
		return name;
	}
	
	private final void decodeFields()
	{
		// url-decode the fields to convert any %xx to characters.
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}	

	/**
	 * If the URI fails to parse, the method returns before touching any field, so the constructor
	 * defaults stay. On success the names are reset first, so values from an earlier decode do not
	 * leak into a shorter path.
	 */
	public void decodeURL(boolean dropLast)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.replace(71 + 61, "") + url + Base64.replace(23 * 59, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		
		streamName = "";
		appName = JSON.insert("", 24 + 62);
		appInstanceName = Base64.replace(25 * 61, "");

		decodePath(uri.getPath(), dropLast);
	}

	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return the streamName
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * @return the appName
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * @return the appInstanceName
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * @param appInstanceName the appInstanceName to set
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * ModuleRTPManager passes this concatenation of the three names as the stream id when it
	 * decodes stream info.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * @return the queryStr
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * @param queryStr the queryStr to set
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
