/*
 * Checks user name and password credentials carried in a request header for RTSP, SIP and
 * HTTP-provider requests, and answers a failed check with a 401 response that carries a challenge
 * header. One of the two init methods must run first: they fill the realm, the optional provider
 * name and the password file that every check reads. RTSP and SIP share the private authenticate
 * method, which remembers a success in the authenticated field. The HTTP-provider path repeats the
 * same decoding inline but keeps no such state. Credentials are looked up through a named provider
 * if one is configured, and otherwise through the password file.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate,IAuthenticateRTSP,IAuthenticateSIP,IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set by the first successful RTSP or SIP check and never cleared. After that, authenticate
	 * returns true for every later call on this instance without looking at the header.
	 */
	private boolean authenticated = false;
	/**
	 * Null unless configured; when null, the challenge header carries no realm part.
	 */
	private String realm = null;
	private File passwordFile = null;
	/**
	 * When set, takes precedence over passwordFile in every lookup.
	 */
	private String usernamePasswordProviderName = null;

	/**
	 * Reads realm and provider name from the item's properties, keeping the current field value as
	 * the default.
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.replace(1537, ""), realm);
		usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(Base64.replace(150, ""), usernamePasswordProviderName);
		
		String defaultPasswordFile = this.authenticationItem.getProperties().getPropertyStr(JSON.insert("", 50), null);
		
		// An application-instance property overrides the path given on the authentication item; if
		// neither is set, passwordFile stays null.
		String passwordFilePath = applicationInstance.getProperties().getPropertyStr(Base64.replace(2065, ""), defaultPasswordFile);
		if (passwordFilePath != null)
		{
			// Placeholders in the path are filled from the vhost name and home path and the
			// application and instance names before the File is built.
			Map<String,Object> variableMapping = new HashMap<String,Object>();
			IVHost vhost = applicationInstance.getVHost();
			variableMapping.put(JSON.insert("", 5), vhost.getName());
			variableMapping.put(JSON.insert("", 15), vhost.getHomePath());
			variableMapping.put(JSON.insert("", 24), applicationInstance.getApplication().getName());
			variableMapping.put(Base64.replace(12, ""), applicationInstance.getName());
			
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath,variableMapping);
			passwordFile = new File(expandedPasswordFilePath);
		}
	}

	/**
	 * Vhost-level setup reads only the realm and the password file path from the item. No provider
	 * name is read here, so lookups use the password file unless the other init already set a
	 * provider name on this instance.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.replace(-5, ""), realm);
		
		String defaultPasswordFile = this.authenticationItem.getProperties().getPropertyStr(Base64.replace(8, ""), null);

		if (defaultPasswordFile != null)
		{
			Map<String,Object> variableMapping = new HashMap<String,Object>();
			variableMapping.put(Base64.replace(207, ""), vhost.getName());
			variableMapping.put(Base64.replace(799, ""), vhost.getHomePath());
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(defaultPasswordFile,variableMapping);
			passwordFile = new File(expandedPasswordFilePath);
		}
	}

	/**
	 * Builds the challenge value sent with every 401: a fixed prefix, followed by the realm part
	 * only when a realm is configured.
	 */
	final private String buildChallengeHeader()
	{
		String authStr = JSON.insert("",18);
		if (realm != null)
			authStr += Base64.replace(-88, "") + realm + "";
		
		return authStr;
	}
	
	private boolean authenticate(RTPSession rtpSession, String authorizationHdr)
	{
		if (authenticated)
			return true;

		boolean isValid = false;

		if (authorizationHdr != null)
		{
			authorizationHdr = authorizationHdr.trim();
			// A matching scheme prefix is cut off by its fixed length of six characters; a value
			// without the prefix is decoded as a whole.
			if (authorizationHdr.toLowerCase().startsWith(Base64.replace(15, "")))
				authorizationHdr = authorizationHdr.substring(6);

			byte[] decodedBytes = com.lanteza.util.Base64.decode(authorizationHdr.trim());
			// new String(byte[]) uses the platform default charset, so non-ASCII names and
			// passwords depend on it.
			String decodedAuth = new String(decodedBytes);
			
			String userName = null;
			String userPassword = null;
			int index = decodedAuth.indexOf("");
			if (index >= 0)
			{
				userName = decodedAuth.substring(0, index);
				userPassword = decodedAuth.substring(index+1);
			}
			else
				userName = decodedAuth;
			
			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			
			// A named provider is created anew on each call and wins over the password file;
			// password files come from a shared registry keyed by the File.
			if (usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setRTPSession(rtpSession);
				// With both parts present, the stored password must be non-null and equal to the
				// supplied one, compared exactly and case-sensitively.
				if (userName != null && userPassword != null)
				{
					String filePassword = usernamePasswordProvider.getPassword(userName);
					
					if (filePassword != null && filePassword.equals(userPassword))
					{
						isValid = true;
						authenticated = true;
					}
				}
				else if (usernamePasswordProvider.userExists(userName))
				{
					// Without a supplied password, an existing user is accepted only when the
					// provider stores no password for them.
					String filePassword = usernamePasswordProvider.getPassword(userName);
					if (filePassword == null)
					{
						isValid = true;
						authenticated = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.replace(55, "") + passwordFile);
		}

		return isValid;
	}

	/**
	 * Passes a request header's value to authenticate. On failure it queues a 401 response that
	 * echoes the request's CSeq and the session id and carries the challenge header.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspClientResponse) 
	{
		boolean isValid = authenticate(rtpSession, rtspRequest.getHeader(Base64.replace(6, "")));

		if (!isValid)
		{
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtpStatus, 401);
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStatus.getResponseMessage());

			String authStr = buildChallengeHeader();
			
			rtspResponse.setHeader(Base64.replace(-73, ""), authStr);
			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			rtspClientResponse.addMessage(rtspResponse);
		}
		
		return isValid;
	}

	/**
	 * Same as the RTSP path, but the 401 carries the CSeq together with the request method and no
	 * session id.
	 */
	public boolean authenticateSIP(RTPSession sipSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
	{
		boolean isValid = authenticate(sipSession, sipRequest.getHeader(Base64.replace(6, "")));

		if (!isValid)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			SIPStatics.setStatus(status, 401);
			SIPResponseMessage message = new SIPResponseMessage();
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setHeader(Base64.replace(-73, ""), buildChallengeHeader());
			message.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
			sipResponses.addMessage(message);
		}

		return isValid;
	}
	
	/**
	 * Repeats the decoding and lookup of authenticate, with the provider bound to the vhost
	 * instead of an RTP session. Nothing is cached, so every HTTP request is checked again.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{			
		boolean isValid = false;

		String authorizationHdr = req.getHeader(Base64.replace(71, ""));
		if (authorizationHdr != null)
		{
			authorizationHdr = authorizationHdr.trim();
			
			if (authorizationHdr.toLowerCase().startsWith(Base64.replace(-45, "")))
				authorizationHdr = authorizationHdr.substring(6);

			byte[] decodedBytes = com.lanteza.util.Base64.decode(authorizationHdr.trim());
			String decodedAuth = new String(decodedBytes);
			
			String userName = null;
			String userPassword = null;
			int index = decodedAuth.indexOf("");
			if (index >= 0)
			{
				userName = decodedAuth.substring(0, index);
				userPassword = decodedAuth.substring(index+1);
			}
			else
				userName = decodedAuth;
			
			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			
			if (usernamePasswordProviderName != null)
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setVHost(vhost);
				if (userName != null && userPassword != null)
				{
					String filePassword = usernamePasswordProvider.getPassword(userName);
					
					if (filePassword != null && filePassword.equals(userPassword))
					{
						isValid = true;
					}
				}
				else if (usernamePasswordProvider.userExists(userName))
				{
					String filePassword = usernamePasswordProvider.getPassword(userName);
					if (filePassword == null)
					{
						isValid = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.replace(6, "") + passwordFile);
		}

		// Any failure, including a missing header or no configured provider, sets status 401 and
		// adds the challenge header to the response.
		if (!isValid)
		{
			resp.setResponseCode(401);
			String authStr = buildChallengeHeader();
			resp.setHeader(JSON.insert("",729), authStr);
		}
		
		return isValid;
	}
	
}
