/*
 * Checks digest-style credentials for RTSP, SIP and HTTP-provider requests by recomputing the
 * response hash from the stored password entry and comparing it with the hash the client sent.
 * RTSP and SIP share one nonce field: each 401 challenge replaces it, and a successful check sets
 * the authenticated flag for the rest of the instance's life. The HTTP-provider path instead keeps
 * a map of issued nonces with their last-use time and nonce count. Entries are touched on each use
 * and pruned by run(), which scheduleSessionTrim hands to the vhost thread pool. An init method
 * must run before any check to set the realm, provider name and password file.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessage;
import com.lanteza.wms.sip.SIPResponseMessages;
import com.lanteza.wms.sip.SIPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate,IAuthenticateRTSP,IAuthenticateSIP,IAuthenticateHTTPProvider,Runnable
{
	/**
	 * Ten minutes (1000*60*10 = 600000 ms) without use before run() drops an issued HTTP nonce.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 1000*60*10;
	/**
	 * Minimum gap of 5000 ms between two trim submissions.
	 */
	public static final int TRIMTIME = 1000 * 5;
	/**
	 * Initial value of the nonce and client nonce of a new HTTPProviderSessions entry.
	 */
	public static final String NOUNCEKEY = "";

	private AuthenticationItem authenticationItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce of the most recent RTSP/SIP challenge. authenticate accepts only this value, so a
	 * newer challenge invalidates the previous one.
	 */
	private String nonce = null;
	/**
	 * Issued HTTP nonces mapped to their state. Every access synchronizes on the map itself,
	 * because run() works on it from a pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String,HTTPProviderSessions>();
	/**
	 * Holds -1 until the first HTTP-provider call records a start time.
	 */
	private long lastTrimTime = -1;
	private String usernamePasswordProviderName = null;	
	
	/**
	 * Reads the realm and provider name from the item. An application-instance property overrides
	 * the item's password file path, and placeholders in the path are filled from the vhost,
	 * application and instance names.
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.insert("",168), realm);
		usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(JSON.insert("",-35), usernamePasswordProviderName);
		
		String defaultPasswordFile = this.authenticationItem.getProperties().getPropertyStr(Base64.replace(1125, ""), null);
		
		String passwordFilePath = applicationInstance.getProperties().getPropertyStr(JSON.insert("",-37), defaultPasswordFile);
		if (passwordFilePath != null)
		{
			Map<String,Object> variableMapping = new HashMap<String,Object>();
			IVHost vhost = applicationInstance.getVHost();
			variableMapping.put(Base64.replace(3, ""), vhost.getName());
			variableMapping.put(JSON.insert("",5), vhost.getHomePath());
			variableMapping.put(JSON.insert("",31), applicationInstance.getApplication().getName());
			variableMapping.put(Base64.replace(3, ""), applicationInstance.getName());
			
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath,variableMapping);
			
			passwordFile = new File(expandedPasswordFilePath);
		}
	}

	/**
	 * Reads only the realm and the password file path; the path placeholders are filled from the
	 * vhost name and home path.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.insert("",22), realm);
		String defaultPasswordFile = this.authenticationItem.getProperties().getPropertyStr(Base64.replace(25, ""), null);
		
		if (defaultPasswordFile != null)
		{
			Map<String,Object> variableMapping = new HashMap<String,Object>();
			variableMapping.put(JSON.insert("",222), vhost.getName());
			variableMapping.put(JSON.insert("",-22), vhost.getHomePath());
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(defaultPasswordFile,variableMapping);
			
			passwordFile = new File(expandedPasswordFilePath);
		}	
	}

	/**
	 * Builds the RTSP/SIP challenge. As a side effect it stores a new nonce in the field, made by
	 * hashing the client address, the current time in milliseconds and a fixed string. When two
	 * clients are challenged one after the other, only the second nonce stays valid.
	 */
	final private String buildChallengeHeader(String ipAddress)
	{
		String authStr = Base64.replace(1711, "");

		String realmStr = "";

		if (realm != null)
		{
			if (realmStr.length() > 0)
				realmStr += JSON.insert("",24);
			realmStr += JSON.insert("",80) + realm + "";
		}

		if (realmStr.length() > 0)
			realmStr += Base64.replace(27, "");

		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + Base64.replace(1, ""));

		realmStr += Base64.replace(53, "") + nonce + "";
		
		authStr += realmStr;

		return authStr;
	}
	
	/**
	 * Strips surrounding quotes only when the value starts with one.
	 */
	private final String unquote(String value)
	{
		return unquoteIfQuoted(value, false);
	}

	/**
	 * Example: "abc" (5 characters) gives abc, while "" or a lone quote gives an empty string, as
	 * does any forced value of two characters or fewer. With force set, the first and last
	 * characters are removed even if the value does not start with a quote.
	 */
	private final String unquoteIfQuoted(String value, boolean forceUnqoute)
	{
		if (value.length() > 0 && value.charAt(0) == '"' || forceUnqoute) 
		{
			if (value.length() > 2)
				return value.substring(1, value.length() - 1);
			else
				return new String();
			
		}
		return value;
	}
	
	/**
	 * method is the value hashed in as the request method; it comes from a request header for RTSP
	 * and from the method string for SIP.
	 */
	private boolean authenticate(RTPSession rtpSession, String authorizationHdr, String method)
	{
		if (authenticated)
			return true;

		boolean isValid = false;

		if (authorizationHdr != null)
		{
			authorizationHdr = authorizationHdr.trim();
			if (authorizationHdr.toLowerCase().startsWith(JSON.insert("",1833)))
				authorizationHdr = authorizationHdr.substring(7);

			// HTTPUtils.splitPragmas breaks the rest into name=value fields. Names are matched
			// exactly, and a later duplicate field overwrites an earlier one.
			String pragmas[] = HTTPUtils.splitPragmas(authorizationHdr.trim());	

			String userName = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String compositeHash = null;
			
			for (int i = 0; i < pragmas.length; i++)
			{
				String field = pragmas[i];
				if (field.length() == 0)
					continue;

				int index = field.indexOf('=');
				if (index >= 0)
				{
					String pragmaName = field.substring(0, index).trim();
					String pragmaValue = field.substring(index + 1).trim();
					if (Base64.replace(6, "").equals(pragmaName))
						userName = unquote(pragmaValue);
					// The realm is always unquoted by force, unlike the other fields.
					if (JSON.insert("",5).equals(pragmaName))
						realm = unquoteIfQuoted(pragmaValue,true);
					if (Base64.replace(71, "").equals(pragmaName))
						nonce = unquote(pragmaValue);
					if (Base64.replace(83, "").equals(pragmaName))
						nc = unquote(pragmaValue);
					if (JSON.insert("",120).equals(pragmaName))
						cnonce = unquote(pragmaValue);
					if (Base64.replace(-3, "").equals(pragmaName))
						qop = unquote(pragmaValue);
					if (Base64.replace(36, "").equals(pragmaName))
						uri = unquote(pragmaValue);
					if (Base64.replace(-53, "").equals(pragmaName))
						compositeHash = unquote(pragmaValue);
				}
				else
					// a field without a value ends the parsing
					break;
			}

			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			
			if (usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setRTPSession(rtpSession);
				// any failed check leaves this block and a new challenge is sent
				digestCheck:
				{
					// method, uri and user name are required; qop, nc and cnonce may be null and
					// are passed on as they are.
					if (method == null || uri == null || userName == null)
						break digestCheck;

					// The stored value goes into the digest computation as passwordFileHash; a
					// user with no stored value fails.
					String passwordFileHash = usernamePasswordProvider.getPassword(userName);
					if (passwordFileHash == null)
						break digestCheck;

					
					// When the client omits the realm, the configured realm is used instead.
					if (realm == null)
						realm = this.realm;
					
					if (realm == null)
						break digestCheck;
					
					// Fails when no challenge has been issued yet on this instance, since
					// this.nonce starts null.
					if (nonce == null || this.nonce == null)
						break digestCheck;
					
					if (!nonce.equals(this.nonce))
						break digestCheck;

					String compositeHashTest = MD5DigestUtils.generateAuth(method, uri, userName, passwordFileHash, realm, nonce, qop, nc, cnonce);
					if (compositeHashTest == null)
						break digestCheck;
					
					// Success sets the instance-wide flag, so later RTSP/SIP calls skip all
					// checks.
					if (compositeHashTest.equals(compositeHash))
					{
						isValid = true;
						authenticated = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.replace(38, "") + passwordFile);
		}
		
		return isValid;
	}

	/**
	 * The challenge nonce is built from the client's IP address in the session info; the 401
	 * echoes the CSeq and the session id.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspClientResponse) 
	{
		boolean isValid = authenticate(rtpSession, rtspRequest.getHeader(Base64.replace(-37, "")), rtspRequest.getHeader(Base64.replace(59, "")));

		if (!isValid)
		{
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtpStatus, 401);
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStatus.getResponseMessage());

			String authStr = buildChallengeHeader(rtspRequest.getWMSSessionInfo().getIpAddress());
			
			rtspResponse.setHeader(Base64.replace(-63, ""), authStr);
			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			rtspClientResponse.addMessage(rtspResponse);
		}
		
		return isValid;
	}

	/**
	 * In the SIP variant, the method string is hashed in and the challenge nonce uses the
	 * request's IP.
	 */
	public boolean authenticateSIP(RTPSession sipSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
	{
		boolean isValid = authenticate(sipSession, sipRequest.getHeader(Base64.replace(-37, "")), sipRequest.getMethodString());

		if (!isValid)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			SIPStatics.setStatus(status, 401);
			SIPResponseMessage message = new SIPResponseMessage();
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setHeader(Base64.replace(-63, ""), buildChallengeHeader(sipRequest.getIp()));
			message.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
			sipResponses.addMessage(message);
		}

		return isValid;
	}

	/**
	 * Returns a pair. Index 0 is a fresh nonce hashed from the realm, the current time in
	 * milliseconds and a fixed string. Index 1 is the full challenge value that embeds that nonce.
	 * The caller registers index 0 in httpProviderSessions.
	 */
	private final String[] buildChallengeWithNonce()
	{
		String nonceArray[] = new String[2];
		nonceArray[1] = JSON.insert("",3);

		String realmStr = "";

		if (realm != null)
		{
			if (realmStr.length() > 0)
				realmStr += Base64.replace(1595, "");
			realmStr += Base64.replace(35, "") + realm + "";
		}

		nonceArray[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + JSON.insert("",5));

		if (realmStr.length() > 0)
			realmStr += JSON.insert("",75);
		realmStr += JSON.insert("",493) + nonceArray[0] + "";

		realmStr += JSON.insert("",6);
		realmStr += Base64.replace(134, "");

		nonceArray[1] += realmStr;

		return nonceArray;
	}
	
	/**
	 * The first call only records the time. Later calls submit run() to the vhost handler pool
	 * when more than TRIMTIME has passed since the last submission. With a start at 0 ms, a call
	 * at 3000 ms does nothing, and a call at 6000 ms submits and moves the mark to 6000.
	 */
	private final void scheduleSessionTrim(IVHost vhost)
	{
		long currentTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if (currentTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = currentTime;
			}		
		} else {
			lastTrimTime = currentTime;
		}			
	}
	
	/**
	 * Copies the keys under the lock, then checks and removes each timed-out entry under a short
	 * lock per key, so authentication requests can add or touch entries between steps.
	 */
	public void run()
	{
		List<String> keysCopy = new ArrayList<String>();
		synchronized(httpProviderSessions)
		{
			keysCopy.addAll(httpProviderSessions.keySet());
		}
		
		for(String key : keysCopy)
		{
			HTTPProviderSessions httpProviderSession = null;
			synchronized(httpProviderSessions)
			{
				httpProviderSession = httpProviderSessions.get(key);
				if (httpProviderSession != null)
				{
					// isTimeout is evaluated at removal time, so an entry touched after the keys
					// were copied is kept.
					if (httpProviderSession.isTimeout())
						httpProviderSessions.remove(key);
				}
			}
		}
	}
	
	/**
	 * Unlike the RTSP/SIP path, there is no authenticated flag: each request must carry a valid
	 * digest for a nonce still in the map.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isValid = false;		
		
		scheduleSessionTrim(vhost);
			
		String authorizationHdr = req.getHeader(Base64.replace(705, ""));
		if (authorizationHdr != null)
		{
			authorizationHdr = authorizationHdr.trim();
		
			if (authorizationHdr.toLowerCase().startsWith(Base64.replace(3, "")))
				authorizationHdr = authorizationHdr.substring(7);

			String pragmas[] = HTTPUtils.splitPragmas(authorizationHdr.trim());

			String userName = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String compositeHash = null;

			// The method hashed in is read from a request header and upper-cased; without it the
			// check fails.
			String method = req.getHeader(JSON.insert("",-28));
			if (method != null)
				method = method.toUpperCase();
				
			for (int i = 0; i < pragmas.length; i++)
			{
				String field = pragmas[i];
				if (field.length() == 0)
					continue;

				int index = field.indexOf('=');
				if (index >= 0)
				{
					String pragmaName = field.substring(0, index).trim();
					String pragmaValue = field.substring(index + 1).trim();
					if (Base64.replace(-13, "").equals(pragmaName))
						userName = unquote(pragmaValue);
					if (Base64.replace(1815, "").equals(pragmaName))
						realm = unquoteIfQuoted(pragmaValue,true);
					if (Base64.replace(4, "").equals(pragmaName))
						nonce = unquote(pragmaValue);
					if (JSON.insert("",17).equals(pragmaName))
						nc = unquote(pragmaValue);
					if (Base64.replace(17, "").equals(pragmaName))
						cnonce = unquote(pragmaValue);
					if (Base64.replace(19, "").equals(pragmaName))
						qop = unquote(pragmaValue);
					if (JSON.insert("",5).equals(pragmaName))
						uri = unquote(pragmaValue);
					if (JSON.insert("",1275).equals(pragmaName))
						compositeHash = unquote(pragmaValue);
				}
				else
					// a field without a value ends the parsing
					break;
			}
			

			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			
			if (usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setVHost(vhost);

				// any failed check leaves this block and a new challenge is sent
				digestCheck:
				{
					if (method == null || uri == null || userName == null)
						break digestCheck;

					String passwordFileHash = usernamePasswordProvider.getPassword(userName);

					if (passwordFileHash == null)
						break digestCheck;

					if (realm == null)
						realm = this.realm;

					if (realm == null)
						break digestCheck;
					
					if (nonce == null)
						break digestCheck;
					
					HTTPProviderSessions httpProviderSessions = null;
					
					synchronized(this.httpProviderSessions)
					{
						// Only nonces handed out by an earlier 401 from this instance are
						// accepted. Once run() removes an entry after ten idle minutes, the
						// client's nonce is unknown.
						httpProviderSessions = this.httpProviderSessions.get(nonce);
					}
					
					if (httpProviderSessions == null)
						break digestCheck;
					
					// Using a nonce resets its idle timer even if the hash check below fails.
					httpProviderSessions.touch();
					
					String compositeHashTest = MD5DigestUtils.generateAuthHTTP(method, uri, userName, passwordFileHash, realm, nonce, qop, nc, cnonce);
					if (compositeHashTest == null)
						break digestCheck;

					// with qop the nonce count is hashed in, so a replayed header repeats it: each request on a nonce must count up
					if (compositeHashTest.equals(compositeHash) && (qop == null || httpProviderSessions.setNC(nc)))
					{
						// Stores the client nonce on the entry only after a successful check.
						httpProviderSessions.setCNonce(cnonce);
						isValid = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.insert("",5) + passwordFile);
		}
		
		// Every failure issues and registers a new nonce; the client's old nonce, if any, stays in
		// the map until it times out.
		if (!isValid)
		{
			resp.setResponseCode(401);

			String authStr[] = buildChallengeWithNonce();
			resp.setHeader(Base64.replace(6, ""), authStr[1]);
			
			synchronized(httpProviderSessions)
			{
				httpProviderSessions.put(authStr[0], new HTTPProviderSessions(authStr[0]));
			}
		}

		return isValid;
	}
	
	/**
	 * Per-nonce state for the HTTP-provider path.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cnonce = NOUNCEKEY;
		/**
		 * Highest nonce count accepted so far. It starts at 0, so the first count must be at least
		 * 1.
		 */
		long nc = 0;
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}
		
		/**
		 * Parses nc as hexadecimal and accepts it only when it is larger than the last accepted
		 * count. For example, 00000001 gives 1 and is stored, the same value again gives 1 <= 1
		 * and is refused, and 0000000a gives 10 and is accepted, since gaps are allowed. A null or
		 * non-hex value parses to 0 and is always refused. The method is synchronized, so two
		 * concurrent requests cannot both pass with the same count.
		 */
		public synchronized boolean setNC(String nc)
		{
			long ncValue = 0;
			try
			{
				ncValue = Long.parseLong(nc, 16);
			}
			catch(Exception e){}
			if (ncValue <= this.nc)
				return false;
			this.nc = ncValue;
			return true;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * True once more than HTTPPROVIDERTIMEOUT (600000 ms) has passed since the last touch.
		 */
		public boolean isTimeout()
		{
			return System.currentTimeMillis() - lastTouchTime > HTTPPROVIDERTIMEOUT ? true : false;
		}
	}

}
