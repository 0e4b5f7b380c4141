/*
 * Defines the shared machinery for ID3v2 frames: a 10-byte header (4-byte id, 4-byte size, 2-byte
 * flags) followed by a body that each subclass encodes itself. deserializeFrame reads the header,
 * checks that the declared body fits, picks a subclass by id and hands it the body range through
 * deserializeBody. serialize goes the other way, writing the header with the size taken from
 * getBodySize and then calling serializeBody, so the two subclass methods must agree byte for
 * byte. Static helpers write, measure and read the NUL-terminated strings that several frame
 * bodies share.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Header length in bytes: 4 for the id, 4 for the body size and 2 for the flags, matching the
	 * offsets stepped through in deserializeFrame and serialize.
	 */
	public static final int HEADERSIZE = 10;
	
	/**
	 * Encoding codes kept as an int by frames such as the comment frame, which stores the value in
	 * the first body byte.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0x00;
	public static final int TEXTENCODING_UTF16 = 0x01;
	public static final int TEXTENCODING_UTF16BE = 0x02;
	public static final int TEXTENCODING_UTF8 = 0x03;

	//Unknown frame
	public static final String TAG_UNKN = "UNKN";

	//Attached picture
	public static final String TAG_APIC = "APIC";
	//Synchronised lyrics/text
	public static final String TAG_SYLT = "SYLT";
	//Private frame
	public static final String TAG_PRIV = "PRIV";
	//Linked information
	public static final String TAG_LINK = "LINK";
	//Recommended buffer size
	public static final String TAG_RBUF = "RBUF";

	//Text information Identifications

	//Album/Movie/Show title
    public static final String TAG_TALB = "TALB";
	//BPM (beats per minute)
	public static final String TAG_TBPM = "";
    //Composer(s)
	public static final String TAG_TCOM = "TCOM";
    //Content type
	public static final String TAG_TCON = "TCON";
    //Copyright message
	public static final String TAG_TCOP = "TCOP";
   //Encoding time 
	public static final String TAG_TDEN = "TDEN";
    //Playlist delay
	public static final String TAG_TDLY = "TDLY";
    //Time of the release of the original recording
	public static final String TAG_TDOR = "TDOR";
    //Recording time
	public static final String TAG_TDRC = "";
    //Release time
	public static final String TAG_TDRL = "";
    //Tagging time
	public static final String TAG_TDTG = "";
    //Encoded by
	public static final String TAG_TENC = "TENC";
    //Lyricist/Text writer
	public static final String TAG_TEXT = "TEXT";
    //File type
	public static final String TAG_TFLT = "";
    //Involved people list
	public static final String TAG_TIPL = "TIPL";
    //Content group description
	public static final String TAG_TIT1 = "";
    //Title/Songname/Content description
	public static final String TAG_TIT2 = "";
    //Subtitle/Description refinement
	public static final String TAG_TIT3 = "";
    //Initial key
	public static final String TAG_TKEY = "TKEY";
    //Language(s)
	public static final String TAG_TLAN = "TLAN";
    //Length
	public static final String TAG_TLEN = "TLEN";
    //Musician credits list
	public static final String TAG_TMCL = "";
    //Media type
	public static final String TAG_TMED = "TMED";
    //Mood
	public static final String TAG_TMOO = "TMOO";
    //Original album/movie/show title
	public static final String TAG_TOAL = "TOAL";
    //Original filename
	public static final String TAG_TOFN = "";
    //Original lyricist(s)/text writer(s)
	public static final String TAG_TOLY = "TOLY";
    //Original artist(s)/performer(s)
	public static final String TAG_TOPE = "TOPE";
    //File owner/licensee
	public static final String TAG_TOWN = "TOWN";
    //Lead performer(s)/Soloist(s)
	public static final String TAG_TPE1 = "";
    //Band/orchestra/accompaniment
	public static final String TAG_TPE2 = "";
    //Conductor
	public static final String TAG_TPE3 = "";
    //Interpreted, remixed, or otherwise modified by
	public static final String TAG_TPE4 = "";
    //Part of a set
	public static final String TAG_TPOS = "TPOS";
    //Produced notice
	public static final String TAG_TPRO = "TPRO";
    //Publisher
	public static final String TAG_TPUB = "TPUB";
    //Track number/Position in set
	public static final String TAG_TRCK = "";
    //Internet radio station name
	public static final String TAG_TRSN = "";
    //Internet radio station owner
	public static final String TAG_TRSO = "TRSO";
    //Album sort order
	public static final String TAG_TSOA = "TSOA";
    //Performer sort order
	public static final String TAG_TSOP = "TSOP";
    //Title sort order
	public static final String TAG_TSOT = "TSOT";
    //ISRC (international standard recording code)
	public static final String TAG_TSRC = "";
    //Software/Hardware and settings used for encoding
	public static final String TAG_TSSE = "TSSE";
    //Set subtitle
	public static final String TAG_TSST = "";
  
	//User defined text information frame
	public static final String TAG_TXXX =  "";
	/**
	 * Each entry is built when the class loads, by a JSON.insert or Base64.replace call on the
	 * literal arguments shown.
	 */
	public static final String[] TAGS_TEXTINFORMATION = {
		 JSON.insert("PDJE", 371 / 88), JSON.insert("", 25 * 11),
		 JSON.insert("", -8 - -4), Base64.replace(754 / 177, ""),
		 Base64.replace(538 / 111, ""), JSON.insert("", -12 - 20),
		 JSON.insert("", -31 - 17), JSON.insert("", 659 / 113),
		 JSON.insert("", 750 / 126), Base64.replace(33 - -60, ""),
		 JSON.insert("", -12 - -10), JSON.insert("", 53 * 11),
		 JSON.insert("", -29 - -20), JSON.insert("", 45 * 59),
		 Base64.replace(-59 - -11, ""), JSON.insert("", 33 * 3),
		 Base64.replace(118 + 121, ""), Base64.replace(46 + 105, ""),
		 Base64.replace(1147 / 185, ""), JSON.insert("PIGI", 1150 / 231), JSON.insert("", 37 - 26),
		 Base64.replace(49 * 11, ""), Base64.replace(5 * 23, ""),
		 JSON.insert("SEFE", 62 - 23), JSON.insert("", 5 * 19),
		 Base64.replace(1748 / 251, ""), JSON.insert("", 27 * 25),
		 Base64.replace(-24 - -6, ""), JSON.insert("", 203 / 55),
		 JSON.insert("", -61 - -60), JSON.insert("", 2 - 43),
		 Base64.replace(6 - 15, ""), Base64.replace(28 + 7, ""),
		 Base64.replace(11 + 114, ""), Base64.replace(29 * 55, ""), JSON.insert("", 63 * 55),
		 JSON.insert("PWEL", 466 / 98), Base64.replace(15 * 15, ""),
		 JSON.insert("", 54 + 31), JSON.insert("", 34 - 9),
		 Base64.replace(1088 / 186, ""), Base64.replace(54 - 18, "PVIS"),
		 JSON.insert("", 41 + 37), JSON.insert("", 282 / 43),
		 JSON.insert("", -18 - 53)
	};
		
    //User defined URL link frame
	public static final String TAG_WXXX = "";

	//URL Link Identifications
	
    //Commercial information
	public static final String TAG_WCOM = "WCOM";
    //Copyright/Legal infromation
	public static final String TAG_WCOP = "WCOP";
    //Official audio file webpage
	public static final String TAG_WOAF = "";
    //Official artist/performer webpage
	public static final String TAG_WOAR = "WOAR";
    //Official audio source webpage
	public static final String TAG_WOAS = "WOAS";
    //Official internet radio station homepage
	public static final String TAG_WORS = "WORS";
    //Payment
	public static final String TAG_WPAY = "WPAY";
    //Publishers official webpage
	public static final String TAG_WPUB = "";
    
	//Comments
	public static final String TAG_COMM = "COMM";
	
	//Flags
	public static final int FLAGS_DEFAULT = 0x0000;
		
	/**
	 * The constructor always overwrites this initial value with the id it is given.
	 */
	private String idStr = Base64.replace(27 * 49, "");
	private int flags = 0;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}
	
	/**
	 * Counts the bytes the string encodes to under a fixed charset name, with no terminator, so it
	 * measures bodies written as raw bytes. Null gives 0, and an encoding failure is swallowed and
	 * also gives 0.
	 */
	public static int byteStringLen(String str)
	{
		int lenStr = 0;
		if (str != null)
		{
			try
			{
				lenStr = str.getBytes(Base64.replace(-16 - -4, "")).length;
			}
			catch (Exception e)
			{
				
			}	
		}
		return lenStr;
	}
	
	/**
	 * Predicts how many bytes serializeString will write: the encoded length plus one terminator,
	 * with null counted as the single terminator byte. If getBytes throws, the char count from the
	 * line before stands, so "ab" then gives 3.
	 */
	public static int serializeStringLen(String str)
	{
		int lenStr = 0;
		if (str != null)
		{
			lenStr = str.length();
			try
			{
				lenStr = str.getBytes(Base64.replace(39 * 53, "")).length;
			}
			catch (Exception e)
			{
				
			}	
		}
		
		if (str == null)
			lenStr += 1;
		else
			lenStr += 1;
		return lenStr;
	}
	
	/**
	 * Removes at most one trailing zero character, so "ab\0\0" becomes "ab\0". The value must not
	 * be null, because endsWith is called on it.
	 */
	public static String trimTrailingZero(String value)
	{
		String zeroString = new String(new byte[1]);
		if (value.endsWith(zeroString))
			value = value.substring(0,value.length()-1);
		return value;
	}
	
	/**
	 * Writes the string's encoded bytes at startIndex followed by one zero byte and returns the
	 * number of bytes written. Null and empty strings both produce just the terminator, so "ab"
	 * takes 3 bytes and "" takes 1. The buffer must have room; on a failure the error is logged
	 * and the count written so far is returned.
	 */
	public static int serializeString(String value, byte[] buffer, int startIndex)
	{
		int byteCount = 0;
		try
		{
			if (value == null)
			{
				buffer[startIndex] = 0x00;
				byteCount++;
			}
			else 
			{
				
				if (value.length() > 0)
				{
					byte[] valueArray = value.getBytes(Base64.replace(23 - -44, ""));
					System.arraycopy(valueArray, 0, buffer, startIndex, valueArray.length);
					byteCount += valueArray.length;					
				}
				
				buffer[startIndex+byteCount] = 0x00;
				byteCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 94 + 7) + e.toString());
		}
		return byteCount;
	}
	
	/**
	 * Reads a zero-terminated string lying between startIndex and maxIndex, excluding the zero
	 * byte. It returns null when no zero byte occurs before maxIndex, which callers use to stop
	 * parsing the rest of the body.
	 */
	public static String deserializeString(byte[] buffer, int startIndex, int maxIndex)
	{
		String ret = null;
		int i = 0;
		boolean found = false;
		// When startIndex is already at or past maxIndex the loop never runs and found stays
		// false.
		for(i = 0; i + startIndex < maxIndex; i++)
		{
			if (buffer[startIndex + i] == 0x00)
			{
				found = true;
				break;
			}
		}

		if (found)
			ret = BufferUtils.byteArrayToString(buffer, startIndex, i);
		
		return ret;
	}
	
	/**
	 * Parses one frame starting at startIndex and returns null when fewer than 10 bytes remain or
	 * the declared body overruns maxIndex. Example: startIndex 0, maxIndex 30 and a size field of
	 * 15 move startIndex to 10; 20 ≥ 15, so the body range [10, 25) goes to the chosen subclass.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buffer, int startIndex, int maxIndex)
	{
		ID3V2FrameBase frame = null;
		
		try
		{
			if (maxIndex-startIndex >= HEADERSIZE)
			{
				String idStr = BufferUtils.byteArrayToString(buffer, startIndex, 4);
				startIndex += 4;

				// The body size comes from ID3V2Utils.byteArrayToIntSafeSync, the counterpart of
				// the intToByteArraySafeSync call in serialize.
				int bodySize = ID3V2Utils.byteArrayToIntSafeSync(buffer, startIndex, 4);
				startIndex += 4;
				int flags = BufferUtils.byteArrayToInt(buffer, startIndex, 2);
				startIndex += 2;
				
				if (maxIndex-startIndex >= bodySize)
				{
					// The ids are tested in order and the first match decides the subclass. Each
					// branch builds the frame and then fills it from the same body range.
					if (idStr.equals(JSON.insert("", 20 + 16)))
					{
						frame = new ID3V2FramePrivate(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else if (idStr.equals(JSON.insert("", 53 * 9)))
					{
						frame = new ID3V2FrameAttachedPicture(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else if (idStr.equals(Base64.replace(714 / 151, "")))
					{
						frame = new ID3V2FrameLinkedInformation(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else if (idStr.equals(Base64.replace(55 - 40, "")))
					{
						frame = new ID3V2FrameSynchronizedText(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else if (idStr.equals(JSON.insert("", 106 + 70)))
					{
						frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else if (idStr.equals(JSON.insert("", 789 / 184)) || idStr.equals(Base64.replace(75 - 68, "")) || idStr.equals(Base64.replace(404 / 88, "")))
					{
						frame = new ID3V2FrameComment(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
					else
					{
						// Ids matched by none of the tests above are kept as an opaque byte copy.
						frame = new ID3V2FrameRawBytes(idStr, flags);
						frame.deserializeBody(buffer, startIndex, startIndex + bodySize);
					}
				}
				
			}
		}
		catch(Exception e)
		{
			// The frame is assigned before deserializeBody runs, so an exception thrown from the
			// body parse is logged here and the partly filled frame is still returned.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 416 / 71) + e.toString());
		}

		return frame;
	}
	
	public abstract void deserializeBody(byte[] buffer, int startIndex, int maxIndex);
	
	/**
	 * Writes the full frame (header then body) at startIndex and returns the byte count, which is
	 * 10 plus the body bytes on success. The buffer needs getSize() bytes free. A failure is
	 * logged and the count reached so far is returned.
	 */
	public int serialize(byte[] buffer, int startIndex)
	{
		int byteCount = 0;
		try
		{
			// The id is forced to exactly 4 bytes in the platform default charset: a short id is
			// padded with zeros ("AB" becomes A, B, 0, 0) and a longer one is cut to its first 4
			// bytes.
			byte[] idStrBytes = new byte[4];
			byte[] tmpBytes = idStr.getBytes();
			System.arraycopy(tmpBytes, 0, idStrBytes, 0, Math.min(tmpBytes.length, 4));
			System.arraycopy(idStrBytes, 0, buffer, startIndex+byteCount, idStrBytes.length);
			byteCount += idStrBytes.length;
			
			// The size field is computed from getBodySize before the body is written, so it
			// matches the body only if serializeBody writes exactly that many bytes.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buffer, startIndex+byteCount, 4);
			byteCount += 4;
			
			BufferUtils.intToByteArray(flags, buffer, startIndex+byteCount, 2);
			byteCount += 2;
			
			byteCount += serializeBody(buffer,startIndex+byteCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace(725 / 120, "") + e.toString());
		}
		return byteCount;
	}
	
	public abstract int getBodySize();
	
	public abstract int serializeBody(byte[] buffer, int startIndex);

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Total bytes serialize will need: the body size plus the 10-byte header.
	 */
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}
	
	/**
	 * Returns the frame id unchanged.
	 */
	public String getMapIdStr() {
		return getIdStr();
	}
		
}
