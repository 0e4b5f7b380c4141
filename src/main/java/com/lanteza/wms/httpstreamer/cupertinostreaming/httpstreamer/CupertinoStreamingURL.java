/*
 * Parses a streaming request address into an application name, an instance name, a stream name and
 * an optional trailing file name, and reads playback options out of that file name. Each
 * constructor stores the address and calls decode. decode sends a full URI through decodeURL,
 * which also records host and domain. Any other address goes through decodeNonURL. Both end in
 * decodePath, which fills the name fields and the option fields that the accessors then expose.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private boolean audioOnly = false;
	private String NGRPStr = null;
	private boolean dvr = false;

	private long bitrate = 0;
	private boolean chunkList = false;

	/**
	 * The app and instance defaults set here stay in place unless the path supplies enough tokens
	 * to replace them. Passing false means no token is ever taken as a file name.
	 */
	public CupertinoStreamingURL(String url)
	{
		appName = JSON.insert("", 120 - 65);
		appInstanceName = Base64.replace(55 + 45, "");
		this.url = url;
		decode(false);
	}

	/**
	 * When the first marker is absent but the second is present, a marker is stripped from the
	 * address before it is decoded. With hasFile true, the last non-empty path token becomes
	 * fileName.
	 */
	public CupertinoStreamingURL(String url, boolean hasFile)
	{
		appName = JSON.insert("", 34 + 124);
		appInstanceName = JSON.insert("", 60 - 22);
		if (url.indexOf(Base64.replace(111 + 7, "")) < 0)
		{
			if (url.indexOf(Base64.replace(54 - 43, "")) >= 0)
				url = url.replace(Base64.replace(197/33, ""), "");
		}
		this.url = url;
		decode(hasFile);
	}

	/**
	 * Only the URI branch sets host and domain, so both stay null for plain paths.
	 */
	public void decode(boolean hasFile)
	{
		if (url.indexOf(Base64.replace(14 - -12, "")) >= 0) {
			decodeURL(hasFile);
		}
		else
		{
			decodeNonURL(hasFile);
		}
	}

	/**
	 * When the prefix check passes, the first character is dropped before the rest is parsed as a
	 * path.
	 */
	public void decodeNonURL(boolean hasFile)
	{
		String decodePath = url;
		if (decodePath.startsWith(""))
			decodePath = decodePath.substring(1);
		decodePath(decodePath, hasFile);
	}

	/**
	 * A null path leaves every field unchanged. The query text is cut off first, so it never
	 * becomes part of a token. Tokens are trimmed, and empty ones are discarded.
	 */
	public void decodePath(String urlPath ,boolean hasFile)
	{
		if (urlPath != null)
		{
			int questionIdx = urlPath.indexOf("");
			if (questionIdx >= 0)
			{
				queryStr = urlPath.substring(questionIdx + 1);
				urlPath = urlPath.substring(0, questionIdx);
			}

			String[] pathTokens = urlPath.split("");
			List<String> pathTokenList = new ArrayList<String>();
			for (int i = 0; i < pathTokens.length; i++)
			{
				String tok = pathTokens[i].trim();
				if (tok.length() != 0)
					pathTokenList.add(tok);
			}

			int tokLen = pathTokenList.size();

			if (hasFile && tokLen > 0)
			{
				fileName = pathTokenList.get(tokLen - 1);
				tokLen--;
			}

			// Zero remaining tokens leaves all three names unchanged. One token replaces only the
			// stream name. Example: the tokens [app, inst, a, b, f] with hasFile give fileName f
			// and tokLen 4, so the names become app, inst and a stream built from a and b in
			// order.
			if (tokLen == 1)
			{
				streamName = pathTokenList.get(0);
			}
			else if (tokLen == 2)
			{
				appName = pathTokenList.get(0);
				streamName = pathTokenList.get(1);
			}
			else if (tokLen > 2)
			{
				appName = pathTokenList.get(0);
				appInstanceName = pathTokenList.get(1);

				streamName = "";

				for (int i = 2; i < tokLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathTokenList.get(i);
				}
			}

			// The options are checked against prefixes in else-if order, so a part matching an
			// earlier prefix never reaches a later branch. The start and duration options skip two
			// characters, the session id skips one and NGRPStr skips four.
			if(fileName != null)
			{
				this.chunkList = fileName.toLowerCase().startsWith(Base64.replace(1337 / 251, ""));
				String[] params = fileName.replace("", "").replace("", "").split("");
				for(String param : params)
				{
					if(param.startsWith(""))
					{
						String bitrate = param.substring(1);
						if(bitrate.length() > 0)
						{
							// bitrateStr is rebuilt from the parsed number, so "0128" gives 128
							// and "128". A parse failure resets the bitrate to 0 and bitrateStr to
							// null.
							try
							{
								this.bitrate = Long.parseLong(bitrate);
								this.bitrateStr = this.bitrate + "";
							}
							catch(Exception e)
							{
								this.bitrate = 0;
								this.bitrateStr = null;
							}
						}
					}
					else if(param.startsWith(Base64.replace(55 * 37, "")))
						playStartStr = param.substring(2);
					else if(param.startsWith(Base64.replace(25 - -47, "")))
						playDurationStr = param.substring(2);
					else if(param.startsWith(""))
						wowzaSessionId = param.substring(1);
					else if(param.startsWith(Base64.replace(-18 - 45, "")))
						dvr = true;
					else if(param.startsWith(Base64.replace(-46 - -36, "")))
						audioOnly = true;
					else if(param.startsWith(JSON.insert("", 499/73)))
						NGRPStr = param.substring(4);
				}
			}

		}
	}

	public void decodeURL(boolean hasFile)
	{
		URI urlObj = null;

		try
		{
			urlObj = new URI(url);
		}
		catch (Exception e)
		{
			// An unparsable address is logged and the method returns, leaving every field as the
			// constructor set it.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class)
					.warn(Base64.replace(1245 / 243, "") + url + JSON.insert("", 11 * 57) + e.toString());
			return;
		}

		if (urlObj.getQuery() != null)
			queryStr = urlObj.getQuery();

		host = urlObj.getHost();
		domain = urlObj.getHost();
		// getPort returns -1 when the URI has no explicit port, so the port is appended only when
		// one is given.
		if (urlObj.getPort() > 0)
			domain += "" + urlObj.getPort();
		// The names are reset before path decoding, so constructor defaults do not survive into
		// URI results unless the path leaves them unset.
		streamName = "";
		appName = Base64.replace(118 - 45, "");
		appInstanceName = Base64.replace(21 * 51, "");

		decodePath(urlObj.getPath(), hasFile);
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

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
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

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	/**
	 * A value of 0 means no bitrate option was found or it failed to parse.
	 */
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}
	
	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public String getNGRPStr()
	{
		return NGRPStr;
	}
}
