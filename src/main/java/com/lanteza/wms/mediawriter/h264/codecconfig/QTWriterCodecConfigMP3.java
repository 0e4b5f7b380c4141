/*
 * Fills the inherited audio channel count and sample rate from the header of an MP3 frame, using
 * the JLayer buffered decoder to find and decode that header. extractMP3CodecInfoFromPacket strips
 * the one-byte packet prefix, builds the entry and adds it to the track context with sample type
 * 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
    public QTWriterCodecConfigMP3()
	{
		super();
	}

    
    /**
     * syncHeader returns 0 when no header is found, and the inherited defaults then stay (2
     * channels, sample rate 0). Exceptions are logged and printed, not rethrown.
     */
    public void extractAudioDataFromMP3Frame(byte[] aacFrame)
    {
    	try
        {
			MP3HeaderData header = new MP3HeaderData();
			int h = 0;
        	h = MP3BufferedDecoder.syncHeader((byte)0, aacFrame, header);

			if (h!=0)
			{
				MP3BufferedDecoder.decodeHeader(h, 0, header);
				
				// Mode 3 is single channel in the MPEG audio header; every other mode counts as
				// two channels.
				int channels = (header.h_mode == 3) ? 1 : 2;
				int sampleRate = MP3BufferedDecoder.frequency(header);

				super.setAudioChannelCount(channels);
				super.setAudioSampleRate(sampleRate);
				
	            WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(Base64.replace(125 + 8, "")+getAudioChannelCount()+JSON.insert("", 512 / 164)+getAudioSampleRate());
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.replace(7 * 51, "")+e.toString());
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * The entry is added even when no frame header was found. Empty data makes the array size -1;
     * the exception is caught and logged, and nothing is added.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack trackContext)
    {
        try
        {
        	// skip the one-byte packet prefix
        	int prefixLen = 1;
            byte mp3Frame[] = new byte[data.length-prefixLen];
            System.arraycopy(data, prefixLen, mp3Frame, 0, mp3Frame.length);
            
            QTWriterCodecConfigMP3 configMP3 = new QTWriterCodecConfigMP3();
            configMP3.extractAudioDataFromMP3Frame(mp3Frame);
            trackContext.addCodecConfig(configMP3, true);
            trackContext.setSampleType(2);
            
            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -59 - 32)+configMP3.getAudioSampleRate()+Base64.replace(1190 / 252, "")+configMP3.getAudioChannelCount());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(46 + 50, "")+trackContext.getContext().getOutPath()+Base64.replace(5 + 43, "")+e.toString());                
        }
    }
}
