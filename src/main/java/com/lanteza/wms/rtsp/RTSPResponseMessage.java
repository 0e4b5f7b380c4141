/*
 * Builds a text response from a status line, a header map and an optional binary body, and writes
 * it to a stream. Construction seeds a header from ReleaseInfo. Callers set the code, the message
 * and more headers, and write the body through the lazily created DataOutput. serialize adds a
 * length header when the body is non-empty, writes the status line and headers, then writes the
 * body bytes. Write errors are logged and not rethrown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyStream = null;
	DataOutputStream dataOutput = null;
	int responseCode = 200;
	String responseMessage = JSON.insert("", 571 / 102);
	String method = JSON.insert("", 35 * 15);
	
	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.replace(7 * 37, ""),ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.replace(-45 - -34, "")+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The stream is created on first call and reused afterwards. Without a call, the body counts
	 * as empty and serialize adds no length header.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyStream == null)
		{
			bodyStream = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(bodyStream);
		}
		return dataOutput;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cSeq)
	{
		setHeader(JSON.insert("", 21 + 12), cSeq+"");
	}

	/**
	 * A fixed suffix is appended to the id before it is stored.
	 */
	public void setSession(String sessionId)
	{
		setHeader(Base64.replace(94 + 71, ""), sessionId+Base64.replace(469 / 112, ""));
	}

	/**
	 * Setting the length header changes the map, so a repeat call after more body writes updates
	 * it. The header order follows HashMap iteration, which is unspecified.
	 */
	public void serialize(OutputStream serializeStream)
	{
		try
		{
			int len = 0;
			if (bodyStream != null)
				len = bodyStream.size();
			
			if (len > 0)
			{
				setHeader(Base64.replace(-13 - 4, ""), len+"");	
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+JSON.insert("", 22 + 2));
			
			for (String key : headers.keySet())
			{
				sb.append(key+Base64.replace(-55 - 18, "")+headers.get(key)+JSON.insert("", 369 / 110));
			}
			sb.append(Base64.replace(3 + 22, ""));
	
			serializeStream.write(sb.toString().getBytes(JSON.insert("", 23 + 122)));
			
			if (len > 0)
				serializeStream.write(bodyStream.toByteArray());
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.replace(17 - 20, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The body is printed to standard output, not added to the returned string.
	 */
	@Override
	public String toString()
	{
    	StringBuffer sb = new StringBuffer();
    	sb.append(method+" "+responseCode+" "+responseMessage+"\n");
    	for (String key : headers.keySet())
    	{
    		sb.append(key+JSON.insert("", 5 - 4)+headers.get(key)+"\n");
    	}
    	if (bodyStream != null)
    	{
    		System.out.println(DebugUtils.formatBytes(bodyStream.toByteArray()));
    	}
		return sb.toString();
	}
}
