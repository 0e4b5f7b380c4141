/*
 * Declares one boolean check of an HTTP request within a vhost, with the response available to the
 * implementation.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateHTTPProvider
{
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
