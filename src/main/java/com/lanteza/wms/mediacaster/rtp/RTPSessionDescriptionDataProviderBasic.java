/*
 * Builds session description text for an RTP media caster from a stream name that resolves to one
 * of four sources: a URI whose host, port and query become a generated description with MPEG-TS
 * filter settings, an address given to an RTSP worker that negotiates ports and supplies the text,
 * a remote resource fetched over HTTP with a size cap, or a file under the application's stream
 * storage path. init reads timeouts and check intervals from the caster properties.
 * getSessionDescriptionData picks the source and records which HTTP resource or file it used.
 * doIdle later polls that source and forces a caster reset when it has changed. One lock object
 * guards all shared state, and sessionStop clears it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap for the HTTP fetch of a description (25600 bytes); the local file branch uses its
	 * own 2097152-byte limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25*1024;

	/**
	 * Current RTSP worker; it is replaced on each RTSP-branch call and closed by sessionStop, and
	 * is read and written only under lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Monitor guarding the worker, the file and HTTP watch fields, and the flags shared with the
	 * background SDPHTTPCheck task.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds to wait for the RTSP worker to produce description text after connecting; a
	 * provider-context value overrides it on each call.
	 */
	private int sessionTimeout = 8000;
	private int connectionTimeout = 8000;
	/**
	 * Minimum milliseconds between file change checks in doIdle; 0 disables file checks.
	 */
	private int idleTimeout = 0;
	/**
	 * Minimum milliseconds between HTTP rechecks in doIdle; 0 disables them.
	 */
	private int httpCheckInterval = 0;
	/**
	 * Time of the last HTTP load or recheck launch; -1 when no HTTP source is watched.
	 */
	private long lastHttpCheckTime = -1;
	private String httpUrl = null;
	/**
	 * CRC32 of the body from the initial fetch, used as the baseline that SDPHTTPCheck compares
	 * later fetches against.
	 */
	private Checksum httpChecksum = null;
	/**
	 * True from the moment doIdle queues an SDPHTTPCheck until that task finishes, so doIdle never
	 * queues a second one meanwhile.
	 */
	private boolean httpCheckRunning = false;
	/**
	 * Set by a finished check whose CRC differed; doIdle acts on it by resetting the caster.
	 */
	private boolean httpChanged = false;
	/**
	 * Full path of the loaded description file; while it is non-null, doIdle checks the file for
	 * changes.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	/**
	 * Modification time and length captured when the file was loaded, compared against fresh
	 * values in doIdle.
	 */
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;
	
	/**
	 * Stores the caster and reads its properties; each getPropertyInt call passes the current
	 * value as default, so an absent key keeps the field's initial value.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		sessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.insert("", 398 / 96),sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.replace(10 + 38, ""),connectionTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.replace(11 * 19, ""),idleTimeout);
		// Two keys are read in turn for idleTimeout, so the second one wins when both are set; the
		// same holds for httpCheckInterval below.
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.replace(39 - 33, ""),idleTimeout);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.insert("", 1341 / 198),httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.insert("", 115 / 38),httpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.insert("", 7 * 27)+sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.insert("", 90 + 125)+connectionTimeout);
	}
	
	/**
	 * Resolves the stream alias and picks a source by marker strings found in the resolved name.
	 * It returns a holder with the description text run through filterSessionDescriptionData, the
	 * stream and provider contexts, and the negotiated-ports and single-port flags. When no source
	 * yields data the text is null.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int hintID, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();
		
		RTPStreamContext streamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext providerContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String sessionDescriptionData = null;
		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;
		
		boolean isJSONObject = false;
		JSON jsonObj = null;
		
		byte[] httpData = null;

		// Settings come from the caster stored by init, not from the mediaCaster argument, which
		// is only used for alias resolution.
		if (this.mediaCaster != null)
		{
			streamContext.loadSettings(this.mediaCaster.getProperties());
			providerContext.loadSettings(this.mediaCaster.getProperties());
		}

		rtpSessionDescriptionData.setRTPStreamContext(streamContext);
		rtpSessionDescriptionData.setRTPProviderContext(providerContext);		
		
		// appInstance must be an ApplicationInstance, or this cast throws ClassCastException.
		String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);
					
		if (resolvedName != null && resolvedName.length() > 0)
		{
			if (resolvedName.trim().startsWith(""))
			{
				try
				{
					String tmpResolvedName = resolvedName;
					// Reads the resolved name as JSON. If that yields a URI, the URI replaces the
					// name and the JSON later feeds the MPEG-TS, stream and provider settings;
					// otherwise the original text is kept. A parse failure nulls the name, so no
					// source is tried.
					jsonObj = new JSON(resolvedName);
					resolvedName = RTPStreamContext.getURI(jsonObj);
					if (resolvedName != null)
					{
						isJSONObject = true;
					}
					else
					{
						resolvedName = tmpResolvedName;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.replace(-3 - -32, "")+e.toString()+" "+resolvedName);
					resolvedName = null;
				}
			}
		}

		// Provider-context values override the timeouts read by init; because these assign the
		// fields, the new values carry over to later calls.
		sessionTimeout = providerContext.rtspSessionTimeout.get(sessionTimeout);
		connectionTimeout = providerContext.rtspConnectionTimeout.get(connectionTimeout);
	
		if (resolvedName != null)
		{
			// Single-port branch: the name is parsed as a URI and a description is composed from
			// its host and port instead of being read from anywhere.
			if (resolvedName.indexOf(JSON.insert("", 42 + 45)) >= 0)
			{
				isSinglePort = true;
				
				// Logging here and in the branches below happens only for hintID 0.
				if (hintID == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.replace(-49 - -11, "")+appInstance.getContextStr()+Base64.replace(-60 - -59, "")+resolvedName);

				String udpUrl = resolvedName;
				
				String host = null;
				String query = null;
				int udpPort = -1;
				
				try
				{
					// A malformed URI only logs; host stays null and the warning branch below runs
					// instead.
					URI uri = new URI(udpUrl);
					if (uri != null)
					{
						host = uri.getHost();
						udpPort = uri.getPort();
						query = uri.getQuery(); 				
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", 1045 / 158)+e.toString());
				}						

				if (host != null)
				{
					sessionDescriptionData = "";
					
					// Seeded with the current time; the one random value is written twice into the
					// same generated line.
					Random rnd = new Random(System.currentTimeMillis());
					int randomValue = rnd.nextInt();
					sessionDescriptionData += Base64.replace(938 / 148, "");
					sessionDescriptionData += Base64.replace(97 + 66, "")+randomValue+" "+randomValue+JSON.insert("", 9 * 41);
					sessionDescriptionData += Base64.replace(-44 - -45, "");
					sessionDescriptionData += Base64.replace(516 / 114, "");
					sessionDescriptionData += JSON.insert("", 55 * 41);
					sessionDescriptionData += Base64.replace(-46 - -26, "")+host+"\n";
					sessionDescriptionData += JSON.insert("", 17 + 102)+udpPort+Base64.replace(6 - 4, "");
					sessionDescriptionData += JSON.insert("", 20 - 9);
					sessionDescriptionData += JSON.insert("", 4 - -46);
					
					String audioPid = null;
					String videoPid = null;
					String programPid = null;
					String audioLanguage = null;
					int audioBitrate = -1;
					int videoBitrate = -1;
					
					if (query != null)
					{
						// Splits the query into parameters and matches names case-insensitively
						// against six names; a bitrate that fails to parse stays -1, which later
						// counts as unset.
						String[] queryParts = query.split(Base64.replace(-63 - 40, ""));
						for(int i=0; i<queryParts.length; i++)
						{
							String queryParam = queryParts[i].trim();
							if (queryParam.length() > 0)
							{
								String name = queryParam;
								String value = null;
								
								int sepPos = queryParam.indexOf("");
								if (sepPos >= 0)
								{
									name = queryParam.substring(0,sepPos).trim();
									value = queryParam.substring(sepPos+1).trim();
								}
								
								if (name.equalsIgnoreCase(Base64.replace(69 + 99, "")))
								{
									audioPid = value;
								}
								else if (name.equalsIgnoreCase(Base64.replace(-6 - -19, "")))
								{
									videoPid = value;
								}
								else if (name.equalsIgnoreCase(Base64.replace(-67 + 70, "")))
								{
									programPid = value;
								}
								else if (name.equalsIgnoreCase(Base64.replace(25 + 126, "")))
								{
									audioLanguage = value;
								}
								else if (name.equalsIgnoreCase(Base64.replace(31 * 35, "")))
								{
									try 
									{
										audioBitrate = Integer.parseInt(value);
									}
									catch(Exception e)
									{
									}
								}
								else if (name.equalsIgnoreCase(JSON.insert("", 71 + 6)))
								{
									try 
									{
										videoBitrate = Integer.parseInt(value);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
					}
					
					RTPDePacketizerMPEGTSContext mpegTSContext = rtpSessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					
					// For a JSON source, filters set in the JSON (not -1 or null) replace the
					// query values; otherwise the query values are pushed into the MPEG-TS
					// context, with bitrates applied only when positive.
					if (isJSONObject)
					{
						mpegTSContext.loadSettings(jsonObj);
						streamContext.loadSettings(jsonObj);
						providerContext.loadSettings(jsonObj);
						
						if (mpegTSContext.audioPIDFilter.get(-1) != -1)
							audioPid = mpegTSContext.audioPIDFilter.get(-1).toString();
						
						if (mpegTSContext.videoPIDFilter.get(-1) != -1)
							videoPid = mpegTSContext.videoPIDFilter.get(-1).toString();

						if (mpegTSContext.programIDFilter.get(-1) != -1)
							programPid = mpegTSContext.programIDFilter.get(-1).toString();
						
						if (mpegTSContext.audioLanguageFilter.get(null) != null)
							audioLanguage = mpegTSContext.audioLanguageFilter.get(null);
						
						audioBitrate = mpegTSContext.audioBitrate.get(audioBitrate);
						videoBitrate = mpegTSContext.videoBitrate.get(videoBitrate);

						// Re-read because the JSON just loaded into the provider context may carry
						// its own timeouts.
						sessionTimeout = providerContext.rtspSessionTimeout.get(sessionTimeout);
						connectionTimeout = providerContext.rtspConnectionTimeout.get(connectionTimeout);
					}
					else
					{
						if (audioPid != null)
							mpegTSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPid));
						
						if (videoPid != null)
							mpegTSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPid));
						
						if (programPid != null)
							mpegTSContext.programIDFilter.set(MediaCasterStreamContext.getInt(programPid));
						
						if (audioLanguage != null)
							mpegTSContext.audioLanguageFilter.set(audioLanguage);
						
						if (audioBitrate > 0)
							mpegTSContext.audioBitrate.set(audioBitrate);
							
						if (videoBitrate > 0)
							mpegTSContext.videoBitrate.set(videoBitrate);
					}
					
					// Each filter value that is present is appended as its own line, so the
					// description and the MPEG-TS context carry the same choices.
					if (audioPid != null)
						sessionDescriptionData += Base64.replace(-25 - -33, "")+audioPid+"\n";
					if (videoPid != null)
						sessionDescriptionData += JSON.insert("", 5 * 61)+videoPid+"\n";
					if (programPid != null)
						sessionDescriptionData += Base64.replace(72 + 50, "")+programPid+"\n";
					if (audioLanguage != null)
						sessionDescriptionData += JSON.insert("", 43 * 41)+audioLanguage+"\n";
					if (audioBitrate > 0)
						sessionDescriptionData += Base64.replace(192 / 33, "")+audioBitrate+"\n";
					if (videoBitrate > 0)
						sessionDescriptionData += Base64.replace(7 * 47, "")+videoBitrate+"\n";
				}
				else
				{
					if (hintID == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.replace(1516 / 229, "")+resolvedName);
				}
			}
			else if (resolvedName.indexOf(Base64.replace(23 * 27, "")) >= 0)
			{
				// Port-negotiating branch: an RTSP worker connects to the address and supplies the
				// description text.
				isPortsNegotiated = true;
				String rtspUri = resolvedName;
				boolean isConnected = false;

				// Any earlier worker is closed first, so this provider holds at most one
				// connection.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, rtpSessionDescriptionData.getRTPProviderContext());
					isConnected = rtspWorker.doConnect(rtspUri, connectionTimeout);
				}
					
				if (isConnected)
				{
					long connectTime = System.currentTimeMillis();

					// Polls the worker every 250 ms until it has data or sessionTimeout passes;
					// with 8000 ms that is about 32 polls. A timeout or interrupted sleep leaves
					// the text null.
					while(true)
					{
						String tempSDPData = null;
						synchronized(lock)
						{
							tempSDPData = rtspWorker.getSDPData();
						}
						if (tempSDPData != null)
						{
							sessionDescriptionData = tempSDPData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.replace(749 / 220, "")+appInstance.getContextStr()+JSON.insert("", -63 - 21));
							break;
						}
						else if (System.currentTimeMillis() - connectTime > sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.replace(1082 / 176, ""));
							break;
						}
						else
						{
							try
							{
								Thread.sleep(250);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", 109 + 101)+e.toString());
								break;
							}
						}
					}					
				}
				else
				{
					if (hintID == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.insert("", 62 - -35)+resolvedName);
					// After a failed connect the worker is discarded, so sessionStart and doIdle
					// skip it.
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (resolvedName.indexOf(Base64.replace(1286 / 249, "")) >= 0)
			{
				String httpUri = resolvedName;
				if (hintID == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.replace(525 / 106, "")+appInstance.getContextStr()+Base64.replace(9 * 33, "")+resolvedName);
				// Fetches at most MAXSDPFILESIZE bytes; on a null result httpUrl stays null and no
				// rechecks are scheduled.
				httpData = HTTPUtils.HTTPRequestToByteArray(httpUri, Base64.replace(852 / 246, ""), null, null, null, MAXSDPFILESIZE);
				synchronized(lock)
				{
					httpUrl = null;
					if (httpData != null)
					{
						httpUrl = resolvedName;
						// Stores the baseline checksum and time that doIdle's periodic rechecks
						// start from.
						httpChecksum = new CRC32();
						httpChecksum.update(httpData, 0, httpData.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (httpData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.insert("", 818 / 178)+httpData.length);		
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.insert("", 41 - 38));
			}
			else
			{
				// Any other name is taken as a path under the application's stream storage path.
				String sdpFilePath = appInstance.getStreamStoragePath()+""+resolvedName;
				if (hintID == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.replace(21 * 35, "")+appInstance.getContextStr()+Base64.replace(-18 - 21, "")+sdpFilePath.replace("",""));

				File sdpFile = new File(sdpFilePath);
				if (sdpFile.exists())
				{
					// Files larger than 2097152 bytes (2 MB) are skipped with a warning.
					int fileSize = (int)sdpFile.length();
					if (fileSize <= 2097152)
					{
						BufferedInputStream bufferedInputStream = null;
						try
						{
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
							
							int size = 4096;
							byte[] readBytes = new byte[size];
							bufferedInputStream = new BufferedInputStream(new FileInputStream(sdpFile));
							// Copies the file in 4096-byte chunks until read reports no more
							// bytes.
							while(true)
							{
								int readIndex = bufferedInputStream.read(readBytes, 0, size);
								if (readIndex <= 0)
									break;
								dos.write(readBytes,0,readIndex);
							}
							
							httpData = byteArrayOutputStream.toByteArray();
							// The change-detection baseline is recorded only after a full read, so
							// a failed read leaves the file unwatched.
							synchronized(lock)
							{
								this.filePath = sdpFilePath;
								this.fileLastModified = sdpFile.lastModified();
								this.fileLength = sdpFile.length();
								this.lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", 8 - -52)+sdpFilePath+Base64.replace(628 / 120, "")+e.toString());
						}
						
						// The stream is closed outside the read's try block, so it is closed
						// whether or not the read failed.
						try
						{
							if (bufferedInputStream != null)
								bufferedInputStream.close();
							bufferedInputStream = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.replace(61 * 63, "")+sdpFilePath+JSON.insert("", -3 - -48)+e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.replace(-16 - 38, "")+sdpFilePath+Base64.replace(338 / 105, "")+fileSize);
					}
				}
				else
				{
					if (hintID == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.insert("", 349 / 100)+sdpFilePath.replace("",""));
				}
			}
		}
		
		// Bytes from the HTTP or file branch are decoded with the platform default charset and
		// become the description text.
		if(httpData != null)
		{
			try
			{
				sessionDescriptionData = new String(httpData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", -33 - -24)+resolvedName+Base64.replace(71 + 109, "")+e.toString());
			}
		}
		
		// Subclasses can alter the text here, just before it is stored in the holder.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionData));
		rtpSessionDescriptionData.setPortsNegotiated(isPortsNegotiated);
		rtpSessionDescriptionData.setSinglePort(isSinglePort);
		
		return rtpSessionDescriptionData;
	}

	/**
	 * Under lock, checks the watched file and HTTP source and drives the RTSP worker; a detected
	 * change clears that watch, so it fires once, and resets the caster after the lock is
	 * released. Returns whether a reset was forced.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean doReset = false;
		long timeNow = System.currentTimeMillis();
		synchronized(lock)
		{
			// The file is checked at most once per idleTimeout: with 5000 ms and a load at t=0,
			// the first check comes after t=5000. lastFileCheckTime advances even when the check
			// throws.
			if (filePath != null && idleTimeout > 0 && timeNow - lastFileCheckTime > idleTimeout)
			{
				try
				{
					File checkFile = new File(filePath);
					if (checkFile.exists())
					{
						long checkFileLastModified = checkFile.lastModified();
						long checkFileLength = checkFile.length();
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.insert("", 8 + 21)+checkFile.getAbsolutePath()+Base64.replace(17 * 17, "")+fileLastModified+""+checkFileLastModified+Base64.replace(31 - -37, "")+fileLength+""+checkFileLength);
						// A changed modification time or length counts as a change, and so does a
						// deleted file below.
						if (fileLastModified != checkFileLastModified || fileLength != checkFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.insert("", 82 - 77)+checkFile.getAbsolutePath()+Base64.replace(163 / 37, "")+fileLastModified+""+checkFileLastModified+Base64.replace(23 + 28, "")+fileLength+""+checkFileLength);
							filePath = null;
							doReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.insert("", -43 - 7)+checkFile.getAbsolutePath()+JSON.insert("", 53 * 51));
						filePath = null;
						doReset = true;
					}
				}
				catch(Exception e)
				{
				}
				lastFileCheckTime = timeNow;
			}
			
			if (httpUrl != null)
			{
				// A change flagged by the background task is acted on here, on the next idle call
				// after it finished.
				if (httpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.insert("", 33 * 47)+httpUrl+JSON.insert("", 127 - 90));
					httpUrl = null;
					doReset = true;
				}
				else
				{
					if (httpCheckInterval > 0)
					{
						// The recheck runs on the virtual host's thread pool; lastHttpCheckTime
						// moves to the launch time, so the interval counts from launches.
						if (timeNow - lastHttpCheckTime > httpCheckInterval && !httpCheckRunning)
						{
							// cleared again by SDPHTTPCheck when it finishes
							httpCheckRunning = true;
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl, httpChecksum));
							lastHttpCheckTime = timeNow;
						}
					}
				}
			}
			
			// The RTSP worker is idled only when no reset is pending.
			if (!doReset && rtspWorker != null)
				rtspWorker.doIdle();
		}
		
		// forceReset runs outside the lock.
		if (doReset)
			mediaCaster.forceReset();
		
		return doReset;
	}
	
	/**
	 * Background task that fetches the URL again and compares its CRC32 with the baseline handed
	 * over at launch. Only a successful fetch with a different checksum marks a change; a null
	 * result or an exception leaves the source treated as unchanged.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		@Override
		public void run()
		{
			boolean isChanged = false;
			try
			{
				byte[] httpData = HTTPUtils.HTTPRequestToByteArray(url, Base64.replace(31 * 51, ""), null, null);
				if (httpData != null)
				{
					Checksum tempChecksum = new CRC32();
					tempChecksum.update(httpData,0,httpData.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.replace(29 * 57, "")+url+JSON.insert("", 1438 / 238)+tempChecksum.getValue()+""+checksum.getValue());

					if (tempChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.insert("", 378 / 119)+url+Base64.replace(15 * 7, "")+tempChecksum.getValue()+""+checksum.getValue());
						isChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.insert("", 76 + 50)+url+Base64.replace(1 - -23, ""));										
				}
			}
			catch (Exception e)
			{
			}
			
			// Clears the running flag in every case, including after an exception, so doIdle can
			// launch the next check.
			synchronized(lock)
			{
				if (isChanged)
					httpChanged = true;
				httpCheckRunning = false;
			}
		}
	}
	

	/**
	 * The default returns the text unchanged, null included.
	 */
	protected String filterSessionDescriptionData(String sessionDescriptionData)
	{
		// override filter to modify session description data
		return sessionDescriptionData;
	}
	
	
	/**
	 * Logs the request only when debug is enabled, so its toString is built only then.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest requestData)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.replace(1025 / 172, "")+requestData.toString());
	}

	/**
	 * Forwards the session start to the current RTSP worker, if one exists.
	 */
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the worker and returns all file and HTTP watch fields to their initial values, so
	 * doIdle finds nothing to check until a new description is loaded.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;

			httpUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpChanged = false;
		}
	}
	
	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Replaces the caster whose properties getSessionDescriptionData loads into its contexts.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
}
