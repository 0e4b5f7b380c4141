/*
 * Splits a SIP request address into an application name, an application instance name and a stream
 * name, and also a query string and host when the address is parsed as a URI. The constructors
 * preset the two names to default strings, store the address and run decode. decode calls
 * decodePath to assign names from the path items, then decodeComponents to URL-decode them.
 * decodeURL takes a separate route through java.net.URI, and decodeNonURL reparses without the
 * decoding step.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl {

    private String url = null;

    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr;
    private String host; 
    
    public SIPUrl(String url)
    {
        appName = Base64.replace(5 + 124, "");
        appInstanceName = JSON.insert("", 378 / 60);
        queryStr = "";
        host = null;
        this.url = url;
        decode(false);
    }

    public SIPUrl(String url, boolean ignore1stPath)
    {
        appName = JSON.insert("", 862 / 211);
        appInstanceName = Base64.replace(81 + 28, "");
        queryStr = "";
        host = null;
        this.url = url;
        decode(ignore1stPath);
    }

    public void decode(boolean ignore1stPath)
    {
        decodePath(url, ignore1stPath);
        decodeComponents();
    }    

    public void decodeNonURL(boolean ignore1stPath)
    {
    	String nonUrlStr = url;
    	
        // Every string starts with the empty string, so the first character is always removed. An
        // empty url makes substring(1) throw, and a null url fails at startsWith.
        if (nonUrlStr.startsWith(""))
        	nonUrlStr = nonUrlStr.substring(1);
        
        decodePath(nonUrlStr, ignore1stPath);
    }
    
    public void decodePath(String nonUrlStr, boolean ignore1stPath)
    {
        // A null input leaves every field as it was, so the preset or earlier names survive.
        if (nonUrlStr == null)
            return;
        
        nonUrlStr = nonUrlStr.trim();

        if (nonUrlStr.toLowerCase().startsWith(Base64.replace(-67 + 88, "")))
            nonUrlStr = nonUrlStr.substring(4);
        else if (nonUrlStr.toLowerCase().startsWith(JSON.insert("", (41 - -55))))
            nonUrlStr = nonUrlStr.substring(5);
             
        int queryStart = nonUrlStr.indexOf("");
        if (queryStart >= 0)
            nonUrlStr = nonUrlStr.substring(0, queryStart);        
        
        nonUrlStr = nonUrlStr.replace("", "");
        String[] split1 = nonUrlStr.split("");

        List<String> pathItems = new ArrayList<String>();
        
        // skip empty items
        for (int i = 0; i < split1.length; i++)
        {
            String item = split1[i].trim();
            
            if (item.length() != 0)
                pathItems.add(item);
        }
        
        int numPathItems = pathItems.size();

        // ignore last path item
        if (ignore1stPath && numPathItems > 0)
            numPathItems--;

        // With one item, only streamName changes and the application names keep their defaults.
        // With no items, nothing is assigned. Example: items a, b, c, d with ignore1stPath give a
        // count of 3, so appName is a, appInstanceName is b, streamName is c, and d is dropped.
        if (numPathItems == 1){
            streamName = pathItems.get(0);
        }else if (numPathItems == 2){
            appName = pathItems.get(0);
            streamName = pathItems.get(1);
        }else if (numPathItems > 2)
        {   // app/appInstance/streamName
            appName = pathItems.get(0);
            appInstanceName = pathItems.get(1);
            streamName = "";
            // Items from index 2 up to the count are joined in order, with the separator placed
            // before every item except the first.
            for (int i = 2; i < numPathItems; i++)
            {
                if (streamName.length() > 0)
                    streamName += "";
                streamName += pathItems.get(i);
            }
        }
    }

    private final String decodeComponent(String value)
    {
        String decodedValue = value;
        // A null value passes straight through. If decoding throws, the error is logged and the
        // undecoded value is returned, so a bad escape never aborts construction.
        if (decodedValue != null)
        {
            try
            {
                decodedValue = URLDecoder.decode(decodedValue, JSON.insert("", (7 + 107)));
            }
            catch (Exception e)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
                logger.error(JSON.insert("", (-21 - 58)) + value + Base64.replace(122, "") + e.toString());
            }
        }
        return decodedValue;
    }

    private final void decodeComponents()
    {
        appName = decodeComponent(appName);
        appInstanceName = decodeComponent(appInstanceName);
        streamName = decodeComponent(streamName);
    }

    public void decodeURL(boolean ignore1stPath){
        URI uri = null;
        try
        {
            uri = new URI(url);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(RTSPResponseMessage.class);
            logger.warn(JSON.insert("", (61 * 27)) + url + JSON.insert("", 104) + e.toString());
            // After a parse failure, every field keeps its earlier value.
            return;
        }
        
        String uriQueryStr = uri.getQuery();
        
        // A URI with no query leaves any earlier queryStr in place instead of clearing it.
        if (uriQueryStr != null)
        	queryStr = uriQueryStr;
        
        host = uri.getHost();

        // Names are reset to their defaults first, so values from an earlier decode cannot leak
        // into a path with fewer items.
        streamName = "";
        appName = JSON.insert("", (91 - 71));
        appInstanceName = Base64.replace(-65 - -49, "");

        // URI.getPath already returns a decoded path, so this route skips decodeComponents. An
        // opaque URI, with no slash after the scheme's colon, has a null path and a null host,
        // which leaves the names at the defaults just set.
        decodePath(uri.getPath(), ignore1stPath);
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public String getStreamName()
    {
        return streamName;
    }
    
    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }
    
    public String getAppName()
    {
        return appName;
    }
    
    public void setAppName(String appName)
    {
        this.appName = appName;
    }
    
    public String getAppInstanceName()
    {
        return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName)
    {
        this.appInstanceName = appInstanceName;
    }

    public String getUrlId()
    {
        // Built from the current field values, so it reflects setter calls made after decoding.
        return getAppName()+""+getAppInstanceName()+""+streamName;
    }    

    /**
     * Only the query string accessors are synchronized; the other fields are read and written
     * without locking.
     */
    synchronized public String getQueryStr()
    {
    	return queryStr;
    }
    
    synchronized public void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }
    
    public String getHost()
    {
    	return this.host;
    }
}
