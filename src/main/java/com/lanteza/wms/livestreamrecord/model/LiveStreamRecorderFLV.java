/*
 * Records a live stream into FLV files. A start method opens the target file (appending to it,
 * versioning it or replacing it), writes the FLV header with metadata, and starts a daemon worker
 * that calls work again and again. On each pass, under writeLock, work reads the stream's play
 * packet list from just after the last examined sequence number. It then picks a start packet for
 * the segment, filters the packets, rebases their timecodes and writes them as FLV tags. A segment
 * splits on size, on duration, on the splitNow flag or on a timecode discontinuity; the current
 * file is closed, its duration patched and the next versioned file opened.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> loggerClass = LiveStreamRecorderMP4.class;
	private FileOutputStream outputStream = null;
	/**
	 * Added to each packet's segment-relative timecode. It holds the file's last timecode when
	 * appending, and the previous recorded duration after a republish, so written timestamps
	 * continue instead of restarting at zero.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute timecode of the packet that starts the current segment. It is -1 until work picks a
	 * start packet, and work writes nothing while it stays negative.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets are dropped until a keyframe arrives; audio is not held back by
	 * it.
	 */
	private boolean awaitingKeyFrame = true;
	/**
	 * Sequence number of the last packet work examined; used to find where the next pass resumes
	 * in the play packet list.
	 */
	private long lastSeq = -1L;
	/**
	 * Milliseconds written so far, including timecodeOffset. A value of -1 means nothing was
	 * written, and then closing does not patch the file duration.
	 */
	private long recordedDuration = -1;
	private int videoFrameCount = 0;
	/**
	 * Audio and video packets counted while searching for a start packet. Once this passes 20 with
	 * no video counted, an audio packet may start the segment.
	 */
	private int preKeyFrameCount = 0;
	/**
	 * Both flags are reset per segment so that the stream's stored codec configuration packet is
	 * written once, ahead of that track's first written packet.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Set once any video packet is seen and not cleared by resetState; while it is false, size and
	 * duration splits may happen on audio packets.
	 */
	private boolean videoSeen = false;
	/**
	 * True from a successful open until the next close, so the write-complete and segment-end
	 * notifications fire once per segment.
	 */
	private boolean segmentOpen = true;
	private Map<String, Object> metadata = null;
	
	/**
	 * Last accepted timecode per track; a packet older than its track's value counts as out of
	 * order. A value of -1 disables the check.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	
	/**
	 * Out-of-order counts since each track's last in-order packet; a count above 10 on either
	 * track triggers a discontinuity reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	
	private boolean audioWarningPending = true;
	private boolean videoWarningPending = true;
	
	/**
	 * Closes the stream under writeLock, then outside it patches the FLV duration in seconds
	 * (recordedDuration 12345 becomes 12.345) and sends notifications. Callers already holding
	 * writeLock can call it because Java monitors are reentrant. If close throws, neither the
	 * duration nor the notifications are written.
	 */
	private final void closeOutputFile()
	{
		boolean writeDuration = false;
		synchronized(writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					writeDuration = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.insert("",-44 - -40) + e.toString());
				}
			}
			outputStream = null;
		}

		if (writeDuration)
		{
			File file = new File(getFilePath());

			if (recordedDuration != -1)
			{
				double duration = (double)recordedDuration / 1000.00;
				if (file.exists())
					FLVUtils.writeDuration(file, duration);
			}
			
			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);	
			
				notifySegmentEnd(this);
				
				segmentOpen = false;
			}						
		}
	}
	
	/**
	 * On failure the error is logged and outputStream keeps its prior value, which is null after a
	 * close, so work writes nothing. The segment-start notification and segmentOpen are set only
	 * on success.
	 */
	private final void openOutputFile(File file, boolean append)
	{
		try
		{
			outputStream = new FileOutputStream(file, append);
			
			notifySegmentStart(this);
			
			segmentOpen = true;
			
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.replace(56 + 60, "") + file + Base64.replace(49 * 27, "") + e.toString());
		}
	}

	/**
	 * Asks the worker to quit under writeLock. When gracefully is true, it polls every millisecond
	 * until the worker reports it has stopped; otherwise it returns at once.
	 */
	private final void stopWorker(boolean gracefully)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && gracefully)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.insert("",621 / 154) + e.toString());
				}
			}
		}
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean isSessionRecord)
	{
		startRecording(stream, null, isSessionRecord, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean isSessionRecord)
	{
		startRecording(stream, fileName, isSessionRecord, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> metadata, long segmentSize)
	{
		setSegmentSize(segmentSize);
		// Mode 2 splits when the file length plus the next packet would exceed the segment size.
		splitType = 2;
		
		startRecording(stream, fileName, false, metadata, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> metadata, long segmentDuration)
	{
		setSegmentDuration(segmentDuration);
		// Mode 3 splits once a packet's segment-relative timecode reaches the segment duration.
		splitType = 3;
		
		startRecording(stream, fileName, false, metadata, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> metadata, String scheduleStr)
	{
		CrontabEvent event = createSegmentSchedule(scheduleStr, this, debugLog);
		event.setLastRun();
		event.start();
		// Mode 1 has no check of its own in work; its splits come only through the splitNow flag.
		splitType = 1;
		
		startRecording(stream, fileName, false, metadata, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean isSessionRecord, Map<String, Object> metadata)
	{
		startRecording(stream, fileName, isSessionRecord, metadata, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean isSessionRecord, Map<String, Object> metadata, int splitCtrl)
	{		
		try
		{
			// Stops any earlier worker without waiting and closes its file before the fields are
			// reused.
			stopWorker(false);
			worker = null;
			
			closeOutputFile();

			this.stream = stream;
			setAppendFile(isSessionRecord);

			// Without a name, the path comes from the stream's own write-file lookup using its
			// name and query string.
			if (fileName == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.insert("",-62 - -48), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(fileName);

			baseFilePath = getFilePath();
			
			recordStartTime = DateTime.now(); 
			
			segmentNumber = 0;
			
			streamNotifier = new LiveStreamRecordActionNotifier(this);
			stream.addClientListener(streamNotifier);
			
			segmentStartTimecode = -1;
			awaitingKeyFrame = true;
			lastSeq = -1L;
			recordedDuration = -1;
			timecodeOffset = 0;
			videoFrameCount = 0;
			preKeyFrameCount = 0;
				
			
			//Check for splitCtrl
			if ( splitCtrl == 1 )
			{
				// Values other than 1 and 2, such as the 0 passed by the plain start methods,
				// leave the previous setting in place.
				splitOnTcDiscontinuity = true;
			}
			else if ( splitCtrl == 2 )
			{
				splitOnTcDiscontinuity = false;
			}
			

			boolean doAppend = false;
			File file = new File(getFilePath());			
			
			// Appending happens only for session recording to an existing file with no splitting.
			// timecodeOffset then takes the file's last timecode so the new tags follow on.
			if (isAppendFile() && file.exists() && splitType == 0)
			{
				timecodeOffset = FLVUtils.getLastTC(file);
				doAppend = true;
			}
			
			if (!doAppend)
			{
				// Without versioning, an existing file is replaced. With versioning, a new
				// versioned name is chosen whenever splitting is on or the file already exists.
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e) {}
				}
				else if (isVersionFile() && splitType != 0
						|| (splitType == 0 && file.exists()) )
				{
					// check for overwrite condition and get unique filename - if required 
					// generate file version
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					
					file = new File(fileVersionDelegate.getFilename(this));
					setFilePath(file.getAbsolutePath());
					
				}
			}
			
						
			// A failed open leaves outputStream null, so no header is written and no worker is
			// started.
			openOutputFile(file, doAppend);
			
			this.file = file;

			
			if (outputStream != null)
			{			
				// A header is written only to a new file; an appended file already has one.
				if (!doAppend)
				{
					if (stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
					this.metadata = metadata;
					FLVUtils.writeHeader(outputStream, 0.0, metadata);
				}

				worker = new LiveStreamRecorderWorker(this);
				// As a daemon thread, the worker does not keep the JVM alive.
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.replace(121 + 35, "") + e.toString());
			e.printStackTrace();
		}
	}
	@Override
	public void stopRecording()
	{
		try
		{
			if ( getSegmentSchedule() != null)
			{
				getSegmentSchedule().stop();
			}
			
			// Unlike startRecording, this waits for the worker to stop.
			stopWorker(true);
			worker = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.insert("",46 - 62) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears per-segment state under writeLock. A recorded duration other than -1 becomes the new
	 * timecodeOffset, so a file reopened after a republish continues its timeline. onUnPublish and
	 * then onPublish both call this; the second call finds -1 and keeps the offset. splitSegment
	 * overrides the offset to zero.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (recordedDuration != -1)
			{
				timecodeOffset = recordedDuration;
			}
			segmentStartTimecode = -1;
			awaitingKeyFrame = true;
			lastSeq = -1L;
			
			recordedDuration = -1;
			videoFrameCount = 0;
			preKeyFrameCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			
			audioWarningPending = true;
			videoWarningPending = true;			
			
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;			
		}
	}

	@Override
	public void onPublish()
	{
		synchronized(writeLock)
		{
			resetState();
			File file = new File(getFilePath());
			// Reopens the current path in append mode with no new header, so a republished stream
			// continues the same file.
			openOutputFile(file, true);
		}
	}
	
	@Override
	public void onUnPublish()
	{
		synchronized(writeLock)
		{
			// Closing first lets the duration patch use the last recorded duration before
			// resetState moves it into timecodeOffset.
			closeOutputFile();
			resetState();
		}
	}
	
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeOutputFile();		
		}
		
		// Removes the listener that startRecording added, so it does not outlive the recording.
		if ( streamNotifier != null )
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
			if (stream != null && outputStream != null)
			{
				List<AMFPacket> v = getPlayPackets();
				if (v == null)
					return;

				int len = v.size();
				if (len == 0)
					return;

				AMFPacket amfPacket = null;

				amfPacket = v.get(0);
				long seqNum = amfPacket.getSeq();

				// Offset of the first unexamined packet: with the list starting at seq 100 and
				// lastSeq 104, i is 5. A negative value means the list starts past lastSeq, so the
				// scan starts at 0; i at or beyond len means there is nothing new.
				int i = lastSeq == -1 ? 0 : (int) (lastSeq - seqNum + 1);
				
				if (i < 0)
					i = 0;				
				
				if (i < len)
				{
	
					// Searches from newest to oldest for a start packet. Without start-on-keyframe
					// it takes the newest audio or video packet; otherwise the newest video
					// keyframe, or, for audio-only input, an audio packet once more than 20 have
					// been counted with no video. The counters persist across passes until reset.
					if (segmentStartTimecode == -1)
					{
						for (int j = len - 1; j >= 0; j--)
						{
							amfPacket = v.get(j);
							int type = amfPacket.getType();
							
							// 9 = video, 8 = audio
							if (type == 9 || type == 8) 
							{	
								preKeyFrameCount++;
								
								if (!isStartOnKeyFrame())
								{
									i = j;
									segmentStartTimecode = amfPacket.getAbsTimecode();
									break;
								}
								else if (type == 9)
								{
									videoFrameCount++;
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										i = j;
										segmentStartTimecode = amfPacket.getAbsTimecode();
										break;								
									}
								}
								else if (videoFrameCount == 0 && preKeyFrameCount > 20)
								{
									i = j;
									segmentStartTimecode = amfPacket.getAbsTimecode();
									break;								
								}
							}
						}
					}
					
					// No start was found. lastSeq stays -1, so the next pass rescans the list from
					// its start.
					if (segmentStartTimecode < 0)
						return;
						
					for (int j = i; j < len; j++)
					{
						amfPacket = v.get(j);
						int type = amfPacket.getType();
						
						lastSeq = amfPacket.getSeq();
						long size = amfPacket.getSize();
						
						// Packets other than audio and video are skipped unless data recording is
						// on.
						if (!isRecordData() && type != 9 && type != 8) 
							continue;
	
						if (type == 9)
							videoSeen = true;

						boolean writeData = true;

						// Even after a start packet is chosen, video waits for a keyframe; non-key
						// video before it is dropped.
						if (awaitingKeyFrame && type == 9)
						{
							writeData = false;
							if (FLVUtils.isVideoKeyFrame(amfPacket))
							{
								writeData = true;
								awaitingKeyFrame = false;
							}		
						}
						
						// Drops two-byte video packets that match this header mask. For video
						// codec 7 it also drops every packet whose second byte is not 1; the
						// stored config packet is written separately below.
						if (type == 9 && size >= 2)
						{
							int b0 = amfPacket.getFirstByte();
							int b1 = amfPacket.getSecondByte();
							if (size == 2 && (b0 & 0x50) == 80 && (b1 == 0 || b1 == 1))
								writeData = false;
							if (FLVUtils.getVideoCodec(b0) == 7 && b1 != 1)
								writeData = false;
						}

						// For audio codec 10, only packets whose second byte is 1 are written; the
						// stored config packet is written separately below.
						if (type == 8 && size >= 2)
						{
							int b0 = amfPacket.getFirstByte();
							int b1 = amfPacket.getSecondByte();
							if  (FLVUtils.getAudioCodec(b0) == 10 && b1 != 1)
								writeData = false;
						}

						
						if (writeData)
						{
							// Timecodes are rebased. With start 5000, packet 7500 and offset 2000,
							// timecode is 2500 and recordedDuration is 4500, the value written as
							// the tag timestamp. Packets earlier than the start are skipped.
							long timecode = amfPacket.getAbsTimecode() - segmentStartTimecode; 
							if(timecode >= 0)
							{							
								currentDuration = timecode;
								currentSize = file.length() + amfPacket.getSize(); 
								
								recordedDuration = timecode + timecodeOffset;
								
								// Size splits compare file length plus this packet against the
								// limit. Duration splits compare the segment-relative timecode,
								// which excludes timecodeOffset.
								boolean trySplit = false;
								switch(splitType)
								{
								case 2:
									if (file.length() +  amfPacket.getSize() > getSegmentSize())
										trySplit = true;
									break;
								case 3:
									if (timecode >= getSegmentDuration())
										trySplit = true;
									break;
								}
								
								if (splitNow)
									trySplit = true;
								
								if (type == 8)
								{	
									// An audio packet older than the last accepted one is warned
									// about once per episode and counted, and it stops the loop
									// for this pass. lastSeq already points at it, so it is not
									// retried.
									if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
									{
										if (audioWarningPending)
										{
											WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.replace(25 * 29, "") + contextStr + Base64.replace(1051 / 154, "") + amfPacket.getAbsTimecode() + "" + lastAudioTimecode);
											audioWarningPending = false;
										}
										audioOutOfOrderCount++;
										break;
									}
									
									lastAudioTimecode = amfPacket.getAbsTimecode();
									audioOutOfOrderCount = 0;
	
									// Audio triggers a split only if no video has ever been seen;
									// otherwise splits wait for a video keyframe. The split
									// happens before this packet is written, so it becomes the new
									// file's first tag at timestamp 0.
									if (trySplit && !videoSeen)
									{
										debug(loggerClass, JSON.insert("",59*13) + timecode + Base64.replace(31 * 43, "") + file.getName() + Base64.replace(-5 - -8, "") + file.length() + JSON.insert("",256 / 68) + size);
										splitSegment(amfPacket);
									}
									// splitSegment resets this flag, so the config packet also
									// goes at the start of each new file, ahead of this packet.
									if (audioConfigPending)
									{
										if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 10)
										{
											try
											{
												AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
												if (audioConfigPacket != null)
												{
													FLVUtils.writeChunk(outputStream, audioConfigPacket.getDataBuffer(), audioConfigPacket.getSize(), recordedDuration, (byte) audioConfigPacket.getType());
												}
											}
											catch (Exception ex)
											{
												WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.replace(-2 - 20, "") + ex.toString());
											}
										}
										audioConfigPending = false;
									}
								}
								else if (type == 9)
								{
									
									// Out-of-order video is handled the same way as audio: one
									// warning per episode, a count, and the loop stops for this
									// pass.
									if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
									{
										if (videoWarningPending)
										{
											WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.insert("",41 * 29) + contextStr + JSON.insert("",116 + 1) + amfPacket.getAbsTimecode() + "" + lastVideoTimecode);
											videoWarningPending = false;
										}
										videoOutOfOrderCount++;
										break;
									}
									
									lastVideoTimecode = amfPacket.getAbsTimecode();
									videoOutOfOrderCount = 0;
	
									// Splitting only on a keyframe lets the new file start with a
									// decodable frame, preceded by the config packet written just
									// below.
									if (FLVUtils.isVideoKeyFrame(amfPacket) && trySplit)
									{
										debug(loggerClass, JSON.insert("",991 / 217) + timecode + JSON.insert("",43 * 37) + file.getName() + JSON.insert("",4 - -23) + file.length() + JSON.insert("",67 + 105) + size);
										splitSegment(amfPacket);
									}
	
									if (videoConfigPending)
									{
										if (FLVUtils.getVideoCodec(amfPacket.getFirstByte()) == 7)
										{
											try
											{
												AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
												if (videoConfigPacket != null)
												{
													FLVUtils.writeChunk(outputStream, videoConfigPacket.getDataBuffer(), videoConfigPacket.getSize(), recordedDuration, (byte) videoConfigPacket.getType());
												}
											}
											catch (Exception ex)
											{
												WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.insert("",628 / 200)  + ex.toString());
											}
										}
										videoConfigPending = false;
									}
								}
	
								// Packets of types 18 and 15 get their timecode updated through
								// FLVUtils with the recorded duration. Out-of-order ones stop the
								// loop without a warning or a count.
								if (type == 18 || type == 15)
								{
									if (lastCuePointTimecode >= 0 && amfPacket.getAbsTimecode() < lastCuePointTimecode)
										break;
									
									lastCuePointTimecode = amfPacket.getAbsTimecode();
	
									AMFPacket cuePacket = FLVUtils.updateOnCuePointTimecode(amfPacket, recordedDuration);
									if (cuePacket != null)
										amfPacket = cuePacket;
								}
	
								FLVUtils.writeChunk(outputStream, amfPacket.getDataBuffer(), amfPacket.getSize(), recordedDuration, (byte) amfPacket.getType());
								
							}
						}
					}
					
					// More than 10 consecutive out-of-order packets on either track counts as a
					// timecode discontinuity. Tracking restarts and, when enabled, a split happens
					// at the last packet examined.
					if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(76 + 100, "") + contextStr + JSON.insert("",-35 - -19) + audioOutOfOrderCount + "" + videoOutOfOrderCount + JSON.insert("",707 / 149));
						audioOutOfOrderCount = 0;
						videoOutOfOrderCount = 0;
						
						audioOutOfOrderCount = 0;
						videoOutOfOrderCount = 0;
						audioWarningPending = true;
						videoWarningPending = true;
						lastAudioTimecode = -1;
						lastVideoTimecode = -1;
						lastCuePointTimecode = -1;
						
						if ( splitOnTcDiscontinuity )
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",5 * 35) + contextStr + JSON.insert("",24 + 49) ) ;
							splitSegment(amfPacket);
						}
						
					}
				}
			}
		}		
	}
	
	/**
	 * Closes the current file and starts the next versioned one, bumping segmentNumber before
	 * asking for the name. lastSeq is kept so work resumes after the same packet. The new segment
	 * has zero offset and no keyframe wait. Any existing file at the new name is deleted, and a
	 * fresh header with the saved metadata is written.
	 */
	private final void splitSegment(AMFPacket packet)
	{
		long tmpSeq = this.lastSeq;
		closeOutputFile();
		resetState();
		timecodeOffset = 0;
		recordedDuration = 0;
		awaitingKeyFrame = false;
		this.lastSeq = tmpSeq;
		segmentNumber++;
		
		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();	
		
		file = new File(fileVersionDelegate.getFilename(this));
		setFilePath(file.getAbsolutePath());
		
		debug(loggerClass, Base64.replace(509 / 158, "") + getFilePath());
		
		if (file.exists())
		try
		{
			file.delete();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.replace(301 / 58, "") + e);
		}
		openOutputFile(file, false);
		
		if (outputStream != null)
		{			
			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
			FLVUtils.writeHeader(outputStream, 0.0, metadata);
		}
		
		// Set after resetState cleared it to -1, so work does not search for a new start packet.
		segmentStartTimecode = packet.getAbsTimecode();
		// Clearing splitNow here keeps one request from causing repeated splits.
		splitNow = false;
	}
}
