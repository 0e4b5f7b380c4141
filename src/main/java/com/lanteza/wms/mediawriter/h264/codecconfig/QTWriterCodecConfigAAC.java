/*
 * Holds one AAC decoder configuration for a track and converts it to or from an MPEG-4 elementary
 * stream descriptor. extractAACCodecInfoFromStream strips the packet prefix and passes the config
 * bytes to setAACCodecConfig. That method decodes them and copies channel count and sample rate
 * into the inherited audio fields, and the entry is then registered with the track context.
 * getESDSData writes the descriptor chain with tags 3, 4, 5 and 6. parse walks the same chain
 * after the inherited audio fields and restores the config through setAACCodecConfig, so the
 * derived audio values follow.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
    /**
     * Four-byte version and flags word that opens the descriptor data; getESDSData writes it first
     * and parse refills it.
     */
    private int 			esdsVersion 			= 0;
    private String 			codecFourCC				= Base64.replace(49 * 55, "");
    private byte[]	 		aacCodecConfig			= null;
    private AACFrame        aacCodecConfigInfo		= null;
    
    /**
     * Only parseESDescriptor sets esId; getESDSData writes the caller's sampleType into that slot
     * instead.
     */
    private short           esId					= 0;
    private byte            streamPriority			= 0;
    /**
     * objectType 0x40 and streamType 0x15 are the only values parseESDescriptor accepts.
     */
    private byte            objectType				= (byte)0x40;
    private byte            streamType				= (byte)0x15;
    private int             bufferSize 				= 0;
    private int             maxBitrate				= 0;
    private int             avgBitrate				= 0;
    
    /**
     * Written as the single payload byte of the tag 6 descriptor; parse rejects any value but
     * 0x02.
     */
    private byte            audioProfile 			= (byte)0x02;

    public QTWriterCodecConfigAAC()
	{
		super();
	}
     
    /**
     * Fixed bytes of getESDSData without the config: 4 version + 2 tag/length of tag 3 + 2 id + 1
     * priority + 2 tag/length of tag 4 + 13 decoder fields + 3 for the tag 6 descriptor = 27.
     */
    private static int headerSize 					= 0x1B; //27
    
    public AACFrame getAACCodecConfigInfo()
    {
    	return aacCodecConfigInfo;
    }
    
    public byte[] getAACCodecConfig()
    {
        return aacCodecConfig;
    }

    
    /**
     * When decoding yields info, the inherited channel count and sample rate are overwritten. With
     * null input or a config that does not decode, the info becomes null and the inherited audio
     * values stay as they were.
     */
    public void setAACCodecConfig(byte[] aacCodecConfig)
    {
		this.aacCodecConfig = aacCodecConfig;

    	if (aacCodecConfig != null)
			this.aacCodecConfigInfo = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
    	else
    		this.aacCodecConfigInfo = null;

		if (aacCodecConfigInfo != null)
		{
			int channels = aacCodecConfigInfo.getChannels();
			int sampleRate = aacCodecConfigInfo.getSampleRate();
			super.setAudioChannelCount(channels);
			super.setAudioSampleRate(sampleRate);
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.insert("", -43 - 31) + aacCodecConfigInfo.toString());
		}
    }
    
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long dts)
    {
    	extractAACCodecInfoFromStream(stream, trackContext, dts, null);
    }
    
    /**
     * Without a given packet, the stream's audio config packet for dts is fetched. Exceptions are
     * logged with the output path and a stack trace, not rethrown, so the track may get no AAC
     * entry.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long dts, AMFPacket mediaPacket)
    {
        try
        {
        	// The first two packet bytes precede the config; the size check of at least 4 leaves
        	// at least two config bytes.
        	int prefixLen = 2;

        	if (mediaPacket == null)
        		mediaPacket = stream.getAudioCodecConfigPacket(dts);
        	
	        if (mediaPacket != null && mediaPacket.getSize() >= 4)
	        {
	            byte[] data = mediaPacket.getData();
	            byte config[] = new byte[data.length-prefixLen];
	            System.arraycopy(data, prefixLen, config, 0, config.length);
	            
	            QTWriterCodecConfigAAC configAAC = new QTWriterCodecConfigAAC();
	            configAAC.setAACCodecConfig(config);
	            trackContext.addCodecConfig(configAAC, true);
	            // This AAC path sets sample type 1; the H.264, MP3 and Speex paths set 0, 2 and 5.
	            trackContext.setSampleType(1);
	            
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 45 - 1) + configAAC.getAudioSampleRate() + JSON.insert("", 1600 / 229)+configAAC.getAudioChannelCount());

	        }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 7*5) + trackContext.getContext().getOutPath()+JSON.insert("", 53 - 15)+e.toString());                

        	e.printStackTrace();
        }
    }

    // size of the decoder specific info descriptor (tag, length and config bytes)
    private final int encodeHeader(){
        if(aacCodecConfig != null){
            // The two extra bytes are the tag and length; a 2-byte config gives 4, and 0 makes
            // getESDSData omit the tag 5 descriptor.
            return aacCodecConfig.length + 2;
        }else{
            return 0;
        }
    }
    
    /**
     * The array is exactly headerSize + encodeHeader() bytes and each descriptor length is one
     * byte. For a 2-byte config the array is 31 bytes, tag 3 gets length 25 (everything after its
     * length byte), and tag 4 gets length 17 (13 decoder bytes plus the 4-byte tag 5 descriptor).
     */
    public byte[] getESDSData(int sampleType)
    {
        int offset              = 0;
        byte[] esdsData         = new byte[headerSize + encodeHeader()];
        
        BufferUtils.intToByteArray(esdsVersion,                 esdsData, offset, 4);   offset += 4;
        esdsData[offset++] 			= 3;
        esdsData[offset++] 			= (byte)(esdsData.length - 6);
        // The caller's sampleType fills the two-byte id slot of the tag 3 descriptor.
        BufferUtils.intToByteArray(sampleType,                  esdsData, offset, 2);   offset += 2;
        esdsData[offset++]          = streamPriority; 
        
        // decoder config tag
        esdsData[offset++]          = 4;
        esdsData[offset++]          = (byte)(13 + encodeHeader()); // stream structure length
        esdsData[offset++]          = objectType;
        esdsData[offset++]          = streamType;
        
        // Buffer size takes 3 bytes and each bitrate 4; all three stay 0 unless parse has set
        // them.
        BufferUtils.intToByteArray(bufferSize,                  esdsData, offset, 3);   offset += 3;
        BufferUtils.intToByteArray(maxBitrate,                  esdsData, offset, 4);   offset += 4;
        BufferUtils.intToByteArray(avgBitrate,                  esdsData, offset, 4);   offset += 4;      
        
        // put the aac codec config in here
        if(encodeHeader() != 0){
	        esdsData[offset++]      = 5;
	        esdsData[offset++]      = (byte)aacCodecConfig.length;
	        System.arraycopy(aacCodecConfig, 0, esdsData, offset, aacCodecConfig.length);
	        offset += aacCodecConfig.length;
        }
        
        // sl config descriptor
        esdsData[offset++]      = 6;
        esdsData[offset++]      = 1;
        esdsData[offset++]      = audioProfile;
       
        return esdsData;
    }
    
    @Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC src = (QTWriterCodecConfigAAC)obj;
			// Equal only when the decoded info, the raw config bytes and the inherited audio and
			// base fields all match.
			if (this.aacCodecConfigInfo.equals(src.aacCodecConfigInfo) && Arrays.equals(this.aacCodecConfig, src.aacCodecConfig))
				result = super.equals(obj);
		}
		return result;
	}
    
    @Override
    public int parse(byte[] data)           
    {
    	// super.parse returns 0 on failure, otherwise the offset after the inherited audio fields;
    	// the box size, 4-byte label and version word follow there.
    	int offset = super.parse(data);
    	if (offset>0)
    	{
	    	int size = BufferUtils.byteArrayToInt(data,offset);	offset += 4;
	    	String label = BufferUtils.byteArrayToString(data,offset,4); offset += 4;
	    	
	    	// Any other label makes the whole parse return 0.
	    	if (label.equals(JSON.insert("", -35 - -51)))
	    	{
	    		esdsVersion = BufferUtils.byteArrayToInt(data,offset); offset += 4;
	    	}
	    	else
	    	{
	    		size = 0;
	    		return size;
	    	}
	    	
	    	offset = parseESDescriptor(data,offset);

    	}
    	return offset;
    }
    
    
    /**
     * Returns the offset after the tag 6 descriptor, or 0 when a tag, type or bound check fails.
     * Fields read before a failing check keep their new values, and setAACCodecConfig may already
     * have run.
     */
    private final int parseESDescriptor(byte[] data,int offs)
    {
    	int offset = offs;
    	byte tagCode = data[offset++];
    	byte desLen = data[offset++];
    	
    	if (tagCode != 3)
    	{
    		return 0;
    	}
    	esId = BufferUtils.byteArrayToShort(data,offset);offset += 2;
    	streamPriority = data[offset++];

    	byte dcTagCode = data[offset++];
    	byte dcTagLen = data[offset++];

    	objectType = data[offset++];
    	streamType = data[offset++];
    	
    	if (dcTagCode != 4 || objectType != (byte)0x40 || streamType != 0x15)
    	{
    		return 0;
    	}
    	
    	bufferSize = BufferUtils.byteArrayToInt(data,offset,3); offset += 3;
    	maxBitrate = BufferUtils.byteArrayToInt(data,offset); offset += 4;
    	avgBitrate = BufferUtils.byteArrayToInt(data,offset); offset += 4;
    	
    	byte dsiTagCode = data[offset++];
    	byte dsiTagLen = data[offset++];
    	
    	if (dsiTagCode != 5)
    		return 0;

    	// Lengths are signed bytes, so 128 and above read as negative and are rejected; the +3
    	// keeps room for the tag 6 descriptor after the config.
    	if (dsiTagLen < 0 || dsiTagLen + 3 > data.length - offset)
    		return 0;

    	
    	
    	byte[] aacConfig = new byte[dsiTagLen];
    	System.arraycopy(data, offset, aacConfig, 0, dsiTagLen);
    	
    	// This also refreshes channel count and sample rate from the restored config.
    	setAACCodecConfig(aacConfig);
    	
    	offset += dsiTagLen;
    	
    	byte slTagCode = data[offset++];
    	byte slTagLen = data[offset++];
    	audioProfile = data[offset++];
    	
    	if (slTagCode != 6 || slTagLen != 1 || audioProfile != (byte)0x02)
    		return 0;
    	

    	
    	return offset;
    }
}
