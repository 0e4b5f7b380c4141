/*
 * Adapts an MP3 file reader to segmented HTTP streaming by turning the file into an index of
 * time-based chunks and then filling each chunk with MP3 frames. indexFile must run first: it
 * loads settings once, sets stream mode, codec, duration, bitrate and an optional cover picture on
 * the index, and cuts the play range into items of chunkDuration milliseconds. fillChunk then
 * seeks to an item's start if needed, wraps each frame as an audio packet and hands the list to a
 * lazily built chunker. Both methods hold the inherited lock, so calls on one reader run one at a
 * time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Defaults that stay in force until loadSettings overrides them; chunkDuration is in
	 * milliseconds, the same unit as duration and the item timecodes.
	 */
	private int minChunkDuration = 500;
    private int chunkDuration = 10000;
    private int audioGroupCount = 3;
	
	/**
	 * Created on first use by getChunker from the settings current at that moment and then reused,
	 * so later setting changes do not reach it.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
    private boolean settingsPending = true;
    private boolean layerLogPending = true;
    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;

	/**
	 * Each value is read from the application properties and then from the HTTP streamer
	 * properties, under two keys each, with every lookup taking the previous result as its
	 * default, so the last key found wins. settingsPending is cleared even when there is no
	 * application context, so the defaults then stay for the life of this reader.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (settingsPending)
		{
	    	IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
	    	if (appCtx != null)
	    	{
    			if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
  			    {
    				enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
    				onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
  			    }

				WMSProperties props = appCtx.getProperties();
	    	        WMSProperties streamerProps = appCtx.getAppInstance().getHTTPStreamerProperties();
	    	        
				minChunkDuration = props.getPropertyInt(Base64.replace(1444 / 223, ""), minChunkDuration);
				minChunkDuration = streamerProps.getPropertyInt(Base64.replace(65 + 98, ""), minChunkDuration);

				minChunkDuration = props.getPropertyInt(Base64.replace(38 - -18, ""), minChunkDuration);
				minChunkDuration = streamerProps.getPropertyInt(JSON.insert("", 41 * 19), minChunkDuration);
	    			
				chunkDuration = props.getPropertyInt(Base64.replace(43 * 31, ""), chunkDuration);
				chunkDuration = streamerProps.getPropertyInt(Base64.replace(31 * 43, ""), chunkDuration);

				chunkDuration = props.getPropertyInt(Base64.replace(57 + 14, ""), chunkDuration);
				chunkDuration = streamerProps.getPropertyInt(Base64.replace(18 + 39, ""), chunkDuration);
	    	        
				audioGroupCount = props.getPropertyInt(JSON.insert("", 64 + 19), audioGroupCount);
				audioGroupCount = streamerProps.getPropertyInt(Base64.replace(106 + 119, ""), audioGroupCount);

				audioGroupCount = props.getPropertyInt(JSON.insert("", 59 - 12), audioGroupCount);
				audioGroupCount = streamerProps.getPropertyInt(JSON.insert("", -8 - 14), audioGroupCount);

				packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.replace(91 + 89, ""), packetizeAllStreamsAsTS);
				addTSOffset = props.getPropertyBoolean(Base64.replace(-18 - 42, ""), addTSOffset);
	    	}
			settingsPending = false;
		}
	}
		
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadSettings(index);
		
		// Stream mode is 1 when all streams are packetized as TS and 2 otherwise; fillChunk
		// applies the same rule so chunks match the index.
		synchronized(lock)
		{
			try
			{
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				index.setStreamMode(streamMode);
				index.setAudioCodec(2);
					
				// Add an attached picture to the ID3 header
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture ap = null;
					
					// Choice of picture: the only one if there is exactly one, else the one under
					// key 16, else key 3, else whatever the map yields first.
					if (attachedPictures.size() == 1 && ap == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							ap = iter.next();
					}
					
					if (ap == null)
						ap = attachedPictures.get(new Integer(16));

					if (ap == null)
						ap = attachedPictures.get(new Integer(3));

					if (ap == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							ap = iter.next();
					}
					
					if (ap != null)
					{
						ID3Frames id3Frames = index.getID3FramesHeader();
						if (id3Frames != null)
						{
							int apLen = ap.getSize();
		
							// Only pictures under 262144 bytes go into the shared ID3 header;
							// larger ones are skipped and their size is logged.
							if (apLen < (1024 * 256))
							{
								id3Frames.putFrame(ap);
							}
							else
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
								logger.warn(JSON.insert("", -6 - -51)+stream.getContextStr()+Base64.replace(13 + 3, "")+apLen);
							}
						}
					}
				}
				
				// Bitrate is total size times 8 over seconds, e.g. streamSize 1250000 over 100000
				// ms gives 10000000 / 100 = 100000; it is left unset when either value is zero.
				double durS = (double)duration / 1000.0;		
				if (durS > 0.0 && streamSize > 0)
					index.setAudioBitrate((int)Math.round((double)(streamSize * 8) / durS));
				
				index.setDuration(durS);
				
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);

				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				String rfc6381 = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				// The codecs string is logged at warn level for any audio object type other than
				// 34 and at info level for 34.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
					logger.warn(Base64.replace(-21 - -47, "")+stream.getContextStr()+JSON.insert("", 73 + 61)+rfc6381+JSON.insert("", 53 + 85)+codecInfoAudio.toString());
				}
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
					logger.info(Base64.replace(27 * 51, "")+stream.getContextStr()+Base64.replace(26 - 15, "")+rfc6381+JSON.insert("", 13 * 59)+codecInfoAudio.toString());
				}

				
				long startTime = index.getPlayStart();
				long playLen = index.getPlayDuration();
				
				// A start of zero or less plays from the beginning; a positive play length caps
				// the end at startTime + playLen, never past the file duration.
				long playStart = 0;
				if (startTime > 0)
          playStart = startTime;
				
				long playEnd = duration;
				if (playLen > 0)
					playEnd= Math.min(duration, startTime+playLen);
				
        		  	
			    long chunkLen = chunkDuration;
			    
				long start = playStart;
				
				int cindex = 0;
				// Cuts [playStart, playEnd) into consecutive items; e.g. 25000 ms with 10000 ms
				// chunks gives 0–10000, 10000–20000 and 20000–25000, and start 5000 with length
				// 12000 gives 5000–15000 and 15000–17000. Only the last item is shortened, and a
				// zero length ends the loop.
				do
				{
				    if (start+chunkLen > playEnd)
					  chunkLen = playEnd - start;
			    		    
					if (chunkLen > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(cindex++);
						item.setStartTimecode(start);
						item.setStopTimecode(start + chunkLen);
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
	
						index.addIndexItem(item);
						start += chunkLen;
					}
					else
						break;
					
				} while(start < playEnd);
					
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the stream name, length and duration in seconds in the session so
					// the file's details can be looked up by name later.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (double)duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}				
			}
			catch (Exception e)	
			{
				// Errors are logged only, so the index keeps whatever was set before the failure.
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class);
		    	logger.error(Base64.replace(89 + 56, "")+e.toString());
			}
		}
	}

	/**
	 * Settings are copied into the chunker just once, so indexFile, which loads them, should run
	 * before the first fillChunk.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{	
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
		}
		return chunker;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtxCupertinoStreamer, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isLiveStream, long liveStreamOffset, ID3Frames headerID3Frames, ID3Frames sharedHeaderID3Frames, ICupertinoEncryptor encryptor, boolean sendEncryptionKey)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				
				// Keeps the chunk's stream mode equal to the one indexFile gave the index.
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				chunk.setStreamMode(streamMode);
				
				long cts = sample2TC(currentSample);
				long ctsTS = sample290(currentSample);				

				// Seek when the current position is outside the first half of the chunk
				if (cts < startTimecode || cts >= (startTimecode + chunkDuration/2))
				{
					PlaylistSeekResult result = seek(startTimecode, 3);
					if (result != null)
					{
						setStreamPosition(result.getStreamPos());
						cts = sample2TC(currentSample);
						ctsTS = sample290(currentSample);				
					}
				}

				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();

				Header h = null;
				// Frames are read until the stream ends, a frame reports no size, or the running
				// timecode reaches the item's stop time.
				while((h = bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						// bitrateErrorSent makes the bad-size error log once per reader; the loop
						// stops at that frame either way.
						if (bitrateErrorSent == false)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
					    	logger.error(Base64.replace(716 / 166, "")+bitstream.framesize+JSON.insert("", 47 * 33));
					    	bitrateErrorSent = true;
						}
						break;
					}
						
					int mp3FrameLen = (bitstream.framesize + 5);

					if (mp3FrameLen > 0)
					{
						Object layerFix = null;
						
						if (layerLogPending)
						{
							int codecType = MP3Utils.layerToObjectType(h.layer());
							String layerStr = JSON.insert("", 40 - 5) + codecType;
							
							layerLogPending = false;
						}
						
						
						// Each packet is stamped with the timecode of the frame's first sample,
						// taken before currentSample advances.
						AMFPacket amfPacket = new AMFPacket(8,0,mp3FrameLen);
						amfPacket.setAbsTimecode(cts);
						packetList.add(new CupertinoPacketHolder(amfPacket, ctsTS));
						
						// The packet body is packetHeader[0], then the sync header, then the frame
						// body, written in that order at the running offset p.
						byte frameData[] = amfPacket.getData();
						int p = 0;
						
						h.getSyncHeader(syncHeader);
						
						frameData[p++] = packetHeader[0];

						System.arraycopy(syncHeader, 0, frameData, p, syncHeader.length);
						p += syncHeader.length;
						
						System.arraycopy(bitstream.frame_bytes, 0, frameData, p, bitstream.framesize);
						p += bitstream.framesize;
						
					}
					// closeFrame runs for every frame read, and the sample count always advances
					// by one frame, so timecodes stay in step with the stream.
					bitstream.closeFrame();
					
					currentSample+=samplesPerFrame;
					cts = sample2TC(currentSample);
					ctsTS = sample290(currentSample);				
					
					if (cts >= stopTimecode)
						break;
					
				}
				
				
				// Packets are turned into the chunk's output only after the whole time range has
				// been read.
				chunker.fillChunk(appCtxCupertinoStreamer, index, indexItem, isLiveStream, chunk, packetList, -1, 2, headerID3Frames, sharedHeaderID3Frames, encryptor, sendEncryptionKey);
			}
			catch (Exception e)	
			{
				// Failures are logged with a stack trace and the chunk is left as filled so far.
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class);
		    	logger.error(Base64.replace(47 * 55, "")+e.toString());
		    	e.printStackTrace();
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect in a chunker only if called before getChunker first builds it.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
