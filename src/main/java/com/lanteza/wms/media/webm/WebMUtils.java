/*
 * Builds and parses the binary track descriptions used for WebM streaming. getWebMHeader writes a
 * whole stream header into a WebMWriterOutputStream: a header group, a segment start, a segment
 * info group, and a tracks group holding at most one audio and one video track entry. Its
 * AMFPacket overload first turns the packets into codec info with the webmTrackTo...CodecConfig
 * parsers. Those parsers run packet bytes through WebMReaderParser.parseTracks and collect the
 * callbacks into MediaCodecInfo objects, while the two ...ToWebMTrack methods write a single track
 * entry back out. Each writer opens groups with pushGroupStart and closes them with popGroupStart
 * in reverse order.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	public WebMUtils()
	{
	}

	
	// construct webm header from MediaStream audio/video AMF packet
	public static byte[] getWebMHeader(IMediaStream stream ,AMFPacket audioPacket,int audioTrackNumber,AMFPacket videoPacket,int videoTrackNumber)
	{
		// A null packet leaves the matching codec info null; the overload below then sees zero
		// channels or zero size and writes no track of that kind.
		MediaCodecInfoAudio audioCodecInfo = null;
		if (audioPacket != null)
			audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioPacket);
		MediaCodecInfoVideo videoCodecInfo = null;
		if (videoPacket != null)
			videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(videoPacket);		
		return getWebMHeader(stream, audioCodecInfo, audioTrackNumber, videoCodecInfo,videoTrackNumber);
	}
	
	// construct webm header from audio / video codec info
	public static byte[] getWebMHeader(IMediaStream stream,MediaCodecInfoAudio audioCodecInfo,int audioTrackNumber,MediaCodecInfoVideo videoCodecInfo,int videoTrackNumber)
	{
		byte buffer[] = null;
		// Track kinds are gated by the stream's published codec ids as well as the codec info: the
		// audio entry needs id 9 and the video entry needs id 8 in the checks below.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		int videoWidth = 0;
		int videoHeight = 0;
		double frameRate = 0;
		int audioChannels = 0;
		int audioSampleRate = 0;
		// Fixed at 16 and only tested for being positive; this method never writes it.
		int audioSampleSize = 16;
		byte codecConfig[] = null;
		
    	if (audioCodecInfo != null)
    	{
    		audioChannels = audioCodecInfo.getAudioChannels();
    		audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
			codecConfig = audioCodecInfo.getCodecConfig();
    	}
    	if (videoCodecInfo != null)
    	{
    		videoWidth = videoCodecInfo.getDisplayWidth();
    		videoHeight = videoCodecInfo.getDisplayHeight();        	
    		frameRate = videoCodecInfo.getFrameRate();
    	}

		try
		{
			WebMWriterOutputStream output = new WebMWriterOutputStream(8192);
			// Each pushGroupStart returns the item its popGroupStart needs; groups must close
			// innermost first, so the pops below mirror the pushes.
			WebMWriterGroupItem headerGrp = WebMWriterUtils.pushGroupStart(output,440786851L);
			WebMWriterUtils.writeString(output, 17026L,JSON.insert("",414 / 60));	
			WebMWriterUtils.writeUnsignedInt(output, 17031L,2);
			WebMWriterUtils.writeUnsignedInt(output, 17029L,2);
			WebMWriterUtils.popGroupStart(output, headerGrp);
						
			// Written once with a fixed size value instead of push/pop, so nothing later in this
			// method closes this group.
			WebMWriterUtils.writeGroupStart(output,408125543L,72057594037927935L);

			WebMWriterGroupItem segmentInfoGrp = WebMWriterUtils.pushGroupStart(output,357149030L);

			// generate a random segment uuid
			byte tmpBytes[] = WebMWriterUtils.generateUUID(16);
			// Because the id is generated fresh on each call, two headers for the same stream
			// differ in these bytes, and also in the time written below.
			WebMWriterUtils.writeBytes(output, 29604L,tmpBytes);
			
			// default 1ms / timecode
			WebMWriterUtils.writeUnsignedInt(output, 2807729L,1000000);
			
			// fill some info
			WebMWriterUtils.writeString(output, 19840L,Base64.replace(43 * 23,"")); // mux app name
			WebMWriterUtils.writeString(output, 22337L,JSON.insert("",15 - -40)); // writing app name
			WebMWriterUtils.writeUnsignedLong(output, 17505L,new Date().getTime()); // current time
			WebMWriterUtils.writeDouble(output, 17545L,100000000000D);
				
			WebMWriterUtils.popGroupStart(output, segmentInfoGrp);
			
			WebMWriterGroupItem seTracksGrp = WebMWriterUtils.pushGroupStart(output,374648427L);

			// only add the audio track if the audio codec id, channel count and sample rate are valid
			if (audioCodecId == 9 && audioChannels>0 && audioSampleRate>0 && audioSampleSize>0)
			{
				WebMWriterGroupItem seTrackGrp = WebMWriterUtils.pushGroupStart(output,174L);
				WebMWriterUtils.writeUnsignedInt(output, 215L,audioTrackNumber);
				// The value 2 here matches audioCodecConfigToWebMTrack, while both video entries
				// write 1.
				WebMWriterUtils.writeUnsignedInt(output, 131L,2);
				WebMWriterUtils.writeBytes(output, 29637L,WebMWriterUtils.generateUUID());

				WebMWriterGroupItem seTrackAudioGrp = WebMWriterUtils.pushGroupStart(output,225L);
				WebMWriterUtils.writeUnsignedInt(output, 159L,audioChannels);
				WebMWriterUtils.writeDouble(output, 181L, (double)audioSampleRate);
				WebMWriterUtils.popGroupStart(output, seTrackAudioGrp);

				WebMWriterUtils.writeString(output, 134L,Base64.replace(-29 - -9,""));
				// Config bytes are written only when the audio info carries them, as set by the
				// audio parser's onTrack from codec private data.
				if (codecConfig != null)
				{
					WebMWriterUtils.writeBytes(output, 25506L,codecConfig);
				}
				WebMWriterUtils.writeString(output, 21358L,JSON.insert("",45 * 41));
		
				WebMWriterUtils.popGroupStart(output, seTrackGrp);
			}	
			
			// The video entry needs codec id 8 and a positive width and height; the frame rate is
			// optional.
			if (videoCodecId == 8 && videoWidth>0 && videoHeight>0)
			{
				WebMWriterGroupItem seTrackGrp = WebMWriterUtils.pushGroupStart(output,174L);
	        	WebMWriterUtils.writeUnsignedInt(output, 215L,videoTrackNumber);
	        	WebMWriterUtils.writeUnsignedInt(output, 131L,1);
	        	WebMWriterUtils.writeBytes(output, 29637L,WebMWriterUtils.generateUUID());
	        	if (frameRate>0)
	        	{
		        	// Worked values: 30 fps gives 1e12 / 30000 = 33,333,333, and 29.97 gives 1e12
		        	// / 29970 = 33,366,700. A positive rate under 0.001 casts to a 0 divisor, and
		        	// the ArithmeticException sends control to the catch, so null is returned.
		        	long defaultDuration = 1000000000000L/(long)(frameRate*1000);
		        	WebMWriterUtils.writeUnsignedLong(output, 2352003L,defaultDuration);
	        	}
	        	
				WebMWriterGroupItem seTrackVideoGrp = WebMWriterUtils.pushGroupStart(output,224L);
	        	WebMWriterUtils.writeUnsignedInt(output, 176L,videoWidth);
	        	WebMWriterUtils.writeUnsignedInt(output, 186L,videoHeight);
				
	        	WebMWriterUtils.writeUnsignedInt(output, 21680L,videoWidth);
	        	WebMWriterUtils.writeUnsignedInt(output, 21690L,videoHeight);
				WebMWriterUtils.popGroupStart(output, seTrackVideoGrp);
				
				WebMWriterUtils.writeString(output, 134L,Base64.replace(-9 - -3,""));
				
				WebMWriterUtils.writeString(output, 21358L,Base64.replace(-51 - -48,""));
			
				WebMWriterUtils.popGroupStart(output, seTrackGrp);
			}

			WebMWriterUtils.popGroupStart(output, seTracksGrp);

			// Reached only when every write succeeded; otherwise buffer stays null.
			buffer = output.getBuffer(true);			
		}
		catch (Exception e)
		{
			// The log line carries the stream context but not the exception.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.replace(7 * 19,"")+stream.getContextStr()+"");
		}
		return buffer;
	}
	
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket amfPacket)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		// The first 5 bytes of the packet data are skipped before parsing; data of 5 bytes or
		// fewer returns null rather than an empty info.
		int offset = 5; 
		byte buffer[] = amfPacket.getData();
		if (buffer.length > offset)
		{
			videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(buffer,offset,buffer.length-offset);
		}
		return videoCodecInfo;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket amfPacket)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		// Same as the video case, but with 2 leading bytes skipped.
		int offset = 2; 
		byte buffer[] = amfPacket.getData();
		if (buffer.length > offset)
		{
			audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(buffer,offset,buffer.length-offset);
		}
		return audioCodecInfo;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte buffer[],int offset,int length)
	{
		final MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
		// The id is set before parsing, so even a failed parse returns a video info with codec id
		// 8 and whatever fields the callbacks had filled.
		videoCodecInfo.setCodecId(8);
		try
		{
			// Covers only buffer[offset, offset+length), and the same length is handed to
			// parseTracks.
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(buffer,offset,offset + length);
			WebMReaderContext amfReaderContext = new WebMReaderContext();
			
			// Local listener that writes parser callbacks into the same videoCodecInfo object this
			// method returns.
			class _1WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoCodecInfo = null;
				public _1WebMVideoContext(MediaCodecInfoVideo videoCodecInfo)
				{
					this.videoCodecInfo = videoCodecInfo;
				}

				@Override
				public void onTrackVideo(long trackNumber,long trackUID,long pixelWidth,long pixelHeight,long[] videoColorSpace,double frameRate,boolean interlaced)
				{
					videoCodecInfo.setDisplayWidth((int)pixelWidth);
					videoCodecInfo.setVideoHeight((int)pixelHeight);
					videoCodecInfo.setDisplayWidth((int)pixelWidth);
					videoCodecInfo.setDisplayHeight((int)pixelHeight);
					// A positive rate from the video element is set without checking, so it also
					// replaces a rate derived earlier in onTrack.
					if (frameRate>0)
						videoCodecInfo.setFrameRate(frameRate);
				}
				@Override
				public void onTrack(long lTrackNumber,long dTrackUid,byte[] lTrackType,long lDefaultDuration,String sCodecID,String sName,byte[] codecPrivate)
				{
					// Derives the rate from the default duration only when no rate is set yet.
					// Together with onTrackVideo, a positive explicit rate therefore wins
					// whichever callback runs first.
					if(videoCodecInfo.getFrameRate()<=0 && lDefaultDuration > 0)
					{
						// The division is on longs, so the fraction is dropped before dividing by
						// 1000: 33,333,333 gives 30000 and then 30.0, and 33,366,700 gives 29970
						// and then 29.97.
						double frameRate = 1000000000000L/lDefaultDuration;
						frameRate = frameRate / 1000;
						videoCodecInfo.setFrameRate(frameRate);
					}
				}
			}
			
			amfReaderContext.setParserListener(new _1WebMVideoContext(videoCodecInfo));

			WebMReaderParser.parseTracks(reader,amfReaderContext,length);
								
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.replace(19 * 49,"")+e.toString());
		}
		return videoCodecInfo;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte buffer[],int offset,int length)
	{
		final MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		// As with video, a failed parse still returns an info carrying codec id 9.
		audioCodecInfo.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(buffer,offset,offset + length);
			WebMReaderContext amfReaderContext = new WebMReaderContext();
			
			class _2WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioCodecInfo = null;
				public _2WebMVideoContext(MediaCodecInfoAudio audioCodecInfo)
				{
					this.audioCodecInfo = audioCodecInfo;
				}

				@Override
				public void onTrack(long lTrackNumber,long dTrackUid,byte[] lTrackType,long lDefaultDuration,String sCodecID,String sName,byte[] codecPrivate)
				{
					// Codec private data replaces the config only when present.
					if (codecPrivate != null)
					{
						audioCodecInfo.setCodecConfig(codecPrivate);
					}
				}

				public void onTrackAudio(double dAudioSamplingFrequency, double dAudioOutputSamplingFrequency, long lAudioChannels, long lAudioBitDepth)
				{
					// Non-positive values are ignored, leaving those fields as the new object had
					// them.
					if (dAudioSamplingFrequency > 0)
						audioCodecInfo.setAudioSampleFrequency((int)dAudioSamplingFrequency);
					if (lAudioChannels > 0)
						audioCodecInfo.setAudioChannels((int)lAudioChannels);
				}

			}
			
			amfReaderContext.setParserListener(new _2WebMVideoContext(audioCodecInfo));

			WebMReaderParser.parseTracks(reader,amfReaderContext,length);
								
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.replace(473 / 71,"")+e.toString());
		}
		return audioCodecInfo;
	}

	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo,int videoTrack,int lastPosition)
	{

    	// These reads sit before the try, so a null videoCodecInfo throws out of this method
    	// instead of being logged.
    	int videoWidth = videoCodecInfo.getDisplayWidth();
    	int videoHeight = videoCodecInfo.getDisplayHeight();        	
    	double frameRate = videoCodecInfo.getFrameRate();

    	WebMWriterOutputStream output = new WebMWriterOutputStream(200);
    	// setPosition is called only for a positive lastPosition; 0 or less leaves the new stream
    	// as constructed.
    	if (lastPosition > 0)
    		output.setPosition(lastPosition);
    	
    	try
    	{
	    	WebMWriterGroupItem seTrackGrp = WebMWriterUtils.pushGroupStart(output,174L);
	    	WebMWriterUtils.writeUnsignedInt(output, 215L,videoTrack);
	    	WebMWriterUtils.writeUnsignedInt(output, 131L,1);
	    	WebMWriterUtils.writeBytes(output, 29637L,WebMWriterUtils.generateUUID());
	    	
	    	if (frameRate>0)
	    	{
	        	// Same duration formula as getWebMHeader, narrowed to int; unlike there, the frame
	        	// rate itself is also written in the video group below.
	        	int defaultDuration = (int)(1000000000000L/(long)(frameRate*1000));
	        	WebMWriterUtils.writeUnsignedLong(output, 2352003L,defaultDuration);
	    	}
	    	
	    	WebMWriterGroupItem seTrackVideoGrp = WebMWriterUtils.pushGroupStart(output,224L);
	    	WebMWriterUtils.writeUnsignedInt(output, 176L,videoWidth);
	    	WebMWriterUtils.writeUnsignedInt(output, 186L,videoHeight);
			
	    	WebMWriterUtils.writeUnsignedInt(output, 21680L,videoWidth);
	    	WebMWriterUtils.writeUnsignedInt(output, 21690L,videoHeight);
	    	if (frameRate>0)
	    	{
	        	WebMWriterUtils.writeDouble(output, 2327523L,frameRate);    		
	    	}

			WebMWriterUtils.popGroupStart(output, seTrackVideoGrp);
		
			WebMWriterUtils.writeString(output, 134L,Base64.replace(9 + 28,""));
			
			WebMWriterUtils.writeString(output, 21358L,JSON.insert("",-63 - 5));
		
	        WebMWriterUtils.popGroupStart(output, seTrackGrp);
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.replace(57 * 7,"")+e.toString());
		}
		// The buffer is returned even after a caught write error, whereas getWebMHeader returns
		// null in that case.
		return output.getBuffer(true);
	}

	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo,int audioTrack,int lastPosition)
	{
    	int audioChannels = audioCodecInfo.getAudioChannels();
    	int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();        	
    	int audioSampleSize = 16;
    	byte codecConfig[] = audioCodecInfo.getCodecConfig();
    	
    	// Initial size passed to the output stream: 200 plus the codec config length, for example
    	// 202 for a 2-byte config.
    	int bufferSize = 200; 
    	if (codecConfig != null)
    		bufferSize += codecConfig.length;
    	
    	WebMWriterOutputStream output = new WebMWriterOutputStream(bufferSize);
    	if (lastPosition > 0)
    		output.setPosition(lastPosition);
    	
    	try
    	{
	    	WebMWriterGroupItem seTrackGrp = WebMWriterUtils.pushGroupStart(output,174L);
	    	WebMWriterUtils.writeUnsignedInt(output, 215L,audioTrack);
	    	WebMWriterUtils.writeUnsignedInt(output, 131L,2);
			WebMWriterUtils.writeBytes(output, 29637L,WebMWriterUtils.generateUUID());

			WebMWriterGroupItem seTrackAudioGrp = WebMWriterUtils.pushGroupStart(output,225L);
			WebMWriterUtils.writeUnsignedInt(output, 159L,audioChannels);
			WebMWriterUtils.writeDouble(output, 181L, (double)audioSampleRate);
			// Unlike the audio entry in getWebMHeader, this one also writes the fixed sample size
			// of 16.
			WebMWriterUtils.writeUnsignedInt(output, 25188L, audioSampleSize);
			WebMWriterUtils.popGroupStart(output, seTrackAudioGrp);

			WebMWriterUtils.writeString(output, 134L,Base64.replace(-41 - 35,""));
			if (codecConfig != null)
			{
				WebMWriterUtils.writeBytes(output, 25506L,codecConfig);
			}
			WebMWriterUtils.writeString(output, 21358L,Base64.replace(11 * 59,""));
	        WebMWriterUtils.popGroupStart(output, seTrackGrp);
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.replace(3 * 51,"")+e.toString());
		}
		return output.getBuffer(true);
	}
}
