/*
 * Collects each repeated Smooth Streaming message from video chunks into one buffer and then
 * passes it to the stream's live packetizer. The size of each message is declared by the chunk's
 * total. Once the buffer is full, it is decoded as a SmoothStreamingRepeaterHolder and its
 * fragment start, packet, header, end or clear operation is forwarded to the packetizer. init
 * resolves the stream name that is used with packetizerId for every packetizer lookup. The first
 * video chunk after init or a reset recreates that packetizer as a repeater edge. Audio and data
 * chunks are only counted against their totals. close and resetTimecodes drop any partial message
 * and force that setup again.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds one whole message. It is allocated on the first chunk of a message and dropped once
	 * the message is complete.
	 */
	private byte videoBuffer[] = null;

	private String streamName = null;
	private String packetizerId = null;

	private IApplicationInstance appInstance = null;

	private int pendingBytes = 0;

	/**
	 * Stays true until the next video chunk recreates the packetizer as a repeater edge. A reset
	 * sets it back to true.
	 */
	private boolean needsSetup = true;

	@Override
    public void init(IMediaStream stream)
	{
        super.init(stream); 
        
        this.stream = stream;
        this.appInstance = stream.getStreams().getAppInstance();

        streamName = this.stream.getName();

		// The name part of the media caster id is used as the stream name. When it contains the
		// marker substring, it is decoded as a URL instead. If decoding yields null, the raw
		// stream name from the stream stays in place.
		com.lanteza.wms.mediacaster.MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(streamName);
		String modifiedName = mediaCasterItem.getName();

		if (modifiedName.indexOf(Base64.replace(167,"")) >= 0)
		{
			// decode URL
			String streamNameStr = LiveMediaStreamURL.decodeURLToStreamName(modifiedName);
			if (streamNameStr != null)
				streamName = streamNameStr;
		}
		else
			streamName = modifiedName;
        
        // Together with streamName, this is the key for every packetizer lookup, removal and
        // creation in this class.
        packetizerId = this.stream.getLiveStreamPacketizer();
	}

	/**
	 * Joins the application name, instance name and stream name with no separators. It serves as
	 * the context in log lines.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+appInstance.getName()+streamName;
	}

	/**
	 * Clears the partial message and its level. The next video chunk then allocates a fresh buffer
	 * and attaches the repeater edge again.
	 */
	protected void internalResetStream()
	{
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("",59)+ getContextStr()+packetizerId);        
        videoBuffer = null;
        pendingBytes = 0;
        needsSetup = true;	
	}

	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(Base64.replace(3,"")+getContextStr()+streamName+packetizerId);
                
        // Removes the packetizer before clearing local state, so the removal happens before the
        // buffer is dropped.
        stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
        
        internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Holds the packetizer lock from removal to recreation. Other threads using the same lock
	 * therefore never see the gap between the old packetizer and the new one, which is created
	 * through the true flag and marked as a repeater edge.
	 */
	private final void attachRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("",4)+getContextStr()+streamName+packetizerId);
		
		synchronized (streams.getLiveStreamPacketizerLock())
        {
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			liveStreamPacketizer.setRepeaterEdge(true);
        }
	}

	/**
	 * Returns how many bytes are still needed for the current message. For example, a total of
	 * 1000 with audioLevel 400 gives 600.
	 */
	public int getAudioMissing(int totalAudio)
	{
		return totalAudio - super.audioLevel;
	}

	public int getDataMissing(int totalData)
	{
		return totalData - super.dataLevel;
	}

	public int getVideoMissing(int totalVideo)
	{
		return totalVideo - super.videoLevel;
	}

    /**
     * The bytes are discarded and only the level moves. With a total of 500 and chunks of 200, 200
     * and 100, the level goes 200, 400, then reaches 500 and wraps to 0.
     */
    public void addAudioData(byte[] bytes, int offset, int len, int totalAudio, long thisTimecode)
    {
    	super.audioLevel += len;
    	
    	if (super.audioLevel >= totalAudio)
    		super.audioLevel = 0;
    }
    
    public void addDataData(byte[] bytes, int offset, int len, int totalData, long thisTimecode)
    {
    	super.dataLevel += len;
    	
    	if (super.dataLevel >= totalData)
    		super.dataLevel = 0;
    }
    
	/**
	 * Allocates only when no buffer exists. The totalVideo of later chunks in the same message
	 * therefore does not resize it.
	 */
	private final void allocateVideoBuffer(int totalVideo) 
    {
		if (videoBuffer == null)
    	{
			videoBuffer = new byte[totalVideo];
    		super.videoLevel = 0;
    	}
    }

    public void addVideoData(byte[] bytes, int offset, int len, int totalVideo, long thisTimecode)
    {
    	if (needsSetup)
    	{
    		attachRepeaterEdge();
    		needsSetup = false;
    	}
    	
    	allocateVideoBuffer(totalVideo);

    	try
    	{
    		// Copies at the current fill level. If the copy fails, only a log entry is written and
    		// the level still advances, so the message still completes at its declared size.
    		System.arraycopy(bytes, offset, videoBuffer, super.videoLevel, len);
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",26)+getContextStr()+packetizerId+Base64.replace(5,"")+ex.toString());
    	} 
    	
    	super.videoLevel += len;
    	
    	// Stays -1 in the error log when the failure happens before a holder type is read.
    	int smoothStreamData = -1;
    	
    	try
    	{
	    	// Decodes and dispatches only once the whole declared size has arrived.
	    	if (super.videoLevel >= totalVideo)
	    	{
	    		if (videoBuffer != null)
		    	{
					MediaStreamMap streams = stream.getStreams();
		    		// The true flag is also passed here, as in attachRepeaterEdge.
		    		ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
		    		
					if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
			    	{
						LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
						// Marks the packetizer as active at the current wall-clock time before any
						// decoding.
						liveStreamPacketizerSmoothStreaming.touch(System.currentTimeMillis());
						
						SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
						
						if (holder != null)
						{
							smoothStreamData = holder.getRepeaterType();
							// Repeater type 100 is a control message. When its text matches the
							// fixed string, the packetizer is recreated as a repeater edge under
							// the lock, exactly as attachRepeaterEdge does.
							if (smoothStreamData == 100)
							{
								if (holder.getRepeaterMessage().equals(JSON.insert("",21*41)))
								{
									// recreate the packetizer as a repeater edge
					        		synchronized (streams.getLiveStreamPacketizerLock())
					        		{
										streams.removeLiveStreamPacketizer(streamName, packetizerId);
										
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										
										LiveStreamPacketizerSmoothStreaming edgePacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
					        		}
								}
							}
							else
							if (smoothStreamData == 6)
								liveStreamPacketizerSmoothStreaming.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
							else
    	    				if (holder.getType() == 9)
    	    				{
								switch (smoothStreamData)
		    					{
		    					case 1:
		    						liveStreamPacketizerSmoothStreaming.startFragmentVideo(holder.getStartTime());
		    						break;
		    					case 2:
		    						liveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
		    						break;
		    					case 3:
		    						liveStreamPacketizerSmoothStreaming.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
		    						break;
		    					case 4:
		    						liveStreamPacketizerSmoothStreaming.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
		    						break;
		    					case 5:
		    						liveStreamPacketizerSmoothStreaming.clearFragmentVideo();
		    						break;
		    					// An unknown repeater type is only logged, and the message is
		    					// dropped.
		    					default:
									WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",145)+smoothStreamData+getContextStr()+packetizerId);
		    					}
	    				
    	    				}
							else
	    	    				if (holder.getType() == 8)
	    	    				{
									switch (smoothStreamData)
			    					{
			    					case 1:
			    						liveStreamPacketizerSmoothStreaming.startFragmentAudio(holder.getStartTime());
			    						break;
			    					case 2:
			    						liveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
			    						break;
			    					case 3:
			    						liveStreamPacketizerSmoothStreaming.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
			    						break;
			    					case 4:
			    						liveStreamPacketizerSmoothStreaming.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
			    						break;
			    					case 5:
			    						liveStreamPacketizerSmoothStreaming.clearFragmentAudio();
			    						break;
			    					default:
										WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",525)+smoothStreamData+getContextStr()+packetizerId);
			    					}
		    				}
						}
			    	}
			    }
	    	}
    	}
    	catch (Exception e)
    	{
    		// Any failure while looking up, decoding or dispatching is logged with the repeater
    		// type. The buffer reset below still runs afterwards.
    		WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",6)+smoothStreamData+getContextStr()+packetizerId+JSON.insert("",-73)+e.toString());
    	}
    	
    	// Runs after every complete message, whatever the outcome. Setting the level to 0 and the
    	// buffer to null makes the next chunk start a new message.
    	if (super.videoLevel >= totalVideo)
    	{
    		super.videoLevel = 0;
    		videoBuffer = null;
    	}
    }    
}
