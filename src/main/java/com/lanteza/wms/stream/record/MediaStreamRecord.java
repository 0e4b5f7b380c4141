/*
 * Records a published stream by handing its media to a RecordReceiver that the constructor
 * creates. init() reads two boolean settings from the stream properties and gives them to the
 * receiver before calling receiver.init(). The add, missing-count and packet-start methods pass
 * their work to the receiver. The add and missing-count methods first copy the parent's latest
 * timecode and size fields under the shared lock. length() and size() take the parent's values
 * while playing and the receiver's otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Created in the constructor, so it is set before init() or any delegating method runs.
	 */
	private RecordReceiver receiver = null;
	
	public MediaStreamRecord()
	{
		super();
		receiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap map, int streamId, WMSProperties props)
	{
		super.init(map, streamId, props);
		
		// Both flags default to false when the property is absent, and both are handed to the
		// receiver before receiver.init() runs.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.replace(39*19, ""), false);
		boolean waitForKeyFrame = getProperties().getPropertyBoolean(JSON.insert("", 111-4), false);
		receiver.setVersionFile(versionFile);
		receiver.setWaitForVideoKeyFrame(waitForKeyFrame);
		receiver.init();
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}
	
	public void addVideoData(byte[] data, int offset, int length)
	{
		long lastVideoTC = 0;
		int lastVideoSize = 0;	
		// Only the field reads are locked, so timecode and size form one consistent pair; the
		// receiver call runs after the lock is released.
		synchronized(lock)
		{
			lastVideoTC = videoTC;
			lastVideoSize = videoSize;
		}	
		receiver.addVideoData(data, offset, length,  lastVideoSize, lastVideoTC);
	}
	
	public void addDataData(byte[] data, int offset, int length)
	{
		long lastDataTC = 0;
		int lastDataSize = 0;
		synchronized(lock)
		{
			lastDataTC = dataTC;
			lastDataSize = dataSize;
		}		
		receiver.addDataData(data, offset, length, lastDataSize, lastDataTC);
	}
	
	public void addAudioData(byte[] data, int offset, int length)
	{
		long lastAudioTC = 0;
		int lastAudioSize = 0;
		
		synchronized(lock)
		{
			lastAudioTC = audioTC;
			lastAudioSize = audioSize;
		}	
		
		receiver.addAudioData(data, offset, length, lastAudioSize, lastAudioTC);
	}	
	 
	public int getAudioMissing()
	{
		int lastAudioSize = 0;
		synchronized(lock)
		{
			lastAudioSize = audioSize;
		}
			
		// The receiver works out the missing amount from the audio size snapshot.
		return receiver.getAudioMissing(lastAudioSize);
	}
	
   	public int getVideoMissing()
   	{
   		int lastVideoSize = 0;
   		synchronized(lock)
   		{
   			lastVideoSize = videoSize;
   		}
   			
   		return receiver.getVideoMissing(lastVideoSize);			
   	}
   	public int getDataMissing()
   	{
   		int lastDataSize = 0;
   		synchronized(lock)
   		{
   			lastDataSize = dataSize;
   		}
   			
   		return receiver.getDataMissing(lastDataSize);			
   	}
   	
	public void publish()
	{
		// The receiver publishes first; super.reset() then resets the parent, because this class's
		// own reset() does nothing.
		receiver.publish();
		
		super.reset();
	}

	public void trim()
	{
	}
	
	public boolean play()
	{
		return false;
	}
	
	public void resetNoLookup()
	{
	}
	
	/**
	 * Left empty so that plain reset() calls leave the recording state alone; only publish()
	 * reaches the parent's reset.
	 */
	@Override
	public void reset()
	{
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// the receiver only tracks values while publishing
		if(isPlay() == false)
		{
			receiver.updateLoggingValues();

		}
	}

	@Override
	public double length()
	{
		// A playing stream reports the parent's length, and a recording one reports what the
		// receiver has gathered.
		if(isPlay() == true)
		{
			return super.length();
		}
		return receiver.length();
	}
	@Override
	public long size()
	{
		if(isPlay() == true)
		{
			return super.size();
		}
		return receiver.size();
	}
	
	public void startPublishing()
	{
		receiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		receiver.stopPublishing();
	}
	
	public void setVersionFile(boolean enable)
	{
		receiver.setVersionFile(enable);
	}
	
	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}
	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}
	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		receiver.setVideoCodecId(codecId);
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		receiver.setAudioCodecId(codecId);
	}
	

}
