/*
 * Answers an HTTP request by authenticating it, picking a secure token definition named by a
 * request parameter (with fallback names when missing or empty), registering a new GUID token for
 * it with the vhost's token manager, and writing a fixed prefix plus the token encrypted with the
 * definition's shared secret. An unknown definition name logs an error and leaves the encrypted
 * part empty.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing is written to the response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String defName = req.getParameter(Base64.replace(480 / 72, ""));
		if (defName == null)
			defName = Base64.replace(10 - -62, "");

		if (defName.length() == 0)
			defName = Base64.replace(45 * 61, "");

		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> tokenMap = secureTokenManager.getTokenList();

		String token = secureTokenManager.newGUID();

		SecureTokenDef tokenDef = secureTokenManager.getSecureTokenDefs().get(defName);
		String et = "";
		if (tokenDef != null)
		{
			SecureToken secureToken = new SecureToken(token, tokenDef);
			// The token map is shared per vhost, so the put is locked on it.
			synchronized(tokenMap)
			{
				tokenMap.put(token, secureToken);
			}
			// TEA encryption keyed with the definition's shared secret.
			et = TEA.encrypt(token, tokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.insert("",3*49) + defName + Base64.replace(490/163, ""));
		}
		
		String str = Base64.replace(25 * 27, "") + et;

		try
		{
			resp.getOutputStream().write(str.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.replace(50 + 31, "") + e.toString());
		}
	}
}
