/*
 * Declares the contract for a media stream, covering setup, state and messaging. init receives the
 * owning MediaStreamMap, a source id and properties. Naming and play, record and publish flags
 * come next, along with per-type audio, video and data timecodes, sizes and missing counts. Raw
 * media enters through byte-range add methods, and status messages go to the client either
 * directly or through a supplied OutputStream. Callback and listener registries, plus hooks to
 * packetizers, transcoders, DVR recorders, RTP streams and HTTP streamer sessions, complete the
 * contract that implementations hold.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Java already makes every interface abstract, so the modifier changes nothing. Every member is
 * public and abstract whether or not it spells out those keywords.
 */
public abstract interface IMediaStream {

    /**
     * The four access constants are implicitly static final, with the distinct values 0 to 3.
     */
    public static final int READACCESS = 0;

    public static final int WRITEACCESS = 1;
    
    public static final int AUDIOSAMPLEACCESS = 2;
    
    public static final int VIDEOSAMPLEACCESS = 3;
    
    /**
     * The MediaStreamMap and int source id taken here have the same types that getStreams and
     * getSrc/setSrc expose.
     */
    public abstract void init(MediaStreamMap streams, int src, WMSProperties properties);

    public abstract int getBufferTime();

    public abstract void setBufferTime(int bufferTime);

    public abstract boolean isPlaying();

    public abstract void setIsPlaying(boolean value);

    public abstract int getAudioSize();

    public abstract int getVideoSize();

    public abstract int getDataSize();
    
    public abstract void setAudioSize(int audioSize);

    public abstract void setVideoSize(int videoSize);

    public abstract void setDataSize(int dataSize);

    public abstract int getSrc();

    public abstract void setSrc(int src);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract void setName(String name, String option);

    /**
     * The setName overloads widen from a name alone, to a name with an option, to the full set of
     * type, application instance, duration, seek and playlist option.
     */
    public abstract void setName(String name, String option, String type, String appInstanceName, double duration, double seek, int playListOption);

    /**
     * switchName takes newName before streamName, while stopName takes streamName before newName.
     * Positional string arguments must therefore be matched to each signature separately.
     */
    public abstract void switchName(String newName, String streamName, String appInstanceName, String type, double duration, double seek, int playListOption);

    public abstract void stopName(String streamName, String newName, String appInstanceName, String type, double duration, double seek, int playListOption);

    public abstract void shutdown();

    public abstract long getAudioTC();

    /**
     * Audio, video and data each have a timecode setter with a reset flag and one without; the
     * data pair is split by the data type accessors.
     */
    public abstract void setAudioTC(long audioTC, boolean reset);

    public abstract void setAudioTC(long audioTC);

    public abstract long getVideoTC();

    public abstract void setVideoTC(long videoTC, boolean reset);

    public abstract void setVideoTC(long videoTC);

    public abstract long getDataTC();

    public abstract void setDataTC(long dataTC, boolean reset);

    public abstract int getDataType();

    public abstract void setDataType(int dataType);

    public abstract void setDataTC(long dataTC);

    public abstract boolean isRecord();

    public abstract void setRecord(boolean record);

    public abstract boolean isPlay();

    public abstract void setPlay(boolean play);

    public abstract boolean idle();

    public abstract int getClientId();

    public abstract IClient getClient();
    
    public abstract INetConnection getNetConnection();
    public abstract void setNetConnection(INetConnection netConnection);
    
    public abstract void setClient(IClient client);

    public abstract MediaStreamMap getStreams();

    public abstract void packetComplete();

    /**
     * Every send method returns an int. Most come in pairs, one writing to a given OutputStream
     * and one without it; the meaning of the returned int is not fixed here.
     */
    public abstract int sendStreamNotFound(String streamName);

    public abstract int sendStreamNotFound(OutputStream out, String streamName);

    public abstract int sendLivePlayStart(OutputStream out, String streamName, long switchTime, long dataType);

    public abstract int sendVODPlaySwitch(OutputStream out, String streamName, long startTime);

    public abstract int sendLivePlaySwitch(OutputStream out, String streamName, long startTime);

    public abstract int sendLivePlaySeek(OutputStream out, String streamName, long startTime);

