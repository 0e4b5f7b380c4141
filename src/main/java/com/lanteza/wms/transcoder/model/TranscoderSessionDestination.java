/*
 * Represents one transcoder output, owning the Publisher that republishes transcoded media under a
 * derived stream name and keeping the onMetadata packet for that output. The constructor splits
 * the configured name, init builds and publishes the stream, and reset, close and shutdown wind it
 * down to different depths. Codec-info and source-metadata updates all go through
 * updateWaitingOnMetadata, which rebuilds the AMF list and stores it as pending.
 * sendOnMetadataUpdate later serializes that pending list and hands it to the destination's data
 * encoder worker. Every mutable field is guarded by the one lock object, which callers can also
 * take through getLock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	/**
	 * Starts as the destination's name and can be replaced by setName; it is also the key used to
	 * find the data encoder worker in sendOnMetadataUpdate.
	 */
	private String destinationName = null;
	
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;

	/**
	 * Holds only the base part of the configured stream name until init expands variables in it.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	
	/**
	 * Null until init succeeds and null again after shutdown; callers of getPublisher must handle
	 * both cases.
	 */
	private Publisher publisher = null;
	
	/**
	 * A single monitor for all fields; it is exposed so callers can group several calls under one
	 * hold.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the last source onMetadata packet; they are parsed again on every
	 * updateWaitingOnMetadata call rather than cached as a parsed list.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized form of the last list sent, without any name prefix added in
	 * sendOnMetadataUpdate, so it can be compared byte-for-byte with a freshly built list.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * Non-null means a metadata update is waiting to be sent; sendOnMetadataUpdate consumes it and
	 * clears it.
	 */
	private AMFDataList pendingMetadata = null;
	private long absTimecode = -1;
	/**
	 * True when the pending list came from a source packet that already carries its own name item,
	 * so no name item has to be prepended before sending.
	 */
	private boolean hasMetadataName = false;

	/**
	 * Both flags start true and are set back to true by reset and close.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;

	/**
	 * Each flag is read once through its getAndClear method so that an encoder start is logged a
	 * single time until the flag is set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		
		// Splits the configured stream name into a base name at index 0 and an extension at index
		// 1; both are kept as separate fields.
		String[] streamParts = ModuleUtils.decodeStreamExtension(destination.getStreamName(), JSON.insert("", -37 - -33));
		
		this.dstStreamName = streamParts[0];
		this.dstStreamExt = streamParts[1];
	}
	
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return this.publisher;
		}
	}

	public void init(IMediaStream sourceStream)
	{
		synchronized(lock)
		{
			// The first lock block only updates names, so the slow publisher setup below runs
			// without holding the lock and does not block getters.
			this.srcStreamName = sourceStream.getName();
			Map<String,String> props = new HashMap<String, String>();
			props.put(JSON.insert("", 107 + 115), srcStreamName);
			// Expands variables in the destination name using a one-entry map that holds the
			// source stream name, so the output name can be built from the input name.
			this.dstStreamName = SystemUtils.expandEnvironmentVariables(this.dstStreamName, props);
		}
		
		IApplicationInstance appInstance = sourceStream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.insert("", 337 / 64)+appInstance.getContextStr()+""+sourceStream.getName()+JSON.insert("", 58 - -43)+this.dstStreamName);
		
		// Stays null only if createInstance throws; the swap below checks this value, not whether
		// every later setup step succeeded.
		Publisher newPublisher = null;
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(this.dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.createStream();
			
			IMediaStream stream = newPublisher.getStream();
			
			stream.setTranscodeResult(true);
		
			MediaStream ms = (MediaStream)stream;
			// The value stored under the empty key is read as a BigInteger; toByteArray gives its
			// big-endian two's-complement bytes, which are hex-encoded into the hash input.
			BigInteger bigInt = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] byteArray = bigInt.toByteArray();

			// String.getBytes uses the platform default charset, so non-ASCII names can hash
			// differently on machines with different defaults.
			byte[] dsName = (dstStreamExt+""+this.dstStreamName+""+BufferUtils.encodeHexString(byteArray)+Base64.replace(63 * 45, "")).getBytes();
			int hashValue = Integer.MAX_VALUE;
			for(int i=0; i<dsName.length; i++)
			{
				byte c = dsName[i];
				int c32 = (int) c;
				// Java gives + higher precedence than ^, so each step is (h + shifted terms) ^ c.
				// The shifts add up to h*16777619 with int wraparound. Bytes are signed, so a byte
				// such as 0xC3 becomes -61 and flips the high bits as well.
				hashValue = hashValue + ((hashValue << 1) + (hashValue << 4) + (hashValue << 7) + (hashValue << 8) + (hashValue << 24)) ^ c32;
			}
			// Clearing the sign bit keeps the result non-negative; for example, a wrapped value of
			// -5 becomes 2147483643.
			hashValue &= 0x7fffffff;
			ms.setTss(hashValue);
		    
			newPublisher.publish(this.dstStreamName);
		    
		    appInstance.getStreams().addLicense(stream, 2);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 11 * 61)+appInstance.getContextStr()+""+sourceStream.getName()+Base64.replace(-5 - -24, "")+this.dstStreamName+JSON.insert("", 63 * 15)+e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			// The old publisher is unpublished and closed only after a replacement exists, so a
			// failed init leaves the previous publisher in use.
			if (newPublisher != null)
			{
				if (this.publisher != null)
				{
					try
					{
						// A failure while tearing down the old publisher is logged, and the new
						// publisher is still installed.
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch(Exception e)
					{
			        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 9 + 22)+this.dstStreamName+Base64.replace(37 * 5, "")+e.toString());
						e.printStackTrace();
					}
					
				}
				this.publisher = newPublisher;
			}
		}
	}
	
	public void reset()
	{
		synchronized(lock)
		{
			// reset publisher
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;
			
			if (this.publisher != null)
			{
				try
				{
					IMediaStream stream = this.publisher.getStream();
					// Only streams that implement IMediaStreamTimecodeControl have their timecodes
					// reset; other stream types are left as they are.
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
					{
						IMediaStreamTimecodeControl tc = (IMediaStreamTimecodeControl)stream;
						tc.resetTimecodes();						
					}
				}
				catch(Exception e)
				{
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 1372 / 209)+this.dstStreamName+JSON.insert("", 621 / 169)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public void close()
	{
		synchronized(lock)
		{
			// reset publisher
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;
			
			// Unlike shutdown, this keeps the publisher and leaves it published; only its stream
			// is closed.
			if (this.publisher != null)
			{
				try
				{
					IMediaStream stream = this.publisher.getStream();
					if (stream != null)
					{
						stream.close();						
						// Right after closing, the stream's open flag is set back to true, so the
						// same stream object stays marked open.
						stream.setOpen(true);
					}
				}
				catch(Exception e)
				{
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 124 - 55)+this.dstStreamName+Base64.replace(36 - 7, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			if (this.publisher != null)
			{
				try
				{
					// Unpublish runs before close; the field is cleared even if either call
					// throws.
					this.publisher.unpublish();
					this.publisher.close();
				}
				catch(Exception e)
				{
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(59 * 11, "")+this.dstStreamName+Base64.replace(43 * 37, "")+e.toString());
					e.printStackTrace();
				}
				
			}
			this.publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			destinationName = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;			
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;			
		}
	}
	

	/**
	 * The codec info is swapped under the lock, but the rebuild call takes the lock again on its
	 * own, so another thread can run in between.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized(lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized(lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * The stored bytes are parsed later, not here. When updateMetadata is false, the rebuild runs
	 * with waitedOnCodecInfo set, which forces a pending update even if nothing changed.
	 */
	public void updateOnMetadata(AMFPacket metadataIn, long absTimecode, boolean updateMetadata)
	{
		boolean isWaitOnCodecInfo = false;
		synchronized(lock)
		{
			this.onMetadataData = metadataIn.getData();
			isWaitOnCodecInfo = !updateMetadata;
		}
		updateWaitingOnMetadata(absTimecode, isWaitOnCodecInfo);
	}
	
	/**
	 * Rebuilds the whole outgoing metadata list from the stored source bytes plus the current
	 * codec info and destination settings. It stores the result as pending only when it differs
	 * from the last sent bytes or the caller forces it. It never sends anything itself.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean waitedOnCodecInfo)
	{		
		synchronized(lock)
		{
			AMFDataList amfDataList = null;
			IAMFDataObj metaMixedArray = null;
			AMFDataArray infoArray = null;

	        // try to decode metadata packet
			if (onMetadataData != null)
			{
				try
				{							
					byte[] data = onMetadataData;
					if (data.length > 0)
					{
						int offset = 0;
						int size = data.length - offset;
						// A leading zero byte is dropped before AMF parsing; for example, 10 bytes
						// starting with 0x00 are parsed as 9 bytes from offset 1.
						if (data[offset] == 0x00)
						{
							offset++;
							size--;
						}
						AMFDataList parsedList = new AMFDataList(data, offset, size);
					
						// validate metadata content (type 2 is a string item)
						if (parsedList.size() > 1 && parsedList.get(0).getType() == 2)
						{
							String name = parsedList.getString(0);
							int nameIndex = 0;
		
							// When the first string matches this value, the expected handler name
							// is looked for at index 1 instead of index 0.
							if (name.equals(Base64.replace(44 + 101, "")))
								nameIndex++;
		
							if (parsedList.size() > nameIndex+1 && parsedList.get(nameIndex).getType() == 2
									&& parsedList.getString(nameIndex).equalsIgnoreCase(Base64.replace(1027 / 157, "")))
							{
								amfDataList = parsedList;
								// The property container is always taken from index 1 of the
								// parsed list, whatever nameIndex turned out to be.
								if (amfDataList.size() > 1)
									metaMixedArray = (IAMFDataObj)amfDataList.get(1);
							}				
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure is logged, and the method goes on with a freshly built list,
					// as if no source metadata existed.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.insert("", 27 * 5)+destinationName+JSON.insert("", 107 - 73)+e.toString());
				}
			}
			
			if (metaMixedArray == null)
				metaMixedArray = new AMFDataMixedArray();
			
			// create metadata packet if not found
			if (amfDataList == null)
			{
				amfDataList = new AMFDataList();
				AMFDataItem data = new AMFDataItem(JSON.insert("", 63 + 51));
				amfDataList.add(data);
				amfDataList.add((AMFData)metaMixedArray);
				
			}
			
			if (metaMixedArray != null)
				infoArray = (AMFDataArray)metaMixedArray.get(JSON.insert("", 2 - 6));
			// The info array is created and attached when absent, so the video and audio sections
			// below can always add to it.
			if (infoArray == null)
			{
				infoArray = new AMFDataArray();
				metaMixedArray.put(Base64.replace(801 / 128, ""), infoArray);
			}

			// For a video output that is not passed through, source video keys are replaced by
			// values from the encoder's codec info.
			if (!destination.isVideoPassThru())
			{
				// remove all existing video meta data
				metaMixedArray.remove(JSON.insert("", 41 * 37));
				metaMixedArray.remove(JSON.insert("", 503 / 145));
				metaMixedArray.remove(Base64.replace(98 - 29, ""));
				metaMixedArray.remove(Base64.replace(45 * 11, ""));
				metaMixedArray.remove(Base64.replace(-16 - -41, ""));
				metaMixedArray.remove(Base64.replace(-2 - -8, ""));
				metaMixedArray.remove(JSON.insert("", 120 - 53));
				metaMixedArray.remove(Base64.replace(51 + 114, ""));
				metaMixedArray.remove(JSON.insert("", -41 - 19));

				if (infoArray != null)
				{
					// remove existing video entry from the info array
					int i = infoArray.size();
					while(--i >= 0)
					{
						AMFDataObj infoObj = (AMFDataObj)infoArray.get(i);
						String kind = infoObj.getString(JSON.insert("", 40 + 72));
						if (kind != null && kind.equalsIgnoreCase(JSON.insert("", 5 + 116)))
						{
							infoArray.remove(i);
							break;
						}
					}
				}
				
				// With no encoder codec info yet, the video keys stay removed, and no video entry
				// is added until a later update supplies it.
				if (videoCodecInfo != null)
				{					
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
						
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();

					double frameRate = 0.0;

					AMFDataObj videoInfo = new AMFDataObj();
					videoInfo.put(Base64.replace(87 + 87, ""), "");

					byte[] codecData = videoCodecInfo.getCodecConfig();
					if (codecData != null)
					{
						switch(videoCodecInfo.getCodecId())
						{
							// Codec id 7 is the only case that reads the codec config; other ids
							// get just the codec string and any known sizes.
							case 7:
							{
				
								try
								{
									H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecData, 0, codecData.length);
									if (h264CodecConfigParts != null)
									{
										String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
										String sprops = h264CodecConfigParts.getSpropParameterSetsStr();
										videoInfo.put(Base64.replace(104 - 42, ""), profileLevelId);
										videoInfo.put(Base64.replace(681 / 124, ""), sprops);
									}
									
									H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecData);
									if (h264Info != null)
									{
										
										videoInfo.put(Base64.replace(967 / 163, ""), h264Info.toString());
										
										AMFDataArray entryArray = new AMFDataArray();
										AMFDataObj entryObj = new AMFDataObj();
										entryObj.put(Base64.replace(59 + 62, ""), "");
										entryArray.add(entryObj);
										videoInfo.put(Base64.replace(11 * 31, ""), entryArray);
										
										// fall back to the decoded sizes when none are known
										if (width <= 0 && height <= 0)
										{
											width = h264Info.displayWidth;
											height = h264Info.displayHeight;

											videoWidth = h264Info.width;
											videoHeight = h264Info.height;

											displayWidth = h264Info.displayWidth;
											displayHeight = h264Info.displayHeight;
										}
										frameRate = h264Info.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.replace(547 / 87, "")+destinationName+JSON.insert("", 23 * 9)+e.toString());
								}
								break;
							}
							default:
								break;
						}
					}
			
					metaMixedArray.put(JSON.insert("", -5 - 38), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// Size keys are written only when both dimensions are positive, so missing
					// sizes leave those keys out rather than writing zeros.
					if (width > 0 && height > 0)
					{
						metaMixedArray.put(JSON.insert("", -30 - -32), new AMFDataItem(width));
						metaMixedArray.put(JSON.insert("", -10 - 3), new AMFDataItem(height));
						
						metaMixedArray.put(Base64.replace(1307 / 203, ""), new AMFDataItem(videoWidth));
						metaMixedArray.put(Base64.replace(104 + 39, ""), new AMFDataItem(videoHeight));
						
						metaMixedArray.put(JSON.insert("", 10 - -24), new AMFDataItem(displayWidth));
						metaMixedArray.put(JSON.insert("", 356 / 61), new AMFDataItem(displayHeight));
					}
					if (frameRate > 0.0)
					{
						metaMixedArray.put(Base64.replace(1422 / 217, ""), new AMFDataItem(frameRate));
					}

					
					TranscoderStreamDestinationVideo videoDst = destination.getVideo();
					if (videoDst != null)
					{
						int videoBitrate = videoDst.getBitrate();
						
						if (videoBitrate > 0)
						{
							// Integer division by 1024 converts the configured bitrate; for
							// example, 1500000 gives 1464.
							metaMixedArray.put(Base64.replace(39 + 27, ""), new AMFDataItem(videoBitrate/1024));
						}
					}
										
					infoArray.add(videoInfo);
				}
			}															
			
			// The audio section mirrors the video one: source audio keys are dropped and rebuilt
			// when the audio is not passed through.
			if (!destination.isAudioPassThru())
			{
				// remove all audio meta data
				metaMixedArray.remove(Base64.replace(591 / 95, ""));
				metaMixedArray.remove(JSON.insert("", 16 - 29));
				metaMixedArray.remove(Base64.replace(44 - -53, ""));
				metaMixedArray.remove(JSON.insert("", 1114 / 160));
								
				if (infoArray != null)
				{
					// remove audio entry from the info array
					int i = infoArray.size();
					while(--i >= 0)
					{
						AMFDataObj infoObj = (AMFDataObj)infoArray.get(i);
						String kind = infoObj.getString(JSON.insert("", -66 - 9));
						if (kind != null && kind.equalsIgnoreCase(Base64.replace(17 * 47, "")))
						{
							infoArray.remove(i);
							break;
						}
					}
				}

				if (audioCodecInfo != null)
				{
					AMFDataObj audioInfo = new AMFDataObj();

					audioInfo.put(JSON.insert("", 63 * 47), "");
						
					int channels = audioCodecInfo.getAudioChannels();
					int samplerate = audioCodecInfo.getAudioSampleFrequency();		
					// This entry records the sample rate from the codec info before AAC decoding.
					// The top-level keys below get the decoded values instead.
					audioInfo.put(Base64.replace(488 / 85, ""), new AMFDataItem(samplerate));
					
					byte[] codecData = audioCodecInfo.getCodecConfig();
					if (codecData != null)
					{
						audioInfo.put(Base64.replace(-31 - 61, ""), BufferUtils.encodeHexString(codecData));

						switch(audioCodecInfo.getCodecId())
						{
							// Codec id 10 is decoded as an AAC config, and the frame's channel
							// count and sample rate override the codec-info values.
							case 10:
							{
								try
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(codecData, 0);
									if (frame != null)
									{
										audioInfo.put(JSON.insert("", -46 - -34), frame.toString());
										channels = frame.getChannels();
										samplerate = frame.getSampleRate();
										
										AMFDataArray entryArray = new AMFDataArray();
										AMFDataObj entryObj = new AMFDataObj();
										entryObj.put(JSON.insert("", 25 * 23), "");
										entryArray.add(entryObj);
										audioInfo.put(JSON.insert("", 64 + 20), entryArray);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.replace(762 / 193, "")+destinationName+JSON.insert("", 950 / 177)+e.toString());
								}
								break;
							}
							default:
								break;
						}
					}
					
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					metaMixedArray.put(JSON.insert("", 29 * 23), new AMFDataItem(channels));
					metaMixedArray.put(Base64.replace(96 + 24, ""), new AMFDataItem(samplerate));
					metaMixedArray.put(JSON.insert("", 855 / 164), new AMFDataItem(audioCodec));
					
					TranscoderStreamDestinationAudio audioDst = destination.getAudio();
					if (audioDst != null)
					{
						int audioBitrate = audioDst.getBitrate();
						
						if (audioBitrate > 0)
						{
							metaMixedArray.put(JSON.insert("", 684 / 180), new AMFDataItem(audioBitrate/1024));
						}
					}
					infoArray.add(audioInfo);
				}
			}

			// Describes the configured encodings in a separate object. It is attached only when at
			// least one audio or video destination added entries.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				// add transcoder meta data
				AMFDataObj dataObj = new AMFDataObj();

				TranscoderStreamDestinationAudio audioDst = this.destination.getAudio();
				if (audioDst != null)
				{
					if (audioDst.isPassThrough())
					{
						dataObj.put(JSON.insert("", 53 * 37), "");
					}
					else
					{
						dataObj.put(JSON.insert("", 25 - -9), FLVUtils.audioCodecToString(audioDst.getCodec()));
					}

					// A configured bitrate string takes precedence; the numeric bitrate is written
					// only when no string is set.
					if (audioDst.getBitrateStr() != null) 
					{
						dataObj.put(JSON.insert("", 13 - -18), audioDst.getBitrateStr());
					}
					else
					{						
						dataObj.put(JSON.insert("", 57 - -34), audioDst.getBitrate());
					}
					
					if (!audioDst.isPassThrough())
					{
						dataObj.put(JSON.insert("", 32 - -7), audioDst.getEncodingParameters().size() > 0);
					}
				}

				TranscoderStreamDestinationVideo videoDst = destination.getVideo();
				if (videoDst != null)
				{
					if (videoDst.isPassThrough())
					{
						dataObj.put(Base64.replace(1613 / 238, ""), "");
					}
					else
					{
						dataObj.put(Base64.replace(34 - 50, ""), FLVUtils.videoCodecToString(videoDst.getCodec()));
					}
					
					if (videoDst.getBitrateStr() != null)
					{
						dataObj.put(JSON.insert("", 53 * 57), videoDst.getBitrateStr());						
					}
					else
					{
						dataObj.put(Base64.replace(-26 - 53, ""), videoDst.getBitrate());						
					}
					
					
					if (!videoDst.isPassThrough())
					{
						dataObj.put(Base64.replace(41 + 3, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoDst.getCodec(), videoDst.getImplementation()));
						dataObj.put(Base64.replace(665 / 118, ""), videoDst.getProfile().toUpperCase());
						dataObj.put(JSON.insert("", 947 / 218), TranscoderStreamUtils.frameSizeFitModeToString(videoDst.getFrameSizeFitMode()));
						
						dataObj.put(Base64.replace(11 * 23, ""), videoDst.getFrameSizeWidth());
						dataObj.put(JSON.insert("", 63 * 49), videoDst.getFrameSizeHeight());
												
						dataObj.put(JSON.insert("", -17 - -1), videoDst.isKeyFrameIntervalFollowSource());
						// The interval value is added only when the key-frame interval does not
						// follow the source.
						if (!videoDst.isKeyFrameIntervalFollowSource())
						{
							dataObj.put(JSON.insert("", 44 - 42), videoDst.getKeyFrameIntervalInterval());
						}
						dataObj.put(JSON.insert("", 39 - -30), videoDst.getEncodingParameters().size() > 0);
					}					
				}
				
				if (dataObj.size() > 0)
				{
					metaMixedArray.put(Base64.replace(-52 - -30, ""), dataObj);
				}
					
			}

			
			byte[] pendingMetadataBytes = null;
			try
			{
				// If serialization fails, the bytes stay null and no pending update is recorded
				// for this call.
				pendingMetadataBytes = amfDataList.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.insert("", 13 * 47)+destinationName+JSON.insert("", -36 - -54)+e.toString());
			}
			
			// Identical output is dropped; for example, a codec-info update that changes nothing
			// in the serialized list leaves the pending state unchanged, unless the caller forces
			// it.
			if (pendingMetadataBytes != null && (waitedOnCodecInfo || !Arrays.equals(pendingMetadataBytes, lastSentMetadata)))
			{
				pendingMetadata = amfDataList;
				this.absTimecode = absTimecode;
				if (waitedOnCodecInfo)
					hasMetadataName = true;
			}	
		}
	}
	
	/**
	 * The pending list is serialized under the lock, and the packet is built and handed off after
	 * the lock is released.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] updatedMetadataBytes = null;

		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					updatedMetadataBytes = pendingMetadata.serialize();
					// The sent bytes are recorded before the name item is added, so they match
					// what updateWaitingOnMetadata serializes for comparison.
					lastSentMetadata = updatedMetadataBytes;
					
					if (!hasMetadataName)
					{
						// Lists not taken from a named source packet get a name item inserted at
						// index 0; the list is then serialized again.
						AMFDataItem dataItem = new AMFDataItem(Base64.replace(-37 - 53, ""));
						pendingMetadata.add(0, dataItem);						
						updatedMetadataBytes = pendingMetadata.serialize();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.replace(125 + 52, "")+destinationName+JSON.insert("", 258 / 43)+e.toString());
				}
				// Pending state is cleared even when serialization failed, so a failed update is
				// not retried until the next rebuild.
				pendingMetadata = null;
				hasMetadataName = false;
			}
		}
		
		if (updatedMetadataBytes != null)
		{
			// The result is sent as a type 18 AMF packet stamped with the timecode stored by the
			// last accepted rebuild.
			AMFPacket metadataPacket = new AMFPacket(18, 0, updatedMetadataBytes.length);
			metadataPacket.setAbsTimecode(absTimecode);
			metadataPacket.addData(updatedMetadataBytes, 0, updatedMetadataBytes.length);
			
			TranscoderWorkerDataEncoder dataWorker = session.getDataEncoderWorker(destinationName);
			// If no data encoder worker is registered under this destination name, the update is
			// dropped.
			if (dataWorker != null)
				dataWorker.addPassThroughOnMetadataUpdate(metadataPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return this.logEncoderStartAudio;
		}
	}

	/**
	 * Returns true once after the flag is set, then false on later calls, which limits the
	 * encoder-start log to one line.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean isLogEncoderStartAudio = this.logEncoderStartAudio;
			this.logEncoderStartAudio = false;
			return isLogEncoderStartAudio;
		}
	}


	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return this.logEncoderStartVideo;
		}
	}

	/**
	 * Works the same way as the audio version, for the video encoder-start log.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean isLogEncoderStartVideo = this.logEncoderStartVideo;
			this.logEncoderStartVideo = false;
			return isLogEncoderStartVideo;
		}
	}


	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
