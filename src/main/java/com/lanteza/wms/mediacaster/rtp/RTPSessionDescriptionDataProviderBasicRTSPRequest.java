/*
 * Models one outgoing RTSP request and turns it into a byte array. Header values live in a
 * HashMap, while a separate list keeps header names in insertion order; both toString and
 * getMessage follow that order. getMessage adds a length header for any body and, if it is
 * missing, a header built from MediaStreamBase.p, the release version and the build number. It
 * then writes the request line, the headers, a closing string and the body. The handled,
 * authResponse, initialReq and trackId values are only carried for callers to read and set.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * The map holds values only; headerNames supplies the order, and addHeader keeps that list
	 * free of duplicates.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.replace(84 + 17, "");
	String target = "";
	String protocol = JSON.insert("", -7 - 23);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest nr = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		nr.headers.putAll(headers);
		nr.headerNames.addAll(headerNames);
		nr.content = content;
		nr.command = command;
		nr.target = target;
		nr.protocol = protocol;
		nr.handled = false;
		nr.authResponse = authResponse;
		nr.initialReq = initialReq;
		nr.trackId = trackId;
		return nr;
	}
	
	public void addHeader(String headerName, String headerValue)
	{
		// Adding a name that already exists replaces its value but keeps the name's original
		// position in headerNames.
		headers.put(headerName, headerValue);
		if (!headerNames.contains(headerName))
			headerNames.add(headerName);
	}
	
	public void setCSeq(int cseq)
	{
		addHeader(Base64.replace(-44 - 39, ""), cseq + "");
	}
	
	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// getBytes uses the platform default charset, and getMessage does the same for the header
		// text.
		this.content = content.getBytes();
	}
	
    public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// The command is stored upper-cased, so a lower-case method name is sent in upper case.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		// This display form uses plain newline line ends; getMessage builds the output bytes with
		// its own separators.
		sb.append(command + " " + target + " " + protocol + "\n");
		for(String key : headerNames)
		{
			String value = headers.get(key);
			sb.append(key + JSON.insert("", 81 + 50) + value + "\n");
		}
		
		return sb.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] ret = null;
		
		try
		{
			// getMessage changes the request itself. It adds this header on every call, but
			// addHeader overwrites the value, so repeated calls do not duplicate the header.
			if (content != null)
				addHeader(Base64.replace(976 / 153, ""), "" + content.length );			
			
			if (!containsHeader(Base64.replace(-35 - -22, "")))
			{
				addHeader(Base64.replace(27 * 57, ""), JSON.insert("", 32 + 4) + MediaStreamBase.p + " " +  ReleaseInfo.getVersion() +JSON.insert("", 55 - -38)+ ReleaseInfo.getBuildNumber() + "");				
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(command + " " + target + " " + protocol + Base64.replace(51 - -50, ""));
						
			for(String key : headerNames)
			{
				String value = headers.get(key);
				sb.append(key + JSON.insert("", 1120 / 253) + value + Base64.replace(-7 - 30, ""));
			}
			
			sb.append(Base64.replace(102 - 15, ""));
			
			byte[] headers = sb.toString().getBytes();

			// Headers and body are joined in one array. For example, 120 header bytes and a
			// 50-byte body give 170 bytes, with the body copied in from offset 120.
			ret = new byte[headers.length + (content == null ? 0 : content.length)];
			
			int pos = 0;
			System.arraycopy(headers, 0, ret, pos, headers.length);
			pos += headers.length;

			if (content != null)
				System.arraycopy(content, 0, ret, pos, content.length);

		}
		catch (Exception e)
		{ 
			// Any failure is logged and the method returns null, so callers must check the result
			// before sending it.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.replace(68 + 5,"") + e.toString());
		}

		
		return ret;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