    public abstract int sendPlayReset(String streamName);

    public abstract int sendPlayReset(OutputStream out, String streamName);

    public abstract int sendPlayStop(long switchTime, String streamName);

    public abstract int sendPlayStop(OutputStream out, long switchTime, String streamName);

    /**
     * Only this OutputStream form of sendPlaySeek accepts a list of track ids.
     */
    public abstract int sendPlaySeek(OutputStream out, long duration, long streamTime, String streamName, List<Integer> trackIds);

    public abstract int sendPlaySeek(long duration, long streamTime, String streamName);

    public abstract int sendPlaySeek(OutputStream out, long duration, long streamTime, String streamName);

    public abstract int sendPlayStart(String name, long duration);

    /**
     * In this two-argument form the long is a switch time. The OutputStream form below instead
     * takes a noswitchTime flag and a duration.
     */
    public abstract int sendPlaySwitch(String streamName, long switchTime);

    public abstract int sendPlaySwitch(OutputStream out, String name, boolean noswitchTime, long duration);

    /**
     * This is the widest sendPlayStart: the overloads below drop stopStream, then trackIds. The
     * two-argument sendPlayStart has neither an OutputStream nor a flag.
     */
    public abstract int sendPlayStart(OutputStream out, String name, boolean noswitchTime, boolean stopStream, long duration, List<Integer> trackIds);

    public abstract int sendPlayStart(OutputStream out, String name, boolean noswitchTime, long duration, List<Integer> trackIds);

    public abstract int sendPlayStart(OutputStream out, String name, boolean noswitchTime, long duration);

    /**
     * The timecode is a long, the duration an int, and start and len are doubles.
     */
    public abstract int sendPlayStatus(long timecode, int duration, double start, double len);

    public abstract int sendPlayStatus(OutputStream out, long timecode, int duration, double start, double len);

    public abstract int sendPauseNotify(long streamTime, String streamName);

    public abstract int sendPauseNotify(OutputStream out, long streamTime, String streamName);

    /**
     * As with seeks, only the OutputStream form of the unpause notification carries track ids.
     */
    public abstract int sendUnpauseNotify(OutputStream out, long streamTime, String streamName, List<Integer> trackIds);

    public abstract int sendUnpauseNotify(long streamTime, String streamName);

    public abstract int sendUnpauseNotify(OutputStream out, long streamTime, String streamName);

    public abstract boolean isAppend();

    public abstract void setAppend(boolean append);

    public abstract void setPlayer(IMediaStreamPlay player);

    public abstract IMediaStreamPlay getPlayer();

    public abstract int getAudioMissing();

    public abstract int getVideoMissing();

    public abstract int getDataMissing();

    /**
     * Each add method takes a slice of the array, len bytes starting at offset, so callers can
     * pass part of a larger buffer.
     */
    public abstract void addVideoData(byte[] data, int offset, int len);

    public abstract void addAudioData(byte[] data, int offset, int len);

    public abstract void addDataData(byte[] data, int offset, int len);

    public abstract WMSProperties getProperties();

    public abstract List<AMFPacket> getPlayPackets();

    public abstract long getMaxTimecode();

    public abstract AMFPacket getLastKeyFrame();

    public abstract AMFPacket getLastPacket();

    public abstract String getStreamType();

    public abstract void setStreamType(String streamType);

    /**
     * Each send family has a varargs form and a handler-only form. A call with just a handler
     * picks the handler-only overload, because Java tries fixed-arity methods before varargs ones.
     */
    public abstract void sendDirectAMF3(String handler, Object... args);

    public abstract void sendDirect(String handler, Object... args);

    public abstract void sendDirectAMF3(String handler);

    public abstract void sendDirect(String handler);

    public abstract void sendAMF3(String handler, Object... args);

    public abstract void send(String handler, Object... args);

    public abstract void sendAMF3(String handler);

    public abstract void send(String handler);

    public abstract void close();

    public abstract boolean isOpen();
    
    public abstract void setOpen(boolean open);
    
    /**
     * Fast play settings have a getter, a setter and a separate clear method.
     */
    public abstract FastPlaySettings getFastPlaySettings();
    public abstract void setFastPlaySettings(FastPlaySettings fastPlaySettings);
    public abstract void clearFastPlaySettings();
    
