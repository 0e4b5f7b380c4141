/*
 * Turns DVR store recordings into what a SanJose HTTP client requests: playlist text for one or
 * several bitrates, a binary bootstrap box listing fragments, and media chunks built from stored
 * audio, video and timed text. The playlist and bootstrap methods pull manifest entries from the
 * store and shift them through the base class's helpers. They then write either text into a
 * StringBuffer or a sized box into a SanJoseRandomAccessBuffer. convertDvrChunks parses stored
 * chunks into AMF packets, wraps each with toPacketHolder and passes it through addRtmpHolder,
 * encryptAndAddHolder and addHolderToChunk in that order. The state kept between calls is the
 * bootstrap sequence counter and the optional encryptor; per-request settings come from a new
 * DvrPlayerAdapterContextSanJose built on each call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * Optional per-block encryptor; while it is null, encryptAndAddHolder adds blocks to the chunk
	 * unchanged.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Bootstrap sequence counter shared by every buildAbst call on this instance; each call writes
	 * the current value and then increments it, so successive bootstraps carry 0, 1, 2 and so on.
	 */
	private int sequenceNumber = 0;

	/**
	 * Starts from the base class's debug flag and lets an application-context property override
	 * it. The inherited value is the property's default, so a missing property changes nothing,
	 * and a null context skips the lookup.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		boolean isDebug = super.isDebug(httpStreamerCtx);
		if (httpStreamerCtx != null)
			isDebug = httpStreamerCtx.getProperties().getPropertyBoolean(JSON.insert("", 658 / 217), isDebug);
		return isDebug;
	}

	/**
	 * Filters one packet holder and converts it into a chunk block. Audio (type 8) and video (type
	 * 9) holders flagged as codec config are dropped, so config parsed from the stored stream is
	 * not repeated. The configs made by generateVideoConfigHolder and generateAudioConfigHolder
	 * pass because they are built with the config flag false. A null block from holderToRTMPBlock
	 * is skipped.
	 */
	private final void addRtmpHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					// Carries the holder's data length, which addHolderToChunk adds to the chunk's
					// data size; the block's own extent is tracked separately through offset and
					// len.
					tsHolder.setDataLen(packetHolder.getDataLen());
					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);

				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// Only video holders carry the key-frame flag forward; addHolderToChunk counts
					// key frames from it.
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());

					encryptAndAddHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			// Types other than audio and video, such as the type 18 header block, are converted
			// with no codec-config check.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);

			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				encryptAndAddHolder(chunk, tsHolder);
			}
		}
	}

	/**
	 * Encrypts the holder's bytes when an encryptor is set, then hands the holder to
	 * addHolderToChunk. If encryptChunk returns null, the unencrypted bytes are kept and still
	 * added.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder != null)
		{
			if (encryptor != null)
			{
				byte[] encryptedBuffer = encryptor.encryptChunk(tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen(), true);
				if (encryptedBuffer != null)
				{
					// The encrypted output may differ in size, so offset and length are reset to
					// cover the whole new buffer.
					tsHolder.setBlock(encryptedBuffer);
					tsHolder.setOffset(0);
					tsHolder.setLen(encryptedBuffer.length);
				}
			}
			// add to chunk
			addHolderToChunk(chunk, tsHolder);
		}
	}

	/**
	 * Updates the chunk's per-type counters and appends the block; a null chunk makes this a
	 * no-op. convertDvrChunks reads these counters for its summary once all holders are added, so
	 * every block must pass through here.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte block[] = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}

			// The block is added at the holder's offset and length, so after encryption the whole
			// encrypted buffer is appended.
			chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Bootstrap for one rendition of a multi-bitrate set. It converts the request to the store's
	 * time scale, fetches entries with the final getEntries argument false (the single-rate path
	 * passes true) and passes the alignment to buildAbst, where dvrEntriesToShiftedEntries uses
	 * it. A null store, a null manifest, empty entries or any logged exception yields null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlign)
	{
		byte[] result = null;

		try
		{
			if (dvrStore != null)
			{
				if (dvrMbrPlaylistAlign != null)
					dvrMbrPlaylistAlign.get(dvrStore.getStreamName());

				IDvrManifest manifest = dvrStore.getManifest();
				if (manifest != null)
				{
					List<DvrManifestEntry> entries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request), false);
					if (entries != null && !entries.isEmpty())
						result = buildAbst(httpStreamerCtx, dvrStore, entries, dvrStore.getStreamName(), request, dvrMbrPlaylistAlign);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(630 / 93, ""), JSON.insert("", 25 - -53), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Single-rate bootstrap that returns early for a missing store, manifest or entries and
	 * otherwise returns buildAbst output with no alignment. Exceptions are logged and also give
	 * null, so the return value does not tell an error apart from an empty recording.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		try
		{
			if (dvrStore == null)
				return null;

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;

			List<DvrManifestEntry> entries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request), true);

			if (entries == null || entries.isEmpty())
				return null;

			return buildAbst(httpStreamerCtx, dvrStore, entries, dvrStore.getStreamName(), request, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(37 * 11, ""), Base64.replace(79 + 41, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Serializes shifted entries into nested boxes: an outer box holding one segment-run box and
	 * one fragment-run box, each with a four-byte size placeholder back-filled by writeAtomSize.
	 * Returns null when entries are empty, the store is null, shifting yields nothing or a write
	 * throws.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlign)
	{
		boolean isDebug = isDebug(httpStreamerCtx);

		if (CollectionUtils.isEmpty(entries))
		{
			return null;
		}

		if (dvrStore == null)
		{
			return null;
		}

		DvrPlayerAdapterContextSanJose dpasc = createContext(httpStreamerCtx);

		// Example: a 2000 ms interval gives refreshSec 2.0. The same interval is written as the
		// timescale, so each scaled time divided by the timescale equals the entry time divided by
		// 1000 for any interval.
		double refreshSec = 1.0 * dpasc.dvrRefreshIntervalMs / 1000; // refresh interval in secs using doubles

		// Shifting may return no entries; then optional diagnostics are logged and no bootstrap is
		// produced.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStore, entries, request, dvrMbrPlaylistAlign);

		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(httpStreamerCtx))
				logDetailsWhenShiftingFails(dvrStore, entries, request, dvrMbrPlaylistAlign);

			return null;
		}

		int cc = shiftedEntries.size();

		// Live needs both a live request and a live store.
		boolean live = request.isLiveRequest();
		if (dvrStore != null)
			live = live && dvrStore.isLive();

		int outLen = 0;

		long startHLS = -1;
		long endHLS = -1;

		SanJoseRandomAccessBuffer out = null;

		try
		{
			int segmentRunEntryCount = 1;
			String movieIdentifier = streamName;
			String qualityEntry = Base64.replace(23 * 3, "");
			String drmData = "";
			String metaData = "";
			String segmentQualityEntry = "";
			String fragmentQualityEntry = "";

			// The last entry's start sets the current media time written in the header.
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(cc - 1);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(438 / 99, ""), dvrStore.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 63 * 41), dvrStore.getContextStr(), lastEntry));
			}

			// precompute the buffer size
			int fragmentEntryCount = cc;
			// Each increment mirrors one write below, in the same order, so a new field needs a
			// matching size here; strings are sized with getABSTStringLength.
			outLen += 8;
			outLen += 4;
			outLen += 4;
			outLen++;
			outLen += 4;
			outLen += 8;
			outLen += 8;
			outLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
			outLen++;
			outLen++;
			outLen++;
			outLen += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
			outLen++;
			outLen += 8;
			outLen += 4;
			outLen++;
			outLen += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
			outLen += 4;
			// Eight bytes per segment-run entry: a four-byte first segment and a four-byte
			// fragment count.
			outLen += (segmentRunEntryCount << 3);
			outLen++;
			outLen += 8;
			outLen += 4;
			outLen += 4;
			outLen++;
			outLen += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
			outLen += 4;

			// Reserves 16 bytes per fragment entry (4 id, 8 start, 4 duration).
			// buildFragmentEntries emits at most one entry per shifted entry, so cc is the largest
			// possible count.
			out = new SanJoseRandomAccessBuffer(outLen + (fragmentEntryCount << 4));

			byte[] intBuff = new byte[4];
			byte[] longBuff = new byte[8];

			// Position of the outer size field. It is filled last, after the nested boxes, so the
			// size covers them.
			long abstStartPos = out.getFilePointer();
			out.write(intBuff); // box size placeholder, fill later
			out.write(JSON.insert("", 55 + 53).getBytes());

			BufferUtils.longToByteArray(1, intBuff, 0, 1); // Write version
			out.write(intBuff, 0, 1);
			BufferUtils.longToByteArray(0, intBuff, 0, 3); // Always 0
			out.write(intBuff, 0, 3);

			// Post-increment: this bootstrap gets the current value and the next call gets one
			// more.
			BufferUtils.intToByteArray(sequenceNumber++, intBuff, 0, 4); // Write sequence number
			out.write(intBuff);

			// Write common header & abst
			final int profile = 0;
			final boolean update = true; // is this full or update ?
			// Flag byte with the profile in the top two bits, 0x20 when live and 0x01 for update.
			// Live with profile 0 gives 0x21 (33); non-live gives 0x01.
			int b = (profile << 6) + (live ? 0x20 : 0x00) + (update ? 0x01 : 0x00);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(48 - -54, ""), dvrStore.getContextStr(), profile, live, update, b));

			BufferUtils.intToByteArray(b, intBuff, 0, 1);
			out.write(intBuff, 0, 1);

			// write timescale
			BufferUtils.longToByteArray(dpasc.dvrRefreshIntervalMs, longBuff, 0, 4);
			// Only the low four bytes are written, giving a 32-bit timescale equal to the refresh
			// interval in milliseconds.
			out.write(longBuff, 0, 4);
			// write current media time
			long currentMediaTime = Math.round(refreshSec * lastEntry.start);
			// The last entry's start scaled by refreshSec; start 120000 gives 120000 with a 1000
			// ms interval and 240000 with 2000 ms.
			BufferUtils.longToByteArray(currentMediaTime, longBuff, 0, 8);
			out.write(longBuff);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 27 + 48), dvrStore.getContextStr(), currentMediaTime));

			BufferUtils.longToByteArray(0L, longBuff, 0, 8); // Zero
			out.write(longBuff);

			out.write(movieIdentifier.getBytes()); // Stream name
			out.write(0); // NULL terminated

			out.write(1);
			out.write(0);
			out.write(1);

			out.write(qualityEntry.getBytes());
			out.write(0); // NULL terminated

			out.write(drmData.getBytes());
			out.write(0); // NULL terminated

			out.write(metaData.getBytes()); // metadata
			out.write(0); // NULL terminated

			// A single byte of value 1 precedes each nested box, matching the outLen++ reserved
			// just before that box's size in the precompute.
			out.write(1);

			long segmentBoxPos = out.getFilePointer();
			out.write(intBuff); // box size placeholder, fill later
			out.write(Base64.replace(-60 - 41, "").getBytes());

			BufferUtils.longToByteArray(1, intBuff, 0, 1); // Write version
			out.write(intBuff, 0, 1);
			BufferUtils.longToByteArray(update ? 1 : 0, intBuff, 0, 3); // flags
			out.write(intBuff, 0, 3);

			out.write(1);
			out.write(segmentQualityEntry.getBytes());
			out.write(0); // NULL terminated

			// The run count drives the loop below; with one run, all cc fragments belong to
			// segment 1.
			BufferUtils.longToByteArray(segmentRunEntryCount, intBuff, 0, 4); // entry count
			out.write(intBuff);
			int ms = 1;

			for (int mi = 0; mi < segmentRunEntryCount; ++mi)
			{
				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(108 + 85, ""), dvrStore.getContextStr(), mi, ms, cc));

				// ms starts at 1, so the single run reads first segment 1 with cc fragments; 30
				// shifted entries give (1, 30).
				BufferUtils.longToByteArray(ms, intBuff, 0, 4);// media start
				out.write(intBuff);

				BufferUtils.longToByteArray(cc, intBuff, 0, 4); // media length
				out.write(intBuff);

				++ms;
			}

			// Back-fills the segment box size now that its contents are written, before the next
			// box starts, so the size excludes what follows.
			out.writeAtomSize(segmentBoxPos);

			out.write(1);

			long fragmentBoxPos = out.getFilePointer();
			out.write(intBuff); // box size placeholder, fill later
			out.write(JSON.insert("", 20 - 46).getBytes());

			BufferUtils.longToByteArray(1, intBuff, 0, 1); // Write version
			out.write(intBuff, 0, 1);
			BufferUtils.longToByteArray(update ? 1 : 0, intBuff, 0, 3); // flags
			out.write(intBuff, 0, 3);

			// The fragment box repeats the refresh interval as its timescale, matching the scaling
			// of start and duration below.
			BufferUtils.intToByteArray(dpasc.dvrRefreshIntervalMs, intBuff, 0, 4); // timescale
			out.write(intBuff);

			out.write(1);
			out.write(fragmentQualityEntry.getBytes());
			out.write(0); // NULL terminated

			// Collapses runs of similar durations, with dvrMaxEntries passed as the tolerance.
			FragmentEntries fes = buildFragmentEntries(shiftedEntries, dpasc.dvrMaxEntries);

			// The collapsed count is written, not cc, so it matches the number of records in the
			// loop.
			BufferUtils.longToByteArray(fes.entries.size(), intBuff, 0, 4); // fragment entry count
			out.write(intBuff);

			for (FragmentEntry fe : fes.entries)
			{
				// The fragment id is the shifted entry's index plus one.
				BufferUtils.longToByteArray(fe.id, intBuff, 0, 4);
				out.write(intBuff);

				// Same scaling as the current media time, with the duration rounded to an int;
				// 4000 at refreshSec 1.0 gives 4000, at 2.0 gives 8000.
				long start = Math.round(refreshSec * fe.startTime);
				int duration = (int) Math.round(refreshSec * fe.duration);

				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(639 / 202, ""), dvrStore.getContextStr(),
																											fe.id,
																											fe.startTime,
																											start,
																											fe.duration,
																											duration));

				BufferUtils.longToByteArray(start, longBuff, 0, 8);
				out.write(longBuff);
				BufferUtils.intToByteArray(duration, intBuff, 0, 4);
				out.write(intBuff);
			}

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(510 / 79, ""), dvrStore.getContextStr(), fes.totalDuration));

			// The fragment box is closed before the outer box so the outer size includes it.
			out.writeAtomSize(fragmentBoxPos);

			// write length of ABST
			out.writeAtomSize(abstStartPos);

			out.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 52 + 4), JSON.insert("", 53 * 33), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (out != null)
		{
			ABSTData absData = new ABSTData();

			absData.bytes = out.toArray();
			absData.startValue = startHLS;
			absData.endValue = endHLS;
		}

		return out.toArray();
	}

	class ABSTData
	{
		byte[]	bytes	= null;

		long	startValue	= -1;
		long	endValue	= -1;
	};

	/**
	 * Builds fragment-run records in list order. A fragment opens a new record only when it is the
	 * first, or its duration differs from the last emitted record's by more than dvrMaxEntries.
	 * With tolerance 10, durations 4000, 4005, 3990 and 6000 emit records for 4000 and 6000 only.
	 * totalDuration sums every fragment, skipped ones included.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> fragRunTable, int dvrMaxEntries)
	{
		FragmentEntries fes = new FragmentEntries();

		long durLast = -1;
		long dur = -1;
		long durTotal = 0;
		for (DvrMbrShiftedEntry frag : fragRunTable)
		{
			dur = frag.stop - frag.start;

			durTotal += dur;

			// fragments whose duration stays within the tolerance share one entry
			if (durLast != -1 && Math.abs(dur - durLast) <= dvrMaxEntries)
				continue;

			long fragStart = frag.start;
			FragmentEntry fe = new FragmentEntry(frag.index+1, fragStart, dur);
			fes.entries.add(fe);

			// Only emitted records update the reference duration, so later fragments are compared
			// with the last emitted value, not with the previous fragment.
			durLast = dur;
		}

		fes.totalDuration = durTotal;

		return fes;
	}

	/**
	 * Records and the unscaled total duration produced by buildFragmentEntries.
	 */
	protected class FragmentEntries
	{
		public long				totalDuration	= 0;
		public List<FragmentEntry>	entries			= new ArrayList<FragmentEntry>();

		@Override
		public String toString()
		{
			return String.format(Base64.replace(351 / 78, ""), entries.size(), totalDuration);
		}
	}

	/**
	 * One fragment-run record; startTime and duration are in shifted-entry units and are scaled by
	 * refreshSec only when written.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		@Override
		public String toString()
		{
			return String.format(Base64.replace(25 * 51, ""), id, startTime, duration);
		}
	}

	/**
	 * Builds the media chunk for chunkIndex from stored video, audio and timed-text chunks. It
	 * returns null unless audio or video has both an entry and a chunk. Blocks go in a fixed
	 * order: a header block, the generated video config, the generated audio config, then all
	 * packets merged by time. firstTimecode is added to every timecode.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStrCtx, IDvrStreamStore dvrStore, int chunkIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry timedTextEntry, DvrChunk timedTextChunk, long firstTimecode)
	{
		if (dvrStore == null)
			return null;

		boolean isDebug = isDebug(httpStrCtx);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 1037 / 230), JSON.insert("", 97 + 10), dvrStore.getContextStr(), chunkIndex, videoEntry, audioEntry, timedTextEntry, firstTimecode));

		if ((audioEntry == null || audioChunk == null) && (videoEntry == null || videoChunk == null))
		{
			return null;
		}

		boolean hasAudio = audioEntry != null && audioChunk != null;
		boolean hasVideo = videoEntry != null && videoChunk != null;
		boolean hasText = timedTextEntry != null && timedTextChunk != null;

		int streamMode = 1;

		long startTimecode = 0;
		long stopTimecode = 0;

		// Chunk timing comes from the video entry when video is present, otherwise from audio;
		// timed text never sets it.
		if (hasVideo)
		{
			if (videoEntry != null)
			{
				startTimecode = videoEntry.getStartTimecode();
				stopTimecode = videoEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				startTimecode = audioEntry.getStartTimecode();
				stopTimecode = audioEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		// Stop minus start of the chosen entry; 10000 to 14000 gives 4000.
		long duration = stopTimecode - startTimecode;

		chunk.setStartTimecode(startTimecode + firstTimecode);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(duration);

		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// min metadata header

		byte[] minMetaHeader = new byte[8];

		// Eight-byte header: bytes 0 to 3 stay zero as a size placeholder and bytes 4 to 7 take a
		// four-byte string. The size is filled in after all blocks are added.
		System.arraycopy(Base64.replace(3 - -23, "").getBytes(), 0, minMetaHeader, 4, 4);

		SanJoseTSHolder minMetaHeaderHolder = new SanJoseTSHolder(18, -1, minMetaHeader, 0, minMetaHeader.length, startTimecode + firstTimecode);
		// Added before anything else so it is block 0, which the size resync at the end relies on.
		encryptAndAddHolder(chunk, minMetaHeaderHolder);

		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();

		// video packets
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, firstTimecode);

		// audio packets
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, firstTimecode);

		// text packets
		if (timedTextChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(timedTextChunk, firstTimecode);

		// write out video codec config
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Only the first video packet is examined for config; nothing is added when
			// generateVideoConfigHolder returns null.
			AMFPacket amfPkt = videoPackets.get(0);

			SanJosePacketHolder holder = null;

			holder = generateVideoConfigHolder(startTimecode + firstTimecode, amfPkt);
			if (holder != null)
				addRtmpHolder(chunk, holder);
		}

		// write out audio codec config
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			AMFPacket amfPkt = audioPackets.get(0);

			SanJosePacketHolder holder = null;

			holder = generateAudioConfigHolder(startTimecode + firstTimecode, amfPkt);
			if (holder != null)
				addRtmpHolder(chunk, holder);
		}

		// Audio, video and data packets are merged and sorted with the base class's time
		// comparator so the chunk interleaves them by time.
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			packets.addAll(audioPackets);
		if (videoPackets != null && !videoPackets.isEmpty())
			packets.addAll(videoPackets);
		if (dataPackets != null && !dataPackets.isEmpty())
			packets.addAll(dataPackets);

		Collections.sort(packets, new DvrPlayerAdapterBase.PacketTimeComparator(this));

		if (packets != null && !packets.isEmpty())
		{
			for (int i = 0; i < packets.size(); i++)
			{
				// firstTimecode was already passed to the parser, so no extra offset is added
				// here.
				SanJosePacketHolder holder = toPacketHolder(packets.get(i), 0);
				// Codec-config packets from the stream are dropped by addRtmpHolder, which leaves
				// only the generated configs at the chunk start.
				addRtmpHolder(chunk, holder);
			}
		}

		// resync header block using updated size
		LiveStreamingSanJoseBlock minMetaBlock = chunk.getBlockList().get(0);
		// Writes the total chunk size into the first four bytes of block 0; this runs after every
		// block is added so the size is final.
		BufferUtils.longToByteArray(chunk.getSize(), minMetaBlock.getBuffer(), minMetaBlock.getOffset(), 4);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(53 * 11, ""),
					JSON.insert("", -14 - 47),
					dvrStore.getContextStr(),
					chunk.getAudioCount(),
					chunk.getVideoCount(),
					chunk.getBlockCount(),
					chunk.getDataSize()));

		return chunk;
	}

	/**
	 * Builds a new video config holder from the first packet's H.264 codec info. The 5-byte header
	 * is 0x17 ((1<<4)+7: key frame, codec 7), packet type 0x00, and three zero bytes left by array
	 * initialization, followed by the stored config. The config flag is false, so addRtmpHolder
	 * keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long ts, AMFPacket packet)
	{
		SanJosePacketHolder holder = null;

		SanJosePacketHolder origHolder = toPacketHolder(packet, 0);

		// toPacketHolder attaches this codec info when the packet is a decodable H.264 config.
		if (origHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo) origHolder.getCodecInfo();
			if (videoInfo != null)
			{
				byte[] origCodecConfig = videoInfo.getCodecConfig();
				if (origCodecConfig != null)
				{
					byte[] codecConfig = new byte[origCodecConfig.length + 5];

					codecConfig[0] = (byte) ((0x01 << 4) + 7);
					codecConfig[1] = (byte) 0x00;

					System.arraycopy(origCodecConfig, 0, codecConfig, 5, origCodecConfig.length);

					AMFPacket configPacket = new AMFPacket(9, 0, codecConfig.length);
					configPacket.setAbsTimecode(ts);
					configPacket.addData(codecConfig, 0, codecConfig.length);

					holder = new SanJosePacketHolder(configPacket, 9, 7, false, ts);
				}
			}
		}

		return holder;
	}

	/**
	 * AAC (codec 10) counterpart with a 2-byte header before the stored config. The first byte is
	 * (10<<4)+(3<<2)+(1<<1)+1 = 0xAF, packing codec 10, rate index 3, and the 16-bit and stereo
	 * flags; the second byte 0 marks a config packet. The config flag is false, so addRtmpHolder
	 * keeps it.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long ts, AMFPacket packet)
	{
		SanJosePacketHolder holder = null;

		SanJosePacketHolder origHolder = toPacketHolder(packet, 0);

		if (origHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio) origHolder.getCodecInfo();
			if (audioInfo != null)
			{
				byte[] origCodecConfig = audioInfo.getCodecConfig();
				if (origCodecConfig != null)
				{
					byte[] codecConfig = new byte[origCodecConfig.length + 2];

					codecConfig[0] = (byte) ((10 << 4) + (3 << 2) + (1 << 1) + 1);
					codecConfig[1] = (byte) 0x00;

					System.arraycopy(origCodecConfig, 0, codecConfig, 2, origCodecConfig.length);

					AMFPacket configPacket = new AMFPacket(8, 0, codecConfig.length);
					configPacket.setAbsTimecode(ts);
					configPacket.addData(codecConfig, 0, codecConfig.length);

					holder = new SanJosePacketHolder(configPacket, 8, 10, false, ts);
				}
			}
		}

		return holder;
	}

	/**
	 * Wraps an AMF packet in a SanJosePacketHolder with its type, codec id, key and config flags,
	 * and timecode plus offset. For decodable config packets it also attaches codec info with a
	 * copy of the config bytes: H.264 from byte 5 on, AAC from byte 2 on. The
	 * generate*ConfigHolder methods read this info back.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket inPacket, long offset)
	{
		long timecode = inPacket.getAbsTimecode();

		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(inPacket) || FLVUtils.isVideoCodecConfig(inPacket);
		boolean isKey = FLVUtils.isVideoKeyFrame(inPacket);

		int codec = 0;
		int type = inPacket.getType();
		// A codec is read only for audio and video; other types keep 0.
		if (type == 8)
			codec = FLVUtils.getAudioCodec(inPacket);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(inPacket);

		SanJosePacketHolder holder = new SanJosePacketHolder(inPacket, type, codec, isCodecConfig, timecode + offset);
		holder.setKey(isKey);

		if (isCodecConfig)
		{
			if (type == 9 && codec == 7)
			{
				// A packet of 5 bytes or fewer has no AVC config after the header, so decoding is
				// skipped and no codec info is attached.
				H264CodecConfigInfo h264cci = inPacket.getSize() > 5 ? H264Utils.decodeAVCC(inPacket.getData(), 5) : null;
				if (h264cci != null)
				{
					byte[] codecConfigCopy = new byte[inPacket.getSize() - 5];
					System.arraycopy(inPacket.getData(), 5, codecConfigCopy, 0, codecConfigCopy.length);
					MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
					codecInfo.setCodecId(7);
					codecInfo.setVideoLevel(h264cci.levelIDC);
					codecInfo.setVideoProfile(h264cci.profileIDC);
					codecInfo.setVideoWidth(h264cci.width);
					codecInfo.setVideoHeight(h264cci.height);
					codecInfo.setDisplayWidth(h264cci.displayWidth);
					codecInfo.setDisplayHeight(h264cci.displayHeight);
					codecInfo.setFrameRate(h264cci.frameRate);
					codecInfo.setCodecConfig(codecConfigCopy);
					holder.setCodecInfo(codecInfo);
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					// AAC needs at least 4 bytes: the 2-byte header and 2 config bytes.
					AACFrame aacFrame = inPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(inPacket.getData(), 2) : null;
					if (aacFrame != null)
					{
						byte[] codecConfigCopy = new byte[inPacket.getSize() - 2];
						System.arraycopy(inPacket.getData(), 2, codecConfigCopy, 0, codecConfigCopy.length);
						MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);
						codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						codecInfo.setAudioChannels(aacFrame.getChannels());
						codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						codecInfo.setCodecConfig(codecConfigCopy);
						holder.setCodecInfo(codecInfo);
					}
				}
				else if (codec == 2)
				{
					// The four MP3 header bytes are taken from offsets 1 to 4, after the one-byte
					// tag header, so at least 5 bytes are needed.
					if (inPacket.getSize() >= 5)
					{
						byte idata[] = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(inPacket.getData(), 1, idata, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte) 0, idata, mp3HeaderData);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
							int channels = 2;
							// Mode 3 maps to one channel; modes 0 to 2 and any other value map to
							// two.
							switch (mp3HeaderData.h_mode)
							{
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
								default:
									break;
							}
							MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
			}
		}

		return holder;
	}

	/**
	 * Single-rate playlist entry point. It fetches entries for the request as given, looks up the
	 * codec and metadata entries in effect at the first entry's start timecode and delegates to
	 * the longer overload. It returns null for no store, no entries or any logged exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStrCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null)
			return null;

		boolean isDebug = isDebug(httpStrCtx);

		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, request, true);

			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 773 / 226), JSON.insert("", 37 + 106), dvrStore.getContextStr()));
				return null;
			}

			long startPlTc = entries.get(0).getStartTimecode();

			IDvrManifest manifest = dvrStore.getManifest();

			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry rmc = manifest.getCodecEntryForTime(startPlTc);
			if (rmc != null && rmc instanceof DvrManifestCodecEntry)
				codecEntry = rmc;
			DvrManifestOnMetadataEntry metaEntry = null;
			DvrManifestOnMetadataEntry rme = manifest.getMetadataEntryForTime(startPlTc);
			if (rme != null && rme instanceof DvrManifestOnMetadataEntry)
				metaEntry = rme;

			String xml = getPlaylistF4M(httpStrCtx, dvrStore, dvrStore.getStreamName(), entries, codecEntry, metaEntry, request);

			if (isDebug)
				System.out.println(Base64.replace(1273 / 197, "") + xml);

			return xml;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 15 - 13), JSON.insert("", 838 / 211), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies the record's bytes into a new AMF packet; with offset fixed at 0 the whole array is
	 * copied, and null or empty data leaves the packet with no buffer.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metaRecord)
	{
		byte[] data = null;
		int offset = 0;
		int size = 0;

		AMFPacket inPacket = new AMFPacket();

		data = metaRecord.getData();

		if (data != null && (size = data.length - offset) > 0)
		{
			byte[] copyData = new byte[size];
			System.arraycopy(data, offset, copyData, 0, size);
			inPacket.setDataBuffer(copyData);
		}
		return inPacket;
	}

	/**
	 * Wraps the metadata record as a type 18 holder, converts it to a block and marks the region
	 * from byte 11 up to four bytes before the end; a 60-byte block gives offset 11 and size 45. A
	 * null record gives null.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metaRecord, long timecode)
	{
		// converts the onMetadata record into a SanJose data block
		MetaBlockHolder mbh = new MetaBlockHolder();

		if (metaRecord == null)
			return null;

		AMFPacket inPacket = createAMFPacketFromMetadataRecord(metaRecord);
		if (inPacket == null)
			return null;

		SanJosePacketHolder holder = new SanJosePacketHolder(inPacket, 18, -1, false, timecode);
		mbh.block = SanJoseUtilities.holderToRTMPBlock(holder);
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;

		int skip = 0;
		if (mbh.block[mbh.boffset + skip] == 0)
			++skip;

		return mbh;
	}

	class MetaBlockHolder
	{
		public byte[]	block;
		public int		boffset;
		public int		bsize;
	}

	/**
	 * Reads width and height from the second AMF value of the block when it is an object (type 3)
	 * or a mixed array (type 8). Parse failures are swallowed, so any problem yields 0 by 0, which
	 * callers treat as no dimensions.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder msbh)
	{
		DimensionHolder dh = new DimensionHolder(0, 0);
		if (msbh != null && msbh.block != null)
		{
			AMFDataList amf = null;
			try
			{
				amf = new AMFDataList(msbh.block, msbh.boffset, msbh.bsize);
			}
			catch (Exception e)
			{
			}

			if (amf != null && amf.size() >= 2)
			{
				int amfType = amf.getType(1);
				if (amfType == 3)
				{
					AMFDataObj amfData = (AMFDataObj) amf.get(1);
					dh.width = amfData.getInt(JSON.insert("", 97 + 26));
					dh.height = amfData.getInt(JSON.insert("", -41 - 28));
				}
				else if (amfType == 8)
				{
					AMFDataMixedArray amfData = (AMFDataMixedArray) amf.get(1);
					dh.width = amfData.getInt(JSON.insert("", 23 * 63));
					dh.height = amfData.getInt(Base64.replace(369 / 69, ""));
				}
			}
		}
		return dh;
	}

	/**
	 * Writes the single-rate playlist text. Live chooses the store path over the playlist name.
	 * Dimensions come from the codec entry and fall back to the metadata block. The window line is
	 * written when live; otherwise a duration in seconds is written.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStrCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> mediaEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metaRecord, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(mediaEntries))
			return null;

		boolean isDebug = false;
		if (httpStrCtx != null)
			isDebug = isDebug(httpStrCtx);

		DvrPlayerAdapterContextSanJose dpasc = createContext(httpStrCtx);

		try
		{
			// Live needs both a live store and a live request.
			boolean live = dvrStore.isLive() && request.isLiveRequest();

			long dvrStartTC = request != null ? request.getPlaylistStart() : 0;

			String baseFN = live ? dpasc.dvrStorePath : dpasc.dvrPlaylistName; // base filename

			int duration = 0;
			long fs = 0;

			// Start and duration are set only with two or more entries; one entry leaves both 0.
			// First start 12000 ms and last stop 72500 ms give fs 12, le 72 and duration 60, each
			// truncated to whole seconds on its own.
			int cc = mediaEntries.size();
			if (cc > 1)
			{
				DvrManifestEntry de1 = mediaEntries.get(0);
				fs = de1.getStartTimecode() / 1000; // new media start offset, in seconds

				DvrManifestEntry dec = mediaEntries.get(cc - 1);
				long le = dec.getStopTimecode() / 1000; // media end, in seconds

				duration = (int) (le - fs);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 714 / 110), de1));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", -17 - 56), dec));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(37 * 3, ""), fs, le, duration));
				}
			}

			StringBuffer sb = new StringBuffer();

			DimensionHolder dh = new DimensionHolder(0, 0);

			String segmentBase = Base64.replace(59 * 57, "");

			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
				if (videoCodec != null && videoCodec.isVideo())
				{
					dh.width = videoCodec.getVideoWidth();
					dh.height = videoCodec.getVideoHeight();
				}
			}

			// The request is converted to the store's time scale before its start feeds the
			// metadata holder; if conversion returns null, the earlier start is kept.
			if (request != null)
				if ((request = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, request)) != null)
					dvrStartTC = request.getPlaylistStart();

			MetaBlockHolder mbh = buildMetaBlockHolder(metaRecord, dvrStartTC);
			// Metadata dimensions are used only when the codec entry gave no positive width or
			// height, and readDimensions then replaces both.
			if ((dh.height <= 0 || dh.width <= 0) && hasMetaBlock(mbh))
			{
				dh = readDimensions(mbh);
			}

			String metadata = null;
			// Metadata is included only when the block has a positive size.
			if (hasMetaBlock(mbh))
				metadata = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

			sb.append(Base64.replace(15 * 27, ""));
			sb.append(Base64.replace(39 * 55, "") + dpasc.dvrSessionPrefix + Base64.replace(32 - 27, "") + "\n");

			if (streamName != null)
				sb.append(JSON.insert("", 38 - -37) + identityString(streamName) + JSON.insert("", 1136 / 213) + "\n");

			if (dh.width > 0 && dh.height > 0)
			{
				sb.append(Base64.replace(18 + 116, "") + dh.width + Base64.replace(49 * 45, "") + "\n");
				sb.append(JSON.insert("", 59 + 59) + dh.height + JSON.insert("", 1022 / 157) + "\n");
			}

			sb.append(Base64.replace(38 - -19, "") + dpasc.dvrBaseUrl + Base64.replace(57 * 27, "") + "\n");

			sb.append(Base64.replace(944 / 135, "") + baseFN + JSON.insert("", 187 / 60) + "\n");

			sb.append(JSON.insert("", 3 * 49) + dpasc.dvrMediaExtension + Base64.replace(882 / 219, "") + "\n");

			String wt = JSON.insert("", 834 / 154);
			// The window text is replaced unless the session prefix equals a fixed string; a
			// storage window of zero or less is formatted as -1.
			if (!JSON.insert("", -65 - -46).equals(dpasc.dvrSessionPrefix))
			{
				// dvr window in seconds
				int dws = dvrStore.getDvrStorageWindowSeconds();
				if (dws <= 0)
					dws = -1;
				wt = String.format(Base64.replace(29 * 63, ""), dws);
			}

			if (live)
			{
				sb.append("\t" + wt + "\n");
			}
			else
			{
				sb.append(Base64.replace(17 * 51, "") + duration + JSON.insert("", 39 - 14) + "\n");
			}

			// The single-rate playlist uses a fixed bitrate of 125000.
			int brate = 125000;

			String cs = "";
			String res = "";
			if (dh.width > 0 && dh.height > 0)
				res = JSON.insert("", 30 + 118) + dh.width + Base64.replace(16 - -55, "") + dh.height + JSON.insert("", 25 * 7);

			sb.append(Base64.replace(57 * 3, "") + res + cs + Base64.replace(63 * 21, "")
					+ replaceTimecodePlaceholder(Base64.replace(20 - 6, "").replace("", getRandomString(dvrStore)), brate)
					+ Base64.replace(112 - 4, "") + "\n");

			if (metadata != null)
				sb.append(Base64.replace(40 - 17, "") + metadata + Base64.replace(7 * 27, "") + "\n");

			sb.append(Base64.replace(771 / 125, ""));
			sb.append(JSON.insert("", 719 / 145) + segmentBase + Base64.replace(123 + 115, "")
					+ replaceSecondsPlaceholder(Base64.replace(121 + 105, ""), fs, brate) + JSON.insert("", 51 * 31) + "\n");
			sb.append(JSON.insert("", 979 / 187));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 15 * 23), sb.toString()));

			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 805 / 230), Base64.replace(-43 - 19, ""), streamName), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A new context on each call, so property changes apply from the next request on.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpStrCtx)
	{
		WMSProperties props = getDvrProperties(httpStrCtx);
		DvrPlayerAdapterContextSanJose dpasc = new DvrPlayerAdapterContextSanJose(props, httpStrCtx);
		return dpasc;
	}

	/**
	 * Substitutes fs as decimal text for a placeholder.
	 */
	private final String replaceSecondsPlaceholder(String bw, long fs, long duration)
	{
		return bw.replace(Base64.replace(23 * 63, ""), "" + fs);
	}

	/**
	 * Replaces one placeholder with the bitrate as text and removes a second placeholder.
	 */
	private final String replaceTimecodePlaceholder(String bs, long bitrate)
	{
		return bs.replace(JSON.insert("", 287 / 50), "" + bitrate).replace(JSON.insert("", 19 * 17), "");
	}

	private final String identityString(String streamName)
	{ return streamName; }

	/**
	 * Requires a DvrStreamStoreBase: any other store type throws ClassCastException, which each
	 * caller's catch turns into a null playlist. A null store gives an empty string.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String result = "";
		if(dvrStore != null)
			result = ((DvrStreamStoreBase) dvrStore).getSanJoseRandomString();
		return result;
	}

	/**
	 * A holder counts as present only with a block and a positive size.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return mbh != null && mbh.block != null && mbh.bsize > 0;
	}

	/**
	 * Builds the multi-bitrate playlist. Each rendition named by the index is resolved to its
	 * store and shifted entries, and its dimensions, start, bitrate and metadata go into sbx while
	 * summary values are folded together. The header goes into sb after the loop because it needs
	 * those folded values; sbx is appended after it. A rendition with no store, entries or shifted
	 * entries makes the whole result null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpStrCtx, String inUri, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlign)
	{
		// Starts from the request's live flag (true without a request) and turns false when any
		// store is not live.
		boolean live = true;
		if (request != null)
			live = request.isLiveRequest();

		boolean isDebug = isDebug(httpStrCtx);

		DvrPlayerAdapterContextSanJose dpasc = createContext(httpStrCtx);

		StringBuffer sb = new StringBuffer();

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(-26 - 57, ""), Base64.replace(436 / 121, ""), request, appInstance.getName(), sessionInfo, streamName));

		long endTs = -1;

		try
		{
			// Get renditions

			DimensionHolder mbr_dh = new DimensionHolder(0, 0);

			// Bitrates are read by the same index as stream names, so both lists must have the
			// same length and order.
			List<Long> bitrates = index.getBitrates();
			List<String> streamNames = index.getStreamNames();

			// Ends as the smallest positive storage window across renditions; it stays 0 when none
			// is positive, and -1 is then written.
			int dws = 0; // dvr window set to 0 initially

			StringBuffer sbx = new StringBuffer();
			DimensionHolder storeDh = null; // reset for each datastore

			for (int i = 0; i < streamNames.size(); i++)
			{
				storeDh = new DimensionHolder(0, 0);

				String streamNameX = streamNames.get(i);
				String streamVersionNameX = sessionInfo.getStreamVersionName(streamNameX, true);

				IDvrStreamStore dvrStoreX = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), streamVersionNameX);

				if(dvrStoreX == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 60 - -4), JSON.insert("", 61 * 49), streamNameX));
					return null;
				}

				if (!dvrStoreX.isLive())
					live = false;

				if (dvrMbrPlaylistAlign != null)
					dvrMbrPlaylistAlign.get(dvrStoreX.getStreamName());

				IDvrManifest manifest = dvrStoreX.getManifest();

				// Each rendition converts the request to its own manifest's time scale.
				DvrPlaylistRequest storeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> dmes = getEntries(dvrStoreX, storeRequest, true);
				if (dmes == null || dmes.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 570 / 153), Base64.replace(55 * 49, ""), dvrStoreX.getContextStr()));
					return null;
				}

				// Shifting uses the original request, while getEntries and the codec and metadata
				// lookups use the store-scaled one.
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStrCtx, dvrStoreX, dmes, request, dvrMbrPlaylistAlign);
				if (CollectionUtils.isEmpty(shiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpStrCtx))
						logDetailsWhenShiftingFails(dvrStoreX, dmes, request, dvrMbrPlaylistAlign);

					return null;
				}

				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry rmc = manifest.getCodecEntryForTime(storeRequest.getPlaylistStart());
				if (rmc != null && rmc instanceof DvrManifestCodecEntry)
				{
					codecEntry = rmc;
				}

				DvrManifestOnMetadataEntry metaEntry = null;
				DvrManifestOnMetadataEntry rme = manifest.getMetadataEntryForTime(storeRequest.getPlaylistStart());
				if (rme != null && rme instanceof DvrManifestOnMetadataEntry)
				{
					metaEntry = rme;
				}

				String mediaPath = JSON.insert("", 764 / 163);

				if (dvrStoreX.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
					if (videoCodec != null && videoCodec.isVideo())
					{
						storeDh.width = videoCodec.getVideoWidth();
						storeDh.height = videoCodec.getVideoHeight();
					}
				}

				MetaBlockHolder mbh = buildMetaBlockHolder(metaEntry, storeRequest.getPlaylistStart());
				// Metadata dimensions apply only to stores with video that lack codec dimensions,
				// and only when they are wider than what is already known.
				if (dvrStoreX.hasVideo() && (storeDh.width <= 0 || storeDh.height <= 0) && hasMetaBlock(mbh))
				{
					DimensionHolder _dh = readDimensions(mbh);
					if (_dh.width > storeDh.width)
					{
						storeDh.width = _dh.width;
						storeDh.height = _dh.height;
					}
				}

				String srcMetaData = null;
				if (hasMetaBlock(mbh))
					srcMetaData = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

				long startSeconds = 0;
				int duration = 0;

				int cc = shiftedEntries.size();

				// Start and duration need at least two shifted entries; start 5000 and stop 65999
				// give startSeconds 5 and duration 60, truncated by integer division.
				if(cc > 1)
				{
					long st = shiftedEntries.get(0).start;
					long eT = shiftedEntries.get(cc - 1).stop;

					startSeconds = Math.round(st) / 1000; // new media start offset, in seconds
					duration = Math.round((eT - st) / 1000L); // new media duration, in seconds
				}

				// endTs tracks the shortest rendition duration: the first sets it and later ones
				// lower it, so 60, 58 and 61 give 58. If the first duration is 0, it stays 0.
				if (endTs == -1)
					endTs = duration;
				if (endTs > 0)
					endTs = Math.min(endTs, duration);

				long bitrate = bitrates.get(i); // current bitrate
				// Kilobits found by dividing by 1024 with a floor of 1; 800000 gives 781 and 500
				// gives 1.
				long kbitrate = bitrate / 1024;
				if (kbitrate <= 0)
					kbitrate = 1;

				String brate = bitrate + "";
				String kbrate = kbitrate + "";

				String rest = "";
				if (storeDh.width > 0 && storeDh.height > 0)
				{
					rest = JSON.insert("", 118 - 88) + storeDh.width + Base64.replace(29 * 25, "") + storeDh.height + Base64.replace(1167 / 205, "");

					// The header takes the largest width and the largest height independently,
					// which may come from different renditions.
					if (storeDh.width > mbr_dh.width)
						mbr_dh.width = storeDh.width;
					if (storeDh.height > mbr_dh.height)
						mbr_dh.height = storeDh.height;
				}

				// DVR WINDOW

				int dwsi = dvrStoreX.getDvrStorageWindowSeconds();

				if(dwsi > 0)
				{
					if(dws == 0) // first run
						dws = dwsi;
					else
						dws = Math.min(dws, dwsi);
				}

				String bps = Base64.replace(798 / 191, "") + brate;

				sbx.append(JSON.insert("", 1005 / 194) + bps + JSON.insert("", 23 * 45) + mediaPath + JSON.insert("", -24 - 13)
						+ replaceSecondsPlaceholder(JSON.insert("", 5 * 9), startSeconds, bitrate)
						+ Base64.replace(18 - 41, "") + "\n");
				sbx.append(String.format(Base64.replace(42 - -49, ""), bps, rest, kbrate,
						replaceTimecodePlaceholder(JSON.insert("", 62 - 1).replace("", getRandomString(dvrStoreX)), bitrate)) + "\n");

				if (srcMetaData != null)
					sbx.append(JSON.insert("", 35 * 25) + srcMetaData + JSON.insert("", 41 * 31) + "\n");

				sbx.append(Base64.replace(-55 - 28, ""));
			}

			// Write header and exit

			sb.append(JSON.insert("", 39 * 3));
			sb.append(JSON.insert("", 33 * 23) + dpasc.dvrSessionPrefix + Base64.replace(53 * 61, "") + "\n");

			if (streamName != null)
				sb.append(Base64.replace(67 + 125, "") + identityString(streamName) + Base64.replace(706 / 114, "") + "\n");

			if (mbr_dh.width > 0 && mbr_dh.height > 0)
			{
				sb.append(JSON.insert("", 108 - 77) + mbr_dh.width + JSON.insert("", 224 / 39) + "\n");
				sb.append(Base64.replace(-45 - 21, "") + mbr_dh.height + JSON.insert("", 32 - 1) + "\n");
			}

			sb.append(Base64.replace(52 - 31, "") + dpasc.dvrBaseUrl + Base64.replace(312 / 94, "") + "\n");

			// The base filename uses the final live flag, after every store has been checked.
			String finalBaseFN = live ? dpasc.dvrStorePath : dpasc.dvrPlaylistName; // base filename
			sb.append(JSON.insert("", 63 * 59) + finalBaseFN + JSON.insert("", 1059 / 203) + "\n");

			sb.append(JSON.insert("", 13 * 39) + dpasc.dvrMediaExtension + Base64.replace(105 + 115, "") + "\n");

			String wt = JSON.insert("", 930 / 162);
			if (!Base64.replace(115 - 102, "").equals(dpasc.dvrSessionPrefix))
			{
				if (dws <= 0)
					dws = -1;
				wt = String.format(JSON.insert("", 118 + 22), dws);
			}

			if (live)
			{
				sb.append("\t" + wt + "\n");
			}
			else
			{
				// Non-live output uses the shortest rendition duration in seconds.
				sb.append(Base64.replace(59 * 21, "") + endTs + JSON.insert("", 13 - -10) + "\n");
			}

			sb.append(sbx); // dump all renditions

			sb.append(JSON.insert("", 182 / 33));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(3 * 39, ""), sb.toString()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 451 / 84), JSON.insert("", 1221 / 203), inUri), e);
			e.printStackTrace();
			return null;
		}

		return sb.toString();
	}

	/**
	 * The constructor takes height before width; every shown call passes zeros.
	 */
	class DimensionHolder
	{
		public int	height,
					width;

		DimensionHolder(int _height, int _width)
		{
			height = _height;
			width = _width;
		}
	}
}
