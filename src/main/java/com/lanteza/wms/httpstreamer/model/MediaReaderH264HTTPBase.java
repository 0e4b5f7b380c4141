/*
 * Turns samples from an MP4-style container into AMFPacket lists for HTTP streaming chunks, and
 * fills codec descriptions from the container's track atoms. fillChunk walks interleaved audio,
 * video and data samples, or audio alone when the chunk has no video start. fillChunkAudio and
 * fillChunkVideo each walk a single track between sample bounds. Each fill method reads sample
 * bytes from videoFileStream at the cursor's file locations, either directly or queued on an
 * optimizer that is flushed after the loop, then runs PlayReady decryption and, for a transcoding
 * bitrate, the VOD transcoder's start/transcode/stop sequence. The shared cursor position and the
 * AAC/MP3 timecode-smoothing fields carry over from one call to the next.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264HTTPBase extends MediaReaderH264 {

	private static final Class<MediaReaderH264HTTPBase> selfClass = MediaReaderH264HTTPBase.class;
	protected static final Object lock = Base64.replace(37-8, "");

	/**
	 * Set per track; decryptPlayReady2 decrypts only packet types (8 audio, 9 video) whose flag is
	 * true, and the fill methods call it only when the matching flag is set.
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Makes the missing-key warning in decryptPlayReady2 appear at most once per reader, since
	 * every failed attempt clears it and nothing sets it back.
	 */
	protected boolean playReadyReportKeyMissing = true;

	/**
	 * When true, each fill method creates its own read optimizer with the buffer size below, 49152
	 * bytes, and queues sample reads on it instead of seeking and reading per sample.
	 */
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 49152;

	protected boolean debugAACTimecodes = false;
	/**
	 * Rate and samples per frame from the most recently decoded AAC codec config; -1 until one is
	 * decoded, which keeps the AAC timecode smoothing off.
	 */
	protected int aacAudioSampleRate = -1;
	protected int aacAudioSampleCount = -1;
	
	protected boolean debugMP3Timecodes = false;
	/**
	 * Filled once, from the first MP3 packet whose header the decoder accepts, and never reset;
	 * the 4-byte buffer and header object are allocated on first use.
	 */
	protected int mp3AudioSampleRate = -1;
	protected int mp3AudioSampleCount = -1;
	protected int mp3AudioObjectType = -1;
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	/**
	 * Smoothing state that persists across chunks; the Timecode fields count audio samples at the
	 * stored rate, so 1000 ms at 44100 Hz is stored as 44100.
	 */
	protected long lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected long lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * nalUnitLen stays at 4 until the first AVCC config that decodes without an exception; the
	 * parsed flag then stops any later re-parse.
	 */
	private boolean nalUnitLenParsed = false;
	protected int nalUnitLen = 4;
	
	/**
	 * Decrypts packet payloads in place, one sample at a time, using the per-sample IV and
	 * subsample map read from the track atoms; packets with no sample index, no AMF packet or no
	 * IV are left untouched.
	 */
	protected void decryptPlayReady2(List<MediaReaderH264Packet> packets)
	{
		QTAtommoov moov = container.getMoovAtom();

		QTAtomtrak atomScrAudioTrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak atomScrVideoTrack = moov.getVideoTrack(trackIndexVideo);

		MediaReaderEncInfo encInfo = getEncInfo();
		
		PlayReadyKeyInfo decryptionKeyInfo = encInfo.getPlayReadyDecryptorKey();
		// Decryption needs encryption method 1 and a decryptor key; otherwise every packet in the
		// list stays encrypted and the method returns early.
		if(encInfo.getEncMethod() != 1 || decryptionKeyInfo == null)
		{
			if(playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(JSON.insert("",1196/204)+stream.getContextStr()+JSON.insert("",763/154));
			
			playReadyReportKeyMissing = false;
			return;
		}

		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.initDecrypt(decryptionKeyInfo);

		for(MediaReaderH264Packet packet : packets)
		{
			int pktType = packet.getPacketType();
			long sampleNum = packet.getSample();
			// Codec config packets are built without a sample number, and the IV lookup needs a
			// real sample index, so negative sample numbers are skipped.
			if(sampleNum < 0)
				continue;
			
			AMFPacket amfPacket = packet.getPacket();
			if(amfPacket == null)
				continue;
			byte[] buffer = amfPacket.getData();
			int bufferOffset = packet.getDataOffset();
			// Decryption starts after the packet's header bytes (dataOffset is the header length
			// given when the packet was built, such as 2 for AAC or 5 for video) and runs to the
			// end of the buffer.
			int bufferLen = buffer.length - bufferOffset;
			
			if(pktType == 8)
			{
				if(isPlayReadyEncryptedAudio && atomScrAudioTrack != null)
				{
					PlayReadySampleInfo psi = atomScrAudioTrack.getPlayReadySampleInfo(metaFileStream, sampleNum);
					if(psi == null || psi.iv == null)
						continue;
					// Each sample is decrypted on its own, with a start/stop pair around its IV,
					// so one sample's state never carries into the next.
					encryptor.startDecrypt(psi.iv);
					encryptor.decryptChunk(buffer, bufferOffset, bufferLen, psi.subSample);
					encryptor.stopDecrypt();
				}
			}
			else if(pktType == 9)
			{
				if(isPlayReadyEncryptedVideo && atomScrVideoTrack != null)
				{
					PlayReadySampleInfo psi = atomScrVideoTrack.getPlayReadySampleInfo(metaFileStream, sampleNum);
					if(psi == null || psi.iv == null)
						continue;
					
					encryptor.startDecrypt(psi.iv);
					encryptor.decryptChunk(buffer, bufferOffset, bufferLen, psi.subSample);
					encryptor.stopDecrypt();
				}
			}
		}
	}

	/**
	 * Records the current time as the session's last activity; the fill loops call this once per
	 * sample, so activity keeps being recorded during a long read.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if(httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}
	
	/**
	 * Rewrites the 90 kHz alternate timecode of MP3 audio packets (type 8, codec 2) so it follows
	 * an exact count of samples per frame, as long as the millisecond timecodes stay within 1 ms
	 * of that count.
	 */
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> packets, long sampleRate)
	{
		for(MediaReaderH264Packet packet : packets)
		{
			AMFPacket amfPacket = packet.getPacket();
			if(amfPacket.getType() != 8)
				continue;
			int codec = packet.getCodec();
			if(codec != 2)
				continue;
			
			int audioBufferLen = amfPacket.getSize();
			// The header parse below copies bytes 1 to 4, after the one-byte AMF audio header, so
			// a packet needs at least 5 bytes.
			if(audioBufferLen < 5)
				continue;
			
			if(mp3AudioSampleRate < 0)
			{
				if(mp3HeaderBuf == null)
				{
					mp3HeaderBuf = new byte[4];
					mp3HeaderData = new MP3HeaderData();
				}
				System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);
				int headerPos = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
				// A non-zero return is taken to mean a frame header was found; only then are the
				// rate, frame size and object type filled from it.
				if(headerPos != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerPos, 0, mp3HeaderData);
					
					mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
					mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
					mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				}
			}

			long frameTimecode = packet.getTimecode();
			long frameTimecodeAlt = packet.getTimecodeAlt();

			// Smoothing runs only when the MP3 frame rate differs from the track timescale passed
			// as sampleRate; when they match, the packet keeps its timecodeAlt unchanged.
			if(mp3AudioSampleRate > 0 && sampleRate != mp3AudioSampleRate)
			{
				if(lastMP3SampleRate != -1 && lastMP3SampleRate == mp3AudioSampleRate)
				{
					// Example: lastMP3Timecode 44100 plus 1152 samples gives 45252;
					// round(45252*1000/44100) is 1026 ms, so an actual timecode of 1025 to 1027 ms
					// passes the check and yields alt round(45252*90000/44100) = 92351.
					long expectedTime = lastMP3Timecode + mp3AudioSampleCount;
					long expectedFrameTimecode = Math.round(expectedTime * 1000.0 / lastMP3SampleRate);
					int timeDiff = (int)Math.abs(expectedFrameTimecode - frameTimecode);
					
					if(debugMP3Timecodes)
						System.out.println(JSON.insert("",11*63)+timeDiff+JSON.insert("",1221/193)+expectedFrameTimecode+""+frameTimecode+""+lastMP3SampleRate+""+sampleRate);
					
					if(timeDiff <= 1)
					{
						frameTimecodeAlt = Math.round((double)(expectedTime*90000L)/lastMP3SampleRate);
						lastMP3Timecode = expectedTime;
					}
					else
					{
						// The drift is over 1 ms, so the running count is re-seeded from the
						// packet's own millisecond timecode and its alternate timecode is left as
						// read.
						lastMP3Timecode = Math.round(frameTimecode*lastMP3SampleRate / 1000.0);
						if(debugMP3Timecodes)
							System.out.println(Base64.replace(81-55, "")+lastMP3Timecode);
					}
				}
				else
				{
					// This is the first packet, or the rate has changed, so the count is seeded
					// from this packet's time and no rewrite is done yet.
					lastMP3SampleRate = mp3AudioSampleRate;
					lastMP3Timecode = Math.round(frameTimecode*lastMP3SampleRate / 1000.0);
				}
			}

			packet.setTimecodeAlt(frameTimecodeAlt);
		}
	}
	
	/**
	 * Fills chunk.packets in one of two modes: from a video start sample it walks all interleaved
	 * sample types, and with no video start but with audio included it walks audio and data
	 * samples by time.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession,MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderSession = null;
		TranscoderVODDestination transcoderDestination = null;
		TranscoderVODChunkContext transcoderChunkContext = null;

		// start transcoding (if needed)
		if(chunk.bitrate > 0)
		{
			transcoderSession = httpSession.getTranscoderVODSession();
			if(transcoderSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex destIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if(destIndex != null)
				{
					transcoderDestination = destIndex.getTranscoderVODDestination();
					if(transcoderDestination != null)
					{
						try
						{
							transcoderChunkContext = transcoderSession.fillChunkStart(transcoderDestination, chunk);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",45*59)+e.toString());
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer fileOptimizer = null;
		if(optimizeFileReads)
		{
			fileOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			fileOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			fileOptimizer.setContextStr(Base64.replace(7*39, "")+stream.getContextStr());
		}
		
		// Packets are appended to the chunk's own list, so the caller reads the result straight
		// from the chunk.
		List<MediaReaderH264Packet> packetList = chunk.packets;

		try
		{
			long chunkTimecodeStart = chunk.timecodeStart;
			// Example: a start of 10000 ms and a duration of 4000 ms give an end of 14000 ms,
			// which bounds the time-based stop (-2) and the audio-only loop.
			long chunkTimecodeEnd = chunk.timecodeStart+chunk.timecodeDuration;

			long chunkSampleVideoStart = chunk.sampleVideoStart;
			long chunkSampleVideoStop = chunk.sampleVideoStop;

			boolean isMP3AudioChunk = false;

			if(chunkSampleVideoStart >= 0)
			{
				// The cursor is repositioned only when it is not already on the start sample, so a
				// chunk that follows the previous one continues without seeking.
				if(cursor.getVideoSample() != chunkSampleVideoStart)
				{
					long seekSample = -1;
					// back up to associated h.264 tags
					if(chunkSampleVideoStart > 10)
					{
						seekSample = chunkSampleVideoStart;
						chunkSampleVideoStart -= 10;
					}
					// The video start sample is converted to milliseconds and then to an audio
					// timecode and sample, so audio starts at the same wall time as video; data is
					// aligned the same way.
					long videoSampleVideoStart = cursor.videoSampleToTimecode(chunkSampleVideoStart);
					long videoTimecodeStart = cursor.videoTimecodeToTimeMillis(videoSampleVideoStart);
					long audioTimecodeStart = cursor.audioTimeMillisToTimecode(videoTimecodeStart);
					long audioSampleStart = cursor.audioTimecodeToSample(audioTimecodeStart);
					
					long dataTimecodeStart = cursor.dataTimeMillisToTimecode(videoTimecodeStart);
					long dataSampleStart = cursor.dataTimecodeToSample(dataTimecodeStart);
				
					// back up to associated data tags (after video tag location/time has been identified)
					if(dataSampleStart >= 0)
					{
						// The data sample moves forward at most 10 times until its time reaches
						// the video start; if the next data sample is invalid, data is disabled by
						// setting -1.
						for(int i=0;i<10;i++)
						{
							long dataSampleTimecode = cursor.dataSampleToTimecode(dataSampleStart);
							long videoSampleLocStart = cursor.dataTimecodeToTimeMillis(dataSampleTimecode);
							if(videoSampleLocStart >= videoTimecodeStart)
								break;
							if(!cursor.getDataSampleValid(dataSampleStart+1))
							{
								dataSampleStart = -1;
								break;
							}
							else
							{
								dataSampleStart++;
							}
						}
					}

					touch(httpSession);
					long audioSampleTimecode = cursor.audioSampleToTimecode(audioSampleStart);
					long audioSampleTime = cursor.audioTimecodeToTimeMillis(audioSampleTimecode);
					// An audio sample at or before the video start time moves forward by exactly
					// one, if the next is valid; a start sample whose time is 0 is never moved.
					if(audioSampleTime > 0)
					{
						if(audioSampleTime <= videoTimecodeStart && cursor.getAudioSampleValid(audioSampleStart+1))
						{
							audioSampleStart++;
							audioSampleTimecode = cursor.audioSampleToTimecode(audioSampleStart);
						}
					}

					setStreamPosition(new H264StreamPosition(audioSampleStart, chunkSampleVideoStart, dataSampleStart));
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();

					// The audio and data starts were worked out from the earlier sample (240 in
					// the example), and this loop then steps the cursor through all types until
					// the first video sample at or past 250.
					if(seekSample > 0)
					{
						while(true)
						{
							cursor.moveNextSample();
							if(cursor.isAtEnd())
								break;	
							long indexSample = cursor.getVideoSample();
							int indexPacketType = cursor.getCurrentType();
							if(indexPacketType == 9 && indexSample >= seekSample)
								break;
						}
					}
				}
				
				long sampleAudio = cursor.getAudioSample();
				long lastAudioSampleDesc = -1;
				long lastVideoSampleDesc = -1;
				// The audio track timescale, compared below with the AAC and MP3 frame rates to
				// decide whether timecode smoothing applies.
				long audioSampleRate = cursor.getAudioTimescale();
				
				while(true)
				{
					int pktType = cursor.getCurrentType();

					long frameTimecode = cursor.getTimeMillis();
					// The playback timecode is on a 90000-per-second scale; the millisecond
					// timecode goes into the AMF packet itself.
					long frameTimecodePlayback = cursor.getTimeScaled(90000);
					long frameSample = cursor.getSample();
					long frameSampleDesc = cursor.getSampleDesc();

					AMFPacket amfPacket = null;

					touch(httpSession);
					int amfPacketHeaderLen = 1;
					int videoTimecodeOffset = 0;

					int codec = -1;
					switch(pktType)
					{
						case 9:
							if(!chunk.includeVideo)
								break;
							codec = videoCodec;
							// A codec config packet is emitted whenever the sample description
							// changes; lastVideoSampleDesc starts at -1, so each chunk's first
							// video sample always gets one.
							if(lastVideoSampleDesc != frameSampleDesc)
							{
								byte[] videoCodecBytes = getVideoCodecConfig(frameSampleDesc);
								if(videoCodecBytes != null)
								{
									amfPacket = new AMFPacket(9, 0, videoCodecBytes.length+5);
									amfPacket.setAbsTimecode(frameTimecode);
									
									MediaReaderH264Packet configPacket = new MediaReaderH264Packet(amfPacket, frameTimecodePlayback, codec, 5, true);
									packetList.add(configPacket);

									byte[] buf = amfPacket.getData();
									buf[0] = (byte) 0x17; 
									// The config payload starts at byte 5 after a fixed first byte
									// and four zero bytes, matching the header length of 5 given
									// to the packet.
									System.arraycopy(videoCodecBytes, 0, buf, 5, videoCodecBytes.length);
									
									if(!nalUnitLenParsed)
									{
										try
										{
											H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
											if(configInfo != null)
											{
												nalUnitLen = configInfo.nalUnitLen;
												nalUnitLenParsed = true;
											}
										}
										catch(Exception e)
										{}
									}
								}

								lastVideoSampleDesc = frameSampleDesc;
							}
							// Video samples carry a 5-byte header: the first byte, a flag byte,
							// and a 3-byte composition offset taken from CTTS in milliseconds.
							amfPacketHeaderLen += 4;
							videoTimecodeOffset = cursor.getCTTSMillis();
							break;
						case 8:
							if(!chunk.includeAudio)
								break;
							codec = audioCodec;
							// Only codec 10, whose config is decoded as AAC, gets config packets,
							// a 2-byte header and timecode smoothing; other audio codecs keep the
							// 1-byte header.
							if(codec == 10)
							{
								if(lastAudioSampleDesc != frameSampleDesc)
								{
									byte[] audioCodecBytes = getAudioCodecConfig(frameSampleDesc);
									if(audioCodecBytes != null)
									{
										amfPacket = new AMFPacket(8, 0, audioCodecBytes.length+2);
										amfPacket.setAbsTimecode(frameTimecode);
										
										MediaReaderH264Packet configPacket = new MediaReaderH264Packet(amfPacket, frameTimecodePlayback, codec, 2, true);
										packetList.add(configPacket);

										byte[] buf = amfPacket.getData();
										buf[0] = (byte) 0xaf; 
										System.arraycopy(audioCodecBytes, 0, buf, 2, audioCodecBytes.length);
										
										// Decoding every new AAC config refreshes the rate and
										// frame size used by the smoothing below and by
										// fillChunkAudio.
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecBytes, 0);
										if(aacFrame != null)
										{
											aacAudioSampleRate = aacFrame.getSampleRate();
											aacAudioSampleCount = aacFrame.getSampleCount();
										}
									}
									lastAudioSampleDesc = frameSampleDesc;
								}
								amfPacketHeaderLen += 1;
								
								if(aacAudioSampleRate > 0)
								{
									if(audioSampleRate != aacAudioSampleRate)
									{
										if(lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
										{
											// Example: lastAACTimecode 44100 plus 1024 gives
											// 45124; round(45124000/44100) is 1023 ms, and a frame
											// at 1023 ms gets playback round(45124*90000/44100) =
											// 92090.
											long expectedTime = lastAACTimecode + aacAudioSampleCount;
											long expectedFrameTimecode = Math.round(expectedTime * 1000.0 / lastAACSampleRate);
											int timeDiff = (int)Math.abs(expectedFrameTimecode - frameTimecode);
		
											if(debugAACTimecodes)
												System.out.println(Base64.replace(63*5, "")+timeDiff+Base64.replace(-63 - -17, "")+expectedFrameTimecode+""+frameTimecode+""+lastAACSampleRate);
		
											if(timeDiff <= 1)
											{
												frameTimecodePlayback = Math.round((double)(expectedTime*90000L)/lastAACSampleRate);
												lastAACTimecode = expectedTime;
											}
											else
											{
												// More than 1 ms of drift re-seeds the count from
												// the frame's millisecond time and leaves its
												// playback timecode unchanged.
												lastAACTimecode = Math.round(frameTimecode*lastAACSampleRate / 1000.0);
												if(debugAACTimecodes)
													System.out.println(Base64.replace(104+117, "")+lastAACTimecode);
											}
										}
										else
										{
											lastAACSampleRate = aacAudioSampleRate;
											lastAACTimecode = Math.round(frameTimecode*lastAACSampleRate / 1000.0);
										}
									}
								}

							}
							break;
					}

					// Types other than 8, 9 and 18 (type 15, for example) are included by default.
					boolean includePacket = true;
					switch(pktType)
					{
						case 8:
							includePacket = chunk.includeAudio;
							break;
						case 9:
							includePacket = chunk.includeVideo;
							break;
						case 18:
							includePacket = chunk.includeData;
							break;
					}
					
					if(includePacket)
					{
						long filePosition = cursor.getFileLoc();
						int bufferLen = (int)cursor.getSize();
						if(bufferLen > 0)
						{
							boolean readOk = false;
							// Data samples are read whole into their own array and passed through
							// dataDataToAMFHandler; a non-null result replaces the raw bytes, and
							// no header byte is added.
							if(pktType == 18 || pktType == 15)
							{
								byte[] data = new byte[bufferLen];
								// Seek and read are held together under the stream's lock so that
								// another thread using the same stream cannot move the position
								// between them.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(filePosition);
									int bytesRead = videoFileStream.read(data, 0, bufferLen);
									readOk = (bufferLen == bytesRead);
								}

								if(readOk)
								{
									QTAtomtrak atomScrDataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

									byte[] newData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), atomScrDataTrack, data, 0, data.length);
									if(newData != null)
										data = newData;
									amfPacket = new AMFPacket(pktType, 0, data.length);
									amfPacket.setAbsTimecode(frameTimecode);
									amfPacket.setDataBuffer(data);
								}
							}
							else
							{
								amfPacket = new AMFPacket(pktType, 0, bufferLen+amfPacketHeaderLen);
								amfPacket.setAbsTimecode(frameTimecode);
								byte[] buf = amfPacket.getData();
								
								buf[0] = getFirstByte(cursor);
								if(amfPacketHeaderLen > 1)
									buf[1] = 1;
								if(amfPacketHeaderLen > 2)
								{
									// The offset is written as a 24-bit big-endian value: 40 ms
									// becomes 00 00 28, and -40 keeps its low 24 two's-complement
									// bits, FF FF D8.
									buf[2] = (byte) ((videoTimecodeOffset >> 16) & 0xFF); 
									buf[3] = (byte) ((videoTimecodeOffset >> 8) & 0xFF); 
									buf[4] = (byte) (videoTimecodeOffset & 0xFF);
								}

								if(fileOptimizer != null)
								{
									// A queued read counts as successful at once; the bytes land
									// at offset amfPacketHeaderLen of buf when flushReads runs
									// after the loop.
									fileOptimizer.addRequest(filePosition, bufferLen, buf, amfPacketHeaderLen);
									readOk = true;
								}
								else
								{										
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePosition);
										int len = videoFileStream.read(buf, amfPacketHeaderLen, bufferLen);
										readOk = (bufferLen == len);
									}
								}
							}
							if(readOk)
							{
								// Any MP3 audio packet marks the chunk, so its 90 kHz timecodes
								// are rewritten by updateMP3Timecodes2 after the loop.
								if(pktType == 8 && codec == 2)
									isMP3AudioChunk = true;
								packetList.add(new MediaReaderH264Packet(amfPacket, frameTimecodePlayback, codec, amfPacketHeaderLen, frameSample, frameSampleDesc));
							}
						}
					}

					// The stop checks run after moving, so the current sample is already in the
					// list and the stop sample itself is left out; a stop of -2 ends on time, and
					// a stop of 0 or more ends at the first video sample that reaches it.
					cursor.moveNextSample();
					if(cursor.isAtEnd())
						break;

					long videoSample = cursor.getVideoSample();
					pktType = cursor.getCurrentType();
					
					if (chunkSampleVideoStop == -2)
					{
						if (cursor.getTimeMillis() > chunkTimecodeEnd)
							break;
					}
					else
					{
						if(chunkSampleVideoStop >= 0 && pktType == 9 && videoSample >= chunkSampleVideoStop)
							break;
					}
				}
				
				// flushReads runs before decryption, transcoding or captions touch the packet
				// bytes.
				if(fileOptimizer != null)
					fileOptimizer.flushReads();

				// decrypt PlayReady-encrypted samples
				if(isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
				{
					decryptPlayReady2(packetList);
				}

				if(transcoderDestination != null)
				{
					try
					{
						transcoderSession.fillChunkTranscode(transcoderChunkContext, packetList); 
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",208/57)+e.toString());
						e.printStackTrace();
					}
				}
	
				// insertCaptions is empty here, so this does nothing unless a subclass overrides
				// it.
				if(captionsEnabled)
					insertCaptions(packetList, chunk);
					
				if(isMP3AudioChunk)
				{
					updateMP3Timecodes2(packetList, audioSampleRate);
				}
			}
			else if(chunk.includeAudio)
			{
				// An exhausted cursor is rewound to sample 0 on every track before its time is
				// read; if it still reports the end, the current time is taken as 0.
				if(cursor.isAtEnd())
				{
					cursor.setDataSample(0);
					cursor.setAudioSample(0);
					cursor.setVideoSample(0);
				}
				
				long curSampleTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
				long curSampleTimecodePlayback = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);

				// move the cursor to the chunk start unless it is already near it
				if(curSampleTimecode < chunkTimecodeStart || curSampleTimecode >= (chunkTimecodeStart+(chunk.chunkDurationTarget/2)))
				{
					// Example: a start of 10000 ms and a 4000 ms target reuse the cursor only when
					// its time lies in [10000, 12000); otherwise the audio sample is set from the
					// start time.
					long sampleTimecodeSeek = cursor.audioTimeMillisToTimecode(chunkTimecodeStart);
					long sampleAudio = cursor.audioTimecodeToSample(sampleTimecodeSeek);
					cursor.setAudioSample(sampleAudio);
				}
				
				touch(httpSession);
				long lastAudioChunkSampleDesc = -1;

				while(true)
				{
					int pktType = cursor.getCurrentType();
					
					long frameTimecode = cursor.getTimeMillis();
					long frameTimecodePlayback = cursor.getTimeScaled(90000);
					long frameSample = cursor.getSample(); 
					long frameSampleDesc = cursor.getSampleDesc();

					touch(httpSession);
					AMFPacket amfPacket = null;
					int amfPacketHeaderLen = 1;
					int videoTimecodeOffset = 0;
					
					boolean includePacket = true;

					int codec = -1;
					if(pktType == 8)
					{
						codec = audioCodec;
						if(codec == 10)
						{
							if(lastAudioChunkSampleDesc != frameSampleDesc)
							{
								byte[] audioCodecBytes = getAudioCodecConfig(frameSampleDesc);
								if(audioCodecBytes != null)
								{
									amfPacket = new AMFPacket(8, 0, audioCodecBytes.length+2);
									amfPacket.setAbsTimecode(frameTimecode);
									
									MediaReaderH264Packet configPacket = new MediaReaderH264Packet(amfPacket, frameTimecodePlayback, codec, 2, true);
									packetList.add(configPacket);

									byte[] buf = amfPacket.getData();
									buf[0] = (byte) 0xAF; 
									System.arraycopy(audioCodecBytes, 0, buf, 2, audioCodecBytes.length);
								}
								lastAudioChunkSampleDesc = frameSampleDesc;
							}
							// Unlike fillChunk, this path does not decode the AAC config or smooth
							// timecodes; AAC packets get only the 2-byte header.
							amfPacketHeaderLen = 2;
						}
					}
					else if((pktType == 18 || pktType == 15))
					{
						// The data sample matching onMetadataSample is dropped; all other data
						// samples are kept, and video samples are always dropped in this loop.
						if(onMetadataSample >= 0 && frameSample == onMetadataSample)
							includePacket = false;
					}
					else
					{
						includePacket = false;
					}

					if(includePacket)
					{
						long filePosition = cursor.getFileLoc();
						int bufferLen = (int)cursor.getSize();
						
						if(bufferLen > 0)
						{
							boolean readOk = false;
							if(pktType == 18 || pktType == 15)
							{
								byte[] data = new byte[bufferLen];
								synchronized (videoFileStream)
								{
									videoFileStream.seek(filePosition);
									int bytesRead = videoFileStream.read(data, 0, bufferLen);
									readOk = (bufferLen == bytesRead);
								}
								if(readOk)
								{
									QTAtomtrak atomScrDataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

									byte[] newData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), atomScrDataTrack, data, 0, data.length);
									if(newData != null)
										data = newData;
									amfPacket = new AMFPacket(pktType, 0, data.length);
									amfPacket.setAbsTimecode(frameTimecode);
									amfPacket.setDataBuffer(data);
								}
							}
							else
							{
								amfPacket = new AMFPacket(pktType, 0, bufferLen+amfPacketHeaderLen);
								amfPacket.setAbsTimecode(frameTimecode);
								byte[] buf = amfPacket.getData();
								
								buf[0] = getFirstByte(cursor);
								if(amfPacketHeaderLen > 1)
									buf[1] = 1;
								if(amfPacketHeaderLen > 2)
								{
									buf[2] = (byte) ((videoTimecodeOffset >> 16) & 0xFF); 
									buf[3] = (byte) ((videoTimecodeOffset >> 8) & 0xFF); 
									buf[4] = (byte) (videoTimecodeOffset & 0xFF);
								}

								if(fileOptimizer != null)
								{
									fileOptimizer.addRequest(filePosition, bufferLen, buf, amfPacketHeaderLen);
								}
								else
								{
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePosition);
										int len = videoFileStream.read(buf, amfPacketHeaderLen, bufferLen);
										// A short direct read drops the packet; queued optimizer
										// reads are always kept.
										if(len != bufferLen)
											amfPacket = null;
									}
								}
							}
							if(amfPacket != null)
								packetList.add(new MediaReaderH264Packet(amfPacket, frameTimecodePlayback, codec, amfPacketHeaderLen, frameSample, frameSampleDesc));
						}
					}

					cursor.moveNextSample();
					if(cursor.isAtEnd())
						break;
					
					// The chunk end is exclusive: the first sample at or past chunkTimecodeEnd is
					// not read.
					if(cursor.getTimeMillis() >= chunkTimecodeEnd)
						break;
				}

				if(fileOptimizer != null)
					fileOptimizer.flushReads();

				// decrypt PlayReady-encrypted audio samples
				if(isPlayReadyEncryptedAudio)
				{
					// Only audio is decrypted here, since this loop never adds video packets.
					decryptPlayReady2(packetList);
				}

				System.out.println(Base64.replace(104+14, "")+transcoderDestination+""+transcoderChunkContext);
				
				if(transcoderDestination != null)
				{
					try
					{
						transcoderSession.fillChunkTranscode(transcoderChunkContext, packetList);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.replace(1235/179, "")+e.toString());
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops the filling, and packets already added stay in the chunk; the
			// transcoder's stop step below still runs.
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",58+9)+e.toString());
			e.printStackTrace();
		}
	
		if(transcoderDestination != null)
		{
			try
			{
				transcoderSession.fillChunkStop(transcoderChunkContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",518/151)+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the chunk with audio samples from startSample up to endSample, which is exclusive (-1
	 * means no bound), or until a playback timecode passes endTimecode. It emits no codec config
	 * packets and positions video at the same wall time as the audio start.
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderSession = null;
		TranscoderVODDestination transcoderDestination = null;
		TranscoderVODChunkContext transcoderChunkContext = null;

		// start transcoding (if needed)
		if(chunk.bitrate > 0)
		{
			transcoderSession = httpSession.getTranscoderVODSession();
			if(transcoderSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex destIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if(destIndex != null)
				{
					transcoderDestination = destIndex.getTranscoderVODDestination();
					try
					{
						if(transcoderDestination != null)
							transcoderChunkContext = transcoderSession.fillChunkStart(transcoderDestination, chunk);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",433/89)+e.toString());
						e.printStackTrace();
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer fileOptimizer = null;
		if(optimizeFileReads)
		{
			fileOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			fileOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			fileOptimizer.setContextStr(JSON.insert("",6+6)+stream.getContextStr());
		}
		
		List<MediaReaderH264Packet> packetList = chunk.packets;

		try
		{
			// The current stream position object is updated, with its audio sample set to
			// startSample and its video sample derived through milliseconds, and then applied.
			H264StreamPosition sp = (H264StreamPosition)getStreamPosition();
			sp.setAudioSample(chunk.startSample);

			long audioStartSampleTimecodeSL = cursor.audioSampleToTimecode(chunk.startSample);
			long audioStartSampleTimeSL = cursor.audioTimecodeToTimeMillis(audioStartSampleTimecodeSL);

			long videoStartSampleTimecodeSL = cursor.videoTimeMillisToTimecode(audioStartSampleTimeSL);
			long videoStartSample = cursor.videoTimecodeToSample(videoStartSampleTimecodeSL);
		
			long audioSampleRate = cursor.getAudioTimescale();
		
			sp.setVideoSample(videoStartSample);
			setStreamPosition(sp);

			long lastAudioSampleDesc = -1;
			
			while(true)
			{
				int pktType = cursor.getCurrentType();
				long audioSample = -1;
				if(!cursor.isAtAudioEnd())
					audioSample = cursor.getSample();
				// The loop ends when the audio track is exhausted (sample -1) or, for an audio
				// sample, when it reaches endSample.
				if(audioSample < 0 || (pktType == 8 && chunk.endSample != -1 && audioSample >= chunk.endSample))
					break;

				long frameTimecode = cursor.getTimeMillis();
				long frameSampleDesc = cursor.getSampleDesc();

				touch(httpSession);
				AMFPacket amfPacket = null;
				int amfPacketHeaderLen = 1;
				
				int codec = -1;
				// Non-audio samples produce no packet, but the cursor still steps past them at the
				// bottom of the loop.
				if(pktType == 8)
				{
					codec = audioCodec;
					if(codec == 10)
					{
						if(lastAudioSampleDesc != frameSampleDesc)
						{
							byte[] audioCodecBytes = getAudioCodecConfig(frameSampleDesc);
							if(audioCodecBytes != null)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecBytes, 0);
								if(aacFrame != null)
								{
									aacAudioSampleRate = aacFrame.getSampleRate();
									aacAudioSampleCount = aacFrame.getSampleCount();
								}
							}
							lastAudioSampleDesc = frameSampleDesc;
						}
					}

					long frameTimecodeSR = cursor.audioSampleToTimecode(audioSample);
					// Playback timecodes here use the cursor's SL scale; the smoothed branch below
					// writes a 10,000,000-per-second value, and endTimecode is compared on that
					// same scale.
					long frameTimecodePlayback = cursor.audioTimecodeToTimeSL(frameTimecodeSR);
					if(codec == 10)
					{
						amfPacketHeaderLen += 1;
						
						if(aacAudioSampleRate > 0)
						{
							if(audioSampleRate != aacAudioSampleRate)
							{
								if(lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
								{
									long expectedTime = lastAACTimecode + aacAudioSampleCount;
									long expectedFrameTimecode = Math.round(expectedTime * 1000.0 / lastAACSampleRate);
									int timeDiff = (int)Math.abs(expectedFrameTimecode - frameTimecode);

									if(debugAACTimecodes)
										System.out.println(JSON.insert("",50-4)+timeDiff+JSON.insert("",60-53)+expectedFrameTimecode+""+frameTimecode+""+lastAACSampleRate);

									if(timeDiff <= 1)
									{
										// Example: expectedTime 45124 at 44100 Hz gives
										// 451240000000/44100 = 10232199 after integer division,
										// which truncates where the fillChunk path rounds.
										frameTimecodePlayback = expectedTime*10000000L/lastAACSampleRate;
										lastAACTimecode = expectedTime;
									}
									else
									{
										lastAACTimecode = Math.round(frameTimecode*lastAACSampleRate / 1000.0);
										if(debugAACTimecodes)
											System.out.println(JSON.insert("",876/218)+lastAACTimecode);
									}
								}
								else
								{
									lastAACSampleRate = aacAudioSampleRate;
									lastAACTimecode = Math.round(frameTimecode*lastAACSampleRate / 1000.0);
								}
							}
						}
					}

					// The end check uses the playback timecode after smoothing, so a smoothed
					// frame can pass or stop where its raw time would not.
					if(chunk.endTimecode > 0 && frameTimecodePlayback > chunk.endTimecode)
						break;

					boolean readOk = false;
					long filePosition = cursor.getFileLoc();
					int bufferLen = (int)cursor.getSize();
					byte[] buf = null;
					
					if(bufferLen > 0)
					{
						amfPacket = new AMFPacket(pktType, 0, bufferLen+amfPacketHeaderLen);
						amfPacket.setAbsTimecode(frameTimecode);
						buf = amfPacket.getData();

						// Audio headers are written before the read, and only byte 0 plus, for
						// AAC, byte 1 are set.
						buf[0] = getFirstByte(cursor);
						if(amfPacketHeaderLen > 1)
							buf[1] = 1;

						if(fileOptimizer != null)
						{
							fileOptimizer.addRequest(filePosition, bufferLen, buf, amfPacketHeaderLen);
							readOk = true;
						}
						else
						{
							synchronized (videoFileStream)
							{
								videoFileStream.seek(filePosition);
								int len = videoFileStream.read(buf, amfPacketHeaderLen, bufferLen);
								readOk = (len == bufferLen);
							}
						}
					}
					if(readOk)
					{
						packetList.add(new MediaReaderH264Packet(amfPacket, frameTimecodePlayback, codec, amfPacketHeaderLen, audioSample, frameSampleDesc));
					}
				}

				cursor.moveNextSample();
				if(cursor.isAtEnd())
					break;
			}
			
			if(fileOptimizer != null)
				fileOptimizer.flushReads();

			// decrypt PlayReady-encrypted audio samples
			if(isPlayReadyEncryptedAudio)
			{
				decryptPlayReady2(packetList);
			}

			if(transcoderDestination != null)
			{
				try
				{
					transcoderSession.fillChunkTranscode(transcoderChunkContext, packetList);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",237/55)+e.toString());
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			// This outer catch logs the error without a stack trace and keeps the packets gathered
			// so far.
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",39+99)+e.toString());
		}

		if(transcoderDestination != null)
		{
			try
			{
				transcoderSession.fillChunkStop(transcoderChunkContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.replace(55*49, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the chunk with video samples from startSample up to endSample (exclusive, -1 for none)
	 * or until a playback timecode passes endTimecode, and sets the audio position to the same
	 * wall time. It emits no codec config packets and skips non-video samples.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderSession = null;
		TranscoderVODDestination transcoderDestination = null;
		TranscoderVODChunkContext transcoderChunkContext = null;

		// start transcoding (if needed)
		if(chunk.bitrate > 0)
		{
			transcoderSession = httpSession.getTranscoderVODSession();
			if(transcoderSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex destIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if(destIndex != null)
				{
					transcoderDestination = destIndex.getTranscoderVODDestination();
					try
					{
						if(transcoderDestination != null)
							transcoderChunkContext = transcoderSession.fillChunkStart(transcoderDestination, chunk);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.replace(43*55, "")+e.toString());
						e.printStackTrace();
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer fileOptimizer = null;
		if(optimizeFileReads)
		{
			fileOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			fileOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			fileOptimizer.setContextStr(Base64.replace(17*43, "")+stream.getContextStr());
		}
		
		List<MediaReaderH264Packet> packetList = chunk.packets;

		try
		{
			H264StreamPosition sp = (H264StreamPosition)getStreamPosition();
			sp.setVideoSample(chunk.startSample);

			long videoStartSampleTimecodeSL = cursor.videoSampleToTimecode(chunk.startSample);
			long videoStartSampleTimeSL = cursor.videoTimecodeToTimeMillis(videoStartSampleTimecodeSL);

			long audioStartSampleTimecodeSL = cursor.audioTimeMillisToTimecode(videoStartSampleTimeSL);
			long audioStartSample = cursor.audioTimecodeToSample(audioStartSampleTimecodeSL);

			sp.setAudioSample(audioStartSample);
			setStreamPosition(sp);

			long lastVideoSampleDesc = -1;
			byte[] videoCodecBytes = null;

			while(true)
			{
				int pktType = cursor.getCurrentType();
				long videoSample = -1;
				if(!cursor.isAtVideoEnd())
					videoSample = cursor.getSample();
				if(videoSample < 0)
					break;
				
				touch(httpSession);

				long frameSampleDesc = cursor.getSampleDesc();
				if(pktType == 9 && chunk.endSample != -1 && videoSample >= chunk.endSample)
					break;
				
				long frameTimecode = cursor.getTimeMillis();
				
				AMFPacket amfPacket = null;
				int amfPacketHeaderLen = 1;
				
				int codec = -1;
				if(pktType == 9)
				{
					codec = videoCodec;
					// Only codec 7 gets the 5-byte header with the composition offset; other video
					// codecs keep a single header byte.
					if(codec == 7)
						amfPacketHeaderLen += 4;

					long frameTimecodeSR = cursor.videoSampleToTimecode(videoSample);
					long frameTimecodePlayback = cursor.videoTimecodeToTimeMillis(frameTimecodeSR);
					// The playback timecode used for the packet and for the endTimecode check
					// comes from the cursor's SL scale.
					frameTimecodePlayback = cursor.videoTimecodeToTimeSL(frameTimecodeSR);
					boolean isKeyFrame = cursor.isKeyFrame();
					int videoTimecodeOffset = cursor.getCTTSMillis();

					if(chunk.endTimecode > 0 && frameTimecodePlayback > chunk.endTimecode)
						break;
					
					int amfPacketType = isKeyFrame ? 1 : 2;

					boolean readOk = false;
					long filePosition = cursor.getFileLoc();
					int bufferLen = (int)cursor.getSize();
					byte[] buf = null;
					
					if(bufferLen > 0)
					{
						amfPacket = new AMFPacket(pktType, 0, bufferLen+amfPacketHeaderLen);
						amfPacket.setAbsTimecode(frameTimecode);
						buf = amfPacket.getData();

						if(fileOptimizer != null)
						{
							fileOptimizer.addRequest(filePosition, bufferLen, buf, amfPacketHeaderLen);
							readOk = true;
						}
						else
						{
							synchronized (videoFileStream)
							{
								videoFileStream.seek(filePosition);
								int len = videoFileStream.read(buf, amfPacketHeaderLen, bufferLen);
								readOk = (len == bufferLen);
							}
						}
					}
					// Header bytes are filled only after a read succeeds or is queued; the read
					// targets offset amfPacketHeaderLen onward, so bytes 0 to 4 do not overlap it.
					if(readOk)
					{
						buf[0] = getFirstByte(cursor);
						if(amfPacketHeaderLen > 1)
							buf[1] = 1;
						if(amfPacketHeaderLen > 2)
						{
							buf[2] = (byte) ((videoTimecodeOffset >> 16) & 0xFF); 
							buf[3] = (byte) ((videoTimecodeOffset >> 8) & 0xFF); 
							buf[4] = (byte) (videoTimecodeOffset & 0xFF);
						}
	
						packetList.add(new MediaReaderH264Packet(amfPacket, frameTimecodePlayback, codec, amfPacketHeaderLen, videoSample, frameSampleDesc));
					}
				}

				cursor.moveNextSample();
				if(cursor.isAtEnd())
					break;
			}
			
			if(fileOptimizer != null)
				fileOptimizer.flushReads();

			// decrypt PlayReady-encrypted video samples
			if(isPlayReadyEncryptedVideo)
			{
				// Only video is decrypted here, since this loop adds no audio packets.
				decryptPlayReady2(packetList);
			}

			if(transcoderDestination != null)
			{
				try
				{
					transcoderSession.fillChunkTranscode(transcoderChunkContext, packetList);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.replace(29*27, "")+e.toString());
					e.printStackTrace();
				}
			}
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",-23 - -47)+e.toString());
		}

		// The stop step runs whenever a destination was found, whether or not filling or
		// transcoding threw.
		if(transcoderDestination != null)
		{
			try
			{
				transcoderSession.fillChunkStop(transcoderChunkContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.insert("",-24 - -18)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Empty hook that fillChunk calls when captionsEnabled is set; it adds nothing to the packet
	 * list here.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetList, MediaReaderH264Chunk chunk)
	{
	}

	/**
	 * Empty hook with no behaviour in this class.
	 */
	protected void initTimedTextOnOpen()
	{
	}

	/**
	 * Fills video info only when the sample table has AVCC data, marking the codec as 7 and
	 * copying level, profile, frame and display sizes, frame rate and, if present, the raw AVCC
	 * bytes.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak videoTrack, MediaCodecInfoVideo videoInfo)
	{
		QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if(stbl != null)
		{
			AVCCData avccData = stbl.getAVCCData();
			if(avccData != null)
			{
				videoInfo.setCodecId(7);
				videoInfo.setVideoLevel(avccData.getAvcLevel());
				videoInfo.setVideoProfile(avccData.getAvcProfile());
				videoInfo.setVideoWidth(stbl.getFrameWidth());
				videoInfo.setVideoHeight(stbl.getFrameHeight());
				videoInfo.setDisplayWidth(stbl.getDisplayWidth());
				videoInfo.setDisplayHeight(stbl.getDisplayHeight());
				videoInfo.setFrameRate(stbl.getFrameRate());
				byte[] codecBytes = avccData.getAvccBytes();
				if(codecBytes != null)
					videoInfo.setCodecConfig(codecBytes);
			}
		}
	}

	/**
	 * Sets defaults first: the current audio codec, stbl channels, media timescale as frequency,
	 * 1024 samples per frame, and object type 34 for codec 2 or 2 otherwise. An AAC config (codec
	 * 10) or an AC-3 box (codec 1) then overrides them from the decoded values.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak audioTrack, MediaCodecInfoAudio audioInfo)
	{
		QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if(stbl != null)
		{
			audioInfo.setCodecId(audioCodec);
			audioInfo.setAudioChannels(stbl.getAudioChannels());
			audioInfo.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
			audioInfo.setAudioSamplesPerFrame(1024);
			if(audioCodec == 2)
			{
				audioInfo.setAudioObjectType(34);
			}
			else
			{
				audioInfo.setAudioObjectType(2);
			}

			if(audioCodec == 10)
			{
				ESDSData esdsData = stbl.getESDSData();
				if(esdsData != null)
				{
					byte[] codecBytes = esdsData.getSpecData();
					if(codecBytes != null)
					{
						audioInfo.setCodecConfig(codecBytes);
						if(audioCodec == 10)
						{
							// A decoded AAC config replaces all four defaults; if it fails to
							// decode, the raw config bytes are still stored with the defaults.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecBytes, 0);
							if(aacFrame != null)
							{
								audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioInfo.setAudioChannels(aacFrame.getChannels());
								audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							}
						}
					}
				}
			}
			else if(audioCodec == 1)
			{
				boolean encoded = false;
				// The dac3 box is tried first; when it is absent, the dec3 box is used with
				// encoded set to true, which is passed to both AC3Utils conversions.
				byte[] codecBytes = stbl.getDAC3Data();
				if(codecBytes == null)
				{
					codecBytes = stbl.getDEC3Data();
					encoded = true;
				}
				if(codecBytes != null)
				{
					AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(codecBytes, 0, codecBytes.length, encoded);
					if(ac3Frame != null)
					{
						codecBytes = AC3Utils.boxToCodecConfig(codecBytes, encoded);
						
						// For AC-3, samples per frame become 1536, and the converted codec config
						// is stored only when the box decodes to a frame.
						audioInfo.setAudioSamplesPerFrame(1536);
						audioInfo.setAudioChannels(ac3Frame.getChannels());
						audioInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
						audioInfo.setCodecConfig(codecBytes);
					}
				}
			}
		}
	}
	
}
