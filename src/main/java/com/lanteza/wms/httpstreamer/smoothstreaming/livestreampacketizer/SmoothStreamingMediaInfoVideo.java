/*
 * Describes one video track: bitrate, coded size, display size, duration, FourCC and codec private
 * data. It converts to and from a binary layout written with DataOutputStream. serialize always
 * writes version 2. deserialize accepts version 1, which has no display size, and later versions.
 * Fields are read in the order they are written, so both methods must change together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo {
	/**
	 * The numeric fields keep these defaults until a setter or deserialize overwrites them.
	 */
	private int videoBitrate = -1;
	private int videoWidth = -1;
    private int videoHeight = -1;
    private int displayWidth = -1;
    private int displayHeight = -1;
    private long videoTrackDuration = 0l;
    private String videoFourCC = "";
    private byte[] videoCodecPrivateData = null;

    /**
     * On any exception the error is logged and the partly filled object is still returned, never
     * null.
     */
    static public SmoothStreamingMediaInfoVideo deserialize(byte bytes[], int off, int len)
    {
    	SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
    	try
    	{
	    	ByteArrayInputStream bais = new ByteArrayInputStream(bytes, off, len);
	    	DataInputStream dis = new DataInputStream(bais);
	    	
	    	byte version = dis.readByte();
	    	mediaInfoVideo.videoBitrate = dis.readInt();
	    	// The display size starts as a copy of the coded size. Version 1 data, which carries
	    	// no display fields, therefore ends up with display equal to coded.
	    	mediaInfoVideo.displayWidth = mediaInfoVideo.videoWidth = dis.readInt();
	    	mediaInfoVideo.displayHeight = mediaInfoVideo.videoHeight = dis.readInt();
	    	mediaInfoVideo.videoTrackDuration = dis.readLong();
	    	mediaInfoVideo.videoFourCC = dis.readUTF();
	    	// The length is read as a signed short. Zero or a negative value leaves
	    	// videoCodecPrivateData null.
	    	int cdlen = dis.readShort();
	
	    	if (cdlen>0)
	    	{
	    		mediaInfoVideo.videoCodecPrivateData = new byte[cdlen]; 
	    		dis.read(mediaInfoVideo.videoCodecPrivateData);
	    	}
	    	
	    	// V2
	    	if (version>1)
	    	{
		    	mediaInfoVideo.displayWidth = dis.readInt();
		    	mediaInfoVideo.displayHeight = dis.readInt();
	    	}
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.replace(23,"")+ex.toString());
    	}
    	
    	return mediaInfoVideo;
    }

    /**
     * Writes, in order: version byte 2, bitrate, width, height, duration as a long, FourCC as
     * modified UTF-8, a short length with the codec data, then the display width and height. With
     * an empty FourCC and no codec data this is 33 bytes. It returns null if writing fails.
     */
    public byte[] serialize()
    {
    	byte[] bytes = null;
    	try
    	{
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        
	        dos.writeByte(2);
	        dos.writeInt(videoBitrate);
	        dos.writeInt(videoWidth);
	        dos.writeInt(videoHeight);
	        dos.writeLong(videoTrackDuration);
	        dos.writeUTF((videoFourCC != null)?videoFourCC:"");
	        if (videoCodecPrivateData != null)
	        {
	        	dos.writeShort(videoCodecPrivateData.length);
	            dos.write(videoCodecPrivateData);
	        }
	        else
	        	dos.writeShort(0);
	        
	        // The display size is appended after the codec data, where the version greater than 1
	        // branch of deserialize expects it.
	        dos.writeInt(displayWidth);
	        dos.writeInt(displayHeight);

	        bytes = baos.toByteArray();
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.insert("",3)+ex.toString());
    	}
    	
    	return bytes;
    }

	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
}
