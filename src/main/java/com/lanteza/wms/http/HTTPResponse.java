/*
 * Adapts an outgoing response message to IHTTPResponse by passing header, response-code and
 * output-stream calls through to it. The public constructor initialises the message's HTTP
 * headers, so the message must be non-null, and this runs before any provider can set headers. The
 * protected no-argument constructor leaves resp null. The head-response flag is kept only in this
 * object and is never passed to the message.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
    protected RtmpResponseMessage resp = null;
	private boolean headResponse = false;

    protected HTTPResponse()
    {
    	super();
    }
    
    public HTTPResponse(RtmpResponseMessage resp)
    {
    	super();
    	
    	this.resp = resp;
    	
    	this.resp.initHeadersHTTP();
    }

    public OutputStream getOutputStream()
    {
    	return resp.getOutputStream();
    }

    public boolean containsHeader(String name)
    {
    	return resp.getHeaders().containsKey(name);
    }
    
    public void setHeader(String name, String value)
    {
    	resp.setHeader(name, value);
    }
    
    public void removeHeader(String name)
    {
    	resp.removeHeader(name);
    }
    
    /**
     * The value is stored as a decimal string. getIntHeader parses it back and returns 0 when the
     * header is absent or not a number.
     */
    public void setIntHeader(String name, int value)
    {
    	resp.setHeader(name, value+"");
    }
    
    public Map getHeaders()
    {
    	return resp.getHeaders();
    }
    
    public String getHeader(String name)
    {
    	return resp.getHeaders().get(name);
    }
    
    public void setResponseCode(int httpReturnCode)
    {
    	resp.setResponseCode(httpReturnCode);
    }
    
    public int getIntHeader(String name)
    {
    	try
    	{
    		String headerStr = resp.getHeaders().get(name);
    		if (headerStr == null)
    			return 0;
    		return Integer.parseInt(headerStr);
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	
    	return 0;
    }
    
    public int getHeaderSize()
    {
    	return resp.getHeaderSize();
    }
    
    /**
     * Exposes the wrapped message for callers that need more than this interface offers.
     */
    public RtmpResponseMessage getRTMPResponse()
    {
    	return resp;
    }

	public void setHeadResponse(boolean headResponse) {
		this.headResponse = headResponse;
	}

	public boolean isHeadResponse() {
		return headResponse;
	}
    
}
