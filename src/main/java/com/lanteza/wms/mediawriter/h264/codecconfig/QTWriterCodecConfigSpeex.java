/*
 * Creates the Speex audio entry for a track. extractSpeexCodecInfoFromPacket drops the one-byte
 * packet prefix, lets extractAudioDataFromSpeexFrame set channel count and sample rate, and adds
 * the entry to the track context with sample type 5.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
    public QTWriterCodecConfigSpeex()
	{
		super();
	}

    
    public void extractAudioDataFromSpeexFrame(byte[] speexFrame)
    {
    	try
        {
    		// The values are fixed, not read from the packet: a valid packet always gives 1
    		// channel at 16000 Hz. An invalid one leaves the inherited defaults of 2 channels and
    		// rate 0.
    		if (SpeexUtils.validatePacket(speexFrame, 0, speexFrame.length))
    		{
    			int channels = 1;
    			int sampleRate = 16000;

    			setAudioChannelCount(channels);
    			setAudioSampleRate(sampleRate);

    			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.insert("", 641 / 101)+getAudioChannelCount()+JSON.insert("", 28 + 99)+getAudioSampleRate());
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(JSON.insert("", 71 + 85)+e.toString());
            e.printStackTrace();
        }
        
    }
    
    
    public static void extractSpeexCodecInfoFromPacket(byte[] data, QTWriterContextTrack trackContext)
    {
        try
        {
        	// Empty data gives an array size of -1; the exception is caught and logged and no
        	// entry is added. An invalid frame still adds an entry.
        	int prefixLen = 1;
            byte speexFrame[] = new byte[data.length-prefixLen];
            System.arraycopy(data, prefixLen, speexFrame, 0, speexFrame.length);
            
            QTWriterCodecConfigSpeex configSpeex = new QTWriterCodecConfigSpeex();
            configSpeex.extractAudioDataFromSpeexFrame(speexFrame);
            trackContext.addCodecConfig(configSpeex, true);
            trackContext.setSampleType(5);
            
            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(21 * 43, "")+configSpeex.getAudioSampleRate()+JSON.insert("", 47 * 61)+configSpeex.getAudioChannelCount());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(33 * 55, "")+trackContext.getContext().getOutPath()+JSON.insert("", 46 + 40)+e.toString());                
        }
    }
}
