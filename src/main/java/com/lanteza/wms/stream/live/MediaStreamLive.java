/*
 * Live, published media stream that hands nearly all its work to an ILiveReceiver: buffering of
 * audio, video and data, timecode tracking, codec config packets, packetizer lookup and publish
 * readiness. init binds the receiver to this stream, configures it from the stream's properties
 * and installs it as the metadata provider. The add methods read the current size and timecode
 * fields under the stream lock, then pass them to the receiver outside the lock. close and
 * shutdown stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
    /**
     * Created with the object, but not bound to this stream until init calls its init.
     */
    protected ILiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streams, int streamid, WMSProperties properties) 
	{
		// The base class runs first so getProperties returns this stream's properties before the
		// receiver limits are read.
		super.init(streams, streamid, properties);
		this.liveReceiver.init(this);

		// Defaults of 8000 for maximum latency and 200 for packets per second apply when the
		// properties are not set.
		int intMaxLatency = getProperties().getPropertyInt(Base64.replace(-6, ""), 8000);
		this.liveReceiver.setMaximumLiveLatency(intMaxLatency);

		int intMaxPackets = getProperties().getPropertyInt(JSON.insert("", 549), 200);
		this.liveReceiver.setMaximumPacketsPerSecond(intMaxPackets);

		// The stream id is passed on as the receiver's source value.
		this.liveReceiver.setSrc(streamid);
		
		// Metadata for this stream then comes from the receiver.
		setMetaDataProvider(this.liveReceiver);
	}

	/**
	 * Publishing start and stop, and publish below, do nothing in this class.
	 */
	public void startPublishing()
	{}

	public void stopPublishing()
	{}

	/**
	 * The size is read under the lock, then the receiver computes the missing amount outside it.
	 */
	public int getVideoMissing() 
	{
		int vs = 0;
		synchronized(lock)
		{
			vs = this.videoSize;
		}
		
		return this.liveReceiver.getVideoMissing(vs);
	}

	public int getDataMissing() 
	{
		int ds = 0;
		synchronized(lock)
		{
			ds = this.dataSize;
		}
		
		return this.liveReceiver.getDataMissing(ds);
	}

	public int getAudioMissing() 
	{
		int as = 0;
		synchronized(lock)
		{
			as = this.audioSize;
		}
		
		return this.liveReceiver.getAudioMissing(as);
	}

	/**
	 * Size and timecode are copied under one lock so the receiver gets a matching pair even while
	 * another thread updates them.
	 */
	public void addVideoData(byte[] data, int offset, int size) 
	{	
		int vs = 0;
		long vtc = 0;
		
		synchronized(lock)
		{
			vs = this.videoSize;
			vtc = this.videoTC;
		}
		
		this.liveReceiver.addVideoData(data, offset, size, vs, vtc);

	}
	
	/**
	 * Same snapshot pattern as for video.
	 */
	public void addDataData(byte[] data, int offset, int size)
	{
		int ds = 0;
		long dtc = 0;
		
		synchronized(lock)
		{
			dtc = this.dataTC;
			ds = this.dataSize;
		}
		
		this.liveReceiver.addDataData(data, offset, size, ds, dtc);
	}

	public void addAudioData(byte[] data, int offset, int size) 
	{
		long atc = 0;
		int as = 0;
		synchronized(lock)
		{
			atc = this.audioTC;
			as = this.audioSize;
		}
		
		this.liveReceiver.addAudioData(data, offset, size, as, atc);
	}

	public long getMaxTimecode() 
	{
		return this.liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return this.liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return this.liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return this.liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets() 
	{
		return this.liveReceiver.getPlayPackets();
	}

	public void trim() 
	{
		this.liveReceiver.trim();
	}

	public void publish() 
	{}

	/**
	 * Receiver first, so its packetizers and transcoders stop before the base stream is shut down.
	 */
	@Override
	public void shutdown()
	{
		this.liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close() 
	{
		// Same order as shutdown: the receiver closes before the base stream.
		this.liveReceiver.close();
		super.close();
	}

	/**
	 * Delegates to the receiver.
	 */
	public void resetTimecodes()
	{
		this.liveReceiver.resetTimecodes();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver values are logged only when this stream is publishing, not playing.
		if (!isPlay())
			this.liveReceiver.updateLoggingValues();
		
		// An RTP-fed stream also updates its session's logging values; null stream or session is
		// skipped.
		RTPStream rstream = this.getRTPStream();
		if (rstream != null)
		{
			RTPSession rsession = rstream.getSession();
			if (rsession != null)
				rsession.updateLoggingValues();
		}
	}

	public long getTimecodeOffset()
	{
		return this.liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return this.liveReceiver.getLastReceivedAudioTC();
	}
	public long getLastReceivedVideoTC()
	{
		return this.liveReceiver.getLastReceivedVideoTC();
	}
	public long getLastReceivedDataTC()
	{
		return this.liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return this.liveReceiver.getLastSentAudioTC();
	}
	public long getLastSentVideoTC()
	{
		return this.liveReceiver.getLastSentVideoTC();
	}
	public long getLastSentDataTC()
	{
		return this.liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return this.liveReceiver.getLastFlushAudioTC();
	}
	public long getLastFlushVideoTC()
	{
		return this.liveReceiver.getLastFlushVideoTC();
	}
	public long getLastFlushDataTC()
	{
		return this.liveReceiver.getLastFlushDataTC();
	}
	public long getLastFlushTimecode()
	{
		return this.liveReceiver.getLastFlushTimecode();
	}
	public long getLastFlushRTTimecode()
	{
		return this.liveReceiver.getLastFlushRTTimecode();
	}
	public long getLastFlushTime()
	{
		return this.liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return this.liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return this.liveReceiver.getFirstPacketTC();
	}

	/**
	 * The transcoder runner calls this to fetch the config packet it sends ahead of AAC media.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	/**
	 * Likewise used by the transcoder runner ahead of H.264 media.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		this.liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		this.liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public void flush()
	{
		this.liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		this.liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		this.liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		this.liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return this.liveReceiver.getLiveStreamPacketizer(packetizerName);
	}

	/**
	 * Publish codec ids are kept in the receiver; these getters and setters only pass them
	 * through.
	 */
	public int getPublishVideoCodecId()
	{
		return this.liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return this.liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		this.liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		this.liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * Readiness is decided by the receiver for the requested mix of video and audio.
	 */
	public boolean isPublishStreamReady(boolean useVideo, boolean useAudio)
	{
		return this.liveReceiver.isPublishStreamReady(useVideo, useAudio);
	}
}
