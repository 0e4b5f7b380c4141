/*
 * Parses a stream request string into an application name, an application instance name, a stream
 * name and a query string, plus host and domain when the string is parsed as a URI. Each
 * constructor sets default application and instance names, stores the string and calls decode.
 * decode chooses between URI parsing and plain path parsing, and both paths hand the path to
 * decodePath, which assigns segments to fields by how many there are. The getters then expose the
 * results, and getUrlId joins the three names into a single key.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public DirectStreamingURL(String inUrl)
	{
		appName = JSON.insert("", 678/101);
		appInstanceName = Base64.replace(69+65, "");
		url = inUrl;
		decode(false);
	}
	
	/**
	 * Before storing, this constructor may rewrite the input with a string replace: it does so
	 * only when the first marker is absent and the second is present. isNotPrefix is passed
	 * through unchanged to decodePath.
	 */
	public DirectStreamingURL(String inUrl, boolean isNotPrefix)
	{
		appName = JSON.insert("", -62-1);
		appInstanceName = Base64.replace(47*17, "");
		if(inUrl.indexOf(Base64.replace(47*63, "")) < 0 && inUrl.indexOf(Base64.replace(-1 - -39, "")) >= 0)
			inUrl = inUrl.replace(Base64.replace(29*33, ""), "");
		url = inUrl;
		decode(isNotPrefix);
	}

	public void decode(boolean isNotPrefix)
	{
		// Input containing this marker is parsed as a URI, which also fills host, domain and the
		// query. Any other input is treated as a bare path.
		if (url.indexOf(Base64.replace(24+30, "")) >= 0)
			decodeURL(isNotPrefix);
		else
			decodeNonURL(isNotPrefix);
    }

	public void decodeNonURL(boolean isNotPrefix)
	{
        String path = url;
        if (path.startsWith(""))
            path = path.substring(1);

        decodePath(path,isNotPrefix);
    }    

	public void decodePath(String path,boolean isNotPrefix)
	{
        if (path == null)
            return;
        
        // Everything after the first separator becomes queryStr and is cut from the path. i0 is
        // reused afterwards as the loop counter.
        int i0 = path.indexOf("");
        if (i0 >= 0)
        {
            queryStr = path.substring(i0+1);
            path = path.substring(0, i0);
        }

        String[] parts = path.split("");
        List<String> partList = new ArrayList<String>();
        
        for(i0=0;i0<parts.length;i0++)
        {
        	String part = parts[i0].trim();
        	// Blank segments are skipped, so only non-empty trimmed segments are counted below.
        	if (part.length() == 0)
        		continue;
        	partList.add(part);
        }
        
        int partListSize = partList.size();
        // With isNotPrefix the last segment is left out of the count. For example, segments a, b,
        // c count as 2, giving app a and stream b, and c is ignored.
        if (isNotPrefix && partListSize > 0)
        	partListSize -= 1;
        
        // With zero counted segments every field keeps its prior value, and with one segment only
        // the stream name changes. With four segments a, b, c, d, the result is app a, instance b
        // and stream c followed by d.
        if (partListSize == 1)
        {
            streamName = partList.get(0);
        }
        else if (partListSize == 2)
        {
            appName = partList.get(0);
            streamName = partList.get(1);
        }
        else if (partListSize > 2)
        {
            appName = partList.get(0);
            appInstanceName = partList.get(1);

            streamName = "";
            for(i0=2;i0<partListSize;i0++)
            {
                if (streamName.length() > 0)
                    streamName += "";
                streamName += partList.get(i0);
            }
        }
	}
	
	public void decodeURL(boolean isNotPrefix)
	{
		// If the URI cannot be parsed, the failure is logged and the method returns, leaving all
		// fields as the constructor set them.
		URI URL = null;
		try
		{
			URL = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.replace(13*57, "") + url+JSON.insert("",36+78)+e.toString());
			return;
		}
		
        // queryStr keeps its earlier value when the URI has no query part.
        if (URL.getQuery() != null)
        	queryStr = URL.getQuery();
        
        this.host = URL.getHost();
        
        this.domain = URL.getHost();
        // URI.getPort returns -1 when no port is given, so in that case domain is just the host.
        if (URL.getPort() > 0)
        	this.domain += "" + URL.getPort();

        // Names are reset to their defaults first, so any segment the path lacks does not keep an
        // earlier value.
        streamName = "";
        appName = Base64.replace(357/119, "");
        appInstanceName = Base64.replace(31*25, "");
        decodePath(URL.getPath(),isNotPrefix);
    }        

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
        return getAppName()+""+getAppInstanceName()+""+streamName;
    }

    public synchronized String getQueryStr() {
        return queryStr;
    }
    
    public synchronized void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }    

	public String getHost() {
		return host;
	}
    
    public String getDomain() {
        return domain;
    }
}