    public abstract boolean isReceiveAudio();
    public abstract void setReceiveAudio(boolean receiveAudio);
    
    public abstract boolean isReceiveVideo();
    public abstract void setReceiveVideo(boolean receiveVideo);
    public abstract int getReceiveVideoFPS();
    public abstract void setReceiveVideoFPS(int receiveVideoFPS);
    		
    public abstract IOPerformanceCounter getMediaIOPerformance();
    
	/**
	 * The outgoing and loss counters take a byte count and a message count, while the incoming
	 * counter takes bytes alone. All three return a long.
	 */
	public abstract long incrementMediaOutBytes(long bytes, long messages);

	public abstract long incrementMediaLossBytes(long bytes, long messages);

	public abstract long incrementMediaInBytes(long bytes);
	
	public abstract void publish();

	public abstract void trim();
	
	/**
	 * Callbacks are registered and unregistered by the request function's name as a String, while
	 * handleCallback receives a RequestFunction object.
	 */
	public void handleCallback(RequestFunction function);

	public void unregisterCallback(String requestFunction);
	public void registerCallback(String requestFunction, IMediaStreamCallback callback);

	public void unregisterOnStatus(IMediaStreamCallback callback);
	public void registerOnStatus(IMediaStreamCallback callback);

	public void unregisterOnPlayStatus(IMediaStreamCallback callback);
	public void registerOnPlayStatus(IMediaStreamCallback callback);

	/**
	 * addClientListener and removeClientListener are overloaded for three listener interfaces. If
	 * an argument's type implements two of them and neither extends the other, Java rejects the
	 * call as ambiguous until the argument is cast.
	 */
	public void addClientListener(IMediaStreamActionNotify listener);
	public void addClientListener(IMediaStreamActionNotify2 listener);
	public void addClientListener(IMediaStreamActionNotify3 listener);
	public void removeClientListener(IMediaStreamActionNotify listener);
	public void removeClientListener(IMediaStreamActionNotify2 listener);
	public void removeClientListener(IMediaStreamActionNotify3 listener);
	
