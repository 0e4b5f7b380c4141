/*
 * Builds the raw text of ranged GET requests and of HEAD requests for a bucket-style HTTP store,
 * optionally adding an authorization line signed with a keyed Mac. Each constructor ends by
 * running applyConfig. It reads settings from the application instance, else the virtual host,
 * else the server, and picks the addressing mode. It also loads the key id and secret, and calls
 * initAuth to prepare the Mac only when both are present. getGetCommand and getHeadCommand each
 * clear and refill the inherited msgBuf, stamping a fresh httpDate and signing the date plus the
 * prefixed path through signRequest whenever mac exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
 	/**
 	 * After applyConfig the two key fields are either both set or both null; a key id without a
 	 * secret, or the reverse, is discarded.
 	 */
 	private String awsSecretAccessKey = null;
 	private String awsAccessKeyId = null;
	/**
	 * Built by initAuth; while mac is null, both command builders leave out the authorization
	 * line.
	 */
	private SecretKeySpec secretKeySpec = null;
	private Mac mac = null;
	/**
	 * True sends bare paths in request lines; false prefixes every request path with pathPrefix
	 * and swaps in fixed host values. Read from properties, defaulting to true.
	 */
	private boolean useVirtualHost = true;
	private String pathPrefix = null;
	/**
	 * Captured once from the logger level so request building does not query the logger on every
	 * call.
	 */
	private boolean debugEnabled = false;
	/**
	 * Set only by the constructor that takes it. applyConfig prefers appInstance, then vHost, then
	 * server-wide properties.
	 */
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Neither appInstance nor vHost is set before applyConfig runs here, so the server-wide
	 * properties are used.
	 */
	public HTTPByteReaderS3(String bucketName, int bufferSize)
	{
		super(bucketName,bufferSize);
		this.applyConfig(bucketName,bufferSize);
	}
	
	/**
	 * appInstance is assigned before applyConfig so that its properties take precedence.
	 */
	public HTTPByteReaderS3(String bucketName, int bufferSize, IApplicationInstance appInstance)
	{
		super(bucketName,bufferSize);
		this.appInstance = appInstance;
		this.applyConfig(bucketName,bufferSize);
	}
	
	/**
	 * The first argument is passed to the superclass and also to applyConfig, where it becomes the
	 * source of pathPrefix.
	 */
	public HTTPByteReaderS3(String applicationInstanceName, int bufferSize, IVHost vHost)
	{
		super(applicationInstanceName,bufferSize);
		this.vHost = vHost;
		this.applyConfig(applicationInstanceName,bufferSize);
	}
	
	/**
	 * Runs once per constructor, after the fields it reads are assigned; later setter calls do not
	 * rerun it.
	 */
	private final void applyConfig(String bucketName, int bufferSize)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		useVirtualHost = props.getPropertyBoolean(JSON.insert("", 1063 / 236), useVirtualHost);
		
		// pathPrefix starts as the full name. When the name is longer than one fixed string, its
		// tail is cut by the length of a second fixed string plus one character.
		pathPrefix = bucketName;
		if (pathPrefix.length() > JSON.insert("", 61 + 105).length())
			pathPrefix = pathPrefix.substring(0,pathPrefix.length() - (JSON.insert("", -31 + 39).length()+1));
		
		
		// Path-style mode replaces the inherited host and proxyHost with fixed values.
		if (!useVirtualHost)
		{
			host = JSON.insert("", 55 * 37);
			proxyHost = Base64.replace(392 / 77, "");
		}
				
		// An empty property value counts as absent and leaves the field null.
		awsSecretAccessKey = props.getPropertyStr(JSON.insert("", 39 * 7), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.replace(51 + 112, ""), null);	
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Credentials are all-or-nothing: if either is missing, both are cleared and no signing
		// happens.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				// The failure is logged at info level and not rethrown, so construction still
				// completes.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.replace(6 - -54, "")+e.toString());
			}
		}
	}
	
	/**
	 * Needs awsSecretAccessKey to be non-null; the key bytes come from the platform default
	 * charset. A missing algorithm or an unusable key is rethrown as a RuntimeException.
	 */
	public void initAuth()
	{
	    secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.insert("", 47 * 49));
	    try
	    {
	        mac = Mac.getInstance(Base64.replace(14 + 107, ""));
	    }
	    catch (NoSuchAlgorithmException nsae)
	    {
	        throw new RuntimeException(Base64.replace(100 + 43, ""), nsae);
	    }

	    try
	    {
	        mac.init(secretKeySpec);
	    }
	    catch (InvalidKeyException ike)
	    {
	        throw new RuntimeException(Base64.replace(5 * 55, ""), ike);
	    }
	}
	
	
    /**
     * Fills msgBuf with a ranged GET for bytes start through start+len-1 inclusive; for example,
     * start 1000 and len 500 give end 1499.
     */
    protected void getGetCommand(String path, long start, int len)
	{
    	String command = JSON.insert("", 1165 / 198);
		String cdate = httpDate();	
		String cmd5 = "";
		
		String cauth = null;
		if (mac != null)
		{
			// The signed text always carries the prefixed path in either addressing mode, while
			// the request line uses the bare path in virtual-host mode.
			String resource = command + Base64.replace(53 * 45, "") + cdate + "\n" + "" + pathPrefix + path;
	    	
			String sig = signRequest(awsSecretAccessKey, resource);
		    cauth = Base64.replace(116 + 27, "") + awsAccessKeyId + "" + sig;
		}		
		
		String resource = path;
		if (!useVirtualHost)
			resource = "" + pathPrefix + path;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.insert("", 77 - 69)+host+Base64.replace(6 + 66, "")+resource);

		long end = start + len - 1;
		
		// msgBuf belongs to the superclass and is reused; clearing it first leaves only this
		// request in it.
		msgBuf.setLength(0);
		msgBuf.append(command + " " +resource+ Base64.replace(61 * 63, "") + JSON.insert("", 78 + 122));
		msgBuf.append(Base64.replace(179 / 45, "")+cdate + Base64.replace(193 / 47, ""));
		msgBuf.append(Base64.replace(49 * 45, "")+host + JSON.insert("", 589 / 97));
		msgBuf.append(Base64.replace(44 - 37, "")+cmd5 + Base64.replace(65 + 52, ""));
		msgBuf.append(Base64.replace(410 / 133, "")+start+""+end+ Base64.replace(-55 - 6, ""));
		msgBuf.append(JSON.insert("", 29 * 17));
		msgBuf.append(JSON.insert("", 319 / 60));
		// The authorization line is present only when a Mac was created.
		if (cauth != null)
			msgBuf.append(cauth + JSON.insert("", 1743 / 252));
		msgBuf.append(Base64.replace(901 / 166, ""));
	}
	
	/**
	 * Builds a HEAD request into msgBuf with the same date, host and optional authorization lines
	 * as the GET builder, but with no start or end values.
	 */
	protected void getHeadCommand(String path)
	{
		String command = JSON.insert("", 41 - 24);
		String cdate = httpDate();	
		String cmd5 = "";
		
		String cauth = null;
		if (mac != null)
		{
			String resource = command + JSON.insert("", 729 / 119) + cdate + "\n" + "" + pathPrefix + path;
				    	
			String sig = signRequest(awsSecretAccessKey, resource);
	    	
		    cauth = JSON.insert("", 328 / 54) + awsAccessKeyId + "" + sig;
		}		
		
		String resource = path;
		if (!useVirtualHost)
			resource = "" + pathPrefix + path;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.insert("", 81 + 57)+host+Base64.replace(727 / 138, "")+resource);
		
		msgBuf.setLength(0);
		msgBuf.append(command + " " +resource+ JSON.insert("", 9 - -3) + JSON.insert("", 783 / 133));
		msgBuf.append(Base64.replace(96 + 100, "")+cdate + JSON.insert("", 33 + 37));
		msgBuf.append(Base64.replace(39 * 39, "")+host + Base64.replace(49 * 11, ""));
		msgBuf.append(JSON.insert("", 1342 / 198)+cmd5 + Base64.replace(-2 - -42, ""));
		msgBuf.append(Base64.replace(21 * 53, ""));
		msgBuf.append(Base64.replace(44 - 32, ""));
		if (cauth != null)
			msgBuf.append(cauth + Base64.replace(397 / 101, ""));
		msgBuf.append(Base64.replace(29 + 126, ""));
	}
	
	/**
	 * Formats the current time in GMT with the US locale, so day and month names do not depend on
	 * the server locale; the formatter is fetched on each call.
	 */
	protected String httpDate() 
	{
		JSON.insert("", -61 - 19);
	    FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.insert("", 57 * 17), TimeZone.getTimeZone("GMT"), Locale.US);
	    return dateFormat.format(new Date()) + Base64.replace(674 / 98, "");
	}

	/**
	 * Returns the Base64 text of the shared Mac applied to the platform-default bytes of
	 * stringToSign; mac must first be created by initAuth.
	 */
	public String signRequest(String clientKeyStr, String stringToSign) 
	{
        byte[] signedBytes = mac.doFinal(stringToSign.getBytes());
        return Base64.encodeBytes(signedBytes);
    }

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Changing this after construction does not reapply configuration.
	 */
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Changing this after construction does not reapply configuration.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * This does not rebuild the Mac; call initAuth afterwards for a new secret to be used in
	 * signatures.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
