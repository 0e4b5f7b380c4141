/*
 * Receives a repeated live stream in which each complete video message carries a serialized
 * SanJoseRepeaterHolder, and replays those commands onto a LiveStreamPacketizerSanJose found by
 * stream and packetizer name. init resolves the stream and packetizer names. addVideoData gathers
 * incoming bytes into a buffer sized by initSize until a full message has arrived, then decodes it
 * and dispatches on its repeater type. The first video data after construction or any reset
 * replaces the packetizer with a fresh repeater-edge one; close and resetTimecodes clear the
 * buffer and re-arm that step. Audio and data bytes are only counted, never stored.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Holds the video message being assembled; it is null between messages and allocated with the
	 * message's initSize on its first fragment.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;

	/**
	 * Counts metadata and chunk-data commands since the last chunk end or reset.
	 */
	private int blockCount = 0;
	
	/**
	 * True until the next video data rebuilds the packetizer as a repeater edge;
	 * internalResetStream sets it again.
	 */
	private boolean needsEdgeSetup = true;

	
	public SanJoseStreamerLiveRepeaterReceiver()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.mediaStream = stream;
		this.appInstance = mediaStream.getStreams().getAppInstance();
		this.streamName = mediaStream.getName();
		
		// The media stream name is parsed as an id string. If its name part contains the marker
		// substring, it is decoded as a URL to a stream name; otherwise the parsed name is used.
		String sourceStreamName = MediaCasterItem.parseIdString(streamName).getName();
		
		if(sourceStreamName.indexOf(JSON.insert("", 56 - -39)) >= 0)
		{
			String d_streamName = LiveMediaStreamURL.decodeURLToStreamName(sourceStreamName);
			// When decoding yields null, streamName keeps the full media stream name taken above,
			// not the parsed name.
			if (d_streamName != null)
				streamName = d_streamName;
		}
		else 
		{
			streamName = sourceStreamName;
		}

		this.packetizerName = mediaStream.getLiveStreamPacketizer();
		
	}

	/**
	 * Builds the log prefix from the application name, instance name and stream name, joined with
	 * no separator.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + ""
		+ appInstance.getName() + ""
		+ streamName;
	}

	/**
	 * Drops any partly assembled video message and re-arms the repeater-edge setup, so the next
	 * addVideoData starts from a new packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 1086 / 221) + getContextStr() + "" + packetizerName);

		videoBuffer = null;
		blockCount = 0;

		needsEdgeSetup = true;

	}
	
	
	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.replace(33 * 63, "")+getContextStr()+""+streamName+""+packetizerName);

		// The packetizer is removed before the reset; video data arriving after this would create
		// one again through resetRepeaterEdge.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
		
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();

	}
	
	/**
	 * Replaces the packetizer for this stream and packetizer name with a new instance marked as
	 * repeater edge. Removal and re-lookup run under the map's packetizer lock, so other code
	 * holding that lock sees the old packetizer or the new one, not the gap between them.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streamMap = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(Base64.replace(51 * 27, "")+getContextStr()+""+streamName+""+packetizerName);

        synchronized(streamMap.getLiveStreamPacketizerLock()) {

        	streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
        		
    		ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName,packetizerName,true);
        	liveStreamPacketizer.setRepeaterEdge(true);
        }

		
	}
	
	/**
	 * Returns how many bytes of the current message are still to come. With initSize 1000 and 400
	 * already counted, it returns 600; the data and video variants follow the same rule.
	 */
	public int getAudioMissing(int initSize)
	{
		return initSize - audioLevel;
	}
	
	public int getDataMissing(int initSize)
	{
		return initSize - dataLevel;
	}
	
	public int getVideoMissing(int initSize)
	{
		return initSize - videoLevel;
	}

	/**
	 * Only advances the inherited audio level, and the bytes are discarded. Reaching initSize
	 * wraps the level to 0 to mark the message complete, so with initSize 1000, fragments of 600
	 * and 400 end at 0.
	 */
	public void addAudioData(byte[] data, int offset, int bufferSize, int initSize, long audioTimecode)
	{
		audioLevel += bufferSize;
		
		if (audioLevel >= initSize)
			audioLevel = 0;
		
	}

	public void addDataData(byte[] data, int offset, int bufferSize, int initSize, long dataTimecode)
	{
		
		dataLevel += bufferSize;
		
		if (dataLevel >= initSize)
			dataLevel = 0;
		
	}

	/**
	 * Allocates only when no message is in progress, so later fragments of the same message reuse
	 * the buffer and the first fragment's initSize decides its length.
	 */
	private final void allocateBuffer(int initSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[initSize];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] data, int offset, int bufferSize, int initSize, long videoTimecode)
	{
		// The repeater edge is set up lazily here, on the first video data after construction or a
		// reset.
		if (needsEdgeSetup)
		{
			resetRepeaterEdge();
			needsEdgeSetup = false;
		}
		
		allocateBuffer(initSize);

		try
		{
			// A copy failure, such as a fragment that would run past the buffer end, is logged
			// rather than thrown.
			System.arraycopy(data, offset, videoBuffer, videoLevel, bufferSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 63 - 34)+getContextStr() + ""+packetizerName+JSON.insert("", -14 - -62)+ e.toString());
		}
		
		videoLevel += bufferSize;
		
		int repeaterType = -1;
		
		
		try
		{
			// A message is decoded only once the accumulated level reaches initSize; until then
			// the call just stores the fragment.
			if (videoLevel >= initSize && videoBuffer != null)
			{
				MediaStreamMap streamMap = mediaStream.getStreams();

				ILiveStreamPacketizer iLiveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName,packetizerName,true);
				
				// If the packetizer is of another type, the complete message is dropped without
				// logging.
				if (iLiveStreamPacketizer != null && iLiveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)iLiveStreamPacketizer;
					
					// Records the current time on the packetizer for each complete message.
					liveStreamPacketizer.touch(System.currentTimeMillis());
					
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
						
						// Types 6 and 5 set audio and video codec info, and 4 resets the
						// packetizer. Types 7 and 3 pass metadata and chunk data. Type 1 opens a
						// chunk with its id, mode, codecs, timecode and encryption data, and type
						// 2 closes it at a timecode.
						switch(repeaterType)
						{
							case 6:
								liveStreamPacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
								
							case 5:
								liveStreamPacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							
							case 4:
								liveStreamPacketizer.resetStream();
								break;
							
							case 7:
								blockCount++;
								liveStreamPacketizer.setMetaData(holder.getHolder());
								break;
	
							case 3:
								blockCount++;
								liveStreamPacketizer.addToChunkTS(holder.getHolder());
								break;
							
							case 1:
								
								liveStreamPacketizer.startChunkTS(holder.getChunkId(), true,holder.getStreamMode(),holder.getVideoCodec(),holder.getAudioCodec(),holder.getTimecode(),holder.getEncUrl(),holder.getEncRepeaterBytes());
								break;
								
							case 2:
								
								// A chunk end returns blockCount to 0, after it rose with each
								// metadata or data block of that chunk.
								blockCount = 0;
								liveStreamPacketizer.endChunkTS(holder.getTimecode());
								break;
								
								
							// Type 100 carries a text message; on one specific message, the
							// packetizer is rebuilt as a repeater edge under the lock, the same
							// steps as resetRepeaterEdge.
							case 100:
								
								if (holder.getRepeaterMessage().equals(JSON.insert("", 46 - 42)))
								{
									
									synchronized(streamMap.getLiveStreamPacketizerLock())
									{
										
										streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer iLiveStreamPacketizerNEW = streamMap.getLiveStreamPacketizer(streamName,packetizerName,true);
										iLiveStreamPacketizerNEW.setRepeaterEdge(true);
										
										liveStreamPacketizer = (LiveStreamPacketizerSanJose)iLiveStreamPacketizerNEW;
									}
									
								}
								
								break;
								
							default:
							{
								// Unknown types are logged with their value and the stream
								// context.
								WMSLoggerFactory.getLogger(logClass).error(Base64.replace(33 * 49, "")+repeaterType+""+getContextStr()+""+packetizerName+"");
							}
						
						}

					}
					
				}
				
			}
		} catch(Exception e)
		{
			// Any failure in lookup, decoding or dispatch is logged with the repeater type
			// reached, which stays -1 if the holder was never decoded.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", -31 - 42)+repeaterType+""+getContextStr()+""+packetizerName+Base64.replace(-47 - -35, "")+e.toString());
		}
		
		// Clearing the buffer after each complete message, whether or not it decoded, lets the
		// next message allocate a fresh buffer sized by its own initSize.
		if (videoLevel >= initSize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
		
	}

}
