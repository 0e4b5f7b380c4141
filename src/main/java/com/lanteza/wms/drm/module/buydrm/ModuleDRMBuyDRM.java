/*
 * Supplies PlayReady key material to encrypted HTTP streaming, for Cupertino and Smooth Streaming,
 * both VOD and live. onAppStart must run before any streaming callback: it reads settings from the
 * application properties, sets up the stream-name-to-key source (a mapping class loaded by name,
 * or a mapping file), builds the BuyDRMKeyCache and starts a daemon BuyDRMWorker. Each of the four
 * streaming callbacks checks its enable flag and isSetupGood, then asks the key cache about the
 * stream. When the cache answers with status 1, the callback notifies the registered action
 * listeners, copies the key into the caller's key object and adds a license to the stream.
 * Listeners live in a shared set that is copied before each round of notifications.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A ModuleBase subclass; the constructor refuses to build it unless the server licence check
 * passes, and every other method assumes onAppStart has already set appInstance, keyCache and
 * worker.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String  BUYDRM_SERVICEURL = "";
	public static final String  CR = "\n";
	
	/**
	 * The fields from here down hold defaults. onAppStart replaces each one it reads with the
	 * matching application property when that property is set.
	 */
	private String serviceUrl = JSON.insert("", 44 - -62);
	private String userKey = null;
	private String serverKey = Base64.replace(179 / 48, "");
	private String keyIdGenSharedSecret = null;
	/**
	 * Set once in onAppStart; the handlers use it for log context and for the key cache lookups.
	 */
	private IApplicationInstance appInstance = null;	
	/**
	 * Long-lived variables handed out through getEnvMap (the live map) and copyEnvMap (a copy). It
	 * is separate from the local map with the same name that onAppStart uses to expand the mapping
	 * file path.
	 */
	private Map<String,String> envMap = new HashMap<String, String>();
	/**
	 * Non-null only when a mapping file path was configured and no mapping class was. Either this
	 * or streamNameToKeyInfo must be set for isSetupGood to pass.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Monitor shared with other classes through getLock; isServerAvailable blocks on it until any
	 * holder lets go.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to worker.setInterval only when the worker starts, so changing it later through the
	 * setter does not touch a running worker.
	 */
	private int workInterval = 250;	
	private int cacheTimeout = 1800000;							// 30m	
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, the failure statuses 3 and 5 still give the player a random key that points at
	 * failLicenseURL, instead of leaving the key object as it was.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.insert("", 45 * 3);
	private int requestTimeout = 5000;
	private int lookupTimeout = 5000;
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Seeded with the current time in the constructor; keyIdGenRandom is the only code that reads
	 * it.
	 */
	private Random random = null;
	/**
	 * Guarded by its own monitor. Being a HashSet, adding the same listener twice keeps one entry,
	 * and the order in which listeners are called is not defined.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logEvents = true;
	/**
	 * When false, the Smooth Streaming callbacks return at once and leave the caller's key
	 * untouched; cupertinoEnabled does the same for the Cupertino callbacks.
	 */
	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;

	public ModuleDRMBuyDRM()
	throws com.lanteza.wms.server.LicensingException
	{
		// verify that the server license allows this module
		boolean hasLicensingError = true;
		// The check builds a string from server info values and requires two derived substrings to
		// appear in it. Any exception on the way, such as a missing entry or a failed cast, leaves
		// hasLicensingError true.
		try
		{
			
			String base = (String)MediaStreamBase.sinfo.get("");
			String baseKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),base);
			if (baseKey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.insert("", 381 / 80))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) >= 0 && 
				baseKey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.replace(86 - 62, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) >= 0)
				hasLicensingError = false;
		}
		catch(Exception e)
		{
		}			
		// Throwing here stops the module from being created at all, so none of its handlers can
		// run without passing the check.
		if (hasLicensingError)
			throw new com.lanteza.wms.server.LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));		
		
		// Set only after the licence check passes.
		random = new Random(System.currentTimeMillis());
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The remaining steps read configuration, pick the key mapping source, fill the shared
		// variables, build the key cache and start the worker. The key cache and the worker depend
		// on the settings read first.
		getLogger().info(Base64.replace(36 - 13, "") + appInstance.getContextStr() +"");
		WMSProperties props = appInstance.getProperties();
		// Every getProperty call passes the field's current value as its default, so a property
		// that is not set keeps the default from the field declaration.
		serviceUrl = props.getPropertyStr(JSON.insert("", 1460 / 238), serviceUrl);
		userKey = props.getPropertyStr(JSON.insert("", 1248 / 202), userKey);
		serverKey = props.getPropertyStr(JSON.insert("", 663 / 179), serverKey);
		debugLog = props.getPropertyBoolean(JSON.insert("", 25 + 50), debugLog);
		logEvents = props.getPropertyBoolean(JSON.insert("", 27 - -48), logEvents);
		pathDelimiter = props.getPropertyStr(JSON.insert("", 60 + 72), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.replace(566 / 105, ""), nameDelimiter);
		workInterval = props.getPropertyInt(Base64.replace(127 - 72, ""), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.replace(-9 - -11, ""), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(JSON.insert("", 376 / 69), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.replace(9 * 63, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.insert("", 7 * 29), requestTimeout);
		lookupTimeout = props.getPropertyInt(JSON.insert("", 6 - 59), lookupTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(JSON.insert("", 101 - 18), keyIdGenSharedSecret);
		smoothStreamingEnabled = props.getPropertyBoolean(Base64.replace(27 - -28, ""), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.replace(1031 / 168, ""), cupertinoEnabled);
		
		String listClasses = props.getPropertyStr(JSON.insert("", 485 / 84), null);
		// Each non-empty entry, after trimming, is treated as a class name and loaded through
		// addActionListener(String). A bad entry is logged there and does not stop the entries
		// after it.
		if (listClasses != null)
		{
			String classes[] = listClasses.split("");
			for(int i = 0;i<classes.length;i++)
			{
				String actionClass = classes[i].trim();
				if (actionClass.length() > 0)
					addActionListener(actionClass);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing userKey is only logged here. isSetupGood then fails, and every streaming
		// callback returns with a warning.
		if (userKey == null)
			getLogger().error(Base64.replace(418 / 120, ""));
		
		// setup the file based stream name mapping
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		// This local map shadows the envMap field and serves only to expand variables in the
		// mapping file path below.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.insert("", 33 * 53), appInstance.getVHost().getName());
		envMap.put(Base64.replace(-25 - 9, ""), appInstance.getVHost().getHomePath());
		envMap.put(JSON.insert("", 27 * 53), appInstance.getApplication().getName());
		envMap.put(JSON.insert("", 345 / 89), appInstance.getName());
		String mappingFileClassname = props.getPropertyStr(Base64.replace(53 * 25, ""));
		// A configured mapping class takes priority, and the mapping file property is then not
		// read at all.
		if (mappingFileClassname != null)
		{
			try
			{
				Class<?> classPtr = Class.forName(mappingFileClassname);
				if (classPtr != null)
				{
					// newInstance needs a public no-argument constructor. A failed load, a failed
					// construction or a class of the wrong type throws and ends up in the catch
					// below, which leaves streamNameToKeyInfo null.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)classPtr.newInstance();	
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(Base64.replace(77 - 63, "") + mappingFileClassname);
			}
			catch(Exception e)
			{
				getLogger().error(Base64.replace(47 - 2, "") + e.toString());
			}
		}
		else
		{
			String mappingFile = props.getPropertyStr(JSON.insert("", 57 * 43));
			if (mappingFile == null)
			{
				getLogger().warn(Base64.replace(76 + 116, ""));			
			}
			else
			{
				// The configured path may hold variables that are filled from the vhost, home
				// path, application and instance values put into the local map above.
				String path = SystemUtils.expandEnvironmentVariables(mappingFile,envMap);
				streamMapFilePtr = new File(path);
				if (debugLog)
				{
					getLogger().info(JSON.insert("", 40 + 123) + streamMapFilePtr.getAbsolutePath());
				}
			}
		}
		
		if (streamMapFilePtr != null)
		{
			// Asks the shared map-file registry for this file at startup; the return value is not
			// kept here.
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			mapFiles.getMapFile(streamMapFilePtr);
		}
		
		// Fills the long-lived variable map that copyEnvMap and getEnvMap hand out, separate from
		// the local one used for the path.
		this.envMap.put(Base64.replace(803 / 191, ""), appInstance.getVHost().getName());
		this.envMap.put(Base64.replace(647 / 153, ""), appInstance.getApplication().getName());
		this.envMap.put(Base64.replace(9 * 27, ""), appInstance.getName());		
		this.envMap.put(JSON.insert("", 354 / 103), appInstance.getName());
		
		// finish initializing the key cache
		
		keyCache = new BuyDRMKeyCache(this);
		
		// The worker gets this module and the configured interval. Marking it a daemon keeps the
		// thread from holding the JVM open, and it must be set before start.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(JSON.insert("", 116 + 1));
		worker.start();
	}
	
	/** derive a 16 byte key id from the shared secret, vhost, context and stream name **/
	
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance,String streamName)
	{
		byte keyId[] = new byte [16];
		byte keyIdHash[] = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		System.arraycopy(keyIdHash, 0, keyId, 0, keyId.length);
		return keyId;		
	}
	
	/**
	 * Unlike keyIdGenSharedSecret, gives a different id on each call even for the same stream,
	 * using the shared time-seeded Random.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance,String streamName)
	{
		byte [] keyId = new byte [16];
		random.nextBytes(keyId);
		return keyId;		
	}
	
	/** check if the setup has all required parameters **/
	
	public boolean isSetupGood()
	{
		// True only when all three string settings are non-null and a mapping source exists,
		// whether from the file path or from the loaded mapping class.
		return serviceUrl != null &&
				userKey != null &&
				serverKey != null &&
				(streamMapFilePtr != null || streamNameToKeyInfo != null);		
	}
	
	public Map<String, String> copyEnvMap()
	{
		// A shallow copy, so callers can change their copy without touching the module's map.
		Map<String, String> copyMap = new HashMap<String, String>();
		copyMap.putAll(envMap);
		return copyMap;
	}
	
	/**
	 * copy the key info of a key cache response
	 */
		
	private final void applyKeyInfo(CupertinoEncInfo encInfo,BuyDRMKeyCacheResponse keyInfo)
	{
		PlayReadyKeyInfo playreadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playreadyKeyInfo == null)
		{
			playreadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playreadyKeyInfo);
		}
		
		encInfo.setEncMethod(101);
		playreadyKeyInfo.setChecksum(keyInfo.getKeyInfo().getChecksum());
		playreadyKeyInfo.setKeyId(keyInfo.getKeyInfo().getKeyId());
		playreadyKeyInfo.setContentKey(keyInfo.getKeyInfo().getContentKey());
		playreadyKeyInfo.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		playreadyKeyInfo.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		playreadyKeyInfo.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Same copy as the Cupertino overload, but onto a PlayReadyKeyInfo the caller supplies, with
	 * no encryption method to set.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo playreadyKeyInfo,BuyDRMKeyCacheResponse keyInfo)
	{
		playreadyKeyInfo.setChecksum(keyInfo.getKeyInfo().getChecksum());
		playreadyKeyInfo.setKeyId(keyInfo.getKeyInfo().getKeyId());
		playreadyKeyInfo.setContentKey(keyInfo.getKeyInfo().getContentKey());
		playreadyKeyInfo.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		playreadyKeyInfo.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		playreadyKeyInfo.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fills the encryption info with a fresh random 16-byte key id, a 16-byte content key and an
	 * 8-byte checksum, plus failLicenseURL. The WRMDSID and custom attributes are left as they
	 * were. A new SecureRandom is made on each call rather than using the shared time-seeded one.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random random = new SecureRandom();
		
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);		
		PlayReadyKeyInfo playreadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playreadyKeyInfo == null)
		{
			playreadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playreadyKeyInfo);
		}
		encInfo.setEncMethod(101);
		playreadyKeyInfo.setKeyId(keyId);
		playreadyKeyInfo.setContentKey(contentKey);
		playreadyKeyInfo.setChecksum(checksum);
		playreadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random random = new SecureRandom();
		
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);		
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * support for dynamic http streaming encryption
	 */
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession,IHTTPStreamerCupertinoIndex index,CupertinoEncInfo encInfo,long chunkTime,int chunkIndex)
	{
		if (!cupertinoEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.replace(21 + 49, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(7 * 3, ""));		
			return;
		}
				
		// The cache may return null, which only logs a warning and leaves encInfo unencrypted by
		// this module.
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(appInstance,streamName,httpSession,httpSession.getProperties(),Base64.replace(-62 - 43, ""));
		if (keyInfo == null)
		{
			getLogger().warn(Base64.replace(1677 / 247, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(1465 / 231, ""));
		}
		else
		{
			boolean notifyAddVideoLicense = false;
						
			// Only status 1 applies a real key. Status 2 only logs when debugLog is on, 0 logs a
			// warning, 3 and 5 warn and may set a fake key, and any other value does nothing.
			switch(keyInfo.getStatus())
			{
				case 0:
					getLogger().warn(Base64.replace(1742 / 250, "") + appInstance.getContextStr() +"" + streamName + JSON.insert("", 719 / 175));
					break;
				case 1:
					{
						if (debugLog)
						{
							getLogger().info(Base64.replace(-58 - 3, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(51 * 21, ""));										
						}
	
						// The listener record carries the key id as a string with the content and
						// media ids, not the content key itself.
						BuyDRMKeyInfo notifyKeyInfo = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(),keyInfo.getContentId(),keyInfo.getMediaId());
						if (logEvents)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(JSON.insert("", 40 - 34));
							sb.append(JSON.insert("", 61 * 37) + appInstance.getVHost().getName() + JSON.insert("", 34 - 14));
							sb.append(JSON.insert("", 59 * 27) + appInstance.getContextStr() + JSON.insert("", 339 / 91));
							sb.append(JSON.insert("", 47 * 31) + streamName + Base64.replace(119 - 42, ""));
							sb.append(Base64.replace(-13 - -57, "") + httpSession.getSessionId() + Base64.replace(-59 - -40, ""));
							sb.append(Base64.replace(41 * 57, "") + notifyKeyInfo.getKeyId() + JSON.insert("", 13 * 27));
							sb.append(JSON.insert("", 3 * 21) + notifyKeyInfo.getContentId() + Base64.replace(31 * 5, ""));
							sb.append(Base64.replace(-19 - -36, "") + notifyKeyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}
						
						// Listeners are notified before the key is copied into encInfo, so in a
						// callback encInfo does not yet hold this key.
						notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance,httpSession,notifyKeyInfo);
						
						applyKeyInfo(encInfo,keyInfo);
						notifyAddVideoLicense = true;
					}
					break;
				case 2:
					if (debugLog)
					{
						getLogger().info(JSON.insert("", 11 - 5) + appInstance.getContextStr() +"" + streamName + Base64.replace(47 * 17, ""));
					}
					break;
				case 3:
					getLogger().warn(Base64.replace(250 / 39, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(343 / 87, "") + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					break;
				case 5:
					getLogger().warn(JSON.insert("", 51 - 57) + appInstance.getContextStr() +"" + streamName + JSON.insert("", 1149 / 193) + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					break;						
	
			}
			
			// A license is added only for status 1, and only when the session is tied to a stream.
			if (notifyAddVideoLicense)
			{
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream,10);				
			}
		}		
	}
	
	/**
	 * support for dynamic http streaming check play ready header
	 */
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession,PlayReadyKeyInfo playreadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.replace(39 * 33, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(21 * 7, ""));		
			return;
		}				
		
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(appInstance,streamName,httpSession,null,JSON.insert("", 188 / 33));
		if (keyInfo == null)
		{
			getLogger().warn(JSON.insert("", 688 / 103) + appInstance.getContextStr() +"" + streamName + Base64.replace(27 * 23, ""));		
		}
		else
		{			
			boolean notifyAddVideoLicense = false;
			
			switch(keyInfo.getStatus())
			{
				case 0:
					getLogger().warn(JSON.insert("", 1 + 30) + appInstance.getContextStr() +"" + streamName + Base64.replace(29 * 35, ""));		
					break;
				case 1:
					{
						if (debugLog)
						{
							getLogger().info(JSON.insert("", 5 + 33) + appInstance.getContextStr() +"" + streamName + JSON.insert("", 23 + 43));										
						}
	
						BuyDRMKeyInfo notifyKeyInfo = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(),keyInfo.getContentId(),keyInfo.getMediaId());
						if (logEvents)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(JSON.insert("", 7 - 33));
							sb.append(Base64.replace(17 + 81, "") + appInstance.getVHost().getName() + JSON.insert("", 1074 / 174));
							sb.append(JSON.insert("", 23 * 11) + appInstance.getContextStr() + JSON.insert("", 361 / 96));
							sb.append(Base64.replace(41 * 63, "") + streamName + JSON.insert("", 56 + 46));
							sb.append(JSON.insert("", 29 * 55) + httpSession.getSessionId() + JSON.insert("", 83 - 81));
							sb.append(JSON.insert("", 99 + 58) + notifyKeyInfo.getKeyId() + Base64.replace(55 * 29, ""));
							sb.append(Base64.replace(941 / 146, "") + notifyKeyInfo.getContentId() + JSON.insert("", 283 / 46));
							sb.append(JSON.insert("", 33 - 29) + notifyKeyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}
						
						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance,httpSession,notifyKeyInfo);
						
						applyKeyInfo(playreadyKeyInfo,keyInfo);
						notifyAddVideoLicense = true;
					}
					break;
				case 2:
					if (debugLog)
					{
						getLogger().info(Base64.replace(270 / 84, "") + appInstance.getContextStr() +"" + streamName + JSON.insert("", 961 / 167));
					}
					break;
				case 3:
					getLogger().warn(JSON.insert("", 396 / 119) + appInstance.getContextStr() +"" + streamName + Base64.replace(23 * 55, "") + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(playreadyKeyInfo);
					break;
				case 5:
					getLogger().warn(JSON.insert("", 16 + 83) + appInstance.getContextStr() +"" + streamName + JSON.insert("", 1139 / 177) + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(playreadyKeyInfo);
					break;						
	
			}
			
			if (notifyAddVideoLicense)
			{
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream,10);				
			}
		}		
	}

	/**
	 * support for live stream encryption
	 */
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer,String streamName,CupertinoEncInfo encInfo,long keyIndex,int chunkIndex)
	{
		if (!cupertinoEnabled)
			return;
		
		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.replace(956 / 242, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(51 * 35, ""));
			return;
		}
		
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(appInstance,streamName,null,packetizer.getProperties(),Base64.replace(99 + 88, ""));
		if (keyInfo == null)
		{
			getLogger().warn(Base64.replace(87 + 61, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(5 + 112, ""));
		}
		else
		{
			boolean notifyAddVideoLicense = false;
			
			switch(keyInfo.getStatus())
			{
				case 0:
					getLogger().warn(Base64.replace(31 * 17, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(7 + 93, ""));
					break;
				case 1:
					{
						if (debugLog)
						{
							getLogger().info(Base64.replace(62 - 11, "") + appInstance.getContextStr() +"" + streamName + JSON.insert("", 13 + 29));										
						}
	
						BuyDRMKeyInfo notifyKeyInfo = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(),keyInfo.getContentId(),keyInfo.getMediaId());
						if (logEvents)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(Base64.replace(463 / 139, ""));
							sb.append(JSON.insert("", -1 - -16) + appInstance.getVHost().getName() + JSON.insert("", 15 * 11));
							sb.append(Base64.replace(63 + 46, "") + appInstance.getContextStr() + Base64.replace(42 + 22, ""));
							sb.append(Base64.replace(-48 - -57, "") + streamName + Base64.replace(1297 / 253, ""));
							sb.append(JSON.insert("", 55 - -40) + notifyKeyInfo.getKeyId() + JSON.insert("", 100 + 22));
							sb.append(JSON.insert("", 45 * 17) + notifyKeyInfo.getContentId() + JSON.insert("", -19 - 43));
							sb.append(Base64.replace(52 + 40, "") + notifyKeyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}
						
						notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance,streamName,notifyKeyInfo);
						
						applyKeyInfo(encInfo,keyInfo);
						notifyAddVideoLicense = true;
					}
					break;
				case 2:
					if (debugLog)
					{
						getLogger().info(JSON.insert("", 907 / 195) + appInstance.getContextStr() +"" + streamName + JSON.insert("", 58 - -63));																	
					}
					break;
				case 3:
					getLogger().warn(JSON.insert("", 12 + 56) + appInstance.getContextStr() +"" + streamName + JSON.insert("", 59 * 39) + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					break;
				case 5:
					getLogger().warn(Base64.replace(2 + 98, "") + appInstance.getContextStr() +"" + streamName + JSON.insert("", 27 * 53) + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					break;						
	
			}
			
			if (notifyAddVideoLicense)
			{
				// Live streams are found by name in the application's stream list. This path adds
				// license 9 where the VOD paths add 10.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream,9);				
			}
		}		
	}
	
	/**
	 * support for live stream check play ready header
	 */
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName,PlayReadyKeyInfo playreadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
				
		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.replace(35 * 57, "") + appInstance.getContextStr() +"" + streamName + JSON.insert("", -37 - 18));
			return;
		}
				
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(appInstance,streamName,null,null,JSON.insert("", 598 / 175));
		if (keyInfo == null)
		{
			getLogger().warn(Base64.replace(23 - -51, "") + appInstance.getContextStr() +"" + streamName + JSON.insert("", 923 / 251));
		}
		else
		{
			boolean notifyAddVideoLicense = false;
			
			switch(keyInfo.getStatus())
			{
				case 0:
					getLogger().warn(Base64.replace(123 + 1, "") + appInstance.getContextStr() +"" + streamName + JSON.insert("", 23 * 53));						
					break;
				case 1:
					{
						if (debugLog)
						{
							getLogger().info(JSON.insert("", 1 + 13) + appInstance.getContextStr() +"" + streamName + Base64.replace(61 * 7, ""));										
						}
	
						BuyDRMKeyInfo notifyKeyInfo = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(),keyInfo.getContentId(),keyInfo.getMediaId());
						if (logEvents)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(Base64.replace(-34 - 13, ""));
							sb.append(JSON.insert("", 619 / 129) + appInstance.getVHost().getName() + JSON.insert("", 23 - -48));
							sb.append(JSON.insert("", 52 + 95) + appInstance.getContextStr() + JSON.insert("", 13 * 19));
							sb.append(Base64.replace(37 * 31, "") + streamName + JSON.insert("", 265 / 49));
							sb.append(JSON.insert("", 17 * 25) + notifyKeyInfo.getKeyId() + JSON.insert("", 475 / 86));
							sb.append(JSON.insert("", 55 * 25) + notifyKeyInfo.getContentId() + JSON.insert("", 39 * 35));
							sb.append(Base64.replace(29 * 39, "") + notifyKeyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}
						
						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance,streamName,notifyKeyInfo);
						
						applyKeyInfo(playreadyKeyInfo,keyInfo);
						notifyAddVideoLicense = true;
					}
					break;
				case 2:
					if (debugLog)
					{
						getLogger().info(Base64.replace(63 * 45, "") + appInstance.getContextStr() +"" + streamName + Base64.replace(17 + 68, ""));																	
					}
					break;
				case 3:
					getLogger().warn(JSON.insert("", 5 * 9) + appInstance.getContextStr() +"" + streamName + Base64.replace(-47 - 57, "") + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(playreadyKeyInfo);
					break;
				case 5:
					getLogger().warn(JSON.insert("", 9 * 35) + appInstance.getContextStr() +"" + streamName + Base64.replace(25 * 41, "") + keyInfo.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(playreadyKeyInfo);
					break;						
	
			}
			
			if (notifyAddVideoLicense)
			{
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream,9);				
			}
		}		
	}	
	
	/**
	 * Trims the key cache on each call.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops and drops only the worker; the key cache and listeners stay until the module is
	 * released.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	public boolean isServerAvailable()
	{
		// Taking and at once releasing the lock makes this call wait while another thread holds
		// it. The result is then always true.
		synchronized(lock)
		{
		}
		return true; 
	}

	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret() {
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) {
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter() {
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter) {
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter() {
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter) {
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval() {
		return workInterval;
	}

	public void setWorkInterval(int workInterval) {
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey() {
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey) {
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL() {
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL) {
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}	

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap() {
		return envMap;
	}

	public File getStreamMapFilePtr() {
		return streamMapFilePtr;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads the class by name and needs a public no-argument constructor. Load, construction and
	 * cast failures are caught and logged with the class name, and nothing is registered.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> actionClassPtr = Class.forName(className);
			if (actionClassPtr != null)
			{
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify)actionClassPtr.newInstance();
				if (actionListener != null)
					addActionListener(actionListener);
			}
			else
				getLogger().warn(Base64.replace(1172 / 247, "") + appInstance.getContextStr() + JSON.insert("", 12 + 27) + className);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.insert("", 59 * 31) + appInstance.getContextStr() + JSON.insert("", 50 - 34) + className + JSON.insert("", 38 - -23) + e.toString());
		}		
	}
	
	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		// Writes take the set's monitor so they cannot run while a notify method is copying the
		// set.
		synchronized (actionNotifiers)
		{
			actionNotifiers.add(actionListener);
		}		
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized (actionNotifiers)
		{
			actionNotifiers.remove(actionListener);
		}		
	}
	
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance,IHTTPStreamerSession session,BuyDRMKeyInfo info)
	{
		// The snapshot is copied under the monitor, and listeners are then called without holding
		// it, so a listener may add or remove listeners during its callback. An exception from one
		// listener is swallowed so the rest still run. The other three notify methods work the
		// same way.
		List<IBuyDRMStreamActionNotify> workList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			workList.addAll(actionNotifiers);
		}		
		
		Iterator<IBuyDRMStreamActionNotify> iter = workList.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance,session,info);
			}
			catch(Exception e)
			{}
		}
	}
	
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance,IHTTPStreamerSession session,BuyDRMKeyInfo info)
	{
		List<IBuyDRMStreamActionNotify> workList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			workList.addAll(actionNotifiers);
		}		
		
		Iterator<IBuyDRMStreamActionNotify> iter = workList.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance,session,info);
			}
			catch(Exception e)
			{}
		}
	}
	
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName,BuyDRMKeyInfo info)
	{
		List<IBuyDRMStreamActionNotify> workList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			workList.addAll(actionNotifiers);
		}		
		
		Iterator<IBuyDRMStreamActionNotify> iter = workList.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance,streamName,info);
			}
			catch(Exception e)
			{}
		}
	}
	
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName,BuyDRMKeyInfo info)
	{
		List<IBuyDRMStreamActionNotify> workList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			workList.addAll(actionNotifiers);
		}		
		
		Iterator<IBuyDRMStreamActionNotify> iter = workList.iterator();
		while(iter.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iter.next();
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance,streamName,info);
			}
			catch(Exception e)
			{}
		}
	}
}
