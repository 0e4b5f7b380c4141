/*
 * getInstance keeps one manager per vhost name in a static map and creates it on first use, so
 * vhost objects that report the same name share one manager. Each manager holds plain token and
 * definition maps keyed by string, and callers change them through the map references that are
 * returned. newGUID gives a random UUID string on every call.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SecureTokenManager
{
	private static Map<String, SecureTokenManager> managers = new HashMap<String, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	/**
	 * The lock is on the class, so concurrent first calls for one name create only one manager.
	 * The maps inside a manager are not locked.
	 */
	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = managers.get(vhost.getName());
		if (manager == null)
		{
			manager = new SecureTokenManager();
			managers.put(vhost.getName(), manager);
		}
		return manager;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}
}
