/*
 * Sends a live stream's buffered packets to one playing client, one batch per call to play, and
 * adds the bytes and packet counts to sendCounts. play calls playKeyFrame when the requested
 * length is zero; that path sends one key frame with its setup and then a stop. Otherwise play
 * calls playAll, which wraps playAllInternal and runs it a second time on the new stream once a
 * pending switch has reached its switch point. playAllInternal resumes after lastSeq, waits for
 * the buffer to fill on first start, picks an instant-on start point, and measures from write
 * trackers how far the client lags. It drops audio or classes of video frames to catch up, and
 * rewrites timecodes relative to the first packet sent. Per-player state is guarded by lock and
 * cleared by resetInternal, and switchName posts a LivePlayerSwitch through an atomic reference
 * that the play path consumes.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance is bound to the play stream given to its constructor, and all position,
 * first-frame and lag state lives in instance fields that the play paths change while holding
 * lock.
 */
public class LivePlayer implements ILivePlayer {

	/**
	 * Counter advanced by every LiveTracker constructor, so trackers built by this player get
	 * increasing trackerSeq values that can be compared with trackerStartSeq.
	 */
	protected long trackerSeqSource = 0;

	protected IMediaStreamPlay stream = null;

	/**
	 * Scratch buffer handed to every packet write; checkWorkBuffer grows it to at least the
	 * client's send chunk size and it is then reused.
	 */
	protected byte workBuffer[] = null;

	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last buffered packet examined; -1 means no position yet, so the next
	 * batch starts at the oldest buffered packet or at the instant-on point. The next index is
	 * lastSeq - baseSeq + 1.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent after a reset. Outgoing timecodes are ptc minus
	 * this value unless sendOriginalTimecodes is set; for example, with a first packet at 50000 a
	 * packet at 50040 goes out as 40.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first batch has sent metadata and its starting key frame; while true it also
	 * enables the buffer-fill wait and the instant-on start search.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video packets are skipped until FLVUtils.isVideoKeyFrame accepts one. It is set
	 * again after a gap in sequence numbers, when video is re-enabled, and after a batch filtered
	 * with 0x00 or 0x01.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video filter bitmask chosen by the last lag measurement. Bit n-1 lets through video frames
	 * whose two-bit field (bits 4 and 5 of the first byte) equals n; 0x07 passes all three values.
	 */
	protected int lastTCFilter = 0x07;
	/**
	 * Tracker for the most recent batch written; its lastTC is the newest timecode handed to the
	 * client and is the reference point for the lag calculation.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in ms from the newest buffered packet back to the instant-on start point; it is
	 * subtracted from the measured lag so that the intentional buffer does not count as falling
	 * behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker from the first send after a reset; older trackers are ignored when
	 * measuring lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * When set, the first send is held back until the buffered packets cover the latency target or
	 * the wait times out; waitForBufferFillStarTime records when that wait began.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in ms on the buffer-fill target, which is min(bufferTime, maximumLiveLatency).
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;

	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds in ms: above behindDropDFrames the filter becomes 0x03, above
	 * behindDropPFrames 0x01, above behindDropKFrames 0x00, and audio is dropped above
	 * behindDropAudio. init makes the audio default follow the configured behindDropKFrames value.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Set by setName. A playLen of 0 sends only a key frame. A positive playLen ends playback once
	 * an outgoing timecode reaches round(playLen), and -1 leaves playback unbounded.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * Once set, both play paths return 0 immediately until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Records that a batch found the buffer empty; if buffer-fill waiting is disabled, this
	 * suppresses the instant-on start search.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Monitor guarding the play state; setLock can replace it so that several objects synchronize
	 * on one monitor.
	 */
	protected Object lock = new Object();
	/**
	 * Switch request posted by switchName and read by the play paths. playAll clears it once the
	 * switch point is found, and resetInternal clears it too.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	protected boolean sendOriginalTimecodes = false;

	/**
	 * packetsSent counts writes made through packetOutput; startPacketsSent snapshots it at the
	 * start of a batch so the burst markers bracket only batches that wrote something.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	/**
	 * referenceWrite is passed to StreamUtils.packetOutput. It is recomputed from a rolling
	 * average of the last eight packet sizes compared with referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	/**
	 * When false, the burst capability check is skipped and isBurstCapable keeps its current
	 * value.
	 */
	private boolean checkBurstCapable = true;
	
	private PacketTimecodeDebug timecodeDebug = null; 
	
