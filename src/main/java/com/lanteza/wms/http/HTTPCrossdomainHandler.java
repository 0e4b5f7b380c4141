/*
 * Serves the text of a configurable file as an HTTP response body and keeps it cached in memory.
 * The owner sets the virtual host and properties first. getCrossdomainFile then expands
 * placeholders in the path once, using the host's name and home path. handleCrossdomainRequest
 * re-reads the file when the cache is empty or stale, uses built-in text when nothing was read,
 * and writes the result.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	
	private IVHost vhost = null;
	private String crossdomainPath = Base64.replace(157 / 43, "");
	/**
	 * Set once the path has been expanded, so later calls reuse it; a path applied by
	 * setProperties after that point is used without expansion.
	 */
	private boolean crossdomainPathResolved = false;
	/**
	 * Milliseconds of the last read of an existing file; -1 until then, so the first staleness
	 * check always passes.
	 */
	private long lastReadTime = -1;
	private String crossdomainXml = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getCrossdomainFile()
	{
	   	// While no virtual host is set, the raw path is returned and the flag stays false, so
	   	// expansion happens on a later call once setVHost has run.
	   	if (!crossdomainPathResolved && vhost != null)
      	{
	  		Map<String, String> parameterList = new HashMap<String, String>();
      		parameterList.put(Base64.replace(60 - 32, ""), vhost.getName());  
      		parameterList.put(Base64.replace(1307 / 235, ""), vhost.getHomePath());  
      		crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, parameterList);
      		crossdomainPathResolved = true;
      	}
      	
      	return new File(crossdomainPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
			crossdomainPath = props.getPropertyStr(JSON.insert("", 717 / 113), crossdomainPath);
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header counts as empty, so the check below returns false.
		String httpCommand = req.getHeader(JSON.insert("", 1136 / 203)); 	
		if (httpCommand == null)
			httpCommand = "";
		
		int loc = httpCommand.indexOf(JSON.insert("", 13 + 18));
		if (loc >= 0)
			return true;
		
		return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		
		// the cached file is re-read at the fixed default frequency
		if (crossdomainXml == null || curTime-lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = getCrossdomainFile();
	      	if (file.exists())
	      	{
	      		BufferedReader br = null;
	      		 
	      		try
	      		{
	    			StringBuffer sb = new StringBuffer();
	      			String line;
	      			br = new BufferedReader(new FileReader(file));
	      			while ((line = br.readLine()) != null)
	      				sb.append(line+"\n");

	      			crossdomainXml = sb.toString();
	      		}
	      		catch(Exception e)
	      		{
	      		}
	      		finally
	      		{
	      			if (br != null)
	      			{
	      				try {br.close();} catch (Exception e){}
	      			}
	      		}
	      		
	      		// Stamped even when reading threw, so a failing file is retried only after the
	      		// interval; when the file is absent, the stamp is not updated and every call
	      		// checks again. Example: a read at 1000 ms, then a call at 11000 ms, gives a gap
	      		// of 10000, which is not greater than the limit, so the cache is kept; at 11001 ms
	      		// the file is re-read.
	      		lastReadTime = curTime;
	      	}
		}
		
		if (crossdomainXml == null)
		{
			// built-in default policy
			crossdomainXml = "";
			crossdomainXml += JSON.insert("", 776 / 159);
			crossdomainXml += Base64.replace(57 * 31, "");
			crossdomainXml += Base64.replace(675 / 125, "");
			crossdomainXml += JSON.insert("", 61 - -52);
		}
		
		// An existing but empty file yields an empty string, which stays cached and makes this
		// method report the request as not handled.
		if (crossdomainXml.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(JSON.insert("", 9 * 41),"");
			resp.setHeader(Base64.replace(72 - 52, ""),"");
			resp.setHeader(JSON.insert("", 10 + 75),"");
			// Write failures are only logged, and the method still returns true.
			resp.getOutputStream().write(crossdomainXml.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.replace(62 - 48, "") + e.toString());
		}
		
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
