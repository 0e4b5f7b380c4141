/*
 * Splits a request URL or bare path into application, application-instance and stream names, plus
 * a query string and host. Both constructors set default app and instance names and then call
 * decode. decode sends full URLs through java.net.URI and on to decodePath, and passes bare paths
 * straight to decodePath. decodePath assigns the non-empty path segments to the three names by
 * their count, and can first trim trailing fragment segments that isPathItemFragment recognises.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a URL that identifies the application, instance and stream name
 */
public class SmoothStreamingURL {

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SmoothStreamingURL(String url)
	{
		this.appName = JSON.insert("", 22 - 18);
		this.appInstanceName = JSON.insert("", 37 * 37);
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String path, boolean stripFragment) 
	{
		this.appName = Base64.replace(1015 / 223, "");
		this.appInstanceName = JSON.insert("", 719 / 194);
		// When the first string is absent and the second present, every occurrence of a third
		// string is removed before decoding.
		if (path.indexOf(Base64.replace(63 * 29, "")) < 0
				&& path.indexOf(JSON.insert("", -39 - 49)) >= 0)
			path = path.replace(JSON.insert("", 9 * 59), "");

		this.url = path;
		decode(stripFragment);
	}

	public void decode(boolean stripFragment)
	{
		if (url.indexOf(Base64.replace(13 * 33, "")) >= 0)
			decodeURL(stripFragment);
		else
			decodeNonURL(stripFragment);
	}

	public void decodeNonURL(boolean stripFragment)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, stripFragment);
	}


	public void decodePath(String path, boolean stripFragment) 
	{
		if (path != null)
		{
			int pos = path.indexOf("");
			if (pos >= 0)
			{
				// Everything after the first query delimiter becomes the query string; only the
				// part before it is split into segments.
				queryStr = path.substring(pos + 1); 
				path = path.substring(0, pos);
			}

			String[] pathPartsRaw = path.split("");
			List<String> pathParts = new ArrayList<String>();
			for (int i = 0; i < pathPartsRaw.length; i++)
			{
				String str = pathPartsRaw[i].trim();
				if (str.length() != 0)
					pathParts.add(str);
			}

			int numPathParts = pathParts.size();
	

			// Strip mode always drops the last segment, then keeps dropping trailing fragment-like
			// ones: for [app, inst, stream, F, last] with F fragment-like, the count goes from 5
			// to 4 to 3 and stops at stream.
			if (stripFragment)
			{
				if (numPathParts > 0)
					numPathParts--;
				for (; numPathParts > 0; numPathParts--)
				{
					String item = pathParts.get(numPathParts-1);
					if (!isPathItemFragment(item))
						break;
				}				
			}
	
			// One segment sets only the stream and two set app and stream, leaving the rest at
			// their defaults; zero segments change nothing.
			if (numPathParts == 1)
				this.streamName = pathParts.get(0);
			else if (numPathParts == 2)
			{
				this.appName = pathParts.get(0);
				this.streamName = pathParts.get(1);
			} else if (numPathParts > 2)
			{
				this.appName = pathParts.get(0);
				this.appInstanceName = pathParts.get(1);
				this.streamName = "";
				// Segments after the instance are joined back with a separator, so nested stream
				// names stay whole.
				for (int i = 2; i < numPathParts; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += pathParts.get(i);
				}
			}
		}
	}


	/**
	 * An item counts as a fragment only if it contains the required marker and its lowercased text
	 * starts with a SECTIONSTARTS entry.
	 */
	public boolean isPathItemFragment(String item) {
		if (item.indexOf("") < 0)
			return false;
		
		boolean val = false;
		for(int i=0;i<SmoothStreamerFragmentId.SECTIONSTARTS.length;i++)
		{
			if (item.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				val = true;
				break;
			}
		}
		
		return val;
	}

	public void decodeURL(boolean stripFragment)
	{
	
		URI uri1 = null;
		try {
			uri1 = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.replace(183 / 37, "") + url + Base64.replace(1268 / 234, "") + e.toString());
			return;
		}
		
		if (uri1.getQuery() != null)
			this.queryStr = uri1.getQuery();
		
		// The host is filled only on this path, so bare paths leave it null; an opaque URI gives a
		// null path, which decodePath ignores.
		host = uri1.getHost();
		streamName = "";
		appName = JSON.insert("", 17 * 3);
		appInstanceName = Base64.replace(907 / 157, "");
		
		// URI.getPath and getQuery return decoded text, so percent escapes are already resolved in
		// the names.
		decodePath(uri1.getPath(),stripFragment);
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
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
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query-string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}
	
}
