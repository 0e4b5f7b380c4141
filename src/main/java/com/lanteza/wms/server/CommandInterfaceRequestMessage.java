/*
 * Holds one decoded request: the request line parts, headers, query parameters, raw body and the
 * owning session. The decoder fills it through the setters and then calls decodeMessage, which
 * splits the query part of the path into parameters. Headers and query parameters are each kept
 * twice: in a map keyed by their original name, and in an index from lowercase name to original
 * name, so lookups ignore case.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = Base64.replace(98 + 82, "");
	private int contentLength = 0;
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps a lowercase name to the most recently stored spelling. Names that differ only in case
	 * both stay in headerMap, but lookups reach only the latest.
	 */
	private Map<String, String> lowerHeaderNames = new HashMap<String, String>();
	private Map<String, String> queryMap = new HashMap<String, String>();
	private Map<String, String> lowerQueryNames = new HashMap<String, String>();
	private byte[] body = null;
	
	private IoSession ioSession = null;
	
	/**
	 * Hands the text after the first '?' to HTTPUtils.splitQueryStr. For "/cmd?x=1" that text is
	 * "x=1". The path keeps its query part, exceptions are silently dropped, and a repeat call
	 * overwrites same-named entries.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int pos = path.indexOf("?");
				if (pos >= 0)
				{
					String queryStr = path.substring(pos+1);
					Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);
					if (params != null)
					{
						Iterator<String> iter = params.keySet().iterator();
						while(iter.hasNext())
						{
							String key = iter.next();
							String val = params.get(key);
							queryMap.put(key, val);
							lowerQueryNames.put(key.toLowerCase(), key);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		
	}
	
	public void setHeader(String key, String value)
	{
		headerMap.put(key, value);
		lowerHeaderNames.put(key.toLowerCase(), key);
	}
	
	/**
	 * Returns null when no header matches ignoring case; a null key throws at toLowerCase.
	 */
	public String getHeader(String key)
	{
		String res = null;
		key = lowerHeaderNames.get(key.toLowerCase());
		if (key != null)
			res = headerMap.get(key);
		return res;
	}
	
	public String getQueryParam(String key)
	{
		String res = null;
		key = lowerQueryNames.get(key.toLowerCase());
		if (key != null)
			res = queryMap.get(key);
		return res;
	}
	
	/**
	 * Returns a fresh copy, so changing it does not alter the message.
	 */
	public Set<String> getQueryNames()
	{
		Set<String> res = new HashSet<String>();
		res.addAll(queryMap.keySet());
		return res;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> res = new HashSet<String>();
		res.addAll(headerMap.keySet());
		return res;
	}

	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	public String getProtocolStr()
	{
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	public int getContentLength()
	{
		return contentLength;
	}
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	/**
	 * Returns the live map. Entries put in directly skip the lowercase index, so getHeader does
	 * not find them.
	 */
	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	public void setBody(byte[] body)
	{
		this.body = body;
	}
	public IoSession getIoSession()
	{
		return ioSession;
	}
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}
