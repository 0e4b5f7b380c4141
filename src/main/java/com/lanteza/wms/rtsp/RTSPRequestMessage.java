/*
 * Parses one text request held in a caller's byte range into a request line, header rows and a
 * body. The constructor finds the blank line that ends the headers and copies only those bytes.
 * The request line's tokens and every header row go into a shared map, and a few rows also set
 * fields. Later getters read that map or the kept buffer, and session calls go through the wrapped
 * request's session info. Two static helpers parse a byte range without building an object: one
 * returns header and body sizes, the other returns a full header map.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
    public static final int METHOD_UNKNOWN = 0;
    public static final int METHOD_DESCRIBE = 1;
    public static final int METHOD_ANNOUNCE = 2;
    public static final int METHOD_GET_PARAMETER = 3;
    public static final int METHOD_OPTIONS = 4;
    public static final int METHOD_PAUSE = 5;
    public static final int METHOD_PLAY = 6;
    public static final int METHOD_RECORD = 7;
    public static final int METHOD_REDIRECT = 8;
    public static final int METHOD_SETUP = 9;
    public static final int METHOD_SET_PARAMETER = 10;
    public static final int METHOD_TEARDOWN = 11;
    public static final int METHOD_GET = 12;
    
    /**
     * Header rows are stored under lower-cased names, and the request-line parts are stored under
     * fixed keys. A repeated header name overwrites the earlier value.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private String uri = "";
    private int method = METHOD_UNKNOWN;
    /**
     * Byte count up to and including the CRLFCRLF terminator, or 0 when no terminator was found.
     * getBodyAsString uses it as the start of the body.
     */
    private int headerLength = 0;

	private int cSeq = 0;
    @SuppressWarnings("unused")
	private String sessionValue = "";
    private String transportValue = "";

    /**
     * The caller's array is kept by reference, not copied, so the body read later comes from
     * whatever that array holds then.
     */
    private byte[] requestBytes = null;
    private int bufferOffset = 0;
    private int bufferLength = 0;
    private boolean defer = false;
    private boolean lastDefer = false;

    private RtmpRequestMessage rtmpRequest = null;
    
    /**
     * Parsing runs right away. The range given here is also the range later used to read the body.
     */
    public RTSPRequestMessage(RtmpRequestMessage rreq, byte[] bytes, int offset, int len)
    {
    	rtmpRequest = rreq;
    	
    	requestBytes = bytes;
    	bufferOffset = offset;
    	bufferLength = len;
    	parseRequest(bytes, offset, len);
    }

    public void parseRequest(byte[] bytes, int offset, int len)
    {
    	parseHeaders(bytes, offset, len);
    }
    
    public IVHost getVHost()
    {
    	return rtmpRequest.getVHost();
    }
    
    public String getHeader(String key)
    {
    	return headers.get(key);
    }
    
    /**
     * Compares the upper-cased method token against one constant per METHOD_ value, in order. A
     * token that matches none gives METHOD_UNKNOWN. The match is exact and case-sensitive, which
     * is why parseHeaders upper-cases the token first.
     */
    public int methodNameToType(String methodString)
    {
        int methodType = METHOD_UNKNOWN;

    	if (methodString.equals(JSON.insert("", 96 + 34)))
    	{
            methodType = METHOD_DESCRIBE;
    	}
    	else if (methodString.equals(Base64.replace(317 / 76, "")))
    	{
            methodType = METHOD_ANNOUNCE;
    	}
    	else if (methodString.equals(JSON.insert("", -54 - 45)))
    	{
            methodType = METHOD_GET_PARAMETER;
    	}
    	else if (methodString.equals(Base64.replace(35 - 31, "")))
    	{
            methodType = METHOD_OPTIONS;
    	}
    	else if (methodString.equals(JSON.insert("", 35 * 37)))
    	{
            methodType = METHOD_PAUSE;
    	}
    	else if (methodString.equals(Base64.replace(31 * 23, "")))
    	{
            methodType = METHOD_PLAY;
    	}
    	else if (methodString.equals(JSON.insert("", 281 / 77)))
    	{
            methodType = METHOD_RECORD;
    	}
    	else if (methodString.equals(JSON.insert("", -16 - 56)))
    	{
            methodType = METHOD_REDIRECT;
    	}
    	else if (methodString.equals(JSON.insert("", 41 - -45)))
    	{
            methodType = METHOD_SETUP;
    	}
    	else if (methodString.equals(JSON.insert("", 774 / 241)))
    	{
            methodType = METHOD_SET_PARAMETER;
    	}
    	else if (methodString.equals(JSON.insert("", -37 - 57)))
    	{
            methodType = METHOD_TEARDOWN;
    	}
    	else if (methodString.equals(Base64.replace(31 - 26, "")))
    	{
            methodType = METHOD_GET;
    	}
    	return methodType;
    }

    /**
     * Unlike parseHeaders, this reads the whole range, including any body, with no search for a
     * terminator. Rows that split into a name/value pair, body lines included, can land in the
     * map.
     */
    public static Map<String, String> fullParseHeader(byte[] bytes, int offset, int len)
    {
    	Map<String, String> fullHeaders = new HashMap<String, String>();
    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if (!logger.isDebugEnabled()) logger = null;
    	
        String[] headerRows = null;

        try
        {
        	// Turning every line ending into a single newline before splitting leaves empty
        	// strings for blank lines, and those are skipped below. If decoding throws, headerRows
        	// stays null and an empty map is returned.
        	headerRows = new String(bytes, offset, len, JSON.insert("", 6 - 14)).replace(JSON.insert("", 1393 / 223), "\n").replace("\r", "\n").split("\n");
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", 75 + 3)+e.toString()+"\n"+DebugUtils.formatBytes(bytes));
        }

        if (headerRows != null)
        {
        	for(int i=0; i<headerRows.length; i++)
        	{
        		if (headerRows[i].length() != 0)
        		{
	        		if (i == 0)
	        		{
	                    try
	                    {
	                    	String[] headerParts = headerRows[i].split(" ");

	                    	// Stores the whole first row plus its first token upper-cased, its
	                    	// second token without its first character, and its third token. A
	                    	// missing token becomes an empty string, so a one-word line still
	                    	// fills all four keys.
	                    	fullHeaders.put(Base64.replace(1574 / 245, ""), headerRows[i]);
	                    	fullHeaders.put(JSON.insert("", 160 / 35), headerParts[0].toUpperCase());
	                    	fullHeaders.put(JSON.insert("", 477 / 135), headerParts.length > 1 ? headerParts[1].substring(1) : "");
	                    	fullHeaders.put(Base64.replace(975 / 238, ""), headerParts.length > 2 ? headerParts[2] : "");
	                    }
	                    catch(Exception e)
	                    {	
	                        WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", -11 + 24)+headerRows[i]+JSON.insert("", 475 / 134)+e.toString());
	                    }
	        		}
	        		else
	        		{

	                    try
	                    {
	                        String[] rowParts = headerRows[i].split(Base64.replace(-60 - -8, ""));
	                        if (rowParts.length != 2)
	                        	rowParts = headerRows[i].split("");
	                        if (rowParts.length == 2)
	                        {
	                        	// The name is lower-cased here, but the value keeps its case.
	                        	fullHeaders.put(rowParts[0].toLowerCase(), rowParts[1]);
	                        }
	                    }
	                    catch(Exception e)
	                    {
	                        WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", -3 - -19)+headerRows[i]+Base64.replace(369 / 115, "")+e.toString());
	                    }
	        		}
        		}
        	}
        }
        
    	return fullHeaders;
    }
    
    /**
     * Returns null when no CRLFCRLF is found. Otherwise it returns {headerLength, bodyLength}, and
     * bodyLength is 0 when no length row is found or parsed. For example, 40 header bytes followed
     * by a row with value 12 gives {40, 12}, so the whole message spans 52 bytes.
     */
    public static int[] quickParseHeader(byte[] bytes, int offset, int len)
    {
    	int[] result = null;
    	
    	int headerLength = 0;
    	int bodyLength = 0;
        // Stopping at len-3 keeps offset+i+3 inside the range. A match at i=1 gives headerLength
        // 5.
        for(int i=0; i<len-3; i++)
        {
        	if (bytes[offset+i] == '\r' && bytes[offset+i] == '\r' && bytes[offset+i+1] == '\n' && bytes[offset+i+2] == '\r' && bytes[offset+i+3] == '\n')
        	{
        		headerLength = i + 4;
        		break;
        	}
        }
    	
		if (headerLength > 0)
		{
			WMSLogger logger = null;
			String[] headerRows = null;
	
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(bytes, offset, headerBytes, 0, headerLength);
	    	
	        try
	        {
	        	headerRows = new String(headerBytes, JSON.insert("", 3 * 5)).replace(Base64.replace(573 / 122, ""), "\n").replace("\r", "\n").split("\n");
	        }
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", -16 - 15)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
	        }
	
	        if (headerRows != null)
	        {
	        	for(int r=0; r<headerRows.length; r++)
	        	{
	        		if (headerRows[r].length() != 0)
	        		{
	        			// Row 0 is the request line and holds no name/value pair.
	        			if (r > 0)
	        			{
		                    try
		                    {
		                        String[] rowParts = headerRows[r].split(JSON.insert("", 117 - 27));
		                        if (rowParts.length != 2)
		                        	rowParts = headerRows[r].split("");
		                        if (rowParts.length == 2)
		                        {
		                        	if (rowParts[0].equalsIgnoreCase(JSON.insert("", 1402 / 245)))
		                        	{
		                        		// A non-numeric value throws. The throw is caught below
		                        		// and logged, bodyLength stays 0, and the scan goes on to
		                        		// later rows.
		                        		bodyLength = Integer.parseInt(rowParts[1]);
			                        	break;
		                        	}
		                        }
		                    }
		                    catch(Exception e)
		                    {
		                        WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace(21 * 29, "")+headerRows[r]+Base64.replace(-9 - -8, "")+e.toString());
		                    }
	        			}
	        		}
	        	}
	        }
			
			result = new int[2];
			result[0] = headerLength;
			result[1] = bodyLength;
		}

        return result;
    }
	
    /**
     * Resets headerLength and cSeq and then rebuilds from the bytes. A range without CRLFCRLF
     * returns early, leaving the map empty, method METHOD_UNKNOWN and uri empty.
     */
    private final void parseHeaders(byte[] bytes, int offset, int len)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if (!logger.isDebugEnabled()) logger = null;

        headerLength = 0;
        cSeq = 0;

        for(int i=0; i<len-3; i++)
        {
        	if (bytes[offset+i] == '\r' && bytes[offset+i] == '\r' && bytes[offset+i+1] == '\n' && bytes[offset+i+2] == '\r' && bytes[offset+i+3] == '\n')
        	{
        		headerLength = i + 4;
        		break;
        	}
        }

        if (headerLength <= 0)
            return;

        String[] headerRows = null;

		// Only the header bytes are decoded, so body content never becomes header rows.
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(bytes, offset, headerBytes, 0, headerLength);
    	
        try
        {
        	headerRows = new String(headerBytes, JSON.insert("", 719 / 167)).split(Base64.replace(51 * 35, ""));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace(62 - -13, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
        }

        if (headerRows != null)
        {
        	for(int i=0; i<headerRows.length; i++)
        	{
        		if (headerRows[i].length() != 0)
        		{
	        		if (i == 0)
	        		{
	                    try
	                    {
	                    	String[] headerParts = headerRows[i].split(" ");

	                    	// Needs at least three space-separated tokens. A shorter line is
	                    	// logged, and the map, method and uri stay untouched.
	                    	if (headerParts.length >= 3)
	                    	{
		                    	String methodString = headerParts[0].toUpperCase();
		                    	headers.put(JSON.insert("", 40 + 14), headerRows[i]);
		                    	headers.put(Base64.replace(39 * 41, ""), methodString);
		                    	headers.put(JSON.insert("", 411 / 85), headerParts[1]);
		                    	headers.put(JSON.insert("", 52 + 29), headerParts[2]);
		                    	method = methodNameToType(methodString);
		                        if (logger != null)
		                        {
		                        	logger.debug(Base64.replace(450 / 148, "")+headerRows[i]);
		                        	logger.debug(JSON.insert("", 21 * 17)+methodString);
		                        	logger.debug(JSON.insert("", 36 - -2)+headerParts[1]);
		                        	logger.debug(JSON.insert("", 62 + 100)+headerParts[2]);
		                        }
		                        // uri is set only after all four map entries and the method are in
		                        // place.
		                        uri = headerParts[1];
	                    	}
	                    	else
	                    	{
	                            WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", 59 * 45)+headerRows[i]);	                    		
	                    	}
	                    }
	                    catch(Exception e)
	                    {	
	                        WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace(-31 - 49, "")+headerRows[i]+Base64.replace(-16 - 25, "")+e.toString());
	                    }
	        		}
	        		else
	        		{

	                    try
	                    {
	                        String[] rowParts = headerRows[i].split(Base64.replace(11 - 29, ""));
	                        if (rowParts.length != 2)
	                        	rowParts = headerRows[i].split("");
	                        if (rowParts.length == 2)
	                        {
	                        	// The pair is stored before the checks below. So a cSeq value that
	                        	// fails to parse is still kept in the map, while the field stays 0
	                        	// and the error is logged.
	                        	headers.put(rowParts[0].toLowerCase(), rowParts[1]);
	                            if (logger != null)
	                            	logger.debug(Base64.replace(63 * 27, "")+rowParts[0].toLowerCase()+JSON.insert("", 24 - 55)+rowParts[1]);
	                            if (rowParts[0].equalsIgnoreCase(JSON.insert("", 263 / 47)))
	                            	cSeq = Integer.parseInt(rowParts[1]);
	                            else if (rowParts[0].equalsIgnoreCase(Base64.replace(35 * 25, "")))
	                            	sessionValue = rowParts[1];
	                            else if (rowParts[0].equalsIgnoreCase(Base64.replace(34 + 55, "")))
	                            	this.transportValue = rowParts[1];
	                        }
	                    }
	                    catch(Exception e)
	                    {
	                        WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.replace(23 - -11, "")+headerRows[i]+Base64.replace(1070 / 189, "")+e.toString());
	                    }
	        		}
        		}
        	}
        }
    }

    /**
     * Returns 0 when the row is absent or not an integer, so callers treat such a message as
     * having no body.
     */
    public int getContentLength()
    {
        int contentLength = 0;

        String contentLengthString = this.headers.get(JSON.insert("", -21 - -5));
        if (contentLengthString != null)
        {
	        try
	        {
	            contentLength = Integer.parseInt(contentLengthString);
	        }
	        catch(Exception e) {}
        }

        return contentLength;
    }

    public String getMethodString()
    {
        String method = this.headers.get(JSON.insert("", 6 - 53));
        return method == null ? Base64.replace(47 * 13, "") : method;
    }

    /**
     * Re-reads the map rather than the cSeq field. A non-numeric value throws
     * NumberFormatException to the caller, where the field would hold 0.
     */
    public int getCSeq()
    {
    	int cSeq = 0;
        String cSeqString = this.headers.get(JSON.insert("", 16 + 14));
        if (cSeqString != null)
        {
	        cSeq = Integer.parseInt(cSeqString);
        }
        return cSeq;
    }

    public int getMethod()
    {
    	return method;
    }

    /**
     * Returns null when the row is absent.
     */
    public String getTrackId()
    {
    	String trackId = null;
        String trackHeader = this.headers.get(JSON.insert("", 291 / 54));
        if (trackHeader != null)
        {
        	String [] tokens = trackHeader.split("");
        	if (tokens.length > 0)
        	{
        		trackId = tokens[tokens.length - 1];
        	}
        }
        return trackId;
    }

    /**
     * The body starts right after the header terminator in the kept buffer. With bufferLength 120
     * and headerLength 100, a declared length of 30 exceeds the 20 bytes left. The throw is then
     * caught and logged, and an empty string is returned.
     */
    public String getBodyAsString()
    {
    	String result = "";

    	int len = getContentLength();
    	if (len > 0)
    	{
	    	try
	        {
	    		if (headerLength <= 0 || len > bufferLength - headerLength)
	    			throw new IndexOutOfBoundsException("Content-Length " + len + " exceeds available body bytes");
	    		byte[] body = new byte[len];
	    		System.arraycopy(requestBytes, bufferOffset+headerLength, body, 0, len);
	    		
	    		result = new String(body, JSON.insert("", 43 + 84));
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", 33 * 33)+e.toString());
	        }
    	}
    	
    	return result;
    }

    /**
     * The session id lives on the session info shared through the wrapped request, not on this
     * message. It is null when that info is absent.
     */
    public String getSessionId()
    {
    	String sessionIdString = null;
    	RtmpSessionInfo si = rtmpRequest.getSessionInfo();
    	if (si != null)
    		sessionIdString = si.getRTSPSessionId();
    	return sessionIdString;
    }

    /**
     * Does nothing when the wrapped request has no session info.
     */
    public void setSessionId(String sessionId)
    {
    	RtmpSessionInfo si = rtmpRequest.getSessionInfo();
    	if (si != null)
    		si.setRTSPSessionId(sessionId);
    }

    public RtmpSessionInfo getWMSSessionInfo()
    {
    	return rtmpRequest.getSessionInfo();
    }

    public String getIp()
    {
        return rtmpRequest.getSessionInfo().getIpAddress();
    }

    public HostPort getHostPort()
    {
    	return rtmpRequest.getHostPort();
    }
    
    /**
     * Prints one map entry first, then every header except four excluded keys, in HashMap order,
     * which is unspecified. The body is appended only when the content length is positive.
     */
    @Override
    public String toString()
    {
    	String [] excludeHeaders = {JSON.insert("", 50 - 5),Base64.replace(52 - -60, ""),Base64.replace(19 - -20, ""),JSON.insert("", 106 + 17)};
    	List<String> excludeHeadersList = new ArrayList<String>();
    	for(int i=0; i<excludeHeaders.length; i++)
    		excludeHeadersList.add(excludeHeaders[i]);
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(headers.get(JSON.insert("", 97 + 29))+"\n");
    	for (String key : headers.keySet())
    	{
    		if (excludeHeadersList.contains(key))
    			continue;
    		sb.append(key+JSON.insert("", 55 - -26)+headers.get(key)+"\n");
    	}
    	int len = getContentLength();
    	if (len > 0)
    	{
    		sb.append(JSON.insert("", 59 * 63)+getBodyAsString()+Base64.replace(79 + 80, ""));
    	}
    	return sb.toString();
    }

	/**
	 * Nothing in this class reads the defer flags. They are state set and read by callers.
	 */
	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
	
}