	/**
	 * The play stream's getParent() is the media stream that every status message, client lookup
	 * and log call in this class goes through.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Takes effect for the next synchronized block only; a thread already holding the old monitor
	 * is not excluded by the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns true when the stream has a client whose testFlashVersion, called with an empty
	 * array, returns a non-negative value, and false for a stream without a client.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean ret = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVersion = client.testFlashVersion(new int[]{});
			if(flashVersion >= 0)
				ret = true;
		}
		return ret;
	}

	/**
	 * Applies the same client test as isEnhancedSeekCapable and gates whether burst start and end
	 * markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean ret = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVersion = client.testFlashVersion(new int[]{});
			if(flashVersion >= 0)
				ret = true;
		}
		return ret;
	}

	/**
	 * Writes the stream's burst start bytes. Output whose protocol reports 4 goes through the
	 * session's wrapWrite; any other output is written directly. Exceptions are swallowed so that
	 * a failed marker does not stop the batch.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream s)
	{
		if (isBurstCapable)
		{
			byte[] body = s.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, body, 0, body.length);
				}
				else
				{
					outputStream.write(body);
				}
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Counterpart of sendBurstStart that writes the burst end bytes, with the same protocol choice
	 * and the same swallowed exceptions.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream s)
	{
		if (isBurstCapable)
		{
			byte[] body = s.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, body, 0, body.length);
				}
				else
				{
					outputStream.write(body);
				}
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * The first write of a batch, when packetsSent still equals startPacketsSent, is preceded by
	 * the burst start marker, so a batch that writes nothing emits no markers. Returns the byte
	 * count reported by StreamUtils.packetOutput.
	 */
	protected int packetOutput(OutputStream output, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(output, stream);
		packetsSent++;
		return StreamUtils.packetOutput(output, stream, packet, timecode, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}

	/**
	 * Emits a switch sequence and returns the total bytes written. The order is: an empty audio
	 * packet, a codec packet when c names codec 7, play status 1, a play start, a second empty
	 * audio packet, and then a seek message with seekPacket. Last comes the key packet group,
	 * wrapped in enhanced seek markers when possible and followed by trailerPacket.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts, long timecode, byte c, AMFPacket seekPacket, AMFPacket trailerPacket, AMFPacket keyPacket) {
		int allLen = 0;
		Client client = (Client) stream.getClient();
		int sendChunkSize = client.getSendChunkSize();

		checkWorkBuffer(sendChunkSize);

		AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (emptyAudioPacket != null) {
			sendCounts[0] += 0;
			sendCounts[1] += 1;
			allLen += packetOutput(outputStream, stream, emptyAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket codecPacket = null;
		// The low nibble of c is the codec id. For codec 7 a 5-byte packet is built whose first
		// byte is 0x10 plus the codec (0x17), followed by the value 2 and three zero bytes.
		if ((c & 0x0F) == 7) {
			codecPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (codecPacket != null) {
				byte[] flvBuffer = new byte[5];
				flvBuffer[0] = (byte) (0x10 + (byte) (c & 0x0F));
				flvBuffer[1] = 2;
				flvBuffer[2] = 0x00;
				flvBuffer[3] = 0x00;
				flvBuffer[4] = 0x00;
				codecPacket.addData(flvBuffer, 0, flvBuffer.length);
			}
		}

		if (codecPacket != null) {
			sendCounts[2] += codecPacket.getSize();
			sendCounts[3] += 1;
			allLen += packetOutput(outputStream, stream, codecPacket, timecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		allLen += stream.sendPlayStatus(outputStream, timecode, 1, 0.0, 0.0);
		allLen += stream.sendPlayStart(outputStream, stream.getName(), true, true, timecode, null);

		if (emptyAudioPacket != null) {
			sendCounts[0] += 0;
			sendCounts[1] += 1;
			allLen += packetOutput(outputStream, stream, emptyAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		if (seekPacket != null) {
			AMFDataObj seekObj = null;

			ResponseFunction seekFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			seekFunc.createSeekMessage(Base64.replace(32 - -47, ""));
			seekFunc.setSrc(stream.getSrc());
			seekFunc.setType(18);
			seekFunc.setTimecode(timecode);
			seekObj = new AMFDataObj();
			seekObj.put(JSON.insert("", 13*7), new AMFDataItem(Base64.replace(-16 - -3, "")));
			seekFunc.addBody(seekObj);
			allLen += seekFunc.write(outputStream, true, sendChunkSize);

			allLen += packetOutput(outputStream, stream, seekPacket, timecode, dataObj, workBuffer, sendChunkSize);

		}

		if (keyPacket != null) {
			// c is reloaded from keyPacket so that the codec packet and the enhanced seek markers
			// match the key frame's codec rather than the caller's byte.
			c = (byte) keyPacket.getFirstByte();

			codecPacket = null;
			if ((c & 0x0F) == 7) {
				codecPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (codecPacket != null) {
					byte[] flvBuffer = new byte[5];
					flvBuffer[0] = (byte) (0x10 + (byte) (c & 0x0F));
					flvBuffer[1] = 2;
					flvBuffer[2] = 0x00;
					flvBuffer[3] = 0x00;
					flvBuffer[4] = 0x00;
					codecPacket.addData(flvBuffer, 0, flvBuffer.length);
				}
			}

			// Enhanced seek markers are only written around the key packet when a codec packet was
			// built, which means only for codec 7.
			if (isEnhancedSeekCapable) {
				if (codecPacket != null)
					allLen += packetOutput(outputStream, stream, getEnhanceSeekPacket(stream, c, true), timecode, videoObj, workBuffer, sendChunkSize);
			}
			
			if (codecPacket != null) {
				sendCounts[2] += codecPacket.getSize();
				sendCounts[3] += 1;
				allLen += packetOutput(outputStream, stream, codecPacket, timecode, videoObj, workBuffer, sendChunkSize);
			}

			sendCounts[2] += keyPacket.getSize();
			sendCounts[3] += 1;
			allLen += packetOutput(outputStream, stream, keyPacket, timecode, videoObj, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable) {
				if (codecPacket != null)
					allLen += packetOutput(outputStream, stream, getEnhanceSeekPacket(stream, c, false), timecode, videoObj, workBuffer, sendChunkSize);
			}
			if (trailerPacket != null) {
				allLen += packetOutput(outputStream, stream, trailerPacket, timecode, videoObj, workBuffer, sendChunkSize);
			}
		}
		return allLen;
	}

	/**
	 * Reads tuning values from the parent stream's properties. Each getProperty call falls back to
	 * the field's current value, so a missing property keeps the initializer default, and a null
	 * property set leaves every default in place.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap) {
		WMSProperties props = this.stream.getParent().getProperties();

		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (props != null) {
			disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.insert("", 37 - 26), disableLowBandwidthThrottling);
			
			instantOn = props.getPropertyBoolean(Base64.replace(5 * 7, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.replace(-29 - 1, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(JSON.insert("", 522/147), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.replace(43 * 19, ""), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(JSON.insert("", 105+81), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(JSON.insert("", -18-(-49)), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.replace(45 * 55, ""), behindDropKFrames);
			// Seeds behindDropAudio with the configured behindDropKFrames so that the audio
			// threshold follows it when its own property is absent.
			behindDropAudio = behindDropKFrames;
			
			behindDropAudio = props.getPropertyInt(Base64.replace(25 * 37, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(Base64.replace(11 * 15, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(JSON.insert("", 145), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.insert("", 43), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.insert("", 1320/245), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(JSON.insert("", 2501), checkBurstCapable);
			
			// Timing debug is enabled either by its property or by debug logging being on for this
			// class; playAllInternal then logs the interval between calls and per-packet drift.
			if(props.getPropertyBoolean(Base64.replace(463 / 104, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Extracts bits 4 and 5 of the first byte and tests the matching filter bit. For example,
	 * firstByte 0x27 gives (0x20)>>4 = 2 and mask 1<<1 = 2, so filter 0x03 passes it and filter
	 * 0x01 does not.
	 */
	protected boolean testVideoFrame(int filter, int firstByte) {
		boolean ret = false;
		int bit = (firstByte & 0x30) >> 4;
		if ((filter & (1 << (bit - 1))) != 0)
			ret = true;
		return ret;
	}

	/**
	 * Grows the buffer only when it is missing or shorter than length and does not shrink it; the
	 * old contents are discarded on growth.
	 */
	protected void checkWorkBuffer(int length) {

		boolean allocate = false;

		if (workBuffer == null)
			allocate = true;
		else if (workBuffer.length < length)
			allocate = true;
		if (allocate)
			workBuffer = new byte[length];
	}

	/**
	 * Builds a 2-byte video packet with first byte 0x50 OR the codec nibble and second byte 0 for
	 * start or 1 for end; for c = 0x17 the first byte is 0x57.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int c, boolean start) {
		AMFPacket resetPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte buff[] = new byte[2];
		buff[0] = (byte) (0x50 | (byte) (c & 0x0F));
		buff[1] = (byte) (start ? 0 : 1);
		resetPacket.addData(buff, 0, buff.length);
		return resetPacket;
	}

	/**
	 * Sends a single still frame: a play start if none was sent yet, metadata, the codec config,
	 * the stream's last key frame, an empty audio packet, a 5-byte trailer for codec 7, play
	 * status 2 and a stop. playlistEnd then blocks further output.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts) {
		int allLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
		if(playlistEnd)
			return 0;

		// Snapshots packetsSent so that the burst end below is only sent if this call wrote at
		// least one packet.
		startPacketsSent = packetsSent;
		synchronized (lock)
		{
			Client client = (Client) this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			checkWorkBuffer(sendChunkSize);
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if(this.checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			long minBufferTime = -1;

			// With no key frame in the stream nothing is sent and playlistEnd stays false, so the
			// next play call tries again.
			AMFPacket lastVideoKeyFrame = getLastKeyFrame(stream);
			if (lastVideoKeyFrame != null) {
				long timecode = 0;

				int c = lastVideoKeyFrame.getFirstByte();
				int vc = FLVUtils.getVideoCodec(c);

				// The play start goes out once per reset. A stop still pending from a previous
				// play is sent first so the client sees stop then start.
				if (!sentPlayStart) {
					if (sendPlayStop) {
						allLen += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}

					allLen += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);

					WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 29 * 27), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.replace(21 + 125, ""),
							"", 200, this.stream.getParent().getName());
					
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// Metadata is preceded by a seek message with type 18 carrying one body property,
				// written at timecode 0 like every packet on this path.
				if (sendFirstKeyFrame) {
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null) {
						List<AMFPacket> metaData = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaData, 0);
						if (metaData.size() > 0) {
							Iterator<AMFPacket> metaDataItt = metaData.iterator();
							AMFDataObj seekObj = null;

							ResponseFunction seekFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							seekFunc.createSeekMessage(Base64.replace(22 + 18, ""));
							seekFunc.setSrc(this.stream.getParent().getSrc());
							seekFunc.setType(18);
							seekFunc.setTimecode(timecode);
							seekObj = new AMFDataObj();
							seekObj.put(Base64.replace(-54 - -21, ""), new AMFDataItem(JSON.insert("", 615)));
							seekFunc.addBody(seekObj);
							allLen += seekFunc.write(outputStream, true, sendChunkSize);

							while (metaDataItt.hasNext()) {
								AMFPacket metaPacket = metaDataItt.next();
								allLen += packetOutput(outputStream, this.stream.getParent(), metaPacket, timecode, dataObj, workBuffer, sendChunkSize);
							}
						}
					}

					boolean sendEmptySeekPacket = false;
					// The codec config comes from the stream for the key frame's timecode;
					// sendEmptySeekPacket is set only on this first video send, which is what
					// limits the enhanced seek markers below to that case.
					if (sendFirstVideoFrame) {
						AMFPacket codecPacket = stream.getVideoCodecConfigPacket(lastVideoKeyFrame.getAbsTimecode());
						if (codecPacket != null)
							allLen += packetOutput(outputStream, this.stream.getParent(), codecPacket, timecode, videoObj, workBuffer, sendChunkSize);
						sendFirstVideoFrame = false;
						sendEmptySeekPacket = true;
					}

					if (sendEmptySeekPacket && isEnhancedSeekCapable) {
						// enhanced seek start marker
						allLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), c, true), timecode, videoObj, workBuffer, sendChunkSize);
					}

					sendCounts[2] += lastVideoKeyFrame.getSize();
					sendCounts[3] += 1;
					allLen += packetOutput(outputStream, this.stream.getParent(), lastVideoKeyFrame, timecode, videoObj, workBuffer, sendChunkSize);

					if (sendEmptySeekPacket && isEnhancedSeekCapable) {
						// enhanced seek end marker
						allLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), c, false), timecode, videoObj, workBuffer, sendChunkSize);
					}

					AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (emptyAudioPacket != null) {
						sendCounts[0] += 0;
						sendCounts[1] += 1;
						allLen += packetOutput(outputStream, this.stream.getParent(), emptyAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}

					// For codec 7 a 5-byte packet (0x17, 2, 0, 0, 0) follows the key frame and the
					// empty audio packet.
					if (vc == 7) {
						AMFPacket codecPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (codecPacket != null) {
							sendCounts[2] += 5;
							sendCounts[3] += 1;
							byte[] b = new byte[5];

							b[0] = (byte) (0x10 + 7);
							b[1] = 2;
							b[2] = 0x00;
							b[3] = 0x00;
							b[4] = 0x00;
							codecPacket.addData(b, 0, b.length);

							allLen += packetOutput(outputStream, this.stream.getParent(), codecPacket, timecode, videoObj, workBuffer, sendChunkSize);
						}
					}

					// The stop log event and the stop notification fire only if the start path
					// armed them, so a repeated call does not log a second stop.
					if (this.stream.getParent().isSendPlayStopLogEvent()) {
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.insert("", 7 * 43), "",
								200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					allLen += this.stream.getParent().sendPlayStatus(outputStream, timecode, 2, 0.0, 0.0);
					allLen += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set whenever a key frame was available, even if sendFirstKeyFrame was already
				// false, so every later play call returns 0.
				playlistEnd = true;
			}
		}

		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());

		return allLen;
	}

	protected List getPlayPackets(IMediaStream stream) {
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream) {
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream) {
		return stream.getLastPacket();
	}

	/**
	 * Walks backwards and returns {newest type-8 timecode, newest type-9 timecode}, using -1 for a
	 * type that is absent. For packets (8@100, 9@120, 8@140) the result is {140, 120}, and the
	 * scan stops as soon as both are found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets2) {
		long[] info = new long[] {-1, -1};
		int ii = playPackets2.size() - 1;
		while (ii >= 0) {
			AMFPacket p = playPackets2.get(ii);
			int type = p.getType();
			long tc = p.getAbsTimecode();
			if (type == 8) {
				if (info[0] == -1) {
					info[0] = tc;
				}
			} else if (type == 9) {
				if (info[1] == -1) {
					info[1] = tc;
				}
			}
			if (info[0] >= 0 && info[1] >= 0)
				break;
			ii--;
		}
		return info;
	}

	/**
	 * One sent batch: the first and last absolute timecodes and the byte total. It is stored on
	 * the client's pending write tracker under lastTrackerId so a later call can see how much of
	 * it has been written out.
	 */
	protected class LiveTracker {
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		public LiveTracker() {
			trackerSeq = ++trackerSeqSource;
		}
	}

	/**
	 * After the first pass, a switch whose point was found makes the parent take the new name.
	 * lastSeq is set to the packet just before the new stream's key frame, and the first-frame
	 * flags are re-armed so codec configs go out again. The new stream is then played in the same
	 * call.
	 */
	protected int playAll(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts) {
		int allLen = 0;
		
		startPacketsSent = packetsSent;
		allLen += playAllInternal(stream, outputStream, audioObj, videoObj, dataObj, sendCounts);

		IMediaStream switchStream = null;
		LivePlayerSwitch liveSwitchLocal = liveSwitch.get();
		if (liveSwitchLocal != null && liveSwitchLocal.switchTimecodeFound) {
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			lastSeq = liveSwitchLocal.switchVideoKeyFrameSeq;
			((MediaStream) this.stream.getParent()).setJustName(liveSwitchLocal.getName());
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		// The second pass runs on the new stream while the burst markers are still open, so both
		// passes share one burst start and end.
		if(switchStream != null)
			allLen += playAllInternal(switchStream, outputStream, audioObj, videoObj, dataObj, sendCounts);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());

		return allLen;
	}

	/**
	 * Sends every unsent buffered packet that passes the audio, video and lag filters, and returns
	 * the bytes written. It also updates lastSeq, the switch state, the packet-size average and
	 * the lag tracker for the next call.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts) {
		int allLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if(playlistEnd)
			return 0;
			
		int videoFilter = 0x07;
		boolean dropBeyondDFrames = false;
		long behindMS = 0;
		AMFPacket seekPacket = null;
		
		LiveTracker newLiveTracker = null;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// The receive flags are read together under the parent's monitor so that one batch uses a
		// consistent snapshot.
		synchronized (this.stream.getParent()) {
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long ctime = System.currentTimeMillis();
		
		// Logs the ms since the previous call; the first call logs 0 because lastCallTime starts
		// at -1.
		if(timecodeDebug != null)
		{
			long duration = 0;
			if(timecodeDebug.lastCallTime >= 0)
				duration = ctime - timecodeDebug.lastCallTime;
			
			timecodeDebug.lastCallTime = ctime;
			
			String str = Base64.replace(15 * 3, "") + this.stream.getParent().getContextStr() + Base64.replace(57 * 31, "") + duration;

			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(str);
			else
				WMSLoggerFactory.getLogger(null).info(str);
		}
		
		synchronized (lock)
		{
			LivePlayerSwitch liveSwitchLocal = liveSwitch.get();
			List<AMFPacket> playPackets = getPlayPackets(stream);

			AMFPacket lv = stream.getLastKeyFrame();

			// Capabilities are rechecked once after each reset. A client whose
			// getLiveRepeaterCapabilities returns a value above 0 forces original timecodes from
			// then on.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if(this.checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					if(client.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
				
				checkStreamProperties = false;
			}

			Client client = (Client) this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			ClientWriteListener cwl = client.getWriteListener();

			// The tracker key includes the parent's src so that streams sharing one client read
			// only their own trackers.
			String lastTrackerId = Base64.replace(120 + 26, "") + this.stream.getParent().getSrc();

			AMFPacket lastPacket = null;

			int playPacketsSize = playPackets.size();
			// Breaking out of sendPackets skips all sending but still runs the average, debug and
			// tracker bookkeeping after the block.
			sendPackets:
			if (playPacketsSize == 0)
				bufferEmptyOnce = true;
			else
			{
				lastPacket = playPackets.get(0);


				// Example: with bufferTime 3000, maxLatency is min(3000, 8000) = 3000. A buffer
				// spanning 2000 ms sends nothing. The first call records the wait start, and after
				// 3000 ms the wait ends unless waitForBufferKeyFrame is set, in which case it
				// never times out.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean notTimedOut = true;
					int maxLatency = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);

					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = ctime;
					else
					{
						if (ctime - waitForBufferFillStarTime > maxLatency && !waitForBufferKeyFrame)
							notTimedOut = false;
					}

					if (notTimedOut)
					{
						if (maxLatency > 0)
						{

							// send nothing until the buffered packets span the latency target
							if ((playPackets.get(playPacketsSize - 1).getAbsTimecode() - lastPacket.getAbsTimecode()) < maxLatency)
								break sendPackets;

							// When a key frame is required and the stream has none yet, a buffer
							// that holds three or more video packets also sends nothing this call.
							if (waitForBufferKeyFrame && lv == null)
							{
								int kc = 0;
								for (int ii = 0; ii < playPacketsSize; ii++)
								{
									if (playPackets.get(ii).getType() == 9)
									{
										kc++;
										if (kc > 2)
											break;
									}
								}

								if (kc > 2)
									break sendPackets;
							}
						}
					}
				}

				// baseSeq is the sequence of the oldest buffered packet. For example, baseSeq 1000
				// and lastSeq 1004 give startIndex 5. If lastSeq is older than the buffer the
				// index is negative and is clamped to 0, and an index at or past the size means
				// nothing new has arrived.
				long baseSeq = lastPacket.getSeq();
				int startIndex = 0;

				if (lastSeq == -1)
					startIndex = 0;
				else
				{
					startIndex = (int) (lastSeq - baseSeq + 1);
				}

				if (startIndex < 0)
					startIndex = 0;

				if (startIndex < playPacketsSize)
				{
					long currentSeq = -1;
					// walk back from the newest packet to a start point more than bufferTime behind, preferably a key frame

					if (instantOn && sendFirstKeyFrame && !(bufferEmptyOnce && !waitForBufferFill))
					{
						long firstTC = -1;
						int keyFrameIndex = -1;
						int psize = playPackets.size();
						trackerBufferTime = 0;
						long bufferTime = this.stream.getParent().getBufferTime();
						

						// Scanning from the newest audio or video packet, trackerBufferTime grows
						// until keyFrameIndex marks the first packet more than bufferTime older.
						// For example, with the newest at 10000, bufferTime 2000, and packets at
						// 9000, 8100 and 7900, the cut falls at 7900 with a span of 2100.
						for (int ii = psize - 1; ii >= 0; ii--)
						{
							AMFPacket p = playPackets.get(ii);
							int type = p.getType();
							if(type != 9 && type != 8)
								continue;
							
							long tc = p.getAbsTimecode();
							if (firstTC == -1)
							{
								firstTC = tc;
							}
							else
							{
								if (keyFrameIndex == -1)
									trackerBufferTime = firstTC - tc;
								
								if (keyFrameIndex == -1 && (firstTC - tc) > bufferTime)
									keyFrameIndex = ii;
							}

							if (type == 9)
							{
								if (FLVUtils.isVideoKeyFrame(p))
								{
									// With enhanced seek the scan continues past the cut to the
									// first key frame at or before it, and instantOnBufferTime can
									// push it further back. Without enhanced seek, seekPacket is
									// the last key frame met before the scan stops at the cut.
									if (isEnhancedSeekCapable)
									{
										if (keyFrameIndex != -1)
										{
											seekPacket = p;
											if(instantOnBufferTime > 0 && ((firstTC - tc) < instantOnBufferTime))
												continue;
											break;
										}
									}
									else
										seekPacket = p;
								}
							}

							if (!isEnhancedSeekCapable)
							{
								if (keyFrameIndex != -1)
									break;
							}
						}

						if (keyFrameIndex < 0)
							startIndex = 0;
						else
							startIndex = keyFrameIndex;
					}

					// If sending restarts at index 0 but the oldest buffered packet is not lastSeq
					// + 1, packets were evicted unsent, so video must restart on a key frame.
					if (startIndex == 0 && (lastSeq != -1 && playPackets.get(startIndex).getSeq() != lastSeq + 1))
					{
						waitForKeyFrame = true;
					}

					// see how far behind we are
					ClientResponseTracker clientTracker = cwl.getLastTracker();
					LiveTracker lastSentTracker = null;
					if (clientTracker == null)
						lastSentTracker = null;
					else
						lastSentTracker = (LiveTracker) clientTracker.getInfo(lastTrackerId);

					if (lastSentTracker != null)
					{
						// tracker is valid
						// this frame position is lastSentTracker.firstTC -> lastSentTracker.lastTC
						// duration is lastSentTracker.lastTC - lastSentTracker.firstTC
						// position is clientTracker.getSent() out of clientTracker.getSize()
						if (lastSentLiveTracker != null && lastSentTracker.trackerSeq >= trackerStartSeq)
						{
							long dataSentPercent = clientTracker.getSent();
							long dataTotalLen = clientTracker.getSize();
							long currentTrackerStarTimecode = lastSentTracker.firstTC
									+ (((lastSentTracker.lastTC - lastSentTracker.firstTC) * dataSentPercent) / dataTotalLen);
							behindMS = lastSentLiveTracker.lastTC - currentTrackerStarTimecode - trackerBufferTime;

							if (!disableLowBandwidthThrottling) {
								if (behindMS > behindDropAudio)
									dropBeyondDFrames = true;

								if (behindMS > behindDropKFrames)
									videoFilter = 0x00;
								else if (behindMS > behindDropPFrames)
									videoFilter = 0x01;
								else if (behindMS > behindDropDFrames)
									videoFilter = 0x03;
								else
									videoFilter = 0x07;
							}

							if (lastTCFilter != videoFilter) {
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(
										JSON.insert("", 31*9) + lastTrackerId +
												Base64.replace(49 + 72, "") + lastTCFilter + "" + videoFilter + JSON.insert("", 15*29) +
												behindMS + JSON.insert("", 5*39) + lastSentLiveTracker.lastTC + Base64.replace(97 - 49, "")
												+ lastSentTracker.lastTC + Base64.replace(90 + 112, "") + trackerBufferTime + JSON.insert("", 960/159) + lastTC);
							}

							lastTCFilter = videoFilter;
						}
					}

					// behindMS is exposed through getLastTimecodeOffset and is 0 whenever no valid
					// tracker was found.
					lastTCOffset = behindMS;
					
					// A receiveVideoFPS of -2 narrows a full filter to 0x03. A value of -3 narrows
					// 0x07 or 0x03 to 0x01 and waits for a key frame.
					if(receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && videoFilter == 0x07)
						{
							videoFilter = 0x03;
						}
						else if (receiveVideoFPS == -3 && (videoFilter == 0x07 || videoFilter == 0x03))
						{
							videoFilter = 0x01;
							waitForKeyFrame = true;
						}
					}

					// The switch mode is decided once. Transition 12 forces mode 1 with offset 0.
					// Otherwise the smaller of the audio and video end-timecode gaps is used. For
					// example, a video gap of +200 and an audio gap of -400 pick 200, which is
					// within 300, so mode 0 switches with offset 0. If the new stream has nothing
					// buffered, the mode becomes 1 with offset 0.
					int maxSwitchOffset = 300;
					if (liveSwitchLocal != null) {
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitchLocal.getName());
						List<AMFPacket> switchPlayPackets = null;
						if (switchStream != null)
							switchPlayPackets = switchStream.getPlayPackets();

						if (liveSwitchLocal.switchMode == -1)
						{
							if (liveSwitchLocal.getPlayerTransition() == 12)
								liveSwitchLocal.switchMode = 1;

							long timecodeOffset = 0;
							if (liveSwitchLocal.switchMode == -1)
							{
								// 1: keep timecodes continuous, 0: switch immediately
								int newMode = 1;
								if (switchPlayPackets != null && switchPlayPackets.size() > 0)
								{

									long[] lastTimecodesA = getLastPacketTimecodes(playPackets);
									long[] lastTimecodesB = getLastPacketTimecodes(switchPlayPackets);
									long tcA = -1;
									long tcV = -1;
									boolean haveA = false;
									boolean haveV = false;
									if (lastTimecodesA[0] >= 0 && lastTimecodesB[0] >= 0)
									{
										tcA = lastTimecodesB[0] - lastTimecodesA[0];
										haveA = true;
									}
									if (lastTimecodesA[1] >= 0 && lastTimecodesB[1] >= 0)
									{
										tcV = lastTimecodesB[1] - lastTimecodesA[1];
										haveV = true;
									}

									if (haveA && haveV)
									{
										if (Math.abs(tcV) < Math.abs(tcA))
											timecodeOffset = tcV;
										else
											timecodeOffset = tcA;
									}
									else if (haveV)
										timecodeOffset = tcV;
									else
										timecodeOffset = tcA;

									if (Math.abs(timecodeOffset) <= maxSwitchOffset)
										newMode = 0;

								}
								liveSwitchLocal.switchMode = newMode;
							}

							switch (liveSwitchLocal.switchMode)
							{
								case 0:
									liveSwitchLocal.switchTimecodeOffset = 0;
									break;
								case 1:
									liveSwitchLocal.switchTimecodeOffset = timecodeOffset;
									break;
							}
						}

						// Picks the starting point in the new stream. The unsent span of the
						// current buffer is the larger of its audio and video spans from
						// startIndex. The new stream is walked back from its newest packet until a
						// packet of the same type is that far behind. For example, a span of 800
						// with newest video at 20000 stops at the first video at 19200 or earlier.
						if (liveSwitchLocal.lastSeq == -1)
						{
							if (switchPlayPackets != null)
							{
								int switchPacketSize = switchPlayPackets.size();
								if (switchPacketSize > 0)
								{
									long maxAudio1 = -1;
									long maxAudio2 = -1;
									long maxVideo1 = -1;
									long maxVideo2 = -1;
									for (int ii = startIndex; ii < playPacketsSize; ii++)
									{
										AMFPacket p = playPackets.get(ii);
										int type = p.getType();
										long tc = p.getAbsTimecode();

										if (type == 8)
										{
											if (maxAudio1 == -1)
												maxAudio1 = tc;
											maxAudio2 = tc;
										}
										else if (type == 9)
										{
											if (maxVideo1 == -1)
												maxVideo1 = tc;
											maxVideo2 = tc;
										}
									}

									long maxDuration1 = Math.max(maxVideo2 - maxVideo1, maxAudio2 - maxAudio1);
									long maxAudio3 = -1;
									long maxAudio4 = -1;
									long maxVideo3 = -1;
									long maxVideo4 = -1;

									int switchIndex = -1;
									for (int ii = switchPacketSize - 1; ii >= 0; ii--)
									{
										AMFPacket p = switchPlayPackets.get(ii);
										int type = p.getType();
										long tc = p.getAbsTimecode();

										if (type == 8)
										{
											if (maxAudio3 == -1)
												maxAudio3 = tc;
											else
											{
												if ((maxAudio3 - tc) >= maxDuration1)
												{
													switchIndex = ii;
													break;
												}
											}
										}
										else if (type == 9)
										{
											if (maxVideo3 == -1)
												maxVideo3 = tc;
											else
											{
												if ((maxVideo3 - tc) >= maxDuration1)
												{
													switchIndex = ii;
													break;
												}
											}
										}
									}

									if (switchIndex < 0)
										switchIndex = 0;

									liveSwitchLocal.lastSeq = switchPlayPackets.get(switchIndex).getSeq();
								}
							}
						}

						// Scans the new stream after lastSeq, advancing lastSeq past every packet
						// seen so each call checks only new arrivals. A key frame stores seq - 1,
						// so resuming after it starts at the key frame, and sets a target of its
						// timecode plus the offset. Calls keep scanning until one is found.
						if (liveSwitchLocal.lastSeq >= 0 && liveSwitchLocal.switchVideoKeyFrameSeq < 0)
						{
							if (switchPlayPackets != null)
							{
								int switchPacketSize = switchPlayPackets.size();
								if (switchPacketSize > 0)
								{

									long baseSwitchSeq = switchPlayPackets.get(0).getSeq();
									int switchStartIndex = 0;
									if (liveSwitchLocal.lastSeq == -1)
										switchStartIndex = 0;
									else
									{
										switchStartIndex = (int) (liveSwitchLocal.lastSeq - baseSwitchSeq + 1);
									}

									if (switchStartIndex < 0)
										switchStartIndex = 0;

									if (switchStartIndex < switchPacketSize)
									{
										for (int ii = switchStartIndex; ii < switchPacketSize; ii++)
										{
											AMFPacket p = switchPlayPackets.get(ii);
											long seq = p.getSeq();
											int type = p.getType();

											liveSwitchLocal.lastSeq = seq;

											// the switch point follows the latest key frame of the new stream
											if (type == 9 && FLVUtils.isVideoKeyFrame(p))
											{
												long tc = p.getAbsTimecode();
												liveSwitchLocal.switchVideoKeyFrameSeq = seq - 1;
												liveSwitchLocal.switchTimecodeTarget = tc + liveSwitchLocal.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}
					}

					// Turning video back on after the first send makes video wait for a key frame;
					// turning it off only records the change.
					if (!sendFirstKeyFrame && (lastReceiveVideo != receiveVideo))
					{
						if (receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}

					checkWorkBuffer(sendChunkSize);

					int psize = playPackets.size();
					// Packets are taken from startIndex to the end of the list size read now; each
					// one either goes out, is filtered, or is skipped, and in every case its
					// sequence becomes the new position.
					for (int ii = startIndex; ii < psize; ii++) {
						AMFPacket p = playPackets.get(ii);
						AMFObj amfObj = null;

						long ptc = p.getAbsTimecode();
						long res = 0;
						int type = p.getType();
						int dataLen = 0;

						// The first current-stream video packet at or past the switch target stops
						// this pass before that packet is sent, and playAll then hands over to the
						// new stream.
						if (liveSwitchLocal != null) {
							if (type == 9) {
								if (liveSwitchLocal.switchVideoKeyFrameSeq >= 0) {
									if (ptc >= liveSwitchLocal.switchTimecodeTarget) {
										if (!liveSwitchLocal.switchTimecodeFound)
											liveSwitchLocal.switchTimecodeFound = true;
									}
								}
							}

							if (liveSwitchLocal.switchTimecodeFound)
								break;
						}

						switch (type) {
							case 8:
								// Audio is dropped entirely while receiveAudio is off or the lag
								// exceeds behindDropAudio. A negative relative timecode, meaning a
								// packet older than firstPacketTC, is skipped without being sent.
								if (receiveAudio) {
									if (!dropBeyondDFrames) {
										if (firstPacketTC == -1) {
											res = 0;
											firstPacketTC = ptc;
										}
										else
											res = ptc - firstPacketTC;

										if (sendOriginalTimecodes)
											res = ptc;

										if (res < 0)
											break;

										amfObj = audioObj;
										lastTC = res;
										lastAudioTC = res;
										dataLen = p.getSize();
										sendCounts[0] += dataLen;
										sendCounts[1] += 1;
									}
								}
								break;
							case 9: {
								int c = p.getFirstByte();
								int vc = FLVUtils.getVideoCodec(c);

								// Codec 7 video still passes while receiveVideo is off, but a
								// clone cut to at most 5 bytes is sent in place of the packet.
								if (receiveVideo || vc == 7) {
									boolean doit = (videoFilter == 0x07);

									if (!doit)
										doit = testVideoFrame(videoFilter, c);
									// Frames rejected by the filter are not sent but are counted
									// in sendCounts[6] and sendCounts[7].
									if (doit) {
										if (waitForKeyFrame) {
											if (FLVUtils.isVideoKeyFrame(p)) {
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.replace(33 * 33, ""));
												waitForKeyFrame = false;
											}
											else
												break;
										}

										if (firstPacketTC == -1) {
											res = 0;
											firstPacketTC = ptc;
										}
										else
											res = ptc - firstPacketTC;

										if (sendOriginalTimecodes)
											res = ptc;

										if (res < 0)
											break;

										amfObj = videoObj;
										lastTC = res;
										lastVideoTC = res;
										if (!receiveVideo && vc == 7) {
											int truncateLen = Math.min(p.getSize(), 5);
											p = p.clone();
											p.truncatePacket(truncateLen);
										}
										dataLen = p.getSize();
										sendCounts[2] += dataLen;
										sendCounts[3] += 1;
									}
									else {
										dataLen = p.getSize();
										sendCounts[6] += dataLen;
										sendCounts[7] += 1;
									}
								}
								break;
							}
							// Data packets bypass all filters, and a negative timecode is clamped
							// to 0 rather than dropped.
							case 15:
							case 18:
								amfObj = dataObj;
								if (firstPacketTC == -1) {
									res = 0;
									firstPacketTC = ptc;
								}
								else
									res = ptc - firstPacketTC;

								if (sendOriginalTimecodes)
									res = ptc;

								if (res < 0)
									res = 0;
								lastTC = res;
								lastDataTC = res;
								sendCounts[4] += p.getSize();
								sendCounts[5] += 1;
								break;
							// Any other packet type is logged and not sent, because amfObj stays
							// null.
							default: {
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.replace(56 + 92, "") + p.getType());
								amfObj = null;
								break;
							}
						}

						// Rolling window of the last eight sizes: the slot at count mod 8 is
						// replaced and the total is adjusted, so count 10 overwrites slot 2.
						if (dataLen > 0) {
							avgPacketSizeTotal -= avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += dataLen;
							avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)] = dataLen;
							avgPacketSizeCount++;
						}

						if (amfObj != null) {
							// The first packet actually sent triggers the play start at its
							// timecode, with base firstPacketTC, or 0 when original timecodes are
							// sent.
							if (!sentPlayStart) {
								if (sendPlayStop) {
									allLen += this.stream.getParent().sendPlayStop(outputStream, res, this.stream.getParent().getName());
									sendPlayStop = false;
								}

								allLen += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), res, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								this.stream.getParent().setSendPlayStopLogEvent(true);

								WMSLoggerFactory.putGlobalLogValue(Base64.replace(714 / 238, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.replace(9 + 59, ""),
										"", 200, this.stream.getParent().getName());
								
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
								
								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}

							// After a switch, the switch notice and the new stream's metadata go
							// out ahead of the first packet sent from it.
							if (sendPlaySwitch) {
								sendPlaySwitch = false;
								allLen += this.stream.getParent().sendLivePlaySwitch(outputStream, stream.getName(), res);
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List<AMFPacket> metaData = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(metaData, p.getAbsTimecode());
								if (metaData.size() > 0) {
									Iterator<AMFPacket> metaDataItt = metaData.iterator();
									while (metaDataItt.hasNext()) {
										AMFPacket metaPacket = metaDataItt.next();
										allLen += packetOutput(outputStream, this.stream.getParent(), metaPacket, res, dataObj, workBuffer, sendChunkSize);
									}
								}
							}

							// The batch tracker spans the absolute timecodes of the first and last
							// packets sent in this call.
							if (newLiveTracker == null) {
								newLiveTracker = new LiveTracker();
								newLiveTracker.firstTC = ptc;
							}
							newLiveTracker.lastTC = ptc;

							boolean sentVideoConfig = false;
							// First-send setup at the first sent packet: metadata behind a seek
							// message, the video codec config, then the start key frame. The key
							// frame is seekPacket from instant-on, or else the stream's last key
							// frame, and is left out while video is off.
							if (sendFirstKeyFrame) {
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null) {
									List<AMFPacket> metaData = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(metaData, p.getAbsTimecode());
									if (metaData.size() > 0) {
										Iterator<AMFPacket> metaDataItt = metaData.iterator();
										AMFDataObj seekObj = null;

										ResponseFunction seekFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										seekFunc.createSeekMessage(JSON.insert("", 274/75));
										seekFunc.setSrc(this.stream.getParent().getSrc());
										seekFunc.setType(18);
										seekFunc.setTimecode(res);
										seekObj = new AMFDataObj();
										seekObj.put(Base64.replace(44 - 60, ""), new AMFDataItem(Base64.replace(9 * 9, "")));
										seekFunc.addBody(seekObj);
										allLen += seekFunc.write(outputStream, true, sendChunkSize);

										while (metaDataItt.hasNext()) {
											AMFPacket metaPacket = metaDataItt.next();
											allLen += packetOutput(outputStream, this.stream.getParent(), metaPacket, res, dataObj, workBuffer, sendChunkSize);
										}
									}
								}

								AMFPacket lastVideoKeyFrame = seekPacket;
								boolean hadKeyFrame = true;
								if (lastVideoKeyFrame == null)
								{
									lastVideoKeyFrame = getLastKeyFrame(stream);
									hadKeyFrame = false;
								}
								
								if(!receiveVideo)
									lastVideoKeyFrame = null;
								
								if (lastVideoKeyFrame != null) 
								{

									if (sendFirstVideoFrame) {
										AMFPacket codecPacket = stream.getVideoCodecConfigPacket(lastVideoKeyFrame.getAbsTimecode());
										if (codecPacket != null)
											allLen += packetOutput(outputStream, this.stream.getParent(), codecPacket, res, amfObj, workBuffer, sendChunkSize);
										sentVideoConfig = true;
										sendFirstVideoFrame = false;
									}

									if (sentVideoConfig && isEnhancedSeekCapable) {
										// enhanced seek start marker
										allLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastVideoKeyFrame.getFirstByte(), true), res, amfObj, workBuffer, sendChunkSize);
									}

									sendCounts[2] += lastVideoKeyFrame.getSize();
									sendCounts[3] += 1;
									allLen += packetOutput(outputStream, this.stream.getParent(), lastVideoKeyFrame, res, videoObj, workBuffer, sendChunkSize);
									videoObj.setNew(true);

									int vc = FLVUtils.getVideoCodec(lastVideoKeyFrame);

									// With enhanced seek, the video frames between the key frame
									// and the current packet are replayed at the current timecode.
									// For codec 7 their timecode offset is shifted by the age
									// difference; for example, offset 40, a frame at 9000 and a
									// current packet at 9500 give -460, written back as 3 bytes
									// from index 2. Other codecs skip frame type 3.
									if (isEnhancedSeekCapable) {
										int skipCount = 0;
										int startSeekIndex = (int) (lastVideoKeyFrame.getSeq() - baseSeq + 1);

										// Only a key frame chosen by instant-on clears
										// waitForKeyFrame and gets the catch-up replay; the
										// fallback last key frame does neither.
										if (hadKeyFrame)
											waitForKeyFrame = false;

										if (hadKeyFrame && startSeekIndex >= 0 && startSeekIndex < playPacketsSize) {
											for (int kk = startSeekIndex; kk < ii; kk++) {
												AMFPacket lp = playPackets.get(kk);
												int ltype = lp.getType();
												if (ltype == 9) {
													if (vc == 7 && lp.getSize() >= 5) {
														lp = lp.clone(true);
														byte[] data = lp.getData();
														int timecode = FLVUtils.getVideoTimecodeOffset(data);
														timecode = (int) (timecode + (lp.getAbsTimecode() - p.getAbsTimecode()));
														BufferUtils.intToByteArray(timecode, data, 2, 3);
													}
													else {
														int ft = FLVUtils.getFrameType(lp.getFirstByte());
														if (ft == 3)
															continue;
													}

													sendCounts[2] += lp.getSize();
													sendCounts[3] += 1;
													allLen += packetOutput(outputStream, this.stream.getParent(), lp, res, videoObj, workBuffer, sendChunkSize);
													skipCount++;
												}
											}
										}
									}

									if (sentVideoConfig && isEnhancedSeekCapable) {
										// enhanced seek end marker
										allLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastVideoKeyFrame.getFirstByte(), false), res, amfObj, workBuffer, sendChunkSize);
									}
									sentVideoConfig = false;
								}

								// From now on, lag is measured only from trackers created at or
								// after this batch's tracker.
								trackerStartSeq = newLiveTracker.trackerSeq;
								sendFirstKeyFrame = false;

								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio) {
								if (receiveAudio)
									allLen += this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), res);

								AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (emptyAudioPacket != null) {
									sendCounts[0] += 0;
									sendCounts[1] += 1;
									allLen += packetOutput(outputStream, this.stream.getParent(), emptyAudioPacket, res, audioObj, workBuffer, sendChunkSize);
								}

								lastReceiveAudio = receiveAudio;
							}

							// The first audio packet after a reset or switch is preceded by an
							// empty audio packet and the audio codec config. The first video
							// packet is preceded by the video config, and sentVideoConfig wraps it
							// in enhanced seek markers.
							if (sendFirstAudioFrame || sendFirstVideoFrame) {
								if (type == 8 && sendFirstAudioFrame) {
									AMFPacket emptyAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (emptyAudioPacket != null) {
										sendCounts[0] += 0;
										sendCounts[1] += 1;
										allLen += packetOutput(outputStream, this.stream.getParent(), emptyAudioPacket, res, audioObj, workBuffer, sendChunkSize);
										audioObj.setNew(true);
									}

									AMFPacket codecPacket = stream.getAudioCodecConfigPacket(p.getAbsTimecode());
									if (codecPacket != null)
										allLen += packetOutput(outputStream, this.stream.getParent(), codecPacket, res, amfObj, workBuffer, sendChunkSize);
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame) {
									AMFPacket codecPacket = stream.getVideoCodecConfigPacket(p.getAbsTimecode());
									if (codecPacket != null)
										allLen += packetOutput(outputStream, this.stream.getParent(), codecPacket, res, amfObj, workBuffer, sendChunkSize);
									sentVideoConfig = true;
									sendFirstVideoFrame = false;
								}
							}

							// The first 30 packets of each type reset the baseline; after that,
							// diff is the baseline wall time plus elapsed timecode minus now. For
							// example, a start of 1000, startTC 0, res 5000 and now 5900 give 100,
							// padded with a space when positive.
							if (timecodeDebug != null)
							{
								long ctime1 = System.currentTimeMillis();
								if(type == 8) {
									if (timecodeDebug.audioCount < 30) 
									{
										timecodeDebug.audioStartTime = ctime1;
										timecodeDebug.audioStartTC = res;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = res;
									}
									else 
									{
										String flip = StringUtils.intToHexStr(p.getFirstByte() & 0xFF, 2);
										String packetSize = StringUtils.intToStr(p.getSize(), 5);
										
										String diff = (timecodeDebug.audioStartTime + (res - timecodeDebug.audioStartTC)) - (ctime1) + "";
										if((timecodeDebug.audioStartTime + (res - timecodeDebug.audioStartTC)) - (ctime1) > 0)
											diff = " " + diff;
										
										String stri = Base64.replace(84 - 37, "") + this.stream.getParent().getContextStr() + Base64.replace(49 * 3, "") + flip + Base64.replace(93 + 47, "") + packetSize + JSON.insert("", -12+8) + res + ""
												+ (res - timecodeDebug.audioLastTC) + "" + (ctime1) + "" + diff;

										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(stri);
										else
											WMSLoggerFactory.getLogger(null).info(stri);
										timecodeDebug.audioLastTC = res;
									}
								} else if (type == 9) 
								{
									if (timecodeDebug.videoCount < 30) {
										timecodeDebug.videoStartTime = ctime1;
										timecodeDebug.videoStartTC = res;
										timecodeDebug.videoLastTC = res;
										timecodeDebug.videoCount++;
									}
									else {
										String flip = StringUtils.intToHexStr(p.getFirstByte() & 0xFF, 2);
										String packetSize = StringUtils.intToStr(p.getSize(), 5);
										String diff = (timecodeDebug.videoStartTime + (res - timecodeDebug.videoStartTC)) - (ctime1) + "";
										if((timecodeDebug.videoStartTime + (res - timecodeDebug.videoStartTC)) - (ctime1) > 0)
											diff = " " + diff;
										
										String stri = JSON.insert("", 56+77) + this.stream.getParent().getContextStr() + JSON.insert("", 206 / 33) + flip + JSON.insert("", 1571/234) + packetSize
												+ Base64.replace(1604 / 246, "") + res + "" + (res - timecodeDebug.videoLastTC) + "" + (ctime1) + ""
												+ diff;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(stri);
										else
											WMSLoggerFactory.getLogger(null).info(stri);
										timecodeDebug.videoLastTC = res;
									}
								}
							}

							if (sentVideoConfig && isEnhancedSeekCapable) {
								// enhanced seek start marker
								allLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), p.getFirstByte(), true), res, amfObj, workBuffer, sendChunkSize);
							}

							allLen += packetOutput(outputStream, this.stream.getParent(), p, res, amfObj, workBuffer, sendChunkSize);

							if (sentVideoConfig && isEnhancedSeekCapable) {
								// enhanced seek end marker
								allLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), p.getFirstByte(), false), res, amfObj, workBuffer, sendChunkSize);
							}
						}

						// The position advances even for dropped or filtered packets, so they are
						// not retried on the next call.
						currentSeq = p.getSeq();

						// playLen is compared after rounding, so 30000.4 stops at the first sent
						// timecode of 30000 or more; a stop is then written and playlistEnd is
						// set.
						if (playLen > 0) {
							if (res >= Math.round(playLen)) {
								if (this.stream.getParent().isSendPlayStopLogEvent()) {
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.insert("", -34 - -1), "",
											200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionStop();
								}

								allLen += this.stream.getParent().sendPlayStatus(outputStream, res, 2, 0.0, 0.0);
								allLen += this.stream.getParent().sendPlayStop(outputStream, res, this.stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}

					}

					// After a batch that dropped inter frames, the next batch restarts video on a
					// key frame.
					if (videoFilter == 0x00 || videoFilter == 0x01)
						waitForKeyFrame = true;

					if (currentSeq != -1)
						lastSeq = currentSeq;
				}
			}

			// the average packet size decides whether reference writes are used
			long avgBytes = 0;
			// The average is only trusted after more than 16 samples, by which time the ring has
			// been fully refilled. For example, sizes totalling 4800 give 600, which meets a
			// threshold of 500 and turns reference writes on; a threshold of 0 or less leaves the
			// setting unchanged.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1)) {
				avgBytes = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgBytes >= referenceWritePacketSizeThreshold);
			}

			if (isDebugLog) {
				ctime = System.currentTimeMillis();
				long sendTime = lastSendTime == -1 ? 0 : ctime - lastSendTime;
				lastSendTime = ctime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(
						Base64.replace(48 - 16, "") + this.stream.getParent().getClientId() + JSON.insert("", 30+30) + allLen + "" + avgBytes
								+ JSON.insert("", 330/50) + videoFilter + Base64.replace(-37 - 12, "") + sendTime + Base64.replace(61 - 12, "") + behindMS
								+ Base64.replace(76 - 63, "") + referenceWrite);
			}

			// The tracker records this call's byte total and is attached to the pending write
			// tracker, where a later call finds it through the client's last tracker.
			if (newLiveTracker != null) {
				newLiveTracker.totalLen = allLen;
				lastSentLiveTracker = newLiveTracker;
				cwl.getPendingTracker().putInfo(lastTrackerId, newLiveTracker);
			}
		}

		return allLen;
	}

	/**
	 * A requested length of exactly 0 selects the one-frame path; any other length plays
	 * continuously.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts) {
		if (playLen == 0)
			return playKeyFrame(stream, outputStream, audioObj, videoObj, dataObj, sendCounts);
		return playAll(stream, outputStream, audioObj, videoObj, dataObj, sendCounts);
	}

	/**
	 * Looks up the live stream by the parent's current name, so a name changed by a switch takes
	 * effect here; returns 0 when the parent is closed or no stream has that name.
	 */
	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts) {
		int allLen = 0;
		if (!this.stream.getParent().isOpen())
			return 0;
		IMediaStream st = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (st != null)
			allLen += play(st, outputStream, audioObj, videoObj, dataObj, sendCounts);
		return allLen;
	}

