/*
 * Response built by request handling and serialized by CommandInterfaceRequestEncoder, which reads
 * the protocol string, code, headers and body. The code defaults to 200. Headers use the same
 * original-name map plus lowercase index as the request, so getHeader ignores case.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	
	private String protocolStr = JSON.insert("", -13 - -32);
	private int responseCode = 200;
	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> lowerHeaderNames = new HashMap<String, String>();
	private byte[] body = null;
	
	/**
	 * Only stored and returned here; nothing in this class uses it.
	 */
	private byte[] encryptionKey = null;
	
	public CommandInterfaceResponseMessage()
	{
	}
	
	public void setHeader(String key, String value)
	{
		headerMap.put(key, value);
		lowerHeaderNames.put(key.toLowerCase(), key);
	}
	
	public String getHeader(String key)
	{
		String res = null;
		key = lowerHeaderNames.get(key.toLowerCase());
		if (key != null)
			res = headerMap.get(key);
		return res;
	}
	
	/**
	 * Copies the names, so the encoder can iterate without touching the message's maps.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> res = new HashSet<String>();
		res.addAll(headerMap.keySet());
		return res;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public byte[] getBody()
	{
		return body;
	}
	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	/**
	 * Encodes the text with the named charset. On any failure, including a null argument, the
	 * exception is swallowed and the previous body stays.
	 */
	public void setBody(String bodyStr) 
	{
		try
		{
		this.body = bodyStr.getBytes(Base64.replace(27 - 10, ""));	
		}
		catch(Exception ex)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
