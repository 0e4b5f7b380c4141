/*
 * Carries a shared secret string that is set at construction and can only be read afterwards.
 */
package com.lanteza.wms.security;

public class SecureTokenDef
{
	private String sharedSecret = null;

	public SecureTokenDef(String sharedSecret)
	{
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
