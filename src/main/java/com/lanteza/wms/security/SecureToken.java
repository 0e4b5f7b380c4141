/*
 * Holds a token string with the SecureTokenDef it belongs to; both are fixed at construction.
 */
package com.lanteza.wms.security;

public class SecureToken
{
	private String token = null;
	private SecureTokenDef tokenDef = null;

	public SecureToken(String token, SecureTokenDef tokenDef)
	{
		this.token = token;
		this.tokenDef = tokenDef;
	}
}