	/**
	 * Only reports whether the parent stream is open; the stream argument is not consulted.
	 */
	public boolean play(IMediaStream stream) {
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}

	/**
	 * A missing stream triggers the stream-not-found notice only the first time after each reset,
	 * because sendStreamNotFound is cleared on every call.
	 */
	public boolean play() {
		IMediaStream st = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (st == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return st != null;
	}

	/**
	 * Clears only the position, so the next batch restarts from the oldest buffered packet while
	 * the first-frame flags keep their values.
	 */
	public void close() {
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Restores start-of-play state and drops any pending switch. With updateLastSeq, lastSeq
	 * becomes the newest buffered packet so the buffer is not replayed, except where instant-on
	 * chooses its own start on the first send.
	 */
	protected void resetInternal(boolean flushSink, boolean updateLastSeq) {
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;

			if (updateLastSeq) {
				IMediaStream st = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (st != null) {
					AMFPacket p = getLastPacket(st);
					if (p != null)
						lastSeq = p.getSeq();
				}
			}
		}
	}

	/**
	 * Logs and notifies a pending stop, then resets without looking up the stream, so the next
	 * batch starts at the oldest buffered packet.
	 */
	public void resetNoLookup() {
		if (stream.getParent().isSendPlayStopLogEvent()) {
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 72 + 123), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.insert("", 442/93), "",
					200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	/**
	 * Same stop logging as resetNoLookup, but positions lastSeq at the stream's newest packet so
	 * only packets arriving after the reset are sent.
	 */
	public void reset(boolean flushSink) {
		if (stream.getParent().isSendPlayStopLogEvent()) {
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 252/76), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.replace(19 * 57, ""), "", 200,
					stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(flushSink, true);
	}

	/**
	 * Pause, seek, buffer-time, shutdown and stop requests have no effect here; position follows
	 * only the live buffer and lastSeq.
	 */
	public void pause(int action, long timecode) {
	}

	public void pauseRaw(int action, long timecode) {
	}

	public void seek(int timecode) {
	}

	public void setBufferTime(int buffertime) {
	}

	public void shutdown() {
	}

	public void stopName(String name, String name1, String name2, String name3, double number1, double number2, int type) {
	}

	/**
	 * Maps the switch target name through MediaCaster name mapping when the stream type enables
	 * it, then posts a new switch request that replaces any pending one; the play path picks it up
	 * on its next batch.
	 */
	public void switchName(String name, String switchName, String name1, String name2, double number1, double number2, int type) {
		IMediaStream masterStream = this.stream.getParent();
		boolean enableHashStreamName = false;
		IApplicationInstance appInstance = masterStream.getStreams().getAppInstance();
		String streamType = this.stream.getParent().getStreamType();
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			enableHashStreamName = streamDef.getProperties().getPropertyBoolean(JSON.insert("", 106+12), enableHashStreamName);
		if (enableHashStreamName)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, masterStream.getClient(), name);
		liveSwitch.set(new LivePlayerSwitch(name, switchName, type));
	}

	/**
	 * Only start, length and transition are kept; they drive the play or one-frame choice, the
	 * length cutoff and the play notification.
	 */
	public void setName(String pause, String streamName, String option, String type, double start, double len, int transition) {
		playStart = start;
		playLen = len;
		playTransition = transition;
	}

	public void interruptPlay() {
	}

	public void startPlay() {
	}

	public void switchPlay() {
	}

	/**
	 * Publishes lastTC, clamped to 0 or more, as a global log value only when the global value
	 * checked first is not set yet.
	 */
	public void updateLoggingValues() {
		long currentSeekPosition = lastTC;
		if (currentSeekPosition < 0)
			currentSeekPosition = 0;
		
		boolean isGlobalLogValueSet = false;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.insert("", -59-23)))
			isGlobalLogValueSet = true;

