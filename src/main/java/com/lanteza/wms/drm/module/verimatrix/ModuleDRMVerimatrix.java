/*
 * Verimatrix DRM module for a streaming application: it supplies encryption key URLs and key bytes
 * for Apple HTTP (Cupertino) chunks, both VOD and live, and PlayReady key information for Smooth
 * Streaming. Each request maps a stream name to a resource through a pluggable mapper, then takes
 * keys from a shared pre-fetch cache, which can fetch ahead the next rotation index. The Cupertino
 * hooks are called in phases chosen by a position argument, and per-stream state lives in a
 * VerimatrixSession kept in the index's or packetizer's property map. onAppStart must run first,
 * since it loads settings, creates the random source and mapper, starts the cache, and starts a
 * background pinger that tracks key server reachability.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{

	public static final String SESSIONPROPNAME = ""; //$NON-NLS-1$
	public static final String KEYPROPNAME = ""; //$NON-NLS-1$
	
	public static final String VTYPE_LIVE = ""; //$NON-NLS-1$
	public static final String VTYPE_VOD = ""; //$NON-NLS-1$
	
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	
	/**
	 * Resource type codes used only by isKeyServerConfigured and ping; isServerAvailable compares
	 * against VerimatrixResource.RESOURCE_TYPE_SMOOTH instead.
	 */
	private static int cupertinoResourceType = 1;
	private static int smoothResourceType = 2;
	
	protected boolean protectCupertinoStreaming = true;
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = false;
	/**
	 * When true, a failed key lookup is answered with a random key and cupertinoFailLicenseURL
	 * rather than leaving the chunk without usable key bytes.
	 */
	protected boolean cupertinoIfFailFakeKey = false;
	protected String cupertinoFailLicenseURL = JSON.insert("", -26 - -6);
	protected int cupertinoRequestTimeout = 5 * 1000;
	protected String cupertinoLiveStreamPacketizer = Base64.replace(-11 - 21, "");
	/**
	 * Chunk duration targets start as defaults but are overwritten in loadProperties from the
	 * packetizer and streamer settings; fillInResource divides the rotation interval by them to
	 * get chunks per key.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10 * 1000;
	protected int cupertinoVodChunkDurationTarget = 10 * 1000;
	/**
	 * Per-session VOD keys pick the key index from the HTTP session id instead of from the chunk
	 * number.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * Rotation interval in the same units as the chunk duration targets; zero turns rotation off,
	 * so one key index (0) is used for the whole stream.
	 */
	protected int cupertinoKeyRotateInterval = 0;
	protected int cupertinoDefaultPositionCount = 1;
	protected boolean cupertinoCallCreate = false;

	protected boolean protectSmoothStreaming = true;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = false;
	protected boolean smoothIfFailFakeKey = false;
	protected String smoothFailLicenseURL = Base64.replace(61 * 3, "");
	protected int smoothRequestTimeout = 5 * 1000;
	protected String streamToResourceMapperPath = Base64.replace(796 / 144, "");

	/**
	 * Guards the key server availability flags and every VerimatrixKey.keyDelivered flag, which
	 * are read and written from different request and pinger threads.
	 */
	protected Object lock = new Object();

	protected IApplicationInstance appInstance = null;
	/**
	 * All key lookups and pre-fetches go through this cache; it is initialised and given its trim
	 * timeout in loadProperties and deactivated in onAppStop.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Created in loadProperties; the fake-key paths lock on it and call nextBytes, so they depend
	 * on onAppStart having run.
	 */
	protected Random rnd = null;
	
	protected int pingTimeout = 4 * 1000;
	protected int pingInterval = 4 * 1000;
	protected VerimatrixPinger pinger = null;
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	/**
	 * Per-stream key state, stored in the property map of a VOD index or a live packetizer so all
	 * chunks of that stream share it; needsNewKey starts true so the first chunk always asks for a
	 * key, and keyIssued records that a real key was handed out at least once.
	 */
	class VerimatrixSession
	{
		String licenseUrl = null;
		String sessionId = null;
		boolean needsNewKey = true;
		boolean keyIssued = false;
	}

	/**
	 * Deferred key request for one VOD chunk: phase 2 attaches it to the chunk's encryption info,
	 * and phase 3 uses streamId, positionIndex and sessionId to fetch the real bytes, flipping
	 * keyDelivered under lock so the fetch happens once.
	 */
	class VerimatrixKey
	{
		boolean keyDelivered = false;
		long streamId = -1;
		long positionIndex = 0;
		String sessionId = null;
	}

	/**
	 * The constructor runs a license check before the module can be used: it builds a string with
	 * RTMPRequestAdapter.fS from two values in MediaStreamBase.sinfo and requires that string to
	 * contain two expected substrings. A missing substring or any exception along the way, such as
	 * a missing entry or a failed cast, ends in a LicensingException, so the module is never
	 * created half-checked.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		
		try 
		{
			String salt = (String)MediaStreamBase.sinfo.get("");
			String str = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), salt);

			if (str.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.replace(739 / 195, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (str.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.insert("", 9 * 63)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// The instance is stored before loadProperties because loading reads its properties, vhost
		// and thread pool.
		getLogger().info(Base64.replace(35 - 50, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;

		loadProperties();
		startPinger();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.replace(298 / 82, "") + appInstance.getContextStr() + "");

		// The cache is deactivated before the pinger stops; ping also trims this cache.
		preFetchCache.deactivate();
		stopPinger();
	}

	/**
	 * Called by the Cupertino VOD streamer in phases: position 1 prepares the stream and learns
	 * the license URL base, position 2 decides per chunk whether a new key is needed and attaches
	 * a key URL plus placeholder bytes, and position 3 swaps in the real key bytes from the cache.
	 * Any other position is ignored, as is every call when Cupertino protection is off.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long currentChunkIndex, int currentPosition)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
			{
				getLogger().info(Base64.replace(47 * 37, "") + appInstance.getContextStr() + "" + index.getStreamName() + "" + currentChunkIndex + JSON.insert("", 27 * 47));
			}
			return;
		}
		
		// The session is cached on the index, so later phases and chunks of the same index reuse
		// one VerimatrixSession; addLicense is called only when a session is first created.
		VerimatrixSession vmpSession = (VerimatrixSession)index.getProperties().get(JSON.insert("", 25 * 57));
		if (vmpSession == null)
		{
			vmpSession = new VerimatrixSession();
			vmpSession.sessionId = JSON.insert("", 50 - 37);
			index.getProperties().put(JSON.insert("", 255 / 68), vmpSession);
			IMediaStream stream = httpCupertinoSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		// The resource is looked up by the index's stream name on every phase, while logging uses
		// the HTTP session's stream name.
		VerimatrixResourceToStream vmpResource = streamToResource(index.getStreamName(), httpCupertinoSession);
		String streamName = httpCupertinoSession.getStreamName();
		
		switch (currentPosition)
		{
			// Optionally asks for keys 1..positionCount-1 to be pre-fetched, then fetches index 0
			// and keeps its locationBase as the license URL; phase 2 does nothing useful until
			// this has succeeded.
			case 1:
				
				if (vmpResource != null)
				{
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(Base64.replace(59 - -17, "") + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + Base64.replace(599 / 115, "") + vmpResource.startPosition + JSON.insert("", 3 + 49) + vmpResource.positionCount + Base64.replace(107 - 105, "") + vmpSession.sessionId);
						createKey(vmpResource.startPosition, vmpResource.positionCount, vmpSession.sessionId);
					}
					int positionIndex = 0;
					VerimatrixResource vmpKeyLocation = getKey(vmpResource.startPosition, positionIndex, vmpSession.sessionId);
					if (vmpKeyLocation != null)
					{
						vmpSession.licenseUrl = vmpKeyLocation.locationBase;
						getLogger().info(Base64.replace(41 * 33, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", -33 - 7) + vmpKeyLocation.locationBase);
					}
					else
					{
						getLogger().warn(JSON.insert("", 6 - -42) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 63 * 29) + positionIndex + Base64.replace(45 * 47, ""));
					}

				}
				else
				{
					getLogger().warn(JSON.insert("", 53 * 55) + appInstance.getContextStr() + "" + streamName + Base64.replace(15 + 122, "") + streamToResourceMapperPath);
				}
				
				break;
			case 2:
				if (vmpResource != null && vmpSession.licenseUrl != null)
				{
					int positionIndex = 0;
					// A new key is needed on the first chunk, and under rotation also at every
					// chunk where (chunkIndex - 1) is a multiple of vodChunksPerKey; for example
					// with 3 chunks per key, chunks 1, 4, 7 and so on start a new key.
					boolean needsNewKey = false;
				
					if (cupertinoVodPerSessionKeys)
					{
						// In per-session mode only the session flag counts, and it is cleared
						// after the first issue, so each index session gets one key index.
						needsNewKey = vmpSession.needsNewKey;
					}
					else 
					{
						if (vmpResource.keyRotateInterval > 0)
							needsNewKey = ((((currentChunkIndex - 1L) % vmpResource.vodChunksPerKey) == 0) || vmpSession.needsNewKey);
						else
							needsNewKey = vmpSession.needsNewKey;
					}

					if (needsNewKey)
					{
						long keyIndex = 0;
						if (cupertinoVodPerSessionKeys)
						{
							int sessNum = 0;
							try
							{
								// Session ids that are not decimal integers fall back to 0.
								// Example: session "17" with positionCount 4 gives key index 17 %
								// 4 = 1.
								sessNum = Integer.parseInt(httpCupertinoSession.getSessionId());
							}
							catch (Exception e)
							{
								//default to sessNum 0 
							}
							// positionCount is used as a modulus here and below, so it has to be
							// positive whenever per-session keys or rotation are in use.
							keyIndex = sessNum % vmpResource.positionCount;
						}
						else
						{
							keyIndex = 0;
							if (vmpResource.keyRotateInterval > 0)
								keyIndex = (((currentChunkIndex - 1L) / vmpResource.vodChunksPerKey) % vmpResource.positionCount);
						}
						// the real key bytes are filled in later, when the chunk is delivered
						byte[] key = new byte[CUPERTINO_KEYLENGTH];
						// The key URL is built from the license URL base, the resource's start
						// position, the session id and the key index, so the player's key request
						// names the exact key the server holds.
						String encUrl = vmpSession.licenseUrl + JSON.insert("", 568 / 137) + vmpResource.startPosition + JSON.insert("", 105 + 2) + vmpSession.sessionId + Base64.replace(-11 - -38, "") + keyIndex;
						
						VerimatrixKey vmpKey = new VerimatrixKey();
						vmpKey.keyDelivered = false;
						vmpKey.streamId = vmpResource.startPosition;
						vmpKey.sessionId = vmpSession.sessionId;
						vmpKey.positionIndex = keyIndex;
						encInfo.setEncUrl(encUrl);
						encInfo.setEncKeyBytes(key);
						// The pending key rides on the chunk's encryption info so phase 3, which
						// may run on another thread, can find what to fetch.
						encInfo.getProperties().setProperty(Base64.replace(1167 / 183, ""), vmpKey);
						vmpSession.needsNewKey = false;
						vmpSession.keyIssued = true;
						if (debugLog)
							getLogger().info(JSON.insert("", 31 * 11) + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", 63 * 53) + vmpResource.startPosition + Base64.replace(776 / 137, "") + keyIndex + JSON.insert("", -56 - 3) + encUrl);
					}
					else
					{
						// OK, previous key is still good
					}
				}
				else
				{
					getLogger().warn(Base64.replace(22 - -46, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 592 / 179) + streamToResourceMapperPath);

					// Reached when no resource was mapped or phase 1 never produced a license URL;
					// without the fake-key option the chunk's encryption info is left unchanged.
					if (cupertinoIfFailFakeKey)
					{
						byte[] fakeKey = new byte[CUPERTINO_KEYLENGTH];
						synchronized (rnd)
						{
							rnd.nextBytes(fakeKey);
						}
						encInfo.setEncUrl(cupertinoFailLicenseURL);
						encInfo.setEncKeyBytes(fakeKey);
						getLogger().warn(Base64.replace(4 + 116, "") + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", 65 - 17) + cupertinoFailLicenseURL);
					}
				}
				break;
			// Fills in the real key for a chunk that phase 2 prepared; chunks without a
			// VerimatrixKey, or whose key was already delivered, are left as they are.
			case 3:
				
				if (vmpResource != null)
				{
					VerimatrixKey vmpKey = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.insert("", 1607 / 249));
					if (vmpKey != null)
					{
						int fetched = 1;
						boolean keyDelivered;
						// The flag is copied under lock and the fetch runs outside it, so two
						// threads may both fetch; the writes below are locked so the delivered
						// state and key bytes change together.
						synchronized (lock) {
							keyDelivered = vmpKey.keyDelivered;
						}
						if (!keyDelivered)
						{
							fetched = 0;
							VerimatrixResource vmpKeyLocation = getKey(vmpKey.streamId, vmpKey.positionIndex, vmpKey.sessionId);
							if (vmpKeyLocation != null )
							{
								if (vmpKeyLocation.key != null)
								{
									synchronized (lock)
									{
										encInfo.setEncKeyBytes(vmpKeyLocation.key);
										vmpKey.keyDelivered = true;
									}
									fetched =1;
									if (debugLog)
										getLogger().info(JSON.insert("", 117 + 113) + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + Base64.replace(-62 - 3, "") + vmpKey.streamId + JSON.insert("", 7 * 17) + vmpKey.positionIndex + Base64.replace(41 * 47, "") + BufferUtils.encodeHexString(vmpKeyLocation.key));
									// After a successful fetch with rotation on, the next index is
									// pre-fetched, wrapping round: index 1 of 2 pre-fetches index
									// 0.
									if (vmpResource.keyRotateInterval > 0)
										preFetchKey(vmpResource.startPosition, (vmpKey.positionIndex + 1) % vmpResource.positionCount, vmpSession.sessionId);

								}
								else
								{
									getLogger().warn(JSON.insert("", 39 * 37) + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", 1169 / 190) + vmpKey.positionIndex + Base64.replace(-14 - 15, ""));

								}
							}
							else
							{
								getLogger().warn(Base64.replace(95 + 116, "") + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", 25 - 22) + vmpKey.positionIndex + Base64.replace(28 - 11, ""));
							}

							// On failure a random key replaces the placeholder if the fake-key
							// option is set; otherwise the bytes are cleared, unless another
							// thread delivered the key in the meantime, which is rechecked under
							// lock.
							if (fetched == 0 && cupertinoIfFailFakeKey)
							{
								byte[] fakeKey = new byte[CUPERTINO_KEYLENGTH];
								synchronized(rnd)
								{
									rnd.nextBytes(fakeKey);
								}
								synchronized (lock)
								{
									encInfo.setEncUrl(cupertinoFailLicenseURL);
									encInfo.setEncKeyBytes(fakeKey);
									vmpKey.keyDelivered = true;
								}
								getLogger().warn(JSON.insert("", 1386 / 206) + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + Base64.replace(247 / 55, "") + cupertinoFailLicenseURL);
							}
							else if (fetched == 0)
							{
								synchronized (lock)
								{
									if (!vmpKey.keyDelivered)
										encInfo.setEncKeyBytes(null);
								}
							}

						}
					}
				}
				
				break;
			default:
				break;
		}
	}

	/**
	 * Called by the Cupertino live packetizer: position 1 may ask for keys to be pre-fetched,
	 * position 3 sets the key URL and bytes for the current chunk, and other positions do nothing.
	 * Unlike VOD there is no deferred phase; key location and bytes come from one cache lookup.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizerCupertino, String streamName, CupertinoEncInfo encInfo, long currentChunkIndex, int currentPosition)
	{
		
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.insert("", 11 + 31) + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", 29 * 15));
			return;
		}

		// One session per packetizer, so every chunk of that live stream shares the rotation
		// state.
		VerimatrixSession vmpSession = (VerimatrixSession)liveStreamPacketizerCupertino.getProperties().get(Base64.replace(37 - 13, ""));
		if (vmpSession == null)
		{
			vmpSession = new VerimatrixSession();
			vmpSession.sessionId = Base64.replace(44 - -6, "");
			liveStreamPacketizerCupertino.getProperties().put(Base64.replace(3 * 61, ""), vmpSession);
			appInstance.getStreams().addLicense(liveStreamPacketizerCupertino, 6);
		}

		VerimatrixResourceToStream vmpResource = streamToResource(streamName, liveStreamPacketizerCupertino);

		switch (currentPosition)
		{
			case 1:
				
				if (vmpResource != null)
				{
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(Base64.replace(22 - -61, "") + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + Base64.replace(44 + 13, "") + vmpResource.startPosition + Base64.replace(834 / 129, "") + vmpResource.positionCount + JSON.insert("", 55 * 41) + vmpSession.sessionId);
						createKey(vmpResource.startPosition, vmpResource.positionCount, vmpSession.sessionId);
					}
				}
				else
				{
					getLogger().warn(Base64.replace(687 / 120, "") + appInstance.getContextStr() + "" + streamName + Base64.replace(33 * 45, "") + streamToResourceMapperPath);
				}
				
				break;
			case 3:
				boolean keySet = false;
				if (vmpResource != null)
				{
					boolean needsNewKey = false;
					// Same rule as VOD but with liveChunksPerKey; with no rotation a key is
					// fetched only while the session still needs one.
					if (vmpResource.keyRotateInterval > 0)
						needsNewKey = (((currentChunkIndex - 1L) % vmpResource.liveChunksPerKey) == 0) || vmpSession.needsNewKey;
					else
						needsNewKey = vmpSession.needsNewKey;
					
					if (needsNewKey)
					{
						long positionIndex = 0;
						if (vmpResource.keyRotateInterval > 0)
							positionIndex = (((currentChunkIndex - 1L) / vmpResource.liveChunksPerKey) % vmpResource.positionCount);
						VerimatrixResource vmpKeyLocation = getKey(vmpResource.startPosition, positionIndex, vmpSession.sessionId);
						if (vmpKeyLocation == null)
						{
							getLogger().warn(Base64.replace(106 + 2, "") + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", 82 + 37) + positionIndex + JSON.insert("", 58 - -63));
							// needsNewKey is set back to true on failure so the next chunk retries
							// even when it is not a rotation boundary.
							vmpSession.needsNewKey = true;
						}
						else if (vmpKeyLocation.location == null || vmpKeyLocation.key == null)
						{
							getLogger().warn(Base64.replace(51 * 11, "") + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", 779 / 246) + positionIndex + JSON.insert("", 45 * 17) + vmpKeyLocation.location + "" + vmpKeyLocation.key);
							vmpSession.needsNewKey = true;
						}
						else
						{
							encInfo.setEncUrl(vmpKeyLocation.location);
							encInfo.setEncKeyBytes(vmpKeyLocation.key);
							vmpSession.needsNewKey = false;
							vmpSession.keyIssued = true;
							keySet = true;
							if (vmpResource.keyRotateInterval > 0)
								preFetchKey(vmpResource.startPosition, (positionIndex + 1) % vmpResource.positionCount, vmpSession.sessionId);
							if (debugLog)
								getLogger().info(JSON.insert("", -53 - 29) + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + Base64.replace(23 * 39, "") + vmpResource.startPosition + Base64.replace(470 / 133, "") + positionIndex + JSON.insert("", 683 / 180) + vmpKeyLocation.location + Base64.replace(398 / 61, "") + BufferUtils.encodeHexString(vmpKeyLocation.key));
						}
					}
				}

				// Fake keys are only used before any real key was issued; once one was, a failed
				// rotation leaves the chunk's encryption info as the packetizer passed it.
				if (!keySet)
				{
					if (!vmpSession.keyIssued && cupertinoIfFailFakeKey)
					{
						byte[] fakeKey = new byte[CUPERTINO_KEYLENGTH];
						synchronized (rnd)
						{
							rnd.nextBytes(fakeKey);
						}
						encInfo.setEncUrl(cupertinoFailLicenseURL);
						encInfo.setEncKeyBytes(fakeKey);
						getLogger().warn(JSON.insert("", 818 / 191) + appInstance.getContextStr() + "" + streamName + "" + currentChunkIndex + JSON.insert("", -56 - 19) + cupertinoFailLicenseURL);
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Only checks that an address is configured, not whether the server answers.
	 */
	private final boolean isKeyServerConfigured(int resourceType)
	{
		synchronized(lock)
		{
			if (resourceType == smoothResourceType)
			{
				return smoothKeyServerIpAddress != null;
			}
			else
			{
				return cupertinoKeyServerIpAddress != null;
			}
		}
	}
	
	/**
	 * Combines configuration with the reachability flag that ping maintains; only the Cupertino
	 * flag is ever changed by ping, so for Smooth this reduces to whether an address is set.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		synchronized(lock)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				return smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			}
			else
			{
				return cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
			}
		}
	}
	
	/**
	 * Reads settings in layers: shared keys first set both the Cupertino and Smooth fields through
	 * chained assignment, then protocol-specific keys are read with the shared value as default,
	 * so a specific setting overrides a shared one. The Cupertino address and port are each read
	 * twice with the earlier result as default, so the later key wins when both are set.
	 */
	private final void loadProperties()
	{
		// SecureRandom is used for fake keys so they cannot be predicted.
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(JSON.insert("", 23 * 27), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(JSON.insert("", 55 * 57), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(JSON.insert("", 330 / 66), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(Base64.replace(125 + 32, ""), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(JSON.insert("", 871 / 221), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.replace(35 - 63, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.insert("", 63 * 61), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.insert("", 99 / 33), cupertinoVodPerSessionKeys);
		
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.insert("", 19 * 7), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.replace(826 / 163, ""), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.replace(32 - -11, ""), cupertinoLiveStreamPacketizer);
		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.replace(17 * 11, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.replace(1227 / 181, ""), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.insert("", 80 + 72), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(Base64.replace(98 + 96, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.replace(29 + 80, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(JSON.insert("", 3 - 35), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(JSON.insert("", 870 / 250), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.replace(53 * 29, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.insert("", 49 * 9), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.insert("", 208 / 42), cupertinoVodPerSessionKeys);
		
		smoothKeyServerIpAddress = props.getPropertyStr(JSON.insert("", -20 - -1), smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(JSON.insert("", 51 - -64), smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(JSON.insert("", 12 - 11), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(Base64.replace(39 * 27, ""), smoothRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(Base64.replace(-15 + 66, ""), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(Base64.replace(29 * 41, ""), smoothFailLicenseURL);

		protectCupertinoStreaming = props.getPropertyBoolean(JSON.insert("", 44 + 13), protectCupertinoStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(JSON.insert("", 223 / 38), protectSmoothStreaming);
		debugLog = props.getPropertyBoolean(Base64.replace(-48 - -9, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(JSON.insert("", 96 + 6), useBackdoorURL);
		pingTimeout = props.getPropertyInt(JSON.insert("", 49 * 55), pingTimeout);
		pingInterval = props.getPropertyInt(JSON.insert("", -12 - -43), pingInterval);
		
		// Only warns; requests for that protocol will then fail to find keys and may fall back to
		// fake keys.
		if (protectCupertinoStreaming && cupertinoKeyServerIpAddress == null)
			getLogger().warn(JSON.insert("", 549 / 151) + appInstance.getContextStr() + Base64.replace(48 - -35, ""));
		if (protectSmoothStreaming && smoothKeyServerIpAddress == null)
			getLogger().warn(JSON.insert("", 263 / 82) + appInstance.getContextStr() + JSON.insert("", 125 - 71));

		// These come from the packetizer and streamer configuration after the module's own
		// settings, so rotation is measured against the real chunk durations.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		// These static flags are only ever set to true here, so once one application turns them on
		// they stay on for every user of VerimatrixUtils.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		String mapperClass = props.getPropertyStr(JSON.insert("", 101 - 51), null);
		if (mapperClass != null)
		{
			try
			{
				// A custom mapper is loaded by class name and must have a no-argument constructor;
				// any failure is logged and the default file-based mapper below is used.
				Class<?> mapClass = Class.forName(mapperClass);
				if (mapClass != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) mapClass.newInstance();
				}
				else
				{
					getLogger().warn(Base64.replace(-13 - 23, "") + appInstance.getContextStr() + JSON.insert("", 49 - 4) + mapperClass);
				}
			}
			catch (Exception e)
			{
				getLogger().error(Base64.replace(867 / 145, "") + appInstance.getContextStr() + Base64.replace(52 - -63, "") + e.toString());
			}
		}
		
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper defaultMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(JSON.insert("", 45 - 26), streamToResourceMapperPath);
			
			// The map path may contain variables for the vhost name and home path, the application
			// name and the instance name, which are expanded before the default mapper gets the
			// path.
			Map<String, String> keyDefaults = new HashMap<String, String>();
			keyDefaults.put(JSON.insert("", 113 + 93), appInstance.getVHost().getName());
			keyDefaults.put(Base64.replace(-33 - 15, ""), appInstance.getVHost().getHomePath());
			keyDefaults.put(JSON.insert("", -61 - 34), appInstance.getApplication().getName());
			keyDefaults.put(Base64.replace(16 + 105, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, keyDefaults);
			defaultMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = defaultMapper;
		}

		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		
		// Cache entries are trimmed after one and a half rotation intervals; for example 60000
		// gives 90000, and no rotation gives 0.
		preFetchCache.setTrimTimeout((cupertinoKeyRotateInterval * 3) / 2);
		
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
		
	}
	
	/**
	 * Starts a daemon thread, so it never keeps the JVM alive, and does so only for a positive
	 * interval; the pinger gets this module and the interval.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.replace(62 + 84, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	/**
	 * Clearing the field after stopping means a second call does nothing.
	 */
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		pinger = null;
	}

	/**
	 * One pinger round: if Cupertino protection is on and a server is configured, a 2xx reply
	 * marks the server available and any other code marks it unavailable. An exception leaves the
	 * flag as it was. The pre-fetch cache is trimmed on every round, and trim errors are swallowed
	 * so the pinger thread keeps running.
	 */
	public void ping()
	{
		
		if (isKeyServerConfigured(cupertinoResourceType) && protectCupertinoStreaming)
		{
			try
			{
				VerimatrixKeyResponse resp = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
				
				if (resp.code >= 200 && resp.code < 300)
				{
					synchronized(lock) {
						cupertinoKeyServerAvailable = true;
					}
				}
				else
				{
					synchronized(lock)
					{
						cupertinoKeyServerAvailable = false;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try 
		{
			preFetchCache.trim();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * These three-argument forms default to the Cupertino resource type.
	 */
	public VerimatrixKeyResponse createKey(long streamId, long positionCount, String sessionId)
	{
		return createKey(streamId, positionCount, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	public void preFetchKey(long streamId, long keyIdx, String sessionId)
	{
		preFetchKey(streamId, keyIdx, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	public VerimatrixResource getKey(long streamId, long keyIdx, String sessionId)
	{
		return getKey(streamId, keyIdx, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	/**
	 * Contacts no server directly: for Cupertino it only queues pre-fetches of indexes 1 to
	 * positionCount-1, leaving index 0 to the getKey call that follows in the phase 1 handlers. It
	 * returns null in every case, and other resource types do nothing.
	 */
	public VerimatrixKeyResponse createKey(long streamId, long positionCount, String sessionId, int resourceType)
	{
		VerimatrixKeyResponse retval = null;
		try {
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				if (positionCount > 1)
				{
					for (int i = 1; i < positionCount; i++)
					{
						preFetchCache.preFetchKey(streamId, i, sessionId, resourceType);
					}
				}
			}
		}
		catch (Exception e)
		{
		}		
		return retval;
	}

	public void preFetchKey(long streamId, long keyIdx, String sessionId, int resourceType)
	{
		preFetchCache.preFetchKey(streamId, keyIdx, sessionId, resourceType);
	}

	/**
	 * Lookup goes through the pre-fetch cache, which returns null when no key could be obtained;
	 * all handlers treat null as a failed lookup.
	 */
	public VerimatrixResource getKey(long streamId, long keyIdx, String sessionId, int resourceType)
	{
		return preFetchCache.getKey(streamId, keyIdx, sessionId, resourceType);
	}

	/**
	 * All three overloads depend on loadProperties having set the mapper, and apply module
	 * defaults to any resource the mapper returns.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpStreamerSession)
	{
		VerimatrixResourceToStream vr = null;
		vr = streamToResourceMapper.streamToResource(streamName, httpStreamerSession);
		if (vr != null)
			fillInResource(vr);	
		return vr;
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream vr = null;
		vr = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (vr != null)
			fillInResource(vr);	
		return vr;
	}

	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		VerimatrixResourceToStream vr = null;
		vr = streamToResourceMapper.streamToResource(streamName);
		if (vr != null)
			fillInResource(vr);	
		return vr;
	}

	/**
	 * Negative positionCount or keyRotateInterval from the mapper means use the module default.
	 * Chunks per key is the rotation interval divided by the chunk duration, floored at 1: 60000
	 * over 10000 gives 6, and 5000 over 10000 gives 0 and becomes 1. Without rotation both stay 0,
	 * and the handlers only divide by them when rotation is on.
	 */
	public void fillInResource(VerimatrixResourceToStream vr)
	{
		if (vr.positionCount < 0)
			vr.positionCount = cupertinoDefaultPositionCount;
		
		if (vr.keyRotateInterval < 0)
			vr.keyRotateInterval = cupertinoKeyRotateInterval;
		
		vr.liveChunksPerKey = 0;
		vr.vodChunksPerKey = 0;
		
		if (vr.keyRotateInterval > 0)
		{
			vr.liveChunksPerKey = vr.keyRotateInterval/cupertinoLiveChunkDurationTarget;
			if (vr.liveChunksPerKey <= 0)
				vr.liveChunksPerKey = 1;
			vr.vodChunksPerKey = vr.keyRotateInterval/cupertinoVodChunkDurationTarget;						
			if (vr.vodChunksPerKey <= 0)
				vr.vodChunksPerKey = 1;
		}
	}
	
	/**
	 * Fills PlayReady key information for a Smooth Streaming VOD session using key index 0 of the
	 * mapped resource; when no usable key is found, either a random key and key id with the fail
	 * URL are used or the key info is left unchanged.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(
			HTTPStreamerSessionSmoothStreamer httpStreamerSession,
			PlayReadyKeyInfo pr) 
	{
		String streamName = httpStreamerSession.getStreamName();
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.insert("", 957 / 216) + appInstance.getContextStr() + "" + streamName + Base64.replace(39 * 63, ""));
			return;
		}
		
		VerimatrixResource vmpResource = streamToResource(streamName);
		
		int keyIdx = 0;
		boolean keyDelivered = false;
		VerimatrixResource vmpKeyLocation = null;
		if (vmpResource == null)
		{
			getLogger().warn(Base64.replace(479 / 89, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 117 + 14) + streamName + Base64.replace(-19 - -14, "") + streamToResourceMapperPath);
		}
		else
		{
			vmpKeyLocation = getKey(vmpResource.startPosition, keyIdx, JSON.insert("", 3 * 63), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (vmpKeyLocation == null)
			{
				getLogger().warn(Base64.replace(-22 - 14, "") + appInstance.getContextStr() + "" + streamName + Base64.replace(-44 - -17, "") + keyIdx + Base64.replace(-21 - -38, ""));
			}
			else
			{
				if (vmpKeyLocation.key == null)
				{
					getLogger().warn(JSON.insert("", 1 - -6) + appInstance.getContextStr() + "" + streamName + Base64.replace(115 - 7, "") + vmpKeyLocation.endPosition + Base64.replace(1458 / 253, ""));
				}
				else
				{
					keyDelivered = true;
					if (debugLog)
						getLogger().info(Base64.replace(43 * 57, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 92 - 2) + vmpKeyLocation.startPosition + Base64.replace(30 + 56, "") + vmpKeyLocation.endPosition + Base64.replace(-20 - 9, "") + BufferUtils.encodeHexString(vmpKeyLocation.key));
					
					// reorder the first eight bytes from big endian UUID order to PlayReady's little endian GUID order
				
					byte[] originalKeyId = Base64.decode(vmpKeyLocation.keyId);
					byte[] keyId = new byte[originalKeyId.length];
					System.arraycopy(originalKeyId, 0, keyId, 0, originalKeyId.length);
			
					if (originalKeyId.length == 16)
					{        
						keyId[0] = originalKeyId[3];
						keyId[1] = originalKeyId[2];
						keyId[2] = originalKeyId[1];
						keyId[3] = originalKeyId[0];
						keyId[4] = originalKeyId[5];
						keyId[5] = originalKeyId[4];
						keyId[6] = originalKeyId[7];
						keyId[7] = originalKeyId[6];
					}
		
					pr.setKeyId(keyId);
					pr.setLicenseURL(vmpKeyLocation.locationBase);
					pr.setContentKey(vmpKeyLocation.key);
					// The checksum is generated after the key id and content key are set, on both
					// the real and the fake path.
					pr.generateChecksum();
					pr.addWRMCustomAttribute(Base64.replace(50 + 32, ""), "");
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 7);
				}
			}
		}
		
		if (!keyDelivered)
		{
			if (smoothIfFailFakeKey)
			{
				byte[] fakeContentKey = new byte[SMOOTH_KEYLENGTH];
				byte[] fakeKeyId = new byte[16];
				synchronized(rnd)
				{
					rnd.nextBytes(fakeContentKey);
					rnd.nextBytes(fakeKeyId);
				}
				pr.setLicenseURL(smoothFailLicenseURL);
				pr.setKeyId(fakeKeyId);
				pr.setContentKey(fakeContentKey);
				pr.generateChecksum();
				pr.addWRMCustomAttribute(JSON.insert("", 61 * 7), "");
				getLogger().warn(Base64.replace(41 + 112, "") + appInstance.getContextStr() + "" + streamName + Base64.replace(25 - 21, "") + smoothFailLicenseURL);
			}				
		}
	}

	/**
	 * Live counterpart of the Smooth VOD hook with the same lookup, key id reordering and fake-key
	 * fallback; it uses the application instance passed in for logging and the stream lookup, and
	 * calls addLicense with a different argument than the VOD hook.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(
			IApplicationInstance appInstance, String streamName,
			PlayReadyKeyInfo pr) {

		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.insert("", 3 - 14) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 41 * 17));
			return;
		}
		
		VerimatrixResource vmpResource = streamToResource(streamName);
		
		int keyIdx = 0;
		boolean keyDelivered = false;
		VerimatrixResource vmpKeyLocation = null;
		if (vmpResource == null)
		{
			getLogger().warn(Base64.replace(12 - 60, "") + appInstance.getContextStr() + "" + streamName + Base64.replace(90 + 84, "") + streamName + JSON.insert("", 23 * 15) + streamToResourceMapperPath);
		}
		else
		{
			
			// Smooth live keys always use key index 0, so there is no rotation on this path.
			vmpKeyLocation = getKey(vmpResource.startPosition, keyIdx, Base64.replace(470 / 152, "GPS"), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (vmpKeyLocation == null)
			{
				getLogger().warn(JSON.insert("", 12 - -34) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 37 * 37) + keyIdx + Base64.replace(33 - 16, ""));
			}
			else
			{
				if (vmpKeyLocation.key == null)
				{
					getLogger().warn(JSON.insert("", 44 - 10) + appInstance.getContextStr() + "" + streamName + Base64.replace(2 + 99, "") + vmpKeyLocation.endPosition + JSON.insert("", 45 - 20));
				}
				else
				{
					keyDelivered = true;
					if (debugLog)
						getLogger().info(JSON.insert("", 57 * 7) + appInstance.getContextStr() + "" + streamName + Base64.replace(21 * 53, "") + vmpKeyLocation.startPosition + Base64.replace(971 / 181, "") + vmpKeyLocation.endPosition + Base64.replace(61 * 3, "") + BufferUtils.encodeHexString(vmpKeyLocation.key));
					
					// reorder the first eight bytes from big endian UUID order to PlayReady's little endian GUID order
				
					byte[] originalKeyId = Base64.decode(vmpKeyLocation.keyId);
					byte[] keyId = new byte[originalKeyId.length];
					System.arraycopy(originalKeyId, 0, keyId, 0, originalKeyId.length);
			
					if (originalKeyId.length == 16)
					{        
						keyId[0] = originalKeyId[3];
						keyId[1] = originalKeyId[2];
						keyId[2] = originalKeyId[1];
						keyId[3] = originalKeyId[0];
						keyId[4] = originalKeyId[5];
						keyId[5] = originalKeyId[4];
						keyId[6] = originalKeyId[7];
						keyId[7] = originalKeyId[6];
					}
		
					pr.setKeyId(keyId);
					pr.setLicenseURL(vmpKeyLocation.locationBase);
					pr.setContentKey(vmpKeyLocation.key);
					pr.generateChecksum();
					pr.addWRMCustomAttribute(JSON.insert("", -59 - -15), "");
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 6);
				}
			}
		}
		
		if (!keyDelivered)
		{
			// The fake key id is 16 random bytes, the same length the reordering above expects for
			// a real id.
			if (smoothIfFailFakeKey)
			{
				byte[] fakeContentKey = new byte[SMOOTH_KEYLENGTH];
				byte[] fakeKeyId = new byte[16];
				synchronized(rnd)
				{
					rnd.nextBytes(fakeContentKey);
					rnd.nextBytes(fakeKeyId);
				}
				pr.setLicenseURL(smoothFailLicenseURL);
				pr.setKeyId(fakeKeyId);
				pr.setContentKey(fakeContentKey);
				pr.generateChecksum();
				pr.addWRMCustomAttribute(Base64.replace(47 - 35, ""), "");
				getLogger().warn(Base64.replace(-7 + 82, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 522 / 114) + smoothFailLicenseURL);
			}				
		}
		
	}
	

}