	/**
	 * There is one notification per stream action; pause has both a raw form and a normal form,
	 * taking the same arguments.
	 */
	public void notifyActionPlay(String streamName, double start, double len, int reset);
	public void notifyActionPauseRaw(boolean isPause, long streamTime);
	public void notifyActionPause(boolean isPause, long streamTime);
	public void notifyActionSeek(double remoteStreamTime);
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend);
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend);
	public void notifyActionOnMetaData(AMFPacket dataPacket);
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfo);
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfo);
	public void notifyActionStop();
	
	public boolean isClustered();
	public void setClustered(boolean isClustered);
	
	public String getCacheName();
	public void startPublishing();
	public void stopPublishing();
	
	/**
	 * File lookups for write and for read each offer a no-argument form and one taking a stream
	 * name, reference file and extension.
	 */
	public File getStreamFileForWrite();
	public File getStreamFileForWrite(String streamName, String referenceFile, String fileExtension);
	public File getStreamFileForRead();
	public File getStreamFileForRead(String streamName, String referenceFile, String fileExtension);
	
	public int sendControlBytes(int msgDataType, OutputStream out);
	
	public byte[] getBurstStartStop(boolean pauseMode);
	
	public AMFObj getRespAMFAudioObj();
	public AMFObj getRespAMFVideoObj();
	public AMFObj getRespAMFDataObj();
	
	public String getQueryStr();
	public void setQueryStr(String queryStr);
	
	public void updateLoggingDuration();
	public void updateLoggingValues();
	public void clearLoggingValues();
	
	public double length();
	public long size();
    
	public String getExt();
	public void setExt(String ext);
	
	public void clear();
	
	public boolean isSendPlayStopLogEvent();
	public void setSendPlayStopLogEvent(boolean enable);
	
	public boolean isSendRecordStopLogEvent();
	public void setSendRecordStopLogEvent(boolean enable);
	
	public boolean isSendPublishStopLogEvent();
	public void setSendPublishStopLogEvent(boolean enable);
	
	/**
	 * The array's length and what each entry means are not fixed by this signature.
	 */
	public boolean[] getAccess(IClient client, String type);
	
	public IMediaStreamMetaDataProvider getMetaDataProvider();
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider);
	
	public int getHeaderSize();
	public void setHeaderSize(int headerSize);
	
	/**
	 * Codec configuration packets for audio and video are stored and fetched against a timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket);
	
	public RTPStream getRTPStream();
	public void setRTPStream(RTPStream rtpStream);
	
	public void flush();
	
	/**
	 * These declarations have no modifiers but are still public and abstract, like every interface
	 * method.
	 */
	void startAudioPacket();
	void startVideoPacket();
	void startDataPacket();
	
	String getLiveStreamPacketizerList();
	void setLiveStreamPacketizerList(String transcoder);
	
	String getLiveStreamTranscoderList();
	void setLiveStreamTranscoderList(String transcoder);
	
	/**
	 * This lookup returns a packetizer object by key, while the no-argument
	 * getLiveStreamPacketizer below returns a String. The two share a name only.
	 */
	ILiveStreamPacketizer getLiveStreamPacketizer(String key);
	
	String getDvrRecorderList();
	void setDvrRecorderList(String transcoder);

	/**
	 * This lookup returns a DVR recorder object by key, while the no-argument getDvrRecorder below
	 * returns a String.
	 */
	ILiveStreamDvrRecorder getDvrRecorder(String key);
	
	String getUniqueStreamIdStr();
	
	IHTTPStreamerSession getHTTPStreamerSession();
	void setHTTPStreamerSession(IHTTPStreamerSession httpSession);
	
	ElapsedTimer getElapsedTime();
	
	String getLiveStreamPacketizer();
	void setLiveStreamPacketizer(String liveStreamPacketizer);
	
	String getLiveStreamRepeater();
	void setLiveStreamRepeater(String liveStreamRepeater);
	
	void initLiveStreamRepeating(String liveStreamRepeater, String liveStreamRepeaterList);
	
	int getPublishVideoCodecId();
	void setPublishVideoCodecId(int publishVideoCodecId);
	
	int getPublishAudioCodecId();
	void setPublishAudioCodecId(int publishAudioCodecId);
	
	/**
	 * The two flags select whether video and audio are each considered in the readiness check.
	 */
	boolean isPublishStreamReady(boolean useRequestVideo, boolean useRequestAudio);
	
	String getContextStr();
	
	boolean isMediaCasterPlay();
	void setMediaCasterPlay(boolean isMediaCasterPlay);
	
	boolean isMergeOnMetadata();
	void setMergeOnMetadata(boolean mergeOnMetadata);
	
	String getDvrRecorder();
	String getDvrRepeater();
	
	void setDvrRecorder(String dvrRecorder);
	
	/**
	 * DVR recorders are also held by name through removeDvrRecorder and putDvrRecorder.
	 * removeDvrRecorder returns the recorder it removed.
	 */
	ILiveStreamDvrRecorder removeDvrRecorder(String dvrRecorderName);
	void putDvrRecorder(String dvrRecorderName, ILiveStreamDvrRecorder dvrRecorder);

	/**
	 * Transcoders are held by name: the map accessor exposes all of them, and get, remove and put
	 * act on one at a time.
	 */
	Map<String,ILiveStreamTranscoder> getLiveStreamTranscoders();
	ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName);
	ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName);
	void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder transcoder);
	
	boolean isTranscodeResult();
	void setTranscodeResult(boolean transcodeResult);
	
	/**
	 * H.264 SEI listeners have add and remove methods, an emptiness check and a notify method. The
	 * notify method passes each packet together with its parsed SEI messages.
	 */
	void addVideoH264SEIListener(IMediaStreamH264SEINotify listener);
	void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener);
	boolean isVideoH264SEIListenerEmpty();
	void notifyVideoH264Packet(AMFPacket dataPacket, H264SEIMessages seiMessages);
	
	/**
	 * These listener methods are separate from registerCallback, which is keyed by a request
	 * function name. Here the listener object itself is added or removed.
	 */
	void addCalbackListener(IMediaStreamCallback listener);
	void removeCalbackListener(IMediaStreamCallback listener); 

}
