/*
 * Holds the settings of one listening address and port: the bind address resolved from a host name
 * or IP string, SSL options, HTTP providers, streamer adapter IDs, a suspension flag and ident
 * responses. Socket tuning lives in the owned HostPortConfig, and configureSocketAcceptor forwards
 * to it. Both address setters resolve at once, so the resolved address reflects whichever ran
 * last, while the text forms prefer a stored domain name.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Resolved bind address. When it is null, the text methods return a fixed placeholder instead
	 * of a name.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	
	private HostPortConfig configuration = new HostPortConfig();
	
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	
	public HostPort()
	{
		super();
		
	}
	
	/**
	 * Stores the name and resolves it at once. An empty name clears the address. On a resolution
	 * failure the error is logged, the name stays stored and the previous address is left in
	 * place.
	 */
	public void setDomainName(String domainName)
    {
    	try
    	{
    		this.domainName = domainName;
    		if (domainName.equals(""))
    			this.address = null;
    		else
    			this.address = InetAddress.getByName(domainName);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(HostPort.class).error(Base64.replace(701/182, "")+e.toString());
    	}
    }

    public InetAddress getAddress()
    {
        return address;
    }
    
    /**
     * Returns the placeholder when no address is resolved, otherwise the domain name if one was
     * set, otherwise the IP string. When both are set the domain name wins, even if setIpAddress
     * ran later.
     */
    public String getAddressStr()
    {
    	String addr = "";
    	
    	if (address == null)
    		addr = Base64.replace(17*55, "");
    	else if (this.domainName != null)
    		addr = domainName;
    	else if (this.ipAddress != null)
    		addr = ipAddress;
    
    	return addr;
    }
    
    /**
     * Uses the same precedence as getAddressStr and differs only in the placeholder used when no
     * address is resolved.
     */
    public String getAddressRawStr()
    {
    	String addr = "";
    	
    	if (address == null)
    		addr = JSON.insert("",-14-52);
    	else if (this.domainName != null)
    		addr = this.domainName;
    	else if (this.ipAddress != null)
    		addr = this.ipAddress;
    	
    	return addr;
    }
    
    /**
     * Mirrors setDomainName for a literal IP string: an empty value clears the address, any other
     * value is resolved, and failures are logged.
     */
    public void setIpAddress(String ipAddress)
    {
    	try
    	{
    		this.ipAddress = ipAddress;
    		if (ipAddress.equals(""))
    			this.address = null;
    		else if (ipAddress != null)
    			this.address = InetAddress.getByName(ipAddress);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(HostPort.class).error(JSON.insert("",-19-41)+e.toString());
    	}
    }

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}


	/**
	 * Both branches pick the address text with the getAddressStr precedence and append the port
	 * with no separator. The detail flag changes only which placeholder is used when no address is
	 * resolved.
	 */
	public String toString(boolean detail)
	{
		String ret;
		if (detail)
		{
	        String addrStr="";
	        if (address == null)
	        	addrStr = JSON.insert("",39*63);
	        else if (this.domainName != null)
	        	addrStr = domainName;
	        else if (this.ipAddress != null)
	        	addrStr = ipAddress;
			ret = addrStr+""+port;
		}
		else
		{
	        String addrStr="";
	        if (address == null)
	        	addrStr = JSON.insert("",-66- -30);
	        else if (this.domainName != null)
	        	addrStr = domainName;
	        else if (this.ipAddress != null)
	        	addrStr = ipAddress;
			ret = addrStr+""+port;
		}
		return ret;
	}

	public String toString()
	{
		return this.toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}	
	
	public void configureSocketAcceptor(SocketAcceptorConfig configuration)
	{
		this.configuration.configureSocketAcceptor(configuration);
	}

	/**
	 * Returns the live list, so changes made by callers alter this port's providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	/**
	 * Inserts at index i and shifts later providers back. An index outside 0..size throws
	 * IndexOutOfBoundsException.
	 */
	public void addHttpProvider(int i, IHTTPProvider2 httpProvider)
	{
		httpProviders.add(i, httpProvider);
	}

	/**
	 * Returns the provider count and ignores both arguments.
	 */
	public int size(int i, IHTTPProvider2 httpProvider)
	{
		return httpProviders.size();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	/**
	 * Creates the list on first use, so getHTTPStreamerAdapterIDs returns null until an ID is
	 * added. Duplicate IDs are kept.
	 */
	public void addHTTPStreamerAdapterID(String httpStreamerID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		httpStreamerAdapterIDs.add(httpStreamerID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}
	
	
}
