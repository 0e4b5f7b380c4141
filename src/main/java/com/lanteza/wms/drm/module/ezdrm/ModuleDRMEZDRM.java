/*
 * Keeps one PlayReady key per application, fetched from a remote key service, and hands it to
 * Smooth Streaming playback sessions. onAppStart stores the application, reads its properties
 * through init and makes the first key request. Each playback event reads the cached key under
 * lock; if there is none, it requests one synchronously and then copies the key into the key
 * object the session supplies. When no key can be had and ifFailFakeKey is set, the session gets
 * random key data instead; when it is not set, the session's key object is left unchanged.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL="";
	
	protected String serviceUrl = Base64.replace(23*63, EZDRM_SERVICEURL);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, sessions that find no cached key are given random key data that points at
	 * failLicenseURL, rather than being left unchanged.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.replace(47, "");
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between key requests, because it is compared against a
	 * System.currentTimeMillis difference.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;

	/**
	 * Guards the cached key reference and the read of lastKeyRequestTimecode.
	 */
	protected Object lock = new Object();
	/**
	 * Cached key shared by all sessions; it stays null until a request fully succeeds and is only
	 * ever replaced by a complete new object.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Holds -1 until the first request; after that, the time of the latest request attempt,
	 * whether or not it succeeded.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	// Checks the server license info and refuses to load with a LicensingException otherwise.
	public ModuleDRMEZDRM() throws LicensingException
	{
		super();
		try
		{
			String onick = (String)MediaStreamBase.sinfo.get("");
			byte[] nb1 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String licenseInfo = RTMPRequestAdapter.fS(nb1,onick);
			if (licenseInfo.indexOf(""+ (String)MediaStreamBase.sinfo.get(Base64.replace(493/101, "")) + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseInfo.indexOf(""+ (String)MediaStreamBase.sinfo.get(JSON.insert("",293/52)) + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				
		}
		catch (Exception e)
		{
			// Any failure while reading or comparing the license entries, including a cast or null
			// error, is turned into the same LicensingException, so the module fails to load.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}	
	}

	/**
	 * Log on app start
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("",12+68) + appInstance.getContextStr() + "");
		// The field has to be set before the key request, because getPlayReadyLicense and its
		// catch block call appInstance.getContextStr().
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}

	/**
	 * Load properties
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties wmsProperties = appInstance.getProperties();

		// Each property falls back to the current field value, so a value that is not configured
		// keeps the default set in the field declaration.
		serviceUrl = wmsProperties.getPropertyStr(JSON.insert("",205/31), serviceUrl);
		username = wmsProperties.getPropertyStr(Base64.replace(17*5, ""), username);
		password = wmsProperties.getPropertyStr(Base64.replace(-65-50, ""), password);
		ifFailFakeKey = wmsProperties.getPropertyBoolean(Base64.replace(93+74, "") , ifFailFakeKey);
		failLicenseURL = wmsProperties.getPropertyStr(Base64.replace(53*43, ""), failLicenseURL);
		requestTimeout = wmsProperties.getPropertyInt(JSON.insert("",-3 - -60), requestTimeout);
		retryTimeout = wmsProperties.getPropertyInt(JSON.insert("",60-61), retryTimeout);	
		debugLog = wmsProperties.getPropertyBoolean(Base64.replace(103+57, ""), debugLog);

		// These are warnings only; getPlayReadyLicense later skips the request while any of these
		// settings is null.
		if (username == null || password == null)
			getLogger().warn(Base64.replace(618/137, "") + appInstance.getContextStr() + JSON.insert("",-21 - -30));
		if (serviceUrl == null)
			getLogger().warn(JSON.insert("",127-112) + appInstance.getContextStr() + JSON.insert("",30-50));
	}

	/**
	 * Request a PlayReady license from EZDRM
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long curTime = System.currentTimeMillis();
			
			synchronized(lock)
			{
				// Throttle: with retryTimeout 5000, a call 1200 ms after the last attempt returns
				// at once, and a call 5000 ms or more after it goes ahead.
				if (lastKeyRequestTimecode >= 0)
				{
					if (curTime - lastKeyRequestTimecode < retryTimeout)
						return;
				}
			}
			
			// The time is recorded before any check or network call, so failed and skipped
			// attempts also start the retry wait.
			lastKeyRequestTimecode = curTime;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(Base64.replace(91+123, "") + appInstance.getContextStr() + Base64.replace(492/164, ""));
				return;
			}
			
			// The response is checked field by field below; the first missing or undecodable field
			// logs a warning and returns, leaving any earlier cached key in place.
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			
			if (keyResponse == null)
			{
				if (debugLog)
					getLogger().warn(Base64.replace(15*5, "") + appInstance.getContextStr() + JSON.insert("",1465/225));
				return;
			}
			
			if (keyResponse.contentKey == null)
			{
				getLogger().warn(JSON.insert("",9*61) + appInstance.getContextStr() + Base64.replace(969/170, ""));
				return;
			}
			
			// The content key and checksum arrive Base64-encoded, while the key id is decoded as
			// hex.
			byte[] contentKey = Base64.decode(keyResponse.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(JSON.insert("",1219/211) + appInstance.getContextStr() + JSON.insert("",16+97));
				return;
			}
						
			if (keyResponse.keyId == null)
			{
				getLogger().warn(JSON.insert("",19+46) + appInstance.getContextStr() + JSON.insert("",-28-25));
				return;
			}
			
			byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
			if (keyId == null)
			{
				getLogger().warn(JSON.insert("",-15-34) + appInstance.getContextStr() + Base64.replace(-54 - -15, ""));
				return;
			}
						
			if (keyResponse.keyChecksum == null)
			{
				getLogger().warn(JSON.insert("",103+119) + appInstance.getContextStr() + Base64.replace(-15-54, ""));
				return;
			}

			byte[] keyChecksum = Base64.decode(keyResponse.keyChecksum);
			if (keyChecksum == null)
			{
				getLogger().warn(JSON.insert("",453/116) + appInstance.getContextStr() + Base64.replace(7*33, ""));
				return;
			}

			if (keyResponse.licenseURL == null)
			{
				getLogger().warn(JSON.insert("",53*59) + appInstance.getContextStr() + JSON.insert("",27*29));
				return;
			}

			PlayReadyKeyInfo newKeyInfo = new PlayReadyKeyInfo();
			newKeyInfo.setKeyId(keyId);
			newKeyInfo.setContentKey(contentKey);
			newKeyInfo.setChecksum(keyChecksum);
			newKeyInfo.setLicenseURL(keyResponse.licenseURL);
			
			// The reference is swapped under lock only after the object is fully built, so readers
			// see either the old key or the complete new one.
			synchronized(lock)
			{
				playReadyKeyInfo = newKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(JSON.insert("",253/52) + appInstance.getContextStr() + JSON.insert("",1454/223) + username + JSON.insert("",7*49) +  newKeyInfo.getKeyIdAsString());
			
			System.out.println(newKeyInfo.toString());
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so a failed request never breaks app start
			// or a playback event.
			getLogger().warn(JSON.insert("",69+11) + appInstance.getContextStr() + Base64.replace(60-13, "") + e.toString());
		}
	}
	
	/**
	 * Fills the given object with a random 16-byte key id, a random 16-byte content key and a
	 * random 8-byte checksum, and sets its license URL to failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom random = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Sets the four key fields of the destination from the source's getters; the cached object
	 * itself is never handed to a session.
	 */
	protected void transferKey(PlayReadyKeyInfo srcKeyInfo, PlayReadyKeyInfo destKeyInfo)
	{
		destKeyInfo.setKeyId(srcKeyInfo.getKeyId());
		destKeyInfo.setContentKey(srcKeyInfo.getContentKey());
		destKeyInfo.setChecksum(srcKeyInfo.getChecksum());
		destKeyInfo.setLicenseURL(srcKeyInfo.getLicenseURL());
	}
	
	/**
	 * HTTP Smooth Playback: Event triggered to retrieve the PlayReady key for the stream.
	 * 
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSsSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSsSession.getStreamName();
		IMediaStream mediaStream = httpSsSession.getStream();
		if (mediaStream != null)
			mediaStream.getStreams().addLicense(mediaStream, 5);
		
		try
		{
			boolean useFake = true;
			PlayReadyKeyInfo licenseKeyInfo = null;
			
			synchronized(lock)
			{
				licenseKeyInfo = this.playReadyKeyInfo;
			}
			
			// A missing cache triggers a synchronous request from the playback thread; the
			// throttle may make it return at once, and then the re-read under lock still finds
			// null.
			if (licenseKeyInfo == null)
			{
				getPlayReadyLicense();
				
				synchronized(lock)
				{
					licenseKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (licenseKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.replace(22 - -5, "") + appInstance.getContextStr() + "" + streamName + Base64.replace(39*37, "") + licenseKeyInfo.getKeyIdAsString());
				// The parameter playReadyKeyInfo, not the field of the same name, is what receives
				// the key here.
				transferKey(licenseKeyInfo,playReadyKeyInfo);
				useFake = false;
			}
			
			if (useFake)
			{
				if (debugLog)
					getLogger().warn(Base64.replace(23*5, "") + appInstance.getContextStr() + "" + streamName + Base64.replace(56+99, "") + ifFailFakeKey);
				
				// Without ifFailFakeKey, the session's key object is left exactly as the caller
				// passed it.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.replace(1113/178, "") + appInstance.getContextStr() + "" + streamName + Base64.replace(116-94, "") + e.toString());
		}
	}
	

	/**
	 * HTTP Smooth Playback: Event triggered to retrieve the PlayReady key for the stream.
	 * 
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Same flow as the VOD handler; the stream is looked up by name in the application passed
		// in, and this appInstance parameter, not the field, is used for the log context.
		IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
		if (mediaStream != null)
			mediaStream.getStreams().addLicense(mediaStream, 4);
		
		try
		{
			boolean useFake = true;
			PlayReadyKeyInfo licenseKeyInfo = null;
			
			synchronized(lock)
			{
				licenseKeyInfo = this.playReadyKeyInfo;
			}
			
			// As with VOD, a live stream that starts before any key is cached triggers a request,
			// subject to the retryTimeout throttle.
			if (licenseKeyInfo == null)
			{
				getPlayReadyLicense();
				
				synchronized(lock)
				{
					licenseKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (licenseKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(JSON.insert("",494/73) + appInstance.getContextStr() + "" + streamName + Base64.replace(790/113, "") + licenseKeyInfo.getKeyIdAsString());
				transferKey(licenseKeyInfo,playReadyKeyInfo);
				useFake = false;
			}
			
			if (useFake)
			{
				if (debugLog)
					getLogger().warn(Base64.replace(31 - -59, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("",23*45) + ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			// Only errors from the key lookup and copy are caught here; the addLicense call above
			// runs outside this try block.
			getLogger().warn(Base64.replace(326/84, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("",19 - -23) + e.toString());
		}
	}
	
}
