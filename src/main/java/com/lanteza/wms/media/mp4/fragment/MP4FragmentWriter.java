/*
 * Builds fragmented MP4 output in two passes: the get...Size methods compute how many bytes each
 * atom will take so a caller can size a buffer, and the write... methods fill that buffer at
 * offset loc, each returning the offset just past what it wrote. Every atom is written by
 * reserving an 8-byte header with startAtom, writing the payload, then back-filling the size and
 * four-byte type with stopAtom. Container atoms that enclose other writers instead push their
 * payload start on the MP4FragmentWriterContext in a writeStart... call and pop it in a
 * writeStop... call, so they must be closed in reverse order of opening. Track data comes from
 * MP4FragmentWriterMedia fields (packets, flags, timescales, encryption info), and the size
 * getters follow the field layout of the writers, so a change to one must be repeated in the
 * other. Writers catch any exception, log it and return the offset reached so far.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state: every member is static, and the only nesting state lives in the context
 * passed to each call.
 */
public class MP4FragmentWriter
{
	// PlayReady UUID used to identify the PlayReady drm header box
	static public final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.replace(1099 / 218, ""));
	static public final String DURATION_GUID = "";
	/**
	 * Decoded from hex text once, when the class loads.
	 */
	static public final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.insert("", 57 * 57));
	/**
	 * Offsets measured from the end of the 8-byte header of the atom written by
	 * writeAtomUUIDDuration: 16 identifier bytes plus 4 version/flag bytes put the start time at
	 * 20, and the 8-byte start time puts the duration at 28.
	 */
	static public final int DURATION_BUFFER_OFFSET_TO_START = 20;
	static public final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	static public final String READ_AHEAD_GUID = "";
	/**
	 * Copied whole by writeAtomUUIDReadAhead right after the atom header; the size getters count
	 * GUIDESIZE bytes for it.
	 */
	static public final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(JSON.insert("", -18 - 42));

	/**
	 * A 4-byte size followed by a 4-byte type, both filled by stopAtom; startAtom reserves exactly
	 * this many bytes.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes at the start of a full atom.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Used by the size getters for every 16-byte identifier and key id.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of media.tfhdFlags; each set bit makes getTfhdSize and writeAtomTFHD add one optional
	 * field, 8 bytes for the base data offset and 4 for each of the others, in the order declared
	 * here.
	 */
	static public final int MP4_TFHD_BASE_DATA_OFFSET = 0x000001;
	static public final int MP4_TFHD_SAMPLE_DESC_IDX = 0x000002;
	static public final int MP4_TFHD_SAMPLE_DURATION = 0x000008;
	static public final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x000010;
	static public final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x000020;

	/**
	 * Bits of the trun flags. The data-offset and first-sample bits add one 4-byte field per atom,
	 * while the four per-sample bits add 4 bytes for every packet. Example: 0x000B00 (duration,
	 * size, time offset) with 5 packets gives 60 bytes of sample entries.
	 */
	static public final int MP4_TRUN_DATA_OFFSET = 0x000001;
	static public final int MP4_TRUN_FIRST_FLAGS = 0x000004;
	static public final int MP4_TRUN_SAMPLE_DURATION = 0x000100;
	static public final int MP4_TRUN_SAMPLE_SIZE = 0x000200;
	static public final int MP4_TRUN_SAMPLE_FLAGS = 0x000400;
	static public final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x000800;

	/**
	 * Sum of all packet sizes, which is the mdat payload length; 0 when the packet list is empty.
	 * media.packets must not be null, since its size() is read first.
	 */
	static public int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		int numPackets = media.packets.size();
		for (int i = 0; i < numPackets; i++)
			size += media.packets.get(i).getSize();

		return size;
	}

	/**
	 * Full fragment size with the packet bytes included.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Adds the atoms of a single-track moof written with writeAtomTRUN and writeAtomSDTP, the mdat
	 * header and, when writeContent is true, the packet bytes; with writeContent false only the
	 * 8-byte mdat header is counted. Example: no tfhd flags, 3 packets of 100 bytes, no UUIDs or
	 * PlayReady data gives 8 + 16 + 8 + 16 + 52 + 15 + 308 = 423.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia media, boolean writeContent)
	{
		int msize = 0;
		int fsize = 0;
		if (writeContent)
		{
			int numPackets = media.packets.size();
			for (int i = 0; i < numPackets; i++)
				msize += media.packets.get(i).getSize();
		}

		fsize += ATOMHEADERSIZE; // moof atom header
		// Header, version/flags and a 4-byte sequence number: 16 bytes.
		fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // mfhd atom
		fsize += ATOMHEADERSIZE; // traf atom header
		fsize += getTfhdSize(media);
		// The 16 fixed bytes are header, version/flags and sample count; the 12 bytes per packet
		// match writeAtomTRUN's fixed duration, size and time-offset fields, so this line does not
		// follow media.trunFlags.
		fsize += 16 + 12 * media.packets.size(); // trun atom
		// Header plus version/flags, then one dependency byte per packet.
		fsize += 12 + media.packets.size(); // sdtp atom

		if (media.writeUUID)
		{
			// Header, 16-byte identifier, version/flags, then an 8-byte start and an 8-byte
			// duration: 44 bytes.
			fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 16; // duration uuid atom
			// The extra 1 is the one-byte entry count, and each entry takes 16 bytes (the shift by
			// 4) for its start time and duration; 3 entries give 8 + 4 + 16 + 1 + 48 = 77.
			fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (media.readAheadDurations.length << 4); // read ahead uuid atom
		}

		// Adds nothing when playReadySampleData is null.
		fsize += getPlayReadySize(media.playReadySampleData);

		fsize += ATOMHEADERSIZE + msize; // add mdat atom header and packet sizes

		return fsize;
	}

	/**
	 * Size of an init segment for up to two tracks: one brand atom, the movie-level atoms and, per
	 * present track, its trak subtree. Brand, movie header, PSSH and IODS sizes come from
	 * audioMedia when present, otherwise from videoMedia, so at least one argument must be
	 * non-null. Tracks are counted audio first.
	 */
	static public int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fsize = 0;
		boolean useEncryptionMods = false;

		MP4FragmentWriterMedia topMedia = audioMedia;
		if (topMedia == null)
			topMedia = videoMedia;

		List<MP4FragmentWriterMedia> tracks = new ArrayList<MP4FragmentWriterMedia>();
		if (audioMedia != null)
		{
			tracks.add(audioMedia);
			// The PSSH size is counted once if either track carries encryption info; the |= keeps
			// the flag true once set.
			useEncryptionMods |= audioMedia.encInfo != null;
		}
		if (videoMedia != null)
		{
			tracks.add(videoMedia);
			useEncryptionMods |= videoMedia.encInfo != null;
		}

		fsize += getFTYPSize(topMedia);
		fsize += ATOMHEADERSIZE; // moov atom header
		fsize += getMVHDSize(topMedia);
		if (useEncryptionMods)
			fsize += getPSSHSize(topMedia);
		fsize += getIODSSize(topMedia);
		fsize += ATOMHEADERSIZE; // mvex atom header
		// One trex entry per present track inside the mvex container.
		for (MP4FragmentWriterMedia track : tracks)
		{
			fsize += getTREXSize(track);
		}
		// Each ATOMHEADERSIZE term is a bare container header whose payload is the sizes added
		// after it; the four empty sample tables add 16, 16, 20 and 16 bytes.
		for (MP4FragmentWriterMedia track : tracks)
		{
			fsize += ATOMHEADERSIZE; // trak atom header
			fsize += getTKHDSize(track);
			fsize += ATOMHEADERSIZE; // MDIA atom header
			fsize += getMDHDSize(track);
			fsize += getHDLRSize(track);
			fsize += ATOMHEADERSIZE; // MINF atom header
			fsize += getVMHDSMHDSize(track);
			fsize += ATOMHEADERSIZE; // DINF atom header
			fsize += getDREFSize(track);
			fsize += ATOMHEADERSIZE; // STBL atom header
			fsize += getSTSDSize(track);
			fsize += getSTTSEmpty(track);
			fsize += getSTSCEmpty(track);
			fsize += getSTSZEmpty(track);
			fsize += getSTCOEmpty(track);
		}

		return fsize;
	}

	/**
	 * Sum of getSTYPSize and getSIDXSize; getSTYPSize needs at least one non-null media.
	 */
	static public int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fsize = 0;

		fsize += getSTYPSize(videoMedia, audioMedia);
		fsize += getSIDXSize(videoMedia, audioMedia);
		return fsize;
	}

	/**
	 * Size of a moof with one traf per non-null track, plus the bare 8-byte mdat header; the mdat
	 * payload is not included. Encrypted tracks add their saiz, saio and senc sizes, and tracks
	 * with PlayReady sample data add that atom.
	 */
	static public int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fsize = 0;

		MP4FragmentWriterMedia media = null;

		fsize += ATOMHEADERSIZE; // moof atom header
		fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // mfhd atom

		// Fixed slots 0 and 1 let both tracks run through the same code, video first; a null slot
		// is skipped.
		for (int i = 0; i < 2; i++) // write for audioMedia and videoMedia
		{
			media = null;

			switch (i)
			{
				case 0:
					media = videoMedia;
					break;
				case 1:
					media = audioMedia;
					break;
			}
			if (media == null)
				continue;

			fsize += ATOMHEADERSIZE; // traf atom header
			fsize += getTfhdSize(media); // tfhd atom
			fsize += getTFDTSize(media);
			// Follows media.trunFlags through getTRUNSize, unlike getFragmentSize's fixed 12 bytes
			// per packet.
			fsize += getTRUNSize(media); // trun atom header + version and flags
																	// fields
			if (media.writeUUID)
			{
				fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 16; // duration uuid atom
				fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (media.readAheadDurations.length << 4); // read ahead uuid atom
			}

			fsize += getPlayReadySize(media.playReadySampleData);
			if (media.encInfo != null)
			{
				fsize += getSAIZSize(media); // saiz atom
				fsize += getSAIOSize(media); // saio atom
				fsize += getSENCSize(media); // senc atom
			}
		}

		fsize += ATOMHEADERSIZE; // mdat atom header
		return fsize;
	}

	/**
	 * Single-track moof: mfhd, one traf with tfhd, tfdt and trun, the optional UUID and PlayReady
	 * atoms, and the bare mdat header. No saiz, saio or senc sizes are added here, whatever
	 * media.encInfo holds.
	 */
	static public int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;

		fsize += ATOMHEADERSIZE; // moof atom header
		fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // mfhd atom
		fsize += ATOMHEADERSIZE; // traf atom header
		fsize += getTfhdSize(media);
		fsize += getTFDTSize(media);
		fsize += getTRUNSize(media);

		if (media.writeUUID)
		{
			fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 16; // duration uuid atom
			fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (media.readAheadDurations.length << 4); // read ahead uuid atom
		}

		fsize += getPlayReadySize(media.playReadySampleData);

		fsize += ATOMHEADERSIZE; // add mdat atom header

		return fsize;
	}

	/**
	 * Size of the atom from writeAtomPlayReadyTrackUUID: header 8, identifier 16, version/flags 4,
	 * sample count 4, plus 20 when a key id exists (3-byte algorithm id, 1-byte IV length, 16-byte
	 * key id) and drmInfo.getSize() for the sample data. Example: with a key id and getSize() of
	 * 100 the result is 8 + 16 + 4 + 20 + 4 + 100 = 152. Null drmInfo gives 0.
	 */
	static public int getPlayReadySize(PlayReadySampleData drmInfo)
	{
		int fsize = 0;
		if (drmInfo != null)
		{
			int adjLen1 = 0;
			byte[] kid = drmInfo.getKeyId();
			if (kid != null)
				adjLen1 = GUIDESIZE + 4;
			fsize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + adjLen1 + 4;
			fsize += drmInfo.getSize();
		}
		return fsize;
	}

	/**
	 * Reserves the 8-byte header by advancing loc and returns the payload start. buffer and ctx
	 * are not touched, so the header bytes keep whatever they held until stopAtom fills them.
	 */
	static public int startAtom(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		loc += ATOMHEADERSIZE;
		return loc;
	}

	/**
	 * Back-fills the header reserved by startAtom. startLoc is the payload start that startAtom
	 * returned and loc the payload end, so len is the payload size and newLoc works out to
	 * startLoc - 8. Example: header at 100, startLoc 108, loc 120 gives len 12, a size field of 20
	 * at 100 and the type at 104. The first four bytes of atomName are copied, so a name that
	 * encodes to fewer bytes makes arraycopy throw.
	 */
	static public void stopAtom(byte[] buffer, int loc, MP4FragmentWriterContext ctx, String atomName, int startLoc)
	{
		int len = loc - startLoc;
		int newLoc = loc - len - 8;
		BufferUtils.intToByteArray(len + ATOMHEADERSIZE, buffer, newLoc, 4);
		System.arraycopy(atomName.getBytes(), 0, buffer, newLoc + 4, 4);
	}

	/**
	 * Writes a header for an explicit payload length whose bytes need not be in the buffer yet.
	 * The header goes at loc - 8, so loc here must be the payload start, not its end, and startLoc
	 * is not read. Example: loc 208 and len 5000 writes size 5008 at 200.
	 */
	static public void stopAtom(byte[] buffer, int loc, MP4FragmentWriterContext ctx, String atomName, int startLoc, int len)
	{
		int newLoc = loc - 8;
		BufferUtils.intToByteArray(len + ATOMHEADERSIZE, buffer, newLoc, 4);
		System.arraycopy(atomName.getBytes(), 0, buffer, newLoc + 4, 4);
	}

	/**
	 * Opens a container: reserves its header and pushes the payload start on ctx for the matching
	 * stop call. The writeStart.../writeStop... pairs below all follow this pattern.
	 */
	static public int writeStartMOOF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	/**
	 * Pops the most recent push, so this must close the latest unclosed container. loc comes back
	 * unchanged because closing writes only inside the reserved header.
	 */
	static public int writeStopMOOF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, JSON.insert("", -15 - 62), startLoc);
		return loc;
	}

	static public int writeStartMOOV(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopMOOV(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, Base64.replace(34 + 102, ""), startLoc);
		return loc;
	}

	static public int writeStartSINF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopSINF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, Base64.replace(85 + 115, ""), startLoc);
		return loc;
	}

	static public int writeStartTRAK(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopTRAK(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, Base64.replace(39 * 43, ""), startLoc);
		return loc;
	}

	/**
	 * Pushes like every other start; the value is popped by whichever stop call comes next, so
	 * closing order rests on call order, not on method names.
	 */
	static public int writeStartMDAT(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopMDIA(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, JSON.insert("", 1132 / 167), startLoc);
		return loc;
	}

	static public int writeStartMDIA(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopMVEX(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, JSON.insert("", -45 - -58), startLoc);
		return loc;
	}

	static public int writeStartMVEX(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopMINF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, JSON.insert("", 973 / 152), startLoc);
		return loc;
	}

	static public int writeStartMINF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopDINF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, Base64.replace(104 / 32, ""), startLoc);
		return loc;
	}

	static public int writeStartSTBL(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopSTBL(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, JSON.insert("", 49 * 7), startLoc);
		return loc;
	}

	static public int writeStartDINF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopMDAT(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, JSON.insert("", 749 / 209), startLoc);
		return loc;
	}

	/**
	 * Pops the start to keep the ctx stack balanced, but the header is placed 8 bytes before loc
	 * with size len + 8. Pass the payload start as loc and the payload length as len when the
	 * media bytes are sent separately.
	 */
	static public int writeStopMDAT(byte[] buffer, int loc, MP4FragmentWriterContext ctx, int len)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, Base64.replace(29 * 43, ""), startLoc, len);
		return loc;
	}

	static public int writeStartTRAF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(startLoc);
		return startLoc;
	}

	static public int writeStopTRAF(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int startLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, JSON.insert("", 817 / 141), startLoc);
		return loc;
	}

	/**
	 * 12 bytes of header and minor version plus the encoded lengths of the major and compatible
	 * brand strings, taking video media first. Example: a 4-byte major brand and three 4-byte
	 * compatible brands give 12 + 4 + 12 = 28. Nothing here catches, so two null arguments throw.
	 */
	static public int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fsize = 12; // size + data offset + flags

		MP4FragmentWriterMedia topMedia = videoMedia;
		if (topMedia == null)
			topMedia = audioMedia;

		// TODO: What should these compatible brands be?
		fsize += topMedia.majorBrand.getBytes().length;
		for (int i = 0; i < topMedia.compatibleBrands.length; i++)
		{
			fsize += topMedia.compatibleBrands[i].getBytes().length;
		}

		return fsize;
	}

	// To verify this structure
	static public int writeAtomSTYP(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// Same layout as writeAtomFTYP, but picks video media first as getSTYPSize does. With both
		// media null the exception is caught after the header is reserved, so the returned loc is
		// 8 bytes further on and no header is written.
		try
		{
			// Brand strings are copied at their full encoded length with no length prefix, so
			// getSTYPSize's byte counts depend on the same encoding.
			int startLoc = loc = startAtom(buffer, loc, ctx);
			int len = 0;

			MP4FragmentWriterMedia topMedia = videoMedia;
			if (topMedia == null)
				topMedia = audioMedia;

			// Write major brand
			byte[] str = topMedia.majorBrand.getBytes();
			len = str.length;
			System.arraycopy(str, 0, buffer, loc, len);
			loc += len;

			// Write minor brand
			BufferUtils.intToByteArray(topMedia.majorBrandVersion, buffer, loc, 4);
			loc += 4;

			// Write out all of the compatible brands
			for (int i = 0; i < topMedia.compatibleBrands.length; i++)
			{
				str = topMedia.compatibleBrands[i].getBytes();
				len = str.length;
				System.arraycopy(str, 0, buffer, loc, len);
				loc += len;
			}

			stopAtom(buffer, loc, ctx, Base64.replace(-39 - -28, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", -65 - 47) + e.toString());
		}
		return loc;
	}

	/**
	 * Same count as getSTYPSize for one media; throws on null media because nothing here catches.
	 */
	static public int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int fsize = 12; // size + data offset + flags
		fsize += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
		{
			fsize += media.compatibleBrands[i].getBytes().length;
		}
		return fsize;
	}

	/**
	 * Writes the major brand, majorBrandVersion as a 4-byte minor version, then every compatible
	 * brand back to back. Any exception, such as a null brand array, is logged and the offset
	 * reached so far is returned.
	 */
	static public int writeAtomFTYP(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);
			int len = 0;

			// Write major brand
			byte[] str = media.majorBrand.getBytes();
			len = str.length;
			System.arraycopy(str, 0, buffer, loc, len);
			loc += len;

			// Write minor brand
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, loc, 4);
			loc += 4;

			// Write out all of the compatible brands
			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				str = media.compatibleBrands[i].getBytes();
				len = str.length;
				System.arraycopy(str, 0, buffer, loc, len);
				loc += len;
			}

			stopAtom(buffer, loc, ctx, Base64.replace(718 / 152, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(1337 / 226, "") + e.toString());
		}

		return loc;
	}

	/**
	 * Fixed 52 bytes for one reference: header 8, version/flags 4, reference id 4, timescale 4,
	 * 8-byte earliest time and 8-byte first offset, 2 reserved, 2 count and 12 for the reference.
	 * The arguments are not read.
	 */
	static public int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fsize = 52; // size + data offset + flags
		return fsize;
	}

	/**
	 * Writes one reference that spans moofSize plus both tracks' mediaSize. Timing comes from the
	 * audio track when present, otherwise video. With both null only the header space is skipped
	 * and stopAtom is never called.
	 */
	static public int writeAtomSIDX(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int moofSize)
	{
		// TODO: Add empty sidx stub that gets stopped later
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			MP4FragmentWriterMedia topMedia = audioMedia;
			if (topMedia == null)
				topMedia = videoMedia;

			if (topMedia != null)
			{
				// write version and flags
				int empty = 0;
				// Version 1 makes the earliest time and first offset 8 bytes each, which
				// getSIDXSize's 52 counts on.
				buffer[loc] = 1;
				loc += 1;
				BufferUtils.intToByteArray(empty, buffer, loc, 3);
				loc += 3;

				// referenceID
				BufferUtils.intToByteArray(topMedia.sidxReferenceId, buffer, loc, 4);
				loc += 4;

				// timescale
				BufferUtils.longToByteArray(topMedia.timescale, buffer, loc, 4);
				loc += 4;

				// Starting at Long.MAX_VALUE lets the first present track replace it; the smaller
				// converted start wins.
				long cumulativeDuration = Long.MAX_VALUE; // set to the earliest
																									// running time
				int referenceSize = moofSize; // in bytes from start of moof
				if (videoMedia != null)
				{
					referenceSize += videoMedia.mediaSize; // size of all media
					// Rescales the start to topMedia's timescale. Example: startTimecode 180000 at
					// 90000 with an audio timescale of 48000 gives 180000 * 48000 / 90000 = 96000;
					// integer division drops any remainder.
					long tScaleConversionVideo = (videoMedia.startTimecode * topMedia.timescale) / videoMedia.timescale;
					if (tScaleConversionVideo < cumulativeDuration)
						cumulativeDuration = tScaleConversionVideo;
				}
				if (audioMedia != null)
				{
					referenceSize += audioMedia.mediaSize; // size of all media
					long tScaleConversionAudio = (audioMedia.startTimecode * topMedia.timescale) / audioMedia.timescale;
					if (tScaleConversionAudio < cumulativeDuration)
						cumulativeDuration = tScaleConversionAudio;
				}

				// cumulative duration time
				BufferUtils.longToByteArray(cumulativeDuration, buffer, loc, 8);
				loc += 8;

				// first offset (the offset of moof in buffer for this fragment)
				BufferUtils.longToByteArray(topMedia.sidxFirstOffset, buffer, loc, 8);
				loc += 8;

				// reserved and reference_count
				BufferUtils.intToByteArray(empty, buffer, loc, 2);
				loc += 2;
				// Reference count fixed at 1, matching the single reference entry that follows.
				BufferUtils.intToByteArray(1, buffer, loc, 2);
				loc += 2;

				// first reference
				BufferUtils.intToByteArray(referenceSize, buffer, loc, 4); // Size
																																					// of
																																					// moof
																																					// and
																																					// mdat
				loc += 4;
				// topMedia.duration is written in 4 bytes as the reference duration.
				BufferUtils.longToByteArray(topMedia.duration, buffer, loc, 4);
				loc += 4;
				long referenceType;
				// The top bit of the last word is set only when an audio track is present;
				// video-only output writes zero.
				if (audioMedia != null)
					referenceType = 0x80000000L;
				else
					referenceType = 0;
				BufferUtils.longToByteArray(referenceType, buffer, loc, 4);
				loc += 4;

				stopAtom(buffer, loc, ctx, JSON.insert("", 40 - -46), startLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(-47 - 60, "") + e.toString());
		}

		return loc;
	}

	/**
	 * 16 bytes: version 0, zero flags and media.sequenceNumber.
	 */
	static public int writeAtomMFHD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// write version and flags
			int empty = 0;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			// sequenceNumber
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, JSON.insert("", 625 / 129), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 543 / 177) + e.toString());
		}

		return loc;
	}

	/**
	 * Example: tfhdFlags 0x000001 | 0x000020 gives 16 + 8 + 4 = 28. Bits outside the five
	 * constants add nothing here, but writeAtomTFHD still writes them into the flags field.
	 */
	static public int getTfhdSize(MP4FragmentWriterMedia media)
	{
		int fsize = 16; // atom header, version and flags and track id

		if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			fsize += 8;
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			fsize += 4;
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			fsize += 4;
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			fsize += 4;
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			fsize += 4;

		return fsize;
	}

	/**
	 * Writes version 0, tfhdFlags as three flag bytes and trackId, then the optional fields in the
	 * same order and widths getTfhdSize counts, so a new flag must be added to both.
	 */
	static public int writeAtomTFHD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// write version and flags
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(media.tfhdFlags, buffer, loc, 3);
			loc += 3;

			// track id
			BufferUtils.intToByteArray(media.trackId, buffer, loc, 4);
			loc += 4;

			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				// The base data offset is the one 8-byte optional field.
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, buffer, loc, 8);
				loc += 8;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, buffer, loc, 4);
				loc += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, buffer, loc, 4);
				loc += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, buffer, loc, 4);
				loc += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, buffer, loc, 4);
				loc += 4;
			}

			stopAtom(buffer, loc, ctx, Base64.replace(41 * 17, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(55 + 57, "") + e.toString());
		}

		return loc;
	}

	/**
	 * Header, version/flags and a zero entry count; the argument is not read.
	 */
	static public int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		int fsize = 16; // atom header + version + flags + empty entry count field
		return fsize;
	}

	/**
	 * All 8 payload bytes are zero: version, flags and entry count, 16 bytes in all.
	 */
	static public int writeAtomSTTSEmpty(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// write version and flags
			int empty = 0;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			// entry count
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, Base64.replace(615 / 109, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 1 - -33) + e.toString());
		}

		return loc;
	}

	static public int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		int fsize = 16; // atom header + version + flags + empty entry count field
		return fsize;
	}

	/**
	 * Same 16-byte zero table as writeAtomSTTSEmpty under its own type.
	 */
	static public int writeAtomSTSCEmpty(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// write version and flags
			int empty = 0;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			// entry count
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, JSON.insert("", 55 * 39), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 59 - 25) + e.toString());
		}

		return loc;
	}

	/**
	 * The 16 bytes of the other empty tables plus a 4-byte default sample size.
	 */
	static public int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		int fsize = 20;
		return fsize;
	}

	/**
	 * Both the default sample size and the entry count are zero.
	 */
	static public int writeAtomSTSZEmpty(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// write version and flags
			int empty = 0;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			// sample size
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;

			// entry count
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, Base64.replace(489 / 115, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", -55 - 5) + e.toString());
		}

		return loc;
	}

	static public int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		int fsize = 16; // atom header + version + flags + empty entry count field
		return fsize;
	}

	/**
	 * Same 16-byte zero table as the other empty writers.
	 */
	static public int writeAtomSTCOEmpty(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// write version and flags
			int empty = 0;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			// entry count
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, Base64.replace(265 / 47, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 41 - 38) + e.toString());
		}

		return loc;
	}

	/**
	 * 19 covers header 8, version/flags 4, the 2-byte id and five profile bytes;
	 * getDescriptorHeaderSize(0x10, 0x07) adds 2 for the tag and one length byte, giving the 21
	 * bytes writeAtomIODS writes.
	 */
	static public int getIODSSize(MP4FragmentWriterMedia media)
	{
		int fsize = 19;
		fsize += getDescriptorHeaderSize(0x10, 0x07);
		return fsize;
	}

	/**
	 * Writes one descriptor of declared length 7: a 2-byte id plus five profile bytes. One profile
	 * byte is 0xFE when videoMedia is non-null and the next is 0xFE when audioMedia is non-null;
	 * the others are 0xFF.
	 */
	static public int writeAtomIODS(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// TODO: These need reviewed as they need to match OD information for the master list
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// version and flags
			int empty = 0;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			{
				// Start descriptor header
				loc = writeDescriptorHeader(buffer, loc, 0x10, 0x07);

				// ObjectDescriptor Id
				BufferUtils.intToByteArray(0x4F, buffer, loc, 2);
				loc += 2;

				// ODProfileLevelIndication
				buffer[loc] = (byte) 0xFF;
				loc++;
				// sceneProfileLevelIndication
				buffer[loc] = (byte) 0xFF;
				loc++;
				// audioProfileLevelIndication
				buffer[loc] = (byte) (videoMedia != null ? 0xFE : 0xFF);
				loc++;
				// videoProfileLevelIndication
				buffer[loc] = (byte) (audioMedia != null ? 0xFE : 0xFF);
				loc++;
				// graphicsProfileLevelIndication
				buffer[loc] = (byte) 0xFF;
				loc++;
			}

			stopAtom(buffer, loc, ctx, Base64.replace(33 * 37, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(693 / 225, "") + e.toString());
		}

		return loc;
	}

	/**
	 * 8 header + 4 version/flags + five 4-byte fields = 32; the argument is not read.
	 */
	static public int getTREXSize(MP4FragmentWriterMedia media)
	{
		int fsize = 32; // positions: 1 version, 1 flags, 6 trackid, 9 sampledescription index, 13 sample_duration, 17 sample_size, 21 sample_flags
		return fsize;
	}

	/**
	 * Per-track sample defaults: description index, duration and size are all 1, and sample_flags
	 * is 0 for trackType 9 and 0x10000 for any other type.
	 */
	static public int writeAtomTREX(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// write version and flags
			buffer[loc] = 0;
			loc += 1;
			int empty = 0;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			// track_id
			BufferUtils.intToByteArray(media.trackId, buffer, loc, 4);
			loc += 4;
			// sample_description_index
			BufferUtils.intToByteArray(1, buffer, loc, 4);
			loc += 4;
			// sample_duration
			BufferUtils.intToByteArray(1, buffer, loc, 4);
			loc += 4;
			// sample_size
			BufferUtils.intToByteArray(1, buffer, loc, 4);
			loc += 4;
			// sample_flags
			int sampleFlags = (media.trackType == 9) ? 0 : 0x10000;
			BufferUtils.intToByteArray(sampleFlags, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, JSON.insert("", 21 - 22), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 124 / 40) + e.toString());
		}

		return loc;
	}

	/**
	 * Example: trunFlags 0x000001 | 0x000300 with 10 packets gives 16 + 4 + 40 + 40 = 100.
	 * writeAtomTRUNDASH tests the same bits, so a new field must be added to both.
	 */
	static public int getTRUNSize(MP4FragmentWriterMedia media)
	{
		// fsize = 16 atom header (4 bytes), // version and flags (4 bytes), // sample count (4 bytes), // data offset (4 bytes optional)
		// fsize += 4 // first flag (4 bytes optional), // duration, size, flags, compOffset (each 4 bytes count of packets optional for each, these are the
		// optional flags)
		int fsize = 16;
		int flags = media.trunFlags;

		int numPackets = 0;

		if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			fsize += 4;
		if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			fsize += 4;
		numPackets = media.packets.size();
		if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			fsize += 4 * numPackets;
		if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			fsize += 4 * numPackets;
		if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			fsize += 4 * numPackets;
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			fsize += 4 * numPackets;

		return fsize;
	}

	/**
	 * Version 0 gives 108 bytes and version 1 gives 120, the extra 12 from 8-byte times and
	 * duration; writeAtomMVHD tests the same mvhdVersion.
	 */
	static public int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		fsize += 12; // atom size, atom type, version and flags
		fsize += (media.mvhdVersion > 0) ? 16 : 8; // creation time and modification time
		fsize += 4; // timescale
		fsize += (media.mvhdVersion > 0) ? 8 : 4; // duration

		fsize += 4; // rate
		fsize += 2; // volume
		fsize += 2; // reserved
		fsize += 4; // reserved
		fsize += 4; // reserved
		fsize += (3 * 12); // matrix 3x3 with 12 byte blocks
		fsize += 24; // 6 blocks of 4 bytes each
		fsize += 4; // trackid
		return fsize;
	}

	/**
	 * Only mvhdVersion, createTime, timescale and duration are read from the media. Creation and
	 * modification times both take createTime, and nextTrackId is written as given.
	 */
	static public int writeAtomMVHD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, int nextTrackId)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// mvhdVersion above 0 switches both times and the duration to 8 bytes.
			buffer[loc] = (byte) videoMedia.mvhdVersion;
			loc += 1;
			BufferUtils.intToByteArray(0, buffer, loc, 3);
			loc += 3;
			if (videoMedia.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 8); // creation
																																						// time
				loc += 8;
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 8); // modification
																																						// time
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 4); // creation
																																						// time
				loc += 4;
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 4); // modification
																																						// time
				loc += 4;
			}
			BufferUtils.longToByteArray(videoMedia.timescale, buffer, loc, 4); // timescale
			loc += 4;
			if (videoMedia.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(videoMedia.duration, buffer, loc, 8); // duration
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(videoMedia.duration, buffer, loc, 4); // duration
				loc += 4;
			}

			BufferUtils.longToByteArray(0x00010000, buffer, loc, 4); // Rate
			loc += 4;
			BufferUtils.longToByteArray(0x0100, buffer, loc, 2); // Volume
			loc += 2;
			BufferUtils.longToByteArray(0x0, buffer, loc, 2); // Reserved
			loc += 2;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4); // Reserved
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4); // Reserved
			loc += 4;
			// begin matrix information
			BufferUtils.longToByteArray(0x00010000, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x00010000, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, loc, 4);
			loc += 4;
			// End matrix
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			// next trackid
			BufferUtils.longToByteArray(nextTrackId, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, Base64.replace(1174 / 227, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(506 / 93, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Version 0 gives 92 bytes and version 1 gives 104. This test reads mvhdVersion while
	 * writeAtomTKHD branches on tkhdVersion, so size and bytes agree only when those two fields
	 * match.
	 */
	static public int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		fsize += 12; // atom size, atom type, version and flags
		fsize += (media.mvhdVersion > 0) ? 16 : 8; // creation time and modification time
		fsize += 4; // track_id
		fsize += 4; // reserved
		fsize += (media.mvhdVersion > 0) ? 8 : 4; // duration
		fsize += 4; // reserved
		fsize += 4; // reserved
		fsize += 4; // layer (2) and alternative group (2)
		fsize += 2; // volume
		fsize += 2; // reserved
		fsize += 36; // matrix 3x3 with with 12 bytes per block
		fsize += 4; // width
		fsize += 4; // height

		return fsize;
	}

	/**
	 * Flags start at 1 and gain 0x6 for trackType 9 or 8, giving 7; other types keep 1.
	 */
	static public int writeAtomTKHD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = (byte) videoMedia.tkhdVersion;
			loc += 1;
			int flags = 1; // flags=1 (enabled)
			if (videoMedia.trackType == 9 || videoMedia.trackType == 8)
				flags |= 0x6;
			BufferUtils.intToByteArray(flags, buffer, loc, 3);
			loc += 3;
			if (videoMedia.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 8); // creation
																																						// time
				loc += 8;
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 8); // modification
																																						// time
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 4); // creation
																																						// time
				loc += 4;
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 4); // modification
																																						// time
				loc += 4;
			}
			BufferUtils.longToByteArray(videoMedia.trackId, buffer, loc, 4); // track_id
																																			 // (track)
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4); // reserved
			loc += 4;
			if (videoMedia.tkhdVersion > 0)
			{
				// The per-track trackDuration is written here, not the movie-level duration.
				BufferUtils.longToByteArray(videoMedia.trackDuration, buffer, loc, 8);
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(videoMedia.trackDuration, buffer, loc, 4);
				loc += 4;
			}
			BufferUtils.longToByteArray(0x0, buffer, loc, 4); // reserved
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4); // reserved
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4); // layer (2) and alternate
															 // group (2)
			loc += 4;
			BufferUtils.longToByteArray(0x0100, buffer, loc, 2); // volume
			loc += 2;
			BufferUtils.longToByteArray(0x0, buffer, loc, 2); // reserved
			loc += 2;
			// begin matrix - the same as the mvhd
			BufferUtils.longToByteArray(0x00010000, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x00010000, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0, buffer, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, loc, 4);
			loc += 4;

			// Properly set width and height for video
			if (videoMedia.trackType == 9)
			{
				// Width and height are shifted into 16.16 fixed point, so 1280 becomes 0x05000000;
				// types other than 9 write zero for both.
				BufferUtils.longToByteArray(videoMedia.trackWidth << 16, buffer, loc, 4); // Width
				loc += 4;
				BufferUtils.longToByteArray(videoMedia.trackHeight << 16, buffer, loc, 4);// Height
				loc += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0x0, buffer, loc, 4); // Width
				loc += 4;
				BufferUtils.longToByteArray(0x0, buffer, loc, 4);// Height
				loc += 4;
			}

			stopAtom(buffer, loc, ctx, JSON.insert("", 47 + 97), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(88 - 79, "") + e.toString());
		}

		return loc;
	}

	/**
	 * Version 0 gives 32 bytes and version 1 gives 44. The test reads mvhdVersion while
	 * writeAtomMDHD branches on mdhdVersion, so the two fields must agree.
	 */
	static public int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		fsize += 12; // size, data offset and flags
		fsize += (media.mvhdVersion > 0) ? 16 : 8; // creation time and
													// modification time
		fsize += 4; // timescale
		fsize += (media.mvhdVersion > 0) ? 8 : 4; // duration
		fsize += 2; // language
		fsize += 2; // quicktime specific field

		return fsize;
	}

	/**
	 * Uses trackTimescale and trackDuration, the per-track values, rather than the timescale and
	 * duration writeAtomMVHD writes.
	 */
	static public int writeAtomMDHD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = (byte) videoMedia.mdhdVersion;
			loc += 1;
			int empty = 0;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;
			if (videoMedia.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 8); // creation
																																						// time
				loc += 8;
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 8); // modification
																																						// time
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 4); // creation
																																						// time
				loc += 4;
				BufferUtils.longToByteArray(videoMedia.createTime, buffer, loc, 4); // modification
																																						// time
				loc += 4;
			}
			BufferUtils.longToByteArray(videoMedia.trackTimescale, buffer, loc, 4); // timescale
			loc += 4;
			if (videoMedia.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(videoMedia.trackDuration, buffer, loc, 8); // duration
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(videoMedia.trackDuration, buffer, loc, 4); // duration
				loc += 4;
			}
			BufferUtils.longToByteArray(5575, buffer, loc, 2); // language
			loc += 2;
			BufferUtils.longToByteArray(0, buffer, loc, 2); // quicktime specific
			loc += 2;

			stopAtom(buffer, loc, ctx, JSON.insert("", 13 * 57), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 24 - 60) + e.toString());
		}

		return loc;
	}

	/**
	 * 32 fixed bytes (header, version/flags, pre-defined, 4-byte handler type, three reserved
	 * words) plus the component name and its terminating zero. Example: an 11-byte name gives 44.
	 */
	static public int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		int len;
		fsize += 12; // size, data offset and flags
		fsize += 4; // predefined
		fsize += 4; // component subtype
		fsize += 4; // component manufacturer
		fsize += 4; // component flags
		fsize += 4; // component flags mask
		len = media.componentName.getBytes().length;
		fsize += len + 1; // pascal string

		return fsize;
	}

	/**
	 * Picks the handler type string by trackType, one for 9, one for 8 and another for the rest;
	 * its encoded length must be 4 for getHDLRSize to hold.
	 */
	static public int writeAtomHDLR(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = (byte) 0;
			loc += 1;
			int empty = 0;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			int len;
			BufferUtils.intToByteArray(empty, buffer, loc, 4); // predefined
			loc += 4;

			// handler type depends on the track type
			byte[] str;
			switch (videoMedia.trackType)
			{
				case 9:
					str = Base64.replace(39 - 57, "").getBytes();
					break;
				case 8:
					str = JSON.insert("", 26 - 52).getBytes();
					break;
				default:
					str = Base64.replace(42 + 88, "").getBytes();
					break;
			}
			len = str.length;
			System.arraycopy(str, 0, buffer, loc, len);
			loc += len;
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;
			BufferUtils.intToByteArray(empty, buffer, loc, 4);
			loc += 4;
			// The name is written with no length prefix and ended by a single zero byte.
			str = videoMedia.componentName.getBytes();
			len = str.length;
			System.arraycopy(str, 0, buffer, loc, len);
			loc += len;
			buffer[loc] = 0;
			loc += 1;

			stopAtom(buffer, loc, ctx, JSON.insert("", 6 + 84), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 778 / 178) + e.toString());
		}

		return loc;
	}

	/**
	 * 20 bytes for trackType 9, 16 for trackType 8 and 12 for any other type.
	 */
	static public int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		fsize += 12;
		if (media.trackType == 9)
			fsize += 8;
		else if (media.trackType == 8)
			fsize += 4;
		return fsize;
	}

	/**
	 * Both variants set flags to 1. trackType 8 writes 4 bytes of balance and reserved; every
	 * other type, not only 9, takes the 8-byte graphics-mode and colour branch.
	 */
	static public int writeAtomVMHDSMHD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);
			{
				buffer[loc] = (byte) 0;
				loc += 1;
				BufferUtils.intToByteArray(1, buffer, loc, 3);
				loc += 3;
				if (videoMedia.trackType == 8)
				{
					BufferUtils.intToByteArray(0, buffer, loc, 2); // balance (
																														 // fixed point 8.8
																														 // )
					loc += 2;
					BufferUtils.intToByteArray(0, buffer, loc, 2); // reserved
					loc += 2;
					stopAtom(buffer, loc, ctx, Base64.replace(1046 / 164, ""), startLoc);
				}
				else
				{
					BufferUtils.intToByteArray(0, buffer, loc, 2); // graphicsmode
					loc += 2;
					BufferUtils.intToByteArray(0, buffer, loc, 2); // opcolor R
					loc += 2;
					BufferUtils.intToByteArray(0, buffer, loc, 2); // opcolor G
					loc += 2;
					BufferUtils.intToByteArray(0, buffer, loc, 2); // opcolor B
					loc += 2;
					stopAtom(buffer, loc, ctx, Base64.replace(290 / 58, ""), startLoc);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", -44 - 2) + e.toString());
		}

		return loc;
	}

	/**
	 * 12 bytes of header and version/flags plus 4 of balance and reserved.
	 */
	static public int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		fsize += 12;
		fsize += 4;
		return fsize;
	}

	/**
	 * Same 16-byte body as the trackType 8 branch of writeAtomVMHDSMHD, but with zero flags.
	 */
	static public int writeAtomSMHD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = (byte) 0;
			loc += 1;
			int empty = 0;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			BufferUtils.intToByteArray(empty, buffer, loc, 2); // balance ( fixed
															// point 8.8 )
			loc += 2;
			BufferUtils.intToByteArray(empty, buffer, loc, 2); // reserved
			loc += 2;

			stopAtom(buffer, loc, ctx, JSON.insert("", 53 + 5), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(45 * 63, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Header and version/flags 12, entry count 4, and one nested 12-byte entry atom: 28 bytes.
	 */
	static public int getDREFSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		fsize += 12;
		fsize += 4;
		fsize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		return fsize;
	}

	/**
	 * Writes one entry atom with flags 1 and no payload. The entry uses startAtom/stopAtom
	 * directly, not the ctx stack, and both headers are filled from the same loc because the entry
	 * ends where the outer atom ends.
	 */
	static public int writeAtomDREF(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = (byte) 0;
			loc += 1;
			int empty = 0;
			BufferUtils.intToByteArray(empty, buffer, loc, 3);
			loc += 3;

			BufferUtils.intToByteArray(1, buffer, loc, 4); // entry_count
			loc += 4;

			// Write a single empty url string
			int urlStartLoc = loc = startAtom(buffer, loc, ctx);
			{
				buffer[loc] = (byte) 0;
				loc += 1;
				BufferUtils.intToByteArray(1, buffer, loc, 3);
				loc += 3;
			}
			stopAtom(buffer, loc, ctx, Base64.replace(80 + 18, ""), urlStartLoc);

			stopAtom(buffer, loc, ctx, JSON.insert("", 49 * 7), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 22 - -24) + e.toString());
		}

		return loc;
	}

	// length plus one tag byte plus the bytes needed for the length field
	static int getDescriptorLengthSize(int length)
	{
		// numBytes counts the 7-bit groups needed for length; the result is the whole descriptor
		// size: body, tag byte and length bytes. Example: 20 needs one group and gives 22, while
		// 200 needs two (200 >> 7 is 1) and gives 203.
		int numBytes = 1;
		while (length >> (7 * numBytes) > 0)
		{
			numBytes++;
		}
		return length + 1 + numBytes;
	}

	/**
	 * Tag byte plus length bytes: 2, plus one for each length byte past the first, found by
	 * removing the body and the 2 base bytes from getDescriptorLengthSize. Example: 7 gives 2 and
	 * 200 gives 3; tag is not read.
	 */
	static int getDescriptorHeaderSize(int tag, int sizeWritten)
	{
		int retLen = 2;
		try
		{
			int lengthLen = getDescriptorLengthSize(sizeWritten);
			int lengthOfLengths = lengthLen - sizeWritten - 2;
			while (lengthOfLengths > 0)
			{
				retLen++;
				lengthOfLengths--;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(51 * 9, "") + e.toString());
		}
		return retLen;
	}

	/**
	 * Writes the tag, then the leading length bytes with the 0x80 continuation bit, then a last
	 * byte holding the low 7 bits. Example: 200 writes 0x81 then 0x48, that is 1 * 128 + 72.
	 * lengthOfLengths is computed as in getDescriptorHeaderSize, so both give the same byte count.
	 */
	static int writeDescriptorHeader(byte[] buffer, int loc, int tag, int sizeWritten)
	{
		try
		{
			int lengthLen = getDescriptorLengthSize(sizeWritten);
			int lengthOfLengths = lengthLen - sizeWritten - 2;

			buffer[loc] = (byte) tag; // tag
			loc++;
			while (lengthOfLengths > 0)
			{
				// Write our size values outlined in the MPEG4 Standard
				buffer[loc] = (byte) (0x80 | (sizeWritten >> (7 * lengthOfLengths)));
				loc++;
				lengthOfLengths--;
			}
			buffer[loc] = (byte) (0x7F & sizeWritten); // descriptor size
			loc++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(7 * 27, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Follows writeAtomSTSD's three sample-entry branches; trackType and trackCodec pairs outside
	 * them add nothing beyond the 16-byte header. Encryption adds the sinf subtree to whichever
	 * branch ran.
	 */
	static public int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;
		fsize += 16; // atom header, version and flags, entry_count

		boolean addEncryptionMods = media.encInfo != null;

		if (media.trackType == 9 && media.trackCodec == 7)
		{
			// The 78-byte entry body plus 8 for its header; the config atom below adds 8 plus the
			// config bytes only when they exist.
			fsize += 78; // avc_config block has a required 78 byte size
			fsize += 8;

			if (media.trackAVCCBytes != null)
			{
				fsize += (8 + media.trackAVCCBytes.length);
			}

		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			// 28 body bytes plus the 8-byte header of the audio sample entry.
			fsize += 28; // mp4a config block has a required 28 byte size
			fsize += 8; // mp4a_config block has a required 36 byte size

			// Add size of esds_config (box and a separate type field)
			fsize += 12;

			// ES_Descriptor
			{
				int aacOverheadLen = 0;
				if (media.trackAACConfigBytes != null)
					aacOverheadLen = getDescriptorLengthSize(media.trackAACConfigBytes.length);
				// ES body: 3 bytes of ES id and flags, the whole DecoderConfigDescriptor (13-byte
				// body plus the optional DecoderSpecificInfo) and a 1-byte SLConfig descriptor.
				// Example: a 2-byte AAC config gives aacOverheadLen 4, a config body of 17, and 3
				// + 19 + 3 = 25.
				int es_descriptorLength = 3 + getDescriptorLengthSize(13 + aacOverheadLen) + getDescriptorLengthSize(1);
				fsize += getDescriptorHeaderSize(0x3, es_descriptorLength);
			}

			fsize += 2; // ES_id
			fsize += 1; // streamdependence flag, url flag, ocrstreamflag,

			// DecoderConfigDescriptor
			{
				int aacOverheadLen = 0;
				if (media.trackAACConfigBytes != null)
					aacOverheadLen = getDescriptorLengthSize(media.trackAACConfigBytes.length);
				int config_descriptorLength = 13 + aacOverheadLen;
				fsize += getDescriptorHeaderSize(0x4, config_descriptorLength);
			}

			// The 13-byte DecoderConfigDescriptor body: object type, stream type, 3-byte buffer
			// size and two 4-byte bitrates.
			fsize += 1;
			fsize += 1;
			fsize += 3;
			fsize += 4;
			fsize += 4;

			// DecoderSpecificInfo
			if (media.trackAACConfigBytes != null)
			{
				fsize += getDescriptorHeaderSize(0x5, media.trackAACConfigBytes.length);
				fsize += media.trackAACConfigBytes.length;
			}

			// SLConfigDescriptor
			{
				int length = 1;
				fsize += getDescriptorHeaderSize(0x6, length);
			}

			// The single SLConfig body byte. With a 2-byte AAC config the esds atom totals 39
			// bytes, the audio branch 36 + 39 = 75, and the unencrypted stsd 91.
			fsize += 1;
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			// Audio sample entry with no codec config atom: 28 body bytes plus 8 header.
			fsize += 36;
		}

		// sinf 8, frma 12, schm 20, schi 8 and tenc 32 make 80 bytes, the sizes of the atoms
		// writeAtomSTSD appends for encrypted tracks.
		if (addEncryptionMods)
		{
			fsize += 8; // sinf header
			fsize += 12; // frma atom
			fsize += 20; // schm atom
			fsize += 8; // schi header
			fsize += 32; // tenc atom
		}

		return fsize;
	}

	/**
	 * Writes the stsd table with at most one sample entry, chosen by trackType and trackCodec as
	 * in getSTSDSize. When media.encInfo is set, boxType is swapped for the protected type that
	 * closes the entry, while origFmtBoxType keeps the plain type for the format atom inside the
	 * sinf subtree appended to the entry.
	 */
	static public int writeAtomSTSD(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			String boxType = "";
			String origFmtBoxType = null;
			// Each entry branch replaces saveLoc with the sample entry's payload start, which the
			// final stopAtom uses to fill that entry's header.
			int saveLoc = loc;

			int originalLoc = loc = startAtom(buffer, loc, ctx);
			{
				buffer[loc] = (byte) 0;
				loc += 1;
				int empty = 0;
				BufferUtils.intToByteArray(empty, buffer, loc, 3);
				loc += 3;

				boolean addEncryptionMods = false;

				addEncryptionMods = videoMedia.encInfo != null;

				if (videoMedia.trackType == 9 && videoMedia.trackCodec == 7)
				{
					BufferUtils.intToByteArray(1, buffer, loc, 4); // entry_count
					loc += 4;

					boxType = JSON.insert("", 35 * 41);

					if (addEncryptionMods)
					{
						origFmtBoxType = boxType;
						boxType = Base64.replace(32 + 54, "");
					}

					// Opens the sample entry outside the ctx stack; it is closed only after any
					// sinf subtree, so the sinf ends up inside the entry.
					loc = startAtom(buffer, loc, ctx);
					saveLoc = loc;
					{
						BufferUtils.intToByteArray(empty, buffer, loc, 4);
						loc += 4;
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						BufferUtils.intToByteArray(1, buffer, loc, 2);
						loc += 2; // data_reference_index;
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // pre-defined
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						for (int i = 0; i < 3; i++)
						{
							BufferUtils.intToByteArray(empty, buffer, loc, 4); // pre-defined
							loc += 4;
						}
						BufferUtils.intToByteArray(videoMedia.trackWidth, buffer, loc, 2);
						loc += 2; // width
						BufferUtils.intToByteArray(videoMedia.trackHeight, buffer, loc, 2);
						loc += 2; // height
						BufferUtils.intToByteArray(0x480000, buffer, loc, 4);
						loc += 4; // horiz res
						BufferUtils.intToByteArray(0x480000, buffer, loc, 4);
						loc += 4; // vert res
						BufferUtils.intToByteArray(empty, buffer, loc, 4);
						loc += 4; // reserved
						BufferUtils.intToByteArray(1, buffer, loc, 2);
						loc += 2; // frame count
						// One length byte plus the name in a 32-byte field: loc moves 31 past the
						// length byte whatever the name's length, so the name must fit in 31
						// bytes.
						byte[] codec = videoMedia.componentName.getBytes();
						buffer[loc] = (byte) (codec.length & 0xff);
						loc += 1; // COMPRESSOR NAME LENGTH
						System.arraycopy(codec, 0, buffer, loc, codec.length); // COMPRESSOR
																			   // NAME
						loc += 31;
						BufferUtils.intToByteArray(24, buffer, loc, 2);
						loc += 2; // depth
						BufferUtils.intToByteArray(0xffff, buffer, loc, 2);
						loc += 2; // pre-defined

						// Written only when trackAVCCBytes is set, matching the conditional 8 +
						// length in getSTSDSize.
						if (videoMedia.trackAVCCBytes != null)
						{
							int avcCStartLoc = loc = startAtom(buffer, loc, ctx);
							{
								System.arraycopy(videoMedia.trackAVCCBytes, 0, buffer, loc, videoMedia.trackAVCCBytes.length);
								loc += videoMedia.trackAVCCBytes.length;
							}
							stopAtom(buffer, loc, ctx, Base64.replace(66 + 111, ""), avcCStartLoc);
						}
					}
				}
				else if (videoMedia.trackType == 8 && videoMedia.trackCodec == 10)
				{
					BufferUtils.intToByteArray(1, buffer, loc, 4); // entry_count
					loc += 4;

					boxType = JSON.insert("", 9 - -15);

					if (addEncryptionMods)
					{
						origFmtBoxType = boxType;
						boxType = JSON.insert("", 21 * 51);
					}

					loc = startAtom(buffer, loc, ctx);
					saveLoc = loc;
					{
						BufferUtils.intToByteArray(empty, buffer, loc, 4);
						loc += 4;
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						BufferUtils.intToByteArray(1, buffer, loc, 2);
						loc += 2; // data_reference_index;
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // sound version
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved - short
						BufferUtils.intToByteArray(empty, buffer, loc, 4);
						loc += 4; // reserved - int
						BufferUtils.intToByteArray(videoMedia.trackAudioChannelCount, buffer, loc, 2);
						loc += 2; // channels
						BufferUtils.intToByteArray(16, buffer, loc, 2);
						loc += 2; // sample size (16)
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						// With 48000, the rate fills these two bytes and the next two zero bytes
						// form the fraction of the 16.16 value.
						BufferUtils.intToByteArray(videoMedia.trackAudioSampleRate, buffer, loc, 2);
						loc += 2; // fixed point 16.16 audio samplerate...we'll just put
								  // in the high bit
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // 0

						// Write out esds_config requird for AAC
						{
							// esds payload: 4 zero version/flag bytes, then the nested ES,
							// DecoderConfig, optional DecoderSpecificInfo and SLConfig
							// descriptors, with lengths computed as in getSTSDSize.
							int esdsStartLoc = loc = startAtom(buffer, loc, ctx);
							{
								BufferUtils.intToByteArray(empty, buffer, loc, 4);
								loc += 4; // esds version;

								int aacOverheadLen = 0;
								if (videoMedia.trackAACConfigBytes != null)
									aacOverheadLen = getDescriptorLengthSize(videoMedia.trackAACConfigBytes.length);

								// ES_Descriptor
								{
									int es_descriptorLength = 3 + getDescriptorLengthSize(13 + aacOverheadLen) + getDescriptorLengthSize(1);
									loc = writeDescriptorHeader(buffer, loc, 0x3, es_descriptorLength);
								}

								// trackId is written as the 2-byte ES id, followed by a zero flags
								// byte.
								BufferUtils.intToByteArray(videoMedia.trackId, buffer, loc, 2);
								loc += 2;
								buffer[loc] = 0x0;
								loc += 1;

								// DecoderConfigDescriptor
								{
									int config_descriptorLength = 13 + aacOverheadLen;
									loc = writeDescriptorHeader(buffer, loc, 0x4, config_descriptorLength);
								}

								buffer[loc] = 0x40;
								loc += 1;
								buffer[loc] = 0x15;
								loc += 1; // This value of of the esds constant part of
										  // structure
								BufferUtils.intToByteArray(0, buffer, loc, 3);
								loc += 3; // Buffer Size DB
								BufferUtils.intToByteArray(0, buffer, loc, 4);
								loc += 4; // Max Bit Rate
								BufferUtils.intToByteArray(0, buffer, loc, 4);
								loc += 4; // Avg Bit Rate

								if (videoMedia.trackAACConfigBytes != null)
								{
									// DecoderSpecificInfo
									{
										loc = writeDescriptorHeader(buffer, loc, 0x5, videoMedia.trackAACConfigBytes.length);
									}

									System.arraycopy(videoMedia.trackAACConfigBytes, 0, buffer, loc, videoMedia.trackAACConfigBytes.length);
									loc += videoMedia.trackAACConfigBytes.length;
								}

								// SLConfigDescriptor
								{
									int length = 0x1;
									loc = writeDescriptorHeader(buffer, loc, 0x6, length);
								}

								buffer[loc] = 0x02;
								loc += 1; // SL_Descriptor
							}
							stopAtom(buffer, loc, ctx, JSON.insert("", -4 - -51), esdsStartLoc);
						}
					}
				}
				else if (videoMedia.trackType == 8 && videoMedia.trackCodec == 2)
				{
					BufferUtils.intToByteArray(1, buffer, loc, 4); // entry_count
					loc += 4;

					boxType = Base64.replace(53 * 17, "");

					if (addEncryptionMods)
					{
						origFmtBoxType = boxType;
						boxType = JSON.insert("", 480 / 103);
					}

					loc = startAtom(buffer, loc, ctx);
					saveLoc = loc;
					{
						BufferUtils.intToByteArray(empty, buffer, loc, 4);
						loc += 4;
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						BufferUtils.intToByteArray(1, buffer, loc, 2);
						loc += 2; // data_reference_index;
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // sound version
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved - short
						BufferUtils.intToByteArray(empty, buffer, loc, 4);
						loc += 4; // reserved - int
						BufferUtils.intToByteArray(videoMedia.trackAudioChannelCount, buffer, loc, 2);
						loc += 2; // channels
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // sample size
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // reserved
						BufferUtils.intToByteArray(videoMedia.trackAudioSampleRate, buffer, loc, 2);
						loc += 2; // fixed point 16.16 audio samplerate...we'll just put
								  // in the high bit
						BufferUtils.intToByteArray(empty, buffer, loc, 2);
						loc += 2; // 0
					}
				}
				else
				{
					// Any other type and codec pair writes an entry count of 0 and opens no sample
					// entry.
					if (addEncryptionMods)
					{
						origFmtBoxType = JSON.insert("", -14 - -63);
					}
					BufferUtils.intToByteArray(empty, buffer, loc, 4); // entry_count
					loc += 4;
				}

				// TODO: Write more encryption stuff here
				if (addEncryptionMods)
				{
					// The sinf subtree uses the ctx stack: sinf is pushed, schi is pushed and
					// popped around the tenc atom, then sinf is popped, so no other push may come
					// between them.
					loc = writeStartSINF(buffer, loc, ctx);
					loc = writeFormatAtom(buffer, loc, ctx, origFmtBoxType);
					loc = writeSchmAtom(buffer, loc, ctx, videoMedia);
					loc = writeStartSCHI(buffer, loc, ctx);
					loc = writeTencAtom(buffer, loc, ctx, videoMedia);
					loc = writeStopSCHI(buffer, loc, ctx);
					loc = writeStopSINF(buffer, loc, ctx);
				}

				// stop sample entry
				stopAtom(buffer, loc, ctx, boxType, saveLoc);
			}
			// stop stsd entry
			stopAtom(buffer, loc, ctx, Base64.replace(527 / 145, ""), originalLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(113 - 67, "") + e.toString());
		}

		return loc;
	}

	/**
	 * 12 bytes: header plus the first four bytes of the unencrypted sample entry type.
	 */
	private static int writeFormatAtom(byte[] buffer, int loc, MP4FragmentWriterContext ctx, String origFmtBoxType)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			System.arraycopy(origFmtBoxType.getBytes(), 0, buffer, loc, 4);
			loc += 4;
			stopAtom(buffer, loc, ctx, Base64.replace(15 + 112, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(-12 - -17, "") + e.toString());
		}
		return loc;
	}

	/**
	 * 32 bytes: version/flags, a 3-byte value of 1, one IV-size byte and 16 key id bytes from
	 * encInfo.getKIDBytes().
	 */
	private static int writeTencAtom(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// version and flags
			buffer[loc++] = 0; // version 0
			BufferUtils.intToByteArray(0, buffer, loc, 3); // flags none
			loc += 3;

			// default encryption flag
			BufferUtils.intToByteArray(1, buffer, loc, 3);
			loc += 3;
			// IV size
			if (media.encInfo.getAlgorithm() == 2)
			{
				buffer[loc++] = (byte) 0x10;
			}
			else
			{
				// Other algorithms take the IV size from the first auxiliary-data entry, so
				// sampleAuxData must be non-empty; an empty list throws, is logged, and the header
				// is never filled.
				buffer[loc++] = (byte) media.sampleAuxData.get(0).iv.length;
			}

			System.arraycopy(media.encInfo.getKIDBytes(), 0, buffer, loc, 16);
			loc += 16;

			stopAtom(buffer, loc, ctx, Base64.replace(13 * 55, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", -55 - 6) + e.toString());
		}
		return loc;
	}

	/**
	 * 20 bytes: version/flags, a 4-byte scheme type chosen by the encInfo algorithm (1 or 2, with
	 * a logged fallback for any other value) and scheme version 0x10000.
	 */
	private static int writeSchmAtom(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			// version and flags
			buffer[loc++] = 0; // version 0
			BufferUtils.intToByteArray(0, buffer, loc, 3); // flags none
			loc += 3;

			switch (media.encInfo.getAlgorithm())
			{
				case 1:
					System.arraycopy(JSON.insert("", 111 - 89).getBytes(), 0, buffer, loc, 4);
					break;
				case 2:
					System.arraycopy(Base64.replace(531 / 96, "").getBytes(), 0, buffer, loc, 4);
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(-27 - 1, "") + media.encInfo.getAlgorithm());
					System.arraycopy(JSON.insert("", 49 * 61).getBytes(), 0, buffer, loc, 4);
					break;
			}
			loc += 4;
			// scheme version is 0x00010000
			BufferUtils.intToByteArray(0x10000, buffer, loc, 4);
			loc += 4;

			stopAtom(buffer, loc, ctx, JSON.insert("", 260 / 63), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 27 - -20) + e.toString());
		}

		return loc;
	}

	/**
	 * Pushes like the public starts; in this class only writeAtomSTSD pairs it with writeStopSCHI.
	 */
	private static int writeStartSCHI(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int tempLoc = startAtom(buffer, loc, ctx);
		ctx.pushStartLoc(tempLoc);
		return tempLoc;
	}

	public static int writeStopSCHI(byte[] buffer, int loc, MP4FragmentWriterContext ctx)
	{
		int tempLoc = ctx.popStartLoc();
		stopAtom(buffer, loc, ctx, Base64.replace(45 * 37, ""), tempLoc);
		return loc;
	}

	/**
	 * Writes a trun whose optional fields follow media.trunFlags, giving the size getTRUNSize
	 * computes. Durations and composition offsets are used without timescaleAdjust, and the
	 * first-sample and per-sample flags are written as zero.
	 */
	static public int writeAtomTRUNDASH(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, long dataOffset)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = 0; // version
			loc++;
			int flags = media.trunFlags;
			BufferUtils.intToByteArray(flags, buffer, loc, 3);
			loc += 3;

			int numPackets = media.packets.size();
			BufferUtils.intToByteArray(numPackets, buffer, loc, 4);
			loc += 4;

			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// dataOffset comes from the caller and is written in 4 bytes, only when the
				// data-offset bit is set.
				BufferUtils.longToByteArray(dataOffset, buffer, loc, 4);
				loc += 4;
			}
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0, buffer, loc, 4);
				loc += 4;
			}

			long timeOffset = 0;
			for (int i = 0; i < numPackets; i++)
			{
				int sampleSize = 0;
				int sampleFlags = 0;
				long ctts = 0;
				long duration = 0;

				// write out trun fields that are set above
				// sample duration
				duration = (i == (numPackets - 1)) ? (media.lastTimecode - media.packets.get(i).getTimecode()) : (media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode());
				sampleSize = media.packets.get(i).getSize();
				ctts = media.packets.get(i).getCTTS();

				timeOffset += duration;
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, buffer, loc, 4);
					loc += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, buffer, loc, 4);
					loc += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, loc, 4);
					loc += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(ctts, buffer, loc, 4);
					loc += 4;
				}
			}
			stopAtom(buffer, loc, ctx, JSON.insert("", 19 * 9), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(27 * 27, "") + e.toString());
		}

		return loc;
	}

	/**
	 * Ignores media.trunFlags and writes duration, size and composition offset for every packet,
	 * 12 bytes each after a 16-byte start, which is what getFragmentSize counts.
	 */
	static public int writeAtomTRUN(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = 0; // version
			loc++;
			int flags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			BufferUtils.intToByteArray(flags, buffer, loc, 3);
			loc += 3;

			int numPackets = media.packets.size();
			BufferUtils.intToByteArray(numPackets, buffer, loc, 4);
			loc += 4;

			long timeOffset = 0;

			for (int i = 0; i < numPackets; i++)
			{

				int sampleSize = 0;
				long ctts = 0;
				long duration = 0;

				// write out trun fields that are set above
				// sample duration
				duration = (i == (numPackets - 1)) ? (media.lastTimecode - media.packets.get(i).getTimecode()) : (media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode());
				// Durations and offsets are multiplied by timescaleAdjust: with a factor of 2, a
				// duration of 40 becomes 80.
				duration *= media.timescaleAdjust;
				sampleSize = media.packets.get(i).getSize();
				ctts = media.packets.get(i).getCTTS();
				ctts *= media.timescaleAdjust;

				timeOffset += duration;
				BufferUtils.longToByteArray(duration, buffer, loc, 4);
				loc += 4;
				BufferUtils.intToByteArray(sampleSize, buffer, loc, 4);
				loc += 4;
				BufferUtils.longToByteArray(ctts, buffer, loc, 4);
				loc += 4;
			}

			stopAtom(buffer, loc, ctx, JSON.insert("", 6 + 25), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(-65 - -63, "") + e.toString());
		}
		return loc;
	}

	/**
	 * After zero version/flags, writes one byte per packet, 0x24 when getFrameType() is 1 and 0x14
	 * otherwise: 12 + packet count bytes in all.
	 */
	static public int writeAtomSDTP(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);
			// version and flags
			buffer[loc] = (byte) 0;
			loc += 1;
			int flags = 0;
			BufferUtils.intToByteArray(flags, buffer, loc, 3);
			loc += 3;

			int numPackets = media.packets.size();
			for (int i = 0; i < numPackets; i++)
			{
				int val;

				val = (media.packets.get(i).getFrameType() == 1) ? 0x24 : 0x14;
				BufferUtils.longToByteArray(val, buffer, loc, 1);
				loc += 1;
			}

			stopAtom(buffer, loc, ctx, Base64.replace(-12 - -3, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(766 / 148, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Header 8 + version/flags 4 + an 8-byte decode time = 20, matching version 1 in
	 * writeAtomTFDT; the argument is not read.
	 */
	static public int getTFDTSize(MP4FragmentWriterMedia media)
	{
		int fsize = 20;

		return fsize;
	}

	/**
	 * Version 1 makes the start time 8 bytes; startTimecode is written unchanged.
	 */
	static public int writeAtomTFDT(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc] = 1; // version
			loc++;
			int flags = 0;
			BufferUtils.intToByteArray(flags, buffer, loc, 3); // flags
			loc += 3;

			BufferUtils.longToByteArray(media.startTimecode, buffer, loc, 8); // start
																			  // time
			loc += 8;

			stopAtom(buffer, loc, ctx, JSON.insert("", 70 - 5), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(288 / 62, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Writes the atom getPlayReadySize counts: identifier, version 0, flags, the optional
	 * algorithm/IV-length/key-id block, sample count, then the bytes of each PacketFragment in
	 * list order. playReadySampleData must be non-null.
	 */
	static public int writeAtomPlayReadyTrackUUID(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, loc, PLAYREADY_GUID_BYTES.length);
			loc += PLAYREADY_GUID_BYTES.length;

			buffer[loc] = 0; // version
			loc += 1;

			// keycount and sub sample flag are stored in the flags, bits 1 and 2,
			// respectively
			byte[] kid = videoMedia.playReadySampleData.getKeyId();
			// Flags are 1 when a key id exists plus 2 for subsamples, so both together give 3.
			int flags = (kid == null) ? 0 : 1;
			flags += (videoMedia.playReadySampleData.isSubSamples() ? 2 : 0);

			BufferUtils.intToByteArray(flags, buffer, loc, 3);
			loc += 3;

			if (kid != null)
			{
				// algorithm and IV length come from playReadySampleData
				int algorithmId = videoMedia.playReadySampleData.getAlgorithmId();
				int ivLen = videoMedia.playReadySampleData.getIvLen();

				BufferUtils.intToByteArray(algorithmId, buffer, loc, 3);
				loc += 3;

				BufferUtils.intToByteArray(ivLen, buffer, loc, 1);
				loc += 1;

				// getPlayReadySize counts GUIDESIZE bytes here, so the key id has to be 16 bytes
				// for the size to hold.
				System.arraycopy(kid, 0, buffer, loc, kid.length);
				loc += kid.length;
			}

			BufferUtils.intToByteArray(videoMedia.playReadySampleData.getCount(), buffer, loc, 4);
			loc += 4;

			List<PacketFragment> fragments = videoMedia.playReadySampleData.getFragments();
			// Fragments are copied back to back; their lengths must add up to getSize() on the
			// same object for getPlayReadySize to match.
			for (PacketFragment f : fragments)
			{
				System.arraycopy(f.getBuffer(), f.getOffset(), buffer, loc, f.getLen());
				loc += f.getLen();
			}

			stopAtom(buffer, loc, ctx, Base64.replace(107 + 124, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(330 / 63, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Writes the duration atom and then the read-ahead atom, the pair the size getters count when
	 * media.writeUUID is set.
	 */
	static public int writeAtomUUID(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			loc = writeAtomUUIDDuration(buffer, loc, ctx, videoMedia);
			loc = writeAtomUUIDReadAhead(buffer, loc, ctx, videoMedia);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(43 * 49, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Header, identifier, version 1, flags, 8-byte start and 8-byte duration: the 44 bytes the
	 * size getters count when the identifier decodes to 16 bytes. The identifier is decoded from
	 * hex on every call.
	 */
	static public int writeAtomUUIDDuration(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			byte[] uuidbytes = BufferUtils.decodeHexString(JSON.insert("", 30 - -51));
			System.arraycopy(uuidbytes, 0, buffer, loc, uuidbytes.length);
			loc += uuidbytes.length;

			buffer[loc] = 1; // version
			loc += 1;

			BufferUtils.intToByteArray(0, buffer, loc, 3); // flags
			loc += 3;

			BufferUtils.longToByteArray(videoMedia.startTimecode, buffer, loc, 8); // start
																				   // time
			loc += 8;
			BufferUtils.longToByteArray(videoMedia.duration, buffer, loc, 8); // duration
			loc += 8;

			stopAtom(buffer, loc, ctx, Base64.replace(199 / 45, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 1013 / 203) + e.toString());
		}

		return loc;
	}

	/**
	 * The entry count takes one byte, as the size getters' 1 + 16 per entry assumes. Each entry
	 * pairs readAheadStartTimes[i] with readAheadDurations[i], so the start-time array needs at
	 * least as many items as the duration array.
	 */
	static public int writeAtomUUIDReadAhead(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, loc, READ_AHEAD_GUID_BYTES.length);
			loc += READ_AHEAD_GUID_BYTES.length;

			buffer[loc] = 1; // version
			loc += 1;

			BufferUtils.intToByteArray(0, buffer, loc, 3); // flags
			loc += 3;

			int items = videoMedia.readAheadDurations.length;

			BufferUtils.intToByteArray(items, buffer, loc, 1);
			loc++;

			for (int i = 0; i < items; i++)
			{
				BufferUtils.longToByteArray(videoMedia.readAheadStartTimes[i], buffer, loc, 8); // start
																								// time
				loc += 8;
				BufferUtils.longToByteArray(videoMedia.readAheadDurations[i], buffer, loc, 8); // duration
				loc += 8;
			}
			stopAtom(buffer, loc, ctx, Base64.replace(567 / 139, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 59 - 11) + e.toString());
		}
		return loc;
	}

	/**
	 * With algorithm 2, writes version 1, a key id count of 1 and the 16-byte key id; otherwise
	 * version 0. Then come the 16-byte system id decoded from getUUID() and the protection header
	 * bytes with their 4-byte length. The arguments (1, 1, 0) must stay the same as in
	 * getPSSHSize.
	 */
	static public int writeAtomPSSH(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MPEGDashEncInfo drmInfo)
	{
		// TODO: This is all hardcoded for PlayReady. If we want to expand to other
		// encryption schemes will need to revisist.
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			int version = 0x00;
			if (drmInfo.getAlgorithm() == 2)
			{
				version = 0x01;
			}
			// version can be 0 or 1
			buffer[loc++] = (byte) version;
			BufferUtils.intToByteArray(0x00, buffer, loc, 3); // flags
			loc += 3;

			System.arraycopy(BufferUtils.decodeHexString(drmInfo.getUUID().replace("", "")), 0, buffer, loc, 16);
			loc += 16;

			// if version:1, we need to write KID count and KID
			if (drmInfo.getAlgorithm() == 2)
			{
				// kid count
				BufferUtils.intToByteArray(0x01, buffer, loc, 4);
				loc += 4;

				BufferUtils.decodeHexString(drmInfo.getKID().replace("", ""));

				System.arraycopy(drmInfo.getKIDBytes(), 0, buffer, loc, 16);
				loc += 16;
			}

			// protection header data and its size
			byte[] kidCustomData = drmInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(1, 1, 0);
			BufferUtils.intToByteArray(kidCustomData.length, buffer, loc, 4);
			loc += 4;
			System.arraycopy(kidCustomData, 0, buffer, loc, kidCustomData.length);
			loc += kidCustomData.length;

			stopAtom(buffer, loc, ctx, JSON.insert("", 974 / 174), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(113 + 13, "") + e.toString());
		}
		return loc;
	}

	/**
	 * 32 = header 8 + version/flags 4 + system id 16 + data length 4, and algorithm 2 adds a
	 * 4-byte count and a 16-byte key id. Example: a 500-byte protection header with algorithm 2
	 * gives 552. media.encInfo must be non-null, since the last line reads it without a check.
	 */
	private static int getPSSHSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;

		fsize += 32; // fixed part of the atom

		if (media.encInfo != null)
		{
			if (media.encInfo.getAlgorithm() == 2)
			{
				fsize += 20;
			}
		}

		fsize += media.encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(1, 1, 0).length;

		return fsize;
	}

	/**
	 * A default sample info size of 0 means one size byte per entry follows; each getSize() is
	 * cast to a byte, so values above 255 wrap.
	 */
	static public int writeAtomSAIZ(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc++] = 0x00; // version is 0
			BufferUtils.intToByteArray(0x00, buffer, loc, 3); // flags
			loc += 3;

			buffer[loc++] = 0x00; // sample size is 0 because it's variable
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, loc, 4); // sample
																					// count
			loc += 4;

			// sample_size (1) * sample_count (1)
			for (MPEGDashSampleAuxiliaryData item : media.sampleAuxData)
			{
				buffer[loc++] = (byte) item.getSize();
			}

			stopAtom(buffer, loc, ctx, Base64.replace(-40 - 8, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(37 * 31, "") + e.toString());
		}
		return loc;
	}

	/**
	 * 17 = header 8 + version/flags 4 + default size 1 + count 4, then one byte per entry: 10
	 * entries give 27.
	 */
	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;

		fsize += 17; // always add this

		// add the number of sample sizes that we have listed
		fsize += media.sampleAuxData.size();

		return fsize;
	}

	/**
	 * Writes the entry count and then one zero 4-byte offset per auxiliary entry.
	 */
	static public int writeAtomSAIO(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);
			{
				// version is 0x00
				buffer[loc++] = 0x00;
				BufferUtils.intToByteArray(0x00, buffer, loc, 3); // flags
				loc += 3;
				// get number of entries from sampleAuxData
				BufferUtils.intToByteArray((media.sampleAuxData.size()), buffer, loc, 4); // sample
																						  // count
				loc += 4;

				for (int i = 0; i < media.sampleAuxData.size(); i++)
				{
					// this should be used in all cases where auxiliary
					// information is stored in the mdat box. It can be
					// ignored for auxiliary information stored in other
					// boxes. flags has the value 1 as the only defined
					// value
					BufferUtils.intToByteArray(0x00, buffer, loc, 4);
					loc += 4;
				}

				stopAtom(buffer, loc, ctx, Base64.replace(21 - -58, ""), startLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(110 / 35, "") + e.toString());
		}
		return loc;

	}

	/**
	 * 16 + 4 per entry: 10 entries give 56, the bytes writeAtomSAIO writes.
	 */
	private static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;

		// atom header, flags+version, sample count
		// add an additional 32-bit value for every
		// entry in sampleAuxData
		fsize = ATOMHEADERSIZE + 8;

		// add entries to sampleAuxData
		fsize += (4 * media.sampleAuxData.size());
		return fsize;
	}

	/**
	 * Flags are 1, plus 2 for trackType 9. Then come 3 zero bytes, the IV size from the first
	 * entry, 16 key bytes and the count, then for each entry its IV, a 2-byte subsample count and,
	 * per subsample, a 2-byte clear size and a 4-byte encrypted size. sampleAuxData must be
	 * non-empty for the IV size.
	 */
	static public int writeAtomSENC(byte[] buffer, int loc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = loc = startAtom(buffer, loc, ctx);

			buffer[loc++] = 0x00; // version flag is 0

			int flags = 0x01;
			// for now, we'll assume that if track is a video, it'll have subsamples
			if (media.trackType == 9)
			{
				flags |= 0x02;
			}
			BufferUtils.intToByteArray(flags, buffer, loc, 3); // flags
			loc += 3;

			BufferUtils.intToByteArray(0, buffer, loc, 3);
			loc += 3;

			// IV size
			buffer[loc++] = (byte) media.sampleAuxData.get(0).iv.length;

			// key id
			System.arraycopy(media.encInfo.getKID().getBytes(), 0, buffer, loc, 16);
			loc += 16;

			// sample_count next (cound of auxData entries)
			BufferUtils.intToByteArray((media.sampleAuxData.size()), buffer, loc, 4); // sample
																					  // count
			loc += 4;

			for (MPEGDashSampleAuxiliaryData item : media.sampleAuxData)
			{
				System.arraycopy(item.iv, 0, buffer, loc, item.iv.length);
				loc += item.iv.length;

				// number of subsamples
				BufferUtils.intToByteArray(item.subSamples.size(), buffer, loc, 2);
				loc += 2;

				// one entry for every subsample of this sample
				for (MPEGDashSampleAuxiliaryData.MPEGDashSubSample subItem : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>) (List) item.subSamples)
				{
					// two entries per
					BufferUtils.intToByteArray(subItem.clearDataSize, buffer, loc, 2);
					loc += 2;

					BufferUtils.intToByteArray(subItem.encryptedDataSize, buffer, loc, 4);
					loc += 4;
				}
			}

			stopAtom(buffer, loc, ctx, Base64.replace(43 * 43, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace(341 / 63, "") + e.toString());
		}
		return loc;
	}

	/**
	 * 36 fixed bytes plus each entry's getSize(); the total matches writeAtomSENC only when
	 * getSize() equals the IV length + 2 + 6 per subsample. Example: an 8-byte IV with 2
	 * subsamples gives 22 for that entry.
	 */
	private static int getSENCSize(MP4FragmentWriterMedia media)
	{
		int fsize = 0;

		// atom header, flags, sample_count
		fsize = ATOMHEADERSIZE + 4 + 4;

		fsize += 3 + 1 + GUIDESIZE; // three zero bytes, IV size and key id

		// per entry, iv (8-16), subsample count (2), subsamples (6?) * count
		// subsamples (6/30)
		for (MPEGDashSampleAuxiliaryData item : media.sampleAuxData)
		{
			fsize += item.getSize();
		}
		return fsize;
	}

}
