/*
 * Holds one MPEG-DASH writer handler for a live stream and forwards incoming packets, and all
 * requests for chunks, init chunks, manifests, MIME types, bitrates and codec info, to it. init
 * reads settings and encryption info once. internalStartStream and internalResetStream each build
 * a fresh handler through initWriter, after which internalHandlePacket feeds it packets. Until the
 * first handler exists, every forwarding getter returns null or 0. The lock object guards the
 * stream index, stream reference and codec ids.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	protected final static Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected final static String CLASSNAME = "";
	
	/**
	 * Packetizer-level properties, read in init alongside the application's own properties in
	 * appProps.
	 */
	protected WMSProperties props;
	protected WMSProperties appProps;

    
	/**
	 * Null until the first start or reset, which is why every forwarding method checks it first;
	 * each start or reset replaces it with a new handler.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	
	/**
	 * Guards streamIndex, mediaStream, audioCodec and videoCodec, and is handed out through
	 * getLock.
	 */
	private Object lock = new Object();
	/**
	 * Stays -1 until initWriter maps the stream to its index in the stream map.
	 */
	private long streamIndex = -1L;
	
	private IMediaStream mediaStream = null;

	/**
	 * Codec ids stay -1 until setAudioCodec or setVideoCodec is called.
	 */
	private int audioCodec = -1;
	private int videoCodec = -1;
	
    private boolean randomizeMediaName = false;
    
    /**
     * Null when no encryption info is found for the stream; otherwise the same object is passed to
     * every writer handler this packetizer creates.
     */
    private MPEGDashEncInfo encInfo = null;

	public LiveStreamPacketizerMPEGDash()
    {
        super();
    }
	
    public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
    {
        // Runs first so the base fields, including the streamName used below, are set before
        // properties are read.
        super.init(streamName, streamNameAlias, appInstance, packetizerItem);

		props = getProperties();
		appProps = appInstance.getProperties();
		
		// Four lookups alternate between packetizer and application properties, and each passes
		// the value so far as its default, so a later key that is present overrides the earlier
		// result.
		randomizeMediaName = props.getPropertyBoolean(Base64.replace(1040 / 199, ""), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.insert("", 33 - 44), randomizeMediaName);
		randomizeMediaName = props.getPropertyBoolean(JSON.insert("", 19 + 34), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.insert("", 1636 / 237), randomizeMediaName);
		
        encInfo = MPEGDashUtils.getEncInfo(appInstance, streamName);
        // Logged only when encryption info was found for this stream.
        if (encInfo != null)
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.replace(76 - 3, "") + this.getContextStr() + Base64.replace(53 - -50, "") + super.streamName + JSON.insert("", 38 + 89) + encInfo.getEncryptionKey().substring(28) + Base64.replace(28 - 43, "") + encInfo.getURL());
    }

	public Object getLock()
	{
		return lock;
	}
		
    public void internalHandlePacket(IMediaStream stream, AMFPacket inPacket)
    {
   	    // The activity time is stamped before the null check, so it is updated even when no
   	    // handler exists yet and the packet goes nowhere.
   	    touch(System.currentTimeMillis());
    	
    	if (writerHandler!=null)
    		writerHandler.handlePacket(stream, inPacket);
    }

	public void internalStartStream(IMediaStream stream)
	{
		//first init first writerhandler
		this.initWriter(stream);
		
    	// Only a start calls startStream on the new handler; a reset builds the handler but does
    	// not start it.
    	if (writerHandler!=null)
    		writerHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.replace(19 - -19, "") + stream.getContextStr() + "");
		// A reset drops the old handler, and with it everything that handler held, by building a
		// new one.
		this.initWriter(stream);
	}
	
	private final void initWriter(IMediaStream stream)
	{
		// The previous handler reference is simply replaced; the new one is tied to this
		// packetizer and to the encryption info found in init.
		this.writerHandler = new MPEGDashWriterHandler();
		this.writerHandler.init(this, encInfo);
		MediaStreamMap streamMap = stream.getStreams();
		streamMap.getAppInstance();
		// Index and stream are written together under the lock, so a reader holding the same lock
		// sees a matching pair.
		synchronized(lock)
		{
			streamIndex = streamMap.streamToIndex(stream);
			mediaStream = stream;
		}
	}
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem)
	{
		//index first writerhandler
    	if (writerHandler!=null)
    		writerHandler.indexStream(indexItem, 0);
	}
	
	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}
	
	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}
	
