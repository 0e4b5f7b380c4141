/*
 * Defines the fixed values used to read and write WebM containers, which use the EBML layout from
 * Matroska. It covers the document type version, the track type codes, the crop slot indexes, a
 * size limit, and the EBML and Matroska element IDs. Everything is static and is set when the
 * class is initialized. idToName turns an element ID into a display name: it finds the ID's
 * position in ALLIDS and returns the ALLNAMES entry at that same position.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
	public static final String DOCTYPE_WEBM = ""; //$NON-NLS-1$
	/**
	 * In Matroska, DocTypeVersion is the highest feature level the writer used and
	 * DocTypeReadVersion is the lowest level a reader must support. Both are 2 here, so a reader
	 * that handles level 2 may read the file.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 − 1 = 72,057,594,037,927,935. This is the largest number that fits in the 56
	 * value bits of an eight-byte EBML size field. The top byte is zero because, in the encoded
	 * field, that byte holds the length marker.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00ffffffffffffffL;
	/**
	 * Number of nanoseconds in one second. It is a long because products overflow int quickly: 2.5
	 * s × NANOSECONDS = 2,500,000,000, which is above the int limit of 2,147,483,647.
	 */
	public static final long NANOSECONDS = 1000000000L;

	/**
	 * The numbers follow the Matroska TrackType codes. The hex values equal 16 for logo, 17 for
	 * subtitle, 18 for buttons and 32 for control, so they cannot be compared as a plain 0–3
	 * range.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 0x10;
	public static final int TRACKTYPE_SUBTITLE = 0x11;
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;

	public static final String CODECID_VIDEO_VP8 = ""; //$NON-NLS-1$
	public static final String CODECID_AUDIO_VORBIS = ""; //$NON-NLS-1$
	public static final String TRACKNAME_VIDEO = ""; //$NON-NLS-1$
	public static final String TRACKNAME_AUDIO = ""; //$NON-NLS-1$

	/**
	 * Slot indexes 0 to 3 of a four-entry crop array, with PIXELCROP_TOTAL as its length. The
	 * order bottom, top, left, right matches the order in which the VIDEOPIXELCROPB/T/L/R IDs are
	 * declared below.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	// EBML

	// descriptors
	public static final long[] LENGTH_DESCRIPTOR = {};
	public static final long[] VALUE_MASK = {};

	// version
	public static final long EBML_VERSION = 1;

	// element IDs
	public static final long EBML_ID_HEADER = 0x1A45DFA3L;
	/**
	 * An EBML ID keeps its own length marker. Count the zero bits before the first 1 in the
	 * leading byte and add one to get the byte length. For example, 0x42 is 0100 0010, which gives
	 * two bytes, as in 0x4286. The header's 0x1A is 0001 1010, which gives four bytes.
	 */
	public static final long EBML_ID_EBMLVERSION = 0x4286L;
	public static final long EBML_ID_EBMLREADVERSION = 0x42F7L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
	public static final long EBML_ID_DOCTYPE = 0x4282L;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
	/**
	 * Both of these start with a 1 bit, so each is a one-byte ID, the shortest form.
	 */
	public static final long EBML_ID_VOID = 0xECL;
	public static final long EBML_ID_CRC32 = 0xBFL;

	// semantic elements
	public static final long MATROSKA_ID_SEGMENT = 0x18538067L;
	/**
	 * Each Segment child begins with the hex digit 1, so its leading byte has three zero bits and
	 * the ID is four bytes long.
	 */
	public static final long MATROSKA_ID_INFO = 0x1549A966L;
	public static final long MATROSKA_ID_TRACKS = 0x1654AE6BL;
	public static final long MATROSKA_ID_CUES = 0x1C53BB6BL;
	public static final long MATROSKA_ID_TAGS = 0x1254C367L;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675L;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770L;

	// info elements
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
	/**
	 * The info IDs mix widths. TIMECODESCALE starts with 0x2A, which is 0010 1010, so it is three
	 * bytes long, while the IDs from here on are two bytes.
	 */
	public static final long MATROSKA_ID_DURATION = 0x4489L;
	public static final long MATROSKA_ID_TITLE = 0x7BA9L;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4D80L;
	public static final long MATROSKA_ID_DATEUTC = 0x4461L;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4L;

	// track elements
	public static final long MATROSKA_ID_TRACKENTRY = 0xAEL;
	/**
	 * The same width rule applies here: TRACKNUMBER is one byte, TRACKUID is two and CODECNAME is
	 * three. A writer must emit exactly the bytes shown, with no leading zeros trimmed or added.
	 */
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7L;
	public static final long MATROSKA_ID_TRACKUID = 0x73C5L;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83L;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1L;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0L;
	public static final long MATROSKA_ID_CODECID = 0x86L;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
	public static final long MATROSKA_ID_CODECNAME = 0x258688L;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xAAL;
	public static final long MATROSKA_ID_TRACKNAME = 0x536EL;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
	/**
	 * Matroska gives DefaultDuration in nanoseconds per frame. A 25 fps track would carry
	 * NANOSECONDS / 25 = 40,000,000.
	 */
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;

	// video track elements
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
	/**
	 * These four IDs appear in the same bottom, top, left, right order as the PIXELCROP_* slot
	 * indexes.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;

	// audio track elements
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
	/**
	 * Only the output sampling frequency and the bit depth use two-byte IDs. The sampling
	 * frequency and the channel count are one-byte IDs.
	 */
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;

	// content encoding elements
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;

	// Cues elements
	public static final long MATROSKA_ID_POINTENTRY = 0xBBL;
	/**
	 * Each cue point groups a CUETIME with one or more CUETRACKPOSITION children. In each of
	 * those, CUETRACK names the track and CUECLUSTERPOSITION gives the cluster's byte offset.
	 */
	public static final long MATROSKA_ID_CUETIME = 0xB3L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
	public static final long MATROSKA_ID_CUETRACK = 0xF7L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;

	// Tag elements
	public static final long MATROSKA_ID_TAG = 0x7373L;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8L;
	public static final long MATROSKA_ID_TAGNAME = 0x45A3L;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
	public static final long MATROSKA_ID_TAGLANG = 0x447AL;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4L;
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6L;

	// SeekHead/Seek
	public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
	/**
	 * A seek entry pairs SEEKID, which holds another element's ID as raw bytes (for example
	 * MATROSKA_ID_CUES), with SEEKPOSITION, which is the byte offset of that element.
	 */
	public static final long MATROSKA_ID_SEEKID = 0x53ABL;
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACL;

	// Cluster
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
	/**
	 * CLUSTERTIMECODE is the base time of the cluster. Block times inside the cluster are stored
	 * relative to it.
	 */
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;
	public static final long MATROSKA_ID_BLOCKGROUP = 0xA0L;
	/**
	 * A SIMPLEBLOCK sits directly in a cluster, while a BLOCK sits inside a BLOCKGROUP next to
	 * BLOCKDURATION and BLOCKREFERENCE.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
	public static final long MATROSKA_ID_BLOCK = 0xA1L;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9BL;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;

	// Attachment
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
	/**
	 * Each attached file groups these child IDs under MATROSKA_ID_ATTACHEDFILE.
	 */
	public static final long MATROSKA_ID_FILEDESC = 0x467EL;
	public static final long MATROSKA_ID_FILENAME = 0x466EL;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
	public static final long MATROSKA_ID_FILEDATA = 0x465CL;
	public static final long MATROSKA_ID_FILEUID = 0x46AEL;

	// Chapters
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9L;
	/**
	 * Chapter atoms sit inside an edition entry. Their start and end times use the same nanosecond
	 * scale as NANOSECONDS.
	 */
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
	public static final long MATROSKA_ID_CHAPLANG = 0x437CL;
	public static final long MATROSKA_ID_EDITIONUID = 0x45BCL;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;

	// END EBML

	// element IDs, matched by index with ALLNAMES
	public static final long[] ALLIDS = {};

	/**
	 * The entries are built by calls to JSON.insert and Base64.replace when the class is first
	 * loaded. If either call throws, the class fails to initialize and every later use of
	 * WebMConstants fails as well. A name's position must stay in step with its ID's position in
	 * ALLIDS, so entries must be inserted or removed in both arrays together.
	 */
	public static final String[] ALLNAMES = { JSON.insert("", 113 + 40),
			JSON.insert("", 819 / 135), Base64.replace(1166 / 192, ""),
			Base64.replace(-16 - 13, ""),
			JSON.insert("", 125 + 37), JSON.insert("", 914 / 154),
			JSON.insert("", 41 * 5), Base64.replace(267 / 49, ""),
			JSON.insert("", 3 - 49),
			JSON.insert("", 305 / 82),
			JSON.insert("", 23 * 21),
			Base64.replace(26 + 81, ""),
			JSON.insert("", -3 - 37),
			Base64.replace(7 * 9, ""),
			Base64.replace(111 + 87, ""),
			Base64.replace(-10 - -44, ""),
			JSON.insert("", -16 - 59),
			JSON.insert("", 17 * 11),
			Base64.replace(-20 - -54, ""),
			Base64.replace(1276 / 191, ""),
			JSON.insert("", 20 + 25),
			Base64.replace(48 - 56, ""),
			JSON.insert("", 99 + 124), JSON.insert("", 35 + 17),
			Base64.replace(79 - 9, ""),
			Base64.replace(72 + 87, ""),
			Base64.replace(11 - 29, ""),
			Base64.replace(-3 - 28, ""),
			JSON.insert("", 35 * 23), Base64.replace(862 / 219, ""),
			JSON.insert("", 270 / 45),
			JSON.insert("", 5 + 49),
			JSON.insert("", 27 * 5),
			JSON.insert("", 34 + 78), Base64.replace(1113 / 204, ""),
			Base64.replace(113 + 125, ""),
			JSON.insert("", 53 * 55),
			Base64.replace(38 + 25, ""),
			JSON.insert("", 32 - -40), Base64.replace(32 + 3, ""),
			Base64.replace(-59 - -22, ""),
			JSON.insert("", 15 * 43),
			Base64.replace(30 - 41, ""),
			JSON.insert("", 1615 / 231),
			JSON.insert("", 615 / 187),
			JSON.insert("", -6 - 61), JSON.insert("", 253 / 66),
			Base64.replace(652 / 99, ""),
			Base64.replace(104 - 59, ""),
			JSON.insert("", 1 + 103),
			JSON.insert("", 37 * 9),
			Base64.replace(71 + 108, ""),
			JSON.insert("", 13 + 101),
			Base64.replace(17 * 57, ""),
			JSON.insert("", -28 - -17),
			JSON.insert("", 59 * 63),
			Base64.replace(-39 - -62, ""),
			Base64.replace(44 - 62, ""),
			Base64.replace(-17 - 11, ""),
			JSON.insert("", 627 / 132),
			Base64.replace(81 + 101, ""),
			JSON.insert("", 83 + 86),
			JSON.insert("", 53 * 45), Base64.replace(57 - 17, ""),
			Base64.replace(43 - 36, ""),
			JSON.insert("", 703 / 102),
			Base64.replace(296 / 76, ""),
			Base64.replace(121 / 39, ""),
			JSON.insert("", -8 - 45), JSON.insert("", 45 * 21),
			Base64.replace(-58 - 11, ""),
			JSON.insert("", -32 - -50),
			Base64.replace(632 / 124, ""),
			JSON.insert("", -35 - 18),
			Base64.replace(-4 - -53, ""),
			JSON.insert("", 999 / 148), Base64.replace(23 * 57, ""),
			Base64.replace(21 * 11, ""),
			Base64.replace(791 / 206, ""),
			Base64.replace(529 / 155, ""),
			Base64.replace(1206 / 176, ""), JSON.insert("", 652 / 183),
			JSON.insert("", 85 + 5), JSON.insert("", 49 - 15), JSON.insert("", 1213 / 230),
			Base64.replace(61 * 13, ""), JSON.insert("", 696 / 206),
			Base64.replace(-63 - 34, ""), Base64.replace(59 - 50, ""),
			Base64.replace(905 / 245, ""),
			JSON.insert("", 51 * 53),
			JSON.insert("", 60 + 69),
			JSON.insert("", 35 - 56),
			JSON.insert("", -50 - -2), JSON.insert("", -28 - -18),
			JSON.insert("", 7 * 49), JSON.insert("", 3 * 11),
			Base64.replace(9 - -2, ""),
			JSON.insert("", -26 - 17),
			Base64.replace(36 + 29, ""),
			Base64.replace(28 + 68, ""),
			Base64.replace(930 / 198, ""), Base64.replace(219 / 35, ""),
			Base64.replace(55 * 13, ""),
			Base64.replace(51 - 27, ""), Base64.replace(39 - 30, ""),
			JSON.insert("", 380 / 94), JSON.insert("", 30 - 20),
			JSON.insert("", 228 / 40),
			JSON.insert("", 118 + 88), Base64.replace(984 / 143, ""),
			JSON.insert("", 29 * 23), JSON.insert("", -32 - -34),
			JSON.insert("", 509 / 113), JSON.insert("", 890 / 191),
			JSON.insert("", 23 * 21), Base64.replace(17 + 26, ""),
			JSON.insert("", 49 * 33), JSON.insert("", -35 - 53),
			JSON.insert("", 592 / 173),
			Base64.replace(-61 - -25, ""),
			Base64.replace(433 / 69, ""),
			JSON.insert("", 886 / 193),
			Base64.replace(90 - 21, ""),
			Base64.replace(47 + 31, "")
	};

	/**
	 * Does a linear search of ALLIDS, costing one comparison per entry. The position found is then
	 * used to index ALLNAMES, so the result depends on both arrays keeping the same order.
	 */
	public static String idToName(long id)
	{
		// i is declared outside the loop so that its value survives the loop. It ends at the first
		// matching position, or at ALLIDS.length when nothing matches.
		int i;
		// This default is returned whenever the final position has no entry in ALLNAMES.
		String out = JSON.insert("", 97 - 81); //$NON-NLS-1$

		// The search runs from the front, so if an ID appears twice, the first position wins.
		for (i = 0; i < ALLIDS.length; i++)
		{
			if (ALLIDS[i] == id)
				break;
		}

		// This bounds check guards the ALLNAMES lookup. When nothing matches, i equals
		// ALLIDS.length, so the default survives only if ALLNAMES has no entry at that position.
		if (i < ALLNAMES.length)
			out = ALLNAMES[i];

		return out;
	}
}
