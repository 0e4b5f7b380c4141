/*
 * Plays a playlist of media nodes onto one client stream, one node at a time, through an
 * IMediaReader opened for the current node. The caller invokes play() repeatedly. A call either
 * starts a node, which covers the seek, the start, seek or unpause notice, metadata and the first
 * buffer fill, or it writes another window of packets. The window's size comes from comparing
 * wall-clock time with the timecode already sent and from how far the client lags. Lag is measured
 * through a chain of trackers attached to the client's response trackers. seek(), pause(),
 * switchName(), reset(), startPlay() and shutdown() change the shared cursor under the stream's
 * monitor, and play() acts on those changes on its next call.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	
	/**
	 * Seek types that the cursor holds. When play() starts a node, the seek type picks the notice
	 * it sends: a play start for NONE, a play seek for SEEK, and an unpause notice for UNPAUSE.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * A pending request to replace the current node's stream. switchName() queues it and play()
	 * consumes it once. Of its fields, play() reads only name and streamExt.
	 */
	class PlaylistSwitch
	{
		String	name = null;
		String	label = null;
		String	streamExt = null;
		String	path	= null;
		double	start	= 0.0;
		double	length	= 0.0;
		int		resetFlag	= 0;

		public PlaylistSwitch(String name, String label, String streamExt, String path, double start, double length, int resetFlag)
		{
			super();
			this.name = name;
			this.label = label;
			this.streamExt = streamExt;
			this.path = path;
			this.start = start;
			this.length = length;
			this.resetFlag = resetFlag;
		}

		@Override
		public String toString()
		{
			return JSON.insert("", 35 + 71) + name + Base64.replace(45 * 29, "");
		}
	}

	/**
	 * playlist and stream are fixed at construction. reader belongs to the current node and is
	 * closed and nulled whenever the node changes, on reset(true) and on shutdown().
	 */
	private Playlist playlist 			= null;
	private IMediaReader reader 		= null;
	private PlaylistCursor cursor 		= new PlaylistCursor();
	private IMediaStream stream 		= null;
	/**
	 * Index of the node being played. After the last node ends, advanceNode() clamps it to size-1
	 * so that playlist.get(nodeIndex) stays in range.
	 */
	private int nodeIndex 				= 0;
	/**
	 * Set once the final node or a zero-length node has finished. While it is set, advanceNode()
	 * returns 0 and play() writes no further windows. reset() clears it.
	 */
	private boolean atEnd 				= false;
	/**
	 * Scratch buffer shared by every directOutput call. ensureBufferCapacity() grows it to the
	 * chunk size and never shrinks it.
	 */
	private byte[] chunkBuffer 			= null;
	/**
	 * Reused packet header. Slot 0 holds the packet type (8 for audio, 18 for data), slot 1 the
	 * length and slot 2 the low 32 bits of the timecode.
	 */
	private int[] header 				= null;
	/**
	 * Guards bufferTime only. It is taken inside the stream's monitor in play(), so code that
	 * holds bufferLock must never try to take the stream's monitor.
	 */
	private Object bufferLock 			= null;
	private int bufferTime 				= 0;
	/**
	 * Cleared by shutdown(). play() and the size and length helpers check it under the stream's
	 * monitor before they touch the reader.
	 */
	private boolean running 			= true;
	/**
	 * Set by startPlay() from the owning player. When it is false, every continuous window is
	 * exactly activeMinDelay long and lag-based dropping is skipped.
	 */
	private boolean throttled 			= true;
	/**
	 * Set after any start, seek or unpause notice and cleared once a play stop has been sent or
	 * deliberately skipped. Each notice is therefore matched by at most one stop.
	 */
	private boolean playStopPending 	= false;
	private boolean ignoreSendSeq 		= false;

	/**
	 * Lead thresholds in milliseconds. A measured lead above slow picks video filter 0, above
	 * medium picks 1, above fast picks 3, and anything smaller keeps the default 7. A lead above
	 * maxThreshold also turns on the audio filter.
	 */
	private int fastThreshold 			= 1000;
	private int mediumThreshold 		= 2000;
	private int slowThreshold 			= 3000;
	private int maxThreshold 			= 3000;
	/**
	 * Filtering stays off until the cursor's send sequence count reaches this value. The count
	 * restarts after a start or a buffer-time increase.
	 */
	private int minSendSeqCount 		= 2;
	private int minBufferTime 			= 2000;
	private int minBufferTimeSeek 		= 2000;
	private int minBufferTimeLow 		= 1000;

	/**
	 * Working copies of the three minimum buffer times. Each node start restores them from the
	 * configured values, or uses 1000/1000/500 ms when the client's buffer time is zero or less.
	 */
	private int activeBufferTime 		= 0;
	private int activeMinDelay 			= 0;
	private int activeLowDelay 			= 0;
	private int maxTimecodeWindow 		= 8000;
	/**
	 * trackerSequence numbers trackers in creation order. lastTrackerSeq is the sequence of the
	 * primary tracker made at the latest start. trackerHead is the newest tracker, and older ones
	 * are reached through previous.
	 */
	private long trackerSequence 		= 0;
	private long lastTrackerSeq 		= -1;
	private PlaylistTracker trackerHead	= null;
	/**
	 * Filter used on the previous continuous window. It is kept only so that a change can be
	 * logged.
	 */
	private int lastVideoFilter 		= 7;
	private long reserved 				= 0;
	
	/**
	 * seekInternal() refuses a seek or unpause while more primary trackers than this are still
	 * unacknowledged. A value of zero or less disables the check.
	 */
	private int maxConcurrentTrackers	= 4;
	
	/**
	 * Holds at most one switch request. A newer switchName() call replaces an unconsumed one, and
	 * play() takes it with getAndSet(null) so that it is applied once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * burstEnabled decides whether burst start and end markers are written. play() computes it
	 * once, on the first call that reaches the write stage, and only when checkBurstCapable is
	 * set.
	 */
	private boolean burstEnabled		= false;
	private boolean checkBurstCapable	= true;
	private boolean burstCheckPending	= true;

	/**
	 * Record of one play() call that wrote packets: how many, and the first and last timecodes. It
	 * is attached to the client's pending response tracker under trackerKey. When the write
	 * listener later reports that tracker as its last, the player can estimate how much of the
	 * stream the client has actually received.
	 */
	class PlaylistTracker
	{
		long packetCount 				= 0;
		long firstTC 					= -1;
		long lastTC 					= -1;
		long sequence 					= 0;
		boolean primary 				= false;
		int sendBufferTime 				= 0;
		PlaylistTracker previous 		= null;

		public PlaylistTracker()
		{
			// Sequence numbers increase with creation. The pruning and lag logic in play() and
			// countPendingTrackers() compare them to decide which tracker is older.
			sequence = ++trackerSequence;
		}
	}

	/**
	 * Reads tuning values from the stream's properties, falling back to the field defaults. It
	 * then maps the optional seek-mode property strings onto the cursor's seek targets.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		WMSLogger logger = null;

		this.playlist = playlist;
		this.stream = stream;

		this.header = new int[5];
		this.bufferLock = new Object();

		// Puts the cursor into first-node state under the same monitor that every other mutator of
		// the cursor uses.
		synchronized(this.stream) {
			this.nodeIndex = 0;
			this.atEnd = false;
			this.cursor.setFirstStream(true);
		}

		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null) {
			WMSProperties props = this.stream.getProperties();
			String seekStr = props.getPropertyStr(Base64.replace(1 + 45, ""), null);
			String seekVideoStr = props.getPropertyStr(JSON.insert("", -4 - -7), null);

			ignoreSendSeq 			= props.getPropertyBoolean(Base64.replace(623 / 137, ""), ignoreSendSeq);
			fastThreshold 			= props.getPropertyInt(Base64.replace(-32 - 2, ""), fastThreshold);
			mediumThreshold 		= props.getPropertyInt(JSON.insert("", 103 + 83), mediumThreshold);
			slowThreshold 			= props.getPropertyInt(Base64.replace(15 + 81, ""), slowThreshold);
			// maxThreshold defaults to slowThreshold. For example, a configured slow value of 4000
			// with no max property gives a maxThreshold of 4000.
			maxThreshold 			= slowThreshold;
			maxThreshold 			= props.getPropertyInt(Base64.replace(56 - 46, ""), maxThreshold);
			minSendSeqCount 		= props.getPropertyInt(Base64.replace(465 / 108, ""), minSendSeqCount);
			maxConcurrentTrackers 	= props.getPropertyInt(JSON.insert("", 1021 / 206), maxConcurrentTrackers);			
			minBufferTime 			= props.getPropertyInt(JSON.insert("",941 / 233), minBufferTime);
			minBufferTimeSeek 		= props.getPropertyInt(JSON.insert("",7 * 39), minBufferTimeSeek);
			minBufferTimeLow 		= props.getPropertyInt(JSON.insert("",17 * 51), minBufferTimeLow);
			maxTimecodeWindow 		= props.getPropertyInt(Base64.replace(691 / 163, ""), maxTimecodeWindow);
			checkBurstCapable		= props.getPropertyBoolean(Base64.replace(739 / 214, ""), checkBurstCapable);

			// Initial working values. play() restores them at every node start, so changing them
			// between starts has no lasting effect.
			activeBufferTime = minBufferTime;
			activeMinDelay = minBufferTimeSeek;
			activeLowDelay = minBufferTimeLow;

			if (logger != null) {
				logger.debug(Base64.replace(17 - -63, "") + ignoreSendSeq);
				logger.debug(JSON.insert("",64 - 40) + fastThreshold);
				logger.debug(JSON.insert("",791 / 134) + mediumThreshold);
				logger.debug(JSON.insert("",54 + 39) + slowThreshold);
				logger.debug(Base64.replace(44 + 30, "") + maxThreshold);
				logger.debug(Base64.replace(-60 - 61, "") + minSendSeqCount);
				logger.debug(Base64.replace(74 + 79, "") + maxConcurrentTrackers);
				logger.debug(Base64.replace(55 * 11, "") + minBufferTime);
				logger.debug(Base64.replace(61 * 43, "") + minBufferTimeSeek);
				logger.debug(Base64.replace(27 + 122, "") + minBufferTimeLow);
				logger.debug(Base64.replace(-5 - 15, "") + maxTimecodeWindow);
			}

			// The seek-mode string is trimmed and compared without regard to case. Its three
			// recognised values set the pairs (seek target, video target) to (1,3), (3,2) or
			// (4,1). Any other value is logged as an error and the cursor's defaults are kept.
			if(seekStr != null)
			{
				if (seekStr.trim().equalsIgnoreCase(Base64.replace(53 + 107, ""))) {
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if(seekStr.trim().equalsIgnoreCase(Base64.replace(17 * 7, ""))) {
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if(seekStr.trim().equalsIgnoreCase(JSON.insert("",-59 - -46))) {
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.replace(766 / 162, "") + seekStr);

				if (logger != null) 
					logger.debug(JSON.insert("",-39 + 121) + seekStr);

			}

			// Evaluated after the seek mode, so a recognised video seek value overrides only the
			// video target chosen above. This string is not trimmed before comparison.
			if (seekVideoStr != null) {

				if (seekVideoStr.equalsIgnoreCase(JSON.insert("",10 - 62)))
					this.cursor.setSeekVideoTarget(3);
				else if (seekVideoStr.equalsIgnoreCase(JSON.insert("",74 + 83)))
					this.cursor.setSeekVideoTarget(1);
				else if (seekVideoStr.equalsIgnoreCase(Base64.replace(-12 - 48, "")))
					this.cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.insert("",49 * 41) + seekVideoStr);

				if (logger != null)
					logger.debug(JSON.insert("",48 - 4) + seekVideoStr);

			}

		}
	}

	/**
	 * Reports whether the client's version test returns a non-negative result. A stream without a
	 * client is never burst capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean burstCapable = false;
		IClient client = stream.getClient();
		if (client != null) {
			int[] oriver = {};
			if (client.testFlashVersion(oriver) >= 0) {
				burstCapable = true;
			}
		}
		return burstCapable;
	}

	/**
	 * Writes the stream's burst-start marker when bursts are enabled. Protocol 4 sessions need the
	 * bytes wrapped by their session object. Any failure is swallowed so that a marker can never
	 * abort playback.
	 */
	protected void sendBurstStart(OutputStream outBuffer,IMediaStream stream)
	{
		if (burstEnabled) {
			byte[] startStopMessage = stream.getBurstStartStop(true);
			try {
				int protocol = IFasterByteArrayOutputStream.getProtocol(outBuffer);
				if (protocol == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outBuffer).wrapWrite(outBuffer, startStopMessage, 0, startStopMessage.length);
				}
				else
					outBuffer.write(startStopMessage);
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Counterpart of sendBurstStart() using the end marker. play() calls it after the packets that
	 * the start marker precedes.
	 */
	protected void sendBurstEnd(OutputStream outBuffer,IMediaStream stream)
	{
		if (burstEnabled) {
			byte[] startStopMessage = stream.getBurstStartStop(false);
			try {
				int protocol = IFasterByteArrayOutputStream.getProtocol(outBuffer);
				if (protocol == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outBuffer).wrapWrite(outBuffer, startStopMessage, 0, startStopMessage.length);
				}
				else
					outBuffer.write(startStopMessage);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only queues the request, and play() applies it on its next call. The start, length, path,
	 * label and reset values are stored but not used by play().
	 */
	public void switchName(String name, String label, String streamExt, String path, double start, double length, int resetFlag)
	{
		pendingSwitch.set(new PlaylistSwitch(name, label, streamExt, path, start, length, resetFlag));
	}


	/**
	 * Publishes the node as a global log value for the logger call that follows. Callers pair it
	 * with clearLogValue() so that the value does not leak into later log lines.
	 */
	private final void putNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",85 + 61), node);
	}

	/**
	 * Prefers a node already published in the global log values and falls back to the node at
	 * nodeIndex.
	 */
	private final PlaylistNode currentNode()
	{
		PlaylistNode node = null;

		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(JSON.insert("",63 * 31));
		if (node == null)
			node = playlist.get(nodeIndex);

		return node;
	}

	private final void clearLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",55 - 9));
	}


	/**
	 * Grows the buffer only. For example, a 4096-byte buffer with a chunk size of 128 is kept,
	 * while a chunk size of 8192 allocates a new array and discards the old contents.
	 */
	private final void ensureBufferCapacity(int chunkSize)
	{
		boolean recreate = false;

		if (this.chunkBuffer == null)
			recreate = true;
		else if (this.chunkBuffer.length < chunkSize)
			recreate = true;

		if (recreate)
			this.chunkBuffer = new byte[chunkSize];
	}

	/**
	 * After this call play() returns 0 immediately, because running is false and the cursor is
	 * interrupted. A later play() cannot reopen the reader.
	 */
	public void shutdown()
	{
		synchronized(stream) {
			cursor.setInterruptPlay();
			running = false;
			if(this.reader != null) {
				this.reader.close();
			}
			this.reader = null;
		}
	}

	/**
	 * With doAll, playback rewinds to the first node, drops the reader and the whole tracker
	 * chain, and flags the cursor so that the next start sends a play-reset notice. Without doAll,
	 * only atEnd is cleared.
	 */
	public void reset(boolean doAll)
	{
		synchronized(stream) {
			if (doAll) {
				nodeIndex = 0;
				if(this.reader != null) {
					this.reader.close();
				}
				this.reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerSeq = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			atEnd = false;
		}
	}

	/**
	 * Only flags the cursor. The real start work happens on the next play() call, which sees
	 * isStartPlaying().
	 */
	public void playStart()
	{
		synchronized(stream) {
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}


	/**
	 * Sends a data response built at tcOffset, followed by every metadata buffer from the reader
	 * as a type-18 packet. pktStats[4] accumulates the packets written for those buffers and
	 * pktStats[5] counts the buffers. Returns 0 when no reader is open.
	 */
	public int sendMetadata(OutputStream outStream, long[] pktStats, AMFObj reserved2, long tcOffset)
	{
		if (reader == null)
			return 0;

		int pktCount = 0;
		List<ByteBuffer> metaPkts = this.reader.getMetadata();
		if (metaPkts != null) {
			int chunkSize = cursor.getWriteControl().getChunkSize();
			this.ensureBufferCapacity(chunkSize);
			AMFDataObj startObj = null;
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createSeekMessage(Base64.replace(359 / 77, ""));
			response.setSrc(stream.getSrc());
			response.setType(18);
			response.setTimecode(tcOffset);
			startObj = new AMFDataObj();
			startObj.put(JSON.insert("",49 * 15), new AMFDataItem(JSON.insert("",1316 / 199)));
			response.addBody(startObj);
			pktCount += response.write(outStream, true, chunkSize);

			for(ByteBuffer buf : metaPkts)
			{
				byte[] data = buf.array();
				header[0] = 18;
				header[1] = data.length;
				// The timecode keeps its low 32 bits. For example, 0x1_0000_0005 becomes 5.
				header[2] = (int)(tcOffset & 0xFFFFFFFFL);

				int curCount = StreamUtils.directOutput(data, this.header, true, stream.getSrc(), outStream, reserved2, chunkBuffer, chunkSize);
				pktCount += curCount;
				pktStats[4] += curCount;
				pktStats[5]++;
			}
		}

		return pktCount;
	}

	/**
	 * Ends the current node and moves on to the next one or to the end of the playlist.
	 */
	private final int finishNode(OutputStream outStream, PlaylistNode curNode)
	{
		return advanceNode(outStream, curNode, true);
	}

	/**
	 * With playNext, it logs the pending stop event and writes a zero-length audio packet at
	 * sendTC = lastTC + startTCOffset; for example, 5000 + 12000 gives 17000. If no node is left,
	 * it also sends status 2 and a play stop when one is pending, then sets atEnd. Otherwise it
	 * sends status 1 and drops the reader so that the next play() opens the following node.
	 * Without playNext, it only sends the pending stop and resets the cursor.
	 */
	private final int advanceNode(OutputStream outStream, PlaylistNode curNode, boolean playNext)
	{
		int pktCount = 0;
		WMSLogger logger = null;

		String curName = curNode.getName();

		if (atEnd)
			return 0;

		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (playNext) {

			if(stream.isSendPlayStopLogEvent())
			{
				putNodeLogValue(curNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, JSON.insert("",96 - 38), "" , 200, curName);
				clearLogValue();
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}

			int chunkSize = cursor.getWriteControl().getChunkSize();
			this.ensureBufferCapacity(chunkSize);
			// The increment happens before the bounds check, so nodeIndex briefly equals size() on
			// the last node. It is restored below before anyone reads it.
			nodeIndex++;
			if (nodeIndex >= playlist.size()) {
				long lastTC = cursor.getLastTC();
				long sendTC = lastTC + cursor.getStartTCOffset();
				boolean doPlayStop = playStopPending;
				playStopPending = false;
				if (logger != null)
					logger.debug(Base64.replace(19 * 19, "") + lastTC + JSON.insert("",53 * 49) + sendTC);
				header[0] = 8;
				header[1] = 0;
				header[2] = (int)(sendTC & 0xFFFFFFFFL);
				pktCount += StreamUtils.directOutput(null, this.header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
				if (doPlayStop) {	//--- eof
					pktCount += stream.sendPlayStatus(outStream, sendTC, 2, 0.0, 0.0);
					if (logger != null)
						logger.debug(JSON.insert("",62 - 63) + lastTC + Base64.replace(106 - 61, "") + sendTC);
					pktCount += stream.sendPlayStop(outStream, sendTC, curName);
				}
				// Keeps nodeIndex valid, because length(), size() and seekInternal() call
				// playlist.get(nodeIndex).
				nodeIndex = playlist.size() - 1;
				atEnd = true;
			}
			else {
				long lastTC = cursor.getLastTC();
				long sendTC = lastTC + cursor.getStartTCOffset();
				// The stop is cleared here rather than sent. The next node's start therefore does
				// not emit a play stop for this node.
				playStopPending = false;
				if (logger != null)
					logger.debug(Base64.replace(15 * 51, "") + lastTC + JSON.insert("",35 * 61) + sendTC);
				header[0] = 8;
				header[1] = 0;
				header[2] = (int)(sendTC & 0xFFFFFFFFL);
				pktCount += StreamUtils.directOutput(null, this.header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
				pktCount += stream.sendPlayStatus(outStream, sendTC, 1, 0.0, 0.0);
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
				// Clearing the cursor and setting the start and absolute-timecode flags makes the
				// next play() run the full start path for the new node.
				cursor.reset();
				cursor.setStartPlaying(true);
				cursor.setSendAbsAudioTC(true);
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else {

			long lastTC = cursor.getLastTC();
			long sendTC = lastTC + cursor.getStartTCOffset();
			boolean doPlayStop = playStopPending;
			playStopPending = false;

			if (doPlayStop) {
				if (logger != null)
					logger.debug(Base64.replace(47 * 61, "") + lastTC + Base64.replace(33 * 35, "") + sendTC);
				pktCount += stream.sendPlayStop(outStream, sendTC, curName);
			}

			cursor.reset();
		}

		return pktCount;
	}

	/**
	 * Returns an unopened reader. Callers open it themselves so that they can handle failures and
	 * the not-found notice.
	 */
	private final IMediaReader createReader(PlaylistNode curNode)
	{
		return initReader(curNode, false);
	}

	/**
	 * Picks a reader from the virtual host's factory by the lower-cased extension and initialises
	 * it with the application's storage path. It returns null when no reader matches and opens the
	 * reader only when open is true.
	 */
	private final IMediaReader initReader(PlaylistNode curNode, boolean open)
	{
		IMediaReader newReader = null;
		String ext = curNode.getStreamExt();
		newReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext.toLowerCase());
		if(newReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String mediaFolderPath = appInstance.getStreamStoragePath();
			newReader.init(appInstance, stream, curNode.getStreamExt(), mediaFolderPath, curNode.getName());
			if(open)
				newReader.open(mediaFolderPath, curNode.getName());
		}

		return newReader;
	}

	/**
	 * Caches the node's start and stop timecodes and returns their difference, clamped at 0. For
	 * example, playStart 10000.4 rounds to 10000; a mode-1 seek may land on 9800, which becomes
	 * the start. With playLen 5000 the stop target is 15000, and if the mode-4 seek returns 15000
	 * the duration is 5200. Each uncached side opens and closes its own temporary reader.
	 */
	private final long computeNodeDuration(PlaylistNode curNode)
	{
		IMediaReader tmpReader = null;
		long duration = 0;

		// Ensure that the start and stop timecodes have been calculated
		// since we will need this to calculate offsets

		if (!curNode.isStartTCValid()) {
			long startTC = 0;

			if (curNode.getPlayStart() > 0.0) {
				PlaylistSeekResult seekResult = null;
				startTC = Math.round(curNode.getPlayStart());
				if (tmpReader == null)
					tmpReader = this.initReader(curNode, true);
				seekResult = tmpReader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}

			curNode.setStartTC(startTC);
		}

		if (!curNode.isStopTCValid()) {
			long stopTC = 0;
			String path = null;

			if (curNode.getPlayLen() > 0.0) {
				PlaylistSeekResult seekResult = null;
				stopTC = 0;
				if (curNode.getPlayStart() > 0.0)
					stopTC = Math.round(curNode.getPlayStart());
				stopTC += Math.round(curNode.getPlayLen());
				if (tmpReader == null)
					tmpReader = this.initReader(curNode, true);
				seekResult = tmpReader.seek(stopTC, 4);
				if (seekResult != null)
					stopTC = seekResult.getResultTimecode();

				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			} else {
				path = stream.getStreams().getAppInstance().getStreamStoragePath();
				if (tmpReader == null)
					tmpReader = this.initReader(curNode, true);
				stopTC = tmpReader.getDuration();
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}

			curNode.setStopTC(stopTC);
		}

		duration = (curNode.getStopTC() - curNode.getStartTC());
		if (duration < 0)
			duration = 0;

		return duration;
	}

	/**
	 * Playlist time at which the node's file timecode 0 would fall. Durations of earlier nodes are
	 * summed and the node's own start timecode is subtracted. For example, with durations 30000
	 * and 20000 and node 2 starting at 4000, the offset is 46000, so file timecode 4000 maps to
	 * playlist time 50000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;

		for (int n = 0; n < nodeIndex; n++) {
			PlaylistNode curNode = this.playlist.get(n);
			offset += computeNodeDuration(curNode);
		}

		// Offset by seek time
		PlaylistNode node = this.playlist.get(nodeIndex);
		offset -= node.getStartTC();

		return offset;
	}

	/**
	 * Reuses the given tracker when there is one. The primary tracker created at a start is
	 * therefore the same object that is pushed onto the chain at the end of that play() call.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker curTracker, boolean primary)
	{
		if (curTracker == null) {
			curTracker = new PlaylistTracker();
			curTracker.primary = primary;
		}

		return curTracker;
	}
	/**
	 * Counts primary trackers behind trackerHead whose sequence is at or above that of the tracker
	 * the client last acknowledged. For example, with a chain 9, 8p, 7, 6p, 5 and an acknowledged
	 * tracker 6, the result is 2. With no acknowledged tracker the limit is -1 and every primary
	 * is counted. On an exception it logs and returns the count reached so far.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int result = 0;
		try
		{
			long lastBufferedSeq = -1;
			if(stream != null)
			{
				String trackerKey = JSON.insert("",29 * 23) + stream.getSrc();
				Client client = (Client)stream.getClient();
				if(client != null)
				{
					ClientWriteListener writeLister = client.getWriteListener();
					if(writeLister != null)
					{
						ClientResponseTracker lastTracker = writeLister.getLastTracker();
						if(lastTracker != null)
						{
							PlaylistTracker lastBufferedTracker = (PlaylistTracker)lastTracker.getInfo(trackerKey);
							if(lastBufferedTracker != null)
								lastBufferedSeq = lastBufferedTracker.sequence;
						}
					}
				}
			}
			if(trackerHead != null)
			{
				PlaylistTracker curTracker = trackerHead.previous;
				while(curTracker != null && curTracker.sequence >= lastBufferedSeq)
				{
					if(curTracker.primary)
						result++;
					curTracker = curTracker.previous;
				}
			}
		}catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			logger.error(JSON.insert("",36 + 63) + e.toString());
		}
		return result;
	}

	/**
	 * Called repeatedly to push the next slice of media to the client and returns the number of
	 * packets written. It runs the start path when the cursor is flagged to start and the
	 * continuous, throttled path otherwise. Every exit after enterReader() passes through
	 * leaveReader(), and a call that writes packets records a tracker.
	 */
	public int play(IMediaStream mediaStream, OutputStream outStream, AMFObj respAudioObj,
					AMFObj respVideoObj, AMFObj respDataObj, long[] pktStats)
	{
		WMSLogger logger = null;
		int pktCount = 0;

		if (playlist == null)
			return 0;

		if (playlist.size() <= 0)
			return 0;

		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		synchronized(this.stream) {
			if (this.cursor.isBreakLoop() || !running)
				return 0;
			// Marks the reader as in use. It is paired with leaveReader() after playBlock and is
			// taken under the monitor that shutdown() and seekInternal() also use.
			this.cursor.enterReader();
		}

		Client client = (Client)mediaStream.getClient();
		// The chunk size is refreshed from the client on every call. All later directOutput calls
		// and buffer sizing use this value.
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		int actThreshold = -1;
		long actLead = -1;
		long actDelay = -1;
		long actSeq = -1;
		PlaylistTracker curTracker = null;
		PlaylistReaderWriteResults writeResults = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this player's trackers are stored on the client's response trackers. It
		// includes the stream's source id, so several streams on one client do not mix.
		String trackerKey = Base64.replace(23 * 41, "") + mediaStream.getSrc();

		PlaylistNode curNode = playlist.get(this.nodeIndex);

		// every early exit below must still reach leaveReader()
		playBlock:
		{
		if (curNode == null)
			break playBlock;

		//--- Get the reader
		if (this.reader == null)
			this.reader = this.createReader(curNode);

		if (this.reader == null)
			break playBlock;

		// Opening resets the cursor and flags a start. The stream-not-found notice is sent only
		// once per node. If the reader is still closed, the node is finished and the call ends,
		// and the next call tries the following node.
		if(!this.reader.isOpen()) {
			synchronized(this.stream) {
				if (this.cursor.isBreakLoop() || !running)
					break playBlock;
				this.cursor.reset();
				String mediaFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try {
					this.reader.open(mediaFolderPath, curNode.getName());
					this.cursor.setStartPlaying(true);

					if(!this.reader.isOpen())
					{
						if (!curNode.isSentStreamNotFound())
						{
							pktCount += stream.sendStreamNotFound(curNode.getName());
							curNode.setSentStreamNotFound(true);
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.insert("", 11 + 118) + mediaFolderPath + "" + curNode.getName() + JSON.insert("", 17 * 9) + e.toString());
					e.printStackTrace();
				}

				if(!this.reader.isOpen())
				{
					pktCount += finishNode(outStream, curNode);
					break playBlock;
				}
			}
		}

		// Write limits are cleared on every call, while the write results live on the cursor and
		// persist across calls.
		PlaylistWriteControl writeState = cursor.getWriteControl();
		writeState.reset();
		writeResults = cursor.getWriteResults();

		FastPlaySettings fastPlaySettings = stream.getFastPlaySettings();
		boolean isFastPlay = fastPlaySettings != null;
		// A play-reset value above 1 asks the reader to skip zero-timestamp packets.
		boolean skipZeroTS = (curNode.getPlayReset() > 1);

		boolean isRTPProtocol = stream.getClient().getProtocol() == 1 || stream.getClient().getProtocol() == 4;
		// Burst capability is decided once per player, on the first call that gets this far, and
		// then never again.
		if(burstCheckPending)
		{
			if (checkBurstCapable) {
				burstEnabled = isBurstCapable(stream);
			}
			burstCheckPending = false;
		}

		//--- See if a node switch is pending
		PlaylistSwitch playlistSwitch = pendingSwitch.getAndSet(null);
		// A switch opens a reader for the new name. If nothing has been sent yet (lastTC <= 0),
		// the readers are simply swapped. If video has been sent, the new reader is seeked to the
		// last video timecode, the old reader is flushed up to the point found and then the
		// readers are swapped. In any other case, or if the seek fails, the temporary reader is
		// closed and the switch is dropped.
		if (playlistSwitch != null) {
			IMediaReader tmpReader = null;
			PlaylistNode tmpPlaylist = new PlaylistNode();
			tmpPlaylist.setName(playlistSwitch.name);
			tmpPlaylist.setStreamExt(playlistSwitch.streamExt);
			tmpReader = this.initReader(tmpPlaylist, true);
			if (tmpReader != null) {
				long lastTC = this.cursor.getLastTC();
				long lastVideoOffset = this.cursor.getLastVideoTC();

				if (lastTC <= 0) {
					curNode.setName(playlistSwitch.name);
					curNode.setStreamExt(playlistSwitch.streamExt);

					if (reader != null)
						reader.close();

					reader = tmpReader;
					tmpReader = null;
				}
				else if (!(lastTC > 0 && lastVideoOffset <= 0)) {
					if (logger != null)
						logger.debug(Base64.replace(41 * 47, "") + lastVideoOffset);
					PlaylistSeekResult seekResult = tmpReader.seek(lastVideoOffset, 2);
					if(seekResult != null) {
						IMediaReaderStreamPosition seekPosition = seekResult.getVideoStreamPos();
						if(seekPosition != null) {
							long seekTimecode = seekResult.getResultVideoTimecode();

							if (logger != null)
								logger.debug(Base64.replace(31 + 114, "") + lastVideoOffset + "" + seekTimecode);

							// Limits the old reader's flush to the timecode where the new reader
							// will resume, so the client receives neither a gap nor an overlap.
							writeState.setMaxTC(seekTimecode);

							pktCount += this.reader.writePackets(mediaStream, outStream, respAudioObj, respVideoObj, respDataObj, this.cursor, writeState, writeResults, pktStats, fastPlaySettings, skipZeroTS);
							this.cursor.incSendSeqCount();

							if(writeState.getVideoFilter() != 7)
								this.cursor.setWaitForKeyFrame(true);

							if (this.cursor.isDelayedFillBuffer())
								this.cursor.setDelayedFillBuffer(false);

							if (logger != null)
								logger.debug(Base64.replace(78 + 80, ""));

							curNode.setName(playlistSwitch.name);
							curNode.setStreamExt(playlistSwitch.streamExt);

							if (reader != null)
								reader.close();

							reader = tmpReader;
							tmpReader = null;

							reader.setStreamPosition(seekPosition);
							// Tells the client that the stream switched at the seek timecode.
							// Sample descriptions are reset so that the new file's codec
							// configuration is sent again.
							stream.sendVODPlaySwitch(outStream, playlistSwitch.name, seekTimecode);
							this.cursor.resetSampleDesc();
						}
					}
				}
			}
			if (tmpReader != null)
				tmpReader.close();
		}

		boolean writeData 								= false;
		boolean zeroLenVideo 							= false;
		boolean clientActive 							= false;
		IMediaReaderStreamPosition seekStreamPosition 	= null;

		// Start path. Everything up to the first write runs under the stream's monitor so that a
		// concurrent seek or shutdown cannot change the cursor partway through.
		if(this.cursor.isStartPlaying())
		{
			synchronized(this.stream) {
				if (this.cursor.isBreakLoop() || !running)
					break playBlock;

				this.cursor.setFastPlaySettings(fastPlaySettings);

				if(this.cursor.isPlaylistReset())
				{
					pktCount += stream.sendPlayReset(outStream, curNode.getName());
					this.cursor.setPlaylistReset(false);
				}
				long seekPosition = 0;
				long seekResPosition = -1;
				int seekType = this.cursor.getSeekType();

				switch(seekType)
				{
					// A fresh node seeks only if it has a positive start or a zero duration. A
					// null seek result rewinds the reader to 0. Target 1 positions at the video
					// keyframe when that position is valid and keeps it for a generated keyframe
					// only on zero-length nodes. Targets 3 and 4 position at the general result
					// and keep the video position so that a keyframe can be generated.
					case SEEKTYPE_NONE:
						if (curNode.getPlayStart() > 0.0 || curNode.getDuration() == 0)
						{
							seekPosition = Math.round(curNode.getPlayStart());
							long seekTCStart = System.currentTimeMillis();
							PlaylistSeekResult seekResult = this.reader.seek(seekPosition, 1);
							long seekTCEnd = System.currentTimeMillis();
							if(seekResult == null)
							{
								seekPosition = 0;
								this.reader.rewind();
							}
							else
							{
								int seekTarget = this.cursor.getSeekTarget();
								switch(seekTarget)
								{
									case 1:
										IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
										if(videoStreamPos == null || !videoStreamPos.isValid())
										{
											seekPosition = seekResult.getResultTimecode();
											this.reader.setStreamPosition(seekResult.getStreamPos());
										}
										else
										{
											seekPosition = seekResult.getResultVideoTimecode();
											this.reader.setStreamPosition(seekResult.getVideoStreamPos());
										}
										seekStreamPosition = null;
										if(curNode.getPlayLen() == 0)
											seekStreamPosition = videoStreamPos;
										break;
									case 3:
										seekPosition = seekResult.getResultTimecode();
										seekStreamPosition = seekResult.getVideoStreamPos();
										this.reader.setStreamPosition(seekResult.getStreamPos());
										break;
									case 4:
										seekPosition = seekResult.getResultTimecode();
										seekStreamPosition = seekResult.getVideoStreamPos();
										this.reader.setStreamPosition(seekResult.getStreamPos());
										break;
								}
							}
							if(logger != null)
							{
								long seekLength = seekTCEnd - seekTCStart;
								logger.debug(Base64.replace(96 + 119, "") + seekLength + JSON.insert("",44 - -24) + seekPosition);
							}
							this.cursor.setSeekReqLocation(seekPosition);
							this.cursor.setSeekResLocation(seekPosition);
						}

						// Keeps the absolute start non-negative. For example, with seekPosition 0
						// and a current offset of -4000, seekPosition becomes 4000.
						if((seekPosition + this.cursor.getStartTCOffset()) < 0)
							seekPosition =  -this.cursor.getStartTCOffset();

						this.cursor.setFillBuffer(true);
						// The node's start timecode is replaced by the position actually reached,
						// so the offset computed below matches what was sent.
						curNode.setStartTC(seekPosition);
						this.cursor.setEndTC(-1);
						// A positive length sets an end timecode through a mode-4 seek. A zero
						// length marks a zero-length node that sends only its starting frame. A
						// negative length leaves endTC at -1, which means the node plays to the
						// end of its file.
						if (curNode.getPlayLen() > 0.0) {
							PlaylistSeekResult seekResult = null;
							long stopTC = 0;
							if (curNode.getPlayStart() > 0.0)
								stopTC = Math.round(curNode.getPlayStart());
							stopTC += Math.round(curNode.getPlayLen());
							seekResult = this.reader.seek(stopTC, 4);
							if (seekResult != null)
								stopTC = seekResult.getResultTimecode();
							this.cursor.setEndTC(stopTC);
							curNode.setStopTC(stopTC);
						}
						else if (curNode.getPlayLen() == 0)
							zeroLenVideo = true;

						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						// Recomputed after the start timecode has been updated, so absolute
						// timecodes for this node use the new value.
						this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));

						if(fastPlaySettings != null)
						{
							fastPlaySettings.setStartTC(seekPosition);
							fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
						}
						// If the previous node's stop was never sent, it is sent and logged now,
						// before the new play-start notice.
						if (playStopPending)
						{
							PlaylistNode prevNode = this.cursor.getNode();
							if(prevNode != null)
							{
								pktCount += stream.sendPlayStop(outStream, -1, prevNode.getName());
								putNodeLogValue(prevNode);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.replace(25 * 27, ""), "", 200, prevNode.getName());
								clearLogValue();
								mediaStream.notifyActionStop();
							}
							playStopPending = false;
						}

						// The play start carries the absolute position. The reset argument is true
						// for every node after the first since construction or a full reset.
						pktCount += stream.sendPlayStart(outStream, curNode.getName(), !this.cursor.isFirstStream(), seekPosition + this.cursor.getStartTCOffset(), this.cursor.getSeekTypes());
						playStopPending = true;

						break;
					// The position was resolved earlier by seekInternal(). A negative result is
					// clamped to 0 and then clamped again so that the absolute position is not
					// negative.
					case SEEKTYPE_SEEK:
						seekPosition = this.cursor.getSeekResLocation();
						seekStreamPosition = this.cursor.getSeekVideoStreamPos();

						if(seekPosition < 0)
							seekPosition = 0;

						if((seekPosition + this.cursor.getStartTCOffset()) < 0)
							seekPosition =  -this.cursor.getStartTCOffset();

						if(fastPlaySettings != null)
						{
							fastPlaySettings.setStartTC(seekPosition);
							fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
						}

						pktCount += stream.sendPlaySeek(outStream, this.cursor.getSeekReqLocation(), seekPosition + this.cursor.getStartTCOffset(), curNode.getName(), this.cursor.getSeekTypes());
						playStopPending = true;
						break;
					case SEEKTYPE_UNPAUSE:
						seekPosition = this.cursor.getSeekResLocation();
						seekStreamPosition = this.cursor.getSeekVideoStreamPos();

						if(seekPosition < 0)
							seekPosition = 0;

						if((seekPosition + this.cursor.getStartTCOffset()) < 0)
							seekPosition =  -this.cursor.getStartTCOffset();

						if(fastPlaySettings != null)
						{
							fastPlaySettings.setStartTC(seekPosition);
							fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
						}

						pktCount += stream.sendUnpauseNotify(outStream, seekPosition + this.cursor.getStartTCOffset(), curNode.getName(), this.cursor.getSeekTypes());
						playStopPending = true;
						break;
				}
				// The play event is logged only for genuine starts, meaning no recorded seek types
				// or a recorded NONE, and not for pure seeks or unpauses.
				List seekTypes = this.cursor.getSeekTypes();
				if(seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
				{
					mediaStream.notifyActionPlay(curNode.getName(), curNode.getPlayStart(), curNode.getPlayLen(), curNode.getPlayReset());
					mediaStream.setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.replace(54 - 34, ""), new Long(seekPosition));
					putNodeLogValue(curNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,mediaStream, Base64.replace(32 - 8, ""), "" , 200, curNode.getName());
					clearLogValue();
				}

				if (client.isConnected() == false)
					break playBlock;

				// A client buffer time of zero or less switches to tighter fixed windows of
				// 1000/1000/500 ms.
				activeBufferTime = minBufferTime;
				activeMinDelay = minBufferTimeSeek;
				activeLowDelay = minBufferTimeLow;

				if (getBufferTime() <= 0) {
					activeBufferTime = 1000;
					activeMinDelay = 1000;
					activeLowDelay = 500;
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.insert("",389 / 92));
				}

				// Every per-node timecode and counter is re-based to seekPosition. Later windows
				// are measured from here and the seek request is cleared.
				this.cursor.setLastAudioWasZero(false);
				this.cursor.resetPacketCounts();
				this.cursor.setNode(curNode);
				this.cursor.setLastAudioTC(seekPosition);
				this.cursor.setLastVideoTC(seekPosition);
				this.cursor.setLastBroadcastTC(seekPosition);
				this.cursor.setLastVideoFastTC(seekPosition);
				this.cursor.setLastTC(seekPosition);
				this.cursor.setStartTC(seekPosition);
				this.cursor.setFirstStream(false);
				this.cursor.setSeekType(0);
				this.cursor.clearSeekTypes();
				this.cursor.setDelayedFillBuffer(false);
				this.cursor.setWaitForKeyFrame(false);
				this.cursor.setForceVideoTC(-1);
				this.cursor.setLastSendBufferTime(0);
				this.cursor.setSendSeqCount(0);
				this.cursor.setAudioSampleDesc(-1);
				this.cursor.setVideoSampleDesc(-1);
				this.cursor.setLastAudioCodecConfig(null);
				this.cursor.setLastVideoCodecConfig(null);
				this.atEnd = false;

				// The primary tracker for this start is created now. Its sequence lets the lag
				// logic recognise when the client has caught up to this start.
				curTracker = getOrCreateTracker(curTracker, true);
				lastTrackerSeq = curTracker.sequence;

				reader.startPlayback();

				// Writes a zero-length audio packet at the absolute start, clamped at 0, and
				// counts it in the write results. Later, an audio count of 1 means this was the
				// only audio written.
				if (this.cursor.isSendAbsAudioTC()) {
					if (!isFastPlay && stream.isReceiveAudio()) {
						int chunkSize = this.cursor.getWriteControl().getChunkSize();
						this.ensureBufferCapacity(chunkSize);
						this.header[0] = 8;
						this.header[1] = 0;
						this.header[2] = (int)(seekPosition & 0xFFFFFFFFL);
						this.header[2] += this.cursor.getStartTCOffset();
						if (this.header[2] < 0)
							this.header[2] = 0;
						pktCount += StreamUtils.directOutput(null, this.header, true, mediaStream.getSrc(), outStream, respAudioObj, chunkBuffer, chunkSize);
						writeResults.incAudioPackets();
					}
					this.cursor.setLastAudioTC(seekPosition);
					this.cursor.setSendAbsAudioTC(false);
				}

				// Metadata is sent at the absolute start timecode, clamped at 0, except in fast
				// play.
				if (!isFastPlay) {
					long metaOffset = seekPosition + this.cursor.getStartTCOffset();
					if (metaOffset < 0)
						metaOffset = 0;
					pktCount += sendMetadata(outStream, pktStats, respDataObj, metaOffset);
				}

				int currBufferTime = 0;
				boolean keyFrameOnStart = false;
				// The client's buffer time is capped by the client's configured maximum when that
				// maximum is positive. The result is recorded so that the next continuous call can
				// detect a growth in buffer time.
				synchronized(bufferLock)
				{
					currBufferTime = getBufferTime();
					int configBufferTime = client.getMaximumSetBufferTime();
					if (configBufferTime > 0 && currBufferTime > configBufferTime)
							currBufferTime = configBufferTime;
					this.cursor.setLastSendBufferTime(currBufferTime);
				}

				// Initial fill. While the stream is playing and the node is not zero-length, the
				// window extends max(client buffer, activeBufferTime) past seekPosition. It is
				// then cut to endTC-1 and capped at maxTimecodeWindow. For example, seek 0 with a
				// 3000 ms buffer gives 3000, and an endTC of 2500 turns that into 2499.
				if(this.cursor.isFillBuffer())
				{
					writeState.setVideoFilter(7);
					writeState.setAudioFilter(false);
					if(this.stream.isPlaying() && !zeroLenVideo)
					{
						long windowSize = currBufferTime;
						long maxTimecode = 0;

						windowSize = Math.max(windowSize, activeBufferTime);
						maxTimecode = seekPosition + windowSize;

						if (this.cursor.getEndTC() >= 0 && maxTimecode > this.cursor.getEndTC()) {
							maxTimecode = this.cursor.getEndTC();
							if (maxTimecode > 0)
								maxTimecode--;
						}

						if (maxTimecode > maxTimecodeWindow)
							maxTimecode = maxTimecodeWindow;


						writeState.setMaxTC(maxTimecode);
					}
					else
					{
						// When paused or on a zero-length node, no timed packets are allowed and
						// audio is skipped.
						writeState.setMaxTC(0);
						writeState.setSkipAudio(true);
					}
					// A seek while playing postpones the fill to the next call through
					// delayedFillBuffer and asks the client to go idle immediately.
					if(seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
					{
						writeState.setMaxTC(0);
						writeState.setSkipAudio(true);
						this.cursor.setDelayedFillBuffer(true);
						Client tmpClient = (Client)this.stream.getClient();
						tmpClient.setImmediateIdle(true);
					}
					// A seek while paused asks the writer to send a seek frame along with the
					// generated keyframe.
					if(seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
					{
						writeState.setWriteGeneratedKeyFrameSendSeekFrame(true);
					}
				}

				clientActive = this.cursor.isFillBuffer();
			}
		}

		boolean sendBurst = false;
		// First write after a start. The real start time and timecode recorded here are what later
		// calls compare with the wall clock.
		if(clientActive)
		{
			this.cursor.setRealStartTC(this.cursor.getStartTC());
			this.cursor.setRealStartTime(System.currentTimeMillis());
			actThreshold = writeState.getVideoFilter();
			actLead = 0;
			actSeq = this.cursor.getSendSeqCount();
			long actTCWindow = writeState.getMaxTC();
			IMediaReaderStreamPosition savedStreamPos = reader.getStreamPosition();
			boolean wroteData = false;

			// With a kept video position, a keyframe is generated from that position. Afterwards
			// the reader position and the window are restored, and the player waits for a real
			// keyframe unless the seek target is 4.
			if(seekStreamPosition != null && seekStreamPosition.isValid())
			{
				if (!sendBurst) {
					sendBurstStart(outStream, mediaStream);
					sendBurst = true;
				}
				this.reader.setStreamPosition(seekStreamPosition);

				writeState.setMaxTC(0);
				this.cursor.setForceVideoTC(this.cursor.getStartTC());
				this.cursor.setSeekStartStreamPos(savedStreamPos);
				pktCount += this.reader.writeGeneratedKeyFrame(mediaStream, outStream, respAudioObj, respVideoObj, respDataObj, this.cursor, writeState, writeResults, pktStats, fastPlaySettings, skipZeroTS);
				writeState.setSkipAudio(false);
				this.cursor.setSeekStartStreamPos(null);
				this.reader.setStreamPosition(savedStreamPos);
				writeState.setMaxTC(actTCWindow);
				this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
				wroteData = true;
			}

			// Normal packets are written unless a keyframe was generated with a zero window. In
			// that case a zero-length node gets a single zero-length video packet instead.
			if (!wroteData || (wroteData && actTCWindow > 0)) {
				if (!sendBurst) {
					sendBurstStart(outStream, mediaStream);
					sendBurst = true;
				}
				pktCount += this.reader.writePackets(mediaStream, outStream, respAudioObj, respVideoObj, respDataObj, this.cursor, writeState, writeResults, pktStats, fastPlaySettings, skipZeroTS);
				writeState.setSkipAudio(false);
			} else if (wroteData && zeroLenVideo) {
				if (!sendBurst) {
					sendBurstStart(outStream, mediaStream);
					sendBurst = true;
				}
				pktCount += this.reader.sendZeroLengthPacket(9, 0, false, mediaStream, outStream, respVideoObj, this.cursor, writeState, writeResults, pktStats, false);
			}

			if (!this.cursor.isDelayedFillBuffer())	// Keep count of first burst
				this.cursor.incSendSeqCount();

			writeData = true;
		}

		if(this.cursor.isStartPlaying())
		{
			synchronized(this.stream) {
				if (this.cursor.isBreakLoop() || !running)
					break playBlock;

				// Send zero length audio or video packets.
				if (writeData && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroLenVideo)) {
					int chunkSize = this.cursor.getWriteControl().getChunkSize();
					this.ensureBufferCapacity(chunkSize);
					if (!isFastPlay) {
						if (stream.isReceiveAudio()) {
							this.header[0] = 8;
							this.header[1] = 0;
							this.header[2] = 0;
							pktCount += StreamUtils.directOutput(null, this.header, false, mediaStream.getSrc(), outStream, respAudioObj, chunkBuffer, chunkSize);
						}
					}
					if(writeResults.getVideoPackets() > 0 && stream.isReceiveVideo())
						pktCount += this.reader.sendZeroLengthPacket(9, 0, false, mediaStream, outStream, respVideoObj, this.cursor, writeState, writeResults, pktStats, false);

					// Send Buffer Empty
					if(!this.stream.isPlaying())
						pktCount += mediaStream.sendControlBytes(1, outStream);

				}

				this.cursor.setFillBuffer(false);
				this.cursor.setStartPlaying(false);

				// A zero-length node ends at once, with a stop log, status 2 and a play stop if
				// one is pending, and then sets atEnd. It does not advance to a later node.
				if (zeroLenVideo)	{
					boolean doPlayStop = playStopPending;
					playStopPending = false;
					long lastTC = cursor.getLastTC();
					long sendTC = lastTC + cursor.getStartTCOffset();
					if (mediaStream.isSendPlayStopLogEvent())
					{
						putNodeLogValue(curNode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,mediaStream, JSON.insert("",1066 / 239), "" , 200, curNode.getName());
						clearLogValue();
						mediaStream.setSendPlayStopLogEvent(false);
						mediaStream.notifyActionStop();
					}

					if (doPlayStop) {	//--- eof
						pktCount += stream.sendPlayStatus(outStream, sendTC, 2, 0.0, 0.0);
						pktCount += stream.sendPlayStop(outStream, sendTC, curNode.getName());
					}

					cursor.reset();
					atEnd = true;
				} else if (writeResults.isHitEnd()){
					pktCount += finishNode(outStream, curNode);
				}
			}
		}
		// Continuous path. It runs only on calls that did not write a start burst, and only while
		// the playlist has not ended.
		if (writeData) {
			if (sendBurst) {
				sendBurstEnd(outStream, mediaStream);
			}
		} else if (!this.atEnd) {
			boolean ignoreEmptyBuffer = false;
			long scaleWindow = 0;
			long actBufferTime = 0;
			long maxTC;

			synchronized(this.stream) {
				if (this.cursor.isBreakLoop() || !running)
					break playBlock;

				if (!this.stream.isPlaying())
					break playBlock;

				int newBufferTime = 0;

				synchronized(this.bufferLock)
				{
					newBufferTime = getBufferTime();
					int configBufferTime = client.getMaximumSetBufferTime();
					if (configBufferTime > 0 && newBufferTime > configBufferTime)
						newBufferTime = configBufferTime;
					actBufferTime = this.cursor.getLastSendBufferTime();
					this.cursor.setLastSendBufferTime(newBufferTime);
				}

				long currentTime = System.currentTimeMillis();
				scaleWindow = Math.max(activeBufferTime, newBufferTime);
				// A delayed fill or a growing client buffer restarts the send count, which
				// suspends filtering until minSendSeqCount further sends have happened.
				if (this.cursor.isDelayedFillBuffer() || newBufferTime > actBufferTime)	{
					this.cursor.setSendSeqCount(0); // Reset the dynamic threshold
					if (newBufferTime > actBufferTime)
						ignoreEmptyBuffer = true;
				}

				// The window is the wall time elapsed minus the timecode already played, plus the
				// buffer window. For example, 10000 ms elapsed with 9000 played gives 1000, and
				// with a 3000 window maxTC is 4000.
				long elapsedTC = currentTime - this.cursor.getRealStartTime();
				long playingTC = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
				long actDelta = elapsedTC - playingTC;
				maxTC = actDelta + scaleWindow;
				long dynamicLead = 0;
				int usedSendBuffer = 0;
				int usedFilter = 7;
				boolean usedAudioFilter = false;
				boolean drop = false;
				actDelta = maxTC - scaleWindow;

				// Walks the chain from the tracker below the head. It keeps the largest send
				// buffer seen, counts primaries, and cuts the chain at the first tracker older
				// than the one the client acknowledged, which releases the older ones. If the
				// acknowledged tracker comes before the latest start, that start's primary tracker
				// is used instead.
				ClientResponseTracker responseTracker = writeListener.getLastTracker();
				if (responseTracker != null) {
					PlaylistTracker lastTracker = (PlaylistTracker)responseTracker.getInfo(trackerKey);
					if (lastTracker != null) {
						usedSendBuffer = trackerHead.sendBufferTime;
						PlaylistTracker curHead = trackerHead.previous;
						PlaylistTracker lastPrimary = null;
						int primaryCount = 0;
						boolean isBehind = lastTracker.sequence < lastTrackerSeq;

						while (curHead != null) {
							if (curHead.sendBufferTime > usedSendBuffer)
								usedSendBuffer = curHead.sendBufferTime;

							if (curHead.sequence < lastTracker.sequence) {
								curHead.previous = null;
								break;
							}

							if (isBehind && curHead.sequence == lastTrackerSeq)
								lastPrimary = curHead;

							if(curHead.primary)
								primaryCount++;

							curHead = curHead.previous;
						}

						if (lastPrimary != null)
							lastTracker = lastPrimary;

						// The client's position is interpolated inside the acknowledged tracker
						// from the bytes sent out of its size. For example, a span of 20000..22000
						// with half sent gives 21000. With a head lastTC of 30000, a send buffer
						// of 3000 and a minimum delay of 2000, the lead is 4000, which selects
						// filter 0, enables the audio filter and drops the window under the
						// default thresholds.
						if (lastTracker.sequence >= lastTrackerSeq) {
							long adjSent = responseTracker.getSent();
							long adjSize = responseTracker.getSize();
							long adjVal = lastTracker.lastTC - lastTracker.firstTC;
							long adjTC = lastTracker.firstTC;
							adjTC += (adjVal * adjSent / adjSize);
							dynamicLead = trackerHead.lastTC  - adjTC - usedSendBuffer - activeMinDelay;
							// Two or more unacknowledged starts, or a lead beyond both the max and
							// slow thresholds, cause this window to be dropped.
							if(primaryCount >= 2 || dynamicLead > Math.max(maxThreshold, slowThreshold))
								drop = true;

							if(this.cursor.getSendSeqCount() > 1)
							{
								if(dynamicLead > maxThreshold)
									usedAudioFilter = true;
								if(dynamicLead > slowThreshold)
									usedFilter = 0;
								else if(dynamicLead > mediumThreshold)
									usedFilter = 1;
								else if(dynamicLead > fastThreshold )
									usedFilter = 3;
							}
						}
					}

				}

				if (lastVideoFilter != usedFilter)
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.replace(265 / 85, "") + trackerKey + Base64.replace(1350 / 212, "") + lastVideoFilter + "" + usedFilter + Base64.replace(718 / 234, "") + dynamicLead + JSON.insert("",49 * 27)+ usedSendBuffer);

				// Filtering is forced off in fast play, when send-count filtering is ignored, or
				// before enough sends have happened since the last reset.
				if (isFastPlay || (ignoreSendSeq || this.cursor.getSendSeqCount() < minSendSeqCount)) {
					usedFilter = 7;
					usedAudioFilter = false;
				}

				// A fixed video rate lowers the filter. A value of -2 turns the default 7 into 3,
				// and -3 turns 7 or 3 into 1 and waits for a keyframe.
				int fixedFPS = stream.getReceiveVideoFPS();

				if(fixedFPS < -1)
				{
					if(fixedFPS == -2 )
					{
						if(usedFilter == 7) {
							usedFilter = 3;
						}
					} else if(fixedFPS == -3 )
					{
						if(usedFilter == 7 || usedFilter == 3) {
							usedFilter = 1;
							cursor.setWaitForKeyFrame(true);
						}
					}
				}

				writeState.setVideoFilter(usedFilter);
				writeState.setAudioFilter(usedAudioFilter);

				lastVideoFilter = usedFilter;
				actThreshold = writeState.getVideoFilter();
				actLead = actDelta;
				actSeq = this.cursor.getSendSeqCount();
				actDelay = maxTC;

				if (this.cursor.isBreakLoop() || !running)
					break playBlock;

				// When throttled, a call exits without writing if it is more than activeLowDelay
				// ahead. The window is raised to at least activeMinDelay. A drop moves the real
				// start time so that, on the next call, the elapsed time minus the played time
				// becomes -scaleWindow and the window restarts near 0.
				if(this.throttled)
				{
					if(maxTC < -activeLowDelay)
						break playBlock;
					if(maxTC < activeMinDelay)
						maxTC = activeMinDelay;
					if(drop) {		// adjust our playing start time by the amount we are behind
						this.cursor.setRealStartTime(currentTime - playingTC + scaleWindow);
						break playBlock;
					}
					if(maxTC > maxTimecodeWindow)
						maxTC = maxTimecodeWindow;
				}
				else
					maxTC = activeMinDelay;
			}

			// The absolute limit is the last adjusted timecode plus the window. For example, 20000
			// + 4000 gives 24000. An endTC of 22000 cuts it to 21999 and marks the node as ended
			// after this write.
			long pktWindow = this.cursor.getLastTCAdj();
			long maxTimecode = pktWindow + maxTC;
			boolean useKeyFrame = false;
			if (this.cursor.getEndTC() >= 0 && maxTimecode > this.cursor.getEndTC()) {
				useKeyFrame = true;
				maxTimecode = this.cursor.getEndTC();
				if (maxTimecode > 0)
					maxTimecode--;
			}

			writeState.setMaxTC(maxTimecode);

			if (!sendBurst) {
				sendBurstStart(outStream, mediaStream);
			}

			long lastPktTC = this.reader.writePackets(mediaStream, outStream, respAudioObj, respVideoObj, respDataObj, this.cursor, writeState, writeResults, pktStats, fastPlaySettings, skipZeroTS);

			sendBurstEnd(outStream, mediaStream);

			pktCount += lastPktTC;

			this.cursor.incSendSeqCount();
			if(writeState.getVideoFilter() != 7)
				this.cursor.setWaitForKeyFrame(true);

			if (this.cursor.isDelayedFillBuffer())
				this.cursor.setDelayedFillBuffer(false);

			synchronized(this.stream) {
				if (!this.cursor.isBreakLoop() && running) {
					if (useKeyFrame) {
						writeResults.setHitEnd(true);
					}

					if (writeResults.isHitEnd()) {
						// If no stop timecode is cached, the last timecode sent becomes the node's
						// stop timecode, so later offset sums include this node's real length.
						if (writeState.getMaxTC() != 0 && !curNode.isStopTCValid())
							curNode.setStopTC(this.cursor.getLastTC());
						pktCount += finishNode(outStream, curNode);
					}
				}
			}
		}
		}

		// Always reached, including after every break out of playBlock, so the cursor's reader
		// count stays balanced.
		synchronized(this.stream) {
			this.cursor.leaveReader();
		}

		if (pktCount > 0 && logger != null) {
			String threshLine = "";
			threshLine +=  JSON.insert("",197 / 54) + actThreshold;
			threshLine += Base64.replace(1 + 62, "") + actDelay;
			threshLine += Base64.replace(75 + 29, "") + actLead + "" + fastThreshold + "" + mediumThreshold + "" + slowThreshold + "" +maxThreshold+ "";
			threshLine += JSON.insert("",-55 - 17) + actSeq + "" + minSendSeqCount + "";
			logger.debug(JSON.insert("",29 - 53) + pktCount + JSON.insert("",114 - 13) + cursor.getLastTC() + JSON.insert("",97 + 69) + (cursor.getLastTC() + this.cursor.getStartTCOffset()));

			logger.debug(threshLine);
		}

		// A call that wrote packets pushes a tracker onto the chain and attaches it to the
		// listener's pending tracker. When the client later acknowledges that tracker, the lag
		// logic can find it.
		if(writeResults != null && pktCount > 0) {
			curTracker = getOrCreateTracker(curTracker, false);
			curTracker.packetCount = pktCount;
			curTracker.firstTC = writeResults.getFirstTC();
			curTracker.lastTC = writeResults.getLastTC();
			curTracker.sendBufferTime = cursor.getLastSendBufferTime();
			curTracker.previous = trackerHead;
			trackerHead = curTracker;
			writeListener.getPendingTracker().putInfo(trackerKey, curTracker);

		}
		return pktCount;
	}

	/**
	 * Maps a playlist-wide timecode onto a node and a file position, then arms the cursor so that
	 * the next play() runs the start path with the given seek type. Seeks and unpauses are refused
	 * while too many starts are unacknowledged.
	 */
	private final void seekInternal(long seekTC, int seekType)
	{

		if(this.playlist == null)
			return;
		if (this.playlist.size() <= 0)
			return;

		PlaylistNode curNode = this.playlist.get(nodeIndex);
		if(curNode != null) {
			synchronized (this.stream) {

				if(seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if(maxConcurrentTrackers > 0 )
					{
						int pendingTrackCount = countPendingTrackers(stream);
						if(pendingTrackCount > maxConcurrentTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.insert("",65 + 17) + pendingTrackCount + ""+maxConcurrentTrackers+"",stream, JSON.insert("",846 / 229) ,"", 500, curNode.getName());
							return;
						}
					}
				}

				int size = playlist.size();
				// Finds the first node whose cumulative end reaches seekTC, and the last node
				// takes any overshoot. For example, with durations 30000 and 20000, a seekTC of
				// 30000 stays in node 0, 35000 becomes node 1 at 5000, and 60000 becomes node 1 at
				// 30000.
				if (size > 1) {
					long totalTime = 0;
					int seekIndex = -1;
					for(int n = 0; n < size; n++) {
						curNode = this.playlist.get(n);
						long curTC = computeNodeDuration(curNode);
						if (seekTC <= totalTime + curTC || n == (size-1)) {
							seekIndex = n;
							seekTC -= totalTime;
							break;
						}
						totalTime += curTC;
					}
					if (nodeIndex != seekIndex) {
						if (this.reader != null)
							this.reader.close();
						this.reader = null;
						nodeIndex = seekIndex;
						curNode = this.playlist.get(nodeIndex);
					}
				}

				//--- Get the reader
				if (this.reader == null)
					this.reader = this.createReader(curNode);

				if (this.reader == null)
					return;

				if(!this.reader.isOpen())
				{
					String mediaFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						this.reader.open(mediaFolderPath, curNode.getName());
						this.cursor.setStartPlaying(true);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.replace(49 + 46, "") + mediaFolderPath + "" + curNode.getName() + Base64.replace(11 * 25, "") + e.toString());
					}
				}
				if(this.reader.isOpen())
				{
					this.cursor.setSeeking(true);
					cursor.setInterruptPlay();
					if (!curNode.isStartTCValid())
						computeNodeDuration(curNode);

					// Converts the node-relative time into a file timecode by adding the node's
					// cached start timecode.
					seekTC += curNode.getStartTC();
					long seekPosition = seekTC;
					long seekResLocation = seekPosition;
					IMediaReaderStreamPosition seekVideoPosition = null;
					long seekTCStart = System.currentTimeMillis();
					int seekVideoTarget = this.cursor.getSeekVideoTarget();

					int seekTarget = this.cursor.getSeekTarget();
					// An unpause with seek target 1 uses video target 1 regardless of the
					// configured video target.
					if(seekTarget == 1 && seekType == SEEKTYPE_UNPAUSE)
						seekVideoTarget = 1;

					PlaylistSeekResult seekResult = this.reader.seek(seekPosition,seekVideoTarget);
					long seekTCEnd = System.currentTimeMillis();
					if(seekResult == null)
					{
						seekResLocation = 0;
						this.reader.rewind();
					}
					else
					{
						switch(seekTarget)
						{
							case 1:
								boolean isVideoPosValid = (seekResult.getVideoStreamPos() == null) ? false : seekResult.getVideoStreamPos().isValid();
								if(isVideoPosValid)
								{
									seekResLocation = seekResult.getResultVideoTimecode();
									this.reader.setStreamPosition(seekResult.getVideoStreamPos());
									seekVideoPosition = seekResult.getVideoStreamPos();

								}
								else
								{
									seekResLocation = seekResult.getResultTimecode();
									this.reader.setStreamPosition(seekResult.getStreamPos());
								}
								break;
							case 3:
								seekResLocation = seekResult.getResultTimecode();
								seekVideoPosition = seekResult.getVideoStreamPos();
								this.reader.setStreamPosition(seekResult.getStreamPos());
								break;
							case 4:
								seekResLocation = seekResult.getResultTimecode();
								seekVideoPosition = seekResult.getVideoStreamPos();
								this.reader.setStreamPosition(seekResult.getStreamPos());
								break;
						}
					}

					this.cursor.setSeekType(seekType);
					this.cursor.addSeekType(seekType);
					this.cursor.setSeekReqLocation(seekPosition);
					this.cursor.setSeekResLocation(seekResLocation);
					this.cursor.setSeekVideoStreamPos(seekVideoPosition);
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setStartPlaying(true);
					this.cursor.setFillBuffer(true);

					long stopTC = -1;

					// A positive play length reuses a cached stop timecode or computes one with a
					// mode-4 seek. A non-positive length leaves endTC at -1, so the node plays to
					// the end.
					if (curNode.getPlayLen() > 0.0) {
						if (curNode.getStopTC() == -1) {
							stopTC = 0;
							if (curNode.getPlayStart() > 0.0)
								stopTC = Math.round(curNode.getPlayStart());
							stopTC += Math.round(curNode.getPlayLen());
							seekResult = this.reader.seek(stopTC, 4);
							if (seekResult != null)
								stopTC = seekResult.getResultTimecode();
							curNode.setStopTC(stopTC);
						} else {
							stopTC = curNode.getStopTC();
						}
					}
					this.cursor.setEndTC(stopTC);
					this.cursor.setStartTCOffset(getNodeOffset(this.playlist, nodeIndex));
					this.cursor.setSeeking(false);
					WMSLoggerFactory.putGlobalLogValue(Base64.replace(63 * 11, ""), new Long(seekResLocation));

					if(seekType == SEEKTYPE_UNPAUSE)
					{
						this.stream.setSendPlayStopLogEvent(true);
						putNodeLogValue(curNode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.replace(15 * 35, "") , "" , 200, curNode.getName());
						clearLogValue();
					}
					else
					{
						putNodeLogValue(curNode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, JSON.insert("",11 + 70),"", 200, curNode.getName());
						clearLogValue();
					}
				}
			}
		}
	}

	public void seek(long seekTC)
	{
		seekInternal(seekTC, SEEKTYPE_SEEK);
	}


	public void pauseRaw(int pause, long seekTC) {}

	/**
	 * A pause value of -1 toggles the current state, 1 pauses and anything else resumes. Resuming
	 * goes through an unpause seek to seekTC, so the next play() rebuilds the buffer from that
	 * position.
	 */
	public void pause(int pause, long seekTC)
	{
		synchronized(this.stream) {
			boolean npPause;
			if (pause == -1)
				npPause = this.stream.isPlaying();
			else
				npPause = (pause == 1);

			this.stream.setIsPlaying(!npPause);
			if (npPause) {	// pausing
				PlaylistNode node = playlist.get(nodeIndex);
				this.stream.sendPauseNotify(seekTC, node == null ? this.stream.getName() : node.getName());
				if (node != null)
					putNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.replace(1491 / 222, "") , "" , 200, node == null ? this.stream.getName() : node.getName());
				if (node != null)
					clearLogValue();
			}
			else {	// unpausing
				seekInternal(seekTC, SEEKTYPE_UNPAUSE);
			}
		}
	}


	/**
	 * True when the playlist has at least one node.
	 */
	public boolean play()
	{
		return (playlist.size() > 0 ? true : false);
	}

	/**
	 * Read by play() under the same lock when it sizes windows. A change takes effect on the next
	 * play() call.
	 */
	public void setBufferTime(int size)
	{
		synchronized(this.bufferLock)
		{
			this.bufferTime = size;
		}
	}

	public int getBufferTime() {
		return getBufferTime(false);
	}

	public int getBufferTime(boolean ignoreMax) {
		synchronized(this.bufferLock)
		{
			int bufferSize = this.bufferTime;
			return bufferSize;
		}
	}

	public void interruptPlay() {
		synchronized(this.stream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	/**
	 * Queues a normal start for the next play() call and takes the throttling mode from the owning
	 * file player.
	 */
	public void startPlay()
	{
		synchronized(this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.throttled = ((MediaStreamFilePlay)(Object)this.stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Full file duration of the current node in seconds, with the reader opened lazily. For
	 * example, 95500 ms gives 95.5. It returns 0 when there is no node or reader, or when the
	 * reader cannot be opened.
	 */
	public double length()
	{
		double length = 0.0;

		//--- Get the current node
		PlaylistNode curNode = playlist.get(this.nodeIndex);
		if(curNode == null)
			return length;

		//--- Get the reader
		if (this.reader == null)
			this.reader = this.createReader(curNode);

		if (this.reader == null)
			return length;

		if(!this.reader.isOpen()) {
			synchronized(this.stream) {
				if (this.cursor.isBreakLoop() || !running)
					return length;

				String mediaFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try {
					this.reader.open(mediaFolderPath, curNode.getName());
				}
				catch (Exception e) {
				}
			}
			if(!this.reader.isOpen()) {
				return length;
			}
		}

		long duration = 0;
		String path = this.stream.getStreams().getAppInstance().getStreamStoragePath();
		duration = this.reader.getDuration();

		length = (double)duration / 1000.0;

		return length;
	}

	/**
	 * The current reader's length, opened the same way as in length(). It returns 0 on any failure
	 * to obtain an open reader.
	 */
	public long size()
	{
		long size = 0;

		//--- Get the current node
		PlaylistNode curNode = playlist.get(this.nodeIndex);
		if(curNode == null)
			return size;

		//--- Get the reader
		if (this.reader == null)
			this.reader = this.createReader(curNode);

		if (this.reader == null)
			return size;

		if(!this.reader.isOpen()) {
			synchronized(this.stream) {
				if (this.cursor.isBreakLoop() || !running)
					return size;

				String mediaFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
				try {
					this.reader.open(mediaFolderPath, curNode.getName());
				}
				catch (Exception e) {
				}
			}
			if(!this.reader.isOpen()) {
				return size;
			}
		}

		String path = this.stream.getStreams().getAppInstance().getStreamStoragePath();
		size = this.reader.getLength();

		return size;
	}




	/**
	 * Publishes the current node's reader path, extension, length, duration in seconds and name as
	 * global log values, and builds the full URI from the client's URI and the node name. A
	 * non-empty query string is stored and appended to the URI. An empty one removes the two query
	 * values.
	 */
	public void updateLoggingValues()
	{
		//--- Get the current node
		PlaylistNode curNode = this.currentNode();
		if(curNode == null)
			return;

		//--- Get the reader
		if (this.reader == null)
			this.reader = this.createReader(curNode);

		if (this.reader == null)
			return;

		if(!this.reader.isOpen()) {
			synchronized(this.stream) {
				if (this.cursor.isBreakLoop() || !running)
					return;

				String mediaFolderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				try {
					this.reader.open(mediaFolderPath, curNode.getName());
				}
				catch (Exception e) {
				}
			}
			if(!this.reader.isOpen()) {
				return;
			}

		}

		String path = this.stream.getStreams().getAppInstance().getStreamStoragePath();

		WMSLoggerFactory.putGlobalLogValue(Base64.replace(25 * 7, ""), this.reader.getPath());
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(-44 - 38, ""), this.reader.getMediaExtension());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",1200 / 177), new Long(this.reader.getLength()));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",397 / 74), new Double(this.reader.getDuration() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",224 / 44), curNode.getName());

		if(WMSLoggerFactory.getGlobalLogValue(Base64.replace(60 - 42,"")) != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",837 / 182), WMSLoggerFactory.getGlobalLogValue(""));

		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(20 - -41,""), curNode.getName());
		}
		if(!WMSLoggerFactory.isGlobalLogValueSet(JSON.insert("",-47 - 2)))
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(5 * 49,""), new Long(cursor.getLastTC()));

		String fullURI = stream.getClient().getUri() + ""+curNode.getName();
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",537/119), fullURI);
		String queryStr = curNode.getQueryStr();
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",5 + 57), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(74 + 94,""), queryStr);
			fullURI = fullURI + ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(63 * 25,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(37 * 5,""));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(990 / 241,""), fullURI);
	}

	public int getSeekTarget() {
		return cursor.getSeekTarget();
	}

	/**
	 * Closes any reader that is still open when the player is collected and ignores any error from
	 * closing it.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if(this.reader != null) {
				this.reader.close();
			}
			this.reader = null;
		}
		catch (Exception e) {
		}
		super.finalize();
	}
}