		if (isGlobalLogValueSet)
			WMSLoggerFactory.putGlobalLogValue(Base64.replace(-4 - -36, ""), new Long(currentSeekPosition));
	}

	/**
	 * A live stream reports zero length and size.
	 */
	public double length() {
		return 0;
	}

	public long size() {
		return 0;
	}

	/**
	 * Returns the lag from the last batch that found a valid tracker, in ms.
	 */
	public long getLastTimecodeOffset() {
		return lastTCOffset;
	}

	public long getLastSentVideoTC() {
		return lastVideoTC;
	}

	public long getLastSentAudioTC() {
		return lastAudioTC;
	}

	public long getLastSentDataTC() {
		return lastDataTC;
	}

	/**
	 * Returns the video filter bitmask recorded at the last lag measurement.
	 */
	public int getLastVideoFilter() {
		return lastTCFilter;
	}
	
	// timing state for the packet timecode debug log
	private class PacketTimecodeDebug
	{
		/**
		 * Each start time and start TC pair is the baseline for drift: wall-clock ms and outgoing
		 * timecode of the latest of the first 30 packets of that type; the count stops at 30.
		 */
		long videoStartTime = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioStartTime = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		/**
		 * Wall-clock time of the previous playAllInternal call; -1 makes the first logged interval
		 * 0.
		 */
		long lastCallTime = -1;
	}
}
