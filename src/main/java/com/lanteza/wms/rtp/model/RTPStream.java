/*
 * Holds the state of one RTP/RTSP stream session: its tracks, the server-side media stream it
 * creates, the settings it reads from the application, and the SDP text it builds for DESCRIBE.
 * describe creates tracks and packetizers from the newest live packets or from a VOD reader, and
 * play or record start the media stream through startPlayback. startPlayback returns an empty
 * result while no media stream exists, so createStream has to run before play or record; shutdown
 * later releases everything and clears the fields. Most mutable state is guarded by streamLock,
 * which createStream also hands to the RTP player, while idle-timeout bookkeeping uses a separate
 * timeoutLock. getAppInstance resolves the application through the session's virtual host on every
 * call and loads per-stream settings the first time it succeeds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Places an extra SDP line can target in describe: session level, the audio media section, or
	 * the video media section; the video value is also used for extra lines inside the single
	 * MPEG-TS media section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * Set by the first play or record call through startPlayback when still unknown, or directly
	 * through setMode.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * A/V sync choices; avSyncNameToId maps names to them, and isAVSyncNonSR groups the
	 * system-clock and RTP-timecode methods.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
    public static final String STREAMINFO_SESSIONTIMING = "";
    public static final String STREAMINFO_SESSIONREPEATTIMES = "";
    public static final String STREAMINFO_SESSIONTIMEZONES = "";
    public static final String STREAMINFO_SESSIONATTRIBUTES = "";
    
	/**
	 * Tracks keyed by track id; describe and switchSetupToMPEGTS add to it, shutdown and
	 * clearTracks empty it.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Separate track set that getMetadataPacket describes in place of tracks whenever it holds any
	 * entries.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Key-to-id lookup filled by addTrackId and read only through getTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();

	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Guards most mutable fields; createStream also gives it to the RTP player so the player and
	 * this object serialize on the same monitor.
	 */
	private Object streamLock = new Object();
	private boolean resyncAudioVideoOnSR = false;
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids for which metadata has already been written; checkSendMetadata sends once per id
	 * and resetSentMetadataFlag empties the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	/**
	 * The application and instance names are looked up on the virtual host by getAppInstance; a
	 * null in either means no instance is found.
	 */
	private String appName = JSON.insert("", 45 * 39);
	private String appInstanceName = Base64.replace(17 * 33, "");
	private String streamName = JSON.insert("", 748 / 127);
	private String streamNameLogging = Base64.replace(121 - 34, "");
	private String streamExt = Base64.replace(456 / 73, "");
	private String streamQueryStr = "";

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.insert("", 7 + 64);
	private String rtspConnectionAddressType = JSON.insert("", 55 - -2);
	private String rtspOriginIpAddress = JSON.insert("", -20 - 28);
	private String rtspOriginAddressType = JSON.insert("", -56 + 77);
	private boolean rtspAlwaysUseSDPPorts = false;

	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport and unbound and dropped by shutdown.
	 */
	private IUDPTransport udpTransport = null;
	
	/**
	 * Overwritten from the application instance in createStream, and switched to system clock in
	 * startPlayback when the stream has at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	
	/**
	 * Wall-clock origin for getNormalizedNTPTimecode; baseTimecode stays -1 until the first
	 * timecode passed there becomes the media origin.
	 */
	private long baseTimeMillis = System.currentTimeMillis();
	private long baseTimecode = -1;

	/**
	 * Used only as the monitor for lockRepeaterStreams and unlockRepeaterStreams; repeaterLocked
	 * records that locking has already run.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
	private boolean propertiesInitialized = false;
	/**
	 * Milliseconds after which isPublishStreamReady reports a live stream ready even without the
	 * required packets; zero or less disables that shortcut.
	 */
	private int streamReadyTimeout = 10000;
	private String metadataProviderPath = null;
	    
	private boolean mpegTSOut = false;
	private boolean forceMPEGTSOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Loaded in lockRepeaterStreams from the media caster definition and then the application's
	 * caster properties, and checked in isPublishStreamReady.
	 */
	private boolean requireAudio = true;
	private boolean requireVideo = true;
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Extra SDP lines with the section each belongs to; describe appends them in the order they
	 * were added.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	
	/**
	 * Next interleave channel handed out by getAutoAllocateInterleavePorts, advancing by two per
	 * call.
	 */
	private int nextInterleavePort = 0;
	private boolean live = false;
	private IMediaReader mediaReader = null;
	/**
	 * When true and the stream is not live, createStream opens a media reader for the file.
	 */
	private boolean enableRTSPVOD = true;
	/**
	 * Idle timeout in milliseconds used by idle, 90000 by default; zero or less turns the check
	 * off.
	 */
	private int rtspSessionTimeout = 1000 * 90;
	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * touch increments touchCount on activity and isTimeout compares it with lastTouchCount to
	 * decide whether the session went quiet; all four fields are guarded by timeoutLock, not
	 * streamLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutTime = -1;
	
	/**
	 * Starts true; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	
	/**
	 * Becomes true after the first startPlayback, after which a non-live replay is treated as a
	 * seek and the media stream is not set up again.
	 */
	private boolean streamStarted = false;
	/**
	 * VOD timecodes in milliseconds: vodStartTimeTC is where the reader was positioned and
	 * vodPlayLen the requested end when it differs from the file's duration, zero when none was
	 * set.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, describe takes addresses, ports and TS mode from it, and startPlayback and idle
	 * skip their client-driven play handling.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = JSON.insert("", 105 - 76);
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream overrides applied after the application-level settings in initProperties.
	 */
	private RTPStreamContext rtpStreamContext = null;

	/**
	 * Result of getRTPInfo: the RTP-Info text plus the sequence numbers of the packets it was
	 * based on, -1 when that media type was absent.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * An extra SDP line and the SDPLOCATION value telling describe which section it belongs in.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int mediaType = 0;
		
		public RTSPExtraLine(int mediaType, String line)
		{
			this.mediaType = mediaType;
			this.line = line;
		}
	}
	
	/**
	 * Only stores the context and id; getAppInstance resolves nothing until a session and names
	 * are set through the setters.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return this.streamLock;
	}

	/**
	 * Points the track back at this stream and stores it by its id, replacing any track that
	 * already has the same id.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack rTrack = null;
		synchronized(streamLock)
		{
			rTrack = tracks.remove(trackId);
		}
		return rTrack;
	}

	/**
	 * Same as addTrack but for the internal set that getMetadataPacket prefers.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack rTrack = null;
		synchronized(streamLock)
		{
			rTrack = internalTracks.remove(trackId);
		}
		return rTrack;
	}

	/**
	 * Empties only the public track set; internal tracks stay.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}		
	}
	
	/**
	 * Counts incoming bytes against the media stream; ignored before createStream or after
	 * shutdown, when no stream exists.
	 */
	public void incrementMediaInBytes(long len)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				this.stream.incrementMediaInBytes(len);
		}		
	}
	
	/**
	 * Finds a track whose id ends the given path or equals it ignoring case; with several matches
	 * the first one met in the HashMap's unspecified order wins, and a null path throws.
	 */
	public RTPTrack sloppyGetTrack(String urlPath)
	{
		RTPTrack rTrack = null;
    	synchronized(this.streamLock)
    	{
    		for (RTPTrack track : this.tracks.values())
    		{
    			if (urlPath.endsWith(track.getTrackId()))
    				rTrack = track;
    			else if (urlPath.equalsIgnoreCase(track.getTrackId()))
    				rTrack = track;

    			if (rTrack != null)
    				break;
    		}
    	}
		return rTrack;
	}
	
    public RTPTrack getTrack(String name)
    {
    	RTPTrack rTrack = null;
    	synchronized(streamLock)
    	{
    		rTrack = tracks.get(name);
    	}
    	return rTrack;
    }

    public void addTrackId(String key, String value)
    {
    	synchronized(streamLock)
    	{
	    	trackIds.put(key, value);
    	}
    }

    public String getTrackId(String key)
    {
    	String id = null;
    	synchronized(streamLock)
    	{
    		id = trackIds.get(key);
    	}
    	return id;
    }

    /**
     * Returns a copy, so callers may iterate it while tracks change.
     */
    public List<String> getTrackNames()
    {
    	List<String> trackNames = new ArrayList<String>();
    	synchronized(streamLock)
    	{
    		trackNames.addAll(tracks.keySet());
    	}
    	return trackNames;
    }

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		IMediaStream iStream = null;
		synchronized(streamLock)
		{
			iStream = stream;
		}
		return iStream;
	}

	/**
	 * Returns the first audio track in unspecified map order, or null when there is none.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack rTrack = null;
    	synchronized(streamLock)
    	{
    		for (RTPTrack track : this.tracks.values())
    		{
    			if (track.isAudio())
    				return track;
    		}
    	}
		return rTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack rTrack = null;
    	synchronized(streamLock)
    	{
    		for (RTPTrack track : this.tracks.values())
    		{
    			if (track.isVideo())
    				return track;
    		}
    	}
		return rTrack;
	}

	/**
	 * Returns a track reporting isStreamTrack, or null; getRTPInfo returns early whenever one
	 * exists.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack rTrack = null;
    	synchronized(streamLock)
    	{
    		for (RTPTrack track : this.tracks.values())
    		{
    			if (track.isStreamTrack())
    				return track;
    		}
    	}
		return rTrack;
	}

	public void addStreamInfo(String key, String value)
	{
    	synchronized(streamLock)
    	{
    		streamInfo.put(key, value);
    	}
	}

	public String getStreamInfo(String key)
	{
    	String id = null;
    	synchronized(streamLock)
    	{
    		id = streamInfo.get(key);
    	}
    	return id;		
	}
	
	public void addStreamAttribute(String key, String value)
	{
    	synchronized(streamLock)
    	{
    		streamAttributes.put(key, value);
    	}		
	}

	/**
	 * Copies the session reference under the lock, then asks it for the virtual host outside the
	 * lock; null before setSession.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
    	synchronized(streamLock)
    	{
    		session = this.session;
    	}
    	
    	if (session != null)
    		return session.getVHost();
    	
    	return null;
	}

	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * True between a successful createStream and shutdown, which sets stream back to null.
	 */
	public boolean streamExists()
	{
		return (stream != null);
	}

	/**
	 * Decides whether a publish-side stream has enough data for clients; only live streams with a
	 * media caster type are actually checked, all others answer at once.
	 */
	public boolean isPublishStreamReady()
	{
		String mediaId = this.getMediaCasterType();
		// Streams without a media caster type need no waiting.
		if (mediaId == null)
			return true;
		
		boolean streamReady = false;
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return streamReady;

		boolean isLive = this.isLive();
		// VOD streams are ready at once; only live streams reach the checks below.
		if (!isLive)
			return true;

		IMediaStream streamToUse = null;
		if (isLive)
		{
			streamToUse = appInstance.getStreams().getStream(getStreamName());
			if (streamToUse == null)
				return streamReady;
		}
		else
		{
			if (mediaReader == null)
				return streamReady;
		}
		
		// Example: with the default 10000 ms and a stream published 12000 ms ago, this returns
		// true even if no video has arrived.
		if (this.streamReadyTimeout > 0)
		{
			if(streamToUse.getElapsedTime().getTime() > this.streamReadyTimeout)
				return true;
		}
		
		if (!streamToUse.isPublishStreamReady(requireAudio, requireVideo))
			return streamReady;

		// Element 0 is the newest usable audio packet and element 1 the newest usable video
		// packet, each null when none was found.
		AMFPacket[] lastPackets = getLastPacketsByType(streamToUse);
		AMFPacket audioPacket = lastPackets[0];
		AMFPacket videoPacket = lastPackets[1];
		
		if (requireAudio && audioPacket == null)
			streamReady = false;
		else if (requireVideo && videoPacket == null)
			streamReady = false;
		else
			streamReady = true;
		
		return streamReady;
	}

	/**
	 * Acquires a media caster stream item for each name under the caster map's write lock, at most
	 * once per RTPStream; unlockRepeaterStreams releases them.
	 */
	public void lockRepeaterStreams(List<String> streamList)
	{
		synchronized (this.repeaterLock) 
		{
			if (!this.repeaterLocked)
			{
				// The flag is set before any early return, so a call that finds no caster type or
				// definition is never retried.
				this.repeaterLocked = true;
				
				String mediaCasterType = this.getMediaCasterType();
				if (mediaCasterType == null)
					return;

				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				MediaCasterStreamMap casterStreamList = appInstance.getMediaCasterStreams();

				MediaCasterItem mci = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				WMSProperties props = mci != null ? mci.getProperties() : null;
				// The repeater flag is a property of the caster definition, read only when a
				// definition exists.
				boolean isRepeater = props != null && props.getPropertyBoolean(Base64.replace(53 * 61, ""), false);

				if (mci == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.insert("", 1442 / 243) + mediaCasterType);
					return;
				}

				// Caster definition first, then the application's caster properties, each falling
				// back to the current value, so the application setting wins when both are
				// present.
				requireAudio = mci.getProperties().getPropertyBoolean(Base64.replace(11 * 53, ""),
						requireAudio);
				requireAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.replace(26 + 111, ""), requireAudio);

				requireVideo = mci.getProperties().getPropertyBoolean(JSON.insert("", 61 * 55),
						requireVideo);
				requireVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.insert("", 31 * 9), requireVideo);

				// This local shadows the streamLock field; it is the caster map's read/write lock.
				WMSReadWriteLock streamLock = casterStreamList.getLock();
				streamLock.writeLock().lock();
				try
				{
					for (String streamName : streamList)
					{
						if (isRepeater)
						{
							// Repeater names are mapped and stored as this stream's name, so with
							// several names the last one mapped is kept.
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							this.setStreamName(streamName);
						}
						
						// A null item is skipped; only acquired items are released later.
						MediaCasterStreamItem mcsi = casterStreamList.acquire(streamName, mci);
						
						if (mcsi != null)
						{
							this.mediaCasterStreamItems.add(mcsi);
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace(9 * 63, "") + ex.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				for (String streamName : streamList)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.replace(-56 - 32, "") + streamName);
			}
		}
	}

	/**
	 * Releases every item acquired by lockRepeaterStreams under the caster map's write lock and
	 * logs each caster id; does nothing if locking never ran or the instance cannot be found.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (this.repeaterLock) 
		{
			if (this.repeaterLocked)
			{
				if (this.mediaCasterStreamItems.size() > 0)
				{
					IApplicationInstance appInstance = getAppInstance();
					if(appInstance != null)
					{
						List<String> streamNameList = new ArrayList<String>();
						MediaCasterStreamMap casterStreamList = appInstance.getMediaCasterStreams();
	
						WMSReadWriteLock streamLock = casterStreamList.getLock();
						streamLock.writeLock().lock();
						try
						{
							for (MediaCasterStreamItem mcsi : this.mediaCasterStreamItems)
							{
								if (mcsi == null)
									continue;
								
								mcsi.release();
								String mediaCasterId = mcsi.getMediaCasterId();
								streamNameList.add(mediaCasterId);
							}
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("", 45 - -50) + ex.toString());
						}
						finally
						{
							streamLock.writeLock().unlock();
						}
						
						for (String streamName : streamNameList)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.insert("", 62 + 53) + streamName);
					}
				}
			}
		}				
	}

	/**
	 * Looks up the stream type definition (this stream's type, else the application default) and
	 * reads the caster type from its properties, with the application's stream properties able to
	 * override; null when no definition exists or neither sets a value.
	 */
	public String getMediaCasterType()
	{
		String streamCasterType = null;
		IApplicationInstance appInstance = this.getAppInstance();
		if(appInstance == null)
			return null;
		
		String streamType = this.getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			streamCasterType = streamItem.getProperties().getPropertyStr(Base64.replace(68 + 117, ""), streamCasterType);
			streamCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.insert("", 763 / 249), streamCasterType);
		}
		
		return streamCasterType;
	}
	
	/**
	 * Gets a reader for the stream type from the virtual host's reader factory and initializes it
	 * with the application's storage path; it is opened only when enableSeek is true. Errors are
	 * logged and whatever reader was obtained is returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamType, boolean enableSeek)
	{
		IMediaReader reader = null;

		try
		{
			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamType);
			if (reader != null)
			{
				String rootDir = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, streamType, rootDir, streamName);
				if (enableSeek)
					reader.open(rootDir, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", -12 - 19) + e.toString());
		}
		
		return reader;
	}
	
	/**
	 * Creates the server-side media stream once; returns false if one already exists, no
	 * application instance is found, the stream list yields none, or an exception occurs.
	 */
	public boolean createStream(RTPRequestStatus reqStatus)
	{
		boolean streamCreated = false;
		IApplicationInstance appInstance = null;
		try
		{
	    	synchronized(streamLock)
	    	{
	    		// Repeated calls leave the first created stream in place.
	    		if (this.stream != null)
	    			return streamCreated;
	    		
				// getAppInstance takes the virtual host's application lock while streamLock is
				// held here, so the lock order is streamLock first, then the application lock.
				appInstance = getAppInstance();
		    	if (appInstance == null)
		    		return streamCreated;

		    	// Sync method and RTCP wait are taken from the application on each creation,
		    	// replacing earlier values.
		    	setAVSyncMethod(appInstance.getRTPAVSyncMethod());
		    	setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
				MediaStreamMap streamList = appInstance.getStreams();
				int streamIndex = streamList.getNextStreamIndex();
		    	String streamType = getStreamType();
		    	if (streamType == null) 
		    		streamType = appInstance.getStreamType();
		    	
		    	// Anything not in publish mode gets a fixed stream type instead of the configured
		    	// one, so setMode must be called before this method for a publishing stream, since
		    	// startPlayback sets the mode only later.
		    	if (!this.isModePublish())
		    		streamType = Base64.replace(58 + 104, "");
	
		    	this.stream = streamList.getStreamClientless(streamIndex, streamType);
		    	if (this.stream != null)
		    	{
		    		this.stream.setRTPStream(this);
		    		
		    		// The player shares this stream's lock, so player work and updates here cannot
		    		// interleave.
		    		RTPPlayer rtpPlayer = getRTPPlayer();
		    		if (rtpPlayer != null)
		    			rtpPlayer.setLock(this.streamLock);
		    		
		    		// logging context
		    		appInstance.getModFunctions();
		    		// The virtual host, application and instance names become global logging
		    		// values before the creation is logged.
		    		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -57 - 61), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.replace(25 * 31, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -64 - 44), appInstance.getName());
					WMSLoggerFactory.getLogger(null).info(null, this.stream, Base64.replace(992 / 229, ""), "", 200, Base64.replace(940 / 217, "") + streamType + Base64.replace(36 - 3, "") + streamIndex);
		    		
		    		// VOD playback needs a reader opened on the file named by the stream name and
		    		// extension.
		    		if (enableRTSPVOD && !this.isLive())
		    		{
		    			this.mediaReader = createMediaReader(appInstance, this.stream, getStreamName(), getStreamExt(), true);
		    		}
		    		
		    		streamCreated = true;
		    	}
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(23 * 57, "") + e.toString());
			e.printStackTrace();
		}
		
		return streamCreated;
	}
	
	/**
	 * Releases caster items, then under streamLock shuts down each track, closes the reader,
	 * closes and unregisters the media stream and unbinds the UDP transport, finally clearing the
	 * fields. Each step has its own try block, so a failure is logged and the following steps
	 * still run.
	 */
	public void shutdown(RTPRequestStatus reqStatus)
	{
		unlockRepeaterStreams();
		
		try
		{
	    	synchronized(streamLock)
	    	{
	    		// Copies the tracks first so the map can be cleared at the end whatever track
	    		// shutdown does.
	    		List<RTPTrack> tracks = new ArrayList<RTPTrack>();
	    		tracks.addAll(this.tracks.values());
	
	    		IMediaReader mediaRdr = this.mediaReader;
	    		IMediaStream iStream = this.stream;
	    		IUDPTransport udpTransport = this.udpTransport;
	    		IApplicationInstance appInstance = getAppInstance();
	    		
	    		// Snapshot of the objects involved, appended to every error logged below.
	    		String stateInfoStr = JSON.insert("", 5 * 47) + mediaRdr + JSON.insert("", -7 - -14) + iStream + JSON.insert("", 373 / 112) + udpTransport + JSON.insert("", 64 + 101) + appInstance + "";
	    		
				for(RTPTrack t : tracks)
				{
			    	try {t.shutdown(reqStatus);} catch(Exception e) {WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(32 + 98, "") + stateInfoStr + JSON.insert("", -6 - 60) + e.toString());}
				}
				
				if (mediaRdr != null)
				{
					try {mediaRdr.close();} catch(Exception e) {WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(37 + 18, "") + stateInfoStr + Base64.replace(107 - 5, "") + e.toString());}
				}
				
				if (iStream != null)
				{
			    	try 
			    	{
			    		if (appInstance != null)
			    		{
				    		WMSLoggerFactory.putGlobalLogValue(Base64.replace(63 * 57, ""), appInstance.getVHost().getName());
				    		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 18 - -26), appInstance.getApplication().getName());
				    		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 19 * 27), appInstance.getName());
			    		}
			    		
			    		if (iStream.isPlay())
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, iStream, Base64.replace(87 + 3, ""), "", 200, iStream.getName());
			    		else
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, iStream, Base64.replace(18 - -44, ""), "", 200, iStream.getName());
			    	}
			    	catch(Exception ex)
			    	{
				    	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(-60 - -36, "") + stateInfoStr + JSON.insert("", -21 - 38) + ex.toString());
			    	}

			    	try 
			    	{
						iStream.close();
						
						// A published stream is published and then stopped, while a played stream
						// is removed from the instance by name instead.
						if (!iStream.isPlay())
						{
							iStream.publish();
							iStream.stopPublishing();
						}
						else if (appInstance != null)
						{
							appInstance.removePlayStreamByName(iStream);
						}
						
						if (iStream.isPlay())
						{
							// The flag is cleared first so the play-stop action is notified only
							// once per started play; startPlayback sets it.
							if (iStream.isSendPlayStopLogEvent())
							{
								iStream.setSendPlayStopLogEvent(false);
								iStream.notifyActionStop();
							}
						}
						else
						{
							iStream.notifyActionUnPublish(iStream.getName(), iStream.isRecord(), iStream.isAppend());
						}
					}
			    	catch(Exception ce)
			    	{
			    		// Takes the first frame of the cause's stack trace so the log shows where
			    		// closing failed.
			    		Throwable t = ce.getCause() != null ? ce.getCause() : ce;
			    		String stackTraceLineDetail = JSON.insert("", 217 / 38);
			    		StackTraceElement[] stackTrace = t.getStackTrace();
			    		if(stackTrace != null && stackTrace.length > 0)
			    		{
			    			StackTraceElement ste = stackTrace[0];
			    			stackTraceLineDetail = ste.getClassName() +"" + ste.getMethodName() + "" + ste.getFileName() + "" + ste.getLineNumber() + "";
			    		}
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(49 * 7, "") + stateInfoStr + "" + stackTraceLineDetail + Base64.replace(-47 - 26, "") + ce.toString());						
			    	}
			    	
					try
					{
						if (appInstance != null)
						{
							MediaStreamMap streamList = appInstance.getStreams();
							// Removes the stream from the instance's stream list by its source id.
							streamList.removeStream(iStream.getSrc());
						}
					}
					catch(Exception ex)					
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 55 * 27) + stateInfoStr + JSON.insert("", 2 + 19) + ex.toString());
					}
				}
				
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(39 * 43, "") + stateInfoStr + JSON.insert("", 33 * 63) + ex.toString());
				}
				
				// Cleared even when steps above failed, so a later createStream can start fresh.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(149 / 44, "") + e.toString());
		}
	}
	
	/**
	 * Loads stream settings from the application once: built-in getters, then the application's
	 * RTP properties, then this stream's own context, each later layer read with the earlier value
	 * as its fallback. Also reads the live flag from the stream type definition. An exception
	 * leaves propertiesInitialized false, so the next getAppInstance tries again.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance != null ? appInstance.getVHost() : null;
		if (appInstance != null && !propertiesInitialized)
		{
			try 
			{
				synchronized(streamLock)
				{
			    	// Checked again under the lock so two threads passing the outer test load
			    	// settings only once.
			    	if (propertiesInitialized)
			    		return;
			    	
			    	RTPStreamContext contextProps = new RTPStreamContext();
			    	contextProps.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
			    	contextProps.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
			    	contextProps.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
			    	contextProps.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
			    	contextProps.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
			    	contextProps.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
			    	contextProps.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
			    	
			    	// The application's RTP properties overlay the values just copied from the
			    	// instance getters.
			    	contextProps.loadSettings(appInstance.getRTPProperties());
			    	this.applyContext(contextProps);
			    	// The per-stream context goes last so its entries win over application
			    	// settings; a null context is ignored.
			    	this.applyContext(getRTPStreamContext());
		    	
	    			// check the stream type's live property
		    		String streamType = getStreamType();
		    		if (streamType == null)
		    			streamType = appInstance.getStreamType();

		    		StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
		    		if (streamItem != null)
		    		{
		    			WMSProperties streamProps = streamItem.getProperties();
		    			
						// live changes only when the definition contains the key, so a value set
						// through setLive survives otherwise.
						if (streamProps.containsKey(Base64.replace(-64 - -35, "")))
							this.live = streamProps.getPropertyBoolean(JSON.insert("", -6 - -14), this.live);
		    		}

		    		propertiesInitialized = true;
		    	}
			}
			catch(Exception ex)
			{
	    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(-52 + 79, "") + ex.toString());
	    		ex.printStackTrace();
			}
		}		
	}

	/**
	 * Copies each setting from the context, passing the current field as the fallback value.
	 * Addresses go through their setters, so an empty bind address becomes null here too.
	 */
	private final void applyContext(RTPStreamContext contextProps)
	{
		if (contextProps == null)
			return;
		
    	this.setRTSPBindIpAddress(contextProps.rtspBindIpAddress.get(getRTSPBindIpAddress()));
    	this.setRTSPConnectionIpAddress(contextProps.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));  	
    	this.setRTSPConnectionAddressType(contextProps.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
    	this.setRTSPOriginIpAddress(contextProps.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
    	this.setRTSPOriginAddressType(contextProps.rtspOriginAddressType.get(getRTSPOriginAddressType()));
    	this.setRTSPMaximumPendingWriteBytes(contextProps.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
    	this.setRTSPSessionTimeout(contextProps.rtspSessionTimeout.get(getRTSPSessionTimeout()));    
    	
    	this.streamReadyTimeout = contextProps.streamReadyTimeout.get(this.streamReadyTimeout);
    	this.metadataProviderPath = contextProps.rtpMetadataProviderPath.get(this.metadataProviderPath);
    	this.forceMPEGTSOut = contextProps.isForceMPEGTSOut.get(this.forceMPEGTSOut);
    	this.forceRTSPInterleaved = contextProps.isForceRTSPInterleaved.get(this.forceRTSPInterleaved);
    	this.udpManagedDeliveryDelay = contextProps.udpManagedDeliveryDelay.get(this.udpManagedDeliveryDelay);
    	this.udpManagedDeliveryCount = contextProps.udpManagedDeliveryCount.get(this.udpManagedDeliveryCount);
    	
    	this.rtspSessionName = contextProps.rtspSessionName.get(this.rtspSessionName);
    	this.rtspSessionDescription = contextProps.rtspSessionDescription.get(this.rtspSessionDescription);
    	this.sendSDESEvents = contextProps.sendSDESEvents.get(this.sendSDESEvents);
    	this.enableRTSPVOD = contextProps.enableRTSPVOD.get(this.enableRTSPVOD);
    	this.rtspAlwaysUseSDPPorts = contextProps.rtspAlwaysUseSDPPorts.get(this.rtspAlwaysUseSDPPorts);
    	this.rtpIgnoreProfileLevelId = contextProps.rtpIgnoreProfileLevelId.get(this.rtpIgnoreProfileLevelId);
    	this.rtpIgnoreSPropParameterSets = contextProps.rtpIgnoreSPropParameterSets.get(this.rtpIgnoreSPropParameterSets);
    	this.resyncAudioVideoOnSR = contextProps.resyncAudioVideoOnSR.get(this.resyncAudioVideoOnSR);
    	this.blockUDPOut = contextProps.blockUDPOut.get(this.blockUDPOut);
	}
	
	/**
	 * Resolves application then instance by name on the session's virtual host under its
	 * application lock, taken as a write lock even for this lookup. A found instance also triggers
	 * initProperties, which does work only the first time. Returns null without a session, virtual
	 * host, either name or the application.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
	    	WMSReadWriteLock lock = vhost.getApplicationLock();
	    	lock.writeLock().lock();
	    	try
	    	{
				// get the app
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.insert("", 13 * 33) + appName + JSON.insert("", 300 / 44));
				}
	    	}
	    	catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.replace(-53 - 27, "") + e.toString());
			}
	    	finally
	    	{
	    		lock.writeLock().unlock();
	    	}
		}
		
		if (appInstance != null)
			initProperties(appInstance);
		
    	return appInstance;    	
	}

	public boolean isPaused()
	{
		boolean isPaused = false;
		synchronized(streamLock)
		{
			isPaused = paused;
		}
		
		return isPaused;
	}

	
	/**
	 * Reader duration in seconds, e.g. 95500 ms gives 95.5; -1 when no reader exists or it reports
	 * zero or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long len = mediaReader.getDuration();
				if (len > 0)
					duration = len / 1000.0;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean saveValue = false;
		synchronized(streamLock)
		{
			saveValue = resetPlayStream;
		}
		
		return saveValue;
	}

	public void setResetPlayStream(boolean value)
	{
		synchronized(streamLock)
		{
			resetPlayStream = value;
		}
	}
	
	/**
	 * Returns the internal RTP player when the stream's player is a MediaStreamRTPPlay, else null;
	 * stream must be non-null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = stream.getPlayer();
		if(player != null && player instanceof MediaStreamRTPPlay)
		{
			MediaStreamRTPPlay rtpStreamPlay = (MediaStreamRTPPlay)player;
			rtpPlayer = rtpStreamPlay.getInternalPlayer();
		}
		
		return rtpPlayer;
	}
	
	/**
	 * Shared body of play and record. Under streamLock it fixes the mode on first use, updates the
	 * session's play range, positions the VOD reader and builds RTP-Info for client-driven play,
	 * starts the media stream on the first call, logs and notifies listeners, then records that
	 * the stream has started. Errors are logged and the partly filled result is returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus reqStatus, int setMode, double startTime, double endTime)
	{
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		playResult.setRangeStart(startTime);
		playResult.setRangeStop(endTime);
		
    	if (stream == null)
    		return playResult;
    	
    	try
    	{
			String rtpInfo = null;
			RTPInfo rInfo = null;

    		synchronized(streamLock)
    		{
    			// Only the first call sets the mode, so a stream first played stays in play mode
    			// even if record is called later.
    			if (mode == MODE_UNKNOWN)
    				mode = setMode;
    			
				// A starting seek is a play without a range (negative start) on VOD; its start
				// comes from the first media packet instead of a reader seek.
				boolean startingSeek = startTime < 0 && !isLive();
				
    			paused = false;
    			// A repeated play with a range on an already started stream asks the player to
    			// reset.
    			if (this.streamStarted && !startingSeek)
    				this.resetPlayStream = true;
    			
    			IApplicationInstance appInstance = getAppInstance();
    			MediaStreamMap streamList = appInstance.getStreams();
    			
    			RTPSession session = getSession();
    			// A negative start reports the range already stored on the session; otherwise the
    			// new range is saved there.
    			if (startTime < 0)
    			{
    				playResult.setRangeStart(session.getRTSPPlayRangeStart());
    				playResult.setRangeStop(session.getRTSPPlayRangeStop());
    			}
    			else
    			{
    				session.setRTSPPlayRangeStart(startTime);
    				session.setRTSPPlayRangeStop(endTime);
    			}
    			
    			double seekTime = 0;
    			double len = -1;
    			boolean record = false;
    			boolean append = stream.isAppend();
    			String playListIndex = null;
				
    			// Reader positioning and RTP-Info apply only to play mode without an RTP
    			// destination.
    			if (this.mode == MODE_PLAY)
    			{
    				if (this.rtpDestination == null)
    				{
						// A starting seek leaves the reader where it is; every other VOD play
						// repositions it.
						if (!this.isLive() && !startingSeek)
						{
							this.vodPlayLen = 0;
							this.vodStartTimeTC = 0;
							
		    	    		IMediaReader mediaRdr = getMediaReader();
		    	    		if (mediaRdr != null)
		    	    		{
		    	    			if (startTime >= 0)
		    	    			{
		    	    				// Example: startTime 10.5 and endTime 60 give startTC 10500
		    	    				// and endTC 60000; against a 120000 ms file vodPlayLen becomes
		    	    				// 60000, while an end within 2 ms of the duration leaves it at
		    	    				// zero.
		    	    				long startTC = Math.round(startTime * 1000);
		    	    				long endTC = Math.round(endTime * 1000);
		    	    				if (endTC > 0 && Math.abs(mediaRdr.getDuration() - endTC) > 2)
		    	    					this.vodPlayLen = endTC;
		    	    				
		                			if (startTC > 0)
		                			{
		    	    					PlaylistSeekResult seekResult = mediaRdr.seek(startTC, 3);
		    	    					// A null seek result rewinds to the start of the file.
		    	    					if (seekResult == null)
		    	    					{
		    	    						this.vodStartTimeTC = 0;
		    	    						mediaRdr.rewind();
		    	    					}
		    	    					else
		    	    					{
		    	    						long vodStartTime = 0;
				                			int seekType = 1;
											switch (seekType)
											{
												// Uses the video position when the seek result has a
												// valid one, otherwise the general position; the
												// matching timecode becomes vodStartTimeTC.
												case 1:
												{
						    	    				if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
						    	    				{
						        	    				vodStartTime = seekResult.getResultVideoTimecode();
										    	    	mediaRdr.setStreamPosition(seekResult.getVideoStreamPos());
						    	    				}
						    	    				else
						    	    				{
						        	    				vodStartTime = seekResult.getResultTimecode();
										    	    	mediaRdr.setStreamPosition(seekResult.getStreamPos());
						    	    				}
													break;
												}
												case 3:
												{
					        	    				vodStartTime = seekResult.getResultTimecode();
									    	    	mediaRdr.setStreamPosition(seekResult.getStreamPos());
													break;
												}
												case 4:
												{
					        	    				vodStartTime = seekResult.getResultTimecode();
									    	    	mediaRdr.setStreamPosition(seekResult.getStreamPos());
													break;
												}
												default:
													break;
											}
										
			        	    				vodStartTimeTC = vodStartTime;
		    	    					}
		                			}
		                			else
		                			{
				    					// A start of zero, like the negative start in the outer
				    					// else, simply rewinds.
				    					vodStartTimeTC = 0;
			    	    				mediaRdr.rewind();
		                			}
		    	    			}
		    	    			else
		    	    			{
		    	    				vodStartTimeTC = 0;
				    	    		mediaRdr.rewind();
		    	    			}
		    	    		}
		    	    		
		    	    		// The last-sent timecode starts at the start point.
		    	    		vodLastTimeTC = vodStartTimeTC;
						}
						
    	    			// Sequence numbers default to 1 without an RTP player; otherwise they
    	    			// continue from what the player will send next.
    	    			int videoSeq = 1;
    	    			int audioSeq = 1;
		    			
    	    			RTPPlayer rtpPlayer = getRTPPlayer();
    	    			if(rtpPlayer != null)
    	    			{
    	    				videoSeq = rtpPlayer.getNextVideoSequence();
    	    				audioSeq = rtpPlayer.getNextAudioSequence();
    	    			}
    	    			
    	    			if (startingSeek)
    	    			{
    						long ts = -1;
	    	        		AMFPacket firstMediaPacket = null;

	    	        		List<AMFPacket> packets = null;
	    	        		// Peeks ahead with windows of 1000, 2000, up to 8000 ms until an audio
	    	        		// (8) or video (9) packet appears; e.g. a first audio packet at 4200
	    	        		// ms gives range start 4.2 and an RTP-Info base of 4200.
	    	        		for(int i=0; i<8; i++)
	    	        		{
		    					packets = (List<AMFPacket>) (List) rtpPlayer.peekVODPackets(this, 1000+(i*1000));
		    	        		if (packets.size() > 0)
		    	        		{
		    	        			for(AMFPacket p : packets)
		    	        			{
		    	        				int packetType = p.getType();
		    	        				if (packetType == 8 || packetType == 9)
		    	        				{
		    	        					firstMediaPacket = p;
		    	        					break;
		    	        				}
		    	        			}
		    	        		}
		    	        		
		    	        		if (firstMediaPacket != null)
		    	        			break;
	    	        		}
	    	        		
	    	        		long baseTC = -1;
	    	        		
	    	        		if (firstMediaPacket != null)
	    	        			baseTC = firstMediaPacket.getAbsTimecode();
	    	        		
	    	    			if (baseTC >= 0)
	    	    			{
								ts = baseTC;
								playResult.setRangeStart(ts / 1000.0);
				    			
			        			rtpInfo = formatRTPInfo(ts, videoSeq, audioSeq);
	    						
			        			rtpPlayer.resetVODThrottling(ts);
	    	    			}
    	    			}
    	    			else
    	    			{
			        		// With an explicit start, RTP-Info is built from the packets found at
			        		// that start, and their sequence numbers are applied to the player
			        		// further down.
			        		rInfo = getRTPInfo(startTime, videoSeq, audioSeq);
			        		if (rInfo != null)
			        			rtpInfo = rInfo.rtpInfo;
    	    			}
    	    			
	    	    		playResult.setRTPInfo(rtpInfo);
    				}
    			}
    			
    			// Stream setup runs only on the first call, holding the stream's own monitor as
    			// well as streamLock.
    			synchronized(stream)
    			{
    				if (!streamStarted)
	    			{
		    			// Publishing opens the stream with the stored name, extension and query
		    			// string, notifies the stream list and starts publishing; record stays
		    			// false on this path.
		    			if (isModePublish())
		    			{
		    				stream.setOpen(true);
		    				stream.setRecord(record);
		    				stream.setAppend(append);
		    				stream.setName(streamName);
		    				stream.setExt(streamExt);
		    				stream.setQueryStr(streamQueryStr);
		    				streamList.notifyPlayPublish(stream);
		    				stream.startPublishing();
		    			}
		    			else
		    			{
		    				// Playing opens the stream by name, marks it playing, and resets,
		    				// interrupts and restarts its player.
		    				stream.setOpen(true);
		    				stream.setPlay(true);
		    				stream.setName(streamName, playListIndex, streamExt, streamQueryStr, seekTime, len, 1);
		    				stream.setIsPlaying(true);

		    				IMediaStreamPlay playStream = stream.getPlayer();
		    				if (playStream != null)
		    				{
		    					playStream.reset(true);
		    					playStream.interruptPlay();
		    					playStream.startPlay();
		    				}
		    			}
	    			}
    				
    				// logging context
		    		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 11 * 11), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 9 * 43), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -28 - 49), appInstance.getName());

    				if (isModePublish())
	    			{
	    				getSession().updateLoggingValues();
		    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 106 + 45), "", 200, streamName);
		    			if (record)
		    			{
		    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(49 + 105, ""), "", 200, streamName);
		    			}
		    			getSession().clearLoggingValues();
		    			stream.notifyActionPublish(streamName, record, append);
	    			}
	    			else
	    			{
	    				boolean isSeek = false;
	    				
	    				// A later call on a started VOD stream counts as a seek: it logs
	    				// differently and notifies a seek to vodStartTimeTC instead of a play.
	    				if (streamStarted && !isLive())
	    				{
		    				isSeek = true;
	    				}
	    				
	    				getSession().updateLoggingValues();
						
	    				if (startingSeek)
		    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(16 - 4, ""), "", 200, streamName);
	    				else if (isSeek)
		    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 61 * 25), "", 200, streamName);
	    				else
	    					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace(373 / 104, ""), "", 200, streamName);
	    				
	    				getSession().clearLoggingValues();
	    				// Marks that shutdown owes a play-stop notification.
	    				stream.setSendPlayStopLogEvent(true);
	    				
		    			// The session is registered with the instance only on the first play.
		    			if (session != null && !streamStarted)
		    				appInstance.registerPlayRTPSession(session);
		    			
		    			if (isSeek)
		    				stream.notifyActionSeek(vodStartTimeTC);
		    			else
		    				stream.notifyActionPlay(streamName, seekTime, len, 1);
	    			}
    			}
    			
    			IMediaStream iStream = getStream();
    			// Target sequence numbers come from the packets RTP-Info was built from; a value
    			// of -1 leaves the player's target unchanged.
    			if (rInfo != null && iStream != null)
    			{
    				IMediaStreamPlay streamPlayer = iStream.getPlayer();
    				if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
    				{
    					MediaStreamRTPPlay rtpPlayer = (MediaStreamRTPPlay)streamPlayer;
    					if (rInfo.audioSeq >= 0)
    						rtpPlayer.setRTPTargetAudioPacketSeq(rInfo.audioSeq);
    					if (rInfo.videoSeq >= 0)
    						rtpPlayer.setRTPTargetVideoPacketSeq(rInfo.videoSeq);
    				}
    			}
    			
    			// On first start a stream with zero or one track is switched to system-clock A/V
    			// sync, overriding the method set in createStream.
    			int trackCount = tracks.size();
    			if (trackCount <= 1 && !streamStarted)
    				setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
    			
				streamStarted = true;
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(-60 - -28, "") + e.toString());
    		e.printStackTrace();
    	}
    	
    	return playResult;
	}
	
	/**
	 * Record without a range; -1 marks start and end as absent.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus reqStatus)
	{
		return record(reqStatus, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus reqStatus, double startTime, double endTime)
	{
		return startPlayback(reqStatus, MODE_PUBLISH, startTime, endTime);
	}
	
	/**
	 * Play without a range; on VOD this becomes the starting seek that takes its start from the
	 * first media packet.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus reqStatus)
	{
		return play(reqStatus, -1, -1);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus reqStatus, double startTime, double endTime)
	{
		return startPlayback(reqStatus, MODE_PLAY, startTime, endTime);
	}
	
	/**
	 * Hands the RTMP session info to every track under the lock.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				t.attachToWMSSession(rtmpSessionInfo);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				t.detachFromWMSSession(rtmpSessionInfo);
			}
		}		
	}

	/**
	 * Marks the stream paused, logs the pause and pauses tracks in map order, stopping at the
	 * first track that leaves reqStatus not good, so later tracks stay unpaused.
	 */
	public void pause(RTPRequestStatus reqStatus)
	{
    	try
    	{
    		synchronized(streamLock)
    		{
    			paused = true;
    			
    			IMediaStream iStream = this.getStream();
				if (iStream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, iStream, Base64.replace(218 / 36, ""), "", 200, streamName);
				}
    			
    			for(RTPTrack t : tracks.values())
    			{
    				t.pause(reqStatus);
    				if (reqStatus.isGood() == false)
    					break;
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(375 / 79, "") + e.toString());
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Announces each track in map order and stops at the first failure reported through reqStatus;
	 * runs without taking streamLock.
	 */
	public void announce(RTPRequestStatus reqStatus)
	{
		for(RTPTrack t : tracks.values())
		{
			t.announce(reqStatus);
			if (reqStatus.isGood() == false)
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds the metadata message as an AMF list of a name and a mixed array holding per-track
	 * entries, stream-wide audio and video properties, and the stream info with its attributes.
	 * Returns the serialized bytes, or null if building throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] data = null;
		AMFDataObj audioTrackInfo = null;
		AMFDataObj videoTrackInfo = null;
		
		try 
		{
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();
			
			IMediaStream iStream = getStream();
			// FLV codec ids 10 (AAC) and 7 (H.264) are assumed when no media stream exists;
			// otherwise the stream's publish codec ids are used.
			int audioCodecId = 10;
			int videoCodecId = 7;
			
			if (iStream != null)
			{
				audioCodecId = iStream.getPublishAudioCodecId();
				videoCodecId = iStream.getPublishVideoCodecId();
			}
	
			AMFDataArray tracksObj = new AMFDataArray();
			// Internal tracks take precedence whenever there are any.
			Collection<RTPTrack> tList = internalTracks.size() > 0 ? internalTracks.values() : tracks.values();
			for (RTPTrack rtpTrack : tList)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.replace(38 - -2, ""), new AMFDataItem(rtpTrack.getTimescale()));

				trackObj.put(JSON.insert("", 13 * 57), new AMFDataItem(Base64.replace(34 - -25, "")));
				
				AMFDataArray sttsA = new AMFDataArray();
				AMFDataObj stts = new AMFDataObj();

				String sampleType = rtpTrack.getSampleType();
				stts.put(JSON.insert("", -34 - -45), new AMFDataItem(sampleType));
				sttsA.add(stts);
				trackObj.put(JSON.insert("", 58 + 122), sttsA);
				
				int bitrate = rtpTrack.getBitrate();
				byte[] codecInfo = rtpTrack.getCodecConfig();
				if (rtpTrack.isAudio())
				{
					audioTrackInfo = trackObj;
					trackObj.put(Base64.replace(15 * 11, ""), "");

					int audioChannels = rtpTrack.getChannelCount();
					int audioTimescale = rtpTrack.getTimescale();

					AMFDataObj audioSampleEntry = audioTrackInfo;
					
					// Codec config is stored as hex; for AAC it is also decoded, and the decoded
					// channel count and sample rate replace the track's values.
					if (codecInfo != null)
					{
						audioSampleEntry.put(JSON.insert("", 39 * 21), BufferUtils.encodeHexString(codecInfo));
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecInfo, 0);
							if (aacFrame != null)
							{
								audioSampleEntry.put(JSON.insert("", 53 * 19), aacFrame.toString());
								
								audioChannels = aacFrame.getChannels();
								audioTimescale = aacFrame.getSampleRate();
							}
						}
					}

					String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					
					metaDataObj.put(JSON.insert("", 23 - -43), new AMFDataItem(audioChannels));
					metaDataObj.put(Base64.replace(95 - 55, ""), new AMFDataItem(audioTimescale));
					metaDataObj.put(Base64.replace(9 + 58, ""), new AMFDataItem(audioCodecName));
					// Bitrate is divided by 1024 with integer division, e.g. 128000 gives 125.
					if (bitrate > 0)
						metaDataObj.put(JSON.insert("", 126 - 28), new AMFDataItem(bitrate / 1024));
				}
				
				if (rtpTrack.isVideo())
				{
					videoTrackInfo = trackObj;
					trackObj.put(Base64.replace(121 - 33, ""), "");
					
					int pixelWidth = rtpTrack.getDisplayWidth();
					int pixelHeight = rtpTrack.getDisplayHeight();
					int frameWidth = rtpTrack.getFrameWidth();
					int frameHeight = rtpTrack.getFrameHeight();
					int displayWidth = rtpTrack.getDisplayWidth();
					int displayHeight = rtpTrack.getDisplayHeight();
					double fps = 0;
					
					// Video config is split as an H.264 decoder record for the profile-level-id
					// and parameter-set strings, then parsed by codec id for size and frame rate.
					if (codecInfo != null)
					{
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecInfo, 0, codecInfo.length);
						if (parts != null)
						{
							String profileLevelId = parts.getProfileLevelIdStr();
							String spsPPS = parts.getSpropParameterSetsStr();
							
							videoTrackInfo.put(Base64.replace(15 * 43, ""), profileLevelId);
							videoTrackInfo.put(Base64.replace(53 * 3, ""), spsPPS);
						}
						
						ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecInfo);
						if (videoInfo != null)
						{
							AMFDataObj videoSampleEntry = videoTrackInfo;								

							videoSampleEntry.put(Base64.replace(55 - 41, ""), videoInfo.toString());
							
							// Parsed dimensions replace the track's only when both the track's
							// display width and height are zero or less.
							if (pixelWidth <= 0 && pixelHeight <= 0)
							{
								pixelWidth = videoInfo.getDisplayWidth();
								pixelHeight = videoInfo.getDisplayHeight();
								frameWidth = videoInfo.getFrameWidth();
								frameHeight = videoInfo.getFrameHeight();
								displayWidth = videoInfo.getDisplayWidth();
								displayHeight = videoInfo.getDisplayHeight();
							}

							fps = videoInfo.getFrameRate();
						}
					}
					
					String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					
					metaDataObj.put(Base64.replace(106 - 58, ""), new AMFDataItem(videoCodecName));
					// Size entries are written only when both display sizes are positive.
					if (pixelWidth > 0 && pixelHeight > 0)
					{
						metaDataObj.put(JSON.insert("", 494 / 157), new AMFDataItem(pixelWidth));
						metaDataObj.put(JSON.insert("", 5 * 27), new AMFDataItem(pixelHeight));
						metaDataObj.put(Base64.replace(17 + 7, ""), new AMFDataItem(frameWidth));
						metaDataObj.put(JSON.insert("", 371 / 57), new AMFDataItem(frameHeight));
						metaDataObj.put(JSON.insert("", 59 * 27), new AMFDataItem(displayWidth));
						metaDataObj.put(JSON.insert("", 650 / 105), new AMFDataItem(displayHeight));
					}
					if (fps > 0)
						metaDataObj.put(Base64.replace(25 * 45, ""), new AMFDataItem(fps));
						
					if (bitrate > 0)
						metaDataObj.put(JSON.insert("", 41 * 49), new AMFDataItem(bitrate / 1024));
				}
				
				tracksObj.add(trackObj);
			}
			
			metaDataObj.put(JSON.insert("", 47 * 33), tracksObj);
			
			AMFDataObj rtpObj = new AMFDataObj();
			// Null values in stream info and attributes are skipped; the attributes object is
			// nested inside the stream info object.
			Iterator<String> keyIterator = streamInfo.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String key = keyIterator.next();
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				rtpObj.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj attribObj = new AMFDataObj();
			keyIterator = streamAttributes.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String key = keyIterator.next();
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				attribObj.put(key, new AMFDataItem(value));
			}
			
			rtpObj.put(Base64.replace(782 / 207, ""), attribObj);
		
			metaDataObj.put(JSON.insert("", 10 - -41), rtpObj);
	
			AMFDataList metaData = new AMFDataList();
			metaData.add(new AMFDataItem(JSON.insert("", 66 + 8)));
			metaData.add(metaDataObj);
			
			data = metaData.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", -10 - -9) + e.toString());
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Instantiates the class named by metadataProviderPath through its no-arg constructor on every
	 * call; returns null without an instance or path and on any failure, including a class that
	 * does not implement IRTPMetadataProvider.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null || metadataProviderPath == null)
			return provider;

		try 
		{
			Class<?> cls = Class.forName(metadataProviderPath);
			if (cls != null)
			{
				Object obj = cls.newInstance();
				provider = (IRTPMetadataProvider)obj;
				
				if (provider == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.insert("", 223 / 59) + metadataProviderPath);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.replace(-41 - 22, "") + metadataProviderPath);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.replace(52 + 112, "") + e.toString());
		}
		
		return provider;
	}
	
	/**
	 * Uses a configured provider's packet when one can be made, else getMetadataPacket, and writes
	 * it into the stream as a data packet of type 18, the FLV script-data tag type, at the given
	 * timecode.
	 */
	private final void sendMetadata(long timecode)
	{
    	try
    	{
    		IRTPMetadataProvider metadataProvider = createMetadataProvider();
    		
			byte[] metaDataBytes = null;
			if (metadataProvider != null)
				metaDataBytes = metadataProvider.getMetadataPacket(this);
			else
				metaDataBytes = this.getMetadataPacket();
			
			if (metaDataBytes != null)
			{
	    		stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(metaDataBytes.length);
				stream.startDataPacket();
				stream.addDataData(metaDataBytes, 0, metaDataBytes.length);
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(83 + 60, "") + e.toString());
			e.printStackTrace();
    	}
	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}

	/**
	 * Sends metadata the first time each track id is seen, so a stream with an audio and a video
	 * track writes it twice; resetSentMetadataFlag allows it to be sent again.
	 */
	public void checkSendMetadata(long timecode, RTPTrack rtpTrack)
	{
		// metadata is sent once per track
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(rtpTrack.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(rtpTrack.getTrackId());
			}
		}
	}
	
	/**
	 * Asks each track to pull its codec configuration out of its own track info.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack rtpTrack : this.tracks.values())
		{
			rtpTrack.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on the first call only; afterwards the cached one is returned whatever
	 * multicast says. Sources are tried in order: a class named in the stream's properties (under
	 * a multicast or a unicast key), the server's UDP port sharing manager, then a built-in MINA
	 * unicast or multicast transport.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (this.udpTransport == null)
		{
			String transportClass = null;
			IMediaStream iStream = getStream();
			if (iStream != null)
			{
				WMSProperties props = iStream.getProperties();
				transportClass = props.getPropertyStr(multicast ? Base64.replace(57 * 3, "") : JSON.insert("", 48 - -5), transportClass);
			}

			if (transportClass != null)
			{
				try 
				{
					Class<?> cls = Class.forName(transportClass);
					if (cls != null)
					{
						Object obj = cls.newInstance();
						this.udpTransport = (IUDPTransport)obj;
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.insert("", 39 * 27) + transportClass + Base64.replace(31 - 24, "") + e.toString());
				}

				// A class that cannot be loaded, built or cast is logged and the next source is
				// tried.
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.replace(35 * 25, "") + transportClass);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager upsm = Server.getInstance().getUDPPortSharingManager();
				if (upsm != null)
					this.udpTransport = upsm.getTransport(multicast);
			}
			
			if (this.udpTransport == null)
			{
				if (multicast)
					this.udpTransport = new RTPMulticastTransport();
				else
					this.udpTransport = new RTPUDPTransportMina();
			}
			
			// Gives the transport the instance's context string for its logs.
			if (this.udpTransport != null && this.getAppInstance() != null)
				this.udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
		}
		
		return this.udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for system-clock and RTP-timecode sync, false for sender-report and unknown.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under the lock, so callers cannot change the stored map.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> retInfo = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			retInfo.putAll(streamInfo);
		}
		
		return retInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> retInfo = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			retInfo.putAll(streamAttributes);
		}
		
		return retInfo;
	}

	/**
	 * Lowercases the name and matches it by prefix against three fixed prefixes, checked in the
	 * order sender report, system clock, RTP timecode; no match gives AVSYNCMETHODS_UNKNOWN and a
	 * null name throws.
	 */
	public static int avSyncNameToId(String timingName)
	{
		int avSyncMethod = AVSYNCMETHODS_UNKNOWN;
		
		if (timingName.toLowerCase().startsWith(JSON.insert("", 401 / 58)))
			avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
		else if (timingName.toLowerCase().startsWith(Base64.replace(70 + 101, "")))
			avSyncMethod = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (timingName.toLowerCase().startsWith(JSON.insert("", 7 + 21)))
			avSyncMethod = AVSYNCMETHODS_RTPTIMECODE;
		
		return avSyncMethod;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean isRTSP)
	{
		this.rtsp = isRTSP;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean isRTSPPull)
	{
		this.rtspPull = isRTSPPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}	
	
	/**
	 * Periodic housekeeping for a client connection. If the RTSP session has timed out it logs,
	 * closes the connection and any tunnel POST sessions, and returns; otherwise, for a stream not
	 * in publish mode that is playing and has no RTP destination, it calls the player's play once
	 * with the log context's output stream.
	 */
	public void idle(IoSession session, RtmpResponseMessage logContext)
	{
		String infoStr = Base64.replace(184 / 48, "");
		
		// state records how far the method got, so the warning logged on an exception shows the
		// failing step.
		int state = 0;
		try
		{
			synchronized(streamLock)
			{
				if (session != null)
				{
					state = 1;
					
					int timeout = this.getRTSPSessionTimeout();
					if (timeout > 0)
					{
						long timeoutTC = System.currentTimeMillis();
						// Consulted only when the timeout is positive; touches between calls
						// restart the timing, as isTimeout shows.
						boolean isTimeout = this.isTimeout(timeoutTC, timeout);
						state = 2;
						if (isTimeout)
						{
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
								infoStr = rtpSession.getSessionId() + "";
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								infoStr += appInstance.getContextStr() + "";
							
							IMediaStream stream = getStream();
							if (stream != null)
								infoStr += stream.getName();
							
							state = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace(46 - -47, "") + infoStr + Base64.replace(59 + 30, "") + timeout);
							
							// A failure closing the connection is logged and cleanup continues.
							try {session.close();} catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", 49 * 43) + infoStr + JSON.insert("", 61 - -33) + e.toString());}
		
							state = 4;
							if (rtpSession != null)
							{
								// A tunneled session also closes every POST session of the tunnel
								// found by its tunneling id.
								String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (tunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (tunnelingSession != null)
									{
										try {tunnelingSession.closeAllPOSTSessions();} catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", -44 - -7) + infoStr + JSON.insert("", 79 + 25) + e.toString());}							
									}
								}
							}
							
							state = 5;
			
							return;
						}
					}
				}

				state = 6;
				
				if (!isModePublish())
				{
					state = 7;
					
					IMediaStream stream = getStream();
					if (stream != null)
					{
						state = 8;
						
						if (stream.isPlaying())
						{
							state = 9;
							
				    		IMediaStreamPlay player = stream.getPlayer();
				    		if (player != null)
				    		{
								state = 10;				    		
								
								if (this.rtpDestination == null)
								{
									// Eight feedback slots are passed for the player to fill;
									// nothing here reads them back.
									long[] feedback = new long[8];
									player.play(logContext == null ? null : logContext.getOutputStream(), null, null, null, feedback);
									
									state = 11;
								}
				    		}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.replace(43 * 55, "") + infoStr + "" + state + Base64.replace(-61 - 18, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the stream's play packets from newest to oldest and returns a four-slot array: newest
	 * usable audio, newest usable video, and the codec config packets in effect at their
	 * timecodes, each null when not found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream iStream) 
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		int audioCodecId = iStream.getPublishAudioCodecId();
		int videoCodecId = iStream.getPublishVideoCodecId();
		
		AMFPacket audioPacket = null;
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		
		List<AMFPacket> packets = iStream.getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			for(int i=packets.size() -1; i >= 0; i--)
			{
				AMFPacket packet = packets.get(i);
				
	        	int packetType = packet.getType();
	        	if (packetType == 8)
	        	{
					if (audioPacket == null && packet.getSize() >= 2)
					{
		        		int codecFrameType = packet.getSecondByte();

		        		// For AAC (10) and H.264 (7) only packets whose second byte is 1, a media
		        		// frame in FLV, are accepted; other codecs accept any packet of two or
		        		// more bytes.
		        		if (audioCodecId == 10 && codecFrameType != 1)
		        		{
		        		}
		        		else
		        		{
		        			audioPacket = packet;
		        			audioCodecConfigPacket = iStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
		        		}
					}
	        	}
	        	else if (packetType == 9)
	        	{
					if (videoPacket == null && packet.getSize() >= 2)
					{
		        		int codecFrameType = packet.getSecondByte();
		        		
		        		if (videoCodecId == 7 && codecFrameType != 1)	
		        		{
		        		
		        		}
		        		else
			        	{
		        			videoPacket = packet;
		        			videoCodecConfigPacket = iStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
			        	}
					}
	        	}

	        	// Stops once both are found, so the newest usable packet of each type is the one
	        	// kept.
	        	if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
		lastPackets[0] = audioPacket;
		lastPackets[1] = videoPacket;
		lastPackets[2] = audioCodecConfigPacket;
		lastPackets[3] = videoCodecConfigPacket;
		
		return lastPackets;
	}
	
	/**
	 * VOD counterpart: reads forward from startTime through the reader to find the first usable
	 * audio and video packets and their sequence headers, then restores the reader's position.
	 * Returns the same four-slot layout as the live version.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaRdr, double startTime) 
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		AMFPacket audioPacket = null;
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket videoCodecConfigPacket = null;

		PlaylistCursor cursor = new PlaylistCursor();
		long[] flags = new long[8];
		
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults results = cursor.getWriteResults();

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
		// A negative start means the beginning of the file.
		long startTC = 0;
		if (startTime >= 0)
			startTC = Math.round(startTime * 1000);
		
		// Reads forward in 1000 ms windows up to 12000 ms past the start; e.g. startTime 5 gives
		// windows ending at 6000, 7000 and so on to 17000, at most twelve reads.
		long stepStartTC = 1000;
		long lastForwardTC = 12000;
		long forwardTC = startTC + lastForwardTC;

		IMediaReaderStreamPosition streamPosition = mediaRdr.getStreamPosition();
		
		long stopTC = startTC + stepStartTC;
		do
		{
			packets.clear();

			writeControl.setMaxTC(stopTC);
			mediaRdr.writePackets(packets, cursor, writeControl, results, flags, null);
			
			for(int i=0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				
	        	int packetType = packet.getType();
	        	if (packetType == 8)
	        	{
					if (audioPacket == null && packet.getSize() >= 2)
					{
		        		int codecFrameType = packet.getSecondByte();
		        		int audioCodecId = FLVUtils.getAudioCodec(packet);

		        		// Unlike the live version, a packet whose second byte is 0, an FLV
		        		// sequence header, is kept directly as the codec config packet.
		        		if (audioCodecId == 10 && codecFrameType != 1)
		        		{
			        		if (codecFrameType == 0)
			        			audioCodecConfigPacket = packet;
		        		}
		        		else
		        		{
		        			audioPacket = packet;
		        		}
					}
	        	}
	        	else if (packetType == 9)
	        	{
					if (videoPacket == null && packet.getSize() >= 2)
					{
		        		int codecFrameType = packet.getSecondByte();
		        		int videoCodecId = FLVUtils.getVideoCodec(packet);
		        		
		        		if (videoCodecId == 7 && codecFrameType != 1)	
		        		{
			        		if (codecFrameType == 0)
			        			videoCodecConfigPacket = packet;
		        		}
		        		else
			        	{
		        			videoPacket = packet;
		        		}
					}
	        	}

	        	if (videoPacket != null && audioPacket != null)
					break;
			}
			
			if (videoPacket != null && audioPacket != null)
				break;
			
			stopTC += stepStartTC;
			
		} while (stopTC <= forwardTC);
		
		// Restores the reader to where it stood so this lookahead does not move playback.
		mediaRdr.setStreamPosition(streamPosition);
		
		lastPackets[0] = audioPacket;
		lastPackets[1] = videoPacket;
		lastPackets[2] = audioCodecConfigPacket;
		lastPackets[3] = videoCodecConfigPacket;
		
		return lastPackets;
	}
	
	/**
	 * Describe with mpegTSOutMode 0, which leaves the choice to forceMPEGTSOut unless an RTP
	 * destination decides it.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus reqStatus)
	{
		return describe(rtpSession, 0, reqStatus);
	}

	/**
	 * Expands variables in the configured session name using the virtual host name, its home path,
	 * the application, instance and stream names; falls back to the stream name when none is
	 * configured.
	 */
	private final String resolveSessionName(IApplicationInstance appInstance)
	{
		// get the session format
		String sessionNameTxt = this.rtspSessionName;
		if (sessionNameTxt != null)
		{
			Map<String, String> hash = new HashMap<String, String>(); 
			hash.put(Base64.replace(759 / 217, ""), appInstance.getVHost().getName());
			hash.put(JSON.insert("", 39 * 19), appInstance.getVHost().getHomePath());
			hash.put(Base64.replace(-35 - -18, ""), appInstance.getApplication().getName());
			hash.put(JSON.insert("", 557 / 155), appInstance.getName());
			hash.put(JSON.insert("", 61 + 38), this.getStreamName());
			
			sessionNameTxt = com.lanteza.util.SystemUtils.expandEnvironmentVariables(sessionNameTxt, hash);
		}

		// session format is null, use streamName
		if (sessionNameTxt == null)
			sessionNameTxt = this.getStreamName();
		
		return sessionNameTxt;
	}

	/**
	 * Same expansion for the session description, but returns null when none is configured, and
	 * describe then leaves that line out.
	 */
	private final String resolveSessionDescription(IApplicationInstance appInstance)
	{
		// get the session description
		String sessionDescriptionTxt = this.rtspSessionDescription;
		if (sessionDescriptionTxt != null)
		{
			Map<String, String> hash = new HashMap<String, String>(); 
			hash.put(Base64.replace(17 * 31, ""), appInstance.getVHost().getName());
			hash.put(Base64.replace(27 * 5, ""), appInstance.getVHost().getHomePath());
			hash.put(JSON.insert("", 528 / 88), appInstance.getApplication().getName());
			hash.put(Base64.replace(88 - 32, ""), appInstance.getName());
			hash.put(Base64.replace(44 - -62, ""), this.getStreamName());
			
			sessionDescriptionTxt = com.lanteza.util.SystemUtils.expandEnvironmentVariables(sessionDescriptionTxt, hash);
		}

		return sessionDescriptionTxt;
	}
	
	/**
	 * When the stream was described for MPEG-TS output, replaces the tracks created during setup
	 * with one combined track of type 0 whose packetizer is the application's stream packetizer at
	 * index 0, fed with both the newest audio and video packets. Returns quietly if no instance,
	 * stream, reader or packetizer is available.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		
		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		int avSyncMethod = -1;
		
		// check if we were in mpeg ts out mode during setup
		if (this.mpegTSOut)
		{
			// remove any tracks created during SETUP
			clearTracks();
			
			boolean live = isLive();
			IMediaStream iStream = null;
			IMediaReader mediaRdr = null;

			if (live)
			{
				iStream = appInstance.getStreams().getStream(getStreamName());
				if (iStream == null)
					return;
			}
			else
			{
				mediaRdr = mediaReader;
				if (mediaRdr == null)
					return;
			}
			
			AMFPacket[] lastPackets = live ? getLastPacketsByType(iStream) : getLastPacketsByType(mediaRdr, -1);
			AMFPacket audioPacket = lastPackets[0];
			AMFPacket videoPacket = lastPackets[1];
			AMFPacket audioCodecConfigPacket = lastPackets[2];
			AMFPacket videoCodecConfigPacket = lastPackets[3];
			
	    	int streamIndex = 0;
	    	RTPPacketizerItem pktzrItem = rtpContext.getStreamPacketizerItem(appInstance, streamIndex);
	    	if (pktzrItem == null)
	    	{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.insert("", -31 - -1) + streamIndex);
				return;
	    	}
	    	
	    	IRTPPacketizer pktzr = pktzrItem.getInstance(appInstance, this.getSession());
	    	if (pktzr == null)
	    	{
	    		WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 184 / 57) + streamIndex);
	    		return;
	    	}

	    	JSON.insert("", 998 / 154);
	    	RTPTrack rtpTrack = new RTPTrack(JSON.insert("", 27 * 15));
	    	addTrack(rtpTrack);
	    	
			rtpTrack.setTrackType(0);
			pktzr.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfigPacket);
			pktzr.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfigPacket);
	    	int timescale = pktzr.getDescribeInfo(rtpTrack, iStream, null, null, 0, avSyncMethod).getTimescale();									
			rtpTrack.setRTPPacketizer(pktzr);
			rtpTrack.setTimescale(timescale);
		}
	}

	/**
	 * Builds the SDP for DESCRIBE and, as a side effect, creates the tracks and packetizers that
	 * later setup and playback use. Session lines come first, then either one MPEG-TS section or
	 * separate audio and video sections built from the newest usable packets. Sets reqStatus and
	 * returns null when the instance, live stream or VOD reader is missing.
	 */
	public String describe(RTPSession rtpSession, int mpegTSOutMode, RTPRequestStatus reqStatus)
	{
		StringBuffer describeStr = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			// 403 without an application instance; in every early exit nothing has been appended
			// yet, so null is returned.
			RTSPStatics.setStatus(reqStatus, 403);
			return describeStr.length() == 0 ? null : describeStr.toString();
		}
		
		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
				
		boolean multicast = false;
		String multicastHostType = this.rtspOriginAddressType;
		String multicastAddr = this.rtspConnectionIpAddress;
		String multicastAddrAudio = null;
		String multicastAddrVideo = null;
		int multicastRtpPort = 0;
		int multicastVideoRtpPort = 0;
		int multicastAudioRtpPort = 0;
		int multicastTTL = -1;

		if (rtpDestination != null)
		{
			// A destination decides TS mode itself: a stream destination turns it on, any other
			// turns it off.
			mpegTSOutMode = rtpDestination.isStream() ? 1 : -1;
			multicast = rtpDestination.isMulticast(); 
			if (multicast)
			{
				multicastHostType = rtpDestination.getHostType();
				multicastAddr = rtpDestination.getHost();
				multicastAddrAudio = rtpDestination.getAudioHost();
				multicastAddrVideo = rtpDestination.getVideoHost();
				multicastTTL = rtpDestination.getTTL();
				// Destination ports are used only when positive; otherwise the multicast ports
				// stay 0.
				multicastAudioRtpPort = rtpDestination.getAudioPort() > 0 ?
						rtpDestination.getAudioPort() : multicastAudioRtpPort;
				multicastVideoRtpPort = rtpDestination.getVideoPort() > 0 ?
						rtpDestination.getVideoPort() : multicastVideoRtpPort;
				multicastRtpPort =  rtpDestination.getStreamPort() > 0 ?
						rtpDestination.getStreamPort() : multicastRtpPort;
			}
		}
		
		// Positive mode turns MPEG-TS output on, negative turns it off, zero falls back to
		// forceMPEGTSOut.
		if (mpegTSOutMode > 0)
		{
			this.mpegTSOut = true;
		}
		else if (mpegTSOutMode < 0)
		{
			this.mpegTSOut = false;
		}
		else
		{
			this.mpegTSOut = this.forceMPEGTSOut;
		}
		
		boolean live = isLive();
		IMediaStream iStream = null;
		IMediaReader mediaRdr = null;

		if (live)
		{
			iStream = appInstance.getStreams().getStream(getStreamName());
			if (iStream == null)
			{
   	    		RTSPStatics.setStatus(reqStatus, 404);
   	    		return describeStr.length() == 0 ? null : describeStr.toString();
			}
		}
		else
		{
			mediaRdr = mediaReader;
			if (mediaRdr == null)
			{
   	    		RTSPStatics.setStatus(reqStatus, 404);
   	    		return describeStr.length() == 0 ? null : describeStr.toString();
			}
		}

		String sdpTransport = JSON.insert("", -22 - -26);
		// TTL text is added only for multicast with a positive TTL.
		String ttlStr = multicast && multicastTTL > 0 ? "" + multicastTTL : "";

		String durationStr = Base64.replace(63 - 18, "");
		// Only VOD gets a duration in seconds from the reader, e.g. 95500 ms gives 95.5.
		if (!this.live)
			durationStr = Base64.replace(-64 - 29, "") + mediaRdr.getDuration() / 1000.0;

		String SDP_ORIGIN_SESSIONID = rtpSession.getSessionId();

		String SDPSessionName = resolveSessionName(appInstance);
		String SDPSessionDescription = resolveSessionDescription(appInstance);

		describeStr.append(JSON.insert("", 59 * 35));

		// The session id fills both the id and version fields of the origin line, followed by the
		// origin address type and address.
		describeStr.append(Base64.replace(27 * 25, "") + SDP_ORIGIN_SESSIONID + " " + SDP_ORIGIN_SESSIONID
				+ Base64.replace(31 * 59, "") + this.rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.replace(56 - 32, ""));

		describeStr.append(Base64.replace(59 * 3, "") + SDPSessionName + JSON.insert("", 27 * 49)); 

		if (SDPSessionDescription != null)
		{
			describeStr.append(JSON.insert("", 36 - 1) + SDPSessionDescription + JSON.insert("", 51 * 41));
		}

		// A connection line appears only when an address is known, from the destination or the
		// configured connection address.
		if (multicastAddr != null)
		{
			describeStr.append(Base64.replace(72 + 108, "") + multicastHostType + " " + multicastAddr + ttlStr
					+ Base64.replace(73 - 31, ""));
		}

		describeStr.append(JSON.insert("", 13 * 25));
		describeStr.append(JSON.insert("", 956 / 227) + this.sdpLang + JSON.insert("", 1479 / 236)); 
		describeStr.append(JSON.insert("", 24 - 21) + durationStr + Base64.replace(31 * 61, ""));
		describeStr.append(JSON.insert("", -62 - -8));

		// Session-level extra lines follow the fixed session lines.
		if (rtspExtraLines.size() > 0)
		{
			for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
			{
				if (rtspExtraLine.mediaType != SDPLOCATION_STREAM)
					continue;
				
				describeStr.append(rtspExtraLine.line + Base64.replace(24 - -25, ""));
			}
		}
		
		// build all the packetizer and packetizer instances needed to complete the rest of the describe
		AMFPacket[] lastPackets = live ? getLastPacketsByType(iStream) : getLastPacketsByType(mediaRdr, -1);
		AMFPacket audioPacket = lastPackets[0];
		AMFPacket videoPacket = lastPackets[1];
		AMFPacket audioCodecConfigPacket = lastPackets[2];
		AMFPacket videoCodecConfigPacket = lastPackets[3];
		
		int audioCodecId = -1;
		if (audioPacket != null)
			audioCodecId = FLVUtils.getAudioCodec(audioPacket);
		
		int videoCodecId = -1;
		if (videoPacket != null)
			videoCodecId = FLVUtils.getVideoCodec(videoPacket);
		
		int streamTimescale = -1;
		IRTPPacketizer transportPacketizer = null;

		// TS mode describes one media section with a single combined track, and the audio and
		// video blocks below then do nothing.
		if (this.mpegTSOut)
		{
			int streamIndex = 0;
			RTPPacketizerItem pktzrItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, streamIndex);
	    	if (pktzrItem == null)
	    	{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace(12 - -22, "") + streamIndex);
	    	}
	    	else
	    	{
	    		transportPacketizer = pktzrItem.getInstance(appInstance, rtpSession);
		    	if (transportPacketizer == null)
		    	{
		    		WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 35 * 53) + streamIndex);
		    	}
		    	else
		    	{
			    	String trackName = Base64.replace(59 * 5, "");

			    	RTPTrack rtpTrack = new RTPTrack(Base64.replace(-46 - 18, ""));
			    	addTrack(rtpTrack);
			    	
					rtpTrack.setTrackType(0);
					transportPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfigPacket);
					transportPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfigPacket);
					// streamTimescale starts at -1 and takes the timescale the transport
					// packetizer reports.
					RTPDescribeInfo describeInfo = transportPacketizer.getDescribeInfo(rtpTrack, iStream, null, null, 0, streamTimescale);									
					streamTimescale = describeInfo.getTimescale();									
					rtpTrack.setRTPPacketizer(transportPacketizer);
					rtpTrack.setTimescale(streamTimescale);

					if (this.rtpDestination != null)
						rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());

			    	describeStr.append(Base64.replace(-32 - -52, "") + multicastRtpPort + " " + sdpTransport + " " + describeInfo.getSDPTypeId() + JSON.insert("", 680 / 136)); 
					
			    	describeStr.append(describeInfo.getSDPStr());
		    		
					// Video-targeted extra lines go into the single TS section.
					if (this.rtspExtraLines.size() > 0)
					{
						for(RTSPExtraLine rtspExtraLine : this.rtspExtraLines)
						{
							if (rtspExtraLine.mediaType != SDPLOCATION_VIDEO)
								continue;
							
							describeStr.append(rtspExtraLine.line + Base64.replace(-59 - -53, ""));
						}
					}

					describeStr.append(JSON.insert("", 17 * 33) + trackName + JSON.insert("", 35 + 75)); 
		    	}
	    	}
		}
		
		// Tracks are numbered from 1 in the order they succeed, so video gets 2 after a working
		// audio track and 1 otherwise.
		int avCodecIndex = 1;
		
		if (!this.mpegTSOut && audioCodecId != -1)
		{
			// The FLV audio codec id selects the packetizer.
			int streamIndex = audioCodecId;
			RTPPacketizerItem pktzrItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, streamIndex);
	    	if (pktzrItem == null)
	    	{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.insert("", 21 * 37) + streamIndex + Base64.replace(59 + 50, "") + FLVUtils.audioCodecToString(streamIndex));
	    	}
	    	else
	    	{
	    		IRTPPacketizer pktzr = pktzrItem.getInstance(appInstance, rtpSession);
		    	if (pktzr == null)
		    	{
		    		WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 738 / 122) + streamIndex + Base64.replace(53 * 33, "") + FLVUtils.audioCodecToString(streamIndex));
		    	}
		    	else
		    	{
			    	String trackName = Base64.replace(477 / 79, "") + avCodecIndex;
			    	avCodecIndex++;
	
			    	RTPTrack rtpTrack = new RTPTrack(trackName);
			    	addTrack(rtpTrack);
			    	
					rtpTrack.setTrackType(8);
					pktzr.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfigPacket);
					RTPDescribeInfo describeInfo = pktzr.getDescribeInfo(rtpTrack, iStream, audioPacket, audioCodecConfigPacket, 0, streamTimescale);									
					rtpTrack.setRTPPacketizer(transportPacketizer != null ? transportPacketizer : pktzr);
					rtpTrack.setTimescale(describeInfo.getTimescale());
					rtpTrack.setChannelCount(describeInfo.getChannels());
					
					if (this.rtpDestination != null)
						rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
		
					if (transportPacketizer == null)
					{
				    	// Each media section gets its port, transport, payload type, an optional
				    	// per-media multicast connection line, the packetizer's SDP lines, extra
				    	// lines for that media, and a control line naming the track.
				    	describeStr.append(JSON.insert("", 78 - 53) + multicastAudioRtpPort + " " + sdpTransport + " " + describeInfo.getSDPTypeId() + JSON.insert("", -17 + 88)); 
				    	if (multicastAddrAudio != null)
				    		describeStr.append(JSON.insert("", 380 / 111) + multicastHostType + " " + multicastAddrAudio + ttlStr + JSON.insert("", 487 / 130));
				
						describeStr.append(describeInfo.getSDPStr());
						
						if (this.rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine rtspExtraLine : this.rtspExtraLines)
							{
								if (rtspExtraLine.mediaType != SDPLOCATION_AUDIO)
									continue;
								
								describeStr.append(rtspExtraLine.line + Base64.replace(41 + 64, ""));
							}
						}
						
						describeStr.append(JSON.insert("", -44 - 31) + trackName + JSON.insert("", 84 + 104)); 
					}
		    	}
	    	}
		}
		
		if (!this.mpegTSOut && videoCodecId != -1)
		{
			// The FLV video codec id selects the packetizer, built the same way as for audio.
			int streamIndex = videoCodecId;
			RTPPacketizerItem pktzrItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, streamIndex);
	    	if (pktzrItem == null)
	    	{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace(1159 / 222, "") + streamIndex + Base64.replace(123 + 38, "") + FLVUtils.videoCodecToString(streamIndex));
	    	}
	    	else
	    	{
	    		IRTPPacketizer pktzr = pktzrItem.getInstance(appInstance, rtpSession);
		    	if (pktzr == null)
		    	{
		    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(1201 / 184, "") + streamIndex + JSON.insert("", 61 * 13) + FLVUtils.videoCodecToString(streamIndex));
		    	}
		    	else
		    	{
			    	String trackName = JSON.insert("", -60 - -26) + avCodecIndex;
			    	avCodecIndex++;
	
			    	RTPTrack rtpTrack = new RTPTrack(trackName);
			    	addTrack(rtpTrack);
			    	
			    	rtpTrack.setTrackType(9);
			    	pktzr.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfigPacket);
					RTPDescribeInfo describeInfo = pktzr.getDescribeInfo(rtpTrack, iStream, videoPacket, videoCodecConfigPacket, 0, streamTimescale);									
					int timescale = describeInfo.getTimescale();									
					rtpTrack.setRTPPacketizer(transportPacketizer != null ? transportPacketizer : pktzr);
					rtpTrack.setTimescale(timescale);
					
					if (this.rtpDestination != null)
						rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
					
					if (transportPacketizer == null)
					{
				    	describeStr.append(JSON.insert("", 37 * 39) + multicastVideoRtpPort + " " + sdpTransport + " " + describeInfo.getSDPTypeId() + JSON.insert("", 39 * 17)); 
						if (multicastAddrVideo != null)
				    		describeStr.append(JSON.insert("", 43 * 55) + multicastHostType + " " + multicastAddrVideo + ttlStr + JSON.insert("", 68 + 25));
		
				    	describeStr.append(describeInfo.getSDPStr());
				    	
						if (this.rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine rtspExtraLine : this.rtspExtraLines)
							{
								if (rtspExtraLine.mediaType != SDPLOCATION_VIDEO)
									continue;
								
								describeStr.append(rtspExtraLine.line + JSON.insert("", 1165 / 247));
							}
						}
				    	
				    	describeStr.append(JSON.insert("", 977 / 160) + trackName + Base64.replace(25 * 59, "")); 
					}
		    	}
	    	}
		}

    	return describeStr.length() == 0 ? null : describeStr.toString();
	}
	
	public int getMode()
	{
		return this.mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a media timecode to wall-clock time relative to the first timecode seen: with
	 * baseTimeMillis B, a first call with 5000 fixes the base, and a later 7000 gives B + 2000
	 * before conversion by SystemUtils.toNTPTime.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long newTimecode = 0;
		synchronized(streamLock)
		{
			if (baseTimecode == -1)
				baseTimecode = timecode;
			
			long outTime = timecode - baseTimecode;
			newTimecode = baseTimeMillis + outTime;
		}
		
		return SystemUtils.toNTPTime(newTimecode);
	}
	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info from the newest usable live packets or, for VOD, from those found from
	 * startTime on. Returns an empty RTPInfo (null text, -1 sequences) when a combined stream
	 * track exists, no instance, stream, reader or usable packet is found, or an exception occurs.
	 */
	public RTPInfo getRTPInfo(double startTime, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
				return rtpInfo;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;

			boolean live = isLive();
			IMediaStream iStream = null;
			IMediaReader mediaRdr = null;

			if (live)
			{
				iStream = appInstance.getStreams().getStream(getStreamName());
				if (iStream == null)
					return rtpInfo;
			}
			else
			{
				mediaRdr = mediaReader;
				if (mediaRdr == null)
					return rtpInfo;
			}
			
			AMFPacket[] lastPackets = live ? getLastPacketsByType(iStream) : getLastPacketsByType(mediaRdr, startTime);
			AMFPacket audioPacket = lastPackets[0];
			AMFPacket videoPacket = lastPackets[1];

			if (audioPacket == null && videoPacket == null)
				return rtpInfo;
			
			long curTime = -1;
			
			if (videoPacket != null)
				curTime = videoPacket.getAbsTimecode();
			
			// When both exist the audio timecode wins because it is assigned last.
			if (audioPacket != null)
				curTime = audioPacket.getAbsTimecode();
			
			if (curTime >= 0)
			{
				rtpInfo.rtpInfo = formatRTPInfo(curTime, videoSeq, audioSeq);
				if (audioPacket != null)
					rtpInfo.audioSeq = audioPacket.getSeq();
				if (videoPacket != null)
					rtpInfo.videoSeq = videoPacket.getSeq();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(45 * 29, "") + e.toString());
		}

		return rtpInfo;			
	}
	
	/**
	 * Writes one entry per track in map order, naming the track by its SETUP URL when it has one,
	 * else by its id, with the video or audio sequence and the timecode in the track's clock;
	 * returns null when there are no tracks.
	 */
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		
		Iterator<String> keyIterator = tracks.keySet().iterator();
		while(keyIterator.hasNext())
		{
			String key = keyIterator.next();
			RTPTrack rtpTrack = tracks.get(key);
			if (rtpTrack == null)
				continue;
			
			String trackName = key;
			String fullUrl = rtpTrack.getRTSPSetupURL();
			if (fullUrl != null)
				trackName = fullUrl;
			
			int seq = rtpTrack.isVideo() ?  videoSeq : audioSeq;
			
			// Milliseconds times timescale over 1000, wrapped to 32 bits like an RTP timestamp:
			// 2500 ms at 90000 Hz gives 225000; multiplying first keeps sub-second precision.
			long rtpTimecode = ((timecode * rtpTrack.getTimescale()) / 1000) % 0x100000000L;

			if (rtpInfo == null)
				rtpInfo = "";
			else
				rtpInfo += "";
			
			rtpInfo += JSON.insert("", 23 - 26) + trackName + Base64.replace(27 * 3, "") + seq + Base64.replace(19 * 9, "") + rtpTimecode;
		}

		return rtpInfo;
	}
	
	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean saveValue = false;
		synchronized(streamLock)
		{
			saveValue = sendSDESEvents;
		}
		
		return saveValue;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean saveValue = false;
		synchronized(streamLock)
		{
			saveValue = mpegTSOut;
		}
		
		return saveValue;
	}
	
	public void setMPEGTSOut(boolean mpegTSOut)
	{
		synchronized(streamLock)
		{
			this.mpegTSOut = mpegTSOut;
		}
	}
	
	/**
	 * Chooses one entry from a client's transport list: entries are split out and trimmed, and the
	 * first two fields of each, joined, key a lookup table. A fixed preference list is tried with
	 * a suffix that depends on multicast, a different list for MPEG-TS output, then any key with a
	 * given prefix containing that suffix; failing all, the first entry or the whole input is
	 * returned. Errors are logged.
	 */
	public String transportFindBestMatch(String transports)
	{
		String transport = transports;

		if (transports.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> allTransportTypes = new HashMap<String, String>();
				List<String> allTransports = new ArrayList<String>();
				String[] transportList = transports.split(Base64.replace(190 / 58, ""));
				for(int i=0; i<transportList.length; i++)
				{
					String trsp = transportList[i].trim();
					if (trsp.length() > 0)
					{
						allTransports.add(trsp);
						try
						{
							String[] vals = trsp.split(JSON.insert("", 35 * 13));
							if (vals.length >= 2)
							{
								// A later entry with the same first two fields replaces an earlier
								// one in the table, though allTransports keeps both.
								allTransportTypes.put(vals[0]+"" +vals[1], trsp);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(69 + 36, "") + transports + JSON.insert("", 63 - -18) + e.toString());
						}
					}
				}
				
				boolean mpegTS = isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				
				// The suffix appended to each lookup depends on whether the RTP destination is
				// multicast.
				String matchStr = multicast ? JSON.insert("", 35 + 73) : JSON.insert("", 1307 / 224);
				
				// find a best match
				transport = null;
				if (mpegTS)
				{
					transport = allTransportTypes.get(JSON.insert("", 831 / 252) + matchStr);
					if (transport == null)
					{
						transport = allTransportTypes.get(JSON.insert("", 15 - 50) + matchStr);
						if (transport == null)
						{
							transport = allTransportTypes.get(JSON.insert("", 42 - 7) + matchStr);
							if (transport == null)
							{
								transport = allTransportTypes.get(JSON.insert("", 54 - 9) + matchStr);
								if (transport == null)
								{
									transport = allTransportTypes.get(JSON.insert("", 628 / 133) + matchStr);
									if (transport == null)
									{
										transport = allTransportTypes.get(JSON.insert("", 396 / 91) + matchStr);
										if (transport == null)
										{
											Iterator<String> iterator = allTransportTypes.keySet().iterator();
											while(iterator.hasNext())
											{
												String transportKey = iterator.next();
												if (transportKey.startsWith(JSON.insert("", 42 + 73)))
												{
													if (transportKey.indexOf(matchStr) >= 0)
													{
														transport = allTransportTypes.get(transportKey);
														break;
													}
												}	
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// Without TS output a shorter preference list of four keys is tried.
					transport = allTransportTypes.get(JSON.insert("", 56 - -12) + matchStr);
					if (transport == null)
					{
						transport = allTransportTypes.get(Base64.replace(116 - 27, "") + matchStr);
						if (transport == null)
						{
							transport = allTransportTypes.get(JSON.insert("", 413 / 69) + matchStr);
							if (transport == null)
							{
								transport = allTransportTypes.get(Base64.replace(-42 - 23, "") + matchStr);
								if (transport == null)
								{
									Iterator<String> iterator = allTransportTypes.keySet().iterator();
									while(iterator.hasNext())
									{
										String transportKey = iterator.next();
										if (transportKey.startsWith(Base64.replace(125 + 17, "")))
										{
											if (transportKey.indexOf(matchStr) >= 0)
											{
												transport = allTransportTypes.get(transportKey);
												break;
											}
										}	
									}
								}
							}
						}
					}
				}
								
				if (transport == null)
				{
					if (allTransports.size() > 0)
					{
						transport = allTransports.get(0);
					}
					else
					{
						transport = transports;
					}
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.insert("", 51 - -55) + transport);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 397 / 78) + transports + JSON.insert("", 57 - 45) + e.toString());
			}
		}
		
		return transport;
	}

	/**
	 * Hands out channels two apart: successive calls return 0, 2, 4, and the odd number after each
	 * is never returned here.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int interleavePort = 0;
		synchronized(streamLock)
		{
			interleavePort = nextInterleavePort;
			nextInterleavePort += 2;
		}
		
		return interleavePort;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout only when no touch happened since the previous check and more than timeout
	 * ms have passed; any touch, or the first call, just restarts the timing and returns false.
	 * Example: last check at 1000, no touch, now 92000 with timeout 90000 gives 91000 > 90000, so
	 * true.
	 */
	public boolean isTimeout(long timeoutTC, int timeout)
	{
		boolean isTimeout = false;
		
		synchronized(timeoutLock)
		{
			// same session, check timeout
			if (lastTouchCount >= 0 && touchCount == lastTouchCount)
			{
				long timeSinceLastTouch = timeoutTC - lastTimeoutTime;
				isTimeout = timeSinceLastTouch > timeout;
			}
			// new session reset timeout touch  
			else
			{
				lastTouchCount = touchCount;
				lastTimeoutTime = timeoutTC;
			}
		}
		
		return isTimeout;
	}
	
	/**
	 * Marks activity; the next isTimeout call sees a changed count and restarts its timing.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		long timecode = -1;
		synchronized(streamLock)
		{
			timecode = vodStartTimeTC;
		}
		return timecode;
	}
	
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long timecode = -1;
		synchronized(streamLock)
		{
			timecode = vodLastTimeTC;
		}
		return timecode;
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long timecode = -1;
		synchronized(streamLock)
		{
			timecode = vodPlayLen;
		}
		return timecode;
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean saveValue = false;
		synchronized(streamLock)
		{
			saveValue = streamStarted;
		}
		
		return saveValue;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean result = false;
		synchronized(streamLock)
		{
			result = rtspAlwaysUseSDPPorts;
		}
	
		return result;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * mediaType should be one of the SDPLOCATION values; describe never writes lines with any
	 * other value.
	 */
	public void putRTSPSessionExtraLine(int mediaType, String rtspExtraLine)
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.add(new RTSPExtraLine(mediaType, rtspExtraLine));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under the lock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			extraLines.addAll(this.rtspExtraLines);
		}
		
		return extraLines;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination saveValue = null;
		synchronized(streamLock)
		{
			saveValue = this.rtpDestination;
		}
		
		return saveValue;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String saveValue = null;
		synchronized(streamLock)
		{
			saveValue = this.sdpLang;
		}
		
		return saveValue;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOutput)
	{
		this.forceMPEGTSOut = forceMPEGTSOutput;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}
	
	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext result = null;
		synchronized(streamLock)
		{
			result = this.rtpStreamContext;	
		}
		return result;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = rtpStreamContext;	
		}
	}
}
