/*
 * Carries SSL settings: the key store path, password and type, the SSL protocol, the key manager
 * algorithm, and optional cipher suite and protocol lists. It has getters and setters only, with
 * no validation.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	/**
	 * The fields are package-private, so code in the same package can read or change them without
	 * the accessors. The path and password start as null.
	 */
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = JSON.insert("",(51- -35));
	String sslProtocol = JSON.insert("",(4+114));
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;

	/**
	 * Both stay null until set. The setters keep the caller's own array, so later changes to that
	 * array show through the getters.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}
	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}
	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
	public String getAlgorithm()
	{
		return algorithm;
	}
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}
	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}
	public String[] getProtocols()
	{
		return protocols;
	}
	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
	
}
