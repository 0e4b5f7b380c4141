/*
 * Records a live stream's audio, video and data packets into a QuickTime-style file through a
 * QTWriterContext, and can roll into new segment files by size, duration, schedule or timecode
 * discontinuity. startRecording chooses the output path (append, delete or versioned name), opens
 * the media file plus a temporary companion file, and starts a LiveStreamRecorderWorker. work()
 * reads the stream's play-packet queue from just after the last handled sequence number, picks a
 * start packet once, filters each packet and adds it as a sample to the audio, video or data
 * track. closeOutput flushes the writer, writes the MOOV atom, closes both files and sends the
 * write-complete and segment-end notifications. All file and state changes run under writeLock,
 * which the worker path shares with the start, stop and publish callbacks.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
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
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Per-file writer state lives in the fields below; resetState clears most of it, but videoSeen and
 * the header sizes survive every reset.
 */
public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;

	// Single random-access output file
	private RandomAccessFile mediaFile = null;

	// Temporary file used while writing media data
	private RandomAccessFile tmpFile = null;
	/**
	 * File handle of the temporary companion, kept so closeOutput can delete it after tmpFile is
	 * closed.
	 */
	private File tempFile = null;

	// Timecode of the first packet that marks the start of the current
	// segment (updated on segment rolls).
	private long segmentStartTimecode = -1;

	// True until the first video key-frame has been accepted; video packets
	// before it are not written.
	private boolean waitingForVideoKeyFrame = true;

	// Last packet (sequence) that has been processed/written.
	private long lastPacketSeq = -1;

	// Video frames and audio/video packets scanned while searching for the start packet
	private int videoFrameCount = 0;
	/**
	 * Both counters persist across work() calls while no start packet is found. After more than 20
	 * audio/video packets with no video frame seen, an audio packet may start the recording.
	 */
	private int packetsScanned = 0;

	// QuickTime/MP4 writer context and track references
	private QTWriterContext writerContext = null;
	/**
	 * Tracks are fetched lazily from writerContext when their codec config is first written, and
	 * cleared on every reset.
	 */
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	// Codec configuration pending flags
	private boolean audioConfigPending = true;
	/**
	 * Each config flag is cleared once its track's codec info has been extracted for the current
	 * file.
	 */
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;

	// First-packet flags used to adjust timestamps
	private boolean audioFirstPacket = true;
	private boolean videoFirstPacket = true;
	/**
	 * The data track gets one time-coordinate packet at time 0 before its first real data packet.
	 */
	private boolean timeCoordPending = true;
	/**
	 * Set by any video packet and never reset, so once video has appeared, audio packets no longer
	 * trigger segment rolls.
	 */
	private boolean videoSeen = false;

	// Unsupported codec warning flags and packet header sizes
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	/**
	 * Bytes skipped at the front of each packet before its payload is stored. They become 5 for
	 * AVC video and 2 for AAC audio once the config is read.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	/**
	 * Duration already present in an appended file. It is added to onCuePoint timecodes so they
	 * continue from the old content.
	 */
	private long appendDurationMillis = 0;

	// True while a segment is open and its completion has not yet been notified
	private boolean segmentActive = true;

	/**
	 * When false, onMetaData data packets are skipped even if data recording is on.
	 */
	private boolean recordOnMetaData = false;
	/**
	 * Type (8 audio or 9 video) of the packet that set segmentStartTimecode. If it was audio, the
	 * first audio sample is stamped at 0.
	 */
	private int startPacketType;

	// Timestamp continuity tracking
	private long lastAudioTimecode = -1;
	/**
	 * Absolute timecode of the last accepted packet per type; -1 means no baseline yet, so the
	 * next packet is always accepted.
	 */
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	// Dropped packet counters and warning flags
	private int audioDroppedCount = 0;
	/**
	 * Counts of consecutive out-of-order drops. work() resets them on each in-order packet and
	 * acts when either passes 10.
	 */
	private int videoDroppedCount = 0;
	private boolean warnAudioOrder = true;
	private boolean warnVideoOrder = true;

	// Helper to determine whether output file/streams are open
	private final boolean isOpen()
	{
		// Both streams must be open; a partly failed openFile leaves this false, and
		// startRecording then does not start the worker.
		return mediaFile != null && tmpFile != null;
	}

	// Close open output streams and write MOOV atom when needed
	private final void closeOutput()
	{
		synchronized(writeLock)
		{
			// MOOV is written only when a writer context and both files exist. This runs before
			// the files are closed below because both steps need them open.
			if (writerContext != null && mediaFile != null && tmpFile != null)
			{
				// Flush temporary meta-data and write final MOOV atom if needed
				QTWriterUtils.flush(mediaFile, tmpFile, writerContext);
				QTWriterUtils.writeMOOVAtom(mediaFile, writerContext);
			}

			if (mediaFile != null)
			{
				try
				{
					mediaFile.close();
				}
				catch (Exception e)
				{
				}
			}
			// Fields are nulled even if close threw, so isOpen() reports closed afterwards.
			mediaFile = null;
			if (tmpFile != null)
			{
				try
				{
					tmpFile.close();
				}
				catch (Exception e)
				{
				}
			}
			tmpFile = null;
			// The temporary file only supports writing and is removed once the media file is
			// finalized.
			if (tempFile != null && tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			tempFile = null;

			// segmentActive makes the notifications fire once per opened file, although
			// closeOutput is reached from unpublish, restart, workStop and segment rolls.
			// getFilePath() still names the closing file because startNewSegment changes the path
			// only after this call.
			if (stream != null && segmentActive)
			{
				File archiveFile = new File(this.getFilePath());
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, archiveFile);
				this.notifySegmentEnd(this);
				segmentActive = false;
			}
		}
	}

	/*
	 * Open a file for the specified output file. 
	 */
	private final void openFile(File file, boolean isAppend)
	{
		// Exceptions are logged and swallowed here; callers detect failure through isOpen().
		try
		{
			// Appending is downgraded to a fresh write when the target does not exist yet.
			if (isAppend)
				isAppend = file.exists();

			// Marks this file as needing an end notification from closeOutput.
			segmentActive = true;

			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());
			// The temporary path is the output path plus a fixed suffix. A leftover file from an
			// earlier run is deleted so writing starts empty.
			tempFile = new File(file.getAbsolutePath()+JSON.insert("", 59*13));
			if(tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			mediaFile = new WowzaRandomAccessFile(file, JSON.insert("", -56-27));
			tmpFile = new WowzaRandomAccessFile(tempFile, JSON.insert("", 1242/197));
			// The context keeps the temporary stream so later track writes and flush can use it.
			writerContext.setTmpOut(tmpFile);

			notifySegmentStart(this);

			// load existing content when appending, then seek to the end of both files
			if (mediaFile != null && tmpFile != null)
			{
				if (isAppend)
				{
					// If the existing file cannot be loaded for append, the media file is
					// truncated to zero length and written as new.
					boolean loaded = QTWriterUtils.loadForAppend(mediaFile, tmpFile, writerContext);
					if (!loaded)
					{
						// invalid append file; truncate and write new file below
						try
						{
							mediaFile.setLength(0);
						}
						catch (Exception e)
						{
						}
						isAppend = false;
					}
					else
					{
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}

				// Tests the context's own append state rather than the local flag to decide
				// whether a new header is needed.
				if (!writerContext.isAppend())
				{
					QTWriterUtils.writeNewFileHeader(mediaFile, writerContext);
				}

				// Both positions move to the end so new samples follow the header or the existing
				// content.
				mediaFile.seek(mediaFile.length());
				tmpFile.seek(tmpFile.length());
			}

			// Only reached on success, so a failed open keeps the previous currentOutputFile.
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 39+50) + this.contextStr + Base64.replace(44+107, "") + file + JSON.insert("", 292/46) + e.toString());
		}
	}


	/*
	 * Called when the stream starts publishing
	 */
	@Override
	public void onPublish()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 49*45) + this.contextStr + "");

		// reset the mediaWriter for the new stream
		synchronized (writeLock)
		{
			// Per-file state is cleared, then baseFilePath is reopened in append mode, so a
			// republish continues the same file when it exists.
			resetState();
			File file = new File(baseFilePath);
			openFile(file, true);
		}
	}

	/*
	 * Called when the MediaStream stops publishing data
	 */
	@Override
	public void onUnPublish()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.replace(-29-(-60), "") + contextStr + "");
		synchronized (writeLock)
		{
			// Finalizes the file first, then clears the state; nothing is written until onPublish
			// or startRecording reopens a file.
			closeOutput();
			resetState();
		}
	}

	// Stop worker thread; optionally wait for termination
	private final void stopWorker(boolean blocking)
	{
		// quit() is signalled under the lock, but the wait below happens outside it so the worker
		// can finish any step that needs writeLock.
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && blocking)
		{
			// Polls every millisecond until the worker reports it has stopped; interruptions are
			// only logged.
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.replace(92+70, "") + contextStr + Base64.replace(11-(-16), "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream inStream, boolean append)
	{
		startRecording(inStream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream inStream, String filePath, boolean append)
	{
		startRecording(inStream, filePath, append, null);
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String pathTemplate, Map<String, Object> params, long segmentSize)
	{
		// Segmented starts never append and pass segmentType 1, which turns on splitting at
		// timecode discontinuities.
		this.setSegmentSize(segmentSize);
		// split type 2: split by size
		splitType = 2;
		this.startRecording(stream, pathTemplate, false, params, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String pathTemplate, Map<String, Object> params, long segmentDurationMS)
	{
		this.setSegmentDuration(segmentDurationMS);
		// split type 3: split by duration
		splitType = 3;
		this.startRecording(stream, pathTemplate, false, params, 1);
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String pathTemplate, Map<String, Object> params, String segmentSchedule)
	{
		// The schedule object is created, its last run recorded and started before recording
		// begins; splitType 1 marks schedule-driven splits.
		CrontabEvent segmentSchedObj = createSegmentSchedule(segmentSchedule, this, debugLog);
		segmentSchedObj.setLastRun();
		segmentSchedObj.start();
		// split type 1: split by schedule
		splitType = 1;
		this.startRecording(stream, pathTemplate, false, params, 1);
	}

	@Override
	public void startRecording(IMediaStream inStream, String filePath, boolean append, Map<String, Object> params)
	{
		// segmentType 0 leaves splitOnTcDiscontinuity at its current value.
		startRecording(inStream, filePath, append, params, 0);
	}

	@Override
	public void startRecording(IMediaStream inStream, String filePath, boolean append, Map<String, Object> params, int segmentType)
	{
		try
		{
			// Stop any existing worker and close current outputs
			stopWorker(false);
			worker = null;
			closeOutput();

			this.stream = inStream;
			this.setAppendFile(append);
			if (filePath == null)
			{
				// With no explicit path, the stream supplies its own file location from its name
				// and query string.
				File streamFile = inStream.getStreamFileForWrite(inStream.getName(), Base64.replace(79+41, ""), inStream.getQueryStr());
				setFilePath(streamFile.getAbsolutePath());
			}
			else
				setFilePath(filePath);

			debug(logClass, JSON.insert("", 35-(-52)) + getFilePath());

			// Remembered so onPublish can reopen the same base file after a republish.
			this.setBaseFilePath(getFilePath());
			recordStartTime = DateTime.now();

			segmentNumber = 0;

			// register stream callbacks to notify on stop
			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			// Reset timecode continuity state
			segmentStartTimecode = -1;
			waitingForVideoKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			packetsScanned = 0;

			// segment type 1 enables, 2 disables splitting on timecode discontinuity
			if (segmentType == 1)
				splitOnTcDiscontinuity = true;
			else if (segmentType == 2)
				splitOnTcDiscontinuity = false;

			// Determine the append flag
			boolean isFileAppend = false;
			File file = new File(getFilePath());
			
			// Appending needs the append flag, an existing file and splitType 0. splitType is set
			// by the segmented entry points before they call here, so segmented recordings always
			// start fresh.
			if (isAppendFile() && file.exists() && splitType == 0)
				isFileAppend = true;

			// If the recorder does not version files, the old file is deleted. With versioning,
			// the else-if reduces to splitType != 0 or the file exists, so an unsegmented
			// recording to a new path keeps its plain name.
			if (!isFileAppend)
			{
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if (isVersionFile() && splitType != 0 || (splitType == 0 && file.exists()))
				{
					if (fileVersionDelegate == null)
					{
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					}
					file = new File(fileVersionDelegate.getFilename(this));
					setFilePath(file.getAbsolutePath());
				}
			}

			openFile(file, isFileAppend);
			// Kept for work(), which reads its length for size-based splitting.
			this.file = file;

			// The worker starts only when both files opened, so work() never runs against a failed
			// open.
			if(isOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 15*17) + contextStr + Base64.replace(-20-(-42), "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(logClass, JSON.insert("", -50-(-18)) + getFilePath());

			// The schedule stops first so it cannot request another split while the worker is
			// being stopped.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			// Stop worker and wait for completion
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", -19-30) + contextStr + Base64.replace(41*33, "") + e.toString());
			e.printStackTrace();
		}
	}

	// Reset per-file writer state
	private final void resetState()
	{
		// Files are left untouched; only counters, flags, tracks and the writer context are
		// cleared.
		synchronized (writeLock)
		{
			segmentStartTimecode = -1;
			waitingForVideoKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			packetsScanned = 0;

			audioConfigPending = true;
			videoConfigPending = true;
			dataConfigPending = true;

			audioFirstPacket = true;
			videoFirstPacket = true;
			timeCoordPending = true;

			writerContext = null;
			audioTrack = videoTrack = dataTrack = null;

			warnAudioCodec = true;
			warnVideoCodec = true;

			appendDurationMillis = 0;

			audioDroppedCount = 0;
			videoDroppedCount = 0;
			warnAudioOrder = true;
			warnVideoOrder = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;

			currentDuration = 0;
			currentSize = 0;
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			// Finalizes the file and detaches the stop listener registered in startRecording.
			closeOutput();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	// Packet types: 8 = audio, 9 = video, 15 and 18 = data
	@Override
	public void work()
	{
		// Queue positions are tracked by sequence number, not index, because the live queue drops
		// old packets from its front between calls.
		synchronized(writeLock)
		{
			if(stream == null || !isOpen())
				return;

			List<AMFPacket> queue = getPlayPackets();
			if(queue == null)
				return;

			int queueSize = queue.size();
			if(queueSize == 0)
				return;

			int startPos = 0;

			AMFPacket inPacket = queue.get(0);
			long queueStartSeq = inPacket.getSeq();
			// Example: queue seqs 100..149 (size 50) and lastPacketSeq 120 give startPos 21, the
			// packet with seq 121. lastPacketSeq 90 gives -9, clamped to 0; 160 gives 61, which is
			// at least 50, so the call returns.
			if(lastPacketSeq == -1)
				startPos = 0;
			else
				startPos = (int)((lastPacketSeq - queueStartSeq) + 1);

			if(startPos < 0)
				startPos = 0;

			if(startPos >= queueSize)
				return;

			// Searches newest to oldest for a start packet. With key-frame start off, the newest
			// audio/video packet is taken; otherwise the newest video key frame, or the newest
			// audio once over 20 packets have been scanned with no video.
			if(segmentStartTimecode == -1)
			{
				for(int i = queueSize - 1; i >= 0; i--)
				{
					inPacket = queue.get(i);
					int packetType = inPacket.getType();
					if(packetType == 9 || packetType == 8)
					{
						packetsScanned++;

						if(!isStartOnKeyFrame())
						{
							startPos = i;
							segmentStartTimecode = inPacket.getAbsTimecode();
							startPacketType = inPacket.getType();
							break;
						}
						else if(packetType == 9)
						{
							videoFrameCount++;
							if(FLVUtils.isVideoKeyFrame(inPacket))
							{
								startPos = i;
								segmentStartTimecode = inPacket.getAbsTimecode();
								startPacketType = inPacket.getType();
								break;
							}
						}
						else
						{
							// audio packet before video keyframe
							if(videoFrameCount == 0 && packetsScanned > 20)
							{
								startPos = i;
								segmentStartTimecode = inPacket.getAbsTimecode();
								startPacketType = inPacket.getType();
								break;
							}
						}
					}
				}
			}

			// No start found yet. lastPacketSeq stays -1, so the next call scans the whole queue
			// again.
			if(segmentStartTimecode < 0)
				return;

			for(int i = startPos; i < queueSize; i++)
			{
				inPacket = queue.get(i);
				int packetType = inPacket.getType();

				// Recorded before any skip so filtered packets are never revisited.
				lastPacketSeq = inPacket.getSeq();

				byte[] inBuffer = inPacket.getData();
				int inBufferSize = inPacket.getSize();

				if(packetType == 9)
					videoSeen = true;

				// skip data packets unless data recording is enabled; onMetaData only if requested
				if(packetType == 18 || packetType == 15)
				{
					if(isRecordData() == false || (recordOnMetaData == false && FLVUtils.isOnMetadataPacket(inPacket)))
						continue;
				}

				if(inBufferSize <= 0)
					continue;

				int firstByte = inPacket.getFirstByte();
				boolean writePacket = true;

				// Skip video packets until the first video keyframe
				if(waitingForVideoKeyFrame && packetType == 9)
				{
					writePacket = false;
					if(FLVUtils.isVideoKeyFrame(inPacket))
					{
						writePacket = true;
						waitingForVideoKeyFrame = false;
					}
				}
	
				// Skip empty video packets and AVC (codec 7) packets that are not frame data
				if(packetType == 9 && inBufferSize >= 2)
				{
					int secondByte = inPacket.getSecondByte();
					if(inBufferSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
						writePacket = false;
					else if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
						writePacket = false;
				}

				// Skip AAC (codec 10) audio packets that are not frame data
				if(packetType == 8 && inBufferSize >= 2)
				{
					int secondByte = inPacket.getSecondByte();
					if(FLVUtils.getAudioCodec(firstByte) == 10)
					{
						if(secondByte != 1)
							writePacket = false;
					}
				}

				if(writePacket)
				{
					long absPacketTimecode = inPacket.getAbsTimecode();
					// Example: segment start 5000 and packet 7340 give 2340 ms into the segment.
					long packetTimecode = absPacketTimecode - segmentStartTimecode;

					currentDuration = packetTimecode;
					currentSize = file.length()+inPacket.getSize();

					// Packets older than the chosen start are skipped, for example those just
					// before a key frame found later in the queue.
					if(packetTimecode < 0) // skip packets if we haven't reached the saved first timecode yet
						continue;

					// Once set, splitNow stays true until startNewSegment clears it. Example by
					// size: limit 10,000,000, file 9,999,500 and packet 800 give 10,000,300, so a
					// split is requested.
					if (!splitNow)
					{
						// check whether the segment size or duration limit is reached
						switch (splitType)
						{
							case 2: // split by size
								if (file.length()+inPacket.getSize() > getSegmentSize())
									splitNow = true;
								break;
							case 3: // split by duration
								if (packetTimecode >= getSegmentDuration())
									splitNow = true;
								break;
						}
					}

					if(packetType == 8)
					{
						// An earlier timestamp ends the pass with break. The next call resumes
						// after this packet because lastPacketSeq already points at it.
						if(lastAudioTimecode >= 0 && inPacket.getAbsTimecode() < lastAudioTimecode)
						{
							if(warnAudioOrder)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.replace(727/238, "") + contextStr + Base64.replace(59+100, "") + inPacket.getAbsTimecode()+ "" + lastAudioTimecode);
								warnAudioOrder = false;
							}
							audioDroppedCount++;
							break;
						}
						lastAudioTimecode = inPacket.getAbsTimecode();
						audioDroppedCount = 0;

						// common audio track checking
						int audioCodecType = FLVUtils.getAudioCodec(firstByte);

						// if this codec is not supported (AAC 10, MP3 2, Speex 11), drop audio packets
						if (audioCodecType != 10 && audioCodecType != 2 && audioCodecType != 11)
						{
							if (warnAudioCodec)
							{
								String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
								WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(379/102, "") + this.contextStr + Base64.replace(-20-(-22), "") + codecName);
								warnAudioCodec = false;
							}
							continue;
						}

						// Audio rolls the segment only while no video has been seen; otherwise
						// rolls wait for a video key frame.
						if(splitNow && !videoSeen)
						{
							debug(logClass, Base64.replace(536/118, "") + packetTimecode + JSON.insert("", -32-9) + file.getName() + JSON.insert("", 361/104) + file.length() + Base64.replace(55*25, "") + inBufferSize);
							startNewSegment(inPacket);
						}

						// write audio config once if needed
						if (audioConfigPending)
						{
							if (audioCodecType == 10)
							{
								audioHeaderSize = 2;
								if (audioTrack == null)
									audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, inPacket.getAbsTimecode());
							}
							else if (audioCodecType == 2)
							{
								if (audioTrack == null)
									audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(inBuffer, audioTrack);
							}
							else if (audioCodecType == 11)
							{
								if (audioTrack == null)
									audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(inBuffer, audioTrack);
							}

							audioConfigPending = false;
						}

						// add audio packet
						if (audioFirstPacket)
						{
							// The first audio sample is moved to 0 only when audio opened the
							// segment.
							if (startPacketType == 8)
								packetTimecode = 0;
							audioFirstPacket = false;
						}
						// Example: a 372-byte AAC packet with a 2-byte header stores 370 payload
						// bytes.
						audioTrack.addPacket(mediaFile, inBuffer, audioHeaderSize, inBufferSize - audioHeaderSize, false, audioTrack.millisToTimecode(packetTimecode));
					}
					else if(packetType == 18 || packetType == 15)
					{
						// Out-of-order data packets are skipped silently and not counted as drops.
						if(lastDataTimecode >= 0 && inPacket.getAbsTimecode() < lastDataTimecode)
						{
							continue;
						}
						lastDataTimecode = inPacket.getAbsTimecode();

						if (dataConfigPending)
						{
							if (dataTrack == null)
								dataTrack = writerContext.getDataTrack();

							// If the context returns no data track, the config stays pending and
							// is retried on the next data packet.
							if (dataTrack != null)
							{
								// configure the data track
								QTWriterTrackCodecConfigData configData = new QTWriterTrackCodecConfigData();
								configData.addDataType(JSON.insert("", 9+3));
								configData.addDataType(JSON.insert("", -9-62));
								dataTrack.addCodecConfig(configData, true);
								dataTrack.setSampleType(3);
								dataTrack.setTimescale(1000L);
								dataConfigPending = false;
							}
						}

						if (timeCoordPending)
						{
							byte[] timeCoordBytes = dataTrack.getOnTimeCoordInfoPacket(0.00);
							if (timeCoordBytes != null)
								dataTrack.addPacket(mediaFile, timeCoordBytes, 0, timeCoordBytes.length, false, dataTrack.millisToTimecode(0));
							timeCoordPending = false;
						}

						// update a packet with onCuePoint data with a new timecode
						AMFPacket packet = FLVUtils.updateOnCuePointTimecode(inPacket, packetTimecode+appendDurationMillis);
						if (packet != null)
						{
							inPacket = packet;
							inBuffer = inPacket.getData();
							inBufferSize = inPacket.getSize();
						}

						dataTrack.addPacket(mediaFile, inBuffer, 0, inBufferSize, false, dataTrack.millisToTimecode(packetTimecode));
					}
					else if(packetType == 9)
					{
						// Same drop handling as audio: the pass ends and the drop counter grows.
						if(lastVideoTimecode >= 0 && inPacket.getAbsTimecode() < lastVideoTimecode)
						{
							if(warnVideoOrder)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.insert("", -3-(-47)) + contextStr + Base64.replace(78+77, "") + inPacket.getAbsTimecode()+ "" + lastVideoTimecode);
								warnVideoOrder = false;
							}
							videoDroppedCount++;
							break;
						}
						lastVideoTimecode = inPacket.getAbsTimecode();
						videoDroppedCount = 0;

						int videoCodecType = FLVUtils.getVideoCodec(firstByte);
						if (videoCodecType != 7) // only write AVC (H264)
						{
							if (warnVideoCodec)
							{
								String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
								WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 567/137) + contextStr + Base64.replace(1168/202, "") + codecName);
								warnVideoCodec = false;
							}
							continue;
						}
			
						boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(inPacket);
						// A requested split happens only on a key frame so each segment starts
						// decodable. packetTimecode is recomputed against the new start, which
						// gives 0.
						if(videoKeyFrame && splitNow)
						{
							debug(logClass, Base64.replace(-60-24, "") + packetTimecode + JSON.insert("", 1056/251) + file.getName() + JSON.insert("", 833/123) + file.length() + JSON.insert("", 29*33) + inBufferSize);
							startNewSegment(inPacket);
							packetTimecode = absPacketTimecode - segmentStartTimecode;
						}

						// write video config once if needed
						if (videoConfigPending)
						{
							if (videoCodecType == 7)
							{
								// An AVC packet carries 5 header bytes before the frame data.
								videoHeaderSize = 5;
								if (videoTrack == null)
									videoTrack = writerContext.getVideoTrack();
								QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, inPacket.getAbsTimecode());
							}

							videoConfigPending = false;
						}

						// add video packet
						if (videoFirstPacket)
						{
							// move first video frame to time zero
							if (moveFirstVideoFrameToZero)
								packetTimecode = 0;
							videoFirstPacket = false;
						}

						// The composition offset is the difference of two converted times, e.g.
						// millisToTimecode(1040) minus millisToTimecode(1000) for a 40 ms offset
						// at 1000 ms, so it matches the sample's own conversion.
						long compTimecode = 0;
						if (videoCodecType == 7 && inBufferSize > 5)
						{
							long offset = FLVUtils.getVideoTimecodeOffset(inBuffer);
							if (offset != 0)
							{
								compTimecode = videoTrack.millisToTimecode(packetTimecode+offset)-videoTrack.millisToTimecode(packetTimecode);
							}
						}
						videoTrack.addPacket(mediaFile, inBuffer, videoHeaderSize, inBufferSize-videoHeaderSize, videoKeyFrame, videoTrack.millisToTimecode(packetTimecode), compTimecode);
					}
				}
			}

			// Counters return to 0 on every in-order packet, so this fires after more than 10
			// drops in a row across passes.
			if(audioDroppedCount > 10 || videoDroppedCount > 10)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 63-41) + contextStr + Base64.replace(-61-1, "") + audioDroppedCount + "" + videoDroppedCount + JSON.insert("", 109+57));
				audioDroppedCount = 0;
				videoDroppedCount = 0;
				audioDroppedCount = 0;
				videoDroppedCount = 0;
				warnAudioOrder = true;
				warnVideoOrder = true;
				// Clearing the baselines lets the next packets be accepted as a new timeline.
				lastAudioTimecode = -1;
				lastVideoTimecode = -1;
				lastDataTimecode = -1;

				if(splitOnTcDiscontinuity)
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 574/187) + contextStr + Base64.replace(46+24, ""));
					// inPacket is the last packet read in the loop, the one that was dropped, and
					// its timecode starts the new segment.
					startNewSegment(inPacket);
				}
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	/**
	 * Affects only data packets that are onMetaData; other data packets follow isRecordData().
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	// Roll/start a new output segment and initialize segment timecode
	private final void startNewSegment(AMFPacket packet)
	{
		// lastPacketSeq survives resetState so the queue position is not lost. Waiting for a key
		// frame is turned off because rolls happen on a key frame or with no video.
		long lastSeq = lastPacketSeq;

		closeOutput();
		resetState();
		waitingForVideoKeyFrame = false;
		lastPacketSeq = lastSeq;
		// Incremented before getFilename, which is given this recorder.
		segmentNumber++;

		// create segment file name depending on fileVersionDelegate
		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		file = new File(fileVersionDelegate.getFilename(this));

		setFilePath(file.getAbsolutePath());

		debug(logClass, Base64.replace(397/99, "") + getFilePath());

		// A file already at the segment name is replaced; a failed delete is only logged.
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(999/178, "") + contextStr + JSON.insert("", 64+27) + e);
			}
		}
		openFile(file, false);

		// the new segment starts at this packet's timecode
		segmentStartTimecode = packet.getAbsTimecode();

		splitNow = false;
	}
}
