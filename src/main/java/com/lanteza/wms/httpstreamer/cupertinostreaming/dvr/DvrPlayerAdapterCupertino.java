/*
 * Turns recorded DVR data into two things a segmented-streaming player fetches: playlist text
 * listing the chunks, and the transport-stream chunks themselves. For a playlist, the request is
 * rescaled to the DVR time scale, matched to manifest entries, shifted with any multi-bitrate
 * alignment data, and written out as header lines, optional key lines and one duration and path
 * line per entry. For a chunk, stored audio and video chunks are parsed into FLV-style AMF
 * packets, sorted together, and fed to a DvrCupertinoTSPacketizer. Before audio packets reach the
 * packetizer, their timestamps are rebuilt from a running sample count and bundled into groups.
 * When the store has an encryption delegate, its per-chunk info feeds both the playlist key lines
 * and the packetizer's encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Relies on DvrPlayerAdapterBase for entry lookup, shifting, DVR properties and the encryption
 * delegate, and adds only the playlist text and chunk packaging.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {

	private static final Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message below.
	 */
	private static final Object logPrefix = Base64.replace(101 + 38, "");

	/**
	 * Per-instance monitor held while an encryptor is built and attached to a packetizer.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the log cap in convertDvrChunks counts encryptor failures across all adapter
	 * instances together.
	 */
	private static int encryptorErrorCount = 0;

	/**
	 * Starts from the base class debug flag and lets a boolean application property override it;
	 * the base value is the default when the property is absent.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext) {
		boolean debug = super.isDebug(httpContext);
		if (httpContext != null) {
			debug = httpContext.getProperties().getPropertyBoolean(Base64.replace(121 + 120, ""), debug);
		}
		return debug;
	}

	/**
	 * Entry point for a single-stream playlist: logs and returns null for a missing store or
	 * request, otherwise finds the matching manifest entries and hands them to the list-based
	 * overload. Any exception is logged and turns into a null result.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, boolean forceLiveStream, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentData) {
		if (dvrStore == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 5 * 7), logPrefix, dvrStore));
			return null;
		}
		if (isDebug(httpContext)) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 45 * 47), logPrefix, dvrStore.getContextStr(), playlistRequest));
		}
		if (playlistRequest == null)
			return null;
		// Playlist requests arrive in player time and are mapped through the manifest's time map,
		// because getEntries works in DVR time; the overload below still receives the original
		// request.
		DvrPlaylistRequest rescaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);
		try {
			List<DvrManifestEntry> dvrEnts = getEntries(dvrStore, rescaledRequest, true);
			if (dvrEnts == null || dvrEnts.isEmpty())
				return null;
			return getAbsolutePlaylist(httpContext, dvrStore, forceLiveStream, dvrEnts, playlistRequest, alignmentData);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 690 / 132), logPrefix, dvrStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Multi-bitrate variant of the method above; it differs only in how entries are looked up and
	 * in passing false where the single-stream path passes true.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, boolean forceLiveStream, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentData) {

		if (dvrStore != null && isDebug(httpContext)) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 463 / 137), logPrefix, dvrStore.getContextStr(), playlistRequest));
		}

		if (dvrStore == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 93 - 26), logPrefix, dvrStore));
			return null;
		}


		DvrPlaylistRequest rescaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);
		try {
			List<DvrManifestEntry> dvrEnts = null;
			// forceLiveStream selects the getEntries overload with the leading 8; either way an
			// empty or null result ends with null before any text is built.
			if (forceLiveStream) {
				dvrEnts = getEntries(8, dvrStore, rescaledRequest, false);
				if (dvrEnts == null || dvrEnts.isEmpty())
					return null;

			} else {
				dvrEnts = getEntries(dvrStore, rescaledRequest, false);
				if (dvrEnts == null || dvrEnts.isEmpty())
					return null;
			}

			return getAbsolutePlaylist(httpContext, dvrStore, forceLiveStream, dvrEnts, playlistRequest, alignmentData);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", -28 - 39), logPrefix, dvrStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the playlist bytes. httpContext must be a
	 * HTTPStreamerApplicationContextCupertinoStreamer, since it is cast for the version and TS
	 * settings; a wrong type throws inside the try and yields null. Returns null when no entries
	 * remain after shifting.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, boolean forceLiveStream, List<DvrManifestEntry> dvrEnts, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentData) {
		try {
			if (dvrEnts == null || dvrEnts.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(-30 - 10, ""), logPrefix));
				return null;
			}

			if (playlistRequest == null)
				return null;

			boolean isLive = playlistRequest.isLiveRequest();
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (dvrStore != null) {
				// The playlist counts as live only when both the request and the store say so; a
				// null store leaves the request's flag alone.
				isLive = isLive && dvrStore.isLive();
				if (alignmentData != null) {
					alignmentEntry = alignmentData.get(dvrStore.getStreamName());
				}
			}

			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(httpContext);
			// The adapter context can force either way, and the force-live flag is checked first,
			// so it wins when both are set.
			if (adapterContext.forceLivePlaylist) {
				isLive = true;
			} else if (adapterContext.forceNonLivePlaylist) {
				isLive = false;
			}

			// Shifting applies the multi-bitrate alignment so renditions share index numbers and
			// times; the shifted index, not the manifest index, numbers the lines below.
			List<DvrMbrShiftedEntry> shiftEntries = dvrEntriesToShiftedEntries(httpContext, dvrStore, dvrEnts, playlistRequest, alignmentData);
			if (!CollectionUtils.isEmpty(shiftEntries)) {

				int sequenceNumber = 0;
				DvrMbrShiftedEntry firstEntry = shiftEntries.get(0);
				if (firstEntry != null) {
					// The first shifted entry's index becomes the playlist's starting sequence
					// number, e.g. entries shifted to 120..125 start at 120.
					sequenceNumber = (int) firstEntry.index;
				}

				// Computed over all shifted entries, so the header value covers the longest chunk
				// listed.
				int maxDurationSecs = getMaxDurationSeconds(shiftEntries);
				// A version header line is written only when the configured version is positive.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) httpContext).getExtXVersion();

				boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) httpContext).isPacketizeAllStreamsAsTS();
				StringBuffer sb = new StringBuffer();
				sb.append(JSON.insert("", 48 - -39));
				if (extXVersion > 0) {
					sb.append(Base64.replace(629 / 123, "").replace("", extXVersion + "") + "\n");
				}
				sb.append(Base64.replace(39 + 69, "") + (adapterContext.allowCaching ? Base64.replace(882 / 128, "") : JSON.insert("", 73 + 20)) + "\n");
				sb.append(Base64.replace(-20 - -50, "") + maxDurationSecs + "\n");
				sb.append(JSON.insert("", 399 / 88) + sequenceNumber + "\n");
				// This extra line is appended only for non-live playlists, after the sequence line
				// and before any chunk lines.
				if (!isLive)
					sb.append(JSON.insert("", 59 - 24));

				String chunkName = Base64.replace(32 - 24, "");
				// Non-forced playlists and contexts that packetize everything as TS use one fixed
				// chunk name; otherwise the name depends on the audio codec at the playlist start.
				if (forceLiveStream == false || packetizeAllStreamsAsTS) {
					sb.append(buildChunkLines(chunkName, httpContext, dvrStore, shiftEntries, alignmentEntry));
				} else {
					String multibitratePlaylistName = JSON.insert("", 45 * 41);

					if (dvrStore != null) {
						IDvrManifest dvrManifest = dvrStore.getManifest();
						if (dvrManifest != null) {

							DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry) {
								MediaCodecInfoAudio codecInfoAudio = codecEntry.getAudioCodec();
								// Codec id 2 is the MP3 id that extractAudioInfoFromPacket also
								// handles, and it switches to a separate chunk name.
								if (codecInfoAudio.getCodecId() == 2) {
									multibitratePlaylistName = Base64.replace(59 - 58, "");
								}
							}
						}
					}

					sb.append(buildChunkLines(multibitratePlaylistName, httpContext, dvrStore, shiftEntries, alignmentEntry));
				}

				if (isDebug(httpContext))
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 21 * 13), logPrefix, dvrStore == null ? Base64.replace(-47 - -22, "") : dvrStore.getContextStr(), sb.toString()));
				byte[] out = sb.toString().getBytes();
				return out;

			} else {
				// Nothing could be shifted; details are logged only when the multi-bitrate debug
				// option is on, and the method returns null.
				if (isMbrDebugOnEmptyShiftedEntries(httpContext)) {
					logDetailsWhenShiftingFails(dvrStore, dvrEnts, playlistRequest, alignmentData);
				}
			}
			return null;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", -44 - 56), logPrefix, dvrStore == null ? JSON.insert("", -4 - 45) : dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the longest shifted entry in seconds, rounded as round(ms/1000 + 0.5): 9800 ms gives
	 * round(10.3) = 10, while 10000 ms gives round(10.5) = 11. An empty or null list gives 2.
	 */
	private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> shiftEntries) {
		if (shiftEntries == null || shiftEntries.isEmpty())
			return 2;

		long maxDurationMS = 0;
		for (DvrMbrShiftedEntry entry : shiftEntries) {
			long durationMS = entry.stop - entry.start;
			if (durationMS > maxDurationMS) {
				maxDurationMS = durationMS;
			}
		}
		maxDurationMS = Math.round(((double) maxDurationMS) / 1000.0 + .5);
		return (int) maxDurationMS;
	}

	/**
	 * Emits, for each shifted entry, an optional key line, a duration line and a path line. Null
	 * entries or entries without a manifest entry are skipped. A null list gives an empty string.
	 */
	private final String buildChunkLines(String playlistName, IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStore, List<DvrMbrShiftedEntry> shiftEntries, DvrPlaylistAlignmentEntry alignmentEntry) {

		StringBuffer sb = new StringBuffer();

		if (shiftEntries == null)
			return "";

		String lastChunkKeyLine = "";
		boolean useFloatingPointDurations = true;
		if (httpStreamerContext != null)
			useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext).isFloatingPointDurations();

		int numEnts = shiftEntries.size();
		String baseName = resolveMediaName(dvrStore);

		int startIndex = 0;
		DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStore);
		if (numEnts > 0) {
			for (int i = startIndex; i < numEnts; i++) {
				DvrMbrShiftedEntry shiftEntry = shiftEntries.get(i);
				if (shiftEntry == null || shiftEntry.entry == null) {
					continue;
				}

				DvrManifestEntry entry = shiftEntry.entry;
				long entSizeMS = shiftEntry.stop - shiftEntry.start;
				CupertinoEncInfo encInfo = null;
				long index = entry.getIndex();

				if (encInfoDelegate != null) {
					// Encryption info is asked for only when the manifest entry is a
					// DvrManifestChunkEntry; info of any type other than CupertinoEncInfo is
					// logged and ignored.
					if ((Object) entry instanceof DvrManifestChunkEntry) {

						IDvrEncryptionInfo chunkEncInfo = encInfoDelegate.getEncryptionInfo(1, (int) index, entry, httpStreamerContext, dvrStore);
						if (chunkEncInfo != null) {
							if (chunkEncInfo instanceof CupertinoEncInfo) {
								encInfo = (CupertinoEncInfo) chunkEncInfo;
							} else {
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 41 * 3), logPrefix, chunkEncInfo));
								encInfo = null;
							}
						}
					}
				}
				if (encInfo != null && encInfo.isValid()) {
					String chunkKeyLine = buildEncryptionKeyTag(encInfo);
					// A key line is written only when it differs from the last one written, so a
					// run of chunks sharing one key gets a single key line above the first of
					// them.
					if (chunkKeyLine != null && !chunkKeyLine.equals(lastChunkKeyLine)) {
						sb.append(chunkKeyLine);
						lastChunkKeyLine = chunkKeyLine;
					}
				}

				String chunkSizeString = "";
				// Floating-point mode writes milliseconds divided by 1000.0, e.g. 4000 ms as 4.0
				// and 3989 ms as 3.989; otherwise the conversion is left to
				// millisToSecondsDuration.
				if(useFloatingPointDurations) {
					chunkSizeString += entSizeMS / 1000.0 + "";
				}
				else {
					chunkSizeString += LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entSizeMS) + "";
				}
				sb.append(Base64.replace(917 / 175, "") + chunkSizeString + "" + "\n");

				// The path template is filled with the store's media name, the shifted index and
				// the playlist name, so each rendition points at its own chunk names.
				String chunkPath = JSON.insert("", 58 - 6).replace("", baseName).replace(Base64.replace(831 / 185, ""), "" + shiftEntry.index).
						replace(Base64.replace(785 / 198, ""), playlistName);
				sb.append(String.format(Base64.replace(49 * 39, ""), JSON.insert("", 12 - 6), Base64.replace(362 / 87, "")).
						replace(Base64.replace(237 / 64, ""), chunkPath));

				sb.append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the key line for one chunk, or null when the method is not reported in playlists or
	 * when the key-header form has no URL. Optional attributes follow the method name: IV as hex,
	 * key format and key format version, each added only when non-null.
	 */
	private final String buildEncryptionKeyTag(CupertinoEncInfo encInfo) {
		String methodAndKey = null;
		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) {

			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {

				String encUrlString = encInfo.getEncUrl();
				if (encUrlString == null) {
					return methodAndKey;
				}

				String commaSep = "";
				byte[] ivBytes = encInfo.getEncIVBytes();
				// The IV is written as a hex string of the raw bytes returned by getEncIVBytes.
				if (ivBytes != null) {
					commaSep += Base64.replace(25 - -8, "") + BufferUtils.encodeHexString(ivBytes);
				}

				if (encInfo.getEncKeyFormat() != null) {
					commaSep += JSON.insert("", 1301 / 192) + encInfo.getEncKeyFormat() + "";
				}

				if (encInfo.getEncKeyFormatVersion() != null) {
					commaSep += JSON.insert("", 396 / 57) + encInfo.getEncKeyFormatVersion() + "";
				}

				String methodString = CupertinoEncInfo.encMethodToString(encInfo.getEncMethod());
				methodAndKey = JSON.insert("", 104 - 62).replace("", methodString) + commaSep + "\n";

				String quote = "";
				if (encUrlString.indexOf("") >= 0) {
					quote = "";
				}
				methodAndKey = methodAndKey.replace(Base64.replace(41 * 27, ""), encUrlString + quote + JSON.insert("", 36 - 52));
			}

			// When a method counts both as key-header and PlayReady, a present PlayReady header
			// replaces the key-header text built above, with the IV line placed before it.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {

				String playReadyHeaderString = encInfo.getEncPlayReadyHeader();
				if (playReadyHeaderString != null) {

					String encParams = "";
					byte[] ivBytes = encInfo.getEncIVBytes();
					if (ivBytes != null) {
						encParams += JSON.insert("", -59 - -24) + BufferUtils.encodeHexString(ivBytes) + "\n";
					}

					methodAndKey = encParams + Base64.replace(428 / 93, "").replace("", playReadyHeaderString) + "\n";
				}
			}
		}
		return methodAndKey;
	}

	/**
	 * A null store gives a fixed default name; any other store must be a DvrStreamStoreBase, or
	 * the cast throws.
	 */
	private final String resolveMediaName(IDvrStreamStore dvrStore) {
		String baseName = Base64.replace(-6 - 34, "");
		if (dvrStore != null) {
			DvrStreamStoreBase dssb = (DvrStreamStoreBase) dvrStore;
			baseName = dssb.getCupertinoMediaName();
		}
		return baseName;
	}

	/**
	 * Builds one TS chunk from the stored audio and/or video chunk and returns it as a
	 * LiveStreamPacketizerCupertinoChunk, or null when the store is missing, neither track is
	 * complete, or anything throws. timecodeOffset is added to the start time and to every parsed
	 * packet.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, int chunkMode, DvrManifestEntry videoDvrEntry, DvrChunk videoDvrChunk, DvrManifestEntry audioDvrEntry, DvrChunk audioDvrChunk, DvrManifestEntry muxedDvrEntry,
			DvrChunk muxedDvrChunk, long timecodeOffset) {

		try {
			if (dvrStore == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 8 - 20), logPrefix));
				return null;
			}
			boolean isDebug = isDebug(httpContext);
			if (isDebug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(54 - 23, ""), logPrefix, dvrStore.getContextStr(), chunkMode, videoDvrEntry, audioDvrEntry, timecodeOffset));
			}

			boolean hasVideo = videoDvrEntry != null && videoDvrChunk != null;
			boolean hasAudio = audioDvrEntry != null && audioDvrChunk != null;
			// A track counts only when both its manifest entry and its chunk are present; with
			// neither present there is nothing to packetize.
			if (hasVideo == false && hasAudio == false) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 45 - 40), logPrefix, dvrStore.getContextStr(), audioDvrEntry, videoDvrEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(httpContext);
			// Number of audio packets bundled into one holder before it goes to the packetizer;
			// defaults to 3 when the store property is unset.
			int audioBlockCount = dvrStore.getProperties().getPropertyInt(JSON.insert("", 83 + 16), 3);

			long startTimecode = 0;

			long stopTimecode = 0;

			int dvrChunkIndex = 0;

			// When both tracks exist, the video entry supplies the start, stop and chunk index, so
			// the chunk's timing and encryption index follow the video.
			if (hasVideo) {
				// Use the video to drive the ts in playback.
				if (videoDvrEntry != null) {
					startTimecode = videoDvrEntry.getStartTimecode();
					stopTimecode = videoDvrEntry.getStopTimecode();
					dvrChunkIndex = videoDvrEntry.getIndex();
				}
			} else {
				if (audioDvrEntry != null) {
					startTimecode = audioDvrEntry.getStartTimecode();
					stopTimecode = audioDvrEntry.getStopTimecode();
					dvrChunkIndex = audioDvrEntry.getIndex();
				}
			}

			// Chunk start in milliseconds, e.g. an entry starting at 60000 with offset 500 gives
			// 60500.
			long timecode = startTimecode + timecodeOffset;

			int audioFormat = -1;
			int videoFormat = -1;
			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;

			int audioSampleRate = -1;
			int audioSamplesPerFrame = -1;

			// Formats default to 10 for audio and 7 for video when the chunk carries no codec
			// info; sample rate and samples per frame then stay -1 until extracted from a packet.
			if (hasAudio) {
				audioFormat = 10;
				audioCodecInfo = audioDvrChunk.getMediaInfoAudio();
				if (audioCodecInfo != null) {
					audioFormat = audioCodecInfo.getCodecId();
					audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo) {
				videoFormat = 7;
				videoCodecInfo = videoDvrChunk.getMediaInfoVideo();
				if (videoCodecInfo != null) {
					videoFormat = videoCodecInfo.getCodecId();
				}
			}

			long timecode90 = timecode * 90;

			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();

			CupertinoEncInfo encInfo = null;
			DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStore);
			if (encInfoDelegate != null) {

				IDvrEncryptionInfo chunkEncInfo = null;
				// Encryption info is asked for with the video entry when it is a chunk entry, else
				// with the audio entry; both use the index chosen above.
				if (hasVideo && (Object) videoDvrEntry instanceof DvrManifestChunkEntry) {
					chunkEncInfo = encInfoDelegate.getEncryptionInfo(1, dvrChunkIndex, videoDvrEntry, httpContext, dvrStore);
				} else if (hasAudio && (Object) audioDvrEntry instanceof DvrManifestChunkEntry) {
					chunkEncInfo = encInfoDelegate.getEncryptionInfo(1, dvrChunkIndex, audioDvrEntry, httpContext, dvrStore);
				}
				if (chunkEncInfo != null) {
					if (!(chunkEncInfo instanceof CupertinoEncInfo)) {
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(71 + 105, ""), logPrefix, chunkEncInfo));
						chunkEncInfo = null;
					}
				}

				if (chunkEncInfo != null && chunkEncInfo instanceof CupertinoEncInfo) {
					encInfo = (CupertinoEncInfo) chunkEncInfo;
					if (encInfo.isValid()) {
						// we need to construct an encryptor
						synchronized (encryptorLock) {
							encInfo.setEncMethodIfNotSet();
							try {
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
								encryptor.init(encInfo, dvrChunkIndex);
								packetizer.setEncryptor(encryptor);
							} catch (Exception e) {
								// At most 8 failures are logged, counted across all instances;
								// after that, failures are silent.
								if (encryptorErrorCount < 8) {
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(603 / 149, ""), logPrefix, dvrStore.getContextStr(), dvrChunkIndex, encInfo, e.getMessage(),
											videoDvrEntry, audioDvrEntry), e);
									encryptorErrorCount++;
									e.printStackTrace();
								}
							}
						}
					} else {
						encInfo = null;
					}
				}
			}

			// The chunk is never marked cacheable and takes its index, start time and stream mode
			// from the values gathered above.
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(dvrChunkIndex);
			chunk.setStartTimecode(timecode);
			chunk.setCacheable(false);
			chunk.setStreamMode(chunkMode);
			// Duration is the entry's stop minus start, taken from the same entry as the start
			// time.
			chunk.setDuration(stopTimecode - startTimecode);

			if (encInfo != null) {
				chunk.setEncUrl(encInfo.getEncUrl());
				chunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				chunk.setEncMethod(encInfo.getEncMethod());
				chunk.setEncIVBytes(encInfo.getEncIVBytes());
				chunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}

			if (hasAudio) {
				chunk.setCodecInfoAudio(audioCodecInfo);
			}

			if (hasVideo) {
				chunk.setCodecInfoVideo(videoCodecInfo);
			}

			packetizer.init(chunk, adapterContext, chunkMode, videoFormat, videoCodecInfo, audioFormat, audioCodecInfo, timecode);

			DvrChunkToAMFPacketParser dvrPacketParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo) {
				// Both tracks are parsed with the same offset, so their packet times stay
				// comparable after merging.
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoDvrChunk, timecodeOffset);
			}
			long offset90 = 0;

			List<AMFPacket> audioPackets = null;
			if (hasAudio) {
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioDvrChunk, timecodeOffset);
				UUIDDvrHeaderData headerData = dvrPacketParser.extractHeaderInfo(audioDvrChunk);
				if (headerData != null) {
					// offset90 is the gap between the header's 90 kHz start and its millisecond
					// start times 90, e.g. 90050 - 1000*90 = 50. A gap over 180 ticks (2 ms) is
					// dropped to 0.
					offset90 = headerData.packetStart90 - (headerData.packetStart * 90);
					if (Math.abs(offset90) > 180L) {
						offset90 = 0L;
					}
				}
			}

			// Sample rate and samples per frame are needed for timestamp smoothing; when the codec
			// info lacks them they are read from the first audio packet.
			if (hasAudio && audioPackets != null && (audioSampleRate == -1 || audioSamplesPerFrame == -1)) {
				MediaCodecInfoAudio audioCodecInfoExtracted = extractAudioInfoFromPacket(audioFormat, audioPackets.get(0));
				if (audioCodecInfoExtracted != null) {
					audioSampleRate = audioCodecInfoExtracted.getAudioSampleFrequency();
					audioSamplesPerFrame = audioCodecInfoExtracted.getAudioSamplesPerFrame();
				}
			}

			List<AMFPacket> packets = new ArrayList<AMFPacket>();

			if (audioPackets != null && !audioPackets.isEmpty()) {
				// For MP3 the first audio packet is removed before merging; the info extraction
				// above has already read it.
				if (audioFormat == 2) {
					AMFPacket discardedPacket = audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty()) {
				packets.addAll(videoPackets);
			}

			// Sorted with PacketTimeComparator into one merged list; the smoothing below compares
			// each audio packet with the previous one in this order.
			Collections.sort(packets, new PacketTimeComparator(this));

			CupertinoPacketHolder audioHolder = null;
			int audioCount = 0;

			int sampleRate = -1;
			long audioCalculatedFrameCount = 0;

			for (AMFPacket packet : packets) {

				int type = packet.getType();

				CupertinoPacketHolder holder = packetToHolder(packet);
				packet.setAbsTimecode(holder.getTimecode());

				// Audio is processed only when sample rate and samples per frame are known;
				// otherwise audio packets fall through and are left out. Video packets go straight
				// to the packetizer with the video codec info.
				if (type == 8 && audioSampleRate > 0 && audioSamplesPerFrame > 0) {

					long packetTimecodeMS = holder.getTimecode();
					long packetTimecode90 = (packetTimecodeMS * 90) + offset90;

					if (audioFormat == 10 || audioFormat == 2) {

						// The first audio packet seeds the running sample count from its time,
						// e.g. 1000 ms at 44100 Hz with no offset gives round(90000*44100/90000) =
						// 44100 samples.
						if (sampleRate == -1 || sampleRate != audioSampleRate) {
							sampleRate = audioSampleRate;
							audioCalculatedFrameCount = Math.round(((packetTimecodeMS * 90) + offset90) * sampleRate / 90000.0);
						} else {
							// Each later packet predicts its time by adding one frame of samples.
							// With 44100 + 1024 = 45124 samples the prediction is
							// round(45124000/44100) = 1023 ms, and a packet at 1023 ms is within 1
							// ms. Its 90 kHz time then becomes round(45124*90000/44100) = 92090
							// instead of 1023*90 = 92070.
							long nextCalculatedAudioFrameCount = audioCalculatedFrameCount + audioSamplesPerFrame;
							long nextCalculatedTimecodeMS = Math.round((nextCalculatedAudioFrameCount * 1000.0) / ((double) sampleRate));
							int diffMS = (int) Math.abs(nextCalculatedTimecodeMS - packetTimecodeMS);
							if (diffMS <= 1) {
								audioCalculatedFrameCount = nextCalculatedAudioFrameCount;
								packetTimecode90 = Math.round((double) (audioCalculatedFrameCount * 90000L) / sampleRate);
							} else {
								// resync
								audioCalculatedFrameCount = Math.round(((packetTimecodeMS * 90) + offset90) * sampleRate / 90000.0);
								packetTimecode90 = (packetTimecodeMS * 90) + offset90;
							}
						}
					}

					holder.setTimecode90(packetTimecode90);

					// A new group takes its type, codec info and both timecodes from the first
					// packet it receives.
					if (audioHolder == null) {
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(audioCodecInfo);
						audioHolder.setTimecode(packetTimecodeMS);
						audioHolder.setTimecode90(packetTimecode90);
					}

					audioHolder.addHolder(holder);

					// A full group goes to the packetizer and counts as one audio unit in the
					// chunk's audio count.
					if (audioHolder.getHolders().size() == audioBlockCount) {
						packetizer.addToChunk(audioHolder, chunkMode);
						audioCount++;
						audioHolder = null;
					}
				} else if (type == 9) {
					holder.setCodecInfo(videoCodecInfo);
					packetizer.addToChunk(holder, chunkMode);
				}
			}

			// A group that never reached audioBlockCount is still sent, so trailing audio packets
			// are included.
			if (audioHolder != null) {
				packetizer.addToChunk(audioHolder, chunkMode);
				audioCount++;
			}

			chunk.setAudioCount(audioCount);
			packetizer.replaceHolder(null, true);

			if (isDebug) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 45 * 7), logPrefix, dvrStore == null ? JSON.insert("", 757 / 226) : dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(),
						chunk.getDataSize()));
			}

			return chunk;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 33 * 61), logPrefix, dvrStore == null ? Base64.replace(-3 - -51, "") : dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads codec settings from one FLV audio packet for AAC (format 10) or MP3 (format 2); any
	 * other format, a too-short packet or a failed parse returns null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int format, AMFPacket packet) {
		MediaCodecInfoAudio audioCodecInfo = null;
		if (format == 10) {

			AACFrame frame = null;
			// The AAC config starts after the two header bytes, so at least 4 bytes are needed;
			// the stored config is everything from byte 2 on.
			if (packet.getSize() >= 4) {
				frame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			}

			if (frame != null) {
				byte[] audioConfig = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, audioConfig, 0, audioConfig.length);

				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(10);
				audioCodecInfo.setAudioObjectType(frame.getProfileObjectType());
				audioCodecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
				audioCodecInfo.setAudioChannels(frame.getChannels());
				audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
				audioCodecInfo.setCodecConfig(audioConfig);
			}
		} else if (format == 2) {
			// The four MP3 header bytes follow one FLV header byte, so at least 5 bytes are
			// needed; a zero result from syncHeader means no header was found.
			if (packet.getSize() >= 5) {
				byte[] audioConfig = new byte[4];
				MP3HeaderData mp3header = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, audioConfig, 0, 4);
				int header = MP3BufferedDecoder.syncHeader((byte) 0, audioConfig, mp3header);
				if (header != 0) {
					int channels = 2;
					MP3BufferedDecoder.decodeHeader(header, 0, mp3header);
					// Mode 3 gives one channel and every other mode gives two.
					switch (mp3header.h_mode) {
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
					}
					audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(2);
					audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3header.h_layer));
					audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3header));
					audioCodecInfo.setAudioChannels(channels);
					audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3header));
				}
			}
		}
		return audioCodecInfo;
	}

	/**
	 * Wraps a packet for the packetizer with its absolute time in milliseconds and times 90 as the
	 * 90 kHz time, its codec format and codec-config flag. The key-frame flag is set only for
	 * video (type 9).
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet) {
		long ts = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int packetType = packet.getType();
		int format = 0;
		if (packetType == 8) {
			format = FLVUtils.getAudioCodec(packet);
		} else if (packetType == 9) {
			format = FLVUtils.getVideoCodec(packet);
		}

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, format, isCodecConfig, ts, ts * 90);
		if (packetType == 9) {
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		}

		return holder;

	}

	/**
	 * Builds a new context on each call from the current DVR properties, so changed properties
	 * apply to the next playlist or chunk.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpContext) {
		WMSProperties dvrProps = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextCupertino(dvrProps, httpContext);
	}

}
