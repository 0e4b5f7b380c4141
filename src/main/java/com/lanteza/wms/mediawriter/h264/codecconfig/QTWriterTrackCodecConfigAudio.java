/*
 * Audio layer of a track sample description entry: adds channel count, sample size, compression id
 * and flags, and sample rate after the 4 base bytes. encodeHeader writes these 20 bytes unless
 * pre-formatted bytes were set. parse reads them back after the base fields and returns 0 for a
 * non-zero encoding version or non-zero compression flags. Codec subclasses set channel count and
 * sample rate from their own config data.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{

    /**
     * Bytes written after the base: audio version 4, then six 2-byte fields; getSize adds the base
     * 4 to give 20.
     */
    public static int DATA_SIZE             = 4*4;
    
    private int         audioSampleRate     = 0;
    private short       reserved            = 0;
    /**
     * Defaults that remain when a codec subclass finds no values: 2 channels, 16-bit samples, rate
     * 0.
     */
    private int         audioChannelCount   = 2;
    private short       sampleSize          = 16;
    private short       compressionId       = 0;
    /**
     * samplesPerPacket, bytesPerPacket, bytesPerFrame and bytesPerSample are not written by
     * encodeHeader, read by parse or compared in equals.
     */
    private int         samplesPerPacket    = 1024;
    private int         bytesPerPacket      = 1;
    private int         bytesPerFrame       = 1;
    private int         bytesPerSample      = 2;
    private int         audioVersion		= 0;
    private short		compressionFlags	= 0;

    public QTWriterTrackCodecConfigAudio()    		{		}
    	
    @Override
    public void  setEncodingRevision(short ver)        { super.setEncodingRevision((short)0); }

	public int getAudioSampleRate()	{ return audioSampleRate; }
	public void setAudioSampleRate(int audioSampleRate) {this.audioSampleRate = audioSampleRate;}

	public int getAudioChannelCount() { return audioChannelCount; }
	public void setAudioChannelCount(int audioChannelCount) {this.audioChannelCount = audioChannelCount;}

    public short getSampleSize() { return sampleSize; }
	public void setSampleSize(short sampleSize) {this.sampleSize = sampleSize;}
	
    public short getCompressionId() { return compressionId; }
	public void setCompressionId(short compressionId) {this.compressionId = compressionId;}
	
    public int getSamplesPerPacket() { return samplesPerPacket; }
	public void setSamplesPerPacket(int samplesPerPacket) {this.samplesPerPacket = samplesPerPacket;}

    public int getBytesPerPacket() { return bytesPerPacket; }
	public void setBytesPerPacket(int bytesPerPacket) {this.bytesPerPacket = bytesPerPacket;}
	
    public int getBytesPerFrame() { return bytesPerFrame; }
	public void setBytesPerFrame(int bytesPerFrame) {this.bytesPerFrame = bytesPerFrame;}
	
    public int getBytesPerSample() { return bytesPerSample; }
	public void setBytesPerSample(int bytesPerSample) {this.bytesPerSample = bytesPerSample;}
	
	@Override
	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();
		else
			return encodeHeader();
	}
	
	@Override
	public int getSize() { return super.getSize() + QTWriterTrackCodecConfigAudio.DATA_SIZE; }
	
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterTrackCodecConfigAudio)
		{
			QTWriterTrackCodecConfigAudio src = (QTWriterTrackCodecConfigAudio)obj;
			// The reserved field and the per-packet sizes take no part in equality.
			if (this.audioVersion == src.audioVersion &&
				this.audioChannelCount == src.audioChannelCount &&
				this.sampleSize == src.sampleSize &&
				this.compressionId == src.compressionId &&
				this.compressionFlags == src.compressionFlags &&
				this.audioSampleRate == src.audioSampleRate)
				result = super.equals(obj);
		}
		return result;
	}
	
    @Override
    public int parse(byte[] data)           
    {
    	int offset = super.parse(data);
    	
    	// Only encoding version 0 is read; any other version returns 0.
    	if (getEncodingVersion()!=0)
    		offset = 0;
    	else if (offset > 0)
    	{
        	audioVersion = BufferUtils.byteArrayToInt(data, offset); 	offset += 4;
        	audioChannelCount = BufferUtils.byteArrayToShort(data, offset);	offset += 2;
        	sampleSize =BufferUtils.byteArrayToShort(data, offset);	offset += 2;
        	// Compression id is skipped, not read.
        	offset += 2;
        	compressionFlags =BufferUtils.byteArrayToShort(data, offset);	offset += 2;
        	// Masked to 16 unsigned bits, so 0xAC44 gives 44100 rather than a negative value.
        	audioSampleRate = (BufferUtils.byteArrayToShort(data, offset) & 0xFFFF);	offset += 2;
        	reserved =BufferUtils.byteArrayToShort(data, offset);	offset += 2;
    	}
    	
    	// Checked even when the base parse failed, using whatever the flags field already holds.
    	if (compressionFlags!=0)
    		offset = 0;
    	
		return offset;
    }
    
    private final byte[] encodeHeader()
    {
        int offset = 0;
        byte[] option = new byte[this.getSize()];

        // super.getBytes() is the 4-byte version and revision here, because this path only runs
        // for entries without pre-formatted bytes.
        System.arraycopy(super.getBytes(), 0, option, offset, super.getSize()); offset += super.getSize();
        BufferUtils.intToByteArray(0, option, offset, 4);	offset += 4; 			// audio version, written as zero
        BufferUtils.intToByteArray(audioChannelCount, option, offset, 2);	offset += 2;
        BufferUtils.intToByteArray(sampleSize, option, offset, 2);	offset += 2;
        BufferUtils.intToByteArray(compressionId, option, offset, 2);	offset += 2;
        BufferUtils.intToByteArray(compressionFlags, option, offset, 2);	offset += 2;
        BufferUtils.intToByteArray(audioSampleRate, option, offset, 2);	offset += 2;
        BufferUtils.intToByteArray(reserved, option, offset, 2);		offset += 2;
        
        return option;
    }
}
