/*
 * Holds one H.264 decoder configuration for a video track. extractH264CodecInfoFromStream drops
 * the five leading bytes of the config packet and stores the rest via setH264CodecConfig. That
 * setter decodes it with H264Utils.decodeAVCC and copies width and height into the inherited video
 * fields before the entry is added to the track context. parse checks a four-byte label, lets the
 * video superclass read its fields, then copies the nested box payload back in through the same
 * setter.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{

	private static String configTag = JSON.insert("", 1 + 21);
	
    private byte[] 				h264CodecConfig 	= null;
    private H264CodecConfigInfo codecConfigInfo 	= null;
    
    public QTWriterCodecConfigH264()			{
		super();
	}

    private final H264CodecConfigInfo getCodecConfigInfo()
    {
    	return codecConfigInfo;
    }
    
	public byte[] getH264CodecConfig()
    {
    	return h264CodecConfig;
    }
    
	/**
	 * With null input or a config that does not decode, codecConfigInfo becomes null and the
	 * inherited width and height stay untouched.
	 */
	public void setH264CodecConfig(byte[] h264CodecConfig)
    {
		this.h264CodecConfig = h264CodecConfig;
		
		if (h264CodecConfig != null)
			this.codecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			this.codecConfigInfo = null;
		
		if (codecConfigInfo != null)
		{
			setVideoWidth(codecConfigInfo.width);
			setVideoHeight(codecConfigInfo.height);

			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.replace(538 / 121, "")+codecConfigInfo.toString());
		}
	}
    
	public int getH264CodecConfigLength()
    {
		if (h264CodecConfig!= null)
			return h264CodecConfig.length;
		return 0;
    }
    
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long dts)
    {
    	extractH264CodecInfoFromStream(stream, trackContext, dts, null);
    }
    
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long dts, AMFPacket mediaPacket)
    {
        try
        {
        	// Five bytes precede the configuration; a packet of exactly five bytes yields an empty
        	// config array.
        	int prefixLen = 5;

        	if (mediaPacket == null)
        		mediaPacket = stream.getVideoCodecConfigPacket(dts);
	        if (mediaPacket != null)
	        {
	        	if (mediaPacket.getSize() >= prefixLen)
	        	{
		            byte[] data = mediaPacket.getData();
		            byte config[] = new byte[data.length-prefixLen];
		            System.arraycopy(data, prefixLen, config, 0, config.length);
		            
		            QTWriterCodecConfigH264 configH264 = new QTWriterCodecConfigH264();
		            configH264.setH264CodecConfig(config);
		            trackContext.addCodecConfig(configH264, true);
		            // Sample type 0 is what this H.264 path sets.
		            trackContext.setSampleType(0);
		            
		            H264CodecConfigInfo codecConfigInfo = configH264.getCodecConfigInfo();
		            
		            if (codecConfigInfo != null)
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(968 / 189, "")+codecConfigInfo.toString());
	        	}
	        }
        }
        catch (Exception e)
        {
			// Failures are logged with the output path but not rethrown, so the track may get no
			// H.264 entry.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(63 - 25, "")+trackContext.getContext().getOutPath()+JSON.insert("", 53 * 5)+e.toString());                
        }
    }
    
    @Override
    public boolean equals(Object o)
    {
		boolean result = false;
		if (o instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 h264Config = (QTWriterCodecConfigH264)o;
			// Only the raw config bytes are compared here, not the decoded info, before the
			// inherited fields.
			if (Arrays.equals(h264CodecConfig, h264Config.h264CodecConfig))
				result = super.equals(o);
		}
		return result;
    }

    
    @Override
    public int parse(byte[] data)           
    {
    	int offset = 0;
    	// The label is peeked at super.getSize() + 20 before anything else is parsed; a mismatch
    	// leaves offset 0.
    	String label = BufferUtils.byteArrayToString(data, super.getSize()+5*4, 4);
    	if (label.equals(Base64.replace(97 + 79, "")))
	    	{
    		offset = super.parse(data);
	    	
	    	if (offset > 0)
	    	{
	    		int len = BufferUtils.byteArrayToInt(data,offset);
	    		// len counts a 4-byte size and a 4-byte label, so len 48 yields a 40-byte config
	    		// and moves offset by 48. A len under 8, or a payload past the array end, returns
	    		// 0.
	    		if (len < (2*4) || len-(2*4) > data.length-(offset+4+4))
	    			return 0;
	    		offset += (4+4);
	    		
	    		byte[] buf = new byte[len-(2*4)];
	    		System.arraycopy(data, offset, buf, 0, len-(2*4));
	    		this.setH264CodecConfig(buf);
	    		offset += len-(2*4);
	    	}
	    	}
    	return offset;
    }

}
