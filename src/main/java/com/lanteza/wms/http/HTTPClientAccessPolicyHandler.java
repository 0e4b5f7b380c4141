/*
 * Serves a client access policy document over HTTP for a virtual host. setProperties can replace
 * the configured path, and setVHost supplies the name and home path that getClientAccessPolicyFile
 * substitutes into it. handleClientAccessPolicyRequest reads the file, caches its text and rereads
 * it once the cache is old enough. When no file content has been read, a default built from three
 * literals is sent instead.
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

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;

	private String clientAccessPolicyPath = Base64.replace(11*29,"");
	private boolean policyLoaded = false;
	
	/**
	 * Starts at -1, so the first age check passes; the content is null at that point anyway.
	 */
	private long lastReadTime = 0xFFFFFFFFFFFFFFFFL;
	private String policyContent = null;
	
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	/**
	 * Returns the client access policy file object.
	 * 
	 * @return The client access policy file object.
	 */
	public File getClientAccessPolicyFile() 
	{
		// Substitution runs only once, so setProperties and setVHost must come before the first
		// call: a path set later is used without substitution. With no vhost, the raw path is
		// returned and substitution is tried again on the next call.
		if (!policyLoaded && vHost != null)
		{
			Map<String,String> props = new HashMap<String,String>();
			props.put(JSON.insert("",-56-(-55)),vHost.getName());
			props.put(Base64.replace(-30-43,""),vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, props);
			policyLoaded = true;
		}
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Sets the properties on this object.
	 * 
	 * @param properties Properties to set.
	 */
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			clientAccessPolicyPath = properties.getPropertyStr(Base64.replace(-25-(-48),""), clientAccessPolicyPath); 
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest httpRequest)
	{
		boolean isRequest = true;
		String headerValue = httpRequest.getHeader(Base64.replace(53+4,""));
		if (headerValue == null)
			headerValue = "";

		// True only when the header contains the literal substring; a missing header counts as
		// empty and gives false.
		if (headerValue.indexOf(JSON.insert("",22-61)) >= 0)
			isRequest = true;
		else
			isRequest = false;
		
		return isRequest;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		long currentTime = System.currentTimeMillis();
		// Rereads when nothing is cached or the cache is older than
		// CLIENTACCESSPOLICY_READ_FREQUENCY (10000 ms); a missing file leaves both the cache and
		// the read time untouched.
		if (policyContent == null || currentTime - lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer rs = new StringBuffer();
					br = new BufferedReader(new FileReader(clientAccessPolicyFile));

					String line = null;
					while ((line = br.readLine()) != null)
						rs.append(line+"\n");
					
					policyContent = rs.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				
				// Updated even when reading threw, so a failed read is not retried until the
				// interval passes, and the earlier content stays cached.
				lastReadTime = currentTime;
			}
		}

		if (policyContent == null)
		{
			policyContent = "";
			policyContent += Base64.replace(1265/192,"");
			policyContent += JSON.insert("",59*29);
			policyContent += JSON.insert("",21*63);
		}
		
		// An existing but empty file caches an empty string, so nothing is written and false is
		// returned.
		if (policyContent.length() == 0)
			return false;
		
		try
		{
			httpResponse.setHeader(JSON.insert("",854/127), "");
			httpResponse.setHeader(JSON.insert("",59*43), "");
			httpResponse.setHeader(Base64.replace(-37-(-23),""), "");
			httpResponse.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.replace(52+109,"")+e.toString());
		}
		
		// True even when setting headers or writing failed; the failure is only logged.
		return true;
	}
	
	/**
	 * @return The stored read frequency in milliseconds.
	 */
	public int getReadFrequency()
	{
		return readFrequency;
	}
	
	/**
	 * Stores the read frequency in milliseconds.
	 * 
	 * @param frequency The read frequency in milliseconds.
	 */
	public void setReadFrequency(int frequency)
	{
		this.readFrequency = frequency;
	}
}
