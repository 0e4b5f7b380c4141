/*
 * Wraps an incoming request message as a servlet-style HTTP request. The constructor copies the
 * message body into separate header and content byte arrays, parses the header lines into a
 * lowercase-keyed map, and splits the request URL from its query string, whose parameters are
 * parsed at once with URL decoding. Body parameters are parsed only when a caller asks through
 * parseBodyForParams, at most once, into the same parameter map as the query parameters.
 * Connection details such as port, remote address and SSL come straight from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix for every error message this class logs.
	 */
	protected String CLASSNAME = JSON.insert("", 33 - 14);

	protected RtmpRequestMessage req = null;
	protected Map<String,String> headerMap = new HashMap<String,String>();

	/**
	 * Parameter name to its values in arrival order; a name given without a separator maps to an
	 * empty list, so it appears in getParameterNames while getParameter returns null for it.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
    private byte[] msgBytes = null;
    /**
     * Guards the body parse so its values are merged only once; a second parse would append
     * duplicate values to every list.
     */
    private boolean bodyParsed = false;
    
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
    
    public HTTPRequest(RtmpRequestMessage req)
    {
    	super();
    	
    	this.req = req;
    	
    	// Parsing is eager, so req must be non-null and carry a body buffer.
    	parseRequestMessage(req);
    }
    
    private final void parseRequestMessage(RtmpRequestMessage req)
    {
		ByteBuffer msg = req.getBody();

		int headerLen = req.getHeaderLength();
		int msgLen = req.getContentLength();

		// The buffer holds the header block followed by the content, so it must contain at least
		// headerLen + msgLen bytes; with lengths 120 and 30, bytes 0–119 go to headerBytes and
		// 120–149 to msgBytes.
		headerBytes = new byte[headerLen];
		msgBytes = new byte[msgLen];

		// Rewinds first so the split does not depend on where earlier readers left the buffer
		// position.
		msg.position(0);
		msg.get(headerBytes);
		msg.get(msgBytes);

		parseHeaders(headerBytes);
		
		String headerURL = headerMap.get(JSON.insert("", 45 - 23));
    	// Without this header entry, requestURL and queryString stay empty and no query parameters
    	// are parsed.
    	if (headerURL == null || headerURL.length() == 0)
    		return;

    	// split the URL into the request URL and its query string
    	int q = headerURL.indexOf("");
    	if (q < 0)
    		requestURL = headerURL;
    	else
    	{
    		// The query string excludes the separator itself; everything before it becomes
    		// requestURL.
    		queryString = headerURL.substring(q + 1);
    		requestURL = headerURL.substring(0,q);
    	}
    	
    	parseParams(queryString, true);
    }
    
    private final void parseBody(boolean urlDecode)
    {
    	// The flag is set before the empty checks, so an empty or failing body still counts as
    	// parsed and later calls, even with another urlDecode value, do nothing.
    	if (bodyParsed)
    		return;
    	
    	bodyParsed = true;
    	
    	if (msgBytes == null)
    		return;
    	
    	if (msgBytes.length == 0)
    		return;
    	
    	try
    	{
        	// If the charset cannot be used, the error is logged and the parameter map keeps only
        	// the query parameters.
        	parseParams(new String(msgBytes,Base64.replace(9 * 11, "")), urlDecode);    		
    	}
    	catch(Exception ex)
    	{
  			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.insert("", 1187 / 236)+ex.toString());
    	}
    }
    
    /**
     * The first call decides whether body values are URL-decoded; later calls have no effect.
     */
    public void parseBodyForParams(boolean urlDecode)
    {
    	parseBody(urlDecode);
    }
   
    public void parseBodyForParams()
    {
    	parseBody(false);
    }
    
    /**
     * On a decoding failure the failure is logged and the input is returned unchanged, so one bad
     * pair does not stop the remaining ones.
     */
    private final String urlDecode(String val)
    {
    	String ret = val;
    	
    	try
    	{
    		ret = URLDecoder.decode(val, Base64.replace(107 - 66, ""));
    	}
    	catch(Exception ex)
    	{
  			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.insert("", 5 * 29)+val+Base64.replace(59 * 21, "")+ex.toString());
    	}
    	
    	return ret;
    }
    
    /**
     * Splits the string into pairs, then each pair at its first separator; empty entries and pairs
     * starting with the separator are skipped. Values for a repeated name accumulate, so pairs a
     * with 1, a bare b, and a with 2 give a→[1,2] and b→[].
     */
    private final void parseParams(String paramString, boolean urlDecode)
    {
    	try
    	{
    		String[] paramValues = paramString.split(JSON.insert("", 46 - 26));
    	
    		for(int i=0;i<paramValues.length;i++)
    		{
    			if (paramValues[i].length() == 0)
    				continue;
    			
    			int equals = paramValues[i].indexOf("");
    			String key = null;
    			String value = null;
    			if (equals > 0)
    			{
    				key = paramValues[i].substring(0, equals);
    				value = paramValues[i].substring(equals+1);
    			}
    			else if (equals < 0)
    			{
    				key = paramValues[i];
    			}
    			
    			if (key != null)
    			{
    				// Decoding happens after splitting, so encoded separators inside a name or
    				// value cannot split it.
    				if (urlDecode)
    					key = urlDecode(key);
    				
        			if (value != null && urlDecode)
        				value = urlDecode(value);
        			
    				List<String> arr = parameters.get(key);
    				if (arr == null)
    				{
    					arr = new ArrayList<String>();
    					parameters.put(key, arr);
    				}
    				if (value != null)
    					arr.add(value);
    			}
    		}
       	}
    	catch(Exception ex)
    	{
  			// An exception stops the remaining pairs but keeps those already stored.
  			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.insert("", 85 + 16)+ex.toString());
    	}
    }
    
    private final void parseHeaders(byte[] headerBytes)
    {
        boolean debugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
    
        String[] lines = null;
        try
        {
        	// Carriage returns become newlines before splitting, so a CRLF ending leaves an empty
        	// entry that the loop skips.
        	lines = (new String(headerBytes,Base64.replace(1 + 1, ""))).replace(Base64.replace(1018 / 188, ""),"\n").replace("\r","\n").split("\n");
        }
        catch(Exception ex)
        {
  			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.replace(59 * 13, "")+ex.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
        }
        
        // lines stays null only when the bytes could not be decoded; headerMap then stays empty.
        if (lines != null)
        {
            for(int i=0;i<lines.length;i++)
            {
            	if (lines[i].length() == 0)
            		continue;
            	
            	// The first line is the request line. For "GET /live/x HTTP/1.1" the tokens are
            	// GET, /live/x and HTTP/1.1; the method is stored upper-cased, the path without
            	// its first character ("live/x"), and requestURI keeps "/live/x".
            	if (i==0)
            	{
		            try
		            {
		                String[] heads = lines[i].split(" ");
		                
		                headerMap.put(Base64.replace(1 - -16, ""), lines[i]);
		                headerMap.put(Base64.replace(-29 - -28, ""), heads[0].toUpperCase());
		                headerMap.put(Base64.replace(46 - -56, ""), (heads.length > 1 ? heads[1].substring(1) : ""));
		                headerMap.put(JSON.insert("", 1027 / 249), (heads.length > 2 ? heads[2] : ""));
		            	requestURI = heads[1];
		            }
		            catch(Exception ex)
		            {
		        		WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.insert("", 41 - -47)+lines[i]+Base64.replace(38 - -1, "")+ex.toString());
		            }            		
            	}
            	else
            	{
		            try
		            {
		                // Only lines that split into exactly two parts are kept. Names are
		                // lowercased so getHeader is case-insensitive, values are stored as given,
		                // and a repeated header replaces the earlier value.
		                String[] keyValue = lines[i].split(Base64.replace(379 / 100, ""));
		                if (keyValue.length != 2)
		                    keyValue = lines[i].split("");
		                
		                if (keyValue.length == 2)
		                {
		            		headerMap.put(keyValue[0].toLowerCase(), keyValue[1]);
		                }
		            }
		            catch(Exception ex)
		            {
		        		WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.replace(5 - -47, "")+lines[i]+Base64.replace(13 * 7, "")+ex.toString());
		            }   
            	}
            }
        }
    }

    public String getHeader(String headerName)
    {
    	// Lowercases the name to match the stored keys.
    	return headerMap.get(headerName.toLowerCase());
    }

    /**
     * Returns 0 both when the header is missing and when it is not a whole number, so the two
     * cases cannot be told apart.
     */
    public int getIntHeader(String headerName)
    {
    	try
    	{
    		String headerStr = headerMap.get(headerName.toLowerCase());
    		if (headerStr == null)
    			return 0;
    		return Integer.parseInt(headerStr);
    	}
    	catch(Exception ex)
    	{
    	}
    	
    	return 0;
    }
    
    public Set<String> getHeaderNames()
    {
    	// Returns a copy, so callers cannot change the stored headers.
    	Set<String> ret = new HashSet<String>();
    	
    	ret.addAll(headerMap.keySet());
    	
    	return ret;
    }
    
    public Map<String, String> getHeaderMap()
    {
    	Map<String, String> ret = new HashMap<String,String>();
    	ret.putAll(headerMap);
    	return ret;
    }

    public String getMethod()
    {
    	return getHeader(JSON.insert("", 866 / 157));
    }

    public String getQueryString()
    {
    	return queryString;
    }

    public int getContentLength()
    {
        // Taken from the message, not from the parsed header map.
        return req.getContentLength();
    }

    public String getRequestURI()
    {
    	return requestURI;
    }
    
    public String getRequestURL()
    {
    	return requestURL;
    }

    public String getContentType()
    {
    	return getHeader(JSON.insert("", 814 / 200));
    }

    public String getParameter(String name)
    {
    	// Returns only the first value; null for an unknown name or a name with no values.
    	List<String> arr = parameters.get(name);
    	if (arr != null)
    	{
    		if (arr.size() > 0)
    			return arr.get(0);
    		
    		return null;
    	}
    	
    	return null;
    }

    public Set<String> getParameterNames()
    {
    	Set<String> ret = new HashSet<String>();
    	
    	ret.addAll(parameters.keySet());
    	
    	return ret;
    }

    public String[] getParameterValues(String name)
    {
    	// Null for an unknown name; an empty array for a name given without a value.
    	List<String> arr = parameters.get(name);
    	
		if (arr != null)
		{
			String[] ret = new String[arr.size()];
			int i = 0;
			for(String val: arr)
				ret[i++] = val;
			return ret;
		}
    	
    	return null;
    }

    public Map<String, List<String>> getParameterMap()
    {
    	// Returns the internal map itself, so a caller's changes affect later parameter lookups.
    	return parameters;
    }
    
    public InputStream getInputStream()
    {
		// Each call returns a new stream positioned at the start of the content, whether or not
		// the body was parsed for parameters.
		return new ByteArrayInputStream(msgBytes);
    }

    public String getProtocol()
    {
    	return getHeader(JSON.insert("", 13 - -40));
    }

    public String getScheme()
    {
    	return JSON.insert("", 23 * 13);
    }
    
    public String getServerName()
    {
    	// Built from product name, version and build number rather than from any request header.
    	return MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.insert("", 528 / 91)+ReleaseInfo.getBuildNumber();
    }

    public int getServerPort()
    {
    	return req.getHostPort().getPort();
    }

    public String getRemoteAddr()
    {
    	return req.getSessionInfo().getIpAddress();
    }

    public String getRemoteHost()
    {
    	// Same value as getRemoteAddr; no host name lookup is done.
    	return req.getSessionInfo().getIpAddress();
    }

    public boolean isSecure()
    {
    	return req.isSSL();
    }
    
    public Locale getLocale()
    {
    	// The whole header value becomes the Locale language, with a fixed default when the header
    	// is absent.
    	String lang = getHeader(JSON.insert("", 9 * 17));
    	if (lang == null)
    		lang = JSON.insert("", -17 - -41);
    	return new Locale(lang);
    }
    
    public String getPath()
    {
    	return req.getPath();
    }
    
	public byte[] getHeaderBytes() {
		return headerBytes;
	}

	public byte[] getMsgBytes() {
		return msgBytes;
	}
	
	public boolean isHeadRequest()
	{
		boolean ret = false;
		
		// Uses the method reported by the message rather than the parsed header map, compared
		// case-insensitively.
		String method = req.getMethod();
		if (method != null && method.equalsIgnoreCase(JSON.insert("", 30 - -40)))
			ret = true;
		
		return ret;
	}
}
