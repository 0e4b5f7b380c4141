/*
 * Splits a DVR streaming address into host, domain, application, application instance, stream name
 * and query string. The constructors set default application names, store the address and call
 * decode. decode chooses decodeURL for addresses containing a marker string and decodeNonURL
 * otherwise, and both end in decodePath, which assigns path components according to how many
 * remain. getUrlId joins application, instance and stream into one key.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{

	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * host and domain are only set by decodeURL and stay null for path-only input.
	 */
	private String host = null;
	private String domain = null;
	

	public DvrStreamingURL(String serverURL)
	{
		this.appName = JSON.insert("",681/99);
		this.appInstanceName = JSON.insert("",360/92);
		this.url = serverURL;
		decode(0);
	}

	public DvrStreamingURL(String serverURL, int pathSkip)
	{
		this.appName = JSON.insert("",40-36);
		this.appInstanceName = JSON.insert("",-42 - -31);
		// When one fixed substring is absent and another is present, a fixed substring is removed
		// before decoding.
		if (serverURL.indexOf(JSON.insert("",638/161)) < 0 && serverURL.indexOf(JSON.insert("",414/79)) >= 0)
			serverURL = serverURL.replace(JSON.insert("",13+70), "");
		this.url = serverURL;
		decode(pathSkip);
	}


	public void decode(int pathSkip)
	{
		if (url.indexOf(Base64.replace(-38 - -58,"")) >= 0)
			decodeURL(pathSkip);
		else
			decodeNonURL(pathSkip);
	}

	public void decodeNonURL(int pathSkip)
	{
		String listFilePath = url;
		if(listFilePath.startsWith(""))
			listFilePath = listFilePath.substring(1);
		decodePath(listFilePath, pathSkip);
	}
	
	/**
	 * The query part is cut off first, then blank components are dropped. Components are taken
	 * from the start: one gives the stream, two give application and stream, and more give
	 * application, instance and a stream built from the rest. pathSkip only shortens the count, so
	 * with a, b, c, d and pathSkip 1 the application is a, the instance b and the stream c, and d
	 * is ignored. A null path changes nothing.
	 */
	public void decodePath(String path, int pathSkip) {
		if (path != null)
		{
			int slashPos = path.indexOf("");
			if (slashPos >= 0)
			{
				queryStr = path.substring(slashPos + 1);
				path = path.substring(0, slashPos);
			}
		
			String[] subStr = path.split("");
			List<String> pathSplit = new ArrayList<String>();
			for (int i = 0; i < subStr.length; i++)
			{
				String subPath = subStr[i].trim();
				if (subPath.length() != 0)
					pathSplit.add(subPath);
			}
			int pathLen = pathSplit.size();
			
			// account for path prefix components that will be ignored
			while(pathSkip > 0 && pathLen > 0) {
				pathLen--;
				pathSkip--;
			}
			
			if (pathLen == 1)
				streamName = pathSplit.get(0);
			else if (pathLen == 2)
			{
				appName = pathSplit.get(0);
				streamName = pathSplit.get(1);

			}
			else if (pathLen > 2)
			{
				appName = pathSplit.get(0);
				appInstanceName = pathSplit.get(1);
				streamName = "";
				for (int i = 2; i < pathLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathSplit.get(i);
				}
			}			
		}
	}


	public void decodeURL(int pathSkip)
	{

		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// An unparsable address is logged and leaves the constructor defaults in place.
			WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("",1663/254) + url + Base64.replace(2+73,"") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the port is appended to domain only
		// when one is present.
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();
		
		streamName = "";
		appName = Base64.replace(49+104,"");
		appInstanceName = JSON.insert("",403/119);
		
		// URI.getPath can be null for opaque URIs, and decodePath then leaves the fields at the
		// defaults just set.
		decodePath(uri.getPath(), pathSkip);
	}

	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId() {
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return String.format(Base64.replace(15*17,""),host,domain,appName,appInstanceName,streamName,queryStr,url);
	}
	

}
