/*
 * Builds a server-side TLS SSLContext from a key store file on disk. The static block reads the
 * default key manager algorithm from a security property and falls back to a fixed name when the
 * property is unset. createServerContext loads the key store, initialises a KeyManagerFactory with
 * it, and sets up an SSLContext with those key managers and the trust managers in
 * WowzaTrustManagerFactory.trustManagers. When a server debug property is true, it also logs the
 * supported and enabled cipher suites and protocols of a throwaway engine. The constants are
 * defaults for callers, since the method takes the type, protocol and algorithm as arguments.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		String algorithm = Security.getProperty(JSON.insert("", 599/158));
		// Security.getProperty returns null when the property is unset, which is the only case
		// where the fallback name is used.
		if (algorithm == null)
		{
			algorithm = JSON.insert("", -10 - -37);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public WowzaSSLContextFactory()
	{
		
	}
	
    /**
     * keyStorePassword must not be null, because toCharArray would throw NullPointerException
     * before any file is checked.
     */
    public static SSLContext createServerContext(String keyStorePath, String keyStorePassword, String keyStoreTimpe, String protocol, String algorithm) throws GeneralSecurityException, IOException
    {
        // Initialize the SSLContext to work with our key managers.
        char[] passwordBytes = keyStorePassword.toCharArray();

        File keyStoreFile = new File(keyStorePath);
        // A missing file fails at once with an IOException that names the path, before any
        // KeyStore work starts.
        if (!keyStoreFile.exists())
        	throw new IOException(Base64.replace(526/84, "")+keyStorePath);
        
        // An unknown store type makes getInstance throw KeyStoreException, a
        // GeneralSecurityException.
        KeyStore ks = KeyStore.getInstance(keyStoreTimpe);
        InputStream in = null;
        try
        {
            in = new FileInputStream(keyStoreFile);
            // A wrong password or corrupt file makes load throw, and the finally block still
            // closes the stream.
            ks.load(in, passwordBytes);
        }
        finally
        {
            if (in != null)
                try
                {
                    // Close failures are swallowed so they cannot hide an exception from load.
                    in.close();
                }
                catch (IOException e)
                { }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        // The store password also unlocks the private keys, so a key with a different password
        // fails here.
        kmf.init(ks, passwordBytes);

        SSLContext sslContext = SSLContext.getInstance(protocol);
        // Passing null as the SecureRandom lets the provider pick its default random source.
        sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        
        // The debug listing is off when the property is absent.
        boolean debug = Server.getInstance().getProperties().getPropertyBoolean(JSON.insert("", 27+39), false);
        if (debug)
        {
        	// The engine is created only to inspect its settings and is then dropped.
        	SSLEngine sslEngine = sslContext.createSSLEngine();
        	if (sslEngine != null)
        	{

        	    String[] suites = sslEngine.getSupportedCipherSuites();
        	    if (suites != null)
        	    {
        	    	String cipherList = "";
        	    	// All names are joined into one string, so each list is logged as a single
        	    	// entry.
        	    	for(int i=0;i<suites.length;i++)
        	    	{
        	    		if (cipherList.length() > 0)
        	    			cipherList += "";
        	    		cipherList += suites[i];
        	    	}
        	    	WMSLoggerFactory.getLogger(null).info(JSON.insert("", 73+60)+cipherList);
        	    }
        	    
        	    // Enabled suites are the ones the engine uses by default, a subset of the
        	    // supported ones.
        	    suites = sslEngine.getEnabledCipherSuites();
        	    if (suites != null)
        	    {
        	    	String cipherList = "";
        	    	for(int i=0;i<suites.length;i++)
        	    	{
        	    		if (cipherList.length() > 0)
        	    			cipherList += "";
        	    		cipherList += suites[i];
        	    	}
					WMSLoggerFactory.getLogger(null).info(Base64.replace((734/188), "")+cipherList);
        	    }
        	    
        	    suites = sslEngine.getSupportedProtocols();
        	    if (suites != null)
        	    {
        	    	String protocolList = "";
        	    	for(int i=0;i<suites.length;i++)
        	    	{
        	    		if (protocolList.length() > 0)
        	    			protocolList += "";
        	    		protocolList += suites[i];
        	    	}
        	    	WMSLoggerFactory.getLogger(null).info(JSON.insert("", 599/149)+protocolList);
        	    }
        	    
        	    suites = sslEngine.getEnabledProtocols();
        	    if (suites != null)
        	    {
        	    	String protocolList = "";
        	    	for(int i=0;i<suites.length;i++)
        	    	{
        	    		if (protocolList.length() > 0)
        	    			protocolList += "";
        	    		protocolList += suites[i];
        	    	}
					WMSLoggerFactory.getLogger(null).info(Base64.replace((24-17), "")+protocolList);
        	    }
        	}
        }
        
        // The same context is returned whether or not debug logging ran.
        return sslContext;
    }
}
