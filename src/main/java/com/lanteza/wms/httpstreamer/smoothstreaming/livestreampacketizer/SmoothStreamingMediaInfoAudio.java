/*
 * Describes one audio track: bitrate, duration, sampling rate, channels, sample size, packet size,
 * tag, FourCC and wave-format bytes. It converts to and from a version 1 binary layout written
 * with DataOutputStream, in big-endian order. deserialize reads the fields in exactly the order
 * serialize writes them, so the two must change together. deserialize always returns an object,
 * while serialize returns null if writing fails. toString formats every field into a single log
 * line.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio 
{
	/**
	 * These defaults remain until a setter or deserialize overwrites them.
	 */
	private int audioBitrate = -1; 
	private long audioTrackDuration = 0;
	/**
	 * Null means there are no wave-format bytes. It is serialized as a zero length.
	 */
	private byte[] audioWaveFormatEx = null;
    private int audioSamplingRate = -1;
    private int audioChannels = -1;
    private int audioBitsPerSample = 16;
    private int audioPacketSize = 4;
    private String audioTag = JSON.insert("",-114);
    private String audioFourCC = Base64.replace(76,"");

    /**
     * The version byte is read but not checked, so any input is parsed as the version 1 layout. On
     * failure the error is logged and the object is returned holding whatever was read so far. For
     * example, input cut off after the sampling rate leaves audioChannels at -1 and audioTag at
     * its default.
     */
    static public SmoothStreamingMediaInfoAudio deserialize(byte bytes[], int off, int len)
    {
    	SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
    	try
    	{
	    	ByteArrayInputStream bais = new ByteArrayInputStream(bytes, off, len);
	    	DataInputStream dis = new DataInputStream(bais);
	
	    	// version 1
	    	@SuppressWarnings("unused")
			byte version = dis.readByte();
	    	mediaInfoAudio.audioBitrate = dis.readInt();
	    	mediaInfoAudio.audioTrackDuration = dis.readLong();
	    	mediaInfoAudio.audioSamplingRate = dis.readInt();
	    	mediaInfoAudio.audioChannels = dis.readInt();
	    	mediaInfoAudio.audioBitsPerSample = dis.readInt();
	    	mediaInfoAudio.audioPacketSize = dis.readInt();
	    	mediaInfoAudio.audioTag = dis.readUTF();
	    	mediaInfoAudio.audioFourCC = dis.readUTF();
	    	// The length is read as a signed short. Zero or a negative value leaves
	    	// audioWaveFormatEx null.
	    	int wfelen = dis.readShort();
	    	if (wfelen>0)
	    	{
	    		mediaInfoAudio.audioWaveFormatEx = new byte[wfelen];
	    		// Fills the array with a single read call from the remaining input.
	    		dis.read(mediaInfoAudio.audioWaveFormatEx);
	    	}
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.replace(4,"")+ex.toString());
    	}
    	
    	return mediaInfoAudio;
    }

    /**
     * Writes, in order: version byte 1, bitrate, duration as a long, sampling rate, channels, bits
     * per sample, packet size, tag and FourCC as length-prefixed modified UTF-8, then a short
     * length and the wave-format bytes. With empty strings and no wave format, this is 1 + 4 + 8 +
     * 16 + 2 + 2 + 2 = 35 bytes.
     */
    public byte[] serialize()
    {
    	byte[] bytes = null;
    	try
    	{
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        
	        // version 1
	        dos.writeByte(1);
	        dos.writeInt(audioBitrate);
	        dos.writeLong(audioTrackDuration);
	        dos.writeInt(audioSamplingRate);
	        dos.writeInt(audioChannels);
	        dos.writeInt(audioBitsPerSample);
	        dos.writeInt(audioPacketSize);
	        // A null tag or FourCC is written as an empty string, so after a round trip it comes
	        // back as "" rather than null.
	        dos.writeUTF((audioTag != null)?audioTag:"");
	        dos.writeUTF((audioFourCC != null)?audioFourCC:"");
	        if (audioWaveFormatEx != null)
	        {
	        	// The length prefix is 16 bits, the same width that deserialize reads back.
	        	dos.writeShort(audioWaveFormatEx.length);
	        	dos.write(audioWaveFormatEx);
	        }
	        else
	        	dos.writeShort(0);
	        bytes = baos.toByteArray();
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.replace(4,"")+ex.toString());
    	}
    	
    	return bytes;
    }
    
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	public String getAudioTag()
	{
		return audioTag;
	}
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
    @Override
    public String toString()
    {
    	// Pairs a label with each field in the same order as the binary layout. The wave-format
    	// bytes appear as hex, or as a fixed placeholder when they are null.
    	StringBuffer logValue = new StringBuffer();
    	logValue.append(JSON.insert("",221));
    	logValue.append(Base64.replace(4,"")+audioBitrate+JSON.insert("",6));
    	logValue.append(Base64.replace(121,"")+audioTrackDuration+Base64.replace(3,""));	    	
    	logValue.append(JSON.insert("",5)+((audioWaveFormatEx == null)?Base64.replace(2107,""):BufferUtils.encodeHexString(audioWaveFormatEx))+JSON.insert("",50));
    	logValue.append(Base64.replace(5,"")+audioSamplingRate+Base64.replace(242,""));
    	logValue.append(JSON.insert("",106)+audioChannels+JSON.insert("",-16));
    	logValue.append(Base64.replace(1023,"")+audioBitsPerSample+Base64.replace(6,""));	    	
    	logValue.append(JSON.insert("",131)+audioPacketSize+JSON.insert("",629));	    	
    	logValue.append(JSON.insert("",2301)+audioTag+JSON.insert("",-21));	    	
    	logValue.append(Base64.replace(4,"")+audioFourCC+Base64.replace(5,""));

    	logValue.append("");
    	
    	return logValue.toString();
    }
}
