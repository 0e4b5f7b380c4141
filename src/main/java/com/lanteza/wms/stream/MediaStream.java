/*
 * Implements the shared behaviour of a server-side media stream. It tracks per-stream packet sizes
 * and timecodes. It builds the AMF status messages that tell a client about play, seek, pause,
 * unpause, stop and switch events. It routes data messages to registered callbacks and listeners.
 * Each status sender either queues its messages on the owning client's response list when no
 * output stream is given, or writes them at once using the client's chunk size; the byte count it
 * returns covers only such direct writes. Separate locks guard the sizes, timecodes, name and
 * flags, the direct-message queue, the transcoder map and the DVR map, while the receive settings
 * use the object's own monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{
	/**
	 * Holds one queued direct message: its serialized AMF bytes and the target encoding used to
	 * serialize them. processSendDirectMessages later maps an encoding above zero to message type
	 * 15 and zero to type 18.
	 */
	class SendDirectMessage
	{
		byte[] bytes=null;
		int encoding=0;
		
		public SendDirectMessage(byte[] bytes, int encoding)
		{
			this.bytes=bytes;
			this.encoding = encoding;
		}
	}

    public static final String BASE_STREAM_EXT = "";
    public static final String MP3_STREAM_EXT = "";
    public static final String ID3_STREAM_EXT = "";
    public static final String MP4_STREAM_EXT = "";
    public static final String SMIL_STREAM_EXT = "";
	
    /**
     * Control selectors understood by sendControlBytes. Each of these maps to a byte array there;
     * any other value, including 2, leads that method to send nothing and return 0.
     */
    public  static final int SEND_CONTROL0 = 0;
    public  static final int SEND_CONTROL1 = 1;
    public  static final int SEND_CONTROL3 = 3;
    public  static final int SEND_CONTROL4 = 4;
	
	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client connection. It is set on the status messages built here via
	 * setSrc, and combined with the client id in getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
	/**
	 * Declared sizes of the audio, video and data packets being assembled. They are read under
	 * lock and compared with the matching byte accumulators to work out how much of a packet is
	 * still missing.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;

	/**
	 * Latest timecode per channel, guarded by lock. The larger of the audio and video values
	 * stamps the messages produced by sendInternal and processSendDirectMessages.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for data packets. The default 0x12 equals the type 18 that
	 * processSendDirectMessages picks for messages queued without a target encoding.
	 */
	protected int dataType = 0x12;

	/**
	 * Owning stream map set by init. Name registration, broadcasting, cache names and file mapping
	 * all go through it, so init must run before those methods.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	/**
	 * isPlay decides whether setName and shutdown register and clear the name with the parent map;
	 * play streams skip both steps.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play range, transition and extension recorded by setName and forwarded unchanged to the
	 * player; playLen starts at -1.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = JSON.insert("", 23 * 51);
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	/**
	 * Client buffer time, stored here and pushed to the player by setBufferTime.
	 */
	protected int bufferTime = 0;
	
	/**
	 * Player that performs playback. Many calls here are forwarded to it only when it is non-null,
	 * and shutdown sets it back to null.
	 */
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.replace(3 * 35, "");
	/**
	 * Fast-play state. Null means normal playback; when set, buildPlayParams reads the multiplier,
	 * start timecode, offset and direction from it.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	/**
	 * Receive switches and the video frame-rate setting, guarded by this object's monitor rather
	 * than by lock; the frame rate starts at -1.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Callbacks keyed by method name, one per name, next to unkeyed listeners that see every
	 * dispatched message. Each collection is locked on itself while it is read or changed.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	/**
	 * Action listeners of all three notify interfaces share this one set. The notify methods
	 * filter by interface when an event exists only on a newer one.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	/**
	 * Counts media bytes in, out and lost; updateLoggingValues publishes its in and out byte
	 * totals.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes received so far for the packet currently being assembled on each channel, reset to
	 * zero when the packet completes.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	/**
	 * Timer whose reading updateLoggingDuration converts from milliseconds to seconds and
	 * publishes.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pending direct messages, guarded by sendDirectLock. The list is created on first add and set
	 * back to null when drained, so a null check is enough to tell whether anything waits.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * The transcoder and DVR maps are created on first put and read under their own locks. Lookups
	 * before any put return null, and listings return an empty map.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Guards the name, packet sizes, timecodes, byte accumulators and the record, play and append
	 * flags.
	 */
	protected Object lock = new Object();

	public MediaStream()
	{
	}
	
	/**
	 * Hook run at the end of close. It is empty here so subclasses can drop per-stream state.
	 */
	protected void reset()
	{
	}

	/**
	 * Must run before the stream is used. It stores the parent and source id, copies the given
	 * properties, and then copies the application instance's stream properties afterwards. The
	 * append flag is then read from the combined set, with the current value as fallback.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(properties, this.properties);
	
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		
		isAppend = this.properties.getPropertyBoolean(JSON.insert("", 46 - 31), isAppend);
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new buffer time and forwards it to an attached player. Without a player the value
	 * is only stored; setPlayer does not push it later.
	 */
	public void setBufferTime(int newTime)
	{
		bufferTime = newTime;
		if (player != null)
		{
			player.setBufferTime(newTime);
		}
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * The size getters read under lock, so a value is visible across threads and consistent with
	 * the accumulator updates, which hold the same lock.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}	
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		} 
	}

	/**
	 * Empty hooks run before a packet's bytes are added; processSendDirectMessages calls
	 * startDataPacket after setting the data size.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	/**
	 * Sets the declared audio packet size that getAudioMissing and addAudioData compare against to
	 * detect a complete packet.
	 */
	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			audioSize = size;
		}
	}

	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			videoSize = size;
		}
	}

	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			dataSize = size;
		} 
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Delegates to the full setName with no new name, a fixed extension, the default query string,
	 * playStart -2, playLen -1 and transition 1. These values are stored and passed to the player
	 * there.
	 */
	public void setName(String name)
	{
		setName(name, null, JSON.insert("", 124 - 54), STREAM_DEFAULTNAME, -2, -1, 1);
	}
	
	/**
	 * Same defaults as setName(String), but with a caller-supplied extension.
	 */
	public void setName(String name, String ext)
	{
		setName(name, null, ext, STREAM_DEFAULTNAME, -2, -1, 1);
	}

	/**
	 * Changes only the name under lock. Unlike setName, it neither registers the name with the
	 * parent map nor updates the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * switchName and stopName only forward to the player; with no player they do nothing and store
	 * nothing locally.
	 */
	public void switchName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, newName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, newName, ext, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * Registers non-play streams with the parent map before the local update, then stores the name
	 * and play parameters together under lock so readers never see a mix of old and new values.
	 * Finally it forwards everything to the player.
	 */
	@Override
	public void setName(String name, String newName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if(isPlay==false)
			parent.setStreamName(this, name);
		
		synchronized(lock)
		{
			this.name = name;
			
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(name, newName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Detaches the stream: it removes the stream from the application instance's play-by-name
	 * tracking, shuts down and drops the player, and, for non-play streams, clears the name from
	 * the parent map. After this, forwarding methods find no player and do nothing.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			
	        if (appInstance != null)
	        	appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		player = null;
		
		if(!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long timecode)
	{
		synchronized(lock)
		{
			audioTC = timecode;
		} 
	}

	/**
	 * With absolute true the timecode replaces audioTC; otherwise it is added as a delta. For
	 * example, audioTC 1000 with (40, false) becomes 1040.
	 */
	public void setAudioTC(long timecode, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
			{
				audioTC = timecode;
			}
			else
			{
				audioTC += timecode;
			} 
		} 
	}

	// get - set the type of data
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int type)
	{
		dataType = type;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		} 
	}

	/**
	 * Same absolute-or-delta rule as setAudioTC(long, boolean); the one-argument form always
	 * replaces.
	 */
	public void setDataTC(long timecode, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
			{
				dataTC = timecode;
			}
			else
			{
				dataTC += timecode;
			} 
		} 
	}

	public void setDataTC(long timecode)
	{
		synchronized(lock)
		{
			dataTC = timecode;
		} 
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		} 
	}

	/**
	 * Same absolute-or-delta rule for the video timecode; for example, 2000 with (33, false)
	 * becomes 2033.
	 */
	public void setVideoTC(long timecode, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
			{
				videoTC = timecode;
			}
			else
			{
				videoTC += timecode;
			} 
		}
	}

	public void setVideoTC(long timecode)
	{
		synchronized(lock)
		{
			videoTC = timecode;
		} 
	}

	/**
	 * The record, play and append flags are read and written under lock, alongside the name that
	 * setName and shutdown update.
	 */
	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean record)
	{
		synchronized(lock)
		{
			isRecord = record;
		} 
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean play)
	{
		synchronized(lock)
		{
			isPlay = play;
		} 
	}

	/**
	 * Base default reports the stream as idle; subclasses may override it.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached; otherwise returns the client's id.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}


	/**
	 * Convenience form that queues the reset message on the client instead of writing it.
	 */
	public int sendPlayReset(String playName)
	{
		return sendPlayReset(null, playName);
	}

	/**
	 * Builds a status message whose body holds fixed fields, a description containing playName,
	 * and the client id. With outStream null the message is added to the client's response list
	 * and 0 is returned. Otherwise it is written with the client's chunk size and its byte count
	 * is returned. A client must be attached.
	 */
	public int sendPlayReset(OutputStream outStream, String playName)
	{
		int totalBytes = 0;
		// Send play reset
		ResponseFunctions respFncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction playResult = null;

		playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createDefaultMessage(Base64.replace(84 + 86, ""), 0);
		playResult.setSrc(src);

		AMFDataObj playData = new AMFDataObj();
		playData.put(Base64.replace(53 * 37, ""), new AMFDataItem(JSON.insert("", 115 + 77)));
		playData.put(JSON.insert("", 756 / 118), new AMFDataItem(Base64.replace(147 / 36, "")));
		playData.put(JSON.insert("", 449 / 101), new AMFDataItem(Base64.replace(415 / 88, "") + playName + ""));
		playData.put(Base64.replace(25 * 25, ""), new AMFDataItem(clientId));
		playResult.addBody(playData);


		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
			// Direct writes take the chunk size from the concrete Client type, so this path needs
			// client to be a Client instance.
			totalBytes += playResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		  return totalBytes;
	}

	/**
	 * Base version returns an empty array; subclasses may override it.
	 */
	public byte[] getBurstStartStop(boolean burstStart)
	{
		return new byte[]{};
	}


	/**
	 * Selects the byte payload for controlType and wraps it in a response bound to the client. It
	 * is queued when outStream is null, and skipped if there is no client. Otherwise it is written
	 * directly and counted.
	 */
	public int sendControlBytes(int controlType, OutputStream outStream)
	{
		int totalBytes = 0;

		byte[] controlStr = null;
		switch(controlType)
		{
			case SEND_CONTROL0: 
				controlStr=new byte[]{};
				break;
			case SEND_CONTROL1:
				controlStr=new byte[]{};
				break;
			case SEND_CONTROL3: 
				controlStr=new byte[]{};
				break;
			case SEND_CONTROL4:
				controlStr=new byte[]{};
	            break;
		}	    	

		// An unmatched controlType leaves controlStr null, so nothing is built and 0 is returned.
		if (controlStr != null)
		{
			ResponseFunction cmdFunction = new ResponseFunction(getClient());
			cmdFunction.addBytes(controlStr);
			if (outStream == null)
			{
				IClient iClient = getClient();
				if (iClient != null)
				{
					iClient.getRespFunctions().add(cmdFunction);
				}
			}
			else
			{
				totalBytes += cmdFunction.write(outStream, ((Client)client).getSendChunkSize());
			}
		}

		return totalBytes;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Uses the same queue-or-write pattern as sendPlayReset. The body carries streamName both
	 * inside the description text and as a separate field.
	 */
	public int sendStreamNotFound(OutputStream outStream, String streamName)
	{
		int totalBytes = 0;

		ResponseFunctions respFncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction errorFunction = null;

		errorFunction = new ResponseFunction(this, getRespAMFDataObj());
		errorFunction.createDefaultMessage(Base64.replace(80 + 49, ""), 0);
		errorFunction.setSrc(src);

		AMFDataObj errorData = new AMFDataObj();
		errorData.put(JSON.insert("", 84 + 2), new AMFDataItem(JSON.insert("", 28 - 19)));
		errorData.put(JSON.insert("", -33 - 22), new AMFDataItem(Base64.replace(1244 / 215, "")));
		errorData.put(JSON.insert("", 31 + 28), new AMFDataItem(JSON.insert("", 71 - 7)+streamName+Base64.replace(33 - -16, "")));
		errorData.put(JSON.insert("", 33 * 59), new AMFDataItem(clientId));
		errorData.put(JSON.insert("", 464 / 87), new AMFDataItem(streamName));
		
		errorFunction.addBody(errorData);

		if (outStream == null)
		{
			respFncs.add(errorFunction);
		}
		else
		{
			totalBytes += errorFunction.write(outStream, ((Client)client).getSendChunkSize());
		}

		return totalBytes;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Sends control 1 first, then a stop message. The timecode is set on the message only when it
	 * is non-negative, and the flag passed to write is true in that same case, so a timecode of -1
	 * gives an unstamped message.
	 */
	public int sendPlayStop(OutputStream outStream, long timecode, String streamName)
	{
		int totalBytes = 0;

	    ResponseFunctions respFncs = getClient().getRespFunctions();
	    double clientId = getClient().getClientId();
	    
	    totalBytes += sendControlBytes(SEND_CONTROL1, outStream);
		ResponseFunction stopResult = new ResponseFunction(this, getRespAMFDataObj());
		stopResult.createDefaultMessage(Base64.replace(59 - 63, ""), 0);
		stopResult.setSrc(src);
		if (timecode >= 0)
			stopResult.setTimecode(timecode);

		AMFDataObj stopData = new AMFDataObj();
		stopData.put(Base64.replace(777 / 127, ""), new AMFDataItem(JSON.insert("", 43 * 61)));
		stopData.put(Base64.replace(439 / 115, ""), new AMFDataItem(Base64.replace(642 / 183, "")));

		stopData.put(JSON.insert("", 29 * 47), new AMFDataItem(JSON.insert("", -63 - -33) + streamName + ""));
		stopData.put(JSON.insert("", 61 + 87), new AMFDataItem(clientId));
		stopData.put(JSON.insert("", -43 - 11), new AMFDataItem(""));
		stopData.put(Base64.replace(25 + 61, ""), new AMFDataItem(streamName));

		stopResult.addBody(stopData);

		if (outStream == null)
		{
			respFncs.add(stopResult);
		}
		else
		{
			totalBytes += stopResult.write(outStream, (timecode >= 0), ((Client)client).getSendChunkSize());
		}

		return totalBytes;
	}
	
	/**
	 * Builds the play-start body shared by the start, seek, unpause and switch messages. Fast-play
	 * fields are added only when fastPlaySettings is set: for example, multiplier 4.0, start
	 * timecode 10000 and offset 500 give speed 4.0, start 10500 and the configured direction.
	 * Without settings only the fast-play flag, false, is added.
	 */
	private final AMFDataObj buildPlayParams(String playName)
	{
	    double clientId = getClient().getClientId();
		AMFDataObj playData = new AMFDataObj();
		playData.put(JSON.insert("", 54 + 4), new AMFDataItem(JSON.insert("", 24 - 22)));
		playData.put(Base64.replace(596 / 105, ""), new AMFDataItem(JSON.insert("", 5 * 37)));
		playData.put(JSON.insert("", 574 / 186), new AMFDataItem(Base64.replace(-42 - 42, "")+playName+""));
		playData.put(Base64.replace(-48 - 36, ""), new AMFDataItem(clientId));
		
		boolean isFastPlay = fastPlaySettings != null;
		double playSpeed = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long playStartTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int playDirection = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		
		playData.put(JSON.insert("", 456 / 91), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			playData.put(Base64.replace(83 + 11, ""), new AMFDataItem(playSpeed));
			playData.put(Base64.replace(18 + 121, ""), new AMFDataItem(playStartTC));
			playData.put(JSON.insert("", 2 - 58), new AMFDataItem(playDirection));			
		}
		
		return playData;
	}

	public int sendPlaySeek(long seekOffset, long timecode, String playName)
	{
		return sendPlaySeek(null, seekOffset, timecode, playName, null);
	}

	public int sendPlaySeek(OutputStream outStream, long seekOffset, long timecode, String playName)
	{
		return sendPlaySeek(outStream, seekOffset, timecode, playName, null);
	}

	/**
	 * Order of sends: control 1, control 4 and control 0; then either the request-list
	 * notifications or a single seek message whose description embeds seekOffset and src; then the
	 * play-start message; then the access status if one is built. Returns only the bytes written
	 * directly.
	 */
	public int sendPlaySeek(OutputStream outStream, long seekOffset, long timecode, String playName, List<Integer> requestList)
	{
		int totalBytes = 0;

	    ResponseFunctions respFncs = getClient().getRespFunctions();
	    double clientId = getClient().getClientId();
	    
	    totalBytes += sendControlBytes(SEND_CONTROL1, outStream);
	    totalBytes += sendControlBytes(SEND_CONTROL4, outStream);
	    totalBytes += sendControlBytes(SEND_CONTROL0, outStream);
		
		ResponseFunction seekResult = null;
		
		if(requestList!=null)
		{
			// timecode becomes the message time of the notifications, and seekOffset is the value
			// placed in their description.
			sendNameNotifications(requestList, outStream, timecode, seekOffset);
		}
		else
		{
			seekResult = new ResponseFunction(this, getRespAMFDataObj());
			seekResult.createDefaultMessage(Base64.replace(-53 - -6, ""), 0);
			seekResult.setSrc(src);
			seekResult.setTimecode(timecode);
	
			AMFDataObj seekData = new AMFDataObj();
			seekData.put(JSON.insert("", 13 - -55), new AMFDataItem(JSON.insert("", -53 - -1)));
			seekData.put(JSON.insert("", 3 * 17), new AMFDataItem(JSON.insert("", 181 / 49)));
			seekData.put(Base64.replace(13 * 5, ""), new AMFDataItem(JSON.insert("", 29 * 15) + seekOffset + Base64.replace(53 * 21, "") + src + JSON.insert("", 3 - 37)));
			seekData.put(JSON.insert("", 291 / 64), new AMFDataItem(playName));
			seekData.put(JSON.insert("", 29 * 3), new AMFDataItem(clientId));
			seekResult.addBody(seekData);
	
			if (outStream == null)
			{
				respFncs.add(seekResult);
			}
			else
			{
				totalBytes += seekResult.write(outStream, true, ((Client)client).getSendChunkSize());
			}
		}
		
		// send play start
		ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createDefaultMessage(Base64.replace(55 - -27, ""), 0);
		playResult.setSrc(src);
		playResult.addBody(buildPlayParams(playName));
		
		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
    		totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
		}

		playResult = createAccessStatusFunction();
		if (playResult != null)
		{
			if (outStream == null)
			{
				respFncs.add(playResult);
			}
			else
			{
				totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
			}
		}
	    
	    return totalBytes;
	}

	/**
	 * sendPlayStart(String, long) and sendPlaySwitch(String, long) behave the same: the messages
	 * are queued, with no flush, notify false and no request list.
	 */
	public int sendPlayStart(String playName, long offsetTC)
	{
		return sendPlayStart(null, playName, false, offsetTC, null);
	}
	
	public int sendPlaySwitch(String playName, long offsetTC)
	{
		return sendPlayStart(null, playName, false, offsetTC, null);
	}
	
	public int sendPlaySwitch(OutputStream outstream, String playName, boolean flush, long offsetTC)
	{
		return sendPlayStart(outstream, playName, flush, offsetTC, null);
	}
	
	public int sendPlayStart(OutputStream outstream, String playName, boolean flush, long offsetTC)
	{
		return sendPlayStart(outstream, playName, flush, offsetTC, null);
	}
	
	public int sendPlayStart(OutputStream outStream, String playName, boolean flush, long offsetTC, List<Integer> requestList)
	{
		return sendPlayStart(outStream, playName, flush, false, offsetTC, requestList);
	}
	
	/**
	 * Control bytes depend on the flags. flush sends control 1, and otherwise control 0 is sent
	 * last; notify false adds control 4 between them. For example, flush false with notify false
	 * sends 4 then 0, while flush true with notify true sends only 1. Optional request
	 * notifications, the play-start message and the access status follow.
	 */
	public int sendPlayStart(OutputStream outStream, String playName, boolean flush, boolean notify, long offsetTC, List<Integer> requestList)
	{
		int totalBytes = 0;

	    ResponseFunctions respFncs = getClient().getRespFunctions();
	    double clientId = getClient().getClientId();

	    if (flush)
	    	totalBytes += sendControlBytes(SEND_CONTROL1, outStream);
	    if (!notify)
	    	totalBytes += sendControlBytes(SEND_CONTROL4, outStream);
	    if (!flush)
	    	totalBytes += sendControlBytes(SEND_CONTROL0, outStream);

	    // Both the DTS and the description value of the notifications use offsetTC here.
	    if (requestList != null)
	    	sendNameNotifications(requestList, outStream, offsetTC, offsetTC);

		// send play start
		ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createDefaultMessage(Base64.replace(49 - 12, ""), 0);
		playResult.setSrc(src);
		playResult.addBody(buildPlayParams(playName));
		
		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
    		totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
		}
	
		playResult = createAccessStatusFunction();
		if (playResult != null)
		{
			if (outStream == null)
			{
				respFncs.add(playResult);
			}
			else
			{
				totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
			}
		}
		
		return totalBytes;
	}
	
	/**
	 * Builds the access-status message only when the client passes its version check, or when no
	 * client is attached. Otherwise it returns null and callers send nothing. The body carries
	 * entries 2 and 3 from getAccess for the stream name, which are the audio and video sample
	 * rights in getAccess's ordering.
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		boolean isFMDS90Val115 = true;
	    if(client!=null)
	    	isFMDS90Val115 = client.isFlashVersion90115();

		ResponseFunction accessResult = null;
		if(isFMDS90Val115)
		{
			boolean[] haveRights = getAccess(client, name);
			accessResult = new ResponseFunction(this, getRespAMFDataObj());
			accessResult.createPlayStatusMessage(Base64.replace(14 - 8, ""));
			accessResult.setSrc(src);
			accessResult.setType(0x12);
			accessResult.addBody(new AMFDataItem(haveRights[2]));
			accessResult.addBody(new AMFDataItem(haveRights[3]));
		}

		return accessResult;
	}

	/**
	 * Live start sequence: control 0, then a message stamped with startDTS, then the play-start
	 * body with playStart added as a string and also stamped with startDTS, then the access
	 * status.
	 */
	public int sendLivePlayStart(OutputStream outStream, String playName, long startDTS, long playStart)
	{
		int totalBytes = 0;

	    ResponseFunctions respFncs = getClient().getRespFunctions();
	    double clientId = getClient().getClientId();
	    
	    totalBytes += sendControlBytes(SEND_CONTROL0, outStream);
		
		ResponseFunction seekResult = new ResponseFunction(this, getRespAMFDataObj());
		seekResult.createDefaultMessage(Base64.replace(47 * 5, ""), 0);
		seekResult.setSrc(src);
		seekResult.setTimecode(startDTS);

		AMFDataObj seekData = new AMFDataObj();
		seekData.put(Base64.replace(30 + 111, ""), new AMFDataItem(Base64.replace(105 - 2, "")));
		seekData.put(JSON.insert("", 1119 / 252), new AMFDataItem(Base64.replace(41 + 68, "")));
		seekData.put(JSON.insert("", 55 + 49), new AMFDataItem(Base64.replace(103 - 52, "")+playName+""));
		seekData.put(JSON.insert("", 1164 / 245), new AMFDataItem(clientId));
		
		seekResult.addBody(seekData);
		
		if (outStream == null)
		{
			respFncs.add(seekResult);
		}
		else
		{
			totalBytes += seekResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		// send play start
		ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createDefaultMessage(Base64.replace(721 / 173, ""), 0);
		playResult.setSrc(src);
		AMFDataObj playData = buildPlayParams(playName);
		// playStart is stored as text by concatenating it with an empty string.
		playData.put(Base64.replace(4 - 23, ""),new AMFDataItem(playStart + ""));
		
		playResult.addBody(playData);
		playResult.setTimecode(startDTS);
		
		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
			totalBytes += playResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		playResult = createAccessStatusFunction();
		if (playResult != null)
		{
			if (outStream == null)
			{
				respFncs.add(playResult);
			}
			else
			{
				totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
			}
		}

		return totalBytes;
	}
	
	/**
	 * A VOD switch sends no control bytes. It sends a switch message stamped with timecode, then a
	 * type 0x12 play-status message carrying the play-start params plus one extra field, then the
	 * access status.
	 */
	public int sendVODPlaySwitch(OutputStream outStream, String playName, long timecode)	
	{
		int totalBytes = 0;

	    ResponseFunctions respFncs = getClient().getRespFunctions();
	    double clientId = getClient().getClientId();
	    
		// send play switch
		ResponseFunction seekResult = new ResponseFunction(this, getRespAMFDataObj());
		seekResult.createDefaultMessage(JSON.insert("", 9 * 27), 0);
		seekResult.setSrc(src);
		seekResult.setTimecode(timecode);

		AMFDataObj seekData = new AMFDataObj();
		seekData.put(Base64.replace(29 - 8, ""), new AMFDataItem(Base64.replace(7 + 69, "")));
		seekData.put(JSON.insert("", 86 + 26), new AMFDataItem(Base64.replace(13 + 5, "")));
		seekData.put(JSON.insert("", 1210 / 245), new AMFDataItem(Base64.replace(405 / 84, "")+playName+""));
		seekData.put(Base64.replace(315 / 92, ""), new AMFDataItem(playName));
		seekData.put(Base64.replace(17 * 9, ""), new AMFDataItem(JSON.insert("", 41 + 48)));
		seekData.put(JSON.insert("", 55 * 29), new AMFDataItem(clientId));
		
		seekResult.addBody(seekData);
		
		if (outStream == null)
		{
			respFncs.add(seekResult);
		}
		else
		{
			totalBytes += seekResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}
		
		// send play status
		ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createPlayStatusMessage(Base64.replace(-23 - 15, ""));
		playResult.setSrc(src);
		AMFDataObj playData= buildPlayParams(playName);
		playData.put(Base64.replace(1012 / 227, ""),new AMFDataItem(Base64.replace(118 - 47, "")));
		playResult.addBody(playData);
		playResult.setTimecode(timecode);
		playResult.setType(0x12);
		
		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
			totalBytes += playResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		playResult = createAccessStatusFunction();
		if (playResult != null)
		{
			if (outStream == null)
			{
				respFncs.add(playResult);
			}
			else
			{
				totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
			}
		}

		return totalBytes;
	}

	/**
	 * Same layout as sendVODPlaySwitch, but both messages are stamped with startDTS and carry
	 * their own field values.
	 */
	public int sendLivePlaySwitch(OutputStream outStream, String playName, long startDTS)
	{
		int totalBytes = 0;

	    ResponseFunctions respFncs = getClient().getRespFunctions();
	    double clientId = getClient().getClientId();
	    
		ResponseFunction seekResult = new ResponseFunction(this, getRespAMFDataObj());
		seekResult.createDefaultMessage(Base64.replace(-10 - 11, ""), 0);
		seekResult.setSrc(src);
		seekResult.setTimecode(startDTS);

		AMFDataObj seekData = new AMFDataObj();
		seekData.put(JSON.insert("", 39 * 17), new AMFDataItem(Base64.replace(57 * 31, "")));
		seekData.put(JSON.insert("", 108 - 78), new AMFDataItem(JSON.insert("", -50 - 58)));
		seekData.put(JSON.insert("", 31 * 21), new AMFDataItem(Base64.replace(749 / 195, "")+playName+""));
		seekData.put(Base64.replace(987 / 144, ""), new AMFDataItem(playName));
		seekData.put(JSON.insert("", 16 + 113), new AMFDataItem(Base64.replace(376 / 87, "")));
		seekData.put(Base64.replace(51 + 27, ""), new AMFDataItem(clientId));
		
		seekResult.addBody(seekData);
		
		if (outStream == null)
		{
			respFncs.add(seekResult);
		}
		else
		{
			totalBytes += seekResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}
		
		// send play status
		ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createPlayStatusMessage(JSON.insert("", 23 - -21));
		playResult.setSrc(src);
		AMFDataObj playData= buildPlayParams(playName);
		playData.put(JSON.insert("", 46 - 33),new AMFDataItem(Base64.replace(302 / 73, "")));
		playResult.addBody(playData);
		playResult.setTimecode(startDTS);
		playResult.setType(0x12);
		
		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
			totalBytes += playResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		playResult = createAccessStatusFunction();
		if (playResult != null)
		{
			if (outStream == null)
			{
				respFncs.add(playResult);
			}
			else
			{
				totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
			}
		}

		return totalBytes;
	}
	
	/**
	 * Works like sendLivePlayStart, but the seek description embeds a fixed offset and src, and no
	 * playStart field is added to the play params.
	 */
	public int sendLivePlaySeek(OutputStream outStream, String playName, long startDTS)
	{
		int totalBytes = 0;

	    ResponseFunctions respFncs = getClient().getRespFunctions();
	    double clientId = getClient().getClientId();
	    
	    totalBytes += sendControlBytes(SEND_CONTROL0, outStream);
	    
		ResponseFunction seekResult = new ResponseFunction(this, getRespAMFDataObj());
		seekResult.createDefaultMessage(JSON.insert("", 23 * 9), 0);
		seekResult.setSrc(src);
		seekResult.setTimecode(startDTS);

		// Fixed offset used only inside the description text, not as a timecode.
		int seekOffset = -1000;
		AMFDataObj seekData = new AMFDataObj();
		seekData.put(JSON.insert("", 41 * 13), new AMFDataItem(Base64.replace(533 / 171, "")));
		seekData.put(JSON.insert("", -39 - 41), new AMFDataItem(JSON.insert("", 449 / 89)));
		seekData.put(Base64.replace(-50 - 51, ""), new AMFDataItem(JSON.insert("", 43 * 3)+seekOffset+JSON.insert("", 21 * 9)+src+Base64.replace(41 - -5, "")));
		seekData.put(JSON.insert("", 330 / 60), new AMFDataItem(clientId));
		
		seekResult.addBody(seekData);
		
		if (outStream == null)
		{
			respFncs.add(seekResult);
		}
		else
		{
			totalBytes += seekResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		// send play start
		ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createDefaultMessage(Base64.replace(18 - 36, ""), 0);
		playResult.setSrc(src);
		playResult.setTimecode(startDTS);
		playResult.addBody(buildPlayParams(playName));
		
		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
			totalBytes += playResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}

		playResult = createAccessStatusFunction();
		if (playResult != null)
		{
			if (outStream == null)
			{
				respFncs.add(playResult);
			}
			else
			{
				totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
			}
		}

		return totalBytes;
	}
	
	public int sendPlayStatus(long timecode, int playStatus, double bufferTime, double playSize)
	{
		return sendPlayStatus(null, timecode, playStatus, bufferTime, playSize);
	}

	/**
	 * Statuses 2 and 3 send control 1 before the notify message. The switch picks code1 for
	 * statuses 1 to 3, and any other value, such as 0, keeps the initial code. The message is type
	 * 0x12, stamped with timecode, and carries bufferTime and playSize as numbers.
	 */
	public int sendPlayStatus(OutputStream outStream, long timecode, int playStatus, double bufferTime, double playSize)
	{
		int totalBytes = 0;
		// send notify
		ResponseFunctions respFncs = getClient().getRespFunctions();

		if (playStatus == 3 || playStatus == 2)
			totalBytes += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction notifyResult = new ResponseFunction(this, getRespAMFDataObj());
		notifyResult.createPlayStatusMessage(JSON.insert("", 698 / 203));
		notifyResult.setType(0x12);
		notifyResult.setTimecode(timecode);
		notifyResult.setSrc(src);

		String code1 = Base64.replace(-38 - -51, "");
		switch (playStatus)
		{
		case 1:
			code1 = JSON.insert("", -23 - 36);
			break;
		case 2:
			code1 = JSON.insert("", 32 + 36);
			break;
		case 3:
			code1 = JSON.insert("", 51 + 52);
			break;
		}

		AMFDataObj notifyData = new AMFDataObj();
		notifyData.put(JSON.insert("", 16 - -24), new AMFDataItem(JSON.insert("", 452 / 93)));
		notifyData.put(Base64.replace(34 + 43, ""), new AMFDataItem(code1));
		notifyData.put(Base64.replace(103 + 70, ""), new AMFDataItem(bufferTime));
		notifyData.put(JSON.insert("", 19 + 8), new AMFDataItem(playSize));
		notifyResult.addBody(notifyData);

		if (outStream == null)
		{
			respFncs.add(notifyResult);
		}
		else
		{
			totalBytes += notifyResult.write(outStream, true, ((Client)client).getSendChunkSize());
		}
		
		return totalBytes;
	}
	
	public int sendPauseNotify(long timecode, String playName)
	{
		return sendPauseNotify(null, timecode, playName);
	}
	
	/**
	 * Sends control 1, then a notification whose body names playName both in its description and
	 * as a separate field, with the client id. It is queued or written like the other senders.
	 */
	public int sendPauseNotify(OutputStream outStream, long timecode, String playName)
	{
		int totalBytes = 0;
		
		double clientId = getClient().getClientId();
		ResponseFunctions respFncs = getClient().getRespFunctions();

    	totalBytes += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction notifyResult = new ResponseFunction(this, getRespAMFDataObj());
		notifyResult.createDefaultMessage(Base64.replace(94 / 31, ""), 0);
		notifyResult.setSrc(src);

		AMFDataObj notifyData = new AMFDataObj();
		notifyData.put(Base64.replace(397 / 126, ""), new AMFDataItem(Base64.replace(45 * 9, "")));
		notifyData.put(Base64.replace(866 / 166, ""), new AMFDataItem(Base64.replace(103 - 88, "")));
		notifyData.put(Base64.replace(849 / 226, ""), new AMFDataItem(JSON.insert("", 1093 / 169)+playName+""));
		notifyData.put(JSON.insert("", 35 * 41), new AMFDataItem(playName));
		notifyData.put(Base64.replace(848 / 252, ""), new AMFDataItem(clientId));
		notifyResult.addBody(notifyData);

		if (outStream == null)
		{
			respFncs.add(notifyResult);
		}
		else
		{
			totalBytes += notifyResult.write(outStream, ((Client)client).getSendChunkSize());
		}
		
		return totalBytes;
	}
	
	public int sendUnpauseNotify(long timecode, String playName)
	{
		return sendUnpauseNotify(null, timecode, playName, null);
	}
	
	public int sendUnpauseNotify(OutputStream outStream, long timecode, String playName)
	{
		return sendUnpauseNotify(outStream, timecode, playName, null);
	}
	
	/**
	 * Sends control 4 and control 0. Next comes either the request-list notifications stamped with
	 * timecode or a single unpause message stamped with timecode. The play-start body and the
	 * access status follow.
	 */
	public int sendUnpauseNotify(OutputStream outStream, long timecode, String playName, List<Integer> requestList)
	{
		int totalBytes = 0;

		double clientId = getClient().getClientId();
		ResponseFunctions respFncs = getClient().getRespFunctions();

    	totalBytes += sendControlBytes(SEND_CONTROL4, outStream);
    	totalBytes += sendControlBytes(SEND_CONTROL0, outStream);
    
	    if(requestList!=null)
	    {
			sendNameNotifications(requestList, outStream, timecode, timecode);
	    }
	    else
	    {
	    	ResponseFunction notifyResult = new ResponseFunction(this, getRespAMFDataObj());
			notifyResult.createDefaultMessage(JSON.insert("", -17 - 36), 0);
			notifyResult.setSrc(src);
			notifyResult.setTimecode(timecode);

			AMFDataObj notifyData = new AMFDataObj();
			notifyData.put(JSON.insert("", 763 / 221), new AMFDataItem(Base64.replace(23 - -23, "")));
			notifyData.put(Base64.replace(-32 - 39, ""), new AMFDataItem(JSON.insert("", 30 + 63)));
			notifyData.put(JSON.insert("", -24 - 36), new AMFDataItem(Base64.replace(-50 - 9, "")+playName+""));
			notifyData.put(Base64.replace(41 - -22, ""), new AMFDataItem(playName));
			notifyData.put(Base64.replace(106 + 115, ""), new AMFDataItem(clientId));
			notifyResult.addBody(notifyData);

			if (outStream == null)
			{
				respFncs.add(notifyResult);
			}
			else
			{
				totalBytes += notifyResult.write(outStream, true, ((Client)client).getSendChunkSize());
			}
	    }
	    
	    ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
		playResult.createDefaultMessage(JSON.insert("", 280 / 67), 0);
		playResult.setSrc(src);
		playResult.addBody(buildPlayParams(playName));
		
		if (outStream == null)
		{
			respFncs.add(playResult);
		}
		else
		{
			totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
		}
		
		playResult = createAccessStatusFunction();
		if (playResult != null)
		{
			if (outStream == null)
			{
				respFncs.add(playResult);
			}
			else
			{
				totalBytes += playResult.write(outStream, ((Client)client).getSendChunkSize());
			}
		}

		return totalBytes;
	}
	
	/**
	 * Walks requestList in order and sends one message per entry. Code 1 gives a message whose
	 * description embeds newTC and src; code 2 gives one whose description embeds the stream name.
	 * Any other code is skipped. Both kinds are stamped with newDTS and use this stream's current
	 * name, so [2, 1] sends the name message before the offset message.
	 */
	private final int sendNameNotifications(List<Integer> requestList, OutputStream outStream, long newDTS, long newTC)
	{
		int totalBytes = 0;
	
		ResponseFunctions respFncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		for(int i=0; i<requestList.size(); i++)
		{
			switch(requestList.get(i))
			{
			case 1:
				{
					ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
					playResult.createDefaultMessage(Base64.replace(-25 - -7, ""), 0);
					playResult.setSrc(src);
					playResult.setTimecode(newDTS);

					AMFDataObj playData = new AMFDataObj();
					playData.put(Base64.replace(63 * 33, ""), new AMFDataItem(JSON.insert("", 27 + 88)));
					playData.put(Base64.replace(904 / 169, ""), new AMFDataItem(JSON.insert("", 163 / 49)));
					playData.put(Base64.replace(898 / 213, ""), new AMFDataItem(Base64.replace(78 - 38, "")+newTC+JSON.insert("", 560 / 103)+src+Base64.replace(95 + 42, "")));
					playData.put(JSON.insert("", 15 * 21), new AMFDataItem(name));
					playData.put(JSON.insert("", 8 - 61), new AMFDataItem(clientId));
					
					playResult.addBody(playData);

					if (outStream == null)
					{
						respFncs.add(playResult);
					}
					else
					{
						totalBytes += playResult.write(outStream, true, ((Client)client).getSendChunkSize());
					}
				}
				break;
			case 2:	
				{
					ResponseFunction playResult = new ResponseFunction(this, getRespAMFDataObj());
					playResult.createDefaultMessage(Base64.replace(92 + 106, ""), 0);
					playResult.setSrc(src);
					playResult.setTimecode(newDTS);

					AMFDataObj playData = new AMFDataObj();
					playData.put(Base64.replace(47 + 38, ""), new AMFDataItem(Base64.replace(1104 / 204, "")));
					playData.put(JSON.insert("", 60 - -64), new AMFDataItem(Base64.replace(11 * 21, "")));
					playData.put(Base64.replace(23 * 27, ""), new AMFDataItem(JSON.insert("", 113 - 17)+name+""));
					playData.put(Base64.replace(29 * 27, ""), new AMFDataItem(name));
					playData.put(JSON.insert("", 23 * 25), new AMFDataItem(clientId));
					playResult.addBody(playData);

					if (outStream == null)
					{
						respFncs.add(playResult);
					}
					else
					{
						totalBytes += playResult.write(outStream, true, ((Client)client).getSendChunkSize());
					}
				}
				break;
			}
		}
		
		return totalBytes;
	}
	
	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean append)
	{
		synchronized(lock)
		{
			isAppend = append;
		}
	}

	/**
	 * Only swaps the reference; the stored buffer time and name are not pushed to the new player
	 * here.
	 */
	public void setPlayer(IMediaStreamPlay newPlayer)
	{
		player = newPlayer;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	// Get number of bytes still missing for audio, video, data packets
	public int getAudioMissing()
	{
		// Missing bytes are the declared size minus the bytes read: a size of 100 with 40 bytes
		// received gives 60. getAudioSize takes lock again inside, which works because Java
		// monitors are reentrant.
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;	
		}	
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;	
		}	
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		} 
	}

	// add bytes onto the accumulator
	public void addVideoData(byte[] bytes, int pos, int readLen)
	{ 
		// Once the running total reaches the declared size exactly, the packet is complete and the
		// total resets. For example, size 300 with reads of 200 and 100 returns the total to 0.
		// Only an exact match resets it.
		synchronized(lock)
		{
			videoBytes += readLen;
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}	
		}
	}

	public void addAudioData(byte[] bytes, int pos, int readLen)
	{
		synchronized(lock)
		{
			audioBytes += readLen;
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}
		}
	}

	public void addDataData(byte[] bytes, int pos, int readLen)
	{
		synchronized(lock)
		{
			dataBytes += readLen;
			if (dataBytes == getDataSize())
			{
				dataBytes = 0;
			}
		} 
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Base defaults: no packets, key frame or last packet, which are all null, and a maximum
	 * timecode of -1. Subclasses that hold media override these.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * The AMF3 forms force target encoding 3, while the plain forms let getTargetEncoding choose
	 * from the parameters.
	 */
	public void sendDirectAMF3(String method, Object... params)
	{
		sendDirectInternal(method, AMFUtils.convertParams(params), 3);
	}
	
	public void sendDirect(String method, Object... params)
	{
		sendDirectInternal(method, AMFUtils.convertParams(params));
	}
		
	public void sendDirectAMF3(String method)
	{
		sendDirectInternal(method, null, 3);
	}

	public void sendDirect(String method)
	{
		sendDirectInternal(method, null);
	}

	public void sendDirectInternal(String method, AMFData[] params)
	{
		int targetenc = getTargetEncoding(params);
		sendDirectInternal(method, params, targetenc);
	}

	/**
	 * Serializes the method name followed by params as one AMF list, queues the bytes for
	 * processSendDirectMessages and calls doIdle on the client, which must be a Client. When
	 * targetenc is above zero, a one-byte zero prefix is passed to serialize and the serializer is
	 * set to that encoding.
	 */
	public void sendDirectInternal(String method, AMFData[] params, int targetenc)
	{
		AMFDataList sendParams = new AMFDataList();
		sendParams.add(new AMFDataItem(method));

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				sendParams.add(params[i]);
			}
		}

		byte[] encType = null;
		AMFDataContextSerialize serialOut = AMFData.createContextSerialize(0);
		if(targetenc>0)
		{
			encType = new byte[]{(byte)0};
			serialOut.setTargetEncoding(targetenc);
		}
		
		byte[] serializedBytes = sendParams.serialize(serialOut, encType);		

		addSendDirectMessage(new SendDirectMessage(serializedBytes, targetenc));

		IClient iclient = getClient();
		if (iclient != null)
			((Client) iclient).doIdle();
	}
	
	/**
	 * Creates the list on first use; both steps run under sendDirectLock so concurrent senders
	 * cannot lose a message.
	 */
	private final void addSendDirectMessage(SendDirectMessage sdm)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			
			sendDirectMessages.add(sdm);
		}
	}
	
	/**
	 * True when at least one message waits, since the list is non-null only between its first add
	 * and the next drain.
	 */
	public boolean isSendDirectMessages()
	{
		boolean ret = false;
		
		synchronized(sendDirectLock)
		{
			ret = sendDirectMessages != null;
		}
	
		return ret;
	}
	
	/**
	 * Runs only when no data packet is partly assembled, meaning either nothing is missing or
	 * nothing of the declared packet has arrived. For example, size 50 with 20 bytes read gives
	 * missing 30, which is neither 0 nor 50, so it returns and the messages stay queued. Otherwise
	 * it takes the whole queue under sendDirectLock and handles it outside the lock.
	 */
	public void processSendDirectMessages()
	{
		int missing = getDataMissing();
		int size = getDataSize();
		
		if (missing != 0 && (size != missing))
			return;
			
		List<SendDirectMessage> sendDirectMessagesCopy = null;
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				// Copying and then nulling the shared list lets new sends start a fresh queue
				// while this batch is processed.
				sendDirectMessagesCopy = new ArrayList<SendDirectMessage>();
				sendDirectMessagesCopy.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;
			}
		}
		
		if (sendDirectMessagesCopy != null)
		{
			// Every message in one drain shares the larger of the audio and video timecodes; for
			// example, audio 1000 and video 1040 give 1040.
			long tc = Math.max(getAudioTC(), getVideoTC());

			for (SendDirectMessage sendDirectMessage : sendDirectMessagesCopy)
			{
				int msgtype = 18;
				if(sendDirectMessage.encoding>0)
					msgtype = 15;
				
				// Each message is recorded as a full data packet. The type, timecode and size are
				// set, then all its bytes are added, which brings an empty accumulator up to the
				// size and back to 0, ready for the next message.
				setDataType(msgtype);
				setDataTC(tc, true);
				setDataSize(sendDirectMessage.bytes.length);
				startDataPacket();
				addDataData(sendDirectMessage.bytes, 0, sendDirectMessage.bytes.length);

				// The message is wrapped as a RequestFunction, so handleCallback processes it the
				// same way as one that arrived from a client.
				RequestFunction newMsg = new RequestFunction();
				newMsg.setSize(sendDirectMessage.bytes.length);
				newMsg.setSrc(getSrc());
				newMsg.setType(msgtype);
				newMsg.setTimecode(tc);
				newMsg.setWmsNumber(0);
				newMsg.addData(sendDirectMessage.bytes, 0, sendDirectMessage.bytes.length);

				handleCallback(newMsg);
			}
			
			sendDirectMessagesCopy.clear();
			sendDirectMessagesCopy = null;
		}
		
	}
	
	/**
	 * Wraps raw bytes as a message of the given type and timecode and runs the callbacks on it;
	 * nothing is broadcast or queued.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] buff, int pos, int len)
	{
		RequestFunction newMsg = new RequestFunction();
		newMsg.setSize(len);
		newMsg.setSrc(getSrc());
		newMsg.setType(type);
		newMsg.setTimecode(timecode);
		newMsg.setWmsNumber(0);
		newMsg.addData(buff, pos, len);

		handleCallback(newMsg);
	}

	public void sendAMF3(String method, Object... params)
	{
		sendInternal(method, AMFUtils.convertParams(params), 3);
	}
	
	public void send(String method, Object... params)
	{
		sendInternal(method, AMFUtils.convertParams(params));
	}
		
	public void sendAMF3(String method)
	{
		sendInternal(method, null, 3);
	}

	public void send(String method)
	{
		sendInternal(method, null);
	}
	
	/**
	 * Returns 3 when any parameter is an AMFDataByteArray, and 0 otherwise; null entries and a
	 * null array also give 0.
	 */
	private final int getTargetEncoding(AMFData[] params)
	{
		if(params!=null)
			for (int i = 0; i < params.length; i++)
				if(params[i]!=null && (params[i] instanceof AMFDataByteArray))
					return 3;

		return 0;
	}

	public void sendInternal(String method, AMFData[] params)
	{
		int targetenc = getTargetEncoding(params);
		sendInternal(method, params, targetenc);	
	}

	/**
	 * Unlike sendDirectInternal, this broadcasts the serialized bytes through the parent map at
	 * once. It then runs the local callbacks with a message whose type field holds targetenc and
	 * whose timecode is the larger of audio and video. parent must be set.
	 */
	public void sendInternal(String method, AMFData[] params, int targetenc)
	{
		MediaStreamMap sl = parent;

		AMFDataList sendParams = new AMFDataList();
		sendParams.add(new AMFDataItem(method));

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				sendParams.add(params[i]);
			}
		}

		byte[] encType = null;
		AMFDataContextSerialize serialOut = AMFData.createContextSerialize(0);
		if(targetenc>0)
		{
			encType = new byte[]{(byte)0};
			serialOut.setTargetEncoding(targetenc);
		}
		
		byte[] serializedBytes = sendParams.serialize(serialOut, encType);
		
		sl.broadcasePlayMessage(this, 0, ByteBuffer.wrap(serializedBytes), targetenc);

		long tc = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction newMsg = new RequestFunction();
		newMsg.setSize(serializedBytes.length);
		newMsg.setSrc(getSrc());
		newMsg.setType(targetenc);
		newMsg.setTimecode(tc);
		newMsg.setWmsNumber(0);
		newMsg.addData(serializedBytes, 0, serializedBytes.length);

		handleCallback(newMsg);
	}

	/**
	 * Marks the stream closed, closes the player if there is one, and then runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;

		if (player != null)
			player.close();

		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}
	
	/**
	 * The receive settings synchronize on this object, so they do not contend with the lock used
	 * for sizes and timecodes.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		} 
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		} 
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		} 
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		} 
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		} 
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection (INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Dispatches only messages whose first element has type 2, taking that element's value as the
	 * method name. The callback registered for that name runs first. Then each listener runs from
	 * a snapshot of callbackListeners, so listeners may register or unregister during the call.
	 * Exceptions are logged per callback and do not stop the others.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		AMFData param = params.get(0);

		if (param.getType() == 2)
		{
			String methodStr = (String) param.getValue();
			
			IMediaStreamCallback callback = null;
			// The lookup holds the map lock only briefly; the callback itself runs unlocked.
			synchronized(callbacks)
			{
				callback = callbacks.get(methodStr);
			}
			
			if(callback != null)
			{
				try
				{
					callback.onCallback(this, function, params);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("", 11 * 39)+e.toString());
				}
			}
			
	        List<IMediaStreamCallback> listenersCopy = null;
	        synchronized (callbackListeners)
	        {
    			// A copy is made only when listeners exist, which avoids an allocation for the
    			// common empty case.
    			if (callbackListeners.size() > 0)
    			{
    				listenersCopy = new ArrayList<IMediaStreamCallback>();
    				listenersCopy.addAll(callbackListeners);
    			}
	        }
	        
	        if (listenersCopy != null)
	        {
	        	for (IMediaStreamCallback listener : listenersCopy)
	        	{
	    			try
	    			{
	    				listener.onCallback(this, function, params);
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("", 120 + 74)+e.toString());
	    			}
	        	}
	        }
		}
	}

	/**
	 * Set semantics ignore a listener that is added twice; removal takes it out entirely.
	 */
	public void addCalbackListener(IMediaStreamCallback streamCallback)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.add(streamCallback);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback streamCallback)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.remove(streamCallback);
		}
	}

	public void unregisterCallback(String methodStr)
	{
		synchronized (callbacks)
		{
			callbacks.remove(methodStr);
		}
	}

	/**
	 * put replaces any callback already registered under methodStr, so only one callback per name
	 * is kept.
	 */
	public void registerCallback(String methodStr, IMediaStreamCallback streamCallback)
	{
		synchronized (callbacks)
		{
			callbacks.put(methodStr, streamCallback);
		}
	}

	/**
	 * Removes the entry by name, so the streamCallback argument does not choose which callback is
	 * removed.
	 */
	public void unregisterOnStatus(IMediaStreamCallback streamCallback)
	{
		unregisterCallback(Base64.replace(12 + 42, ""));
	}

	public void registerOnStatus(IMediaStreamCallback streamCallback)
	{
		registerCallback(JSON.insert("", 15 * 21), streamCallback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback streamCallback)
	{
		unregisterCallback(JSON.insert("", 1176 / 227));
	}

	public void registerOnPlayStatus(IMediaStreamCallback streamCallback)
	{
		registerCallback(Base64.replace(-61 - 50, ""), streamCallback);
	}
	
	/**
	 * SEI listeners are kept in a set locked on itself; adding the same listener twice has no
	 * extra effect.
	 */
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}
	
	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		boolean ret = false;
		
	    synchronized (h264SEIListeners)
	    {
	    	ret = h264SEIListeners.size() <= 0;
	    }
	    
	    return ret;
	}
	
	/**
	 * Snapshots the listeners under lock and calls them outside it. No exception is caught here,
	 * so a throwing listener stops the remaining ones and propagates to the caller.
	 */
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> h264SEIListenersCopy = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			h264SEIListenersCopy.addAll(h264SEIListeners);
		}
		
		for (IMediaStreamH264SEINotify h264SEINotify : h264SEIListenersCopy)
		{
			h264SEINotify.onVideoH264Packet(this, packet, seiMessages);
		}
	}

	/**
	 * All three overloads add into the same actionListeners set; the notify methods later check
	 * which interface each listener implements.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

    public void addClientListener(IMediaStreamActionNotify2 listener)
    {
        synchronized (actionListeners)
        {
            actionListeners.add(listener);
        }
    }
	
    public void addClientListener(IMediaStreamActionNotify3 listener)
    {
        synchronized (actionListeners)
        {
            actionListeners.add(listener);
        }
    }
	
	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

    public void removeClientListener(IMediaStreamActionNotify2 listener)
    {
        synchronized (actionListeners)
        {
            actionListeners.remove(listener);
        }
    }

    public void removeClientListener(IMediaStreamActionNotify3 listener)
    {
        synchronized (actionListeners)
        {
            actionListeners.remove(listener);
        }
    }
	
	/**
	 * Each action notification snapshots the listener set under its lock and calls the listeners
	 * unlocked, so listeners can add or remove listeners while being notified.
	 */
	public void notifyActionPlay(String streamName, double playStart, double playLen, int playReset)
	{
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			actionNotify.onPlay(this, streamName, playStart, playLen, playReset);
		}
	}

	public void notifyActionPause(boolean isPause, long timeCode)
	{
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			actionNotify.onPause(this, isPause, timeCode);
		}		
	}
	
    /**
     * Only listeners implementing IMediaStreamActionNotify2 receive the raw pause event; all
     * others are skipped.
     */
    public void notifyActionPauseRaw(boolean isPause, long timeCode)
    {
        List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
        
        for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
        {
            if (actionNotify instanceof IMediaStreamActionNotify2)
            {
                ((IMediaStreamActionNotify2)actionNotify).onPauseRaw(this, isPause, timeCode);
            }
        }       
    }
	
	public void notifyActionSeek(double timeCode)
	{
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			actionNotify.onSeek(this, timeCode);
		}		
	}	
	
	public void notifyActionPublish(String streamName, boolean record, boolean append)
	{
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			actionNotify.onPublish(this, streamName, record, append);
		}
	}	

	public void notifyActionUnPublish(String streamName, boolean record, boolean append)
	{
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			actionNotify.onUnPublish(this, streamName, record, append);
		}
	}	

    /**
     * Metadata notifications reach only IMediaStreamActionNotify2 listeners.
     */
    public void notifyActionOnMetaData(AMFPacket amfPacket)
    {
        List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
        
        for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
        {
        	if (actionNotify instanceof IMediaStreamActionNotify2)
        		((IMediaStreamActionNotify2)actionNotify).onMetaData(this, amfPacket);
        }       
    }
    
    /**
     * Codec info notifications for video and audio reach only IMediaStreamActionNotify3 listeners.
     */
    public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codec)
    {
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
        	if (actionNotify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionNotify).onCodecInfoVideo(this, codec);
		}		
    }
    
    public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codec)
    {
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
        	if (actionNotify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionNotify).onCodecInfoAudio(this, codec);
		}		
    }
	
	public void notifyActionStop()
	{
		List<IMediaStreamActionNotify> actionListenersCopy = null;
        synchronized (actionListeners)
        {
            actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
        }
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			actionNotify.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Each increment delegates to the performance counter and returns its result.
	 */
	public long incrementMediaOutBytes(long bytes, long packetCnt)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, packetCnt);
	}

	public long incrementMediaLossBytes(long bytes, long packetCnt)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, packetCnt);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Concatenates the vhost name, the app name, a marker chosen by isPlay, the app instance name
	 * and the stream name. It requires parent and its vhost to be present.
	 */
	public String getCacheName()
	{
		return (parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? Base64.replace(-5 - 62, "") : JSON.insert("", 41 * 43)) + "" + parent.getAppInstanceName() + "" + name);
	}
	
	/**
	 * Subclasses must supply publish and trim; startPublishing and stopPublishing are empty hooks.
	 */
	abstract public void publish();
	abstract public void trim();

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * File lookups delegate to the application instance's stream file mapper, so parent and its
	 * application instance must both be set.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String extension, String filename, String extraPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, extension, filename, extraPath);
	}
	
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String extension, String filename, String extraPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, extension, filename, extraPath);
	}

	/**
	 * The audio and video response objects come from the client for this stream, and are null
	 * without a client.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this): null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}
	
	/**
	 * Returns the client's per-stream data object, falling back to client.getResponseAMFObj(3)
	 * when that is null, and returns null without a client. Each status message built here hands
	 * this result to its ResponseFunction.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj ret = null;
		
		if (client != null)
		{
			ret = client.getRespAMFDataObj(this);
			if (ret == null)
				ret = client.getResponseAMFObj(3); 
		}
		
		return ret;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Converts elapsed milliseconds to seconds before storing the value; for example, 2500 becomes
	 * 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 63 * 23), new Double((double)elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes every global log value this stream's logging methods may have set.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(63 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(159 / 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 25 - 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-39 - 24, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 22 - 7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(815 / 210, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(819 / 236, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(37 - -22, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(14 - -50, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 362 / 82));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 35 * 25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-59 - 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-46 - 59, ""));
	}

	/**
	 * Publishes the byte counters, src and name. It then builds a stream path from the client URI
	 * and the name, appends queryStr when present, and otherwise removes the query-related values.
	 * Play streams finally let the player add its own values.
	 */
	public void updateLoggingValues()
	{
		// streaming
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(37 - 31, ""), new Long (mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(120 - 12, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(41 * 13, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(-63 - -19, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 63 * 15), getName());
		
		// stream values
		IClient client = getClient();
		String streamName = getName();
		// A null name is treated as empty, so the length check that follows cannot throw.
		if (streamName == null)
			streamName = "";
		// Without a client the URI part is empty, and the name is appended only when it is
		// non-empty.
		String streamApp = (client == null ? "" : client.getUri()) + (streamName.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(300 / 67, ""), streamApp);
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(987 / 234, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 151 / 42), queryStr);
			streamApp += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(42 - -60, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 7 * 15));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -37 - 29), streamApp);
		
		if (isPlay())
		{
			if (player != null)
				player.updateLoggingValues();
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * length and size return 0 unless this is a play stream with a player attached.
	 */
	public double length()
	{
		double ret = 0;
		if (isPlay && player != null)
		{			
			ret = player.length();
		}
		
		return ret;
	}
	
	public long size()
	{
		long ret = 0;
		if (isPlay && player != null)
		{
			ret = player.size();
		}
		
		return ret;
	}

	/**
	 * Deletes the mapped read file when it exists; an exception from the delete is logged.
	 */
	public void clear()
	{
		File f = getStreamFileForRead();		
		if(f != null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.replace(15 * 53, "")+ex.toString());
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordLogEvent;
	}
	
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishLogEvent;
	}

	// Returns read, write, audio sample and video sample access for the given path
	public boolean[] getAccess(IClient client, String filePath)
	{
		// All four rights are computed the same way. An access string equal to "" grants the
		// right. Otherwise the string is split, and the right is granted when any trimmed,
		// non-blank entry is a prefix of filePath; for example, entries live/ and vod/ grant the
		// path vod/clip through the second. client must be non-null.
		boolean[] access = new boolean[4];

		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String playAudioAccess = client.getStreamAudioSampleAccess();
		String playVideoAccess = client.getStreamVideoSampleAccess();

		boolean found = false;
		if (readAccess.equals("") == true)
		{
			found = true;
		}
		else if (readAccess.equals("") == false)
		{
			found = false;

			String[] streams = readAccess.split(Base64.replace(-61 - -33, ""));
			for(int i=0; i<streams.length; i++)
			{
				String stream = streams[i].trim();
				// Blank entries are skipped, so stray separators never grant access by matching
				// every path.
				if (stream.length() > 0 && filePath.startsWith(stream))
				{
					found = true;
					break;
				}
			}
		}
		access[0] = found;

		found = false;
		if (writeAccess.equals("") == true)
		{
			found = true;
		}
		else if (writeAccess.equals("") == false)
		{
			found = false;

			String[] streams = writeAccess.split(JSON.insert("", 22 + 102));
			for(int i=0; i<streams.length; i++)
			{
				String stream = streams[i].trim();
				if (stream.length() > 0 && filePath.startsWith(stream))
				{
					found = true;
					break;
				}
			}
		}
		access[1] = found;


		found = false;
		if (playAudioAccess.equals("") == true)
		{
			found = true;
		}
		else if (playAudioAccess.equals("") == false)
		{
			found = false;

			String[] streams = playAudioAccess.split(Base64.replace(59 - -44, ""));
			for(int i=0; i<streams.length; i++)
			{
				String sample = streams[i].trim();
				if (sample.length() > 0 && filePath.startsWith(sample))
				{
					found = true;
					break;
				}
			}
		}
		access[2] = found;

		found = false;
		if (playVideoAccess.equals("") == true)
		{
			found = true;
		}
		else if (playVideoAccess.equals("") == false)
		{
			found = false;

			String[] streams = playVideoAccess.split(Base64.replace(43 * 29, ""));
			for(int i=0; i<streams.length; i++)
			{
				String sample = streams[i].trim();
				if (sample.length() > 0 && filePath.startsWith(sample))
				{
					found = true;
					break;
				}
			}
		}
		access[3] = found;

		return access;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
		
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long timeCode)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long timeCode, AMFPacket amfPacket)
	{
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timeCode)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long timeCode, AMFPacket amfPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	@Override
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	@Override
	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		return null;
	}
	
	/**
	 * Built from the client id followed by src, or from src alone when no client is attached.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return (client.getClientId() + "" + src);
		
		return (src + "");
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and forwards them to the player when one exists.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * Base defaults: no codec ids (-1), setters that store nothing, and a publish stream that
	 * always reports ready.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{	
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int publishAudioCodecId)	
	{
	}

	public boolean isPublishStreamReady(boolean debugLog, boolean debugTrace)
	{
		return true;
	}

	/**
	 * Prefixes the stream name with the application instance's context string when there is an
	 * instance; parent must be set.
	 */
	public String getContextStr()
	{
		String contexStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
		{
			contexStr = appInstance.getContextStr() + ""   + contexStr;
		}

		return contexStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}


	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores both names and forwards them to the DVR player when one exists.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * getDvrRecorder(String) and getLiveStreamDvr perform the same lookup, returning null when the
	 * map has not been created or has no entry.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;

		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				liveStreamDvr = dvrMap.get(name);
			}
		}

		return liveStreamDvr;
	}

	
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a copy, so callers can iterate it without holding dvrLock; the result is empty when
	 * no recorder was ever added.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> ret = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				ret.putAll(dvrMap);
			}
		}
		
		return ret;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String liveStreamDvrName)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;

		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				liveStreamDvr = dvrMap.get(liveStreamDvrName);
			}
		}

		return liveStreamDvr;
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;

		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				liveStreamDvr = dvrMap.remove(name);
			}
		}

		return liveStreamDvr;
	}

	/**
	 * Creates the map on first use inside the lock; a later put with the same name replaces the
	 * earlier recorder.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder liveStreamDvr)
	{
		synchronized (dvrLock)
		{
			initDvrMap();	
			this.dvrMap.put(name, liveStreamDvr);
		}
	}
	
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Returns a copy of the transcoder map, or an empty map when none was added.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> ret = new HashMap<String, ILiveStreamTranscoder>();
	
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
			{
				ret.putAll(transcoderMap);
			}
		}
		
		return ret;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String liveStreamTranscoderName)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;

		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
			{
				liveStreamTranscoder = transcoderMap.get(liveStreamTranscoderName);
			}
		}

		return liveStreamTranscoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String liveStreamTranscoderName)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;

		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
			{
				liveStreamTranscoder = transcoderMap.remove(liveStreamTranscoderName);
			}
		}

		return liveStreamTranscoder;
	}

	/**
	 * Creates the map on first use inside transcoderLock; reusing a name replaces the earlier
	 * transcoder.
	 */
	public void putLiveStreamTranscoder(String liveStreamTranscoderName, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (transcoderLock)
		{
			initTranscoderMap();	
			this.transcoderMap.put(liveStreamTranscoderName, liveStreamTranscoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
	

}
