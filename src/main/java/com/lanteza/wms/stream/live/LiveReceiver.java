/*
 * Assembles live audio, video and data messages from incoming chunks into complete AMFPacket
 * objects, stamps their timecodes, and queues them until a flush swaps in a new packet list that
 * players read. Each completed packet is also passed to packetizer, transcoder and DVR runners,
 * which are built lazily once the stream has a name; events that arrive before that are held in a
 * delay list and replayed in arrival order. Codec configuration packets are kept in
 * timecode-sorted maps, so lookups can find the configuration in force at any timecode, and trim
 * prunes both the published list and those maps. init must run first, because it sets the stream,
 * notifier and thread pool that most other methods dereference.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Serves as both the stream's live receiver and its metadata provider; onStreamStart hands the
 * last merged metadata packet to newly starting players.
 */
public class LiveReceiver
	implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	
	/**
	 * The stream this receiver serves; it stays null until init, and nearly every method
	 * dereferences it, so calls made before init fail.
	 */
	private IMediaStream stream = null;

	/**
	 * Completed packets waiting for the next flush while sorting is off; flushPacketsAt appends
	 * them to the published list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Latest video key frame queued since the last unsorted flush; flushPacketsAt copies it into
	 * _lastKeyFrameRef and then clears it.
	 */
	private AMFPacket lastKeyFramePacket = null;
	/**
	 * Video message still being assembled from chunks; null between messages, created by
	 * ensureVideoPacket on the first chunk and reset to null once the message completes.
	 */
	private AMFPacket _videoPacket = null;
	/**
	 * Audio message still being assembled; follows the same lifecycle as _videoPacket through
	 * ensureAudioPacket and addAudioData.
	 */
	private AMFPacket _audioPacket = null;
	/**
	 * Data message still being assembled; follows the same lifecycle through ensureDataPacket and
	 * addDataData.
	 */
	private AMFPacket _dataPacket = null;
	/**
	 * Sequence counter shared by all three media types and bumped for each completed packet that
	 * is queued; it becomes the packet's seq when sorting is off and is compared against
	 * _maxTimecodeSeq.
	 */
	private long packetCounter = 0;

	/**
	 * Sequence counter used instead of packetCounter when sorting is on; it is assigned as packets
	 * leave the sorter during a flush, so seq follows output order rather than arrival order.
	 */
	private long _flushSeq = 0;
	
	/**
	 * Latency window in milliseconds, 8000 by default; trim drops packets whose timecode is older
	 * than the newest packet's timecode minus this value.
	 */
	private int maxLatency = 1000 * 8;
	/**
	 * Packet cap that trim applies after three flushes in a row remove nothing; with the defaults
	 * it keeps at most 200 * 8000 / 1000 = 1600 packets, and zero or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Source value passed to every AMFPacket built by the ensure methods.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to each incoming audio timecode before it is stored; read from stream
	 * properties in init.
	 */
	private int audioTimecodeOffset = 0;
	/**
	 * Milliseconds added to each incoming video timecode before it is stored; read from stream
	 * properties in init.
	 */
	private int videoTimecodeOffset = 0;

	/**
	 * Timecode of the last queued audio packet, or -1 before any; the next packet's elapsed
	 * timecode is measured from it.
	 */
	private long _lastAudioTC = -1;
	/**
	 * Timecode of the last queued video packet, or -1 before any; used for elapsed time and for
	 * the SEI path's early timecodes.
	 */
	private long _lastVideoTC = -1;
	/**
	 * Timecode of the last queued data packet, or -1 before any.
	 */
	private long _lastDataTC = -1;
	/**
	 * The three _lastSent values copy the _lastFlush values whenever getPlayPackets is called, so
	 * they lag the flush values until a reader asks for packets.
	 */
	private long _lastSentAudioTC = -1;
	private long _lastSentVideoTC = -1;
	private long _lastSentDataTC = -1;
	/**
	 * The three _lastFlush values copy the _last received timecodes at each flush, marking what
	 * the published list contains.
	 */
	private long _lastFlushAudioTC = -1;
	private long _lastFlushVideoTC = -1;
	private long _lastFlushDataTC = -1;
	
	/**
	 * Pool that runs the ThreadedNotify task; taken from the vhost in init.
	 */
	private ThreadPool _threadPool = null;
	/**
	 * When true, each flush queues an idle notification so play clients and RTP sessions for this
	 * stream are woken.
	 */
	private boolean _notifyEnabled = false;
	/**
	 * When true, completed packets go through _packetSorter instead of pendingPackets, and flushes
	 * pull them back out in sorted order.
	 */
	private boolean _sortEnabled = false;
	/**
	 * Window in milliseconds passed to the sorter when a flush pulls packets.
	 */
	private int _sortWindow = 250;
	/**
	 * Sorter used when sorting is on; created in init and replaced with a fresh one by
	 * resetTimecodes.
	 */
	private LiveReceiverPacketSorter _packetSorter = null;
	/**
	 * Flush interval in milliseconds; flushIfDue flushes once either the media timecode or the
	 * wall clock moves this far past the previous flush.
	 */
	private int _flushInterval = 50;
	
	/**
	 * Highest timecode passed to flushIfDue since the last reset; it drives both the interval test
	 * and the drift calculation.
	 */
	private long _currentTimecode = -1;
	/**
	 * Media timecode recorded at the last interval flush; -1 until the first packet.
	 */
	private long _lastFlushTimecode = -1;
	/**
	 * Wall-clock time of the latest non-forced flushIfDue call.
	 */
	private long _currentTimeMs = -1;
	/**
	 * Wall-clock time recorded at the last interval flush; -1 until the first packet.
	 */
	private long _lastFlushRTTimecode = -1;

	/**
	 * Cached from the logger in init; switches several traces between debug and info level.
	 */
	private boolean debugEnabled = false;
	/**
	 * Media timecode captured at the first flush, paired with _baseRealTime to measure drift.
	 */
	private long _baseTimecode = -1;
	/**
	 * Wall-clock time of the first flush; -1 means the next flush sets the base instead of
	 * computing an offset.
	 */
	private long _baseRealTime = -1;
	private long _lastFlushTime = -1;
	private long _lastNotifyTime = -1;
	
	private boolean _verboseTimecodes = false;

	/**
	 * Drift between wall clock and media time since the first flush, computed as real elapsed
	 * minus timecode elapsed; base at real 1000 and timecode 0, then a flush at real 3100 with
	 * timecode 2000, gives 100.
	 */
	private long _timecodeOffset = 0;
	/**
	 * Number of consecutive trim calls that removed nothing from the front; at three it triggers
	 * the deeper trim and then resets.
	 */
	private int _trimCount = 0;
	/**
	 * Set once any trim removes packets; cleared only by resetTimecodes and close.
	 */
	private boolean _trimmed = false;

	/**
	 * Highest recent timecode across audio and video; after more than ten packets without an
	 * update it is overwritten with the current timecode, so it can fall again after a timeline
	 * jump backwards.
	 */
	private AtomicLong _maxTimecode = new AtomicLong(-1);
	/**
	 * packetCounter value at the last _maxTimecode update.
	 */
	private AtomicLong _maxTimecodeSeq = new AtomicLong(-1);

	/**
	 * Published packet list read by players; each flush builds and trims a new list, then sets it
	 * here, so readers holding the old list are not disturbed.
	 */
	private AtomicReference<List> _packetListRef = new AtomicReference<List>(new ArrayList());
	/**
	 * Only ever replaced with an empty list in close.
	 */
	private AtomicReference<List> _pendingListRef = new AtomicReference<List>(new ArrayList());
	/**
	 * Last video key frame that has reached the published list.
	 */
	private AtomicReference<AMFPacket> _lastKeyFrameRef = new AtomicReference<AMFPacket>(null);
	/**
	 * Last metadata packet built by addDataData; it is merged into the next onMetaData and handed
	 * to new players by onStreamStart.
	 */
	private AtomicReference<AMFPacket> _metadataPacketRef = new AtomicReference<AMFPacket>(null);
	/**
	 * Set by an extended start-of-sequence video marker; while set, video packets are not
	 * timestamped, queued or passed on.
	 */
	private boolean _suppressTimecode = false;
	/**
	 * Set by the matching end-of-sequence marker; it makes each later video packet clear
	 * _suppressTimecode until another start marker arrives.
	 */
	private boolean _suppressTimecodeEnd = false;

	// audio codec config packets
	private SortedMap<Long, AMFPacket> _audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached size of the audio config map, which maps timecode to config packet, where a null
	 * value marks the point at which a codec without config took over; trim prunes the map once
	 * this exceeds 10.
	 */
	private int _audioCodecConfigCount = 0;
	/**
	 * True until codec info has been sent for the current audio codec; codecs without a config
	 * packet send it once and then clear this flag.
	 */
	private boolean _audioConfigPending = true;
	/**
	 * Video counterpart of _audioConfigPending, used for codecs that have no config packet.
	 */
	private boolean _videoConfigPending = true;
	/**
	 * Most recent audio config packet, or null after a codec without config replaced it.
	 */
	private AtomicReference<AMFPacket> _lastAudioConfigRef = new AtomicReference<AMFPacket>(null);

	// video codec config packets
	private SortedMap<Long, AMFPacket> _videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached size of the video config map, which holds timecode to config packet entries in the
	 * same way as the audio map.
	 */
	private int _videoCodecConfigCount = 0;
	/**
	 * Most recent video config packet, or null once a codec without config took over.
	 */
	private AtomicReference<AMFPacket> _lastVideoConfigRef = new AtomicReference<AMFPacket>(null);

	// streaming objects
	private LiveStreamPacketizerRunner _packetizerRunner = null;
	/**
	 * Transcoder runner, or null when no configured transcoder was created for this stream.
	 */
	private LiveStreamTranscoderRunner _transcoderRunner = null;
	/**
	 * DVR runner, or null when no recorder was configured or its class could not be loaded.
	 */
	private LiveStreamDvrRunner _dvrRunner = null;	
	
	/**
	 * Each flag lets initPacketizers call its create method at most once until the receiver is
	 * rebuilt.
	 */
	private boolean _needsPacketizerInit = true; 
	private boolean _needsDvrInit = true; 
	private boolean _needsTranscoderInit = true; 
	
	/**
	 * Events held back while the stream has no name; the holder type codes are 1 metadata, 2
	 * packet, 3 timecode reset, 4 close and 5 shutdown, matching flushDelayedHolders.
	 */
	private List<PacketizerDelayHolder> _delayedHolders = new ArrayList<PacketizerDelayHolder>();
	/**
	 * True until a stream name appears or more than 100 events are held; after that every event
	 * goes straight to the runners.
	 */
	private boolean _delayingEvents = true;
	
	/**
	 * Codec ids taken from the FLV header nibbles, -1 while unknown; guarded by the config map
	 * locks so readers see a consistent value.
	 */
	private int _videoCodecId = -1; 
	private int _audioCodecId = -1;
	
	/**
	 * When set, each queued video key frame logs its absolute timecode and, for H.264, that
	 * timecode plus the composition offset.
	 */
	private boolean logVideoAbsTimecode = false;
	/**
	 * Shared notification task, built in init; notifyIdleStreams dereferences it, so it must exist
	 * before any flush with notify enabled.
	 */
	private ThreadedNotify notifier = null;

	/**
	 * When set, the FLV frame type nibble of H.264 packets is rewritten to match the frame type
	 * found in the NAL data.
	 */
	private boolean fixFrameType = false;
	/**
	 * When set, H.264 packets with 4-byte length prefixes go through
	 * H264Utils.fixH264VideoNALLenStartcodeMix, which is given nalMixSize.
	 */
	private boolean fixNalLengthMix = false;
	private int nalMixSize = 3;
	/**
	 * When set, H.264 NAL packets get a delimiter unit and, for frame type 1, any missing SPS and
	 * PPS units from the config in force.
	 */
	private boolean injectParamSets = false;
	
	/**
	 * License obtained on the first media chunk of any type; while it reports invalid, every
	 * incoming chunk is dropped without being buffered.
	 */
	private LicenseHolder _licenseHolder = null;
	/**
	 * Cleared under _licenseLock by whichever add method runs first, so exactly one call performs
	 * the license setup.
	 */
	private boolean _firstLicenseCheck = true;
	private Object _licenseLock = new Object();
	/**
	 * Serializes flushIfDue's interval bookkeeping and flushPacketsAt between threads adding
	 * audio, video and data.
	 */
	private Object _flushLock = new Object();
	
	/**
	 * Non-null only when timecode tracing is enabled in init; resets replace it with a fresh
	 * instance rather than clearing it.
	 */
	private PacketTimecodeDebug _timecodeDebug = null;
	
	/**
	 * When false, a data message whose first item is the matched wrapper name is consumed and not
	 * queued, unless _rewriteMetadata puts it back.
	 */
	private boolean _retainMetadata = false;
	/**
	 * When set, the queued data packet is replaced by the serialized merged metadata and is queued
	 * even if it would otherwise be consumed.
	 */
	private boolean _rewriteMetadata = false;
	private boolean _logPacketDetail = false;

	/**
	 * Per-type anchors for the timecode trace: for each of the first 30 packets the start time and
	 * timecode are overwritten, and later packets log how far media time has drifted from the wall
	 * clock since that anchor.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoStartTC = -1;
		int videoCount = 0;
		long audioStartTime = -1;
		long audioStartTC = -1;
		int audioCount = 0;
		long dataStartTime = -1;
		long dataStartTC = -1;
		int dataCount = 0;
		long lastFlushTime = -1;
	}
	
	/**
	 * Deferred runner event: the type code selects the action in flushDelayedHolders, and packet,
	 * timecode and flag carry the arguments that the action needs.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;

		private PacketizerDelayHolder(int _type)
		{
			super();
			type = _type;
		}

		private PacketizerDelayHolder(int _type, AMFPacket _packet)
		{
			super();
			type = _type;
			packet = _packet;
		}
		
		private PacketizerDelayHolder(int _type, AMFPacket _packet, long _timecode, boolean _flag)
		{
			super();
			type = _type;
			packet = _packet;
			timecode = _timecode;
			flag = _flag;
		}

	}

	private void addDelayedHolder(PacketizerDelayHolder holder)
	{
		_delayedHolders.add(holder);
	}

	/**
	 * Builds the transcoder runner from the stream's transcoder list; a name is used only if the
	 * application's control approves it, the vhost defines it, transcoding is available and the
	 * factory returns an instance with a license holder.
	 */
	private final void createTranscoderRunner()
	{
		// set up transcoders if they are configured
		boolean transcoderAvailable = false;
		IVHost vhost = null;
		Map liveStreamTranscoders = new HashMap();
		
		String streamTranscodersList = stream.getLiveStreamTranscoderList();
		if (streamTranscodersList != null && streamTranscodersList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList streamTranscoderList = vhost.getLiveStreamTranscoderList();

				// Splits the comma-like list into names; empty names after trimming are skipped
				// below.
				String[] streamTranscoders = streamTranscodersList.replace("", "").replace("", "").split(Base64.replace(122 - 11, ""));
				for (int i = 0; i < streamTranscoders.length; i++)
				{
					String transcoderName = streamTranscoders[i].trim();
					if (transcoderName.length() > 0  && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
					{
						LiveStreamTranscoderItem transcoderDef = streamTranscoderList.getLiveStreamTranscoderDef(transcoderName);
						if (transcoderDef != null)
						{
							if (LiveStreamTranscoder.isTranscoderAvailable())
							{
								// The final argument 1 is passed through to the factory as given.
								ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef, 1);
								if (transcoder != null)
								{
									LicenseHolder transcoderHolder = transcoder.getLicenseHolder();
									if (transcoderHolder!=null)
									{
										boolean transcoderValidated = false;
										
										// License counting runs only for transcoders whose
										// template loaded; transcoderValidated stays false
										// otherwise, and so does any exception thrown inside the
										// nested tries.
										if (transcoder.isTemplateLoaded())
										{
											try
											{
												try
												{
												    // Selects which server and application license
												    // counter is consulted; the DVR path uses 3 for the
												    // same calls.
												    int lct = 1;

													// Builds the byte arrays passed to the license
													// counter from two MediaStreamBase.sinfo values
													// XORed into copies of ModuleConnect.lc, cycling
													// through the bytes with a modulo index.
													BigInteger sNC = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(334 / 106, ""));
													BigInteger sNK = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(50 - 2, ""));

													byte[] snc = sNC.toByteArray();
													byte[] snk = sNK.toByteArray();

                                                    byte[] lcUsr = new byte[ModuleConnect.lc.length];
													byte[] lcMP = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, lcUsr, 0, ModuleConnect.lc.length);
													System.arraycopy(ModuleConnect.lc, 0, lcMP, 0, ModuleConnect.lc.length);

													for(int ii = 0; ii < lcMP.length; ii++)
													{
														lcMP[ii] ^= snc[(ii + 11) % snc.length];
													}

													boolean validate = false;

													// Validation and the accept or reject that follows
													// run under the server counter's lock, so no other
													// code locking that counter can change the count
													// between the check and the update.
													LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(lct);
													LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(lct);
													// XXX DRM
													synchronized (serverCounter)
													{
														validate = appCounter.validateNewConnection(transcoderHolder, lcUsr);

														if(validate)
														{
															appCounter.acceptConnection(transcoderHolder, lcMP);
															transcoderValidated = true;
														}
														else
														{
															appCounter.rejectConnection(transcoderHolder, 0, lcMP);
														}
													}
													// XXX DRM
													if(lcUsr != null)
													{
														// Recomputes the expected bytes from the same
														// sources and, on any byte mismatch, logs an error
														// and exits the process with status 1.
														byte[] lcLocal = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, lcLocal, 0, ModuleConnect.lc.length);

														for(int ii = 0; ii < ModuleConnect.lc.length; ii++)
														{
															lcLocal[ii] ^= snk[(ii + 3) % snk.length];
															lcLocal[ii] ^= snc[(ii + 8) % snc.length];
															lcLocal[ii] ^= snk[(ii + 2) % snk.length];
															lcLocal[ii] ^= snc[(ii + 1) % snc.length];

															if(lcLocal[ii] != lcUsr[ii])
															{
																WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.replace(87 + 79, "") + lcUsr[ii] + "" + lcLocal[ii]);
																System.exit(1);
															}
														}
													}

													// XXX DRM
													if(lcMP != null)
													{
														byte[] lcLocal = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, lcLocal, 0, ModuleConnect.lc.length);

														for(int ii = 0; ii < ModuleConnect.lc.length; ii++)
														{
															byte initialByte = lcLocal[ii];

															lcLocal[ii] ^= snc[(ii + 11) % snc.length];
															byte afterSnc = lcLocal[ii];

															lcLocal[ii] ^= snk[(ii + 8) % snk.length];
															byte afterSnk = lcLocal[ii];

															if(lcMP[ii] != lcLocal[ii])
															{
																WMSLoggerFactory.getLogger(null).error(JSON.insert("", 59 * 19) + ii + Base64.replace(76 + 38, "") + lcMP[ii] + Base64.replace(7 * 55, "") + lcLocal[ii] + Base64.replace(43 + 94, "") + initialByte + "" + afterSnc + "" + afterSnk + "" + Base64.replace(-6 - 35, "") + snc.length + "" + snk.length + JSON.insert("", 17 * 33) + lcMP.length + "" + ModuleConnect.lc.length + "" + lcLocal.length + "");
																
																System.exit(1);
															}
														}
													}
													
													// A rejected transcoder only logs a warning here; it
													// is shut down below because transcoderValidated is
													// still false.
													if(!validate)
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.insert("", 3 - -24), appInstance.getContextStr() + "" + stream.getName()));
													}
												}
												catch(Exception e){}
											}
											catch(Exception e){}
										}
										
										// Shutdown and the destroy notification are wrapped so
										// that a failure in either does not stop the loop over the
										// remaining names.
										if (!transcoderValidated)
										{
											try
											{
												transcoder.shutdown(stream);
												stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
											}
											catch (Exception e)
											{
											}
										}
	
										try
										{
											// The registration value is built from
											// ModuleConnect.lc XORed with sinfo bytes in the same
											// way as the value passed to acceptConnection.
											BigInteger sNC = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(32 + 12, ""));
											BigInteger sNK = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(749 / 220, ""));

											byte[] snc = sNC.toByteArray();
											byte[] snk = sNK.toByteArray();

											byte[] lcUsr = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcUsr, 0, ModuleConnect.lc.length);

											for(int ii = 0; ii < lcUsr.length; ii++)
											{
												lcUsr[ii] ^= snc[(ii + 11) % snc.length];
											}

											Server.getInstance().registerLiveStreamTranscoder(transcoder, lcUsr);

											// XXX DRM
											if(lcUsr != null)
											{
												byte[] lcLocal = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lcLocal, 0, ModuleConnect.lc.length);

												for(int ii = 0; ii < ModuleConnect.lc.length; ii++)
												{
													lcLocal[ii] ^= snc[(ii + 11) % snc.length];

													lcLocal[ii] ^= snk[(ii + 13) % snk.length];
													if(lcLocal[ii] != lcUsr[ii])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.insert("", 46 - 44) + lcUsr[ii] + "" + lcLocal[ii]);
														System.exit(1);
													}
												}
											}
										}
										catch(Exception ex){}
																			
										// Records the transcoder on the stream and in the map
										// handed to the runner.
										stream.putLiveStreamTranscoder(transcoderName, transcoder);
										liveStreamTranscoders.put(transcoderName, transcoder);
										transcoderAvailable = true;
									}
								}
							}
						}
					}
				}
			}			
		}
		
		// vhost is non-null here because transcoderAvailable can only be set inside the branch
		// that assigned it.
		if (transcoderAvailable)
		{
			_transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			_transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
		
	}

	/**
	 * Builds the packetizer runner; each approved and defined packetizer name is recorded with a
	 * null value, and the runner receives that name map.
	 */
	private final void createPacketizerRunner()
	{
		// set up packetizers if they are configured
		boolean transcoderAvailable = false;
		IVHost vhost = null;
		Map liveStreamPackets = new HashMap();

		String streamPacketsList = stream.getLiveStreamPacketizerList();
		if (streamPacketsList != null && streamPacketsList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList streamPacketizerList = vhost.getLiveStreamPacketizerList();

				String[] streamPacketizers = streamPacketsList.replace("", "").replace("", "").split(Base64.replace(558 / 120, ""));
				for (int i = 0; i < streamPacketizers.length; i++)
				{
					String packetizeName = streamPacketizers[i].trim();
					if (packetizeName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizeName, stream))
					{
						LiveStreamPacketizerItem packetizerDef = streamPacketizerList.getLiveStreamPacketizerDef(packetizeName);
						if (packetizerDef != null)
						{
							// Repeater packetizers and definitions whose boolean property is set
							// are skipped, so they never count towards creating the runner.
							if (!packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(JSON.insert("", -54 - -17), false))
							{
								liveStreamPackets.put(packetizeName, null);
								transcoderAvailable = true;
							}
						}
					}
				}
			}			
		}
		
		// transcoderAvailable here tracks whether any packetizer name was recorded.
		if (transcoderAvailable)
		{
			_packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			_packetizerRunner.setLiveStreamPacketizers(liveStreamPackets);
		}
		
	}

	/**
	 * Builds the DVR runner from the stream's recorder list, taking each recorder from the
	 * stream's registry and counting it against the application's license counter.
	 */
	private final void createDvrRunner()
	{
		// set up DVR recorders if they are configured
		boolean dvrAvailable = false;
		IVHost vhost = null;

		try
		{
            // Stops without a runner if the named class cannot be loaded, before the recorder list
            // is read.
            Class.forName(Base64.replace(37 * 33, ""));
		}
		catch(ClassNotFoundException e)
		{
			return;
		}

		Map liveStreamDvrs = new HashMap();
		
		String streamDvrList = stream.getDvrRecorderList();
		if (streamDvrList != null && streamDvrList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

				String[] streamDvrs = streamDvrList.replace("", "").replace("", "").split(Base64.replace(21 * 63, ""));
				for (int i = 0; i < streamDvrs.length; i++)
				{
					String dvrName = streamDvrs[i].trim();
					if (dvrName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, stream))
					{
						if (dvrRecorderList.getDvrRecorderDef(dvrName) != null)
						{
							// The final true is passed to getDvrRecorder as given; a null result
							// skips the name.
							ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
							if (dvrRecorder != null)
							{
								LicenseHolder dvrHolder = dvrRecorder.getLicenseHolder();
								if (dvrHolder!=null)
								{
                                    // Uses counter type 3, where the transcoder path uses 1; the
                                    // byte preparation and lock handling that follow match the
                                    // transcoder path.
                                    int lct = 3;

                                    BigInteger sNC = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(-71 + 77, ""));
                                    BigInteger sNK = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(-66 - 16, ""));

                                    byte[] snc = sNC.toByteArray();
                                    byte[] snk = sNK.toByteArray();

                                    byte[] lcUsr = new byte[ModuleConnect.lc.length];
                                    byte[] lcMP = new byte[ModuleConnect.lc.length];
                                    System.arraycopy(ModuleConnect.lc, 0, lcUsr, 0, ModuleConnect.lc.length);
                                    System.arraycopy(ModuleConnect.lc, 0, lcMP, 0, ModuleConnect.lc.length);

                                    for(int ii = 0; ii < lcMP.length; ii++)
                                    {
                                        lcMP[ii] ^= snc[(ii + 11) % snc.length];
                                    }

                                    boolean validate = false;

                                    LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(lct);
                                    LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(lct);
                                    // XXX DRM
                                    synchronized (serverCounter)
                                    {
                                        validate = appCounter.validateNewConnection(dvrHolder, lcUsr);

                                        if(validate)
                                        {
                                            appCounter.acceptConnection(dvrHolder, lcMP);
                                        }
                                        else
                                        {
                                            appCounter.rejectConnection(dvrHolder, 0, lcMP);
                                        }
                                    }
                                    // XXX DRM
                                    if(lcUsr != null)
                                    {
                                        // Any byte mismatch in this recomputation logs an error
                                        // and ends the process with status 1.
                                        byte[] lcLocal = new byte[ModuleConnect.lc.length];
                                        System.arraycopy(ModuleConnect.lc, 0, lcLocal, 0, ModuleConnect.lc.length);

                                        for(int ii = 0; ii < ModuleConnect.lc.length; ii++)
                                        {
                                            lcLocal[ii] ^= snk[(ii + 3) % snk.length];
                                            lcLocal[ii] ^= snc[(ii + 8) % snc.length];
                                            lcLocal[ii] ^= snk[(ii + 2) % snk.length];
                                            lcLocal[ii] ^= snc[(ii + 1) % snc.length];

                                            if(lcLocal[ii] != lcUsr[ii])
                                            {
                                                WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.replace(126 + 19, "") + lcUsr[ii] + "" + lcLocal[ii]);
                                                System.exit(1);
                                            }
                                        }
                                    }

                                    // XXX DRM
                                    if(lcMP != null)
                                    {
                                        byte[] lcLocal = new byte[ModuleConnect.lc.length];
                                        System.arraycopy(ModuleConnect.lc, 0, lcLocal, 0, ModuleConnect.lc.length);

                                        for(int ii = 0; ii < ModuleConnect.lc.length; ii++)
                                        {
                                            byte initialByte = lcLocal[ii];

                                            lcLocal[ii] ^= snc[(ii + 11) % snc.length];
                                            byte afterSnc = lcLocal[ii];

                                            lcLocal[ii] ^= snk[(ii + 8) % snk.length];
                                            byte afterSnk = lcLocal[ii];

                                            if(lcMP[ii] != lcLocal[ii])
                                            {
                                                WMSLoggerFactory.getLogger(null).error(Base64.replace(666 / 171, "") + ii + JSON.insert("", 16 + 126) + lcMP[ii] + Base64.replace(1310 / 207, "") + lcLocal[ii] + Base64.replace(24 - 29, "") + initialByte + "" + afterSnc + "" + afterSnk + "" + JSON.insert("", 32 - 10) + snc.length + "" + snk.length + JSON.insert("", 436 / 64) + lcMP.length + "" + ModuleConnect.lc.length + "" + lcLocal.length + "");

                                                System.exit(1);
                                            }
                                        }
                                    }

                                    if(!validate)
                                    {
                                        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.insert("", 63 * 49), appInstance.getContextStr() + "" + stream.getName()));
                                    }

																			
									// Attaches the recorder to the stream and to the map given to
									// the runner.
									stream.putDvrRecorder(dvrName, dvrRecorder);

									liveStreamDvrs.put(dvrName, dvrRecorder);
									dvrAvailable = true;
								}
							}
						}
					}
				}
			}			
		}
		
		// vhost was assigned in the same branch that can set dvrAvailable, so it is non-null here.
		if (dvrAvailable)
		{
			_dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			_dvrRunner.setLiveStreamDvrs(liveStreamDvrs);
		}
		
	}
	
	/**
	 * Creates each runner at most once, in the order packetizer, DVR, transcoder; the flags are
	 * cleared even when nothing was configured, so a later list change is not picked up.
	 */
	protected void initPacketizers()
	{
		if (_needsPacketizerInit)
		{
			createPacketizerRunner();
			_needsPacketizerInit = false;
		}

		if (_needsDvrInit)
		{
			createDvrRunner();
			_needsDvrInit = false;
		}

		if (_needsTranscoderInit)
		{
			createTranscoderRunner();
			_needsTranscoderInit = false;
		}

	}
	
	/**
	 * Replays held events in arrival order against whichever runners now exist; a failing event is
	 * logged and the rest still run, then the list is cleared.
	 */
	private final void flushDelayedHolders()
	{
		if (_delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder holder : _delayedHolders)
			{
				try
				{
					switch (holder.type)
					{
						// Type 1 carries metadata, which only the transcoder runner receives.
						case 1:
							if (_transcoderRunner != null)
							{
								_transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.flag);
							}
							break;
						// Type 2 carries a media packet, which goes to all three runners in the
						// same order as newPacket.
						case 2:
							if (_packetizerRunner != null)
							{
								_packetizerRunner.handlePacket(holder.packet);
							}
							if (_transcoderRunner != null)
							{
								_transcoderRunner.handlePacket(holder.packet);
							}
							if (_dvrRunner != null)
							{
								_dvrRunner.handlePacket(holder.packet);
							}
							break;
						// Types 3 to 5 replay a timecode reset, a close and a shutdown; close and
						// shutdown only reach the transcoder runner.
						case 3:
							if (_packetizerRunner != null)
							{
								_packetizerRunner.resetTimecodes();
							}
							if (_transcoderRunner != null)
							{
								_transcoderRunner.resetTimecodes();
							}
							if (_dvrRunner != null)
							{
								_dvrRunner.resetTimecodes();
							}
							break;
						case 4:
							if (_transcoderRunner != null)
							{
								_transcoderRunner.close();
							}
							break;
						case 5:
							if (_transcoderRunner != null)
							{
								_transcoderRunner.shutdown();
							}
							break;
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 30 - -3) + stream.getContextStr() + "" + holder.type + Base64.replace(20 - 3, "") + e.toString());
				}
			}
			_delayedHolders.clear();
		}
	}

	/**
	 * Sends merged metadata to the transcoder runner, or holds it while the stream has no name;
	 * the gate that follows is repeated in newPacket, resetTimecodePacketizer, shutdown and close.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isModified)
	{
		boolean doEvent = true;
		
		if (_delayingEvents)
		{
			// wait for a stream name before initializing the packetizers
			if (stream.getName().length() > 0 || _delayedHolders.size() > 100)
			{
				// Reaching more than 100 held events ends the wait even without a name, with a
				// warning, so the delay list cannot grow without bound.
				if (_delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 21 + 125) + stream.getContextStr() + JSON.insert("", -20 - 29));
				}
				
				// Held events are replayed before the current one, so runners see events in
				// arrival order.
				if (_delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				
				_delayingEvents = false;
			}
			else
			{
				// While waiting, the event is stored and doEvent is cleared, so no runner is
				// created yet.
				addDelayedHolder(new PacketizerDelayHolder(1, packet, timecode, isModified));					
				doEvent = false;
			}
		}
		
		if (doEvent)
		{
			// Creating runners on the first direct event handles the case where nothing was ever
			// held.
			initPacketizers();
			
			if (_transcoderRunner != null)
			{
				_transcoderRunner.handleOnMetadata(packet, timecode, isModified);
			}
		}
	}

	/**
	 * Fans a completed packet out to the packetizer, transcoder and DVR runners, in that order,
	 * once the stream has a name.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean doEvent = true;
		
		if (_delayingEvents)
		{
			// Same wait-for-name gate as newOnMetadata; held packets are replayed before this one.
			if (stream.getName().length() > 0 || _delayedHolders.size() > 100)
			{
				if (_delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 59 * 33) + stream.getContextStr() + Base64.replace(5 * 55, ""));
				}
				
				if (_delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				
				_delayingEvents = false;
			}
			else
			{
				// Holds the packet itself, not a copy, so later changes to the packet are visible
				// when it is replayed.
				addDelayedHolder(new PacketizerDelayHolder(2, packet));					
				doEvent = false;
			}
		}

		if (doEvent)
		{
			initPacketizers();
			
			if (_packetizerRunner != null)
			{
				_packetizerRunner.handlePacket(packet);
			}
			
			if (_transcoderRunner != null)
			{
				_transcoderRunner.handlePacket(packet);
			}
			
			if (_dvrRunner != null)
			{
				_dvrRunner.handlePacket(packet);
			}

		}
	}

	/**
	 * Passes a timecode reset to all three runners, or holds it as type 3 while the stream has no
	 * name.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doEvent = true;
		
		if (_delayingEvents)
		{
			if (stream.getName().length() > 0 || _delayedHolders.size() > 100)
			{
				if (_delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 11 * 15) + stream.getContextStr() + JSON.insert("", 104 - 38));
				}
				
				if (_delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				
				_delayingEvents = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(3));					
				doEvent = false;
			}
		}

		if (doEvent)
		{
			initPacketizers();
			if (_packetizerRunner != null)
			{
				_packetizerRunner.resetTimecodes();
			}
			if (_transcoderRunner != null)
			{
				_transcoderRunner.resetTimecodes();
			}
			if (_dvrRunner != null)
			{
				_dvrRunner.resetTimecodes();
			}
		}
	}

	/**
	 * Restarts the receiver's timeline: pending packets are flushed first under the old timecodes,
	 * then all timing, sorting and config state is cleared, and the runners are told last.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.replace(37 * 51, "") + stream.getContextStr() + Base64.replace(626 / 115, ""));
		// A forced flush publishes anything still pending before pendingPackets is cleared, so
		// packets received under the old timeline are not lost.
		flushIfDue(0, true);
		pendingPackets.clear();
		// A fresh sorter is created even when sorting is off, which discards anything the old
		// sorter still held.
		_packetSorter = new LiveReceiverPacketSorter();
		lastKeyFramePacket = null;
		_currentTimecode = -1;
		_lastFlushTimecode = -1;
		_currentTimeMs = -1;
		_lastFlushRTTimecode = -1;
		_lastFlushTime = -1;
		_lastNotifyTime = -1;
		_lastAudioTC = -1;
		_lastVideoTC = -1;
		_lastDataTC = -1;
		_lastSentAudioTC = -1;
		_lastSentVideoTC = -1;
		_lastSentDataTC = -1;
		_lastFlushAudioTC = -1;
		_lastFlushVideoTC = -1;
		_lastFlushDataTC = -1;
		_timecodeOffset = 0;
		_maxTimecode.set(-1);
		_maxTimecodeSeq.set(-1);
		_trimCount = 0;
		_trimmed = false;
		
		_suppressTimecode = false;
		_suppressTimecodeEnd = false;

		_videoCodecId = -1;
		_audioCodecId = -1;
		
		_baseTimecode = -1;
		_baseRealTime = -1;
				
		_packetListRef.set(new ArrayList());
		_lastKeyFrameRef.set(null);
		_metadataPacketRef.set(null);

		_videoCodecConfigs.clear();
		_videoCodecConfigCount = 0;
		_lastVideoConfigRef.set(null);

		_audioCodecConfigs.clear();
		_audioCodecConfigCount = 0;
		_lastAudioConfigRef.set(null);

		_audioConfigPending = true;
		_videoConfigPending = true;
		
		// The trace is replaced only if tracing was already enabled, so a reset never turns
		// tracing on.
		if (_timecodeDebug != null)
		{
			_timecodeDebug = new PacketTimecodeDebug();
		}
		
		// Runs after the local reset so runners act on a receiver that is already cleared.
		resetTimecodePacketizer();
	}

	/**
	 * Returns how many bytes the video message under assembly still needs, or the caller's value
	 * when no message is in progress.
	 */
	public int getVideoMissing(int missing)
	{
		if (_videoPacket != null)
		{
			missing = _videoPacket.getMissing();
		}
		return missing;
	}

	/**
	 * Same as getVideoMissing, for the data message under assembly.
	 */
	public int getDataMissing(int missing)
	{
		if (_dataPacket != null)
		{
			missing = _dataPacket.getMissing();
		}
		return missing;
	}

	/**
	 * Same as getVideoMissing, for the audio message under assembly.
	 */
	public int getAudioMissing(int missing)
	{
		if (_audioPacket != null)
		{
			missing = _audioPacket.getMissing();
		}
		return missing;
	}

	/**
	 * Allocates the audio message with type 8 and the full message length on its first chunk;
	 * later chunks reuse it.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (_audioPacket == null)
		{
			_audioPacket = new AMFPacket(8, src, size);
		}

	}

	/**
	 * Allocates the video message with type 9 on its first chunk; size is the full message length,
	 * not the chunk size.
	 */
	private final void ensureVideoPacket(int size)
	{
		if (_videoPacket == null)
		{
			_videoPacket = new AMFPacket(9, src, size);
		}

	}

	/**
	 * Data messages take their packet type from the stream rather than a fixed value.
	 */
	private final void ensureDataPacket(int size)
	{
		if (_dataPacket == null)
		{
			_dataPacket = new AMFPacket(stream.getDataType(), src, size);
		}

	}

	/**
	 * Discards a half-built video message, with a warning, so the next chunk starts a new one.
	 */
	public void startVideoPacket()
	{
		if (_videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.replace(60 + 59, "") + stream.getContextStr() + Base64.replace(118 + 85, ""));
			_videoPacket = null;
		}
	}

	/**
	 * Adds one chunk of a video message; once the message is complete it is parsed, repaired or
	 * enriched for H.264, recorded as codec config when it is one, timestamped, queued, fanned out
	 * to the runners and possibly flushed.
	 */
	public void addVideoData(byte[] data, int offset, int countReceived, int length, long timecode)
	{
		boolean licenseValid = true;
		boolean doLicenseCheck = false;
		
		// Whichever add method runs first performs the license setup; the flag is claimed under
		// the lock so two threads cannot both perform it.
		synchronized (_licenseLock)
		{
			if (_firstLicenseCheck)
			{
				doLicenseCheck = true;
				_firstLicenseCheck = false;
			}
		}

		if (doLicenseCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			// For transcoder output streams, a hash over the extension, name, hex of an sinfo
			// value and a fixed suffix is compared with getTss, and a match selects license type 8
			// instead of 0.
			if (stream.isTranscodeResult())
			{
				byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] hashBytes = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(sinfoBytes) + Base64.replace(74 + 46, "")).getBytes();
				// Starts at Integer.MAX_VALUE; since + binds tighter than ^, each step is (hash
				// plus its five shifted copies) XOR the next byte, wrapping on int overflow, and
				// the sign bit is masked off before the comparison.
				int hash = Integer.MAX_VALUE;
				for(int i = 0; i < hashBytes.length; i++)
				{
					hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ hashBytes[i];
				}
				// transcoder output streams carrying a matching signature use a different license type
				if ((hash & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
				{
					licenseType = 8;
				}
			}
			// A null holder means no license gating; the warning fires only for a holder that is
			// already invalid.
			_licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (_licenseHolder != null && !_licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.replace(1204 / 229, ""), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		
		// Checked on every chunk, so a license that becomes invalid later stops further media at
		// once.
		if (_licenseHolder!=null)
		{
			if (!_licenseHolder.isValid())
			{
				licenseValid = false;
			}
		}

		if (licenseValid)
		{
			ensureVideoPacket(length);
	
			// addData returns 0 only when the message is complete; partial chunks return here
			// without further work.
			if (_videoPacket.addData(data, offset, countReceived) == 0)
			{
				try
				{
					// The configured offset is applied before any timecode is stored or compared,
					// so config lookups and elapsed times use the shifted value.
					long tc = timecode + videoTimecodeOffset;
					int videoCodec = -1;
					boolean doUpdateTimecodes = true;
					boolean isExHeader = false;
					boolean isExEndOfSequence = false;
					boolean isExStartOfSequence = false;
					int headerByte = 0;
					int cmdByte = 0;
					
					if (length >= 1)
					{
						// The low nibble of the first byte is the codec id and the high nibble the
						// frame type; 0x17 gives codec 7 with frame type 1.
						headerByte = _videoPacket.getFirstByte();
						videoCodec = headerByte & 0xF;	// & 0x0F
					}
					if (length >= 2)
					{
						cmdByte = _videoPacket.getSecondByte();
					}
					
					// A two-byte message with both the 0x40 and 0x10 header bits set and command 0
					// or 1 is an extended sequence marker; 0x57 0x00 starts a sequence and 0x57
					// 0x01 ends one.
					if (length==2 && (headerByte&0x50)==0x50 && (cmdByte==0 || cmdByte==1))
					{
						isExHeader = true;
						isExStartOfSequence = (cmdByte==0);
						isExEndOfSequence = (cmdByte==1);
						
						// A start marker suppresses timecode updates; an end marker is itself
						// suppressed, then clears suppression so the next video packet is queued
						// normally.
						if (isExStartOfSequence)
						{
							_suppressTimecode = true;
							_suppressTimecodeEnd = false;
						}
						else if (isExEndOfSequence)
						{
							_suppressTimecodeEnd = true;
						}
					}
					
					if (_suppressTimecode)
					{
						doUpdateTimecodes = false;
					}
					
					if (_suppressTimecodeEnd)
					{
						_suppressTimecode = false;
					}
					
					if (videoCodec != -1)
					{
						// Written under the video config lock because getVideoCodecId reads it
						// under the same lock.
						synchronized (_videoCodecConfigs)
					    {
							_videoCodecId = videoCodec;
					    }
					}
					
					// Messages shorter than two bytes skip codec handling but are still
					// timestamped and queued below.
					if (length < 2 || videoCodec == -1)
					{
						// do nothing
					}
					else if (videoCodec == 7)	// H.264
					{
						// The NAL length prefix size comes from the AVC config in force at this
						// timecode, defaulting to 4 when there is none.
						int nalUnitLen = getNALUnitSizeLength(tc);
						
						// Command 1 marks NAL unit data; more than 13 bytes guarantees room for
						// the header, a prefix and the start-code check.
						if (!isExHeader && cmdByte == 1 && length > 13)
						{
							byte[] videoData = _videoPacket.getData();
							// Reads the first length prefix, which sits after the header byte,
							// command byte and 3-byte composition time.
							int nalUnitLen_dyn = BufferUtils.byteArrayToInt(videoData, 5, nalUnitLen);
							
							// a single length-prefixed unit that actually contains start codes: convert it to length prefixes
							if (nalUnitLen_dyn == length - 5 - nalUnitLen && videoData[5 + nalUnitLen + 0] == 0 && videoData[5 + nalUnitLen + 1] == 0 && videoData[5 + nalUnitLen + 2] == 0 && videoData[5 + nalUnitLen + 3] == 1)
							{
								// Handles a payload that is one length-prefixed unit whose body
								// starts with 00 00 00 01: drops that outer prefix and turns each
								// start code into a 4-byte length. With length 30 and a 4-byte
								// prefix reading 21, the new buffer is 26 bytes.
								byte[] fda2 = new byte[length - nalUnitLen];
								System.arraycopy(videoData, 0, fda2, 0, 5);
								System.arraycopy(videoData, 5 + nalUnitLen, fda2, 5, length - (5 + nalUnitLen));
								
								_videoPacket.setDataBuffer(fda2);
								
								int nalStart = 5;
								// Each later start code ends the previous unit, whose length is i
								// - nalStart - 4; the last unit's length is written after the
								// loop.
								for(int i = 9; i < fda2.length - 4; i++)
								{
									if (fda2[i + 0] == 0 && fda2[i + 1] == 0 && fda2[i + 2] == 0 && fda2[i + 3] == 1)
									{
										BufferUtils.intToByteArray(i - nalStart - 4, fda2, nalStart, 4);
										nalStart = i;
									}
								}
								BufferUtils.intToByteArray(fda2.length - nalStart - 4, fda2, nalStart, 4);
							}

							int packetSize = _videoPacket.getSize();
							// Only runs when prefixes are 4 bytes; the size is read again because
							// the helper may return a buffer of a different length.
							if (nalUnitLen == 4 && fixNalLengthMix && packetSize > 5)
							{
								try {
									byte[] videoBuffer = H264Utils.fixH264VideoNALLenStartcodeMix(_videoPacket.getData(), 5, _videoPacket.getSize() - 5, nalMixSize);
									_videoPacket.setDataBuffer(videoBuffer);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.replace(3 * 45, "") + e.toString());
								}
								packetSize = _videoPacket.getSize();
							}
							
							// Uses the frame type found in the NAL data when both values are in 1
							// to 3 and differ; a header of 0x27 with a detected type of 1 becomes
							// 0x17.
							if (fixFrameType && packetSize > 5)
							{
								int realFrameType = -1;
								try
								{
									realFrameType = H264Utils.extractFrameType(_videoPacket.getData(), 5, _videoPacket.getSize()-5, nalUnitLen);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.replace(52 - 46, "") + e.toString());
								}
								int currentFrameType = FLVUtils.getFrameType(headerByte);
                                // headerByte is updated too, so the injection step below sees the
                                // corrected frame type.
                                if (currentFrameType != realFrameType && currentFrameType>=1 && currentFrameType<=3 && realFrameType>=1 && realFrameType<=3)
                                {
                                    byte[] videoData2 = _videoPacket.getData();
                                    videoData2[0] &= 0x0F;
                                    videoData2[0] |= (realFrameType << 4);
                                    headerByte = videoData2[0];
                                }									
							}								
							
							// Rebuilds the NAL list so each packet starts with a delimiter unit
							// and, for frame type 1, carries SPS and PPS; nothing is copied unless
							// a unit is actually added.
							if (injectParamSets && packetSize > 5)
							{
								class TmpNalPtr
								{
									byte[] data = null;
									int offset = 0;
									int length;

									public TmpNalPtr(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}

								int currentFrameType = FLVUtils.getFrameType(headerByte);

								int idrNALSkip = -1;
								int spsNALSkip = -1;
								int ppsNALSkip = -1;

								List nalList = new ArrayList();
								int nalPtr = 5;
								int tmpNalLen = 0;
								// Stops when fewer bytes remain than a prefix plus a type byte, or
								// when the pointer reaches the packet size.
								while(true)
								{
									if (nalPtr+nalUnitLen+1 > packetSize)
										break;
									
									tmpNalLen = BufferUtils.byteArrayToInt(videoData, nalPtr, nalUnitLen);
									byte naltype = videoData[nalPtr+nalUnitLen];
									naltype &= 0x1F;
									// NAL type 9 is the access unit delimiter, 7 the SPS and 8 the
									// PPS; only the last offset of each type is kept.
									if (naltype == 9)
									{
										idrNALSkip = nalPtr;
									}
									else if (naltype == 7)
									{
										spsNALSkip = nalPtr;
									}
									else if (naltype == 8)
									{
										ppsNALSkip = nalPtr;
									}
									nalList.add(new TmpNalPtr(videoData, nalPtr, tmpNalLen + nalUnitLen));
									
									nalPtr += nalUnitLen;
									nalPtr += tmpNalLen;
									
									if (nalPtr>=packetSize)
										break;
								}

								boolean dataChanged = false;
								
								// The buffer is zero-filled, so writing 2 into the last prefix
								// byte gives a big-endian length of 2 for the type byte plus one
								// payload byte of 0x30, 0x10 or 0x50 depending on frame type.
								if (idrNALSkip < 0)
								{
									byte[] nd = new byte[nalUnitLen+2];
									nd[nalUnitLen - 1] = 2;
									nd[nalUnitLen + 0] = 9;
									nd[nalUnitLen + 1] = (byte)0x30;
									if (currentFrameType == 1)
										nd[nalUnitLen + 1] = (byte)0x10;
									else if (currentFrameType == 3)
										nd[nalUnitLen + 1] = (byte)0x50;
									nalList.add(0,new TmpNalPtr(nd,0,nd.length));
									dataChanged = true;
								}

								// Key frames without SPS or PPS borrow them from the AVC config in
								// force at this timecode and insert them at positions 1 and 2,
								// right after the delimiter; only the first PPS is used.
								if (currentFrameType == 1 &&
									(spsNALSkip < 0 || ppsNALSkip < 0)
								   )
								{
									AMFPacket videoConfigPkt = getVideoCodecConfigPacket(tc);
									if (videoConfigPkt != null)
									{
										byte[] cfgData = videoConfigPkt.getData();
										if (cfgData != null)
										{
											int cfgSize = videoConfigPkt.getSize();
											if (cfgSize > 5)
											{
												H264CodecConfigParts cp = H264Utils.breakApartAVCC(cfgData, 5, cfgSize-5);
												if (cp.sps!=null && cp.ppss!=null)
												{
													if (spsNALSkip < 0)
													{
														byte[] sps = cp.sps;
														byte[] nd = new byte[nalUnitLen+sps.length];
														BufferUtils.intToByteArray(sps.length, nd, 0, nalUnitLen);
														nd[nalUnitLen] = 7;
														System.arraycopy(sps, 0, nd, nalUnitLen, sps.length);
														nalList.add(1,new TmpNalPtr(nd,0,nd.length));
														dataChanged = true;
													}
													if (ppsNALSkip < 0)
													{
														byte[] pps = cp.ppss.get(0);
														byte[] nd = new byte[nalUnitLen+pps.length];
														BufferUtils.intToByteArray(pps.length, nd, 0, nalUnitLen);
														nd[nalUnitLen] = 8;
														System.arraycopy(pps, 0, nd, nalUnitLen, pps.length);
														nalList.add(2,new TmpNalPtr(nd,0,nd.length));
														dataChanged = true;
													}
												}
											}
										}
									}
								}
								
								if (dataChanged)
								{
									// The new size is the 5 header bytes plus each listed unit's
									// prefix and body.
									int newPS = 5;
									for(int n=0;n<nalList.size();n++)
									{
										TmpNalPtr nalptr = (TmpNalPtr)nalList.get(n);
										newPS += nalptr.length;
									}
									
									byte[] newVideoData = new byte[newPS];
									_videoPacket.setDataBuffer(newVideoData);
									packetSize = _videoPacket.getSize();
									
									int newPtr = 0;
									// The 5 header bytes, including any corrected frame type, are
									// copied from the old buffer before the units.
									System.arraycopy(videoData, 0, newVideoData, newPtr, 5);
									newPtr += 5;
									
									for(int n=0;n<nalList.size();n++)
									{
										TmpNalPtr nalptr = (TmpNalPtr)nalList.get(n);
										System.arraycopy(nalptr.data, nalptr.offset, newVideoData, newPtr, nalptr.length);
										newPtr += nalptr.length;
									}
								}

							}
							
							// SEI listeners need timecodes now, so they are set here and set again
							// below; modified SEI messages are written back into the packet before
							// it is queued.
							if (stream.isVideoH264SEIListenerEmpty() == false)
							{
								_videoPacket.setTimecodes(_lastVideoTC == -1 ? 0 : tc - _lastVideoTC, tc);
								
								H264SEIMessages videoMetadata = H264SEIMessages.extractSEIMessages(_videoPacket, nalUnitLen);
								if (videoMetadata != null)
								{
									stream.notifyVideoH264Packet(_videoPacket, videoMetadata);
									
									if (videoMetadata.isModified())
									{
										videoMetadata.injectSEIMessages(_videoPacket, nalUnitLen);											
									}
								}
							}
						}
	
						// Command 0 is an AVC config: it is stored under its timecode, becomes the
						// latest config, and codec info is sent.
						if (!isExHeader && cmdByte == 0)
						{
							synchronized (_videoCodecConfigs)
							{
								_videoCodecConfigs.put(new Long(tc), _videoPacket);
								_lastVideoConfigRef.set(_videoPacket);
								_videoCodecConfigCount = _videoCodecConfigs.size();
							}
							
							notifyCodecInfoVideo(videoCodec, _videoPacket);
						}
					}
					else if (videoCodec == 8)	// WebM
					{
						if (!isExHeader && cmdByte == 0)
						{
							synchronized (_videoCodecConfigs)
							{
								_videoCodecConfigs.put(new Long(tc), _videoPacket);
								_lastVideoConfigRef.set(_videoPacket);
								_videoCodecConfigCount = _videoCodecConfigs.size();
							}
							
							notifyCodecInfoVideo(videoCodec, _videoPacket);
						}
					}
					else if (videoCodec == 10)	// MPEG-4
					{
						if (!isExHeader && cmdByte == 0)
						{
							synchronized (_videoCodecConfigs)
							{
								_videoCodecConfigs.put(new Long(tc), _videoPacket);
								_lastVideoConfigRef.set(_videoPacket);
								_videoCodecConfigCount = _videoCodecConfigs.size();
							}
							
							notifyCodecInfoVideo(videoCodec, _videoPacket);
						}
					}
					else if (videoCodec == 11)	// MPEG-2
					{
						if (!isExHeader && cmdByte == 0)
						{
							synchronized (_videoCodecConfigs)
							{
								_videoCodecConfigs.put(new Long(tc), _videoPacket);
								_lastVideoConfigRef.set(_videoPacket);
								_videoCodecConfigCount = _videoCodecConfigs.size();
							}
							
							notifyCodecInfoVideo(videoCodec, _videoPacket);
						}
					}
					else
					{
						// For codecs with no config packet, a null entry is added only if a config
						// was active, so lookups after this timecode stop returning the old
						// config.
						if (_lastVideoConfigRef.get()!=null)
						{
							synchronized (_videoCodecConfigs)
							{
								_videoCodecConfigs.put(new Long(tc), null);
								_lastVideoConfigRef.set(null);
								_videoCodecConfigCount = _videoCodecConfigs.size();
							}
						}
						
						// Codec info for these codecs is sent once per reset, on the first
						// complete packet.
						if (_videoConfigPending)
						{
							notifyCodecInfoVideo(videoCodec, _videoPacket);
							_videoConfigPending = false;
						}
					}
	
					// Elapsed time is 0 for the first packet after a reset, otherwise the
					// difference from the previous video timecode, which can be negative.
					long elapsedTC = _lastVideoTC == -1 ? 0 : tc - _lastVideoTC;
	
					if (doUpdateTimecodes)
					{
						packetCounter++;
						_lastVideoTC = tc;
						
						// Raises the max on a higher timecode, or forces it to this timecode after
						// more than ten packets since the last update; with seq 100 recorded,
						// packet 111 overwrites the max whatever its timecode.
						if (packetCounter - _maxTimecodeSeq.get() > 10 || tc > _maxTimecode.get())
						{
							_maxTimecode.set(tc);
							_maxTimecodeSeq.set(packetCounter);
						}
						
						_videoPacket.setTimecodes(elapsedTC, tc);
						
						// The first 30 packets each overwrite the anchor; later packets log delta
						// = anchorTime + (tc - anchorTC) - now, where a positive delta means media
						// time is ahead of the wall clock.
						if (_timecodeDebug != null)
						{
							long sysTime = System.currentTimeMillis();
							if (_timecodeDebug.videoCount < 30)
							{
								_timecodeDebug.videoStartTime = sysTime;
								_timecodeDebug.videoStartTC = tc;
								_timecodeDebug.videoCount++;
							}
							else
							{
								String vcHex = StringUtils.intToHexStr(_videoPacket.getFirstByte() & 0xFF, 2);
								String sizeStr = StringUtils.intToStr(length, 5);
					
								long delta = (_timecodeDebug.videoStartTime + (tc - _timecodeDebug.videoStartTC)) - sysTime;
								String deltaStr = delta+"";
								if (delta > 0)
									deltaStr = " " + delta;
								String msg = Base64.replace(46 - -10, "") + stream.getContextStr() + JSON.insert("", 108 + 4) + vcHex + Base64.replace(55 + 25, "") + sizeStr + Base64.replace(13 * 37, "") + tc + "" + elapsedTC + JSON.insert("", 907 / 157) + sysTime + "" + deltaStr;
								
								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(msg);
								else
									WMSLoggerFactory.getLogger(null).info(msg);
							}
						}
	
						// With sorting on, the sorter keeps the packet and assigns its sequence at
						// flush time; otherwise it gets packetCounter now.
						if (_sortEnabled)
						{
							_packetSorter.addVideo(_videoPacket, System.currentTimeMillis());
						}
						else
						{
							_videoPacket.setSeq(packetCounter);
							pendingPackets.add(_videoPacket);
						}
	
						// Key frames are remembered so the next unsorted flush can publish the
						// latest one through getLastKeyFrame.
						if (FLVUtils.isVideoKeyFrame(_videoPacket))
						{
							lastKeyFramePacket = _videoPacket;
							
							if (logVideoAbsTimecode)
							{
								long logAbsTime = _videoPacket.getAbsTimecode();
								long logTimecode = logAbsTime;
								
								// For H.264, bytes 2 to 4 hold the composition offset, which is
								// added to give the logged presentation timecode.
								if (videoCodec == 7 && length >= 5)
								{
									logTimecode+=BufferUtils.byteArrayToLong(_videoPacket.getData(), 2, 3);
								}
								
								WMSLoggerFactory.getLogger(null).info(JSON.insert("", 78 - 5) + stream.getContextStr() + Base64.replace(-60 - -14, "") + logAbsTime + Base64.replace(217 / 68, "") + logTimecode);
							}
						}
	
						// The packet goes to the runners before the flush check, so runners see it
						// even when no flush happens now.
						newPacket(_videoPacket);
						flushIfDue(tc, false);
					}
					
				}
				catch(Exception ex) 
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.replace(-64 - 21, "") + stream.getContextStr() + Base64.replace(43 * 7, "") + ex.toString());
				}
				// Cleared even after an exception, so the next chunk always starts a new message.
				_videoPacket = null;
			}
		}
		
	}

	/**
	 * Builds codec info from an audio packet and passes it to the stream; parse failures are
	 * logged, and a null result sends nothing.
	 */
	public void notifyCodecInfoAudio(int audioCodec, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio audioInfo = null;
		
		switch (audioCodec)
		{
			case 10:	// AAC
				try
				{
					// The AAC config follows the 2-byte FLV audio header; the stored config holds
					// only the bytes after it.
					byte[] acc = audioPacket.getData();
					int offset = 2;
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(acc, offset);
					if (aacFrame != null)
					{
						byte[] audioConfig = new byte[acc.length - offset];
						System.arraycopy(acc, offset, audioConfig, 0, audioConfig.length);
						audioInfo = new MediaCodecInfoAudio();
						audioInfo.setCodecId(10);
						audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioInfo.setAudioChannels(aacFrame.getChannels());
						audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioInfo.setCodecConfig(audioConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace(55 * 49, "") + stream.getContextStr() + Base64.replace(35 * 63, "") + e.toString());
				}
				break;
			case 9:	// WebM
				try
				{
					byte[] audioConfig = audioPacket.getData();
					int offset = 2;		
					audioInfo = WebMUtils.webmTrackToAudioCodecConfig(audioConfig, offset, audioConfig.length - offset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 114 + 36) + stream.getContextStr() + JSON.insert("", 4 - -50) + e.toString());
				}
				break;
			case 2:	// MP3
				try
				{
					// The MP3 path needs more than 5 bytes and parses the 4 header bytes that
					// follow the FLV byte; a header that fails to sync breaks out with no
					// notification.
					byte[] mpCfg = audioPacket.getData();
					if (mpCfg.length > 1 + 4)
					{
						byte[] mpHeader = new byte[4];
						MP3HeaderData mpHeaderData = new MP3HeaderData();

						System.arraycopy(mpCfg, 1, mpHeader, 0, 4);
						int headerlong = MP3BufferedDecoder.syncHeader((byte)0x00, mpHeader, mpHeaderData);
						if (headerlong==0)
							break;
						MP3BufferedDecoder.decodeHeader(headerlong, 0, mpHeaderData);

						int audioChannels = 2;
						// Mode 3 means single channel; every other mode, and any unlisted value,
						// reports 2 channels.
						switch (mpHeaderData.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;		// joint stereo
								break;
							case 2:
								audioChannels = 2;		// dual channel
								break;
							case 3:
								audioChannels = 1;		// single channel
								break;
						}

						audioInfo = new MediaCodecInfoAudio();
						audioInfo.setCodecId(2);
						audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mpHeaderData.h_layer));
						audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mpHeaderData));
						audioInfo.setAudioChannels(audioChannels);
						audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mpHeaderData));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 62 - 6) + stream.getContextStr() + Base64.replace(793 / 120, "") + e.toString());
				}
				break;
			default:
				// Other codecs are reported with only their codec id.
				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(audioCodec);
				break;
		}
		
		if (audioInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(audioInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 55 + 38) + stream.getContextStr() + JSON.insert("", 31 - -55) + e.toString());
			}

		}
		
	}

	/**
	 * Builds codec info from a video config packet, whose payload starts at byte 5 after the FLV
	 * header, command byte and composition time, and passes it to the stream.
	 */
	public void notifyCodecInfoVideo(int videoCodec, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo videoInfo = null;
		
		switch (videoCodec)
		{
			case 7:	// H.264
				try
				{
					byte[] avcc = videoPacket.getData();
					// A null decode result leaves videoInfo null, so no notification is sent.
					H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(avcc, 5);
					if (h264Config != null)
					{
						videoInfo = new MediaCodecInfoVideo();
						byte[] videoConfig = new byte[avcc.length - 5];
						System.arraycopy(avcc, 5, videoConfig, 0, videoConfig.length);

						videoInfo.setCodecId(videoCodec);
						videoInfo.setVideoLevel(h264Config.levelIDC);
						videoInfo.setVideoProfile(h264Config.profileIDC);
						videoInfo.setVideoWidth(h264Config.width);
						videoInfo.setVideoHeight(h264Config.height);
						videoInfo.setDisplayWidth(h264Config.displayWidth);
						videoInfo.setDisplayHeight(h264Config.displayHeight);
						videoInfo.setFrameRate(h264Config.frameRate);
						videoInfo.setCodecConfig(videoConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 79 + 77) + stream.getContextStr() + JSON.insert("", 79 + 4) + e.toString());
				}
				break;
			case 8:	// WebM
				try
				{
					byte[] webm = videoPacket.getData();
					videoInfo = WebMUtils.webmTrackToVideoCodecConfig(webm, 5, webm.length - 5);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 63 * 23) + stream.getContextStr() + JSON.insert("", 51 - 33) + e.toString());
				}
				break;
			case 10:	// MPEG-4
				try
				{
					byte[] mpeg4 = videoPacket.getData();
					MPEG4CodecConfigInfo mpeg4Config = MPEG4Utils.decodeConfigBytes(mpeg4, 5, mpeg4.length - 5);
					if (mpeg4Config != null)
					{
						videoInfo = new MediaCodecInfoVideo();
						byte[] videoConfig = new byte[mpeg4.length - 5];
						System.arraycopy(mpeg4, 5, videoConfig, 0, videoConfig.length);

						videoInfo.setCodecId(videoCodec);
						videoInfo.setVideoLevel(mpeg4Config.level);
						videoInfo.setVideoProfile(mpeg4Config.profile);
						videoInfo.setVideoWidth(mpeg4Config.frameWidth);
						videoInfo.setVideoHeight(mpeg4Config.frameHeight);
						videoInfo.setDisplayWidth(mpeg4Config.displayWidth);
						videoInfo.setDisplayHeight(mpeg4Config.displayHeight);
						videoInfo.setFrameRate(mpeg4Config.frameRate);
						videoInfo.setCodecConfig(videoConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 679 / 100) + stream.getContextStr() + JSON.insert("", 23 + 80) + e.toString());
				}
				break;
			case 11:	// MPEG-2
				try
				{
					byte[] mpeg2 = videoPacket.getData();
					MPEG2CodecConfigInfo mpeg2Config = MPEG2Utils.decodeConfigBytes(mpeg2, 5, mpeg2.length - 5);
					if (mpeg2Config != null)
					{
						videoInfo = new MediaCodecInfoVideo();
						byte[] videoConfig = new byte[mpeg2.length - 5];
						System.arraycopy(mpeg2, 5, videoConfig, 0, videoConfig.length);

						videoInfo.setCodecId(videoCodec);
						videoInfo.setVideoLevel(mpeg2Config.level);
						videoInfo.setVideoProfile(mpeg2Config.profile);
						videoInfo.setVideoWidth(mpeg2Config.frameWidth);
						videoInfo.setVideoHeight(mpeg2Config.frameHeight);
						videoInfo.setDisplayWidth(mpeg2Config.displayWidth);
						videoInfo.setDisplayHeight(mpeg2Config.displayHeight);
						videoInfo.setFrameRate(mpeg2Config.frameRate);
						videoInfo.setCodecConfig(videoConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 5 + 7) + stream.getContextStr() + Base64.replace(20 - 62, "") + e.toString());
				}
				break;
			default:
				// Codecs without a parser are reported with only their codec id.
				videoInfo = new MediaCodecInfoVideo();
				videoInfo.setCodecId(videoCodec);
				break;
			
		}
		
		if (videoInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(videoInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 235 / 68) + stream.getContextStr() + JSON.insert("", 45 - 23) + e.toString());
			}
		}
	}

	/**
	 * Discards a half-built data message with a warning so the next chunk starts fresh.
	 */
	public void startDataPacket()
	{
		if (_dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.replace(33 * 61, "") + stream.getContextStr() + JSON.insert("", 1256 / 210));
			_dataPacket = null;
		}
	}

	/**
	 * Adds one chunk of a data message; once complete it is parsed for onMetaData-style content,
	 * which may be merged, re-published and rewritten, and is then timestamped, queued and
	 * force-flushed.
	 */
	public void addDataData(byte[] data, int offset, int countReceived, int length, long timecode)
	{
		boolean licenseValid = true;
		boolean doLicenseCheck = false;
				
		// Same one-time license setup as addVideoData, shared across all three media types.
		synchronized (_licenseLock)
		{
			if (_firstLicenseCheck)
			{
				doLicenseCheck = true;
				_firstLicenseCheck = false;
			}
		}

		if (doLicenseCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			if (stream.isTranscodeResult())
			{
				byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] hashBytes = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(sinfoBytes) + Base64.replace(26 - 8, "")).getBytes();
				int hash = Integer.MAX_VALUE;
				for(int i = 0; i < hashBytes.length; i++)
				{
					hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ hashBytes[i];
				}
				// transcoder output streams carrying a matching signature use a different license type
				if ((hash & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
				{
					licenseType = 8;
				}
			}
			_licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (_licenseHolder != null && !_licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.replace(1328 / 233, ""), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		
		if (_licenseHolder!=null)
		{
			if (!_licenseHolder.isValid())
			{
				licenseValid = false;
			}
		}
		
		if (licenseValid)
		{
			ensureDataPacket(length);
	
			// Processing starts only when addData reports the whole message has arrived.
			if (_dataPacket.addData(data, offset, countReceived) == 0)
			{
				if (_logPacketDetail)
					WMSLoggerFactory.getLogger(null).info(Base64.replace(1200 / 194, "") + stream.getContextStr() + Base64.replace(1223 / 239, "") + timecode + Base64.replace(54 - 7, "") + _dataPacket.getSize());
	
				boolean packetComplete = true;
				
				boolean firstFuncMatched = false;
				
				try
				{
					// parse the serialized data message and publish merged metadata when present
					byte[] dataBytes = _dataPacket.getData();
					// An empty or null buffer skips parsing, and the packet is still queued below.
					if (dataBytes != null && dataBytes.length > 0)
					{
						int dataIdx = 0;
						// A leading zero byte is skipped before AMF parsing.
						if (dataBytes[0] == 0)
						{
							dataIdx = 1;
						}
						AMFDataList contents = new AMFDataList(dataBytes, dataIdx, dataBytes.length - dataIdx);
						// At least two items are needed, a function name and a value.
						if (contents.size() > 1)
						{
							// AMF type 2 is a string; a first item matching the fixed wrapper name
							// is removed, forces merging, and marks the packet as consumed unless
							// metadata is retained.
							if (contents.get(0).getType() == 2)
							{
								String funcName = contents.getString(0);
								
								boolean mergeMetadata = stream.isMergeOnMetadata();
								
								if (funcName.equals(JSON.insert("", 39 + 112)))
								{
									if (!_retainMetadata)
										packetComplete = false;
									firstFuncMatched = true;
									mergeMetadata = true;
									contents.remove(0);
								}
								
								// After any wrapper is removed, a name matching the metadata name
								// case-insensitively, followed by an object (type 3) or mixed
								// array (type 8), starts the merge.
								if (contents.size() > 1)
								{
									if (contents.get(0).getType() == 2)
									{
										String funcName2 = contents.getString(0);
										
										if (funcName2.equalsIgnoreCase(JSON.insert("", 237 / 78)))
										{
											int valType = contents.get(1).getType();
											if (valType==3 || valType==8)
											{
												AMFDataObj prevMetaData = new AMFDataObj();

												// When merging, keys from the previous metadata
												// packet are copied first; keys in the new message
												// then overwrite them.
												if (mergeMetadata)
												{
													AMFPacket metadataPacket = _metadataPacketRef.get();
													if (metadataPacket!=null)
													{
														AMFDataList prevMetaListObj = null;
														
														try
														{
															prevMetaListObj = new AMFDataList(metadataPacket.getData());
														}
														catch(Exception e){}
				
														if (prevMetaListObj != null && prevMetaListObj.size()>1)
														{
															int metadataType = prevMetaListObj.get(1).getType();
															if (metadataType==3)
															{
																AMFDataObj prevMetadataObj = (AMFDataObj)prevMetaListObj.get(1);
																List prevMetaKeys = prevMetadataObj.getKeys();
																Iterator pmki = prevMetaKeys.iterator();
																while(pmki.hasNext())
																{
																	String metaKey = (String)pmki.next();
																	prevMetaData.put(metaKey, prevMetadataObj.get(metaKey));
																}
															}
															else if (metadataType==8)
															{
																AMFDataMixedArray prevMetadataObj = (AMFDataMixedArray)(Object)prevMetaListObj.get(1);
																List prevMetaKeys = prevMetadataObj.getKeys();
																Iterator pmki = prevMetaKeys.iterator();
																while(pmki.hasNext())
																{
																	String metaKey = (String)pmki.next();
																	prevMetaData.put(metaKey, prevMetadataObj.get(metaKey));
																}
															}
														}
													}
												}
												
												// New keys win: previous {width: 640, height: 360}
												// merged with {height: 720, fps: 30} gives {width:
												// 640, height: 720, fps: 30}.
												if (valType==3)
												{
													AMFDataObj metaDataObj = (AMFDataObj)contents.get(1);
													List metaKeys = metaDataObj.getKeys();
													Iterator mki = metaKeys.iterator();
													while(mki.hasNext())
													{
														String metaKey = (String)mki.next();
														prevMetaData.put(metaKey, metaDataObj.get(metaKey));
													}
												}
												else if (valType==8)
												{
													AMFDataMixedArray metaDataObj = (AMFDataMixedArray)(Object)contents.get(1);
													List metaKeys = metaDataObj.getKeys();
													Iterator mki = metaKeys.iterator();
													while(mki.hasNext())
													{
														String metaKey = (String)mki.next();
														prevMetaData.put(metaKey, metaDataObj.get(metaKey));
													}
												}
												
												// The merged result is wrapped as a name plus an
												// object, serialized, and sent as a type 18 packet.
												AMFDataList metaDataList = new AMFDataList();
												metaDataList.add(new AMFDataItem(Base64.replace(39 * 27, "")));
												metaDataList.add(prevMetaData);
	
												byte[] metadata = metaDataList.serialize();
												
												AMFPacket metadataPacket = new AMFPacket(18, 0, metadata.length);
												metadataPacket.addData(metadata, 0, metadata.length);
												stream.notifyActionOnMetaData(metadataPacket);
	
												// The transcoder receives the merged packet, and
												// firstFuncMatched tells it whether a wrapper name
												// was stripped.
												newOnMetadata(metadataPacket, timecode, firstFuncMatched);
												// Stored after notification so the next merge and
												// onStreamStart use this packet.
												_metadataPacketRef.set(metadataPacket);										
	
												if (_logPacketDetail)
													WMSLoggerFactory.getLogger(null).info(JSON.insert("", 12 - -4) + stream.getContextStr() + JSON.insert("", 51 - 63) + timecode + Base64.replace(-34 - 1, "") + _dataPacket.getSize());

												// Rewriting replaces the queued data with the merged
												// metadata and forces queuing even for a wrapped
												// message.
												if (_rewriteMetadata)
												{
													_dataPacket.setDataBuffer(metadata);
													packetComplete = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e) { WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.replace(105 + 58, "") + e.toString()); }
							
				try
				{
					// Elapsed data time is 0 for the first data packet after a reset; no timecode
					// offset applies to data.
					long _elapsedDC = _lastDataTC == -1 ? 0 : timecode - _lastDataTC;
					
					if (_timecodeDebug != null)
					{
						long sysTime = System.currentTimeMillis();
						if (_timecodeDebug.dataCount < 30)
						{
							_timecodeDebug.dataStartTime = sysTime;
							_timecodeDebug.dataStartTC = timecode;
							_timecodeDebug.dataCount++;
						}
						else
						{
							String vcHex = StringUtils.intToHexStr(_dataPacket.getFirstByte() & 0xFF, 2);
							String sizeStr = StringUtils.intToStr(length, 5);
				
							long delta = (_timecodeDebug.dataStartTime + (timecode - _timecodeDebug.dataStartTC)) - sysTime;
							String deltaStr = delta+"";
							if (delta > 0)
								deltaStr = " " + delta;
							String msg = JSON.insert("", 58 - -52) + stream.getContextStr() + Base64.replace(43 - 24, "") + vcHex + Base64.replace(1061 / 224, "") + sizeStr + Base64.replace(35 - 3, "") + timecode + "" + _elapsedDC + JSON.insert("", 25 * 13) + sysTime + "" + deltaStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}


					// Consumed wrapper messages return here without updating timecodes or reaching
					// the runners.
					if (packetComplete)
					{
						if (_logPacketDetail)
							WMSLoggerFactory.getLogger(null).info(Base64.replace(-60 - 19, "") + stream.getContextStr() + Base64.replace(33 * 61, "") + _elapsedDC + "" + timecode + JSON.insert("", -63 - 10) + _dataPacket.getSize());

						_lastDataTC = timecode;
						packetCounter++;

						_dataPacket.setTimecodes(_elapsedDC, timecode);

						if (_sortEnabled)
						{
							_packetSorter.addData(_dataPacket, System.currentTimeMillis());
						}
						else
						{
							_dataPacket.setSeq(packetCounter);
							pendingPackets.add(_dataPacket);
						}
	
						newPacket(_dataPacket);
						// Data packets always force a flush, unlike audio and video, which wait
						// for the flush interval.
						flushIfDue(timecode, true);
					}
				}
				catch (Exception e) { WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 63 * 17) + stream.getContextStr() + Base64.replace(-52 - -20, "") + e.toString()); }
				// Reset even after an exception so the next chunk starts a new message.
				_dataPacket = null;
			}
		}
	}

	/**
	 * The high nibble 0xA is audio codec 10; 0xAF is AAC and 0x2F is not.
	 */
	public boolean isAAC(int flag)
	{
		return (flag & 0xF0) == 0xA0;
	}

	/**
	 * The low nibble 7 is video codec 7; 0x17 and 0x27 both match.
	 */
	public boolean isH264(int flag)
	{
		return (flag & 0x0F) == 0x07;
	}

	/**
	 * Discards a half-built audio message with a warning so the next chunk starts fresh.
	 */
	public void startAudioPacket()
	{
		if (_audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 425 / 104) + stream.getContextStr() + Base64.replace(845 / 127, ""));
			_audioPacket = null;
		}
	}

	/**
	 * Adds one chunk of an audio message; once complete it records config packets, sends codec
	 * info, timestamps and queues the packet, passes it to the runners and checks the flush
	 * interval.
	 */
	public void addAudioData(byte[] data, int offset, int countReceived, int length, long timecode)
	{
		boolean licenseValid = true;
		boolean doLicenseCheck = false;
		
		synchronized (_licenseLock)
		{
			if (_firstLicenseCheck)
			{
				doLicenseCheck = true;
				_firstLicenseCheck = false;
			}
		}

		if (doLicenseCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			if (stream.isTranscodeResult())
			{
				byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] hashBytes = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(sinfoBytes) + JSON.insert("", 73 + 18)).getBytes();
				int hash = Integer.MAX_VALUE;
				for(int i = 0; i < hashBytes.length; i++)
				{
					hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ hashBytes[i];
				}
				// transcoder output streams carrying a matching signature use a different license type
				if ((hash & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
				{
					licenseType = 8;
				}
			}
			_licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (_licenseHolder != null && !_licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.insert("", 37 * 51), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		
		if (_licenseHolder!=null)
		{
			if (!_licenseHolder.isValid())
			{
				licenseValid = false;
			}
		}
		
		if (licenseValid)
		{
			ensureAudioPacket(length);
	
			if (_audioPacket.addData(data, offset, countReceived) == 0)
			{
				try
				{
					long tc = timecode + audioTimecodeOffset;

					int audioCodec = -1;
					boolean doUpdateTimecodes = true;

					if (length >= 1)
					{
	                    // The codec id is the high nibble; a first byte of 0xAF gives 10.
	                    audioCodec = (_audioPacket.getFirstByte() >> 4) & 0xF;
					}
					
					int cmdByte = 0;
					if (length >= 2)
					{
						cmdByte = _audioPacket.getSecondByte();
					}

					if (audioCodec != -1)
					{
						synchronized (_audioCodecConfigs)
					    {
							_audioCodecId = audioCodec;
					    }
					}

					// Codec handling needs at least two bytes; shorter messages are still queued
					// below.
					if (length >= 2 && audioCodec != -1)
					{
						if (audioCodec == 10)	// AAC
						{
							// For AAC and WebM, command 0 is a config packet, stored under its
							// timecode before codec info is sent.
							if (cmdByte == 0)
							{
								synchronized (_audioCodecConfigs)
								{
									_audioCodecConfigs.put(new Long(tc), _audioPacket);
									_lastAudioConfigRef.set(_audioPacket);
									_audioCodecConfigCount = _audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(audioCodec, _audioPacket);
								_audioConfigPending = false;
							}
						}
						else if (audioCodec == 9)	// WebM
						{
							if (cmdByte == 0)
							{
								synchronized (_audioCodecConfigs)
								{
									_audioCodecConfigs.put(new Long(tc), _audioPacket);
									_lastAudioConfigRef.set(_audioPacket);
									_audioCodecConfigCount = _audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(audioCodec, _audioPacket);
								_audioConfigPending = false;
							}
						}
						else
						{
							// Other codecs add a null entry only if a config was active, so config
							// lookups after this timecode find nothing.
							if (_lastAudioConfigRef.get()!=null)
							{
								synchronized (_audioCodecConfigs)
								{
									_audioCodecConfigs.put(new Long(tc), null);
									_lastAudioConfigRef.set(null);
									_audioCodecConfigCount = _audioCodecConfigs.size();
								}
							}
							
							if (_audioConfigPending)
							{
								notifyCodecInfoAudio(audioCodec, _audioPacket);
								_audioConfigPending = false;
							}
						}
					}
					
					long elapsedTC = _lastAudioTC == -1 ? 0 : tc - _lastAudioTC;
										
					// Always true for audio; unlike video, audio has no sequence-marker
					// suppression.
					if (doUpdateTimecodes)
					{	
						packetCounter++;
						_lastAudioTC = tc;
						
						// Same max-timecode rule as video: a higher timecode, or more than ten
						// packets since the last update, replaces it.
						if (packetCounter - _maxTimecodeSeq.get() > 10 || tc > _maxTimecode.get())
						{
							_maxTimecode.set(tc);
							_maxTimecodeSeq.set(packetCounter);
						}
						
						_audioPacket.setTimecodes(elapsedTC, tc);

						if (_timecodeDebug != null)
						{
							long sysTime = System.currentTimeMillis();
							if (_timecodeDebug.audioCount < 30)
							{
								_timecodeDebug.audioStartTime = sysTime;
								_timecodeDebug.audioStartTC = tc;
								_timecodeDebug.audioCount++;
							}
							else
							{
								String vcHex = StringUtils.intToHexStr(_audioPacket.getFirstByte() & 0xFF, 2);
								String sizeStr = StringUtils.intToStr(length, 5);
					
								long delta = (_timecodeDebug.audioStartTime + (tc - _timecodeDebug.audioStartTC)) - sysTime;
								String deltaStr = delta+"";
								if (delta > 0)
									deltaStr = " " + delta;
								String msg = Base64.replace(3 + 112, "") + stream.getContextStr() + JSON.insert("", 28 + 98) + vcHex + Base64.replace(298 / 94, "") + sizeStr + JSON.insert("", 37 + 126) + tc + "" + elapsedTC + Base64.replace(105 - 68, "") + sysTime + "" + deltaStr;
								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(msg);
								else
									WMSLoggerFactory.getLogger(null).info(msg);
							}
						}
						
						if (_sortEnabled)
						{
							_packetSorter.addAudio(_audioPacket, System.currentTimeMillis());
						}
						else
						{
							_audioPacket.setSeq(packetCounter);
							pendingPackets.add(_audioPacket);
						}
						
						newPacket(_audioPacket);
						// Audio waits for the flush interval rather than forcing a flush.
						flushIfDue(tc, false);
					}					
					
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.replace(9 + 13, "") + stream.getContextStr() + Base64.replace(246 / 77, "") + e.toString());
				}
				// Always cleared after completion, even when processing threw.
				_audioPacket = null;
			}
		}
		
	}

	/**
	 * Counts the published list only; pending and sorter packets are not included.
	 */
	public int getPacketCount()
	{
		return _packetListRef.get().size();
	}

	/**
	 * Absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastPacketTC = -1;
		
		List packets = _packetListRef.get();
		int packetCount = packets.size();
		if (packetCount > 0)
		{
			AMFPacket lastPacket = (AMFPacket)packets.get(packetCount - 1);
			lastPacketTC = lastPacket.getAbsTimecode();
		}
		
		return lastPacketTC;
	}

	/**
	 * Absolute timecode of the oldest published packet still inside the latency window, or -1 when
	 * empty.
	 */
	public long getFirstPacketTC()
	{
		long firstPacketTC = -1;
		
		List packets = _packetListRef.get();
		if (packets.size() > 0)
		{
			AMFPacket firstPacket = (AMFPacket)packets.get(0);
			firstPacketTC = firstPacket.getAbsTimecode();
		}
		
		return firstPacketTC;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket lastPacket = null;
		List packets = _packetListRef.get();
		int packetCount = packets.size();
		if (packetCount > 0)
		{
			lastPacket = (AMFPacket)packets.get(packetCount - 1);
		}

		return lastPacket;
	}

	/**
	 * Besides returning the published list, records the last flushed timecodes as the last sent
	 * ones.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		_lastSentAudioTC = _lastFlushAudioTC;
		_lastSentVideoTC = _lastFlushVideoTC;
		_lastSentDataTC = _lastFlushDataTC;
		return _packetListRef.get();
	}

	private final void flushPacketsAt(long tcCode, boolean doFlush, long actualTC)
	{		
		List newPacketList = new ArrayList();							
		newPacketList.addAll(_packetListRef.get());
		int pendingCount = 0;
		AMFPacket lastVideKeyFrame = null;
		
		// With sorting on, packets the sorter releases for this wall-clock time and window get
		// consecutive _flushSeq values in output order.
		if (_sortEnabled)
		{
			List received = _packetSorter.getPackets(actualTC, _sortWindow);
			Iterator rvi = received.iterator();
			while(rvi.hasNext())
			{
				AMFPacket receivedPacket = (AMFPacket)rvi.next(); 
				_flushSeq++;
				receivedPacket.setSeq(_flushSeq);
				if (FLVUtils.isVideoKeyFrame(receivedPacket))
				{
					lastVideKeyFrame = receivedPacket;
				}
				newPacketList.add(receivedPacket);
				pendingCount++;
			}
			
			// Only a key frame released in this flush replaces the stored key frame.
			if (lastVideKeyFrame != null)
			{
				_lastKeyFrameRef.set(lastVideKeyFrame);
			}
		}
		else
		{
			// Without sorting, every pending packet is moved over and the pending list is emptied.
			newPacketList.addAll(pendingPackets);
			pendingCount = pendingPackets.size();
			pendingPackets.clear();

			if (lastKeyFramePacket != null)
			{
				_lastKeyFrameRef.set(lastKeyFramePacket);
				lastKeyFramePacket = null;
			}		
		}
		
		// Trimming happens on the new list before it is published, so readers never see the
		// untrimmed list.
		trim(newPacketList);
		
		int newCount = newPacketList.size();
		
		// Captured before publishing, so the flush timecodes describe the list that is about to
		// become visible.
		_lastFlushAudioTC = _lastAudioTC;
		_lastFlushVideoTC = _lastVideoTC;
		_lastFlushDataTC = _lastDataTC;

		_packetListRef.set(newPacketList);
		
		if (_notifyEnabled)
		{
			notifyIdleStreams();
		}

		long logTCOffset = 0;
		// The first flush after a reset only sets the base; later flushes compute drift as real
		// elapsed minus media elapsed.
		if (_baseRealTime == -1)
		{
			_baseRealTime = actualTC;
			_baseTimecode = _currentTimecode;
		}
		else
		{
			long logTickOffset = (_currentTimecode - _baseTimecode);
			long logRealTimeOffset = ((actualTC - _baseRealTime));
			logTCOffset = logRealTimeOffset - logTickOffset;
		}
		
		_timecodeOffset = logTCOffset;
		
		// Logs each flush's pending count, list size, drift, wall-clock gap since the previous
		// flush and last sequence number.
		if (_timecodeDebug != null)
		{
			long lastSeq = 0;
			int len = newPacketList.size();
			if (newPacketList.size() > 0)
			{
				AMFPacket lastPacket = (AMFPacket)newPacketList.get(len-1);
				lastSeq = lastPacket.getSeq();
			}
			
			long elapsed = 0;
			if (_timecodeDebug.lastFlushTime >= 0)
			{
				elapsed = actualTC - _timecodeDebug.lastFlushTime;
			}
			_timecodeDebug.lastFlushTime = actualTC;
			
			String msg = JSON.insert("", 488 / 74) + stream.getContextStr() + JSON.insert("", -34 - 47) + _notifyEnabled + JSON.insert("", 24 - -61) + pendingCount + Base64.replace(-5 - 37, "") + newCount + Base64.replace(225 / 44, "") + logTCOffset + Base64.replace(28 - 5, "") + actualTC + "" + elapsed + Base64.replace(629 / 122, "") + lastSeq;
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}

	}
	/**
	 * Decides whether to flush; a forced call skips the interval bookkeeping, and any flush then
	 * runs under _flushLock.
	 */
	private final void flushIfDue(long tcCode, boolean doFlush)
	{	
		boolean autoFlush = doFlush;
		long currTime = System.currentTimeMillis();

		synchronized (_flushLock)
		{
			if (!autoFlush)
			{
				// Keeps the highest timecode seen, so an out-of-order packet cannot move the flush
				// clock backwards.
				_currentTimecode = tcCode > _currentTimecode ? tcCode : _currentTimecode;
				_lastFlushTimecode = _lastFlushTimecode == -1 ? _currentTimecode : _lastFlushTimecode;
				_currentTimeMs = currTime;
				_lastFlushRTTimecode = _lastFlushRTTimecode == -1 ? _currentTimeMs : _lastFlushRTTimecode;

				// With interval 50 and the last flush at timecode 1000, a packet at 1049 does not
				// flush, while one at 1050 does, as does any call 50 ms of wall time later.
				autoFlush = _currentTimecode >= (_lastFlushTimecode + _flushInterval) || _currentTimeMs >= (_lastFlushRTTimecode + _flushInterval);

				if (debugEnabled)
				{
					String msg = JSON.insert("", 877 / 163) + stream.getContextStr() + JSON.insert("", 311 / 65) + autoFlush + "" + _notifyEnabled + "" + _flushInterval + JSON.insert("", 36 + 67) + _currentTimecode + "" + (_lastFlushTimecode+_flushInterval) + JSON.insert("", 4 - 1) + _currentTimeMs + "" + (_lastFlushRTTimecode+_flushInterval);
					WMSLoggerFactory.getLogger(null).debug(msg);
				}

				// Both markers move only when a flush is due, so the interval is measured from the
				// previous flush.
				if (autoFlush)
				{
					_lastFlushTimecode = _currentTimecode;
					_lastFlushRTTimecode = _currentTimeMs;
				}
			}
			if (autoFlush)
			{
				flushPacketsAt(tcCode, doFlush, currTime);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return _lastKeyFrameRef.get();
	}

	/**
	 * Drops packets older than the latency window from the front of the list and, after repeated
	 * no-op trims, also deals with old packets deeper in the list and caps the count; it then
	 * prunes old codec configs.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int processingSize = packetList.size();
		int toRemove = 0;
		
		if (processingSize == 0)
			return;		

		AMFPacket lastPacket = packetList.get(processingSize - 1);
		long lastTimecode = lastPacket.getAbsTimecode();
		// With a newest timecode of 20000 and maxLatency 8000, anything below 12000 is too old.
		long firstTimecode = lastTimecode - maxLatency;

		// Stops at the first packet inside the window, so old packets behind a newer one survive
		// this pass.
		while (processingSize > 0)
		{
			AMFPacket currPacket = packetList.get(0);
			if (currPacket.getAbsTimecode() < firstTimecode)
			{
				toRemove++;
				packetList.remove(0);
				processingSize--;
				
			}
			else
			{
				break;
			}
		}
		
		// Counts consecutive calls that removed nothing from the front.
		if (toRemove == 0)
		{
			_trimCount++;
		}
		else
		{
			_trimCount = 0;
			_trimmed = true;
		}

		// After three such calls, removes everything up to the newest packet still older than the
		// window, which catches out-of-order leftovers.
		if (_trimCount >= 3 && processingSize > 0)
		{
			// drop everything up to the last packet that is older than the latency window
			int count = -1;
			for(int i=processingSize-1; i>=0; i--)
			{
				AMFPacket pki = packetList.get(i);
				if (pki.getAbsTimecode() < firstTimecode)
				{
					count = i;
					break;
				}
			}
			
			for(int i=0; i<=count; i++)
			{
				packetList.remove(0);
				processingSize--;
			}

			if (maxPacketsPerSecond > 0)
			{
				// With defaults, 200 * 8000 / 1000 = 1600; the oldest packets are dropped until
				// the list fits.
				int requiredCount = maxPacketsPerSecond * maxLatency / 1000;
				
				if (processingSize > requiredCount)
				{
					while(processingSize > requiredCount)
					{
						packetList.remove(0);
						processingSize--;
					}
				}
			}
			
			_trimCount = 0;
		}

		// Prunes audio configs older than the first remaining packet, keeping the two newest of
		// those so lookups for packets near the front still resolve.
		if (_audioCodecConfigCount>10)
		{
			try
			{
				if (packetList.size()>0)
				{
					AMFPacket firstMediaPacket = packetList.get(0);
					long firstMediaTC = firstMediaPacket.getAbsTimecode();
					
					int removeCount = 0;
					
					synchronized(_audioCodecConfigs)
					{
						Iterator codecConfigIter = _audioCodecConfigs.keySet().iterator(); 
						while(codecConfigIter.hasNext())
						{
							Long key = (Long)codecConfigIter.next();
							if (key.longValue() < firstMediaTC)
							{
								removeCount++;
							}
							else
							{
								break;
							}						
						}
						
						// With 12 keys of which 7 predate the first packet, 5 are removed; with 2
						// or fewer old keys, nothing is removed.
						removeCount -= 2;
						
						for(int i=0;i<removeCount;i++)
						{
							Long firstKey = _audioCodecConfigs.firstKey();
							_audioCodecConfigs.remove(firstKey);
							if (_audioCodecConfigs.size()<=0)
								break;
						}
						
						_audioCodecConfigCount = _audioCodecConfigs.size();
					}
					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 48 - 43) + e.toString());
			}			
		}

		// Video configs are pruned with the same rule as audio configs.
		if (_videoCodecConfigCount>10)
		{
			try
			{
				if (packetList.size()>0)
				{
					AMFPacket firstMediaPacket = packetList.get(0);
					long firstMediaTC = firstMediaPacket.getAbsTimecode();
					
					int removeCount = 0;
					
					synchronized(_videoCodecConfigs)
					{
						Iterator codecConfigIter = _videoCodecConfigs.keySet().iterator(); 
						while(codecConfigIter.hasNext())
						{
							Long key = (Long)codecConfigIter.next();
							if (key.longValue() < firstMediaTC)
							{
								removeCount++;
							}
							else
							{
								break;
							}						
						}
						
						removeCount -= 2;
						
						for(int i=0;i<removeCount;i++)
						{
							Long firstKey = _videoCodecConfigs.firstKey();
							_videoCodecConfigs.remove(firstKey);
							if (_videoCodecConfigs.size()<=0)
								break;
						}
						
						_videoCodecConfigCount = _videoCodecConfigs.size();
					}
					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -19 - 43) + e.toString());
			}			
		}
	}
	
	/**
	 * Does nothing; trimming happens during each flush through trim(List).
	 */
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	public void setMaximumLiveLatency(int ms)
	{
		maxLatency = ms;
	}

	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}


	/**
	 * Passes shutdown to the transcoder runner, or holds it as type 5 while the stream has no
	 * name; unlike other events it never creates runners itself.
	 */
	public void shutdown()
	{
		boolean doEvent = true;
		
		if (_delayingEvents)
		{
			if (stream.getName().length() > 0 || _delayedHolders.size() > 100)
			{
				if (_delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.replace(47 * 11, "") + stream.getContextStr() + Base64.replace(1052 / 244, ""));
				}
				
				if (_delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				
				_delayingEvents = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(5));					
				doEvent = false;
			}
		}
		
		if (doEvent)
		{		
			if (_transcoderRunner != null)
			{
				_transcoderRunner.shutdown();
			}
		}
	}

	/**
	 * Closes the transcoder runner, or holds a type 4 event, then flushes any pending packets and
	 * clears the receiver's timing, list and config state.
	 */
	public void close()
	{
		boolean doEvent = true;
		
		if (_delayingEvents)
		{
			if (stream.getName().length() > 0 || _delayedHolders.size() > 100)
			{
				if (_delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.replace(-15 - -4, "") + stream.getContextStr() + JSON.insert("", -38 - 44));
				}
				
				if (_delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				
				_delayingEvents = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(4));					
				doEvent = false;
			}
		}
		
		if (doEvent)
		{		
			if (_transcoderRunner != null)
			{
				_transcoderRunner.close();
			}
		}	
		
		// The forced flush publishes pending packets just before the lists below are replaced with
		// empty ones.
		flushIfDue(0, true);

		this._packetListRef.set(new ArrayList());
		this._pendingListRef.set(new ArrayList());
		this._lastKeyFrameRef.set(null);
		this._metadataPacketRef.set(null);					
		this._videoCodecConfigs.clear();
		this._videoCodecConfigCount = 0;
		this._lastVideoConfigRef.set(null);
		this._audioCodecConfigs.clear();
		this._audioCodecConfigCount = 0;
		this._lastAudioConfigRef.set(null);

		this.lastKeyFramePacket = null;
		this.pendingPackets.clear();
		// Unlike resetTimecodes, close also restarts the sequence counters and leaves the sorter
		// and codec ids unchanged.
		this.packetCounter = 0;
		this._flushSeq = 0;
		_lastAudioTC = -1;
		_lastVideoTC = -1;
		_lastDataTC = -1;
		_lastSentAudioTC = -1;
		_lastSentVideoTC = -1;
		_lastSentDataTC = -1;
		_lastFlushAudioTC = -1;
		_lastFlushVideoTC = -1;
		_lastFlushDataTC = -1;
		this._suppressTimecode = false;
		this._suppressTimecodeEnd = false;
		this._baseTimecode = -1;
		this._baseRealTime = -1;
		_lastFlushTime = -1;
		_lastNotifyTime = -1;
		_currentTimecode = -1;
		_lastFlushTimecode = -1;
		_timecodeOffset = 0;
		_maxTimecode.set(-1);
		_maxTimecodeSeq.set(-1);
		_trimCount = 0;
		_trimmed = false;
		
		if (_timecodeDebug != null)
		{
			_timecodeDebug = new PacketTimecodeDebug();
		}
	}

	public long getMaxTimecode()
	{
		return _maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return _timecodeOffset;
	}

	/**
	 * Publishes the largest received timecode, floored at 0, as a global log value, but only if
	 * that value has not been set already.
	 */
	public void updateLoggingValues()
	{
		long loggingTC = Math.max(_lastAudioTC, Math.max(_lastVideoTC, _lastDataTC));
		if (loggingTC < 0)
			loggingTC = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.replace(-3 - -27, "")))
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 57 * 31), new Long(loggingTC));
		}
	}

	public long getLastReceivedAudioTC()
	{
		return _lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return _lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return _lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return _lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return _lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return _lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return _lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return _lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return _lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return _lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return _lastFlushRTTimecode;
	}
	
	public long getLastFlushTime()
	{
		return _lastFlushTime;
	}

	/**
	 * Returns the config in force at the timecode: an exact match, else the latest earlier one,
	 * else the earliest stored. With keys 0, 5000 and 9000, timecode 7000 gives the 5000 entry and
	 * -100 gives the 0 entry; a null value means no config.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket ccPacket = null;

		Long currFT = new Long(timecode);
		
		synchronized(_audioCodecConfigs)
		{
			if (_audioCodecConfigs.size() > 0)
			{			
				SortedMap ccMap = _audioCodecConfigs.tailMap(currFT);
				if (ccMap.size() > 0 && ((Long)ccMap.firstKey()).longValue() == timecode)
				{
					Long firstKey = ((Long)ccMap.firstKey());
					ccPacket = (AMFPacket)ccMap.get(firstKey);
				}
				else
				{
					ccMap = _audioCodecConfigs.headMap(currFT);
					if (ccMap.size() > 0)
					{
						Long lastKey = ((Long)ccMap.lastKey());
						ccPacket = (AMFPacket)ccMap.get(lastKey);
					}
					else
					{
						Long firstKey = _audioCodecConfigs.firstKey();
						ccPacket = _audioCodecConfigs.get(firstKey);
					}
				}
			}
		}

		return ccPacket;			
	}

	/**
	 * Stores an externally supplied config under its timecode, making it the latest.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		synchronized (_audioCodecConfigs)
		{
			_audioCodecConfigs.put(new Long(timecode), codecConfigPacket);
			_lastAudioConfigRef.set(codecConfigPacket);
			_audioCodecConfigCount = _audioCodecConfigs.size();
		}
	}

	/**
	 * Reads the NAL length prefix size from the AVC config in force at the timecode; returns 4
	 * when there is no config, no payload past the 5-byte header, or no decode result.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int len = 4;
		AMFPacket videoCodecConfig = getVideoCodecConfigPacket(timecode);
		if (videoCodecConfig!=null)
		{
			byte[] data = videoCodecConfig.getData();
			int size = videoCodecConfig.getSize();
			if (data!=null && size>5)
			{
				H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(data, 5);
				if (h264Config!=null)
				{
					len = h264Config.nalUnitLen;
				}
			}
		}
		return len;
	}

	/**
	 * Same lookup rules as getAudioCodecConfigPacket, applied to the video config map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket ccPacket = null;

		Long currFT = new Long(timecode);
		
		synchronized(_videoCodecConfigs)
		{
			if (_videoCodecConfigs.size() > 0)
			{			
				SortedMap ccMap = _videoCodecConfigs.tailMap(currFT);
				if (ccMap.size() > 0 && ((Long)ccMap.firstKey()).longValue() == timecode)
				{
					Long firstKey = ((Long)ccMap.firstKey());
					ccPacket = (AMFPacket)ccMap.get(firstKey);
				}
				else
				{
					ccMap = _videoCodecConfigs.headMap(currFT);
					if (ccMap.size() > 0)
					{
						Long lastKey = ((Long)ccMap.lastKey());
						ccPacket = (AMFPacket)ccMap.get(lastKey);
					}
					else
					{
						Long firstKey = _videoCodecConfigs.firstKey();
						ccPacket = _videoCodecConfigs.get(firstKey);
					}
				}
			}
		}

		return ccPacket;			
	}

	/**
	 * Stores an externally supplied video config under its timecode, making it the latest.
	 */
	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		synchronized (_videoCodecConfigs)
		{
			_videoCodecConfigs.put(new Long(timecode), codecConfigPacket);
			_lastVideoConfigRef.set(codecConfigPacket);
			_videoCodecConfigCount = _videoCodecConfigs.size();
		}
		
	}

	/**
	 * Appends the last merged metadata packet, if any, to a new player's start list; the timecode
	 * is not used.
	 */
	public void onStreamStart(List packets, long timecode)
	{
		AMFPacket _metaDataPacket = _metadataPacketRef.get();
		if (_metaDataPacket != null)
		{
			packets.add(_metaDataPacket);			
		}
	}

	/**
	 * Forces a flush only when unsorted packets are pending.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
		{
			flushIfDue(0, true);			
		}
	}
	
	/**
	 * Looks up the packetizer registered under this stream's name; the false argument is passed as
	 * given.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), streamName, false);
	}
	
	public int getVideoCodecId()
	{
		int videoCodecId;
		
		synchronized(_videoCodecConfigs)
	    {
			videoCodecId = _videoCodecId;
	    }
		
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId;
		
		synchronized(_audioCodecConfigs)
	    {
			audioCodecId = _audioCodecId;
	    }
		
		return audioCodecId;
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(_audioCodecConfigs)
	    {
			_videoCodecId = videoCodecId;
	    }		
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(_audioCodecConfigs)
	    {
			_audioCodecId = audioCodecId;
	    }		
	}
	
	/**
	 * Checks that each requested track has a known codec, a stored config for AAC or H.264, and a
	 * non-config media packet in the published list; unrequested tracks always pass.
	 */
	public boolean isPublishStreamReady(boolean playAudio, boolean playVideo)
	{
		boolean packetsOK = true;
		boolean firstAudioPacket = true;
		boolean firstVideoPacket = true;
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		
		// Calling getPlayPackets also updates the last-sent timecodes.
		List packets = getPlayPackets();
    	if (packets != null && packets.size() > 0)
    	{	
    		int packetCount = packets.size();
    		
    		// Scans from newest to oldest and stops once both a media audio and a media video
    		// packet of at least 2 bytes are found.
    		for(int i = packetCount - 1; i >= 0; i--)
            {
            	AMFPacket currentPacket = (AMFPacket)packets.get(i);
            	
        		int packetType = currentPacket.getType();

        		if(packetType == 8)
        		{
                	if(lastAudioPacket == null)
                	{
        				if(currentPacket.getSize() >= 2)
        				{
                			if (!FLVUtils.isAudioCodecConfig(currentPacket))
                			{
                				lastAudioPacket = currentPacket;
                			}
        				}
                	}
        		}
        		
        		if(packetType == 9)
        		{
        			if(lastVideoPacket == null)
    				{
        				if(currentPacket.getSize() >= 2)
        				{
		        			if (!FLVUtils.isVideoCodecConfig(currentPacket))
		        			{
		        				lastVideoPacket = currentPacket;
		        			}
        				}		
    				}
        		}
        		
        		if(lastVideoPacket != null && lastAudioPacket != null)
        		{
        			break;
        		}
            }
	            
    	}
            
	    if(playAudio)
        {
        	int audioCodecId = getAudioCodecId();
        	if( audioCodecId != -1 )
        	{
            	if(audioCodecId == 10)
            	{
            		int acfgCount = 0;
            		synchronized (_audioCodecConfigs)
            		{
            			acfgCount = _audioCodecConfigs.size();
            		}
					if(acfgCount <= 0)
            		{
            			firstAudioPacket = false;
            		}
            	}
        	}
        	else
        	{
        		firstAudioPacket = false;
        	}
        	
        	if(lastAudioPacket == null)
        	{
        		firstAudioPacket = false;
        	}
        }
	    
        if(playVideo)
        {
        	int videoCodecId = getVideoCodecId();
        	if( videoCodecId != -1 )
        	{
        		if(videoCodecId == 7)
        		{
        			int vcfgCount = 0;
        			synchronized (_videoCodecConfigs)
        			{
        				vcfgCount = _videoCodecConfigs.size();
        			}
        			if(vcfgCount <= 0)
        			{
        				firstVideoPacket = false;
        			}
        		}
        	}
        	else
        	{
        		firstVideoPacket = false;
        	}
        	
        	if(lastVideoPacket == null)
        	{
        		firstVideoPacket = false;
        	}
        }

        
        if(packetsOK)
	        if(!firstAudioPacket)
	        	packetsOK = false;
        
        if(packetsOK)
        	if(!firstVideoPacket)
        		packetsOK = false;

        return packetsOK;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int packetsPerSec)
	{
		maxPacketsPerSecond = packetsPerSec;
	}

	/**
	 * Wakes every play client and play-mode RTP session for the stream once per queued marker;
	 * notifyIdleStreams schedules it only when the previous run has finished.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream _stream)
		{
			stream = _stream;
			appInstance = stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while (true)
			{
				synchronized (notifyQueue)
				{
					// The empty check and processingCompleted are set under the queue lock, so a
					// marker added concurrently either is seen here or causes a new run to be
					// scheduled.
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						return;
					}
					
					notifyQueue.remove(0);						
				}
				
				// Looked up afresh on each pass, so streams that start playing between flushes are
				// included.
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams!=null)
				{
					Iterator psi = playStreams.iterator();
					while(psi.hasNext())
					{
						IMediaStream playstream = (IMediaStream)psi.next();
						Client playClient = (Client)playstream.getClient();
						playClient.doIdle();
					}
				}
				
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					// For RTP sessions, if the stream name matches, call "doIdle()".
					String streamName = stream.getName();
					Iterator rtpSessionIter = rtpSessions.iterator();
					while(rtpSessionIter.hasNext())
					{
						RTPSession rtpSession = (RTPSession)rtpSessionIter.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						// Skips sessions with no stream, sessions not in play mode, and sessions
						// playing a different name.
						if (rtpStream == null || !rtpStream.isModePlay())
							continue;
						String rtpStreamName = rtpStream.getStreamName();
						if (rtpStreamName == null || !rtpStreamName.equals(streamName))
							continue;
						
						rtpSession.doIdle();
					}
				}
				
			}
		}
		
	}
	
	/**
	 * Adds a marker and schedules the notifier only if it is idle, so several flushes during one
	 * run share that run instead of piling up tasks.
	 */
	private void notifyIdleStreams()
	{
		boolean doNotify = false;
		
		synchronized(notifier.notifyQueue)
		{
			notifier.notifyQueue.add(null);
			
			if (notifier.processingCompleted)
			{
				notifier.processingCompleted = false;
				doNotify = true;
			}
		}
		
		if (doNotify)
		{
			_threadPool.execute(notifier);
		}
		
		// In debug mode, logs the published list size and the time since the previous
		// notification.
		if (debugEnabled)
		{
			long nowTime = System.currentTimeMillis();
			
			long t = _lastNotifyTime == -1 ? 0 : nowTime - _lastNotifyTime;
			_lastNotifyTime = nowTime;

			String msg = JSON.insert("", 33 * 15) + stream.getContextStr() + JSON.insert("", 71 - 26) + _packetListRef.get().size() + JSON.insert("", 91 + 121) + t;
			WMSLoggerFactory.getLogger(null).debug(msg);
		}
	
	}

	/**
	 * Binds the receiver to its stream and reads tuning properties, each defaulting to the field's
	 * current value; it must run before any data is added.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		// The notifier and thread pool are created here because notifyIdleStreams uses both on
		// every flush when notify is enabled.
		this.notifier = new ThreadedNotify(this.stream);
		this._threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			_notifyEnabled = props.getPropertyBoolean(JSON.insert("", -26 - 11), _notifyEnabled);
			_flushInterval = props.getPropertyInt(JSON.insert("", 17 * 7), _flushInterval);
			_verboseTimecodes = props.getPropertyBoolean(Base64.replace(702 / 121, ""), _verboseTimecodes);
			_sortEnabled = props.getPropertyBoolean(JSON.insert("", 53 * 41), _sortEnabled);
			_sortWindow = props.getPropertyInt(Base64.replace(31 * 25, ""), _sortWindow);
			audioTimecodeOffset = props.getPropertyInt(JSON.insert("", 13 * 3), audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(JSON.insert("", 116 + 49), videoTimecodeOffset);
			logVideoAbsTimecode = props.getPropertyBoolean(JSON.insert("", 5 * 39), logVideoAbsTimecode);
			fixFrameType = props.getPropertyBoolean(JSON.insert("", -30 - -15), fixFrameType);
			fixNalLengthMix = props.getPropertyBoolean(Base64.replace(1005 / 225, ""), fixNalLengthMix);
			nalMixSize = props.getPropertyInt(JSON.insert("", 966 / 144), nalMixSize);
			injectParamSets = props.getPropertyBoolean(Base64.replace(896 / 195, ""), injectParamSets);
			_retainMetadata = props.getPropertyBoolean(Base64.replace(208 / 51, ""), _retainMetadata);
			_rewriteMetadata = props.getPropertyBoolean(JSON.insert("", 17 - -49), _rewriteMetadata);
			_logPacketDetail = props.getPropertyBoolean(Base64.replace(31 * 47, ""), _logPacketDetail);

			// Timecode tracing is on when its property is set, or when debug logging and verbose
			// timecodes are both enabled.
			if (props.getPropertyBoolean(JSON.insert("", -49 - 22), false) || (debugEnabled && _verboseTimecodes))
			{
				_timecodeDebug = new PacketTimecodeDebug();
			}

			if (audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.replace(19 - -60, "") + this.stream.getSrc() + Base64.replace(242 / 60, "") + audioTimecodeOffset);
			
			if (videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.insert("", 757 / 237) + this.stream.getSrc() + JSON.insert("", 61 * 19) + videoTimecodeOffset);
			
			// The sorter exists only when sorting is enabled here; turning sorting on later
			// without a sorter would fail.
			if (_sortEnabled)
			{
				_packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.insert("", 340 / 62) + this.stream.getSrc() + Base64.replace(37 * 41, "") + _sortWindow);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.replace(29 - -16, "") + stream.getContextStr() + JSON.insert("", 120 + 97) + _notifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.replace(29 * 27, "") + stream.getContextStr() + JSON.insert("", 43 * 23) + _flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.insert("", 96 - 6) + stream.getContextStr() + JSON.insert("", 25 * 63) + _verboseTimecodes);
		}

	}
	
}
