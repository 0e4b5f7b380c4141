/*
 * Holds the state of one RTP media track: attributes stored as key/value strings, codec
 * configuration and H.264 parameter sets, UDP port pairs or interleaved channel numbers, and the
 * two handlers that pass received RTP and RTCP packets to a depacketizer. Each track belongs to an
 * RTPStream. Many accessors synchronize on that stream's lock, and host, mode and context values
 * come from the stream when the track has none of its own. The usual call order is announce to
 * resolve a depacketizer name, then setup to parse the Transport header and either create the
 * depacketizer or choose ports, then record or play to bind ports, and shutdown to unbind and
 * release them. Outgoing packets go over the RTSP connection behind a four-byte interleave header,
 * or over UDP to an address built from the out host and port.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Keys for the trackInfo map. Several match SDP fmtp parameter names such as
	 * sprop-parameter-sets and profile-level-id.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
    /**
     * Default for samplesPerFrame; 1024 is the number of samples in one AAC frame.
     */
    public static final int SAMPLES_PERFRAME = 1024;

    /**
     * 14 is the static RTP payload type for MPEG audio. 96 and 97 fall in the dynamic payload
     * range 96 to 127.
     */
    public static final int RTPMAPTYPE_MP3 = 14;
    public static final int RTPMAPTYPE_H264 = 96;
    public static final int RTPMAPTYPE_AAC = 97;

    /**
     * Replaced by the constructor argument, so this initial value is never seen through getTrackId
     * after construction.
     */
    private String trackId = Base64.replace(24 + 114, "");
    private RTPStream stream = null;
    private Map<String, String> trackInfo = new HashMap<String, String>();
    /**
     * Compared against 0 for a stream track, 8 for audio and 9 for video by isStreamTrack, isAudio
     * and isVideo.
     */
    private int trackType = 0;
    /**
     * Frame and display sizes use 0 or less for unknown, and the size getters then try to fill
     * them by parsing codecConfig.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    /**
     * Each handler keeps a reference to this track and reads this track's dePacketizer field when
     * a packet arrives.
     */
    private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
    private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
    private IRTPDePacketizer dePacketizer = null;
    private String dePacketizerName = null;
    private int timescale = 0;
    private int channelCount = 1;
    private String sampleType = "";
    private String announceData = "";
    private boolean interleaved = false;
    private boolean autoAllocatedPorts = false;
    /**
     * For video, sps and ppsList are kept in step with codecConfig by setCodecConfig, or are
     * filled from parameter sets by extractCodecConfigFromTrackInfo.
     */
    private byte[] codecConfig = null;
    private byte[] sps = null;
    private List<byte[]> ppsList = null;
    private int samplesPerFrame = SAMPLES_PERFRAME;
    /**
     * Stays true unless setup recomputes it for an RTSP or RTSP-pull publish.
     */
    private boolean waitForFirstEnd = true;
    private String host = null;
    private String outHost = null;
    /**
     * Set from the shared SSRC generator in the constructor. getTransportStr reports it in
     * hexadecimal.
     */
    private long ssrc = 0;
    private int maxPacketSize = 1438;
    /**
     * A value of -1 means no payload or map type has been set.
     */
    private int rtpMapType = -1;
    private int mmapType = -1;
    /**
     * A value of -1 means unset. getBitrate prefers the stream's MPEG-TS bitrates when they are
     * positive.
     */
    private int bitrate = -1;
	/**
	 * While true, the next interleaved send failure is logged. The flag is then cleared so a run
	 * of failures logs once, and bind sets it back to true.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;

	/**
	 * Created lazily by bind and reused on later binds. unbind shuts them down and drops them.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	
	/**
	 * Out numbers are remote ports, or interleave channel numbers, taken from the Transport
	 * header. In numbers are local ports. A value of -1 means none chosen.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Default multicast TTL and address count. Session connection data or a Transport TTL
	 * parameter can overwrite them, and bind applies them to the ports.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	/**
	 * Cleared by setup when the Transport header gives only one port or channel. The RTCP port is
	 * then neither bound nor advertised.
	 */
	private boolean rtcp = true;
	private boolean rtpWrapped = true;
	/**
	 * Set by setup when the stream's preset RTPDestination has the same multicast flag as the
	 * request. bind then creates no ports, and getTransportStr reports the destination instead.
	 */
	private boolean rtpDestinationMatched = false;
	
	private String rtspSetupURL = null;
	/**
	 * Built on first use from the out host and out port, then reused for every later send.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * True until the first profile-level-id is decoded and checked, so validity warnings are
	 * logged at most once per track.
	 */
	private boolean profileLevelIdChecked = true;
	
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		// Every track gets its own SSRC at construction, and setSSRC can override it later.
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
    public String getTrackId()
    {
    	return trackId;
    }
    
    public void setTrackId(String trackId)
    {
    	this.trackId = trackId;
    }
    
    public RTPStream getStream()
    {
    	return stream;
    }
    
    public void setStream(RTPStream stream)
    {
    	this.stream = stream;
    }
    
    public String getOutHost()
    {
    	// Uses the stream's value when the track has none; stream must be set in that case.
    	return outHost == null ? stream.getOutHost() : outHost;
    }
    
    public void setOutHost(String outHost)
    {
   		this.outHost = outHost;
    }

    public String getHost()
    {
        // Falls back to the stream's host, so a track-level host from session connection data
        // overrides the session-wide one.
        return host==null ? stream.getHost() : host;
    }
    
    public void setHost(String host)
    {
    	this.host = host;
    }
    
    public boolean isStreamTrack()
    {
    	// Like the other lock-guarded accessors, this needs stream to be set because it
    	// synchronizes on the stream's lock.
    	synchronized(stream.getStreamLock())
    	{
    		return trackType == 0;
    	}
    }

    public boolean isAudio()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return trackType == 8;
    	}
    }

    public boolean isVideo()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return trackType == 9;
    	}
    }

    public int getTrackType()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return trackType;
    	}
    }

    public void setTrackType(int trackType)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.trackType = trackType;
    	}
    }

    public List<String> getTrackInfoKeys()
    {
    	// The keys are copied under the lock so the caller can iterate the list without holding
    	// the lock or racing with addTrackInfo.
    	List<String> streamInfoKeys = new ArrayList<String>();
    	synchronized(stream.getStreamLock())
    	{
    		streamInfoKeys.addAll(trackInfo.keySet());
    	}
        return streamInfoKeys;
    }

    public void addTrackInfo(String key, String value)
    {
    	synchronized(stream.getStreamLock())
    	{
    		trackInfo.put(key, value);
    	}
    }

    public String getTrackInfo(String key)
    {
    	String streamInfo = null;
    	synchronized(stream.getStreamLock())
    	{
    		streamInfo = this.trackInfo.get(key);
    	}
    	return streamInfo;
    }
 
    public int getVideoCodecId()
    {
    	// Returns -1 when the stream has no media stream yet.
    	int videoCodecId = -1;
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null)
    	{
    		videoCodecId = mediaStream.getPublishVideoCodecId();
    	}
    	return videoCodecId;
    }	

    public int getAudioCodecId()
    {
    	// Returns -1 when there is no media stream.
    	int videoCodecId = -1;
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null)
    	{
    		videoCodecId = mediaStream.getPublishAudioCodecId();
    	}
    	return videoCodecId;
    }	

    /**
     * Parses the stored codec configuration using the publish video codec id and copies all four
     * dimensions when parsing succeeds. It does nothing for non-video tracks or when there is no
     * configuration. The size getters call it while already holding the stream lock, and the
     * nested synchronized block is reentrant.
     */
    private final void updateFrameSizeFromCodecConfig()
	{
		if (isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if (videoInfo != null)
				{
			    	synchronized(stream.getStreamLock())
			    	{
			    		frameWidth = videoInfo.getFrameWidth();
			    		frameHeight = videoInfo.getFrameHeight();
			    		displayWidth = videoInfo.getDisplayWidth();
			    		displayHeight = videoInfo.getDisplayHeight();
			    	}
				}
			}
		}
	}
 
    /**
     * Re-parses on every call while displayWidth is still 0 or less. If parsing leaves it unknown,
     * the frame width is returned instead: a display width of 0 and a frame width of 1280 gives
     * 1280.
     */
    public int getDisplayWidth()
    {
    	int displayWidth = 0;
    	synchronized(stream.getStreamLock())
    	{
    		if (this.displayWidth <= 0)
    			updateFrameSizeFromCodecConfig();
    		displayWidth = this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
    	}
    	return displayWidth;
    }    
    
    public int getFrameWidth()
    {
    	int frameWidth = 0;
    	synchronized(stream.getStreamLock())
    	{
    		// Same lazy fill as the display getters. A value that stays unknown is returned as-is,
    		// which is 0 when never set.
    		if (this.frameWidth <= 0)
    			updateFrameSizeFromCodecConfig();
    		frameWidth = this.frameWidth;
    	}
    	return frameWidth;
    }    
 
    public void setFrameWidth(int frameWidth)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.frameWidth = frameWidth;
    	}
    }    
    
    public void setDisplayWidth(int displayWidth)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.displayWidth = displayWidth;
    	}
    }    

    public int getDisplayHeight()
    {
    	int displayHeight = 0;
    	synchronized(stream.getStreamLock())
    	{
    		if (this.displayHeight <= 0)
    			updateFrameSizeFromCodecConfig();
    		// Falls back to the frame height when no display height is known, as getDisplayWidth
    		// does for width.
    		displayHeight = this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
    	}
    	return displayHeight;
    }    
    
    public int getFrameHeight()
    {
    	int frameHeight = 0;
    	synchronized(stream.getStreamLock())
    	{
    		if (this.frameHeight <= 0)
    			updateFrameSizeFromCodecConfig();
    		frameHeight = this.frameHeight;
    	}
    	return frameHeight;
    }    
 
    public void setDisplayHeight(int displayHeight)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.displayHeight = displayHeight;
    	}
    }    

    public void setFrameHeight(int frameHeight)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.frameHeight = frameHeight;
    	}
    }    

    public boolean isCodecConfig()
    {
    	boolean isCodecConfig = false;
    	synchronized(stream.getStreamLock())
    	{
    		isCodecConfig = codecConfig != null;
    	}
    	return isCodecConfig;
    }    

    public byte[] getSPS()
    {
    	byte[] sps = null;
    	synchronized(stream.getStreamLock())
    	{
    		sps = this.sps;
    	}
    	return sps;
    }
    
    public List<byte[]> getPPS()
    {
    	List<byte[]> ppsList = null;
    	synchronized(stream.getStreamLock())
    	{
    		ppsList = this.ppsList;
    	}
    	return ppsList;
    }
    
    public byte[] getCodecConfig()
    {
    	byte[] codecConfig = null;
    	synchronized(stream.getStreamLock())
    	{
    		codecConfig = this.codecConfig;
    	}
    	return codecConfig;
    }

    /**
     * Stores the configuration, then rebuilds sps and ppsList by splitting it as an AVC decoder
     * configuration record. Passing null clears all three. If the split returns null, the
     * configuration is kept but sps and ppsList stay null. The split is attempted whatever the
     * track type.
     */
    public void setCodecConfig(byte[] codecConfig)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.codecConfig = codecConfig;
    		
    		ppsList = null;
    		sps = null;
    		
			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					ppsList = parts.ppss;
					sps = parts.sps;
				}
			}
    		
    	}
    }
    
    /**
     * Reads one trackInfo entry and hex-decodes it. Returns null when the entry is absent.
     */
    public byte[] getConfigBytes()
    {
    	byte[] configBytes = null;

    	String config = getTrackInfo(Base64.replace(680 / 210, ""));
    	if (config != null)
    	{
    		configBytes = BufferUtils.decodeHexString(config);
    	}
    	
    	return configBytes;
    }
    
    /**
     * Returns the decoded profile-level-id, or null when the stream ignores it, the entry is
     * missing or decoding throws. The first successful decode is also checked as three bytes:
     * profile_idc, a constraint byte, and level_idc.
     */
    public byte[] getProfileLevelIdBytes()
    {
    	byte[] profileLevelIdBytes = null;

    	String profileLevelId = getTrackInfo(Base64.replace(5 * 59, ""));
    	// Unlike the other stream accesses here, this one tolerates a null stream.
    	boolean isRTPIgnoreProfileLevelId = getStream()==null ? false : getStream().isRTPIgnoreProfileLevelId();
    	
    	if (!isRTPIgnoreProfileLevelId && profileLevelId != null)
    	{
    		try
    		{
	    		profileLevelId = profileLevelId.replace("", "");
	    		profileLevelId = profileLevelId.replace("", "");
	    		profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelId);
    		}
    		catch (Exception e)
    		{
    			profileLevelIdBytes = null;
    		}
    		
    		if (profileLevelIdBytes != null && profileLevelIdChecked)
    		{
    			profileLevelIdChecked = false;
    			
    			// For the common value 42E01F, profile_idc is 0x42 (66) and level_idc is 0x1F
    			// (31). Any length other than three only logs a warning, and the bytes are still
    			// returned.
    			if (profileLevelIdBytes.length == 3)
    			{
		    		int profileIdc = ((int)profileLevelIdBytes[0]) & 0xFF;
		    		int levelIdc = ((int)profileLevelIdBytes[2]) & 0xFF;

		    		boolean validProfile = H264Utils.isValidProfile(profileIdc);
		    		boolean validLevel = H264Utils.isValidLevel(levelIdc);
		    			
		    		if (!validProfile)
		    		{
		    			WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 81 + 25)+profileIdc+Base64.replace(59 * 63, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
		    		}
		    		if (!validLevel)
		    		{
		    			WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 59 - 28)+levelIdc+JSON.insert("", 9 * 37)+BufferUtils.encodeHexString(profileLevelIdBytes));
		    		}
    			}
    			else
    			{
	    			WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.replace(-53 - 1, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
    			}
    		}
    	}
    	
    	return profileLevelIdBytes;
    }
    
    /**
     * Derives codec configuration from trackInfo. For video, it builds an H.264 configuration
     * record from the parameter sets. For audio, it decodes a configuration from trackInfo. It
     * then reads the connection data to set the host, TTL and address count. this.codecConfig is
     * assigned directly, so unlike setCodecConfig no AVCC split is done here.
     */
    public void extractCodecConfigFromTrackInfo()
    {
    	byte[] codecConfig = null;
    	byte[] sps = null;
    	List<byte[]> ppsList = null;
    	
    	if (isVideo())
    	{
    		if (codecConfig == null)
    		{
		    	String parameterSet = getTrackInfo(Base64.replace(75 - 9, ""));
		    	// A stream that ignores sprop-parameter-sets leaves the video configuration unset
		    	// here.
		    	boolean isRTPIgnoreSPropParameterSets = getStream().isRTPIgnoreSPropParameterSets();
		    	if (isRTPIgnoreSPropParameterSets)
		    	{
		    		parameterSet = null;
		    	}
		    	
		    	if (parameterSet != null)
		    	{
		    		String parameterSets[] = parameterSet.split(Base64.replace(33 * 3, ""));
		    		
		    		int ppsCount = 0;
		    		for(int i=0; i<parameterSets.length; i++)
		    		{
		    			// Empty entries, for example from a trailing separator, are skipped rather
		    			// than decoded.
		    			if (parameterSets[i].trim().length() == 0)
		    				continue;

		    			byte nalBytes[] = Base64.decode(parameterSets[i].trim());
		    			if (nalBytes != null)
		    			{
			    			// The low five bits of the first NAL byte hold the NAL unit type. When
			    			// several SPS units appear, the last one is kept, while every PPS is
			    			// appended in order.
			    			int nalType = ((int)nalBytes[0]) & 31;
	
			    			// 7 = sequence parameter set, 8 = picture parameter set
					        if (nalType == 7)
					            sps = nalBytes;
					        else if (nalType == 8)
					        {
					        	if (ppsList == null)
					        		ppsList = new ArrayList<byte[]>();
					        	ppsList.add(nalBytes);
					        	ppsCount++;
					        }
		    			}
		    		}
		    		
		    		// A configuration record is built only when there is an SPS and at least one
		    		// PPS. Otherwise the missing part is logged and no configuration is set.
		    		if (sps != null && ppsCount > 0)
		    		{
			    		try
			    		{
			    			codecConfig = RTPUtils.formatH264CodecConfig(sps, ppsList, getProfileLevelIdBytes());
			    		}
			    		catch (Exception e)
			    		{
			    			WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.replace(-53 - 57, "")+e.toString());
			    		}
		    		}
		    		else
		    		{
		    			if (sps == null)
		    				WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.replace(-117 + 120, ""));
		    			if (ppsList == null)
		    				WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 498 / 77));
		    			else if (ppsList.size() == 0)
		    				WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 5 * 59));
		    		}
		    	}
    		}
        }
        else if (isAudio())
        {
	        String audioCodecName = getTrackInfo(Base64.replace(-11 - -53, ""));
	        if (audioCodecName != null)
	        {
	        	// Only when the codec name matches is the Base64 configuration decoded.
	        	if (audioCodecName.equalsIgnoreCase(JSON.insert("", 139 / 32)))
	        	{
	        		String config = getTrackInfo(JSON.insert("", -57 - 34));
	        		if (config != null)
	        			codecConfig = Base64.decode(config);
	        	}
	        }
	        
	        // When present, this hex-encoded entry replaces any configuration decoded just above,
	        // so it takes precedence.
	        String audioSpecificConfig = getTrackInfo(Base64.replace(110 + 88, ""));
	        if (audioSpecificConfig != null)
	        	codecConfig = BufferUtils.decodeHexString(audioSpecificConfig);
        }
        
        // A configuration that was already set survives when nothing new was found.
        if (codecConfig != null)
        {
        	this.codecConfig = codecConfig;
        }
        
        // For video, sps and ppsList are always overwritten, including with null when no parameter
        // sets were found.
        if (isVideo())
        {
	        this.sps = sps;
	        this.ppsList = ppsList;
        }
        
        String sessionConnectionData = getTrackInfo(JSON.insert("", 17 - -28));
        // Track-level connection data takes precedence over the stream-level value.
        if (sessionConnectionData == null)
        {
        	sessionConnectionData = getStream().getStreamInfo(Base64.replace(-2 - -16, ""));
        }
        
        if (sessionConnectionData != null)
        {
        	String sParts[] = sessionConnectionData.split(Base64.replace(123 - 2, ""));
        	
        	// The third field holds the address. It is either used whole as the host, or split
        	// into host, TTL and address count.
        	if (sParts.length >= 3)
        	{
        		String hostParts = sParts[2];
        		if (hostParts.indexOf("") >= 0)
        		{
        			String hostParts2[] = hostParts.split("");
        			if (hostParts2.length > 0)
        				host = hostParts2[0];
        			if (hostParts2.length > 1)
        			{
            			int ttl = -1;
            			try
            			{
            				// A TTL or address count that fails to parse, or is negative, leaves
            				// the current value unchanged.
            				ttl = Integer.parseInt(hostParts2[1]);
            			}
            			catch (Exception e) {}
            			if (ttl >= 0)
            			{
                			rtpTTL = ttl;
                			rtcpTTL = ttl;
            			}
        			}
        			if (hostParts2.length > 2)
        			{
            			int addressCount = -1;
            			try
            			{
            				addressCount = Integer.parseInt(hostParts2[2]);
            			}
            			catch (Exception e) {}
            			if (addressCount >= 0)
            			{
                			rtpAddressCount = addressCount;
                			rtcpAddressCount = addressCount;
            			}
        			}
        		}
        		else
        			host = hostParts;
        	}
        }
    }
    
    /**
     * These out-port accessors synchronize on the track object, not on the stream lock used by
     * most other accessors.
     */
    public synchronized int getRTPOutPortNum()
    {
    	return rtpOutPortNum;
    }
    
    public synchronized void setRTPOutPortNum(int rtpOutPortNum)
    {
    	this.rtpOutPortNum = rtpOutPortNum;
    }

    public synchronized int getRTCPOutPortNum()
    {
    	return rtcpOutPortNum;
    }
    
    public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
    {
    	this.rtcpOutPortNum = rtcpOutPortNum;
    }
    
    public IVHost getVHost()
    {
    	return stream.getVHost();
    }
    
    public RTPContext getRTPContext()
    {
    	// Returns null when the stream has no virtual host. bind, unbind and addPorts use the
    	// result without checking it.
    	IVHost vhost = stream.getVHost();
    	if (vhost != null)
    		return vhost.getRTPContext();
    	return null;
    }
    
    public void bind()
    {
    	// The packetizer learns whether to wrap output in RTP even when no ports are bound.
    	IRTPPacketizer rtpPacketizer = getRTPPacketizer();
    	if (rtpPacketizer != null)
    		rtpPacketizer.setRTPWrapped(rtpWrapped);
    	
    	// A matched preset destination or an interleaved transport needs no UDP ports.
    	if (!rtpDestinationMatched && !interleaved)
    	{
	    	// Mode 1 is used when the stream publishes and mode 2 otherwise. The value is passed
	    	// on to RTPPort.bind.
	    	int bindMode = (stream.isModePublish() ? 1 : 2);
    		
			String bindAddress = bindAddress();
			
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
			
			boolean multicast = false;
			// A publisher's multicast status comes from its bind address. A player's comes from
			// the host it sends to.
			if (getRTPStream().isModePublish())
				multicast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				multicast = NetworkUtils.isAddressMulticast(outHost);

			if (!multicast)
			{
		    	// A unicast track with no in port gets a fresh pair from the context, with RTCP on
		    	// the port right after RTP: 5000 gives RTCP 5001. Multicast keeps the ports from
		    	// the session description.
		    	if (rtpInPortNum<0)
		    	{
		    		rtpInPortNum = -1;
		    		rtpInPortNum = getRTPContext().acquireUDPPortPair();
		    		rtcpInPortNum = rtpInPortNum+1;
		    	}
			}

	    	// rtp port

			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, multicast);
				rtpPort.setTrack(this);
			}

			// The handler, TTL and address count are applied again on every bind, including for
			// ports reused from an earlier bind.
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindMode);
			}
			
			// rtcp port

			if (isRTCP())
	    	{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, multicast);
					rtcpPort.setTrack(this);
				}

				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindMode);
				}
	    	}
    	}
		
		// Logging of send errors is re-enabled after each bind.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
    }

    /**
     * Shuts down both ports and returns the local port numbers to the context. Afterwards both
     * numbers are -1, so a second call releases nothing.
     */
    public void unbind()
    {
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		
		// Port numbers of 0 or less were never acquired here, so they are not released.
		if (rtpInPortNum > 0)
		{
			RTPContext context = getRTPContext();
			// An even RTP port followed directly by its RTCP port is released once as a pair, such
			// as 5000 and 5001. Any other combination is released port by port.
			if ((rtpInPortNum%2) == 0 && (rtpInPortNum+1) == rtcpInPortNum)
				context.releaseUDPPortPair(rtpInPortNum);
			else
			{
				context.releaseUDPPortPair(rtpInPortNum);
				context.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
    }

    /**
     * Unbinding first stops packet delivery to the handlers before the depacketizer is shut down
     * and dropped.
     */
    public void shutdown(RTPRequestStatus status)
    {
    	unbind();
       	if (dePacketizer != null)
    		dePacketizer.shutdown(this);
    	dePacketizer = null;
    }

    /**
     * For RTSP sessions whose host is not multicast, binds to the RTSP connection's local address.
     * Otherwise binds to the track or stream host, so multicast input listens on the group address
     * itself.
     */
    private final String bindAddress()
    {
		String bindAddress = null;

		String host = getHost();		
		boolean isHostMulticast = false;
		if (host != null && host.length()>0)
			isHostMulticast = NetworkUtils.isAddressMulticast(host);

		if (!isHostMulticast && stream.isRTSP())
			bindAddress = stream.getRTSPBindIpAddress();
		else
			bindAddress = getHost();
		
		return bindAddress;
    }
    
    /**
     * Acquires a port pair only when neither number is set to a positive value, so ports given
     * explicitly through the setters or the session description are kept.
     */
    public void addPorts()
    {
    	if (rtpInPortNum<=0 && rtcpInPortNum<=0)
    	{
			rtpInPortNum = -1;
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum+1;
    	}
    }
    
    public void setRTPInPortNum(int rtpInPortNum)
    {
    	this.rtpInPortNum = rtpInPortNum;
    }
    
    public void setRTCPInPortNum(int rtcpInPortNum)
    {
    	this.rtcpInPortNum = rtcpInPortNum;
    }

    public int getRTPInPortNum()
    {
    	return rtpInPortNum;
    }
    
    public int getRTCPInPortNum()
    {
    	return rtcpInPortNum;
    }
    
    public RTPPort getRTPPort()
    {
    	return rtpPort;
    }

    public RTPPort getRTCPPort()
    {
    	return rtcpPort;
    }

    /**
     * Registers both handlers under the interleave channel numbers from the Transport header, so
     * data arriving on the RTSP connection reaches this track.
     */
    public void attachToWMSSession(RtmpSessionInfo sessionInfo)
    {
    	if (interleaved)
    	{
    		sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
    		sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
    	}
    }
    
    public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
    {
		sessionInfo.clearRTPInterleaveHandler();
    }
    
    /**
     * An attached track receives through the session's interleave handlers and binds no ports.
     */
    public void record(RTPRequestStatus status, boolean attached)
    {
    	if (!attached)
    		bind();
    }

    public void play(RTPRequestStatus status, boolean attached)
    {
    	if (!attached)
    		bind();
    }
    
    public void pause(RTPRequestStatus status)
    {

    }

    public int getTimescale()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return timescale;
    	}
    }
    
    public void setTimescale(int timescale)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.timescale = timescale;
    	}
    }
    
    public int getChannelCount()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return channelCount;
    	}
    }
    
    public void setChannelCount(int channelCount)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.channelCount = channelCount;
    	}
    }
 
    public String getSampleType()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return sampleType;
    	}
    }
    
    public void setSampleType(String sampleType)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.sampleType = sampleType;
    	}
    }
    
    public RTPStream getRTPStream()
    {
    	return stream;
    }

    /**
     * Drops the port references without shutting the ports down or releasing their numbers, unlike
     * unbind.
     */
    public void clearPorts()
    {
    	synchronized(stream.getStreamLock())
    	{
			rtpPort = null;
			rtcpPort = null;
    	}
    }
    
    /**
     * Parses the client Transport header and prepares the track. A publishing stream gets its
     * depacketizer created and started. A playing stream is checked against the preset destination
     * and may get auto-allocated interleave channels. Last, local UDP ports are chosen when the
     * transport needs them. Exceptions inside the locked section are discarded, and only failures
     * before it are logged.
     */
    public void setup(RTPRequestStatus status, String transport)
    {
    	try
    	{
	    	String firstTransport = null;
	    	boolean multicast = false;
	    	
	    	if (transport != null)
	    	{
	    		
	    		// The header is first narrowed to the single transport option the stream selects,
	    		// then split into its parameters.
	    		transport = getRTPStream().transportFindBestMatch(transport);
	    		
	    		String tParts[] = transport.split(Base64.replace(5 * 19, ""));
			    for(int i=0; i<tParts.length; i++)
			    {
					String part = tParts[i].trim();
	    			if (part.length() == 0)
	    				continue;
	    			
	    			// The first parameter names the transport profile and is kept for the
	    			// play-mode checks below. It is recorded only when that first part is
	    			// non-empty.
	    			if (i == 0)
	    				firstTransport = part;

	    			// Parameters are recognized by prefix. Two set and clear the multicast flag,
	    			// and the others carry a port range, a TTL or interleave channels.
	    			if (part.startsWith(Base64.replace(64 + 54, "")))
						multicast = true;
					else if (part.startsWith(JSON.insert("", 561 / 153)))
						multicast = false;
	    			else if (part.startsWith(JSON.insert("", 116 + 80)))
					{
						int ndx = part.indexOf("");
			            if (ndx >= 0)
			            	part = part.substring(0, ndx);
			            ndx = part.indexOf("");
			            if (ndx < 0)
			            	ndx = part.indexOf("");
			            if (ndx >= 0)
			            {
			            	part = part.substring(ndx+1);
			            	String parts[] = part.split(JSON.insert("", 318 / 63));
			            	// Two numbers, such as 5000 and 5001, become the RTP and RTCP out
			            	// ports. A single number sets only the RTP port and turns RTCP off. A
			            	// number that does not parse leaves the ports as they were.
			            	if (parts.length >= 2)
			            	{
			            		try
			            		{
			            			rtpOutPortNum = Integer.parseInt(parts[0]);
			            			rtcpOutPortNum = Integer.parseInt(parts[1]);
			            		}
			            		catch (Exception ex) {}
			            	}
			            	else if (parts.length >= 1)
			            	{
			            		try
			            		{
			            			rtpOutPortNum = Integer.parseInt(parts[0]);
				            		setRTCP(false);
			            		}
			            		catch (Exception ex) {}
			            	}
			            }
					}
	    			else if (part.startsWith(Base64.replace(19 - 3, "")))
					{
	    				int ndx = part.indexOf("");
	    				if (ndx >= 0)
	    				{
	    					part = part.substring(ndx+1);
	    					int ttl = -1;
	    					try
	    					{
	    						ttl = Integer.parseInt(part);
	    					}
	    					catch (Exception ex) {}
	    					// Only a positive TTL is applied, and it is applied to both RTP and
	    					// RTCP.
	    					if (ttl > 0)
	    					{
	        					rtpTTL = ttl;
	        					rtcpTTL = ttl;
	    					}
	    				}
					}
	    			else if (part.startsWith(Base64.replace(9 + 74, "")))
					{
	    				// The track is marked interleaved even when no channel numbers follow. The
	    				// numbers, when present, are parsed as for ports.
	    				interleaved = true;
						int ndx = part.indexOf("");
			            if (ndx < 0)
			            	ndx = part.indexOf("");
			            if (ndx >= 0)
			            {
			            	part = part.substring(ndx+1);
			            	String parts[] = part.split(JSON.insert("", 58 + 75));
			            	if (parts.length >= 2)
			            	{
			            		try
			            		{
			            			rtpOutPortNum = Integer.parseInt(parts[0]);
			            			rtcpOutPortNum = Integer.parseInt(parts[1]);
			            		}
			            		catch (Exception ex) {}
			            	}
			            	else if (parts.length >= 1)
			            	{
			            		try
			            		{
			            			rtpOutPortNum = Integer.parseInt(parts[0]);
				            		setRTCP(false);
			            		}
			            		catch (Exception ex) {}
			            	}
			            }
					}
			    }
	    	}
	
	    	RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
		    	synchronized(stream.getStreamLock())
		    	{
		    		if (getRTPStream().isModePublish())
					{
	    				// The depacketizer is looked up by the name chosen in announce. A missing
	    				// entry is logged and leaves no depacketizer, so received packets are then
	    				// dropped by the handlers.
	    				RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);

	    				IApplicationInstance appInstance = getRTPStream().getAppInstance();
	    				
	    				// only wait for the first end for non-interleaved multicast input
	    				if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
	    				{
	    					boolean multicastIP = false;
	    					String bindIP = bindAddress();
	    					if (bindIP != null)
	    						multicastIP = NetworkUtils.isAddressMulticast(bindIP);
		    				setWaitForFirstEnd(!isInterleaved() && multicastIP);
	    				}
	    				
	    				if (dePacketizerItem != null)
	    					dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
	    				else
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 77 - 63)+getSampleType()+"");
	    				
	    				if (dePacketizer != null)
	    					dePacketizer.startup(this);
					}
		    		else
		    		{
		    			if (firstTransport != null)
		    			{
	    			    	RTPStream rtpStream = getRTPStream();
	    					RTPDestination rtpDestination = rtpStream.getRTPDestination();
	    					if (rtpDestination != null)
	    					{
	    						// A destination whose multicast flag differs from the request is
	    						// removed from the stream, so this and later setups fall through
	    						// to normal port handling.
	    						if (multicast == rtpDestination.isMulticast())
	    						{
	    							rtpDestinationMatched = true;
	    							if (rtpDestination.isMulticast())
	    							{
	    								getRTPPort().setTTL(rtpDestination.getTTL());
	    								getRTCPPort().setTTL(rtpDestination.getTTL());
	    							}
	    						}
	    						else
	    							rtpStream.setRTPDestination(null);
	    					}

	    					if (!rtpDestinationMatched)
	    					{
				    			if (rtpStream.isMPEGTSOut())
				    			{
				    				// look to see if want mpeg-ts as raw or wrapped in RTP/UDP packet
				    				if (firstTransport.startsWith(JSON.insert("", 354 / 80)))
				    					rtpWrapped = false;
				    				else if (firstTransport.startsWith(JSON.insert("", 49 - -2)))
				    					rtpWrapped = true;
				    			}
				    			
				    			// A non-interleaved request with this transport ending is answered
				    			// with a channel pair from the stream: a base of 4 gives RTP
				    			// channel 4 and RTCP channel 5. getTransportStr then reports these
				    			// channels.
				    			if (firstTransport.endsWith(Base64.replace(939 / 195, "")) && !interleaved)
				    			{
				    				int ndx = getRTPStream().getAutoAllocateInterleavePorts();
				    				interleaved = true;
				    				autoAllocatedPorts = true;
				    				rtpOutPortNum = ndx;
				    				rtcpOutPortNum = ndx+1;
				    			}
	    					}
		    			}
		    		}

		    		if (!rtpDestinationMatched && !interleaved)
		    		{
			    		// allocate rtp/rtcp ports
			    		boolean multicastIP = false;
			    		String host = getHost();
			    		if (host != null && host.length()>0)
			    			multicastIP = NetworkUtils.isAddressMulticast(host);

			    		// For unicast RTSP, unless the stream always uses session description
			    		// ports, both numbers are reset to 0 so addPorts replaces any ports from
			    		// the description with a freshly acquired pair.
			    		if (!multicastIP && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
			    		{
			    			rtpInPortNum = 0;
				    		rtcpInPortNum = 0;
			    		}
			    		addPorts();
		    		}
		    	}
			}
			catch (Exception e)
			{
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 30 + 29)+e.toString());
        	e.printStackTrace();
    	}
    }
    
    public String getAnnounceData()
    {
    	return announceData;
    }
    
    public void setAnnounceData(String announceData)
    {
    	this.announceData = announceData;
    }
    
    public IRTPDePacketizer getRTPDePacketizer()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return dePacketizer;
    	}
    }
    
    public String getRTPDePacketizerName()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return dePacketizerName;
    	}
    }
    
    public void setRTPDePacketizerName(String dePacketizerName)
    {
    	this.dePacketizerName = dePacketizerName;
    }
    
    /**
     * Resolves the depacketizer name from the RTP context when none was set. If none is found, the
     * request status is set to RTSP 461, Unsupported Transport.
     */
    public void announce(RTPRequestStatus status)
    {
    	try
    	{
    		if (dePacketizerName == null)
    			dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
    		
    		if (dePacketizerName == null)
    		{
    			RTSPStatics.setStatus(status, 461, JSON.insert("", 1069 / 219));
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace(30 - 9, "")+e.toString());
    	}
    }
    
    
    /**
     * Builds the Transport response value from the best-matching client transport. When the stream
     * mode is 1, the SSRC is added in uppercase hexadecimal. One of three sets of address fields
     * is appended: the matched destination, the auto-allocated channels, or the local address and
     * ports for plain unicast. An interleaved transport with client-chosen channels gets nothing
     * appended beyond the SSRC.
     */
    public String getTransportStr(String transport)
    {
    	RTPStream stream = getRTPStream();

    	String transportStr = stream.transportFindBestMatch(transport);
    	String ssrcStr = "";
    	
    	if (stream.getMode() == 1)
    	{
    		String ssrc = Long.toHexString(getSSRC());
    		while (ssrc.length() < 8)
    			ssrc = "" + ssrc;
    		ssrc = ssrc.toUpperCase();
    		ssrcStr = JSON.insert("", 63 * 41)+ssrc;
    	}    	

    	if (rtpDestinationMatched)
    	{
    		RTPDestination rtpDestination = stream.getRTPDestination();
    		if (rtpDestination != null)
    		{
    			String host = null;
    			int portNum = 0;
    			// The destination gives a single host and port for a whole-stream destination, and
    			// otherwise separate ones for video and audio. The port pair is the port and the
    			// next one: 6000 is reported with 6001.
    			if (rtpDestination.isStream())
    			{
					host = rtpDestination.getHost();
					portNum = rtpDestination.getStreamPort();
    			}
				else if (isVideo())
				{
					host = rtpDestination.getVideoHost();
					portNum = rtpDestination.getVideoPort();
				}
				else
				{
					host = rtpDestination.getAudioHost();
					portNum = rtpDestination.getAudioPort();
				}
				transportStr += JSON.insert("", -48 - -33)+host+Base64.replace(59 * 15, "")+portNum+""+(portNum+1)+Base64.replace(24 - -1, "\"nop ")+rtpDestination.getTTL()+ssrcStr;
    		}
    	}
    	else if (autoAllocatedPorts)
    	{
    		// The RTCP channel is appended only while RTCP is enabled, and the same holds for the
    		// RTCP port in the unicast case below.
    		transportStr += JSON.insert("", 9 * 31)+rtpOutPortNum+(isRTCP() ? ""+rtcpOutPortNum : "")+ssrcStr;
    	}
    	else if (!interleaved)
    	{
			// get the connectionIPAddress of the rtsp session
			String ipAddress = getStream().getRTSPConnectionIpAddress();
			// fall back to the track host
			if (ipAddress == null)
				ipAddress = getHost();           			
			else if (ipAddress.equals(JSON.insert("", 59 + 106)))
				ipAddress = getHost();
			
    		transportStr += Base64.replace(50 - -57, "")+ipAddress+JSON.insert("", 441 / 98)+getRTPInPortNum()+(isRTCP() ? ""+getRTCPInPortNum() : "")+ssrcStr;
    	}
    	
    	WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.replace(523 / 149, "")+transportStr);
    	return transportStr;
    }
    
    public void setInterleaved(boolean interleaved)
    {
    	synchronized(stream.getStreamLock())
    	{
    		this.interleaved = interleaved;
    	}
    }
    
    public boolean isInterleaved()
    {
    	synchronized(stream.getStreamLock())
    	{
    		return interleaved;
    	}
    }
    
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return this.waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long sessionDataCode)
	{
		stream.checkSendMetadata(sessionDataCode, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
    public int getMaxPacketSize()
    {
        return maxPacketSize;
    }
    
    public void setMaxPacketSize(int maxPacketSize)
    {
    	this.maxPacketSize = maxPacketSize;
    }
    
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.rtpPacketizer = packetizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * Positive MPEG-TS bitrates from the stream override the stored value. With a stored 128000
	 * and a stream audio bitrate of 96000, an audio track reports 96000.
	 */
	public int getBitrate()
	{
		int bitrate = this.bitrate;
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					bitrate = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					bitrate = videoBitrate;
			}
		}
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Uses the stream's out host, not any track-level out host. Returns null until a positive out
	 * port is known, and the cached address is not rebuilt when the port changes later.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			RTPStream rtpStream = getRTPStream();
			String host = rtpStream.getOutHost();
			int portNum = getRTPOutPortNum();
			
			if (portNum > 0)
			{
				rtpOutAddress = new InetSocketAddress(host, portNum);
			}
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			RTPStream rtpStream = getRTPStream();
			String host = rtpStream.getOutHost();
			int portNum = getRTCPOutPortNum();
			
			if (portNum > 0)
			{
				rtcpOutAddress = new InetSocketAddress(host, portNum);
			}
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Over an interleaved connection, the packet follows a four-byte header: a dollar sign, the
	 * channel number masked to 7 bits (130 becomes 2), and a two-byte length. Otherwise the packet
	 * goes over UDP and is dropped when there is no out address. The byte counters add the payload
	 * length whether or not the send succeeded.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] data, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				byte[] header = new byte[4];
				header[0]='$';
				header[1] = (byte)(rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, header, 2, 2);
				outputStream.write(header, 0, header.length);
				outputStream.write(data, offset, length);
			}
			catch (Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.insert("", 23 * 33)+e.toString());
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress serverAddr = getRTPOutAddress();
			if (serverAddr != null)
				getRTPPort().sendResponse(data, offset, length, serverAddr);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length,1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length,1);

	}
	
	/**
	 * Frames and sends an RTCP packet the same way as sendRTPMessage, on the RTCP channel or port.
	 * Returns header plus payload bytes only for a successful interleaved write, such as 104 for a
	 * 100-byte packet. The UDP path and failures return 0.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] data, int offset, int length)
	{
		int bytesWritten = 0;
		if (interleaved)
		{
			try
			{
				byte[] header = new byte[4];
				header[0]='$';
				header[1] = (byte)(rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, header, 2, 2);
				outputStream.write(header, 0, header.length);
				outputStream.write(data, offset, length);
				bytesWritten += header.length + length;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.replace(55 * 11, "")+e.toString());
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress serverAddr = getRTCPOutAddress();
			if (serverAddr != null)
				getRTCPPort().sendResponse(data, offset, length, serverAddr);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length,1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length,1);

		return bytesWritten;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(codecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
	
	/**
	 * A value of -1 means no RTP-Info sequence number has been stored.
	 */
	private long rtpInfoSeq = -1;

	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}

	/**
	 * A value of -1 means no RTP-Info NTP time has been stored.
	 */
	private long rtpInfoNTPTime = -1;
	
	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}

	/**
	 * Receives RTP packets from the UDP port or the interleave channel. Under the stream lock it
	 * marks the stream active and passes the packet to the outer track's current depacketizer,
	 * dropping it when there is none. It counts bytes outside the lock and processes any pending
	 * direct messages under the lock again. It casts the media stream to MediaStream, so it
	 * requires that concrete type.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress remoteAddress, byte data[], int offset, int len)
		{
			RTPStream rtpStream = track.getRTPStream();
			
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(remoteAddress, track, data, offset, len);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len,1);

			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(len,1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
	    						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Handles RTCP packets in the same way as the RTP handler, passing them to the depacketizer's
	 * RTCP entry point instead.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress remoteAddress, byte data[], int offset, int len)
		{
			RTPStream rtpStream = track.getRTPStream();

			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(remoteAddress, track, data, offset, len);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len,1);

			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(len,1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
	    						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
}
