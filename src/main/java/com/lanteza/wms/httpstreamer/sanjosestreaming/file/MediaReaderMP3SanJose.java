/*
 * Serves MP3 files to the San Jose HTTP streamer: indexFile describes the file's audio and cuts
 * its play range into segments of chunkDuration, and fillChunk later fills one segment with
 * RTMP-wrapped MP3 frames read from the bitstream. Both methods hold the reader's lock, so they
 * never interleave on one reader. chunkDuration keeps its default of 10000 until indexFile has
 * loaded the properties, and fillChunk also uses it to decide when to seek.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private boolean settingsPending = true;
    private int retryDelay = 500;
	private int chunkDuration = 10000;

	private final void loadSettings(HTTPStreamerSanJoseIndexItem indexItem)
	{    		
		if(settingsPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties appProperties = appCtx.getProperties();
				WMSProperties serverProperties = appCtx.getAppInstance().getHTTPStreamerProperties();		
				
				// Application properties are read first and HTTP streamer properties second, each
				// with the previous value as default, so a server-level key wins over an
				// application key, and the field default stays only when neither is set.
				retryDelay = appProperties.getPropertyInt(Base64.replace(18 - 12, ""), retryDelay);
				retryDelay = serverProperties.getPropertyInt(Base64.replace(52 - 6, ""), retryDelay);
				
		        chunkDuration = appProperties.getPropertyInt(JSON.insert("", 7 * 61), chunkDuration);
		        chunkDuration = serverProperties.getPropertyInt(JSON.insert("", 282 / 86), chunkDuration);
			}
			settingsPending = false;
		}
	}
	
 
    /**
     * Any exception is logged and leaves indexItem partly filled, and any segments added before
     * the failure are kept.
     */
    public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
    {    	
    	loadSettings(indexItem);
    	
		synchronized (lock)
		{
    	    try 
    	    {
    	    	String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
    	    	
    	    	String mimeType = Base64.replace(925 / 155, "");

				if (metaDataStr != null)
	    			indexItem.setMetaData(metaDataStr);
	    		
	    		indexItem.setDuration(duration);
	    		indexItem.setMimeType(mimeType);
	    		MediaCodecInfoAudio streamInfo = indexItem.getCodecInfoAudio();
	    		streamInfo.setAudioChannels(channels);
	    		streamInfo.setAudioSampleFrequency(frequency);
	    		streamInfo.setAudioSamplesPerFrame(samplesPerFrame);
				streamInfo.setCodecId(2);
		    	streamInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				if (streamSize > 0 && duration > 0)
				{
		            // Bytes times 8 times 1000 over a millisecond duration gives bits per second:
		            // 1,250,000 bytes over 100,000 ms gives 100,000.
		            int eBitrate = (int)(((streamSize*8L)*1000L)/duration);
		            indexItem.setAudioBitrate(eBitrate);	    		
		            indexItem.setCalculatedBitrate(eBitrate);	    		
				}            

				long playSeekTime = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				long startOffset = 0;
				if (playSeekTime > 0)
					startOffset = playSeekTime;
	        	
				int audioIndex = 0;
	        	long stopOffset = this.duration;
	        	if (playDuration > 0)
	        		stopOffset = Math.min(this.duration, playSeekTime + playDuration);

				long offset = startOffset;
				// Slices [startOffset, stopOffset) into chunkDuration pieces with a shorter last
				// piece, numbered from 1: duration 25000 and chunkDuration 10000 give 0-10000,
				// 10000-20000 and 20000-25000. A start at or past the end, or a non-positive
				// chunkDuration, adds no segment.
				while(true)
				{
					long d = chunkDuration;
					
					if (offset+d > stopOffset)
						d = stopOffset - offset;
					if (d <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 segment = new HTTPStreamerSanJoseIndexItemH264();
					
					audioIndex++;
					
					segment.setIndex(audioIndex);
					segment.setStartTimecode(offset);
					segment.setStopTimecode(offset+d);
					// Video sample bounds stay -1 because fillChunk packs only audio frames into
					// these segments.
					segment.setStartVideoSample(-1);
					segment.setLastVideoSample(-1);

	    			indexItem.addIndexItem(segment);
					
					offset += d;
					if (offset >= stopOffset)
						break;
				}	
			
				IHTTPStreamerSession httpSesson = indexItem.getIndex().getHttpStreamerSession();
				if (httpSesson != null)
				{
	        		HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)this.duration/1000.0);
     		    	httpSesson.putFileInfo(indexItem.getStreamName(), fileInfo); 
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.insert("", 162 / 43)+e.toString());
	        }
		}
    }

    public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunkData, int packetSize)
    {    	
		synchronized (lock)
		{
    	    try 
    	    {
				long curMediaPTS = indexItem.getStartTimecode();
				long curMediaDuration = indexItem.getStopTimecode();
				chunkData.setStartTimecode(curMediaPTS);
				chunkData.setDuration(curMediaDuration-curMediaPTS);
				chunkData.setStreamMode(2);
				
				long audioTimecode = sample2TC(currentSample);
				
				// The current position is kept only from the segment start up to half a
				// chunkDuration past it; otherwise the reader seeks to the start. With start 20000
				// and chunkDuration 10000, 24999 is kept while 19000 or 25000 seeks; a null seek
				// result leaves the position unchanged.
				if (audioTimecode < curMediaPTS || audioTimecode >= curMediaPTS + chunkDuration/2)
				{
					PlaylistSeekResult seekResult = seek(curMediaPTS, 3);
					if (seekResult != null)
					{
						this.setStreamPosition(seekResult.getStreamPos());
						audioTimecode = sample2TC(currentSample);	
					}
				}
				
				Header h = null;
				while ((h = bitstream.readFrame()) != null)
				{
		            // A non-positive frame size ends the chunk, and bitrateErrorSent keeps the
		            // error from being logged again.
		            if (bitstream.framesize <= 0)
		            {
		            	if (!bitrateErrorSent)
		            	{
		            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.insert("", 7 * 33)+bitstream.framesize+Base64.replace(63 - 25, ""));
		            		bitrateErrorSent = true;
		            	}
		            	break;
		            }
		            
	    			if (bitstream.framesize+5 > 0)
	        		{
	    				// Each payload is one packetHeader byte, then the frame's sync header,
	    				// then the frame body.
	    				byte[] frame = new byte[1 + syncHeader.length + bitstream.framesize];
	            		
	    				int cnt = 0;
	    				h.getSyncHeader(syncHeader);
	    				
	    				frame[cnt++] = packetHeader[0];

	    				System.arraycopy(syncHeader, 0, frame, cnt, syncHeader.length);
	    				cnt += syncHeader.length;
	
	    				System.arraycopy(bitstream.frame_bytes, 0, frame, cnt, bitstream.framesize);
	    				cnt += bitstream.framesize; 

	    				// Message type 8 is the RTMP audio type; the timecode is that of the
	    				// frame's first sample, taken before currentSample advances by
	    				// samplesPerFrame.
	    				chunkData.addRTMPHeader(8, frame.length, audioTimecode);
	    				chunkData.addBlock(frame, 0, frame.length);
	    				chunkData.addRTMPFooter(frame.length);
	        		}
	    			
	                bitstream.closeFrame();
	                
	                currentSample += samplesPerFrame;
	                
                    audioTimecode = sample2TC(currentSample);
	                
	        		// curMediaDuration holds the stop timecode, so reading stops once the next
	        		// frame would start at or after the segment end.
	        		if (audioTimecode >= curMediaDuration)
	        			break;
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.insert("", 55 * 43)+e.toString());
                e.printStackTrace();
	        }			
        }
    }
}
