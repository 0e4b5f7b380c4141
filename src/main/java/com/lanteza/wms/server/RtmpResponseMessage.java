/*
 * Holds one outgoing response: status code, protocol string, header map, body stream, and flags
 * that RtmpResponseEncoder reads (sendHeader, sendBody, forcedContentLength). The header map and
 * body stream are made lazily. The first call to setHeader, removeHeader, getHeaders or
 * setContentType fills default headers through ensureHeaders unless initHeadersHTTP or
 * initHeadersMinimal ran first. The body stream comes from the virtual host named at construction,
 * or is a new stream. Listeners are called at write start and stop from a copy of the list taken
 * under its lock.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	private Map<String,String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;

	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String instanceName = "";

	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	/**
	 * Default protocol string, written first on the status line.
	 */
	private String protocolStr = JSON.insert("", 55*5);
	private boolean addCRLF = false;
	/**
	 * Negative means not forced; the encoder then takes the length from the body.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String instanceName)
	{
		this.instanceName = instanceName;
	}
	
	/**
	 * Totals the characters outputHeader would write: protocol plus a space, code digits plus a
	 * space, status text plus CR LF, then 2 per key and 2 per value. Example: an 8-character
	 * protocol with code 200 contributes 8+1+3+1 before the status text and its 2.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;
		
		headerSize +=   protocolStr.length()+1
						+String.valueOf(responseCode).length()+1
						+HTTPUtils.statusCodeToStr(responseCode).length()+2;
		
		if (headers != null)
		{
			for(String key:headers.keySet())
			{
				// A null key is skipped entirely; a null value still counts its key plus 2.
				if (key == null)
					continue;
				headerSize += key.length()+2;
				String value = headers.get(key);
				if (value == null)
					continue;
				headerSize += value.length()+2;
			}
		}
		
		if (sendBody && bodyStream != null)
			headerSize += Base64.replace(1325/252, "").length()+String.valueOf(bodyStream.size()).length()+2;
		
		headerSize += 4;
		
		return headerSize;		
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);			
		}
	}
		
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);			
		}
	}
	
	
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			// Callbacks run on the copy without holding the lock, so a listener may add or remove
			// listeners during its own callback.
			listeners = new ArrayList<IResponseListener>(responseListeners);			
		}
		
		for(IResponseListener listener:listeners)
		{
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);			
		}
		
		for(IResponseListener listener:listeners)
		{
			listener.onResponseWriteStop(this);
		}
	}
		
	/**
	 * Fills four default entries only the first time; a map already set by an init method is left
	 * alone.
	 */
	private final void ensureHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(Base64.replace(705/161, ""), "no-cache");	
			headers.put(JSON.insert("", 106-32), "Keep-Alive");
			headers.put(JSON.insert("", 55*53), "FlashCom/3.5.7");
			headers.put(Base64.replace(19+66, ""), "application/x-fcs");
		}	
	}
	
	/**
	 * Same four keys as the defaults except the last value, which is text/html; does nothing once
	 * a map exists.
	 */
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(JSON.insert("", 109+3), "no-cache");	
			headers.put(Base64.replace(394/94, ""), "Keep-Alive");
			headers.put(Base64.replace(634/152, ""), "FlashCom/3.5.7");
			headers.put(JSON.insert("", 741/113), "text/html");
		}	
	}
	
	/**
	 * A single-entry map, for responses that need almost no headers; does nothing once a map
	 * exists.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(JSON.insert("", 53*55), "FlashCom/3.5.7");
		}	
	}
	
	/**
	 * Uses the stream from the VHost registered under instanceName, or a new
	 * FasterByteArrayOutputStream built with 10240 when none is registered.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(instanceName);
			if (vhost == null)
			{
				bodyStream = new FasterByteArrayOutputStream(10240);
			}
			else
			{
				bodyStream = vhost.getOutputStream();
			}
		}
		return bodyStream;		
	}

	public void setHeader(String key, String value)
	{
		ensureHeaders();
		headers.put(key, value);
	}

	public void removeHeader(String key)
	{
		ensureHeaders();
		headers.remove(key);
	}

	public Map<String,String> getHeaders()
	{
		ensureHeaders();
		return headers;
	} 

	public void setContentType(String contentType)
	{
		ensureHeaders();
		headers.put(Base64.replace(524/77, ""), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	} 

	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}

	/**
	 * Null when nothing was ever written, whereas getBodyList returns an empty list in that case.
	 */
	public ByteBuffer getBody()
	{
    	if (bodyStream == null)
    		return null;
        return bodyStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
    	if (bodyStream == null)
    		return new ArrayList<ByteBuffer>();
        return bodyStream.getBuffers();
	}
	
	/**
	 * Resets the stream before dropping it; the next getOutputStream fetches a fresh one.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
		{
			bodyStream.reset();			
		}
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
    	if (bodyStream == null)
    		return 0;
        return bodyStream.size();		
	}
	
	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public int getContentLength()
	{
    	if (bodyStream == null)
    		return 0;
        return bodyStream.size();		
	}
	
	/**
	 * True once a body stream exists or a code was set explicitly; the default 200 alone does not
	 * count.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}
	
	public IClient getClient()
	{
		return client;
	}
	
	public void setClient(IClient client)
	{
		this.client = client;
	}
	
	public boolean isDidClose()
	{
		return didClose;
	}
	
	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			// Logs both lengths, then the body bytes at info level.
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.replace(369/116, "") + getContentLength() + ":" + getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(JSON.insert("", 157/42) + DebugUtils.formatBytes(bodyStream.toByteArray()));
		}		
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	/**
	 * False for a null protocol string; otherwise an exact comparison with a fixed string.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(JSON.insert("", 61*43));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}	
	
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}		

}
