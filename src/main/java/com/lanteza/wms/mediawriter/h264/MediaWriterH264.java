/*
 * Records a stream into a QuickTime-style file by turning batches of FLV-style audio, video and
 * data buffers into track samples. A call with writeHeader set prepares the output file. It either
 * loads an existing file so new samples can be appended, or versions or deletes that file and
 * writes a fresh header. Codec configuration for each track is taken once, from the first batch
 * that carries that kind of buffer. Every batch is then interleaved, rebased to the first accepted
 * packet's timecode and written sample by sample, with a side temp file attached to the writer
 * context. A final write flushes that temp data, writes the moov atom, deletes the temp file and
 * notifies the application.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

///////////////////////////////////////////////////////////////////////
//
// MediaWriterH264
//
public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream mediaStream = null;
	private MediaWriterItem writerItem = null;
	/**
	 * Named extra metadata; putMetaData adds to this map, and getExtraMetadata hands back this
	 * same map object.
	 */
	private Map extraMetadata = new HashMap();
	
	// Configuration/property settings
	private boolean versionFile = false;
	
	// Writer state data
	private boolean needAudioConfig = true;
	/**
	 * Each need*Config flag starts true and is cleared once that track's configuration has been
	 * handled, so configuration is read from one batch per track.
	 */
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	
	/**
	 * Force the first written audio sample and the first written video sample to timecode 0,
	 * whatever their rebased time.
	 */
	private boolean resetAudioTimecode = true;
	private boolean resetVideoTimecode = true;
	/**
	 * The data track gets one coordinate-info packet at time 0, written just before its first data
	 * packet.
	 */
	private boolean needCoordInfoPacket = true;
	
	/**
	 * Codec ids read from the first byte of the first buffer of each kind; -1 until that track is
	 * configured.
	 */
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	
	/**
	 * Bytes skipped at the front of every packet before its payload is stored; configuration sets
	 * 2 for AAC and 5 for H.264, and other codecs keep 1.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int reserved = 1;	
	
	/**
	 * Shared by every call: holds the output path, the per-track contexts, appended-file data and
	 * the temp output handle.
	 */
	private QTWriterContext writerContext = new QTWriterContext();
	
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Passed to FLVUtils.interleavePackets on every call, so its contents carry over from one
	 * batch to the next.
	 */
	private long[] interleaveTimes = new long[3];
	
	/**
	 * Each unsupported-codec warning is logged at most once per writer, here or in the write loop.
	 */
	private boolean warnUnsupportedAudio = true;
	private boolean warnUnsupportedVideo = true;
	
	/**
	 * When set, video is dropped until the first key frame, and audio too if the header batch held
	 * more than two video buffers.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudioPackets = false;
	
	private boolean keyFrameSeen = false;
	
	/**
	 * Absolute timecode of the first accepted packet of any kind; written timecodes are measured
	 * from it.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;
	
	private double timeOffset = 0;

	/**
	 * Largest rebased timecode written to any track, in milliseconds.
	 */
	private long duration = 0;
	
	private boolean debugLogging = false; // change for additional logging
	
	/**
	 * Duration of the existing content when appending, added to cue point timecodes so they follow
	 * on after the old content.
	 */
	private long appendDurationMillis = 0;
	
	/**
	 * Decide whether data packets are written; the first write overrides both from stream
	 * properties, using the current values as defaults.
	 */
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Set on each header write and cleared after the write-complete notification, so each
	 * recording notifies once.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read; the first writePacketsInternal call reads
	 * them and clears it.
	 */
	private boolean propertiesLoaded = true;
	
	//------------------------------------------------------------------
	// Methods - IMediaWriter
	//------------------------------------------------------------------
	public MediaWriterH264()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 23 * 43));
	}
	
	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 22 + 46)+getLogClientId()+Base64.replace(894 / 163, "")+writerItem);
		
		this.writerItem = writerItem;
	}
	
	public void setParent(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.replace(268 / 48, "")+getLogClientId()+Base64.replace(91 + 88, "")+mediaStream);
	}
	
	/**
	 * Delegates to writePacketsInternal, then empties every list passed in, so the caller's lists
	 * are drained after each call; otherPackets may be null.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List otherPackets, boolean writeHeader, boolean finalWrite)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.replace(21 + 123, "")+getLogClientId()+Base64.replace(25 + 6, "")+writeHeader+JSON.insert("", 35 - 4)+writeHeader);
		
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, otherPackets, writeHeader, finalWrite);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();		
		if(otherPackets != null)
			otherPackets.clear();
	}
	
	/**
	 * Uses the client id of the stream's client, or a fixed default string when there is no stream
	 * or client.
	 */
	private final String getLogClientId()
	{
		String logClientId = Base64.replace(12 - 59, "");
		if(mediaStream != null)
		{
			IClient client = mediaStream.getClient();
			if(client != null)
				logClientId = client.getClientId()+"";
		}
		return logClientId;
	}
	
	/**
	 * Needs setParent to have been called first, since the stream supplies the file and
	 * properties. Timecode lists must be index-aligned with their buffer lists.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List otherPackets, boolean writeHeader, boolean finalWrite)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.replace(152 / 34, "")+getLogClientId()+Base64.replace(95 + 8, "")+writeHeader+Base64.replace(32 - 38, "")+writeHeader+JSON.insert("", 1272 / 242)+mediaStream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.insert("", 58 - -32)+writeHeader+Base64.replace(240 / 68, "")+finalWrite+JSON.insert("", 34 + 21)+audioBuffers.size()+JSON.insert("", 13 - 32)+videoBuffers.size()+JSON.insert("", 15 + 17)+dataBuffers.size());
		
	   	// The temp file is the output path plus a fixed suffix. Both files are reopened on every
	   	// call rather than kept open.
	   	File file = mediaStream.getStreamFileForWrite();
	   	File tmpFile = new File(file.getAbsolutePath()+Base64.replace(-56 - -3, ""));

		if(propertiesLoaded)
		{
			if(mediaStream != null)
			{
				WMSProperties props = mediaStream.getProperties();
				recordData = props.getPropertyBoolean(Base64.replace(94 + 71, ""),recordData);
				recordOnMetaData = props.getPropertyBoolean(JSON.insert("", 80 - 5),recordOnMetaData);
			}
			propertiesLoaded = false;
		}

	   	boolean isAppend = false;
		if (writeHeader)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.insert("", 698 / 197)+file.getAbsolutePath()+JSON.insert("", -47 - -53)+tmpFile.getAbsolutePath());

	   		// Local copy, so a failed append can switch to versioning for this header write
	   		// without changing the configured setting.
	   		boolean versionFile = this.versionFile; 
	   		isAppend = mediaStream.isAppend();
   			notifyWriteComplete = true;

	   		writerContext.setOutPath(file.getAbsolutePath());
   			
   			// need to clean up tmp file
   			if(tmpFile.exists())
   			{
    			if(debugLogging)
    				WMSLoggerFactory.getLogger(null).info(Base64.replace(46 - 25, "")+getLogClientId()+Base64.replace(7 * 63, ""));

   				// Delete errors are ignored. Stale temp data would otherwise be appended to, since
   				// the temp file is later opened at its end.
   				try
   				{
   					tmpFile.delete();
   				}
   				catch(Exception e2)
   				{
   				}
   			}
   			
	   		if (file.exists())
	   		{
	   			// Appending loads the existing file into writerContext through loadForAppend, with
	   			// the temp file as its side output. If either file cannot be opened, isAppend
	   			// stays true and nothing is loaded.
	   			if(isAppend)
	   			{
	   				RandomAccessFile in = null;
	   				RandomAccessFile out = null;
	   				try
   					{
   						in = new WowzaRandomAccessFile(file, Base64.replace(-38 - -34, ""));
   					} 
   					catch (Exception e)
   					{
   					}
	   				
					if(in != null)
					{
						try
						{
							out = new WowzaRandomAccessFile(tmpFile, Base64.replace(112 + 85, ""));
						} 
						catch (Exception e)
						{
						}
						
						if(out != null)
						{
							// If loading fails, the recording starts a new file and the existing
							// one is versioned rather than deleted.
							if(QTWriterUtils.loadForAppend(in, out, writerContext))
							{
								
							}
							else
							{
								isAppend = false;
								versionFile = true;
							}
							// Taken whether or not loading succeeded.
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					
					// Both handles are closed here because the files are reopened for writing
					// further down.
					if(out != null)
					{
						try
						{
							out.close();
						}
						catch(Exception e)
						{
						}
						out = null;
					}

					if(in != null)
					{
						try
						{
							in.close();
						}
						catch(Exception e)
						{
						}
						in = null;
					}	   				
	   			}

	   			// Without append, the old file is either kept under a versioned name or deleted,
	   			// so the new header starts an empty file.
	   			if(!isAppend)
		   		{
		   			if(versionFile)
		   				FileUtils.versionFile(file);
		   			else
		   			{
		   				try
		   				{
		   					file.delete();
		   				}
		   				catch(Exception e)
		   				{
		   				}
		   			}
		   		}
	   			
	   		}  
	   		else
	   		{
	   			// No existing file, so there is nothing to append to.
	   			isAppend = false;
	   		}
	   		
		}

	   	// Looks for an AAC configuration packet (codec 10, second byte 0) anywhere in the batch to
	   	// pass to the AAC extractor; amfPacket stays null when none is found.
	   	if (needAudioConfig && audioBuffers.size() > 0 )
		{
	   		AMFPacket amfPacket = null;

			int i = 0;
			int len = audioBuffers.size();
			
			while (i < len)
	   		{
	   			ByteBuffer buffer = audioBuffers.get(i);
				
				// A buffer shorter than two bytes cannot hold both the codec byte and the
				// packet-type byte.
				if(buffer.limit() < 2)
				{
					i++;
					continue;
				}
				
				byte firstByte = buffer.get(0);
				byte secondByte = buffer.get(1);
   				if(FLVUtils.getAudioCodec(firstByte) == 10 && secondByte == 0)
				{
	   				amfPacket = new AMFPacket();
	   				amfPacket.setType(8);
	   				amfPacket.setTimecode(0);
	   				amfPacket.setAbsTimecode(0);
	   				amfPacket.setDataBuffer(buffer);
	   				break;
				}
	   			
				i++;
	   		}
	   		
			// The codec and first timecode always come from the first buffer, even when the
			// configuration packet was found later in the batch.
			long firstTimecode = audioTimecodes.get(0);

	   		ByteBuffer buffer = audioBuffers.get(0);

	   		// An empty first buffer leaves needAudioConfig set, so the next batch with audio tries
	   		// again.
	   		if(buffer.limit() > 0)
	   		{
	   			// Codec id is the high nibble of the first byte; for example 0xAF gives 10 (AAC)
	   			// and 0x2F gives 2 (MP3).
	   			audioCodecType = (buffer.get(0) >> 4) & 0xF;
	   			String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
	   			

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.replace(591 / 93, "")+firstTimecode+Base64.replace(781 / 139, "")+Integer.toHexString(audioCodecType)+Base64.replace(19 * 29, "")+audioCodecTypeStr+JSON.insert("", 119 / 32)+audioHeaderSize);

	   			if(this.audioCodecType == 10)
		   		{
		   			// AAC packets carry an extra packet-type byte, so their payload starts at
		   			// index 2.
		   			audioHeaderSize = 2;

		   			if(audioTrack == null)
		   				audioTrack = writerContext.getAudioTrack();
		   			
		   			QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(mediaStream, audioTrack, firstTimecode, amfPacket);
		   		}
		   		else if(this.audioCodecType == 2)
		   		{
	   				// MP3 and Speex configuration is read from the whole backing array of the
	   				// first buffer.
	   				byte[] extractCodecPacket = audioBuffers.get(0).array();
	   				
	   				if(this.audioTrack == null)
		   			{
	   					this.audioTrack = writerContext.getAudioTrack();
		   			}
	   					
	   				QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(extractCodecPacket, this.audioTrack);
		   		}
		   		else if(audioCodecType == 11)
		   		{
	   				byte[] extractCodecPacket = audioBuffers.get(0).array();

	   				if(this.audioTrack == null)
		   			{
	   					this.audioTrack = writerContext.getAudioTrack();
		   			}

	   				QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(extractCodecPacket, this.audioTrack);
		   		}
		   		else
		   		{
		   			// An unsupported codec leaves audioTrack unset, but needAudioConfig is still
		   			// cleared below.
		   			if(warnUnsupportedAudio)
		   			{
		    			WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.insert("", 63 - 29)+audioCodecTypeStr);
		    			warnUnsupportedAudio = false;
		   			}
		   		}
	   		
		   		needAudioConfig = false;
	   		}
		}
	   	
	   	// Same search as for audio: an H.264 configuration packet has codec 7 and second byte 0.
	   	if (needVideoConfig && videoBuffers.size() > 0 )
		{
	   		AMFPacket amfPacket = null;

			int i = 0;
			int len = videoBuffers.size();
			while (i < len)
	   		{
	   			ByteBuffer buffer = videoBuffers.get(i);
				if(buffer.limit() < 2)
				{
					i++;
					continue;
				}
				
				byte firstByte = buffer.get(0);
				byte secondByte = buffer.get(1);
   				if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte == 0)
				{
	   				amfPacket = new AMFPacket();
	   				amfPacket.setType(9);
	   				amfPacket.setTimecode(0);
	   				amfPacket.setAbsTimecode(0);
	   				amfPacket.setDataBuffer(buffer);
	   				break;
				}
	   			
				i++;
	   		}
	   		
			
			long firstTimecode = videoTimecodes.get(0);

			ByteBuffer buffer = videoBuffers.get(0);

			if(buffer.limit() > 0)
	   		{
	   			// Video codec id is the low nibble of the first byte; for example 0x17 gives 7.
	   			videoCodecType = buffer.get(0) & 0xFF & 0x0F;
	   			String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.insert("", 13 * 21)+firstTimecode+JSON.insert("", 94 - 24)+Integer.toHexString(videoCodecType)+Base64.replace(204 / 41, "")+videoCodecTypeStr+JSON.insert("", 162 / 54)+videoHeaderSize);

		   		if(this.videoCodecType == 7)
		   		{
		   			// H.264 packets carry a flags byte, a packet-type byte and a three-byte
		   			// composition offset, so the payload starts at index 5.
		   			videoHeaderSize = 5;
	
		   			if(videoTrack == null)
		   				videoTrack = writerContext.getVideoTrack();
		   				   			
		   			QTWriterCodecConfigH264.extractH264CodecInfoFromStream(mediaStream, videoTrack, firstTimecode, amfPacket);
		   		}
		   		else
		   		{
		   			if(warnUnsupportedVideo)
		   			{
		    			WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.replace(29 - -60, "")+videoCodecTypeStr);
		    			warnUnsupportedVideo = false;
		   			}
		   		}

		   		needVideoConfig = false;
	   		}
		}
	   	
	   	// If getDataTrack returns null, needDataConfig stays set and the next batch with data
	   	// tries again.
	   	if (needDataConfig && dataBuffers.size() > 0 )
		{

	   		if(this.dataTrack == null)
	   				dataTrack = writerContext.getDataTrack();
		   		   			
	   		if(this.dataTrack != null)
	   		{
		   		QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
		   		dataCodecConfig.addDataType(Base64.replace(50 + 7, ""));
		   		dataCodecConfig.addDataType(JSON.insert("", 75 - 25));
		   		
		   		boolean isVersion = true;
		   		dataTrack.addCodecConfig(dataCodecConfig, isVersion);
		   		// A timescale of 1000 units per second matches the millisecond timecodes of data
		   		// packets.
		   		dataTrack.setSampleType(3);
		   		dataTrack.setTimescale(1000L);
			   	needDataConfig = false;
	   		}
		}
	   	
	   	if( writeHeader && waitForVideoKeyFrame )
	   	{
	   		// Set only on header writes; cleared again when the first key frame arrives.
	   		if(videoBuffers.size() > 2)
	   			skipAudioPackets = true;
	   		else
	   			skipAudioPackets = false;
	   	}

	   	RandomAccessFile out = null;
	   	RandomAccessFile tmpOut = null;
		try
		{
			// Both files are positioned at their end, so each batch adds after what earlier calls
			// wrote.
			out = new WowzaRandomAccessFile(file, JSON.insert("", 79 + 6));
			out.seek(out.length());

			tmpOut = new WowzaRandomAccessFile(tmpFile, Base64.replace(20 + 120, ""));
			tmpOut.seek(tmpOut.length());

			writerContext.setTmpOut(tmpOut);
			
			// Write new file header
			if(writeHeader && !isAppend)
			{
				// A header is written only for a new file; an appended file continues after its
				// loaded content.
				QTWriterUtils.writeNewFileHeader(out, writerContext);
			}

			// Merges all kinds of packets into one list; interleaveTimes keeps the merge state
			// between batches.
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, otherPackets, interleaveTimes);

			int plen = packets.size();
			for(int pi=0;pi<plen;pi++)
			{
				AMFPacket packet = packets.get(pi);
				// Rebases to the first accepted packet. For example, if the first packet is at
				// 5000, base becomes 5000, and a later packet at 5040 is written at 40. Values
				// below the base clamp to 0.
				long timecode = packet.getAbsTimecode() - baseTimecode;
	
				if (timecode < 0)
					timecode = 0;
				
				int packetType = packet.getType();
	
				// Audio and video always pass this test. Data packets pass only when recordData is
				// on and they are not onMetaData, unless recordOnMetaData allows those too.
				if ( (packetType != 18 && packetType != 15) || (this.recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet))) )
				{
					byte[] bytes = packet.getData();
					int bytesLen = packet.getSize();
	
					// Empty packets are dropped without touching any track.
					if(bytesLen <= 0)
						continue;

					int conf1 = packet.getFirstByte();
		
					if (packetType == 18 || packetType == 15)
					{
						if(this.baseTimecodeSet == false)
						{
							// The first accepted packet fixes the base; baseTimecode was still 0,
							// so this stores its absolute timecode.
							this.baseTimecode = timecode;
							timecode = 0L;
							this.baseTimecodeSet = true;
						}
						
						if(this.needCoordInfoPacket)
						{
				   			byte[] coordinfoPacket = this.dataTrack.getOnTimeCoordInfoPacket(0.0);
				   			if(coordinfoPacket != null)
				   				this.dataTrack.addPacket(out, coordinfoPacket, 0, coordinfoPacket.length, false, this.dataTrack.millisToTimecode(0L));
				   			
				   			this.needCoordInfoPacket = false;
						}
						
		            	// Cue points get a timecode that includes appendDurationMillis. When it
		            	// returns null, the packet is written unchanged.
		            	AMFPacket cuePointPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
		            	if(cuePointPacket != null)
		            	{
		            		packet = cuePointPacket;
		            		bytes = packet.getData();
		            		bytesLen = packet.getSize();
		            	}
		            	
						this.dataTrack.addPacket(out, bytes, 0, bytesLen, false, this.dataTrack.millisToTimecode(timecode));
						
						if(timecode > this.duration)
							this.duration = timecode;
					}
					else if (packetType == 8)
					{
						int audioCodecType = FLVUtils.getAudioCodec(conf1);
						
						if(audioCodecType == 10 || audioCodecType == 2 || audioCodecType == 11)
						{
							if(bytesLen >= 2)
							{
								int secondByte = packet.getSecondByte();
								// Only AAC packets with packet type 1 become samples, so
								// configuration packets (type 0) are not stored as audio.
								if(audioCodecType == 10 && secondByte != 1)
									continue;
							}
							
							// Audio is held back until the first video key frame when the header
							// batch asked for it.
							if(skipAudioPackets)
								continue;
							
							if(this.baseTimecodeSet == false)
							{
								this.baseTimecode = timecode;
								timecode = 0L;
								this.baseTimecodeSet = true;
							}
							
							// reset track timecode to 0
							if(resetAudioTimecode)
							{
								timecode = 0;
								resetAudioTimecode = false;
							}
							
							// Stores only the payload; for example, a 200-byte AAC packet gives
							// 198 bytes starting at index 2.
							audioTrack.addPacket(out, bytes, audioHeaderSize, bytesLen - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
							
							if(timecode > this.duration)
								this.duration = timecode;
						}
						else
						{
							if(warnUnsupportedAudio)
							{
								String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);

								WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.insert("", -11 - -29)+audioCodecTypeStr);
								warnUnsupportedAudio = false;
							}
						}
					}
					else if (packetType == 9)
					{
						int videoCodecType = FLVUtils.getVideoCodec(conf1);
						if(videoCodecType == 7)
						{
							if( bytesLen >= 2)
							{
								int secondByte = packet.getSecondByte();
								
								// Any H.264 packet whose packet-type byte is not 1 is skipped,
								// which keeps the configuration packet (type 0) out of the
								// samples.
								if((bytesLen == 2 && ( conf1 & 0x50 ) == 0x50 && (secondByte == 0 || secondByte == 1)) || (videoCodecType == 7 && secondByte != 1))
									continue;
							}

							// check frame type
							boolean isKeyFrame = FLVUtils.getFrameType(conf1) == 1;

							// check wait for key frame
							if(waitForVideoKeyFrame && !this.keyFrameSeen)
							{
        						// Until the first key frame, other frames are dropped; that key
        						// frame also lets audio through again.
        						if(isKeyFrame)
        						{
        							this.keyFrameSeen = true;
        							this.skipAudioPackets = false;
        						}
        						else
        							continue;
							}
							
							if(this.baseTimecodeSet == false)
							{
								this.baseTimecode = timecode;
								timecode = 0L;
								this.baseTimecodeSet = true;
							}
							
							// reset track timecode to 0
							if(resetVideoTimecode)
							{
								timecode = 0;
								resetVideoTimecode = false;
							}

			            	// adjust time offset using ctts (used by negative PTS values)
							long ctsOffset = 0;
							// The composition offset is converted as the difference of two
							// converted times. For example, at 1000 ms with an 80 ms offset, it is
							// the track time of 1080 ms minus that of 1000 ms.
							if(videoCodecType == 7 && bytesLen > 5)
							{
            					long timeOffsetMillis = FLVUtils.getVideoTimecodeOffset(bytes);
            					if(timeOffsetMillis != 0)
            					{
            						long prevPtsTimecode = videoTrack.millisToTimecode(timecode);
            						long ptsTimecode = videoTrack.millisToTimecode(timecode+timeOffsetMillis);
            						ctsOffset = ptsTimecode - prevPtsTimecode;
            					}
          			         }

							// The key-frame flag and composition offset go with the payload that
							// follows the 5 header bytes.
							videoTrack.addPacket(out, bytes, videoHeaderSize, bytesLen - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(timecode), ctsOffset);
	
							if(timecode > this.duration)
								this.duration = timecode;
						}
						else
						{
							if(warnUnsupportedVideo)
							{
								String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
								WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.insert("", 547 / 83)+videoCodecTypeStr);
								warnUnsupportedVideo = false;
							}
						}
					}
				}
			}

			if (finalWrite)
			{
				// Final write: flush the temp-file data into the output, then write the moov atom
				// that indexes every track.
				QTWriterUtils.flush(out, tmpOut, writerContext);
				QTWriterUtils.writeMOOVAtom(out, writerContext);
		   	}
		}
		catch(Exception e)
		{
			// Errors end this batch but are only logged; the files are still closed below, and
			// final-write cleanup still runs.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.insert("", 6 + 57)+file.getPath()+Base64.replace(-6 - -27, "")+e.toString());
			e.printStackTrace();
		}
		if(out != null)
		{
			try
			{
				out.close();
			}catch(Exception e){}
			out = null;
		}
		
		if(tmpOut != null)
		{
			try
			{
				tmpOut.close();
			}catch(Exception e){}
			tmpOut = null;
		}

		// On final write the temp file is removed and the application is told once that the file
		// is complete.
		if(finalWrite)
		{
			try
			{
				if(tmpFile.exists())
					tmpFile.delete();
			}catch(Exception e){}
			
			// notify that the file has been written to disk
			if(mediaStream != null && notifyWriteComplete)
			{
				mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream, file);
				notifyWriteComplete = false;
			}
		}
	}
	
	//------------------------------------------------------------------
	// Properties - IMediaWriter 
	//------------------------------------------------------------------
	
	public Map getExtraMetadata() 
	{
		return this.extraMetadata;
	}
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	//------------------------------------------------------------------
	// Methods - MediaWriterH264 specific
	//------------------------------------------------------------------	
	
	public boolean isVersionFile()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.replace(29 - 18, "")+getLogClientId()+"");

		return this.versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 47 * 15)+getLogClientId()+JSON.insert("", -41 - -14)+versionFile);

		this.versionFile = versionFile;
	}

	/**
	 * Adds to the map returned by getExtraMetadata, or to the map supplied by setExtraMetadata if
	 * one was set.
	 */
	public void putMetaData(String name, AMFData metaData)
	{
		this.extraMetadata.put(name, metaData);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		// Read at header writes, to decide whether audio is held, and on every video packet.
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Milliseconds from the first accepted packet to the latest written one; 0 before anything is
	 * written.
	 */
	public long getDuration()
	{
		return this.duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}
	
	/**
	 * The first write overrides this from the stream properties, using this value as the default.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
