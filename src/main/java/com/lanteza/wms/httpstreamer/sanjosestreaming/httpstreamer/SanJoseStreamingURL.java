/*
 * Splits a streaming request into application, application instance and stream name, and also into
 * query, host and domain when the input parses as a URI. The constructors set default application
 * and instance names, then decode picks URI or plain-path parsing from a marker test. Both routes
 * end in decodePath, which keeps the non-empty path segments, ignores the last `skip` of them, and
 * assigns the rest by count. Fields stay mutable, and a later decode overwrites them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		this.appName = Base64.replace(63 + 29, "");
		this.appInstanceName = JSON.insert("", 58 + 23);
		this.url = url;
		decode(0);
	}

	public SanJoseStreamingURL(String url, int skip)
	{
		this.appName = JSON.insert("", -62 - 53);
		this.appInstanceName = Base64.replace(116 - 113, "");
		// When the first marker is absent but the second is present, the URL is rewritten before
		// decoding.
		if (url.indexOf(JSON.insert("", 1087 / 236)) < 0)
		{
			if (url.indexOf(Base64.replace(-33 - -32, "")) >= 0)
				url = url.replace(JSON.insert("", 59 - 23), "");
		}
		this.url = url;
		decode(skip);
	}

	public void decode(int skip)
	{
		if (url.indexOf(Base64.replace(1022 / 185, "")) >= 0)
			decodeURL(skip);
		else
			decodeNonURL(skip);
	}

	public void decodeNonURL(int skip)
	{
		String patharg = url;
		// Drops one leading character so the path does not begin with an empty segment.
		if (patharg.startsWith(""))
			patharg = patharg.substring(1);
		decodePath(patharg, skip);
	}

	public void decodePath(String path, int skip)
	{
		if (path != null)
		{
			// The query is split at the first marker, so everything after it, including any
			// further markers, becomes queryStr.
			int inxQuery = path.indexOf("");
			if (inxQuery >= 0)
			{
				queryStr = path.substring(inxQuery + 1);
				path = path.substring(0, inxQuery);
			}

			String[] sp = path.split("");

			List<String> spn = new ArrayList<String>();
			for (int i = 0; i < sp.length; i++)
			{
				String val = sp[i].trim();
				if (val.length() != 0)
				{
					spn.add(val);
				}
			}

			int pl = spn.size();

			// Ignores trailing segments: for segments [a, b, c, d] with skip 1, pl becomes 3 and
			// a, b, c fill app, instance and stream.
			while (skip > 0 && pl > 0)
			{
				pl--;
				skip--;
			}

			// With one segment, only the stream name is set and the application and instance keep
			// their defaults; zero segments change nothing.
			if (pl == 1)
			{
				this.streamName = spn.get(0);
			}
			else if (pl == 2)
			{
				this.appName = spn.get(0);
				this.streamName = spn.get(1);
			}
			else if (pl > 2)
			{
				this.appName = spn.get(0);
				this.appInstanceName = spn.get(1);
				this.streamName = "";
				// Any segments past the second are rejoined with a separator into the stream name,
				// so stream names may contain path levels.
				for (int i = 2; i < pl; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += spn.get(i);
				}
			}
		}
	}

	public void decodeURL(int skip)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.insert("", 641 / 175) + url + JSON.insert("", -3 - -27) + e.toString());
			// An unparsable URI leaves every field as the constructor set it.
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();

		// The domain is the host plus the port, and the port is added only when the URI names one
		// explicitly (getPort returns -1 otherwise).
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Resets the names before the path decode, so parts missing from the path fall back to
		// these defaults and not to earlier values.
		this.streamName = "";
		this.appName = JSON.insert("", 227 / 56);
		this.appInstanceName = JSON.insert("", 21 * 49);

		decodePath(uri.getPath(), skip);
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
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return this.appName;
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

	public String getUrlId()
	{
		// Joins application, instance and stream name into one key.
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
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
