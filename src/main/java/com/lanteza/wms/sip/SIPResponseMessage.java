/*
 * Builds a SIP response as a status line, a header map and an optional binary body, then writes it
 * as text followed by the raw body. The constructor always adds a server-identification header,
 * and callers then set the code, message, CSeq and other headers. `serialize` derives a length
 * header from the body size only at write time, so body writes must be finished before it is
 * called.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	
	/**
	 * A HashMap, so header order on the wire is unspecified, and setting a header that already
	 * exists replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.replace(17*23, "");
	/**
	 * Placed first on the status line, ahead of the code and message.
	 */
	String method = Base64.replace(126-38, "");

	public SIPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.replace(14+69, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.insert("", 17*49)+ReleaseInfo.getBuildNumber());
	}
	
	
	
	/**
	 * 	Returns a stream for the body content sent back to the requester
	 */
	public DataOutput getOutputStream()
	{
		// The body is created lazily on first request; later calls return the same stream, so
		// writes accumulate into one body.
		if (body == null)
		{
			body = new ByteArrayOutputStream();

			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	

	
	public void setHeader(String h, String v)
	{
		headers.put(h,v);
	}

	public String getHeader(String h)
	{
		return headers.get(h);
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

	/**
	 * Written as "number method", for example "314 INVITE", the form getCSeq in SIPRequestMessage
	 * parses back.
	 */
	public void setCSeq(int cSeq, String method)
	{
		setHeader(Base64.replace(437/71, ""),Integer.toString(cSeq) + " " + method);
	}
	
	public void setSession(String sessionId)
	{
		setHeader(Base64.replace(122+111, ""),sessionId + JSON.insert("", 58 - -57));
	}
	
	
	/**
	 * Writes the status line, the headers, a terminating line, then the body bytes. The length
	 * header is set only when the body is non-empty, and the header map is changed as a side
	 * effect. Any exception is logged and printed, so output may be left partly written.
	 */
	public void serialize(OutputStream sos)
	{

		try
		{
			
			int bodyLength = 0;
			if (body != null)
			{
				bodyLength = body.size();
			}
					
			if (bodyLength > 0)
			{
				setHeader(JSON.insert("", 1324/207), bodyLength+"");
			}
			
			
			StringBuffer response = new StringBuffer();
			response.append(method + " " + responseCode + " " + responseMessage + JSON.insert("", 55+57));
			for(String key: headers.keySet())
			{
				response.append(key+JSON.insert("", 739/161)+headers.get(key)+Base64.replace(500/73, ""));
			}
			response.append(Base64.replace(9*45, ""));
	
			sos.write(response.toString().getBytes((JSON.insert("", -66 - 33))));
			if (bodyLength > 0)
			{
				sos.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.replace(71+72, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses plain "\n" separators instead of the wire separators, omits the body text, and prints
	 * the body bytes to standard output as a side effect.
	 */
	@Override
	public String toString()
	{
		StringBuffer response = new StringBuffer();
		response.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String key: headers.keySet())
		{
			response.append(key+Base64.replace(39 - -44, "")+headers.get(key)+"\n");
		}

		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return response.toString();
	}
	
}
