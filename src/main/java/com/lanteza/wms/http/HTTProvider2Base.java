/*
 * Base for HTTP providers: canHandle matches a request path against pipe-separated filters,
 * getPath returns the path or its part after a matched wildcard prefix, and doHTTPAuthentication
 * gates requests by a named method. The lifecycle hooks do nothing by default.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	protected String requestFilters = null;
	/**
	 * "none" turns authentication off, which is the default.
	 */
	protected String authenticationMethod = "none";

	public void init()
	{
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean canHandle(String path)
	{
		return matchFilter(stripPath(path)) != null;
	}

	/**
	 * Removes every leading slash, so "//a/b" becomes "a/b"; null becomes an empty string.
	 */
	private static String stripPath(String path)
	{
		if (path == null)
			return "";
		while (path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	private String matchFilter(String path)
	{
		int pos = path.indexOf('?');
		if (pos >= 0)
			path = path.substring(0, pos);
		if (requestFilters == null)
			return null;
		for (String filter : requestFilters.split("\\|"))
		{
			filter = filter.trim();
			if (filter.endsWith("*") ? path.startsWith(filter.substring(0, filter.length() - 1)) : path.equals(filter))
				return filter;
		}
		return null;
	}

	protected String getPath(IHTTPRequest req, boolean suffixOnly)
	{
		String path = stripPath(req.getPath());
		if (!suffixOnly)
			return path;
		String filter = matchFilter(path);
		// Only wildcard filters leave a suffix; an exact match or no match gives an empty string.
		if (filter == null || !filter.endsWith("*"))
			return "";
		return path.substring(filter.length() - 1);
	}

	protected boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Null or "none", in any case, lets every request through.
		if (authenticationMethod == null || authenticationMethod.equalsIgnoreCase("none"))
			return true;
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authenticate instanceof IAuthenticateHTTPProvider)
			return ((IAuthenticateHTTPProvider) authenticate).authenticateHTTPProvider(vhost, req, resp);
		// A method that yields no HTTP-provider authenticator, including a null result, denies the
		// request with 401.
		resp.setResponseCode(401);
		return false;
	}
}