//=====================
    
	public MPEGDashDashChunk getAudioChunkByTime(int iIndex, long timecode)
	{
    	if (writerHandler!=null)
    		return writerHandler.getAudioChunkByTime(iIndex, timecode);
	
    	return null;
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int iIndex, long timecode)
	{
    	if (writerHandler!=null)
    		return writerHandler.getVideoChunkByTime(iIndex, timecode);
	
    	return null;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int iIndex, long timecode)
	{
    	if (writerHandler!=null)
    		return writerHandler.getMediaChunkByTime(iIndex, timecode);
	
    	return null;
	}
	

	public MPEGDashDashChunk getAudioChunk(int iIndex, long chunkIndex)
	{
    	if (writerHandler!=null)
    		return writerHandler.getAudioChunk(iIndex, chunkIndex);
	
    	return null;
	}
	
	public MPEGDashDashChunk getVideoChunk(int iIndex, long chunkIndex)
	{
    	if (writerHandler!=null)
    		return writerHandler.getVideoChunk(iIndex, chunkIndex);
	
    	return null;
	}

	public MPEGDashDashChunk getMediaChunk(int iIndex, long chunkIndex)
	{
    	if (writerHandler!=null)
    		return writerHandler.getMediaChunk(iIndex, chunkIndex);
	
    	return null;
	}

	
	public MPEGDashDashChunk getAudioInit(int iIndex)
	{
    	if (writerHandler!=null)
    		return writerHandler.getAudioInit(iIndex);
	
    	return null;
	}
	
	public MPEGDashDashChunk getVideoInit(int iIndex)
	{
    	if (writerHandler!=null)
    		return writerHandler.getVideoInit(iIndex);
	
    	return null;
	}
	
	public MPEGDashDashChunk getMediaInit(int iIndex)
	{
    	if (writerHandler!=null)
    		return writerHandler.getMediaInit(iIndex);
	
    	return null;
	}


	
//=====================
	
	public MPEGDashProfileManifest getManifest(int iIndex, int videoID)
	{
    	if (writerHandler!=null)
    		return writerHandler.getManifest(iIndex, videoID);
	
    	return null;
	}
	
	public String getVideoMimeType(int iIndex)
	{
		//get first writerhandler
    	if (writerHandler!=null)
    		return writerHandler.getVideoMimeType(iIndex);
    	return null;
	}	
	
	public String getAudioMimeType(int iIndex)
	{
		//get first writerhandler
    	if (writerHandler!=null)
    		return writerHandler.getAudioMimeType(iIndex);
    	return null;
	}
	
	public String getMediaMimeType(int iIndex)
	{
		//get first writerhandler
    	if (writerHandler!=null)
    		return writerHandler.getMediaMimeType(iIndex);
    	return null;
	}
	
    /**
     * The bitrate getters return 0 rather than null when there is no handler.
     */
    public long getBitrateAudio()
    {
    	//get first writerhandler
    	if (writerHandler!=null)
    		return writerHandler.getBitrateAudio();
    	return 0;
    }

    public long getBitrateVideo()
    {
    	//get first writerhandler
    	if (writerHandler!=null)
    		return writerHandler.getBitrateVideo();
    	return 0;
    }

    public long getBitrate()
    {
    	//get first writerhandler
    	if (writerHandler!=null)
    		return writerHandler.getBitrate();
    	return 0;
    }

    public MediaCodecInfoVideo getCodecInfoVideo()
    {
		if (writerHandler==null)
			return null;
		return writerHandler.getCodecInfoVideo();
    }

    public MediaCodecInfoAudio getCodecInfoAudio()
    {
		if (writerHandler==null)
			return null;
		return writerHandler.getCodecInfoAudio();
    }
    
    public boolean isPlaylistReady()
    {
    	// Reports ready unconditionally, even before any handler or chunk exists.
    	return true;
    }

    
    public boolean isRandomizeMediaName()
    {
    	return randomizeMediaName;
    }

    public void setRandomizeMediaName(boolean randomizeMediaName)
    {
    	this.randomizeMediaName = randomizeMediaName;
    }
}
