/*
 * Records a live stream by reading packets from the stream's play cache and passing them to a
 * media writer built by MediaWriterFactory. Each work() pass runs under writeLock. It resumes just
 * after the last sequence number it saw, picks a start packet, rebases timecodes, and inserts
 * AAC/AVC codec config once per reset. WriterContext gathers the buffers and sends them to the
 * writer in one batch. startRecording releases any previous writer and starts a daemon worker.
 * onPublish and onUnPublish reset state and recreate or release the writer, carrying the last
 * timecode forward as an offset. Segmenting and split requests only log a warning.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> loggerClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Added to every written timecode. resetState sets it to the last written timecode, so if the
	 * previous publish ended at 5000, the next publish's first packet is written at 5000 plus its
	 * relative time.
	 */
	private long timecodeOffset = 0;
	/**
	 * -1 means no start packet has been chosen yet. Otherwise it holds the start packet's absolute
	 * timecode, which is subtracted from every later packet.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, or -1 if none. work() uses it to find where to
	 * resume in the play cache.
	 */
	private long lastSeq = -1;
	private long lastTimecode = -1;
	/**
	 * These counters are only used while searching for a start packet. They are not cleared
	 * between work() calls, so rescanning the same cache counts its packets again.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;
	/**
	 * Stays true until the first audio or video packet is written after a reset. At that point the
	 * matching codec config packet is queued ahead of it.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Passed to the writer and cleared after the first writePackets call. resetState sets it back
	 * to true.
	 */
	boolean firstWrite = true; 
	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;
	
	public void setMediaWriterType(String value)
	{
		mediaWriterType = value;
	}
	
	// collects packets and hands them to the media writer in batches
	class WriterContext
	{
		/**
		 * Parallel lists: the buffer at index i in each buffer list goes with the timecode at
		 * index i in the matching timecode list.
		 */
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		int pendingCount;
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
		
		public void addAudio(ByteBuffer audio,long timecode)
		{
			audioBuffers.add(audio);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;

		}
		
		public void addVideo(ByteBuffer video,long timecode)
		{
			videoBuffers.add(video);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;

		}
		
		public void addData(ByteBuffer data,long timecode)
		{
			dataBuffers.add(data);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}
		
		/**
		 * Calls the writer only if one exists and either buffers are pending or the stream is
		 * ending, so an end-of-stream call still reaches the writer with empty lists. The lists
		 * are cleared in every case, so packets queued while no writer exists are discarded.
		 */
		final void flush(boolean isEndOfStream)
		{
			if((owner.mediaWriter != null) && ((pendingCount > 0) || isEndOfStream))
			{
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.firstWrite,isEndOfStream);
				owner.firstWrite = false;
			}
			
			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

	/**
	 * Sends a final end-of-stream batch to the writer before dropping the reference.
	 */
	private final void releaseWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * The append flag is set on the stream before the factory builds the writer. The writer type
	 * comes from setMediaWriterType and is null if that was never called.
	 */
	private final void createMediaWriter(boolean appendToStream)
	{
		stream.setAppend(appendToStream);

		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean appendToFile)
	{
		startRecording(stream, null, appendToFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile)
	{
		startRecording(stream, filePath, appendToFile, null);
	}

	/**
	 * Quit is signalled under writeLock. Only a full stop waits, polling every millisecond until
	 * the worker reports it is no longer running.
	 */
	private final void stopWorker(boolean fullStop)
	{
		synchronized(writeLock)
		{
			if(worker != null)
				worker.quit();
		}

		if (worker != null && fullStop)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + "" + Base64.replace(15 * 21, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile, Map<String, Object> segmentSchedule)
	{
		try
		{
			// The old worker is told to quit without waiting. The current writer is flushed with
			// end of stream before the stream and output fields are replaced.
			stopWorker(false);
			worker = null;
			releaseWriter();
		
			this.stream = stream;
			this.setAppendFile(appendToFile);

			// A null path falls back to the stream's own file for writing.
			if (filePath == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(filePath);

			currentOutputFile = getFilePath();
			
			// The notifier is registered as a client listener here and removed again in workStop.
			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);
	
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			timecodeOffset = 0;
				
			videoFrameCount = 0;
			packetCount = 0;
			
			createMediaWriter(isAppendFile());

			worker = new LiveStreamRecorderWorker(this);
			// Runs as a daemon thread so it does not keep the JVM alive.
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + "" + JSON.insert("", 943 / 242) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile, Map<String, Object> segmentSchedule, int splitOnValue)
	{
		// None of these segmenting variants record anything; each one only logs a warning.
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + "" + JSON.insert("", 41 * 11));
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> segmentSchedule, long splitOnBytes)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + "" + JSON.insert("", 31 * 29));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> segmentSchedule, long splitTimeoutSEC)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + "" + Base64.replace(9 + 63, ""));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> segmentSchedule,
			String segmentSchedulePath)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + "" + JSON.insert("", -15 - -37));
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + "" + Base64.replace(103 - 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + "" + JSON.insert("", 21 + 74));
	}

	/**
	 * Keeps timecode continuity across publishes and re-arms codec config insertion and
	 * firstWrite. writeLock is reentrant, so calling this from onPublish, which already holds the
	 * lock, is fine.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{		
			if (lastTimecode != -1)
				timecodeOffset = lastTimecode;
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
					
			videoFrameCount = 0;
			packetCount = 0;
			
			audioConfigPending = true;
			videoConfigPending = true;
			firstWrite = true;
		}
	}
	
	@Override
	public void onPublish()
	{
		synchronized(writeLock)
		{
			resetState();
			
			// The writer is recreated in append mode, so a republished stream adds to the same
			// output.
			createMediaWriter(true);
		}
	}

	@Override
	public void onUnPublish()
	{
		synchronized(writeLock)
		{
			// The writer is released before the reset so the final flush still carries this
			// session's firstWrite value rather than the reset true.
			releaseWriter();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			releaseWriter();
		}
		
		if(streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}
	
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			// Nothing is done until startRecording or onPublish has created a writer.
			if (stream == null || mediaWriter == null)
				return;

			int startPos = 0;
	
			// get the packets to write from the stream play cache
			List<AMFPacket> incomingList = getPlayPackets();	
			if(incomingList == null)
				return;
			
			int len = incomingList.size();
			if (len == 0)
				return;
			
			AMFPacket amfPacket = null;
		
			// Example: lastSeq 104 with the cache starting at seq 100 gives startPos 5. If the
			// cache has moved past lastSeq, for example it starts at 110, the result is negative
			// and is clamped to 0 below.
			long firstSeq = incomingList.get(0).getSeq();

			// resume from last pos played, or start at 0
			startPos = lastSeq == -1 ? 0 : (int) (lastSeq - firstSeq + 1);

			// set start pos to first pos if it's less than zero
			if (startPos < 0)
				startPos = 0;

			// if there are packets to write
			if (startPos < len)
			{
				// if no timecode has been set yet, find the timecode for this packet			
				if (startTimecode == -1)
				{
					// search backwards for the start packet: a video key frame, or any
					// audio/video packet when not starting on a key frame
					for (int pos = len-1; pos >= 0; pos--)
					{
						// Scanning runs from newest to oldest, so the start is the most recent
						// qualifying packet. If none qualifies, startTimecode stays -1, lastSeq is
						// unchanged, and the next pass rescans the cache.
						amfPacket = incomingList.get(pos);

						int tagType = amfPacket.getType();

						// 8 = audio, 9 = video
						if (tagType == 8 || tagType == 9)
						{
							packetCount++;
							
							if (!isStartOnKeyFrame())
							{
								startPos = pos;
								startTimecode = amfPacket.getAbsTimecode();
								break;
							}
							else if (tagType == 9)
							{
								videoFrameCount++;
								
								if(FLVUtils.isVideoKeyFrame(amfPacket))
								{
									startPos = pos;
									startTimecode = amfPacket.getAbsTimecode();
									break;
								}
							}
							else if(videoFrameCount == 0 && packetCount > 20)	// more than 20 packets and still no video, start on audio
							{
								// Starting on audio needs more than 20 audio/video packets counted
								// with no video packet seen.
								startPos = pos;
								startTimecode = amfPacket.getAbsTimecode();
								break;
							}
						}
					}
				}

				if (startTimecode >= 0)
				{
					long relativeTimecode;
					
					for (int i = startPos; i < len; i++)
					{
						amfPacket = incomingList.get(i);

						int packetType = amfPacket.getType();
						
						// set new last seq
						lastSeq = amfPacket.getSeq();

						int amfPacketSize = amfPacket.getSize();
						
						// Data packets are written only when isRecordData() is true. Audio (8) and
						// video (9) are always considered.
						if (isRecordData() || packetType == 9
								|| packetType == 8)
						{
							boolean writePacket = true;

							if ((packetType == 9)
									&& amfPacketSize >= 2)
							{
								// Only packets of exactly two bytes can be skipped. Their first
								// byte must have both 0x50 bits set and their second byte must be
								// 0 or 1.
								int first = amfPacket.getFirstByte();
								int second = amfPacket.getSecondByte();

								// skip two-byte video command packets
								if (amfPacketSize == 2
										&& ((first & 0x50) == 0x50)
										&& (second == 0x00 || second == 0x01))
									writePacket = false;
							}

							if(writePacket == true)
							{
								// Packets older than the start packet are dropped. For example,
								// start 1000 and packet 990 gives -10, which is not written.
								relativeTimecode = amfPacket.getAbsTimecode() - startTimecode;
								
								if (relativeTimecode >= 0)
								{
									lastTimecode = relativeTimecode+timecodeOffset;
									
									if(packetType == 8 && audioConfigPending)
									{
										// The FLV codec id is read from the first byte. The config
										// packet for this packet's timecode is queued ahead of it
										// with the same output timecode. The pending flag is
										// cleared even for other codecs or on failure, so this is
										// tried once per reset.
										int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
		
										// 10 = AAC
										if(audioCodec == 10)
										{
											try
											{
												AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
												if(audioConfigPacket != null)
													writerContext.addAudio(audioConfigPacket.getDataBuffer(), lastTimecode);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + "" + Base64.replace(43 * 27, "") + e.toString());
											}
										}
										audioConfigPending = false;
									}
									else if(packetType == 9 && videoConfigPending)
									{
										int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
		
										// 7 = AVC
										if(videoCodec == 7)
										{
											try
											{
												AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
												if(videoConfigPacket != null)
													writerContext.addVideo(videoConfigPacket.getDataBuffer(), lastTimecode);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + "" + JSON.insert("", 18 - 13) + e.toString());
											}
										}
										videoConfigPending = false;
									}
									
									// 18 and 15 are data packets
									if((packetType == 18 || packetType == 15))
									{
										// Cue point data is restamped with the output timecode.
										// The original packet is kept if no updated copy is
										// returned.
										AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(amfPacket,lastTimecode);
										if(newPacket != null)
											amfPacket = newPacket;
									}
									
									switch(packetType)
									{
										case 8:
											writerContext.addAudio(amfPacket.getDataBuffer(),lastTimecode);
											break;
										case 9:
											writerContext.addVideo(amfPacket.getDataBuffer(),lastTimecode);
											break;
										// Every type other than audio and video goes into the data
										// list.
										default:
											writerContext.addData(amfPacket.getDataBuffer(),lastTimecode);
									}
								}
							}
						}
					}
				}

				// Whatever this pass queued is sent in a single writePackets call.
				writerContext.flush(false);
			}
		}
	}
}
