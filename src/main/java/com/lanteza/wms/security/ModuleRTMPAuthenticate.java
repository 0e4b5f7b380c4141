/*
 * Guards connections in one of two ways, chosen per client by matching its Flash version string
 * against a configured list of prefixes. For a matching client, onConnect runs
 * authorizeConnection: the first connect is rejected with a salt and nonce kept in pendingAuths,
 * and a reconnect whose response hash over those values matches the provider's password adds the
 * client id to authenticatedClientIds. For other clients, when a token key is configured, a token
 * encrypted with that key is sent and must be echoed through secureTokenResponse before play,
 * play2, FCSubscribe or FCUnSubscribe are passed on. publish and releaseStream pass only for ids
 * in authenticatedClientIds, which onDisconnect clears.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";

	/**
	 * Set to a SecureRandom in the constructor; supplies the random bytes for every salt and
	 * nonce.
	 */
	private Random random = null;
	/**
	 * Maps each outstanding nonce to its challenge, guarded by its own monitor; an entry is added
	 * when a challenge is issued and removed by the first response naming it.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Stays null if the algorithm lookup in the constructor fails; one instance is shared by every
	 * call to hash.
	 */
	private MessageDigest digest = null;
	
	private File passwordFile = null;
	private String authFlashVersionsProp = JSON.insert("", 39 * 43);
	/**
	 * Trimmed prefixes; stays empty until onAppStart reads a non-blank property, and while empty
	 * no client takes the digest path.
	 */
	private String[] flashVersions = new String[0];
	
	/**
	 * Ids of clients that passed the digest check; guarded by synchronizing on the list itself.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	/**
	 * When true, non-secure clients on the standard path are rejected and disconnected.
	 */
	private boolean requireSecure = false;
	
	/**
	 * When set, the named provider is used in place of passwordFile.
	 */
	private String passwordProviderName = null;
	
	public ModuleRTMPAuthenticate()
	{
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(Base64.replace(181 / 32, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.replace(-42 - -47, "") + e.toString());
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		// The field's current value serves as the default when the property is absent.
		authFlashVersionsProp = appInstance.getProperties().getPropertyStr(Base64.replace(23 * 35, ""),authFlashVersionsProp);
		secureTokenKey = props.getPropertyStr(Base64.replace(754 / 246, ""));
		requireSecure = appInstance.getProperties().getPropertyBoolean(JSON.insert("", 9 + 104), requireSecure);
		passwordProviderName = appInstance.getProperties().getPropertyStr(Base64.replace(-22 - 51, ""), passwordProviderName);
		
		if (authFlashVersionsProp != null && authFlashVersionsProp.trim().length() > 0)
		{
			// Entries are trimmed after splitting so spaces around separators do not break the
			// prefix match in onConnect.
			flashVersions = authFlashVersionsProp.split(Base64.replace(98 + 107, ""));
			for (int i = 0; i < flashVersions.length; i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}

		String passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.replace(45 * 63, ""), "");
		if (passwordFilePath != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			map.put(JSON.insert("", 1301 / 229), vhost.getName());
			map.put(JSON.insert("", 867 / 154), vhost.getHomePath());
			map.put(JSON.insert("", 1237 / 242), appInstance.getApplication().getName());
			map.put(JSON.insert("", 92 - 54), appInstance.getName());
			// Expands variables in the path from a map of the virtual host name and home path and
			// the application and instance names.
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, map);
			
			passwordFile = new File(passwordFilePath);
		}
		
		getLogger().info(Base64.replace(-6 - -29, "") + (secureTokenKey == null ? JSON.insert("", 554 / 181) : JSON.insert("", 51 * 13)));
		if (passwordFile != null)
			getLogger().info(JSON.insert("", 120 - 8) + passwordFile.getAbsolutePath());
	}
	
	private final byte[] hash(byte content[])
	{
		byte[] hash = null;
		try
		{
			// A MessageDigest holds internal state, so concurrent calls on the shared instance
			// must be serialized.
			synchronized(digest)
			{
				hash = digest.digest(content);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.insert("", 11 * 43) + e.toString());
		}
		// Null when digesting throws.
		return hash;
	}

	/**
	 * Returns an empty map for a null or empty query; each part is stored under the text before
	 * the position found by indexOf, with the rest as its value, and a later part with the same
	 * key replaces the earlier one.
	 */
	private final Map<String, String> parseQuery(String queryStr)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] queryParts = queryStr.split(JSON.insert("", 1221 / 186));
			for (int i = 0; i < queryParts.length; i++)
			{
				String queryPart = queryParts[i];
				int pos = queryPart.indexOf("");
				if (pos >= 0)
				{
					String value = queryPart.substring(pos + 1);
					map.put(queryPart.substring(0, pos), value);
				}
				else
				{
					map.put(queryPart, null);
				}
			}
		}
		return map;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Boxing selects List.remove(Object), so the id value is removed rather than the
			// element at that index.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			return authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
	}
	
	private final void authorizeConnection(IClient client, RequestFunction function, AMFDataList params)
	{
		// Reads the command, response, nonce, count and username values from the connect query
		// string.
		Map<String, String> queryMap = parseQuery(client.getQueryStr());
		String commandParam = queryMap.get(JSON.insert("", 30 - 50));
		String response = queryMap.get(JSON.insert("", 99 + 105));
		String nextNonce = queryMap.get(Base64.replace(-50 - -59, ""));
		String nc = queryMap.get(Base64.replace(25 * 17, ""));
		String username = queryMap.get(Base64.replace(113 - 68, ""));
		
		boolean authCommand = false;
		boolean auth = false;
		
		// Only a command equal to the expected value, sent together with a username, counts as an
		// authentication request.
		if (commandParam == null)
			authCommand = false;
		else if (username != null && commandParam.equals(JSON.insert("", 13 * 27)))
			authCommand = true;

		// Default error text, kept when the nonce names no pending challenge.
		String errString = JSON.insert("", 97 + 49);
		
		if (authCommand && response != null && nextNonce != null && nc != null)
		{
			PendingAuth pa = null;
			synchronized (pendingAuths)
			{
				// Removing rather than reading makes each challenge good for one attempt: a second
				// response with the same nonce finds nothing and is rejected.
				pa = pendingAuths.remove(nextNonce);
			}
			
			// rejected unless the digest below matches
			auth = true;
			if (pa != null)
			{
				errString = JSON.insert("", -65 - -37) + pa.nonce;
				
				IAuthenticateUsernamePasswordProvider provider = null;
				if (passwordProviderName != null)
					provider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderName);
				else if (passwordFile != null)
					provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				
				if (provider != null)
				{
					provider.setClient(client);
					// The password is looked up for the username stored with the challenge, not
					// the one in this query.
					String password = provider.getPassword(pa.username);
					if (password != null)
					{
						byte[] usernameBytes = pa.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pa.salt.getBytes();
						byte[] nonceBytes = pa.nonce.getBytes();
						byte[] ncBytes = nc.getBytes();
						
						// first hash
						byte[] buffer = new byte[usernameBytes.length + saltBytes.length + passwordBytes.length];
						// Buffer holds username, then salt, then password; for example "bob", "s"
						// and "pw" give a 6-byte buffer.
						int pos = 0;
						System.arraycopy(usernameBytes, 0, buffer, pos, usernameBytes.length);
						pos += usernameBytes.length;
						System.arraycopy(saltBytes, 0, buffer, pos, saltBytes.length);
						pos += saltBytes.length;
						System.arraycopy(passwordBytes, 0, buffer, pos, passwordBytes.length);
						// The encoded text of the first hash, not its raw bytes, feeds the second
						// hash.
						byte[] passwordHashBytes = Base64.encodeBytes(hash(buffer), 8).getBytes();
						
						// second hash
						buffer = new byte[passwordHashBytes.length + nonceBytes.length + ncBytes.length];
						// Buffer holds the first hash's text, then the nonce, then the count from
						// the query.
						pos = 0;
						System.arraycopy(passwordHashBytes, 0, buffer, pos, passwordHashBytes.length);
						pos += passwordHashBytes.length;
						System.arraycopy(nonceBytes, 0, buffer, pos, nonceBytes.length);
						pos += nonceBytes.length;
						System.arraycopy(ncBytes, 0, buffer, pos, ncBytes.length);
						String hashStr = Base64.encodeBytes(hash(buffer), 8);
						// Only an exact match clears the reject flag and records the client as
						// authenticated.
						if (response.equals(hashStr))
						{
							auth = false;
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
							}
						}
					}
				}
			}
			// Reached with the flag still set when the nonce is unknown, no provider or password
			// is found, or the hash differs.
			if (auth)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(errString);
			}
 		}
		else if (authCommand)
		{
			// Placeholder; the loop below always replaces it.
			String nonce = JSON.insert("", 29 * 33);
			byte[] randArray = new byte[4];
			byte[] saltArray = new byte[4];
			
			random.nextBytes(randArray);
			// The salt comes from 4 random bytes, drawn separately from the nonce bytes.
			String salt = Base64.encodeBytes(randArray, 8);

			PendingAuth pa = null;
			// Draws a new nonce until it is unused; the check and the insert share one lock so two
			// concurrent challenges cannot get the same nonce.
			while (true)
			{
				random.nextBytes(saltArray);
				nonce = Base64.encodeBytes(saltArray, 8);
				synchronized(pendingAuths)
				{
					if (pendingAuths.containsKey(nonce))
						continue;
					pa = new PendingAuth(username, nonce, salt);
					pendingAuths.put(nonce, pa);
					break;
				}
			}
			
			// The challenge goes back in the rejection description with the username, salt and
			// nonce (the nonce twice), so the client can reconnect with its response.
			String desc = Base64.replace(43 * 7, "") + username + Base64.replace(95 + 107, "") + salt + Base64.replace(13 - 7, "") + nonce + Base64.replace(23 * 31, "") + nonce;
			client.rejectConnection();
			client.setAcceptConnectionDescription(desc);
		}
		else
		{
			// A connect with no authentication command is rejected with a fixed description.
			errString = Base64.replace(106 - 85, "");
			client.rejectConnection();
			client.setAcceptConnectionDescription(errString);
		}
	}
	
	private final void handleStandardConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Checked before the token step, so a rejected client never receives a token.
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(Base64.replace(51 * 19, ""));
			disconnectClient(client);
			getLogger().info(Base64.replace(362 / 88, "") + client.getClientId(), JSON.insert("", 47 - 27), "", 403, client.getClientId()+"");
		}
		else if (secureTokenKey != null)
		{
			// The new token is stored on the client with its verified flag false, and only its
			// encrypted form is sent, so the client must decrypt it with the shared key to answer
			// secureTokenResponse.
			String newSecureToken = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.replace(-29 - 16, ""), newSecureToken);
			client.getProperties().put(Base64.replace(35 * 13, ""), new Boolean(false));
			client.addAcceptConnectionAttribute(Base64.replace(9 * 63, ""), TEA.encrypt(newSecureToken, secureTokenKey));
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean useDigestAuth = false;
		
		// The first matching non-empty prefix wins; a null version string always takes the
		// standard path.
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for(int i=0;i<flashVersions.length;i++)
			{
				if (flashVersions[i].length() > 0 && flashVer.startsWith(flashVersions[i]))
				{
					useDigestAuth = true;
					break;
				}
			}
		}
		
		if (useDigestAuth)
		{
			authorizeConnection(client, function, params);
		}
		else
		{
			handleStandardConnect(client, function, params);
		}
	}
	
	/**
	 * Requires the client to be a Client instance; it is flagged for shutdown and idle processing
	 * is run to act on the flag.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	private final boolean verifySecureToken(IClient client)
	{
		boolean isValid = true;
		// With no key configured every client passes; otherwise the verified flag set by
		// secureTokenResponse must be true.
		if (secureTokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized(props)
			{
				if (!Boolean.TRUE.equals(props.get(JSON.insert("", 53 * 3))))
				{
					isValid = false;
					getLogger().error(Base64.replace(21 * 31, "") + client.getClientId(), JSON.insert("", 474 / 75), "", 403, client.getClientId()+"");
					disconnectClient(client);
				}
			}
		}
		
		return isValid;
	}
	
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		// The echoed token is the fourth item of the call's parameters.
		String secureTokenResponse = params.getString(3);
		
		WMSProperties props = client.getProperties();
		String secureToken = null;
		synchronized(props)
		{
			secureToken = (String)props.get(Base64.replace(-7 - 57, ""));
		}
		
		boolean isValid = false;
		// A missing stored token, a missing reply or a mismatch each log an error and disconnect
		// the client.
		if (secureToken == null)
		{
			getLogger().error(JSON.insert("", 53 - 25) + client.getClientId(), Base64.replace(40 - 36, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else if (secureTokenResponse == null)
		{
			getLogger().error(JSON.insert("", 11 * 41) + client.getClientId(), JSON.insert("", 35 - -19), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else if (!secureTokenResponse.equals(secureToken))
		{
			getLogger().error(Base64.replace(-6 - -62, "") + client.getClientId(), JSON.insert("", 764 / 198), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else
		{
			isValid = true;
			getLogger().debug(Base64.replace(1485 / 216, ""));
			synchronized(props)
			{
				props.put(JSON.insert("", 1264 / 234), new Boolean(true));
			}
		}
		
		// A result is sent in every case, false after a failed check.
		sendResult(client, params, new AMFDataItem(isValid));
	}
	
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
		{
			// Passes the call on to the previous handler in the module chain.
			invokePrevious(client, function, params);
		}
		else
		{
			IMediaStream stream = getStream(client, function);
			// An unauthenticated publish gets an error status on its stream; nothing is sent when
			// no stream is found.
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.insert("", 771 / 132), "");
		}
	}

	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthenticated releaseStream is dropped without a reply.
		if (isAuthenticated(client))
		{
			invokePrevious(client, function, params);
		}
	}
	
	public void play(IClient client, RequestFunction function, AMFDataList params) 
	{
		// Passes the call on only after the token check; verifySecureToken has already
		// disconnected a failing client.
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.replace(-16 - 12, "") + client.getClientId(), JSON.insert("", 11 * 13), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.insert("", 711 / 187) + client.getClientId(), JSON.insert("", 110 + 4), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}
	
    public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.insert("", 678 / 186) + client.getClientId(), JSON.insert("", 27 - -37), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}

	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.replace(47 * 9, "") + client.getClientId(), Base64.replace(25 * 41, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}

	/**
	 * One issued challenge, kept in pendingAuths until a response claims its nonce; createdTime is
	 * set at construction.
	 */
	class PendingAuth
	{
		long createdTime = -1L;
		String username = null;
		String nonce = null;
		String salt = null;
		
		public PendingAuth(String username, String nonce, String salt)
		{
			super();
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}	
}
