/*
 * Pulls an audio stream from a remote HTTP source over a MINA session and republishes it as a
 * clientless live stream in the application instance. init creates and publishes the stream, then
 * resolveSource turns the stream name, possibly via an alias or JSON settings, into a ShoutCastURL
 * and schedules a Reconnector on the vhost thread pool, which opens the connection. Bytes arriving
 * in onData go to a ShoutCastDecoder, which calls back into FrameReceiver to compute timecodes and
 * write audio and metadata packets; MP3 frames can be grouped by PacketBuffer. Metadata packets
 * are kept so MetaDataProvider can hand them to players that join later, and the watchdog and
 * sessionClosed trigger reconnects. Stream and connection state is guarded by the inherited lock,
 * while reconnectPending and watchdogRunning are guarded by reconnectLock.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Media caster that acts as both the data receiver and the metadata listener for its own
 * ShoutCastSessionHandler, and fans decoded metadata and encoder info out to registered
 * IShoutCastMetaDataNotify listeners.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class<ShoutCastReceiver> loggerClass = ShoutCastReceiver.class;
	/**
	 * Equals 2^40 - 1, so masking the system clock keeps only its low 40 bits when timecodes are
	 * taken from wall-clock time.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 1099511627775L;

	/**
	 * Built lazily by onData and set back to null by openConnection, so each new connection
	 * decodes from a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds the timecode state across decoders; resetStream drops it so the next decoder starts
	 * timecodes over.
	 */
	private FrameReceiver frameReceiver = null;
	
	private ShoutCastURL sourceUrl = null;
	/**
	 * Set by doRedirect and preferred over sourceUrl by openConnection while it is non-null.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;

	/**
	 * True once resolveSource has a usable URL; reconnects are only scheduled while it holds, and
	 * stopStream clears it.
	 */
	private boolean sourceResolved = false;
	/**
	 * Guarded by reconnectLock; ensures at most one Reconnector is queued or running.
	 */
	private boolean reconnectPending = false;
	/**
	 * Guarded by reconnectLock; while true the Reconnector defers its connect attempt.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();

	/**
	 * Atomic so MetaDataProvider can read the header packet without taking lock.
	 */
	private AtomicReference<AMFPacket> headerMetaDataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Metadata packets in arrival order with absolute timecodes; MetaDataProvider relies on that
	 * order when it searches and prunes.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	
	private String characterEncoding = Base64.replace(59 * 51, "");
	/**
	 * Number of MP3 frames merged into one audio packet; any value above 1 routes frames through
	 * PacketBuffer.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;

	/**
	 * Guarded by synchronizing on the set itself; the notify methods copy it before calling out.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	private boolean sendOnMetaDataEvents = true;
	private boolean setTimecodesBasedOnSystemClock = false;
	private boolean icyMetaDataEnabled = true;

	/**
	 * The session handler gets this object twice, once as data receiver and once as metadata
	 * listener.
	 */
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.replace(-44 - -28, ""));
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamDef, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String srcName, String dstName)
	{
		super.init(mediaCasterStreamDef, mediaCasterDef, appInstance, srcName, dstName);
		
		// Settings from the caster properties are applied first, so JSON settings found later by
		// resolveSource can override them.
		ShoutCastStreamContext shoutCastStreamContext = new ShoutCastStreamContext();
		shoutCastStreamContext.loadSettings(this.getProperties());
		applySettings(shoutCastStreamContext);

		// Uses the current field value as the default when the property is absent.
		this.icyMetaDataEnabled = this.getProperties().getPropertyBoolean(JSON.insert("", -66 - 18), this.icyMetaDataEnabled);

		// create remote stream
		MediaStreamMap streams = appInstance.getStreams();
		// A clientless stream at the next free index carries the republished audio; it has no
		// client connection of its own.
		IMediaStream liveStream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, liveStream, JSON.insert("", 143 / 34), "", 200, null);
		
		String inStreamName = mediaCasterDef.idStringToName(srcName);
		boolean isRecord = false;
		// Append mode is copied from the new stream rather than forced, while record is always
		// off.
		boolean isAppend = liveStream.isAppend();

		// preset all stream values
		liveStream.setOpen(true);
		liveStream.setPlay(false);
		liveStream.setRecord(isRecord);
		liveStream.setAppend(isAppend);
		liveStream.setName(srcName);
		liveStream.setExt(dstName);
		liveStream.setQueryStr("");
		
		// Lets newly starting players receive the header packet and the latest metadata packet.
		liveStream.setMetaDataProvider(new MetaDataProvider());

		streams.notifyPlayPublish(liveStream);
		liveStream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 78 + 74), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(118 - 62, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(1075 / 201, ""), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, liveStream, Base64.replace(126 + 38, ""), "", 200, srcName);
		
		liveStream.notifyActionPublish(srcName, isRecord, isAppend);
		
		// Must precede resolveSource, because scheduleReconnect and openConnection reach the vhost
		// through getStream().
		setStream(liveStream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.insert("", 78 + 106) + mp3GroupCount);
		resolveSource(inStreamName);
	}

	/**
	 * Each setting's get call receives the current value as its fallback, so settings that are not
	 * present leave the receiver's values unchanged.
	 */
	private final void applySettings(ShoutCastStreamContext shoutCastStreamContext)
	{
		this.setCharacterEncoding(shoutCastStreamContext.characterEncoding.get(this.getCharacterEncoding()));
		this.mp3GroupCount = shoutCastStreamContext.mp3GroupCount.get(this.mp3GroupCount);
		this.aacGroupCount = shoutCastStreamContext.aacGroupCount.get(this.aacGroupCount);
		this.setTimecodesBasedOnSystemClock = shoutCastStreamContext.setTimecodesBasedOnSystemClock.get(this.setTimecodesBasedOnSystemClock);
		this.setStreamTimeout(shoutCastStreamContext.streamTimeout.get(this.streamTimeout));
		this.setReconnectWaitTime(shoutCastStreamContext.reconectWaitTime.get(this.reconnectWaitTime));
	}

	/**
	 * Runs under lock and returns null when no source is set or the connect call throws; the
	 * Reconnector treats null as a failed attempt.
	 */
	private final IoSession openConnection()
	{
		synchronized(lock)
		{
			if (sourceUrl == null)
				return null;
			
			// A redirect target, when present, wins over the original source.
			ShoutCastURL srcUrl = (redirectUrl == null)?sourceUrl:redirectUrl;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.insert("", 49 - 15) + srcUrl.toString());

			// Metadata from the previous connection is cleared so new players don't receive
			// entries from the old timeline.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost) getStream().getStreams().getVHost()).getMediaCasterConnection();
						
			sessionHandler.setICYMetadata(this.icyMetaDataEnabled);
			sessionHandler.setPath(srcUrl.getPathWithQuery());
			sessionHandler.setAuthority(srcUrl.getAuthority());
			// Forces onData to build a fresh decoder for the new session.
			decoder = null;

			int connectTimeout = this.getMediaCasterDef().getConnectionTimeout();

			IoSession session = null;
			try
			{
				session = mediaCasterConnection.connect(sessionHandler, srcUrl.getIp(), srcUrl.getPort(), connectTimeout);
			}
			catch (Exception e)
			{
				// The exception is only logged; session stays null and the caller retries later.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(548 / 125, ""), JSON.insert("", 456 / 96), contextStr, e.toString()));					
			}
			return session;
		}
	}

	/**
	 * Splits a URL with java.net.URI; a missing port becomes 80 and a null path becomes empty. For
	 * example, a URL with host h, port 8000, path /s and query a=1 yields those parts, while the
	 * same URL without a port gets 80. Returns null when the host is absent or parsing fails.
	 */
	private final ShoutCastURL parseUrl(String s)
	{
		String sourceHost = null;
		int sourcePort = -1;
		String sourcePath = null;
		String sourceQuery = null;
		String sourceAuthority = null;
		
		try
		{
			URI sourceURL = new URI(s);
			sourceHost = sourceURL.getHost();
			sourcePort = sourceURL.getPort();
			sourcePath = sourceURL.getPath();
			sourceQuery = sourceURL.getQuery();
			String authority = sourceURL.getAuthority();
			
			if (authority != null)
			{
				// keep only the part of the authority before the separator
				int atIndex = authority.indexOf("");
				if (atIndex >= 0)
				{
					sourceAuthority = authority.substring(0, atIndex);
				}
			}
		}
		catch (Exception e)
		{
			// Clearing the host makes the method return null after logging.
			sourceHost = null;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(11 * 29, ""), Base64.replace(53 * 23, ""), contextStr, s, e.toString()));
		}
		
		if (sourcePort == -1)
			sourcePort = 80;

		if (sourcePath == null)
			sourcePath = "";
		else if (sourcePath.length() == 0)
			sourcePath = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.replace(115 + 35, "") + s + Base64.replace(63 * 31, "") + sourceHost + JSON.insert("", -30 - 17) + sourcePort + Base64.replace(487 / 135, "") + sourcePath);

		// The query is attached separately and only when the URL had one.
		if (sourceHost != null)
		{
			ShoutCastURL url = new ShoutCastURL(sourceHost, sourcePort, sourcePath, sourceAuthority);
			if (sourceQuery != null)
				url.setQuery(sourceQuery);
			return url;
		}
		return null;
	}
	
	/**
	 * Runs on a vhost pool thread and retries until a session opens, the source is cleared or
	 * unresolved, or the stream item is no longer valid; every exit clears reconnectPending.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}
		
		public void run()
		{
			try
			{
				// Decoder and timecodes are reset before any attempt, so the new connection's
				// audio starts a fresh timeline.
				resetStream();
				resetStreamTimecodes();
				
				synchronized(reconnectLock)
				{
					setStreamRunning(false);
				}
				
				while(true)
				{
					long currentTime = System.currentTimeMillis();
					
					// The delay comes from the inherited getReconnectDelay but is never shorter
					// than 100 ms.
					int waitTime = Math.max(getReconnectDelay(currentTime), 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.replace(-37 - 53, "") + waitTime);
					
					if (waitTime > 0)
						Thread.sleep(waitTime);
									
					synchronized(reconnectLock)
					{
						// The loop sleeps again before rechecking, so a watchdog pass and a
						// connect attempt never overlap.
						if (watchdogRunning)
						{
							// postpone reconnect because the watchdog is checking now
							continue;
						}
					}
	
					// Read outside lock; the result is checked together with the source state
					// under lock.
					boolean streamActive = getMediaCasterStreamItem().isValid();
					
					// The same timestamp is stored as the last attempt and, if the connect
					// succeeds, as the last success.
					long connectLastAttempt = System.currentTimeMillis();
					setConnectLastAttempt(connectLastAttempt);
					resetStreamTimeout();
			
					synchronized(lock)
					{
						// Giving up clears the pending flag so a later scheduleReconnect can start
						// a new Reconnector.
						if (sourceUrl == null || !sourceResolved || !streamActive)
						{
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							break;
						}
						
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);
						// On null the failure is reported and the loop sleeps and tries again.
						IoSession session = openConnection();
						if (session != null)
						{
							setConnectLastSuccess(connectLastAttempt);
							addSession(session);
							
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);
							break;
						}
						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupt during sleep, ends the loop; clearing the
				// flag lets a later request schedule again.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", -47 - 43), Base64.replace(35 * 55, ""), getContextStr(), e.toString()));
				synchronized(reconnectLock)
				{
					reconnectPending = false;
				}
			}
		}
	}
	
	/**
	 * Check-and-set under reconnectLock makes repeated requests collapse into one task; the task
	 * is submitted outside that lock. Callers often hold lock, but the work runs on another
	 * thread.
	 */
	private final void scheduleReconnect()
	{
		boolean schedule = false;
		
		synchronized(reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			Reconnector reconnect = new Reconnector(this);

			getStream().getStreams().getVHost().getThreadPool().execute(reconnect);
		}
	}

	/**
	 * Resolves the alias, reads JSON settings when the alias text is JSON, parses the result into
	 * sourceUrl and schedules a connection. Returns true only when a URL was parsed.
	 */
	private final boolean resolveSource(String streamName)
	{
		boolean success = false;
		String url_text = null;
		synchronized(lock)
		{
			url_text = streamName;
			url_text = ((ApplicationInstance) appInstance).internalResolveStreamAlias(url_text, this);
			
			if (url_text.trim().startsWith(""))
			{
				try
				{
					// When the URI can't be extracted, url_text becomes null and the warning
					// branch below runs.
					String jsonText = url_text;
					JSON json = new JSON(url_text);
					url_text = ShoutCastStreamContext.getURI(json);
					if (url_text == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 15 * 11), Base64.replace(155 / 35, ""), contextStr, jsonText));
					}
					else
					{
						ShoutCastStreamContext shoutCastStreamContext = new ShoutCastStreamContext(); 
						shoutCastStreamContext.loadSettings(json);
						// JSON settings override the property settings applied in init.
						applySettings(shoutCastStreamContext);
					}
				}
				catch (Exception e)
				{
					// If parsing throws, url_text keeps the alias-resolved text and is still tried
					// as a plain URL.
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 115 + 105), JSON.insert("", 49 - -3), contextStr, e.toString()));
				}
			}
			
			if (url_text != null)
			{
				sourceUrl = parseUrl(url_text);
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.insert("", 640 / 194) + url_text + "" + sourceUrl.toString());
					sourceResolved = true;
					success = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.insert("", 496 / 101));
					// Leaving sourceResolved false stops sessionClosed and resetConnection from
					// scheduling reconnects.
					sourceResolved = false;
				}
			}
			else
			{			
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.replace(20 + 48, "") + streamName);			
				sourceResolved = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Clears the source first so any running Reconnector exits at its next check, then closes the
	 * session and unpublishes and removes the stream.
	 */
	private final void stopStream()
	{	
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.insert("", 1269 / 232) + sourceUrl);
			sourceUrl = null;
			redirectUrl = null;
			sourceResolved = false;
	
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			if (session != null)
			{
				// sourceResolved is already false here, so the sessionClosed call caused by this
				// close won't reconnect.
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.replace(107 - 69, ""));
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream id is captured before setStream(null) so the map entry can still be
				// removed.
				int streamId = getStream().getSrc();
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 414 / 78), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.replace(61 * 55, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.replace(313 / 104, ""), appInstance.getName());
					}					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(774 / 145, ""), "", 200, stream.getName());
		
					stream.close();
					stream.publish();
		
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 116 - 18), JSON.insert("", 128 / 40), contextStr, e.toString()));
				}
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	/**
	 * Decoder callback sink that turns decoded frames into stream packets. firstFrame,
	 * sampleCounter and timecode are shared by the AAC and MP3 paths; timecode is the absolute
	 * time in ms of the last packet written.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long timecodeOffset = 0;
		long sampleCounter = 0;
		long timecode = 0;
		int pendingCount = 0;
		
		int mp3SampleRate = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0;

		int aacSampleRate = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}
		
	    /**
	     * Integer division truncates: 1152 samples at 44100 Hz give 1152000 / 44100 = 26 ms.
	     * sampleRate must be nonzero.
	     */
	    private final long samplesToMillis(long samples, int sampleRate)
	    {
	    	return (samples * 1000) / sampleRate;
	    }		

		/**
		 * Serializes the map as an AMF data message (type 18) made of the given name followed by a
		 * mixed array. Four particular keys get numeric values, with unparseable text becoming 0;
		 * every other key stays a string.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> metaHeaderData, String metaPacketName, int srcId)
		{
			AMFDataList dataList = new AMFDataList();
			
			AMFDataMixedArray metaArray = new AMFDataMixedArray();
			
			// The logger is kept only when debug is on, so the per-key logging costs nothing
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled()?WMSLoggerFactory.getLogger(ShoutCastDecoder.class):null;
			if (logger != null)
				logger.debug(JSON.insert("", 63 * 17));
			
			for(String key : metaHeaderData.keySet())
			{
				String value = metaHeaderData.get(key);

				if (logger != null)
					logger.debug(Base64.replace(-20 - 58, "") + key + Base64.replace(64 + 102, "") + value);
				
				if (key.equals(JSON.insert("", 121 - 91)))
				{
					int iv = 0;
					try{iv = Integer.parseInt(value);}catch(Exception e){}
					metaArray.put(key, new AMFDataItem((double) iv));
				}
				else if (key.equals(Base64.replace(7 + 54, "")))
				{
					int iv = 0;
					try{iv = Integer.parseInt(value);}catch(Exception e){}
					metaArray.put(key, new AMFDataItem((double) iv));
				}
				else if (key.equals(Base64.replace(62 - -42, "")))
				{
					int iv = 0;
					try{iv = Integer.parseInt(value);}catch(Exception e){}
					metaArray.put(key, new AMFDataItem((double) iv));
				}
				else if (key.equals(JSON.insert("", 17 * 35)))
				{
					int iv = 0;
					try{iv = Integer.parseInt(value);}catch(Exception e){}
					metaArray.put(key, new AMFDataItem((double) iv));
				}
				else
					metaArray.put(key, new AMFDataItem(value));
			}
			dataList.add(new AMFDataItem(metaPacketName));
			dataList.add(metaArray);

			byte data[] = dataList.serialize();
			int dataLen = data.length;
			AMFPacket packet = new AMFPacket(18, srcId, dataLen);
			packet.addData(data, 0, dataLen);
			
			return packet;
		}
		
		public void onMetaData(Map<String, String> metaData)
		{
			// Listeners run first and outside lock; their exceptions are logged so the stream
			// still gets the metadata.
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(-22 - -9, ""), JSON.insert("", -60 - 23), getContextStr(), e.toString()));
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (!sendOnMetaDataEvents || stream == null)
					return;

				// This copy keeps the absolute timecode and goes into the list that
				// MetaDataProvider serves to late joiners.
				AMFPacket packet = buildMetaDataPacket(metaData, JSON.insert("", 270 / 51), stream.getSrc());
				packet.setAbsTimecode(timecode);
				metaDataPackets.add(packet);
				
				// A second packet under another name is written live into the stream at the
				// current timecode.
				packet = buildMetaDataPacket(metaData, JSON.insert("", 410 / 75), stream.getSrc());
				new AMFDataList(packet.getData());
		
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(packet.getSize());
				stream.startDataPacket();
				stream.addDataData(packet.getData(), 0, packet.getSize());
			}
		}

		/**
		 * The header packet is stored, not written live; MetaDataProvider prepends it for each new
		 * player.
		 */
		public void onHeaderData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataHeaderData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 53 * 21), Base64.replace(35 * 25, ""), getContextStr(), e.toString()));
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (!sendOnMetaDataEvents || stream == null)
					return;
								
				headerMetaDataPacket.set(buildMetaDataPacket(metaData, Base64.replace(414 / 79, ""), stream.getSrc()));
			}
		}		

		/**
		 * Writes a 4-byte sequence packet at absolute timecode 0: the 0xAF lead byte, a 0 where
		 * frame packets carry 1, and two config bytes filled from the frame at offset 2.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] configData, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
			        frame.getRateIndex(); 
			        frame.getChannelIndex();
			        
					byte[] data = new byte[4];
				    data[0] = (byte)0xAF;
				    data[1] = (byte)0x0;
				    AACUtils.encodeAACCodecConfig(frame, data, 2);
					stream.setAudioSize(data.length);
					stream.startAudioPacket();
					stream.addAudioData(data, 0, data.length);
				}
			}
		}

		/**
		 * The first frame gets an absolute timecode; later frames get a delta derived from the
		 * cumulative sample count, so truncation never accumulates. At 44100 Hz and 1024 samples
		 * per frame the deltas run 23, 23, 23, 23, then 24 as the total reaches 5120 samples = 116
		 * ms.
		 */
		public void onFrameAAC(AACFrame frame, byte[] data, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int sampleCount = frame.getSampleCount();
					int sampleRate = frame.getSampleRate();
					int channels = frame.getChannels();

					if (aacSampleRate == -1)
					{
						aacSampleRate = sampleRate;
						aacChannels = channels;
						aacSamplesPerFrame = sampleCount;
						notifyAACEncodeInfo(sampleRate, channels, sampleCount);
					}
					
					// After a format change the timeline restarts from the current timecode with a
					// zero sample count, so the new rate continues from where the old one stopped.
					// On the first frame the block above has already matched, so this does not
					// fire.
					if (aacSampleRate!=sampleRate || aacSamplesPerFrame!=sampleCount || aacChannels!=channels)
					{
						aacSampleRate = sampleRate;
						aacSamplesPerFrame = sampleCount;
						aacChannels = channels;
						notifyAACEncodeInfo(sampleRate, channels, sampleCount);
						aacTimecodeBase = timecode;
						sampleCounter = 0;
					}
					
					long outTimecode = 0;
					
					if (firstFrame)
					{
						outTimecode = setTimecodesBasedOnSystemClock ? System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK : 0;
						// In clock mode the counter starts at the equivalent sample count: 5000 ms
						// at 44100 Hz gives 220500, so the next 1024-sample frame lands at 5023
						// ms.
						sampleCounter = outTimecode * aacSampleRate / 1000;
						timecode = outTimecode;
					}
					else
					{
						sampleCounter += sampleCount;
						long aacTimecode = aacTimecodeBase + samplesToMillis(sampleCounter, sampleRate);
						outTimecode = aacTimecode - timecode;
						timecode += outTimecode;
					}
					
					stream.setAudioTC(outTimecode, firstFrame);
					byte[] header = new byte[2];
				    header[0] = (byte)0xAF;
				    header[1] = 0x1;
					// The first 7 bytes of the frame are skipped, so the packet is the 2-byte
					// header plus the frame size minus 7.
					stream.setAudioSize(header.length + frame.getSize()-7);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);

					stream.addAudioData(data, (int) (offset+7), frame.getSize()-7);
					
					firstFrame = false;
				}
			}
		}

		/**
		 * Same timecode scheme as AAC. Ungrouped, each frame is one packet of header4, frameData
		 * and nextData; grouped, PacketBuffer collects mp3GroupCount frames and writes them under
		 * the timecode of the group's first frame.
		 */
		public void onFrameMP3(int sampleRate, int samplesPerFrame, int channels, byte[] frameData, byte[] header4, byte[] nextData)
		{
			synchronized(lock)
			{
				if (mp3SampleRate == -1)
				{
					mp3SampleRate = sampleRate;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(sampleRate, channels, samplesPerFrame);
				}

				// Unlike the AAC path, format tracking runs even when there is no stream.
				if (mp3SampleRate!=sampleRate || mp3SamplesPerFrame!=samplesPerFrame || mp3Channels!=channels)
				{
					mp3SampleRate = sampleRate;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(sampleRate, channels, samplesPerFrame);
					mp3TimecodeBase = timecode;
					sampleCounter = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long outTimecode = 0;
					
					if (firstFrame)
					{
						outTimecode = setTimecodesBasedOnSystemClock ? System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK : 0;
						sampleCounter = outTimecode * mp3SampleRate / 1000;
						timecode = outTimecode;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						long mp3Timecode = mp3TimecodeBase + samplesToMillis(sampleCounter, sampleRate);
						outTimecode = mp3Timecode - timecode;
						timecode += outTimecode;
					}

					// With 1152-sample frames at 44100 Hz and a group of 4, frames at 0, 26, 52
					// and 78 ms form the first packet (absolute 0), and the next group starts at
					// 104 ms, written with delta 104.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);

						// packetInfo holds the previous frame's format, so on a change the frames
						// still buffered are flushed under the old format before the new frame is
						// added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3SampleRate, mp3SamplesPerFrame, mp3Channels) )
							packetBuffer.flush(stream,header4);
						
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frameData.length + nextData.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(nextData, 0, nextData.length);
						packetBuffer.inc();
						
						if (packetBuffer.frameCount >= mp3GroupCount)
						{
							packetBuffer.flush(stream,header4);
						}
						
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3SampleRate);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						stream.setAudioTC(outTimecode, firstFrame);
						stream.setAudioSize(frameData.length + header4.length + nextData.length);
						stream.startAudioPacket();
						stream.addAudioData(header4, 0, header4.length);
						stream.addAudioData(frameData, 0, frameData.length);
						stream.addAudioData(nextData, 0, nextData.length);						
					}
					firstFrame = false;
				}
			}
		}

		/**
		 * The stream is read outside lock; only the trim itself is synchronized.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}

	/**
	 * For each starting player, adds the header packet, then the newest metadata packet whose
	 * absolute timecode is not after the start time, then prunes the list.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List list, long timeCode)
		{
			AMFPacket headerMetaDataPacketInternal = headerMetaDataPacket.get();
			if (headerMetaDataPacketInternal!=null)
				list.add(headerMetaDataPacketInternal);

			synchronized(lock)
			{
				long currentTimecode = timeCode;
				
				Iterator<AMFPacket> keys = null;
				AMFPacket seekMetaDataPacket = null;
				long grabTimecode = -1;

				keys = metaDataPackets.iterator();
				while(keys.hasNext())
				{
					AMFPacket packet = keys.next();
					// The scan stops at the first packet later than the start time, which relies
					// on the list being in ascending timecode order.
					if (currentTimecode < packet.getAbsTimecode())
						break;
					
					seekMetaDataPacket = packet;
					grabTimecode = packet.getAbsTimecode();
				}
				
				if (seekMetaDataPacket != null)
				{
					list.add(seekMetaDataPacket);

					// drop packets older than ten minutes, keeping the one just handed out
					long tooOldTimecode = currentTimecode - 600 * 1000;
	
					// With packets at 0, 300000 and 700000 and a start time of 800000, the chosen
					// packet is 700000 and the cutoff is 200000: only the packet at 0 is removed.
					keys = metaDataPackets.iterator();
					while(keys.hasNext())
					{
						AMFPacket AMFPacket = keys.next();
						if (AMFPacket.getAbsTimecode() == grabTimecode)
							break;
						if (AMFPacket.getAbsTimecode() >= tooOldTimecode)
							break;
						keys.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Runs under lock, so decoding and every FrameReceiver callback it triggers are serialized
	 * with the reconnect and shutdown paths.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				// A FrameReceiver survives decoder replacement unless resetStream dropped it,
				// which carries timecodes across sessions.
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte buf[] = null;
			int len = data.limit();
			
			try
			{
				// array() throws for buffers without a backing array; the bytes are then copied
				// into a new array instead.
				buf = data.array();
			}
			catch (Exception e)
			{
			}
			
			if (buf == null)
			{
				buf = new byte[data.limit()];
				data.get(buf);
			}

			// The length comes from the buffer's limit and the data is read from offset 0.
			decoder.addData(buf, 0, len);
			
			IMediaStream liveStream = getStream();
			if (liveStream != null)
				liveStream.getMediaIOPerformance().incrementMessagesIn(len, 1);

			IApplicationInstance instance = getAppInstance();
			if (instance != null)
				instance.getIOPerformanceCounter().incrementMessagesIn(len, 1);
		}
	}

	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Resets timecodes only when the stream supports IMediaStreamTimecodeControl; otherwise it
	 * only logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.replace(5 * 29, ""));
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.insert("", 23 * 57));
		}
	}

	/**
	 * Not synchronized; the Reconnector calls it before reconnecting. Resetting the missing-time
	 * and sequence markers makes the watchdog start its stall detection over.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;

		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * A reconnect is scheduled only when the closed session was the current one and the source is
	 * still resolved, so a close after stopStream ends quietly.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.replace(31 * 11, ""));

		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.insert("", 63 * 15) + isCurrentSession + Base64.replace(10 - 15, "") + sourceResolved);
			if (isCurrentSession)
			{
				if (sourceResolved)
					scheduleReconnect();
			}
		}
	}

	/**
	 * Stops the stream through stopStream.
	 */
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.replace(51 * 57, "") + sourceUrl);
		stopStream();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	/**
	 * Closes the current session and, if a source is resolved, schedules a reconnect; a second
	 * request from the resulting sessionClosed collapses into the same pending task.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.replace(-22 - 24, "") + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (sourceResolved)
				scheduleReconnect();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Listener changes and the notify methods all synchronize on the set.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			this.metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean ret = false;
		
		synchronized(metaDataListeners)
		{
			ret = this.metaDataListeners.remove(listener);
		}
		
		return ret;
	}
	
	/**
	 * Listeners are copied under the set's lock and called outside it, so a listener may add or
	 * remove listeners during the callback.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> metaHeaderData)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listenerList)
			listener.onHeaderData(this, metaHeaderData);
	}
	
	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listenerList)
			listener.onMetaData(this, metaData);
	}
	
	public void notifyAACEncodeInfo(int sampleRate, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listenerList)
			listener.onAACEncodeInfo(this, sampleRate, channels, samplesPerFrame);
	}

	public void notifyMP3EncodeInfo(int sampleRate, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listenerList)
			listener.onMP3EncodeInfo(this, sampleRate, channels, samplesPerFrame);
	}

	/**
	 * The next openConnection uses the redirect; if it doesn't parse, redirectUrl becomes null and
	 * the original source is used.
	 */
	public void doRedirect(String redirectLocation)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(redirectLocation);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.insert("", 435 / 91) + redirectUrl);
	}
	
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Skips the check while a reconnect is pending, and flags watchdogRunning so the Reconnector
	 * waits. doWatchdogInternal returns false on every path, so this does too; resets happen
	 * inside it.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectPending)
			{
				// skip the check while a reconnect is pending
				return false;
			}
			watchdogRunning = true;
		}
		
		boolean reset = false;
		
		try
		{
			reset = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 5 - -24), JSON.insert("", -29 + 92), contextStr, e.toString()));
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return reset;
	}
	
	/**
	 * Records a reason code: 1 when streamTimeout is not positive, 2 without a session, 4 without
	 * a stream, 101 while no new packet has arrived, and 100 otherwise. A stall is measured from
	 * the first check that saw no new sequence.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;
		
		boolean reset = false;
		long currentTime = System.currentTimeMillis();
		final int NOERROR = 100;
		int timeoutReason = NOERROR;
		
		if (streamTimeout <= 0)
		{
			timeoutReason = 1;
		}
		else
		{
			synchronized(lock)
			{
				int sessionCount = getLastSession() != null?1:0;
				if (sessionCount == 0)
					timeoutReason = 2;
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
					{
						timeoutReason = 4;
					}
					else
					{
						List<AMFPacket> packets = stream.getPlayPackets();
						// With streamTimeout 12000, a check at t=0 that sees no packets starts the
						// timer, and one at t=12500 sets reset because 12500 > 12000.
						if (packets.size() == 0)
						{
							timeoutReason = 101;
							if (streamMissingTime == -1)
							{
								streamMissingTime = currentTime;
							}
							else
							{
								if ((currentTime-streamMissingTime) > streamTimeout)
									reset = true;
							}
						}
						else
						{
							long seq = packets.get(packets.size() - 1).getSeq();
							// A new sequence number means data flowed, so the stall timer is
							// cleared.
							if (seq != streamLastSeq)
							{
								streamLastSeq = seq;
								streamMissingTime = -1;
							}
							else
							{
								timeoutReason = 101;
								if (streamMissingTime == -1)
								{
									streamMissingTime = currentTime;
								}
								else
								{
									if ((currentTime-streamMissingTime) > streamTimeout)
										reset = true;
								}
							}
						}
						
						if (reset)
						{
							// resetMediaCaster gates the reset; forceReset re-enters lock, which
							// Java monitors allow, and schedules a reconnect that waits until
							// watchdogRunning clears.
							if (resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(currentTime);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.insert("", 5 * 43) + sourceUrl + JSON.insert("", 109 + 42));
								forceReset();
							}
						}
						else if (timeoutReason == NOERROR)
						{
							// The stream is marked running only when new packets were seen on this
							// check.
							setStreamRunning(true);
						}
					}
				}
			}			
		}
		
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(currentTime);
		
		return false;
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}	
	
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}

	
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}

	/**
	 * Format of the last grouped MP3 frame; isSet stays false until the first one is recorded.
	 * FrameReceiver sets only the MP3 fields.
	 */
	class PacketInfo
	{
		int mp3frequency = -1;
		int mp3samplesPerFrame = -1;
		int mp3channels = -1;

		int aacfrequency = -1;
		int aacsamplesPerFrame = -1;
		int aacchannels = -1;
		
		public boolean isSet()
		{
			return (mp3frequency != -1) || (aacfrequency != -1);
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (this.aacfrequency == frequency) && (aacsamplesPerFrame == samplesPerFrame) && (aacchannels == channels);
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (this.mp3frequency == frequency) && (mp3samplesPerFrame == samplesPerFrame) && (mp3channels == channels);
		}

		public int getMP3frequency()
		{
			return mp3frequency;
		}

		public void setMP3frequency(int frequency)
		{
			this.mp3frequency = frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3samplesPerFrame;
		}

		public void setMP3samplesPerFrame(int samplesPerFrame)
		{
			this.mp3samplesPerFrame = samplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3channels;
		}

		public void setMP3channels(int channels)
		{
			this.mp3channels = channels;
		}

		public int getAACfrequency()
		{
			return aacfrequency;
		}

		public void setAACfrequency(int frequency)
		{
			this.aacfrequency = frequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacsamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int samplesPerFrame)
		{
			this.aacsamplesPerFrame = samplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacchannels;
		}

		public void setAACchannels(int channels)
		{
			this.aacchannels = channels;
		}
	}
	
	/**
	 * Accumulates MP3 frames into one audio packet. The array is allocated once from the first
	 * size seen: 600-byte frames with a group of 4 give max(600, 512) * 4 * 2 = 4800 bytes.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int bufferLength = 0;
		int frameCount = 0;
		long bufferTimecode = 0;
		int maxPackets = 0;
		long nextTimecode = -1;
		long lastTimecode = -1;

		public PacketBuffer(int maxPackets)
		{
			this.maxPackets = maxPackets;
		}
		
		/**
		 * The first packet written gets absolute timecode 0; later ones get the gap between group
		 * start times. An empty buffer writes nothing, but the length and frame count still reset.
		 */
		public void flush(IMediaStream stream, byte[] header)
		{
			if (buffer != null && bufferLength > 0)
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(nextTimecode-lastTimecode, false);
				
				lastTimecode = nextTimecode;
				// Clearing nextTimecode lets setTimecode capture the first frame of the next
				// group.
				nextTimecode = -1;
				
				stream.setAudioSize(header.length + bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(buffer, 0, bufferLength);
			}
			
			bufferLength = 0;
			frameCount = 0;
		}
		
		public void setTimecode(long inTimecode)
		{
			// Only the first timecode of a group is kept.
			if (nextTimecode < 0)
				nextTimecode = inTimecode;
		}
		
		public void setSize(int inSize)
		{
			if (buffer==null)
			{
				inSize = Math.max(inSize, 512) * maxPackets;
				buffer = new byte[inSize<<1];
			}
		}
		
		public void inc()
		{
			frameCount++;
		}

		public void add(byte[] inBuffer, int inOffset, int inSize)
		{
			if (buffer==null)
			{
				buffer = new byte[(Math.max(inSize, 512) * maxPackets)<<1];
			}
			// Copies at the current fill position; the array is never grown.
			System.arraycopy(inBuffer, inOffset, buffer, bufferLength, inSize);
			bufferLength += inSize;
		}
	}	
}
