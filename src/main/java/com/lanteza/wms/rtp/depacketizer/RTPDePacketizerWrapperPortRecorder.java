/*
 * Records every RTP and RTCP packet of a track to a file while forwarding each call unchanged to
 * an inner depacketizer. startup asks the application's stream file mapper for a file named after
 * the stream name plus the track's RTP input port and opens it, and shutdown closes it. Between
 * those calls each packet is appended as a record: a header string's bytes, then the length and
 * the elapsed time from the first recorded packet (each through BufferUtils.longToByteArray), then
 * the payload. A single lock object serializes the writes, the open and the close.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;

	/**
	 * Set by startup from the stream file mapper; after that it appears only in log messages.
	 */
	private java.io.File								file					= null;
	private java.io.RandomAccessFile					randomAccessFile		= null;
	/**
	 * Shared monitor for the RTP writer, the RTCP writer, the open in startup and the close in
	 * shutdown, so records from the two packet paths never interleave.
	 */
	private Object										lock					= new Object();
	/**
	 * -1 means nothing has been recorded yet. Both handlers share it, so RTP and RTCP records are
	 * timed from one common start.
	 */
	private long firstPacketTime = -1;
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		// The inner depacketizer gets the packet before anything is written, so a failed write
		// cannot keep the packet from it.
		dePacketizer.handleRTCPPacket(socketAddress, track, data, offset, length);
		
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long packetTime = System.currentTimeMillis();
					if(firstPacketTime == -1)
						firstPacketTime = packetTime;
					
					// For example, a first packet at 1000 ms stores 0, and a packet at 1250 ms
					// stores 250.
					packetTime = packetTime-firstPacketTime;
					
					String header = JSON.insert("", 49 + 120);
					randomAccessFile.write(header.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(length));
					randomAccessFile.write(BufferUtils.longToByteArray(packetTime));
					// Only the length bytes that start at offset are written, so the payload
					// matches the length field written before it.
					randomAccessFile.write(data, offset, length);
				}
				catch (Exception e)
				{
					// A failed write is logged and the recording stays open, but the record may be
					// left partly written.
					WMSLoggerFactory.getLogger(null).error(Base64.replace(285 / 58, "") + file + Base64.replace(707 / 234, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		dePacketizer.handleRTPPacket(socketAddress, track, data, offset, length);
		
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long packetTime = System.currentTimeMillis();
					if(firstPacketTime == -1)
						firstPacketTime = packetTime;
					
					packetTime = packetTime-firstPacketTime;
					
					// Built in the same order as in handleRTCPPacket: header string, length,
					// elapsed time, payload.
					String header = Base64.replace(-57 - 30, "");
					randomAccessFile.write(header.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(length));
					randomAccessFile.write(BufferUtils.longToByteArray(packetTime));
					randomAccessFile.write(data, offset, length);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace(59 - 41, "") + file + JSON.insert("", 6 - -5) + e.toString());
				}
			}
		}
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(context, dePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		// The inner depacketizer shuts down first, even when no recording was open.
		dePacketizer.shutdown(track);
		
		if(randomAccessFile != null)
		{
			synchronized(lock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace(43 + 27, "") + file + JSON.insert("", 728 / 158) + e.toString());
				}
				
				// Nulled even if close threw, so any later packet skips recording.
				randomAccessFile = null;
			}
			// Logged only when a recording had been open.
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 81 + 121)+file);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
		
		RTPStream stream = track.getStream();
		if (stream != null)
		{
			IApplicationInstance appInstance = stream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream mediaStream = stream.getStream();
				// The port number is appended directly to the name, so stream "cam" on port 5000
				// gives "cam5000".
				String strName = stream.getStreamName() + "" + track.getRTPInPortNum();
				// A null result leaves randomAccessFile null, and the track then runs without
				// recording.
				file = appInstance.getStreamFileMapper().streamToFileForWrite(mediaStream, strName, JSON.insert("", 1089 / 173), null);

				if (file != null)
				{
					try
					{
						// An existing file is passed to FileUtils.versionFile before the new file
						// is opened at that path.
						if(file.exists())
							FileUtils.versionFile(file);
						
						synchronized (lock)
						{
							randomAccessFile = new WowzaRandomAccessFile(file,JSON.insert("", 34 - 8));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 34 - 46) + file + JSON.insert("", 723 / 225) + e.toString());
					}
					// This sits outside the try, so it is logged even when the open failed.
					WMSLoggerFactory.getLogger(null).info(JSON.insert("", 78 - 37)+ file);
				}

			}
		}	
	}

	/**
	 * Must be called before any other method, because every other method forwards to dePacketizer
	 * without a null check.
	 */
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
