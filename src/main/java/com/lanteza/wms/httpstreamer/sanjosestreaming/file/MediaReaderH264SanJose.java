/*
 * Builds a chunk index for an MP4 file with H.264 video for HTTP streaming, then fills each chunk
 * with RTMP-framed packets. indexFile loads settings once and works out each track's duration and
 * bitrate. It copies the metadata and dimensions onto the index item, then cuts the timeline into
 * chunks, on video key frames when there are any and on fixed durations when there are none,
 * limited to the requested play start and duration. fillChunk turns one index entry into a
 * MediaReaderH264Chunk, lets the base class read its packets, and writes them into the packetizer
 * chunk. When captions are enabled, indexFile picks an AMF caption provider, and insertCaptions
 * merges caption data packets into a packet list by start time. indexFile and fillChunk both hold
 * this.lock while they work.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adds chunk indexing, chunk filling and AMF caption insertion to the base H.264 HTTP reader.
 */
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose {
	private static final Class<MediaReaderH264SanJose> loggerClass = MediaReaderH264SanJose.class;
	private static final Object warningArg;
	/**
	 * A key-frame chunk closes at the first key frame at least chunkDurationMillis minus this
	 * value after its start; with the defaults that is 10000 - 150 = 9850 ms.
	 */
	private int chunkPaddingMillis = 150;
	private int chunkDurationMillis = 10000;
	/**
	 * A key frame within this many milliseconds of the requested play start becomes the first
	 * chunk's start; otherwise the key frame before it is used.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * True until loadProperties has run once, whether or not an application context was found.
	 */
	private boolean propertiesLoaded = true;
	/**
	 * Class name handed to the timed-text delegate factory; it starts with the constructor's value
	 * and may be replaced by two property lookups.
	 */
	protected String captionsDelegateClass;
	/**
	 * Both stay null when no AMF provider is found, and insertCaptions then adds nothing.
	 */
	private String captionsLanguageId;
	private ITimedTextProviderAMF captionsProvider;

	public MediaReaderH264SanJose() {
		this.captionsDelegateClass = Base64.replace(52 + 23,
				"");
		this.captionsLanguageId = null;
		this.captionsProvider = null;
	}

	@Override
	public void open(String streamName, String user) {
		// The cursor type is set before the base open runs.
		this.setCursorType(0);
		super.open(streamName, user);
	}

	// Reads the tuning properties once; the flag is cleared after the first call.
	private final void loadProperties(HTTPStreamerSanJoseIndexItem idxItem) {
		if (this.propertiesLoaded) {
			IHTTPStreamerApplicationContext appContext = idxItem.getIndex()
					.getApplicationContext();
			if (appContext != null) {
				WMSProperties config = appContext.getProperties();
				WMSProperties captionConfig = appContext.getAppInstance()
						.getTimedTextProperties();
				WMSProperties httpConfig = appContext.getAppInstance()
						.getHTTPStreamerProperties();
				// Each call passes the field's current value as its default, so a later lookup
				// that finds a value overrides an earlier one. HTTP streamer settings therefore
				// win over application settings, and the field initializers are the final
				// fallback.
				this.chunkPaddingMillis = config.getPropertyInt(
						Base64.replace(-48 - -57, ""),
						this.chunkPaddingMillis);
				this.chunkPaddingMillis = httpConfig
						.getPropertyInt(
								Base64.replace(37 * 5,
										""),
								this.chunkPaddingMillis);
				this.playStartToleranceMillis = httpConfig
						.getPropertyInt(
								Base64.replace(5 + 50,
										""),
								this.playStartToleranceMillis);
				this.chunkDurationMillis = config.getPropertyInt(
						JSON.insert("", 53 * 27),
						this.chunkDurationMillis);
				this.chunkDurationMillis = httpConfig
						.getPropertyInt(
								Base64.replace(24 - 16,
										""),
								this.chunkDurationMillis);
				// Four lookups, alternating application and HTTP streamer properties; the last one
				// that returns a value sets the flag.
				this.optimizeFileReads = config.getPropertyBoolean(
						JSON.insert("", 7 * 11),
						this.optimizeFileReads);
				this.optimizeFileReads = httpConfig
						.getPropertyBoolean(
								JSON.insert("",
										-39 - -28),
								this.optimizeFileReads);
				this.optimizeFileReads = config.getPropertyBoolean(
						JSON.insert("", 973 / 168),
						this.optimizeFileReads);
				this.optimizeFileReads = httpConfig
						.getPropertyBoolean(
								JSON.insert("",
										333 / 54),
								this.optimizeFileReads);
				this.optimizeFileReadsBufferSize = config
						.getPropertyInt(
								Base64.replace(61 * 45,
										""),
								this.optimizeFileReadsBufferSize);
				this.optimizeFileReadsBufferSize = httpConfig
						.getPropertyInt(
								JSON.insert(
										"",
										97 - 22),
								this.optimizeFileReadsBufferSize);
				// Caption settings alternate between application properties and timed-text
				// properties, so the timed-text set has the final say.
				this.captionsEnabled = config
						.getPropertyBoolean(
								JSON.insert("",
										28 - 49),
								this.captionsEnabled);
				this.captionsEnabled = captionConfig
						.getPropertyBoolean(
								Base64.replace(80 + 67,
										""),
								this.captionsEnabled);
				this.captionsEnabled = config
						.getPropertyBoolean(
								JSON.insert("",
										1129 / 246),
								this.captionsEnabled);
				this.captionsEnabled = captionConfig
						.getPropertyBoolean(
								Base64.replace(-49 - 25,
										""),
								this.captionsEnabled);
				this.captionsDelegateClass = config
						.getPropertyStr(
								JSON.insert("",
										15 * 29),
								this.captionsDelegateClass);
				this.captionsDelegateClass = captionConfig
						.getPropertyStr(
								Base64.replace(
										-64 - 54,
										""),
								this.captionsDelegateClass);
			}

			// Cleared even when the context is null, so a reader that had no context keeps its
			// defaults from then on.
			this.propertiesLoaded = false;
		}

	}

	/**
	 * Does nothing unless captions are enabled and no delegate exists yet, so repeated calls reuse
	 * the first delegate. If the factory returns null, a warning names the delegate class and no
	 * provider is chosen.
	 */
	protected void initTimedTextDelegates(TimedTextRequest ttRequest) {
		if (this.captionsEnabled && this.captionsDelegate == null) {
			this.captionsDelegate = VODTimedTextDelegateFactory
					.createInstance(
							this,
							new TimedTextMediaReaderContext(this,
									this.randomAccessReaderClass,
									this.appInstance, this.basePath,
									this.mediaName, this.mediaExtension,
									this.stream, ttRequest),
							this.captionsDelegateClass);
			if (this.captionsDelegate == null) {
				WMSLoggerFactory.getLogger(loggerClass)
						.warn(String.format(JSON.insert("",
								43 - 47), new Object[] {
										warningArg,
										this.captionsDelegateClass }));
			} else {
				// Timed text is indexed before its languages are asked for. Only providers that
				// implement the AMF interface are used, and the first one the map's iteration
				// yields decides the language.
				this.captionsDelegate.indexTimedText();
				Map<String, IVODTimedTextProvider> languageRenditions = this.captionsDelegate
						.determineCaptionLanguages(ttRequest,
								ITimedTextProviderAMF.class);
				if (languageRenditions != null && !languageRenditions.isEmpty()) {
					Iterator it = languageRenditions.keySet().iterator();

					// Use the first language whose provider delivers AMF captions.
					while (it.hasNext()) {
						String lang = (String) it.next();
						IVODTimedTextProvider captionProvider = languageRenditions
								.get(lang);
						if (captionProvider instanceof ITimedTextProviderAMF) {
							this.captionsProvider = (ITimedTextProviderAMF) captionProvider;
							this.captionsLanguageId = lang;
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Fills idxItem with stream facts and chunk entries. Exceptions are logged and not rethrown,
	 * so idxItem may be only partly filled. Caption setup runs after the lock is released.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem idxItem) {
		this.loadProperties(idxItem);
		synchronized (this.lock) {
			try {
				// This default is replaced only for files with no video track, by one of two
				// values chosen by whether audioCodec is 2.
				String mimeType = JSON.insert("", 65 + 40);
				QTAtommoov moov = this.container.getMoovAtom();
				QTAtomtrak traka = moov.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak trakv = moov.getVideoTrack(this.trackIndexVideo);
				double aduration = 0.0D;
				int abitrate = 0;
				double vduration = 0.0D;
				int vbitrate = 0;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				if (traka != null) {
					long atimescale = traka.getMdiaAtom().getTimescale();
					// Duration in seconds is track duration divided by timescale, and bitrate is
					// bytes × 8 / seconds. For example, 1,250,000 bytes over 10 s gives 1,000,000
					// bits per second.
					aduration = (double) traka.getMdiaAtom().getDuration()
							/ (double) atimescale;
					long atotalTrackSize = this.cursor.audioGetTotalTrackSize();
					if (aduration >= 0.0D) {
						abitrate = (int) Math
								.round((double) (atotalTrackSize * 8L)
										/ aduration);
					}

					// These encryption flags live on the base class and are set from each track's
					// sample info.
					super.isPlayReadyEncryptedAudio = traka
							.isPlayReadySampleInfo();
					this.extractCodecInfoAudio(traka,
							idxItem.getCodecInfoAudio());
				}

				if (trakv != null) {
					QTAtomstbl stbl = trakv == null ? null
							: trakv.getMdiaAtom().getMinfAtom().getStblAtom();
					long vtimescale = trakv.getMdiaAtom().getTimescale();
					vduration = (double) trakv.getMdiaAtom().getDuration()
							/ (double) vtimescale;
					long vtotalTrackSize = this.cursor.videoGetTotalTrackSize();
					if (vduration >= 0.0D) {
						vbitrate = (int) Math
								.round((double) (vtotalTrackSize * 8L)
										/ vduration);
					}

					super.isPlayReadyEncryptedVideo = trakv
							.isPlayReadySampleInfo();
					this.extractCodecInfoVideo(trakv,
							idxItem.getCodecInfoVideo());
					// Dimensions stay at -1 without a sample table, and the checks below then
					// leave idxItem's values unchanged.
					if (stbl != null) {
						width = stbl.getFrameWidth();
						height = stbl.getFrameHeight();
						displayWidth = stbl.getDisplayWidth();
						displayHeight = stbl.getDisplayHeight();
					}
				} else {
					mimeType = this.audioCodec == 2
							? Base64.replace(17 * 3,
									"")
							: Base64.replace(-1 - -29,
									"");
				}

				// Metadata is stored both as raw bytes and as a Base64 string encoded with option
				// 8.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils
						.extractMetaDataBytes(this);
				if (metaDataBytes != null) {
					idxItem.setMetaDataBytes(metaDataBytes);
					idxItem.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}

				idxItem.setDuration(this.duration);
				idxItem.setAudioBitrate(abitrate);
				idxItem.setVideoBitrate(vbitrate);
				// Calculated bitrate is the sum of the two track bitrates; a missing track
				// contributes 0.
				idxItem.setCalculatedBitrate(abitrate + vbitrate);
				if (width > 0) {
					idxItem.setWidth(width);
				}

				if (height > 0) {
					idxItem.setHeight(height);
				}

				if (displayWidth > 0) {
					idxItem.setDisplayWidth(displayWidth);
				}

				if (displayHeight > 0) {
					idxItem.setDisplayHeight(displayHeight);
				}

				if (avcLevel > 0) {
					idxItem.setAvcLevel(avcLevel);
				}

				if (avcProfile > 0) {
					idxItem.setAvcProfile(avcProfile);
				}

				idxItem.setMimeType(mimeType);
				// Play start and duration are in milliseconds; a value of 0 or less disables each
				// limit.
				long clipStartTimecode = idxItem.getPlayStart();
				long clipDurationMillis = idxItem.getPlayDuration();
				boolean createDefaultIndex = true;
				int indexCnt = 0;
				long startTimecode = 0L;
				long lastTimecode = startTimecode;
				long startSample = 0L;
				long lastSample = startSample;
				boolean clipStarted = false;
				int vkfCnt = this.cursor.getVideoKeyFrameCount();
				if (vkfCnt > 0) {
					// Split the file into chunks on video key frames.
					for (int i = 0; i < vkfCnt; ++i) {
						// Key-frame entries with a negative sample number are skipped.
						long sample = this.cursor.getVideoKeyFrameSample(i);
						if (sample >= 0L) {
							long timecode = this.cursor
									.videoSampleToTimecode(sample);
							long timeMillis = this.cursor
									.videoTimecodeToTimeMillis(timecode);
							// Before the clip starts, each earlier key frame is remembered. The
							// first one at or after the start is kept only if it is within
							// tolerance. For example, with start 5000, key frames at 4000 and 8000
							// and tolerance 500, the gap is 3000, so the chunk starts at 4000.
							if (!clipStarted && clipStartTimecode > 0L) {
								if (timeMillis < clipStartTimecode) {
									lastSample = sample;
									lastTimecode = timeMillis;
									continue;
								}

								if (Math.abs(timeMillis
										- clipStartTimecode) < (long) this.playStartToleranceMillis) {
									startTimecode = timeMillis;
									startSample = sample;
								} else {
									startTimecode = lastTimecode;
									startSample = lastSample;
								}
							}

							clipStarted = true;
							// When a key frame reaches the clip end, one last chunk runs to the
							// smaller of the clip end and the file duration. The loop then stops
							// and the default tail chunk is skipped.
							if (clipDurationMillis > 0L && timeMillis >= clipStartTimecode + clipDurationMillis) {
								HTTPStreamerSanJoseIndexItemH264 idxItemH264 = new HTTPStreamerSanJoseIndexItemH264();
								++indexCnt;
								idxItemH264.setIndex(indexCnt);
								idxItemH264.setStartTimecode(startTimecode);
								idxItemH264
										.setStopTimecode(Math.min(clipStartTimecode
												+ clipDurationMillis, this.duration));
								idxItemH264.setStartVideoSample(startSample);
								// A last sample of -2 marks a chunk closed by the clip end,
								// distinct from the -1 of the tail chunk.
								idxItemH264.setLastVideoSample(-2L);
								idxItem.addIndexItem(idxItemH264);
								createDefaultIndex = false;
								break;
							}

							// For example, with key frames every 4000 ms and a threshold of 9850,
							// the frame at 12000 closes chunk [0, 12000] and starts the next one.
							if (timeMillis - startTimecode >= (long) (this.chunkDurationMillis - this.chunkPaddingMillis)) {
								HTTPStreamerSanJoseIndexItemH264 idxItemH264 = new HTTPStreamerSanJoseIndexItemH264();
								++indexCnt;
								idxItemH264.setIndex(indexCnt);
								idxItemH264.setStartTimecode(startTimecode);
								idxItemH264.setStopTimecode(timeMillis);
								idxItemH264.setStartVideoSample(startSample);
								idxItemH264.setLastVideoSample(sample);
								idxItem.addIndexItem(idxItemH264);
								// The closing key frame becomes the next chunk's start, so chunks
								// share boundary frames.
								startTimecode = timeMillis;
								startSample = sample;
							}
						}
					}

					// The open tail chunk runs from the last start to the clip end or the file
					// end.
					if (createDefaultIndex && vkfCnt > 0) {
						HTTPStreamerSanJoseIndexItemH264 idxItemH264 = new HTTPStreamerSanJoseIndexItemH264();
						++indexCnt;
						idxItemH264.setIndex(indexCnt);
						idxItemH264.setStartTimecode(startTimecode);
						if (clipDurationMillis > 0L) {
							idxItemH264.setStopTimecode(Math.min(clipStartTimecode + clipDurationMillis, this.duration));
						} else {
							idxItemH264.setStopTimecode(this.duration);
						}

						idxItemH264.setStartVideoSample(startSample);
						idxItemH264.setLastVideoSample(-1L);
						idxItem.addIndexItem(idxItemH264);
					}
				} else {
					// No key frames: split by fixed chunk duration.
					startTimecode = 0L;
					if (clipStartTimecode > 0L) {
						startTimecode = clipStartTimecode;
					}

					indexCnt = 0;
					long endTimecode = this.duration;
					if (clipDurationMillis > 0L) {
						endTimecode = Math.min(this.duration, clipStartTimecode + clipDurationMillis);
					}

					long chunkDurationMillis;
					do {
						chunkDurationMillis = (long) this.chunkDurationMillis;
						if (startTimecode + chunkDurationMillis > endTimecode) {
							chunkDurationMillis = endTimecode - startTimecode;
						}

						if (chunkDurationMillis <= 0L) {
							break;
						}

						HTTPStreamerSanJoseIndexItemH264 idxItemH264 = new HTTPStreamerSanJoseIndexItemH264();
						++indexCnt;
						idxItemH264.setIndex(indexCnt);
						idxItemH264.setStartTimecode(startTimecode);
						idxItemH264.setStopTimecode(startTimecode + chunkDurationMillis);
						// Both samples are -1 because no key frames exist to anchor a chunk.
						idxItemH264.setStartVideoSample(-1L);
						idxItemH264.setLastVideoSample(-1L);
						idxItem.addIndexItem(idxItemH264);
						startTimecode += chunkDurationMillis;
					} while (startTimecode < endTimecode);
				}

				IHTTPStreamerSession httpSession = idxItem.getIndex()
						.getHttpStreamerSession();
				if (httpSession != null) {
					// The file length and duration in seconds are registered with the session
					// under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(
							idxItem.getStreamName(), this.length,
							(double) this.duration / 1000D);
					httpSession.putFileInfo(idxItem.getStreamName(), fileInfo);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class)
						.error(JSON.insert("", 51 * 15) + e.toString());
			}
		}

		// This runs after indexing, outside the lock, and stores the caption request before the
		// delegates are built.
		if (this.captionsEnabled) {
			this.captionRequest = idxItem.getIndex().getCaptionRequest();
			this.initTimedTextDelegates(idxItem.getIndex().getCaptionRequest());
		}

	}

	/**
	 * Reads one indexed chunk under the lock and appends its packets to the packetizer chunk.
	 * Errors are logged and printed; the packetizer chunk may then hold only some packets and no
	 * start or duration.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem idxItem,
			IHTTPStreamerSanJoseIndexItem idxItemH264,
			LiveStreamPacketizerSanJoseChunk streamPacketizerChunk, int bitrate) {
		synchronized (this.lock) {
			try {
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerSanJoseIndex idx = idxItem.getIndex();
				if (idx != null) {
					httpSession = idx.getHttpStreamerSession();
				}

				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = idxItemH264.getStartTimecode();
				// Chunk duration is stop minus start, so an entry stopping at 12000 that started
				// at 4000 lasts 8000 ms.
				mediaChunk.timecodeDuration = idxItemH264.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) idxItemH264).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) idxItemH264).getLastVideoSample();
				// The chunk target is the configured duration, not this entry's actual length.
				mediaChunk.chunkDurationTarget = this.chunkDurationMillis;
				mediaChunk.bitrate = bitrate;
				// The base class fills mediaChunk.packets for the given time and sample range.
				this.fillChunk(httpSession, mediaChunk);
				Iterator packetIterator = mediaChunk.packets.iterator();

				while (packetIterator.hasNext()) {
					MediaReaderH264Packet pkt = (MediaReaderH264Packet) packetIterator
							.next();
					int type = pkt.getPacketType();
					AMFPacket packet = pkt.getPacket();
					long timecode = packet.getAbsTimecode();
					byte[] packetBuffer = packet.getData();
					int offset = 0;
					int len = packetBuffer.length - offset;
					// Each packet is written as header, whole data buffer and footer, all using
					// the same length.
					streamPacketizerChunk.addRTMPHeader(type, len, timecode);
					streamPacketizerChunk
							.addBlock(packetBuffer, offset, len);
					streamPacketizerChunk.addRTMPFooter(len);
				}

				streamPacketizerChunk
						.setStartTimecode(mediaChunk.timecodeStart);
				streamPacketizerChunk
						.setDuration(mediaChunk.timecodeDuration);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(
						Base64.replace(366 / 91,
								"") + e.toString());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Needs both a delegate and a chosen provider. Captions are fetched for the range from the
	 * chunk start to start plus duration, and the track index falls back to 99 when no rendition
	 * is found.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetList,
			MediaReaderH264Chunk chunk) {
		if (this.captionsDelegate == null) {
			return;
		}
		if (this.captionsProvider == null) {
			return;
		}
		long rangeStart = chunk.timecodeStart;
		long rangeEnd = chunk.timecodeStart + chunk.timecodeDuration;
		int trackIndex = 99;
		TimedTextLanguageRenditionAMF rendition = this.captionsProvider
				.getLanguageRenditionAMF(this.captionsLanguageId);
		if (rendition != null) {
			trackIndex = rendition.getTrackIndex();
		}
		TreeMap<Long, TimedTextAMF> timedTextEntries = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet dataSet = this.captionsProvider
				.getTimedTextAMF(this.captionsLanguageId, rangeStart,
						rangeEnd);
		if (dataSet == null) {
			return;
		}
		// Copying into a TreeMap lets each removal of firstKey take captions in ascending key
		// order.
		timedTextEntries.putAll(dataSet.getTimedTextMap());
		if (timedTextEntries.isEmpty()) {
			return;
		}
		TimedTextAMF timedTextAMF = timedTextEntries
				.remove(Long.valueOf(timedTextEntries.firstKey()
						.longValue()));
		long timecode = timedTextAMF.getStartTime();
		int index = 0;
		MediaReaderH264Packet[] packetArr = packetList
				.toArray(new MediaReaderH264Packet[packetList.size()]);
		// Insert each caption in front of the packet position it reaches, in start-time order.
		for (MediaReaderH264Packet pkt : packetArr) {
			if (timecode <= pkt.getTimecode()) {
				packetList.add(index++, this.createCaptionPacket(
						timedTextAMF, timecode, trackIndex));
				timedTextAMF = null;
				if (timedTextEntries.isEmpty()) {
					break;
				}

				timedTextAMF = timedTextEntries.remove(Long
						.valueOf(timedTextEntries.firstKey().longValue()));
				timecode = timedTextAMF.getStartTime();
			}

			++index;
		}

		// The caption still pending when the packets run out is appended at the end of the list.
		if (timedTextAMF != null) {
			packetList.add(this.createCaptionPacket(timedTextAMF, timecode,
					trackIndex));
		}
	}

	private final MediaReaderH264Packet createCaptionPacket(
			TimedTextAMF timedTextAMF, long timecode, int trackIndex) {
		byte[] serializedAMF = this.buildCaptionAMFData(timedTextAMF,
				trackIndex).serialize(0);
		AMFPacket amfPacket = new AMFPacket();
		// Type 18 is the RTMP data message type; the timecode is stored in milliseconds.
		amfPacket.setType(18);
		amfPacket.setAbsTimecode(timecode);
		amfPacket.setDataBuffer(serializedAMF);
		// Multiplying by 90 turns milliseconds into the 90 kHz clock; for example, 150 ms becomes
		// 13500.
		return new MediaReaderH264Packet(amfPacket, timecode * 90L,-1, 0, false);
	}

	private final AMFDataList buildCaptionAMFData(TimedTextAMF timedTextAMF,
			int trackIndex) {
		AMFDataList amfData = new AMFDataList();
		AMFDataObj amfPayload = new AMFDataObj();
		// The list holds the caption's text type, followed by an object carrying the text, the
		// track index and the language id.
		amfData.add(new AMFDataItem(timedTextAMF.getTextType()));
		amfData.add(amfPayload);

		amfPayload.put(Base64.replace(110 - 99,
				""), new AMFDataItem(timedTextAMF.getText()));
		amfPayload.put(JSON.insert("", -19 - 21), new AMFDataItem(trackIndex));
		amfPayload.put(Base64.replace(35 * 29,
				""), new AMFDataItem(timedTextAMF.getLanguageId()));
		return amfData;
	}

	static {
		// Used as the first format argument of the warning logged when no caption delegate can be
		// created.
		warningArg = JSON.insert("", 84 + 91);
	}
}
