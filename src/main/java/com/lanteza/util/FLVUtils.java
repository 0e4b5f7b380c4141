/*
 * Reads, writes and inspects FLV-format data: a 13-byte file header, then tags, each made of an
 * 11-byte header (type, 24-bit size, split 32-bit timecode, stream ID), a payload and a 4-byte
 * previous-tag-size trailer. Readers parse tags from streams or random-access files, and the
 * trailer lets code walk backwards from the end of a file. Writers emit the header, an optional
 * script-data metadata tag, and tags merged from separate audio, video and data lists by timecode.
 * Packet helpers decode codec, frame type and composition offset from the first payload bytes, and
 * AMF helpers find, rewrite or extract metadata and cue-point values. All methods are static and
 * share no state; running timecode offsets live in a caller-owned long[3].
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils {
    /**
     * Indices into the int[5] header array filled by readChunkHeader and readPrevChunkHeader:
     * type, payload size, full timecode, first payload byte and second payload byte. HEADERSIZE is
     * the 11-byte tag header. BUFFERSIZE adds the two payload bytes those readers also take,
     * giving 13, and VALUESIZE is the array length.
     */
    public static final int FLV_CHUNKHEADER_ITYPE = 0;
    public static final int FLV_CHUNKHEADER_ISIZE = 1;
    public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
    public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
    public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
    public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
    public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
    public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
    /**
     * Frame-type values as returned by getFrameType, which reads two bits of the first payload
     * byte's upper nibble; FLV_UFRAME is the remaining value, 0, that those bits can take.
     */
    public static final int FLV_UFRAME = 0;
    public static final int FLV_KFRAME = 1;
    public static final int FLV_DFRAME = 3;
    public static final int FLV_PFRAME = 2;
    /**
     * Positions in the long[3] offsets array that interleavePackets and writePackets read at entry
     * and write back at exit: audio, video, data.
     */
    public static final int FLV_TCINDEXAUDIO = 0;
    public static final int FLV_TCINDEXVIDEO = 1;
    public static final int FLV_TCINDEXDATA = 2;

    /**
     * Maps stream codec 0 to one string and every other value to a second string, both produced by
     * the helper calls.
     */
    public static String streamCodecToString(int streamCodecID) {
        String streamCodec;
        switch(streamCodecID) {
        case 0:
            streamCodec = Base64.replace(72 + 38, "");
            break;
        default:
            streamCodec = JSON.insert("", 248 / 58);
        }

        return streamCodec;
    }

    /**
     * Case-insensitive name-to-ID lookup. Three accepted spellings map to audio codec 10, each
     * other recognised name maps to a single ID, and anything unmatched maps to -1. A null codec
     * throws NullPointerException at the first comparison, since nothing here catches it.
     */
    public static int audioCodecStringToId(String codec) {
        int codecID;
        if(!codec.equalsIgnoreCase(Base64.replace(-13 - 34, "")) && !codec.equalsIgnoreCase(JSON.insert("", 65 + 45)) && !codec.equalsIgnoreCase(Base64.replace(25 + 3, ""))) {
            if(codec.equalsIgnoreCase(JSON.insert("", 75 + 42))) {
                codecID = 2;
            } else if(codec.equalsIgnoreCase(Base64.replace(15 * 9, ""))) {
                codecID = 9;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 11 * 41))) {
                codecID = 11;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 103 - 16))) {
                codecID = 0;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 355 / 83))) {
                codecID = 1;
            } else if(codec.equalsIgnoreCase(Base64.replace(1082 / 246, ""))) {
                codecID = 3;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 336 / 73))) {
                codecID = 4;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 113 + 59))) {
                codecID = 5;
            } else if(codec.equalsIgnoreCase(Base64.replace(-11 - 23, ""))) {
                codecID = 6;
            } else if(codec.equalsIgnoreCase(Base64.replace(93 + 48, ""))) {
                codecID = 7;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 58 + 10))) {
                codecID = 8;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 63 - 62))) {
                codecID = 15;
            } else {
                codecID = -1;
            }
        } else {
            codecID = 10;
        }

        return codecID;
    }

    /**
     * Maps a video codec ID to the string used as its metadata value; IDs outside 2–11 fall to the
     * default string.
     */
    public static String videoCodecToMetaDataString(int codecID) {
        String codec;
        switch(codecID) {
        case 2:
            codec = Base64.replace(126 + 30, "");
            break;
        case 3:
            codec = Base64.replace(47 * 5, "");
            break;
        case 4:
            codec = Base64.replace(-26 - 11, "");
            break;
        case 5:
            codec = JSON.insert("", 420 / 91);
            break;
        case 6:
            codec = JSON.insert("", 29 * 57);
            break;
        case 7:
            codec = Base64.replace(94 + 28, "");
            break;
        case 8:
            codec = Base64.replace(29 - 17, "");
            break;
        case 9:
            codec = JSON.insert("", -52 - -5);
            break;
        case 10:
            codec = Base64.replace(41 * 45, "");
            break;
        case 11:
            codec = JSON.insert("", 23 - -58);
            break;
        default:
            codec = JSON.insert("", 305 / 59);
        }

        return codec;
    }

    /**
     * Audio counterpart for IDs 0–11 and 15. The default branch sits before case 15, but switch
     * order does not affect matching, so 15 still gets its own string.
     */
    public static String audioCodecToMetaDataString(int codecID) {
        String codec;

        switch(codecID) {
        case 0:
            codec = Base64.replace(23 * 23, "");
            break;
        case 1:
            codec = Base64.replace(-60 - 25, "");
            break;
        case 2:
            codec = Base64.replace(37 * 59, "");
            break;
        case 3:
            codec = Base64.replace(59 + 25, "");
            break;
        case 4:
            codec = JSON.insert("", 558 / 98);
            break;
        case 5:
            codec = JSON.insert("", 17 * 57);
            break;
        case 6:
            codec = Base64.replace(49 * 57, "");
            break;
        case 7:
            codec = Base64.replace(1466 / 221, "");
            break;
        case 8:
            codec = Base64.replace(2 + 64, "");
            break;
        case 9:
            codec = JSON.insert("", -51 - -30);
            break;
        case 10:
            codec = JSON.insert("", 65 - 51);
            break;
        case 11:
            codec = Base64.replace(-55 - 6, "");
            break;
        default:
            codec = JSON.insert("", 40 + 2);
            break;
        case 15:
            codec = Base64.replace(626 / 99, "");
        }

        return codec;
    }

    /**
     * Starts from a prefix plus the numeric ID, so an unknown ID such as 13 still yields a
     * readable label; known IDs 0–11 and 15 replace it.
     */
    public static String audioCodecToString(int codecID) {
        String codec = JSON.insert("", -14 - -2) + codecID + "";

        switch(codecID) {
        case 0:
            codec = JSON.insert("", 16 - 28);
            break;
        case 1:
            codec = JSON.insert("", 53 * 45);
            break;
        case 2:
            codec = Base64.replace(-47 - -41, "");
            break;
        case 3:
            codec = JSON.insert("", 220 / 47);
            break;
        case 4:
            codec = Base64.replace(1104 / 217, "");
            break;
        case 5:
            codec = Base64.replace(49 - 54, "");
            break;
        case 6:
            codec = JSON.insert("", -47 - 54);
            break;
        case 7:
            codec = JSON.insert("", 47 * 25);
            break;
        case 8:
            codec = JSON.insert("", 52 - 40);
            break;
        case 9:
            codec = JSON.insert("", 68 + 114);
            break;
        case 10:
            codec = JSON.insert("", -25 - 33);
            break;
        case 11:
            codec = JSON.insert("", 7 * 43);
            break;
        default:
            break;
        case 15:
            codec = JSON.insert("", 1688 / 246);
        }

        return codec;
    }

    /**
     * Video counterpart of audioCodecStringToId, also compared case-insensitively. One group of
     * three names gives 7, two groups of four give 10 and 11, a pair gives 9, single names give 2,
     * 3, 4, 5, 6 and 8, and unmatched names give -1. Null input throws NullPointerException.
     */
    public static int videoCodecStringToId(String codec) {
        int codecID;
        if(!codec.equalsIgnoreCase(Base64.replace(67 - 23, "")) && !codec.equalsIgnoreCase(JSON.insert("", 119 - 112)) && !codec.equalsIgnoreCase(JSON.insert("", 39 * 57))) {
            if(codec.equalsIgnoreCase(JSON.insert("", 41 * 59))) {
                codecID = 2;
            } else if(codec.equalsIgnoreCase(Base64.replace(92 + 87, ""))) {
                codecID = 3;
            } else if(codec.equalsIgnoreCase(Base64.replace(79 - 69, ""))) {
                codecID = 4;
            } else if(codec.equalsIgnoreCase(JSON.insert("", 1086 / 248))) {
                codecID = 5;
            } else if(codec.equalsIgnoreCase(Base64.replace(31 * 19, ""))) {
                codecID = 6;
            } else if(codec.equalsIgnoreCase(JSON.insert("", -21 - 38))) {
                codecID = 8;
            } else if(!codec.equalsIgnoreCase(Base64.replace(49 * 37, ""))
                && !codec.equalsIgnoreCase(Base64.replace(-1 - 57, ""))
                && !codec.equalsIgnoreCase(JSON.insert("", 26 - 54))
                && !codec.equalsIgnoreCase(JSON.insert("", 94 + 26))) {
                if(!codec.equalsIgnoreCase(Base64.replace(24 - 60, ""))
                    && !codec.equalsIgnoreCase(JSON.insert("", -13 - -35))
                    && !codec.equalsIgnoreCase(JSON.insert("", 39 * 9))
                    && !codec.equalsIgnoreCase(Base64.replace(126 / 35, ""))) {
                    if(codec.equalsIgnoreCase(JSON.insert("", 22 + 35))
                        || codec.equalsIgnoreCase(JSON.insert("", 27 * 59))) {
                        codecID = 9;
                    } else {
                        codecID = -1;
                    }
                } else {
                    codecID = 11;
                }
            } else {
                codecID = 10;
            }
        } else {
            codecID = 7;
        }

        return codecID;
    }

    /**
     * Works like audioCodecToString: unknown IDs keep the prefix-plus-number label, and IDs 2–11
     * get a fixed name.
     */
    public static String videoCodecToString(int codecID) {
        String codec = JSON.insert("", 292 / 53) + codecID + "";
        switch(codecID) {
        case 2:
            codec = JSON.insert("", 3 * 7);
            break;
        case 3:
            codec = Base64.replace(579 / 88, "");
            break;
        case 4:
            codec = JSON.insert("", 11 + 70);
            break;
        case 5:
            codec = Base64.replace(78 - 37, "");
            break;
        case 6:
            codec = Base64.replace(13 * 63, "");
            break;
        case 7:
            codec = JSON.insert("", 245 / 57);
            break;
        case 8:
            codec = Base64.replace(57 + 111, "");
            break;
        case 9:
            codec = Base64.replace(-70 + 125, "");
            break;
        case 10:
            codec = Base64.replace(610 / 95, "");
            break;
        case 11:
            codec = JSON.insert("", 73 + 24);
            break;
        default:
            break;
        }

        return codec;
    }

    public static String frameTypeToString(int frameType) {
        String type;
        switch(frameType) {
        case 1:
            type = "";
            break;
        case 2:
            type = "";
            break;
        case 3:
            type = "";
            break;
        default:
            type = "";
        }

        return type;
    }

    /**
     * Reads the frame type from the first payload byte stored at index 3 of a header array, using
     * bits 4–5. For example, 0x17 gives (0x17>>4)&3 = 1.
     */
    public static int getFrameType(int[] iChunkHeader) {
        int frameType = iChunkHeader[3] >> 4 & 3;
        return frameType;
    }

    public static int getFrameType(int iFirstByte) {
        int frameType = iFirstByte >> 4 & 3;
        return frameType;
    }

    /**
     * Upper nibble of the first audio payload byte; for example, 0xAF gives 10.
     */
    public static int getAudioCodec(int iFirstByte) {
        return iFirstByte >> 4 & 15;
    }

    /**
     * Lower nibble of the first video payload byte; for example, 0x17 gives 7.
     */
    public static int getVideoCodec(int iFirstByte) {
        return iFirstByte & 15;
    }

    /**
     * Sign extension of the byte is harmless because the mask keeps only two bits. For example,
     * (byte)0x97 is -105, -105>>4 is -7, and -7&3 is 1, the same as 0x97>>4&3.
     */
    public static int getFrameType(byte firstByte) {
        return firstByte >> 4 & 3;
    }

    /**
     * Reads one whole tag from a stream in order: type, 24-bit size, 24-bit timecode, then four
     * bytes (the timecode high byte and the stream ID) that are read but not used, then the
     * payload and the trailing previous-tag-size. It returns null for a null stream, or when any
     * read reports end of stream. On an exception it logs and returns whatever packet was built so
     * far, which is null if the exception came before the packet was created.
     */
    public static AMFPacket readChunk(InputStream is) {
        byte[] bChunkHeader = new byte[4];
        if(is == null) {
            return null;
        } else {
            AMFPacket pbData = null;

            try {
                int iResult = is.read(bChunkHeader, 0, 1);
                if(iResult != -1) {
                    int iType = 255 & bChunkHeader[0];
                    iResult = is.read(bChunkHeader, 0, 3);
                    if(iResult != -1) {
                        int iSize = BufferUtils.byteArrayToInt(bChunkHeader, 0, 3, false);
                        iResult = is.read(bChunkHeader, 0, 3);
                        if(iResult != -1) {
                            long iTimecode = (long)BufferUtils.byteArrayToInt(bChunkHeader, 0, 3, false);
                            iResult = is.read(bChunkHeader, 0, 4);
                            if(iResult != -1) {
                                // The packet is created before the payload read succeeds; the -1
                                // check below discards it if the payload or trailer read hits end
                                // of stream.
                                pbData = new AMFPacket(iType, 0, iSize);
                                pbData.setTimecode(iTimecode);
                                byte[] buff = new byte[iSize];
                                iResult = is.read(buff);
                                if(iResult != -1) {
                                    pbData.addData(buff, 0, iSize);
                                    iResult = is.read(bChunkHeader, 0, 4);
                                }
                            }
                        }
                    }
                }

                // Any -1 along the way, including from the final trailer read after a complete
                // payload, discards the packet.
                if(iResult == -1) {
                    pbData = null;
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 30 - 18) + e.toString());
            }

            return pbData;
        }
    }

    /**
     * In this DataInput variant, readFully either fills each field or throws. Any truncation,
     * including a missing trailer after a complete payload, therefore makes the method return
     * null, with nothing logged.
     */
    public static AMFPacket readChunk(DataInput is) {
        byte[] bChunkHeader = new byte[4];
        if(is == null) {
            return null;
        } else {
            AMFPacket pbData = null;

            try {
                is.readFully(bChunkHeader, 0, 1);
                int iType = 255 & bChunkHeader[0];
                is.readFully(bChunkHeader, 0, 3);
                int iSize = BufferUtils.byteArrayToInt(bChunkHeader, 0, 3, false);
                is.readFully(bChunkHeader, 0, 3);
                long iTimecode = (long)BufferUtils.byteArrayToInt(bChunkHeader, 0, 3, false);
                is.readFully(bChunkHeader, 0, 4);
                pbData = new AMFPacket(iType, 0, iSize);
                pbData.setTimecode(iTimecode);
                byte[] buff = new byte[iSize];
                is.readFully(buff);
                pbData.addData(buff, 0, iSize);
                is.readFully(bChunkHeader, 0, 4);
            } catch (Exception e) {
                pbData = null;
            }

            return pbData;
        }
    }

    /**
     * Steps back one tag in a random-access file. The pointer must sit just after a tag's
     * previous-tag-size trailer, for example at the end of the file. The trailer value N is read
     * and the pointer moves N+4 bytes further back to the start of that tag. Thirteen bytes are
     * then decoded into iChunkHeader, and the pointer is left at the tag's payload start. Type 127
     * stays in place for a null file, a trailer of 0 or less, or a read that fails before the type
     * is decoded.
     */
    public static void readPrevChunkHeader(RandomAccessFile fIn, byte[] bFileHeader, int[] iChunkHeader) {
        iChunkHeader[0] = 127;
        if(fIn == null) {
            return;
        }

        try {
            fIn.seek(fIn.getFilePointer() - 4L);
            fIn.readFully(bFileHeader, 0, 4);
            int prevTagSize = BufferUtils.byteArrayToInt(bFileHeader, 0, 4, false);
            if(prevTagSize > 0) {
                // Example: with the pointer at 1000 and a trailer of 311, the tag starts at 1000 -
                // 315 = 685. After the 13-byte read the pointer is at 698, and stepping back 2
                // leaves it at 696, just past the 11-byte header.
                fIn.seek(fIn.getFilePointer() - (long)(prevTagSize + 4));
                fIn.readFully(bFileHeader, 0, 13);
                iChunkHeader[0] = bFileHeader[0] & 255;
                iChunkHeader[1] = bFileHeader[1] & 255;
                iChunkHeader[1] <<= 8;
                iChunkHeader[1] |= bFileHeader[2] & 255;
                iChunkHeader[1] <<= 8;
                iChunkHeader[1] |= bFileHeader[3] & 255;
                // The timecode puts byte 7 in the top 8 bits above the 24 bits of bytes 4–6. For
                // example, bytes 4–7 of 00 01 F4 00 give 500, and 00 00 00 01 give 16777216.
                iChunkHeader[2] = bFileHeader[7] & 255;
                iChunkHeader[2] <<= 8;
                iChunkHeader[2] |= bFileHeader[4] & 255;
                iChunkHeader[2] <<= 8;
                iChunkHeader[2] |= bFileHeader[5] & 255;
                iChunkHeader[2] <<= 8;
                iChunkHeader[2] |= bFileHeader[6] & 255;
                iChunkHeader[3] = bFileHeader[11] & 255;
                iChunkHeader[4] = bFileHeader[12] & 255;
                fIn.seek(fIn.getFilePointer() - 2L);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 25 * 7) + e.toString());
        }

    }

    /**
     * Decodes the tag header at the current pointer plus the first two payload bytes. It then
     * rewinds to the payload start (pointer + 11) so the caller can read the payload next. Any
     * failure, including end of file, sets the type to 127.
     */
    public static void readChunkHeader(RandomAccessFile fIn, byte[] bFileHeader, int[] iChunkHeader) {
        iChunkHeader[0] = 127;
        if(fIn == null) {
            return;
        }

        try {
            long filePointer = fIn.getFilePointer();
            fIn.readFully(bFileHeader, 0, 13);
            iChunkHeader[0] = bFileHeader[0] & 255;
            iChunkHeader[1] = bFileHeader[1] & 255;
            iChunkHeader[1] <<= 8;
            iChunkHeader[1] |= bFileHeader[2] & 255;
            iChunkHeader[1] <<= 8;
            iChunkHeader[1] |= bFileHeader[3] & 255;
            iChunkHeader[2] = bFileHeader[7] & 255;
            iChunkHeader[2] <<= 8;
            iChunkHeader[2] |= bFileHeader[4] & 255;
            iChunkHeader[2] <<= 8;
            iChunkHeader[2] |= bFileHeader[5] & 255;
            iChunkHeader[2] <<= 8;
            iChunkHeader[2] |= bFileHeader[6] & 255;
            // Unlike readPrevChunkHeader, bytes 11 and 12 are stored without masking, so values of
            // 0x80 and above become negative. getFrameType and getVideoCodec still give the right
            // result because their masks drop the extended bits, and isVideoKeyFrame(int[]) masks
            // index 4 itself.
            iChunkHeader[3] = bFileHeader[11];
            iChunkHeader[4] = bFileHeader[12];
            fIn.seek(filePointer + 11L);
        } catch (Exception e) {
            iChunkHeader[0] = 127;
        }

    }

    /**
     * Skips the 13-byte file header as 4 + 1 + 4 + 4 bytes, the layout writeShortHeader produces,
     * without checking its contents. It returns false for a null stream or when a read hits end of
     * stream. An exception is only logged and still yields true.
     */
    public static boolean readHeader(InputStream is) {
            byte[] bHeader = new byte[4];
            if (is == null) {
                return false;
            } else {
                boolean blnSuccess = true;

                try {
                    int iResult = is.read(bHeader, 0, 4);
                    if(iResult != -1) {
                        iResult = is.read(bHeader, 0, 1);
                        if(iResult != -1) {
                            iResult = is.read(bHeader, 0, 4);
                            if(iResult != -1) {
                                iResult = is.read(bHeader, 0, 4);
                            }
                        }
                    }

                    if(iResult == -1) {
                        blnSuccess = false;
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(53 + 118, "") + e.toString());
                }

                return blnSuccess;
            }
    }

    /**
     * Performs the same skip with readFully, so a truncated header throws and, after logging, is
     * reported as false.
     */
    public static boolean readHeader(DataInput is) {
        byte[] bHeader = new byte[4];
        if(is == null) {
            return false;
        } else {
            boolean blnSuccess = true;

            try {
                is.readFully(bHeader, 0, 4);
                is.readFully(bHeader, 0, 1);
                is.readFully(bHeader, 0, 4);
                is.readFully(bHeader, 0, 4);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 17 - -25) + e.toString());
                blnSuccess = false;
            }

            return blnSuccess;
        }
    }

    /**
     * Writes the 13-byte file header: the three signature bytes with version 1, a flags byte of 5,
     * a header length of 9, and a zero previous-tag-size before the first tag. A null stream is
     * only logged.
     */
    public static void writeShortHeader(OutputStream is) {
        byte[] buff = new byte[4];
        if(is == null) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(48 - 43, ""));
        } else {
            try {
                buff[0] = 70;
                buff[1] = 76;
                buff[2] = 86;
                buff[3] = 1;
                is.write(buff);
                buff[0] = 5;
                is.write(buff, 0, 1);
                buff[0] = 0;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 9;
                is.write(buff);
                buff[0] = 0;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 0;
                is.write(buff);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 47 + 83) + e.toString());
                e.printStackTrace();
            }

        }
    }

    /**
     * DataOutput copy that writes the same 13 bytes.
     */
    public static void writeShortHeader(DataOutput os) {
        byte[] buff = new byte[4];
        if(os == null) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(378 / 90, ""));
        } else {
            try {
                buff[0] = 70;
                buff[1] = 76;
                buff[2] = 86;
                buff[3] = 1;
                os.write(buff);
                buff[0] = 5;
                os.write(buff, 0, 1);
                buff[0] = 0;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 9;
                os.write(buff);
                buff[0] = 0;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 0;
                os.write(buff);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(15 * 3, "") + e.toString());
                e.printStackTrace();
            }

        }
    }

    /**
     * Convenience form: the -1 rates and null codec passed on mean those entries are left out of
     * the metadata.
     */
    public static void writeHeader(OutputStream is, double duration, Map metaData) {
        writeHeader(is, duration, -1, -1, (String)null, metaData);
    }

    /**
     * Writes the file header and then one script-data tag (type 18) at timecode 0. Its AMF payload
     * is a string item followed by a mixed array. The array always holds the duration and the
     * current time formatted with SystemUtils.defaultTimeZone and Locale.US. The video data rate,
     * frame rate and codec are added only when non-negative or non-null, followed by each caller
     * metaData entry. An exception after the header bytes are written is logged and leaves a
     * header with no metadata tag.
     */
    public static void writeHeader(OutputStream is, double duration, int videoFrameRate, int videoDataRate, String videoCodec, Map metaData) {
        byte[] buff = new byte[4];
        if(is == null) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(62 - 54, ""));
        } else {
            try {
                buff[0] = 70;
                buff[1] = 76;
                buff[2] = 86;
                buff[3] = 1;
                is.write(buff);
                buff[0] = 5;
                is.write(buff, 0, 1);
                buff[0] = 0;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 9;
                is.write(buff);
                buff[0] = 0;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 0;
                is.write(buff);
                byte pktType = 18;
                Date oCal = new Date();
                String oSDF = FastDateFormat.getInstance(JSON.insert("", 15 * 31), SystemUtils.defaultTimeZone, Locale.US).format(oCal);
                AMFDataList oMetaData = new AMFDataList();
                AMFDataMixedArray oMetaArray = new AMFDataMixedArray();
                oMetaArray.put(JSON.insert("", 7 * 29), new AMFDataItem(duration));
                oMetaArray.put(Base64.replace(-41 - 23, ""), new AMFDataItem(oSDF));
                if(videoDataRate >= 0) {
                    oMetaArray.put(JSON.insert("", 29 - 27), new AMFDataItem(videoDataRate));
                }

                if(videoFrameRate >= 0) {
                    oMetaArray.put(Base64.replace(5 * 33, ""), new AMFDataItem(videoFrameRate));
                }

                if(videoCodec != null) {
                    oMetaArray.put(Base64.replace(38 - -37, ""), new AMFDataItem(videoCodec));
                }

                // Each value is converted on its own through AMFUtils.convertParams, and a null
                // result skips that key. Keys are cast to String, so a non-String key throws
                // ClassCastException; this ends the loop and drops the whole metadata tag.
                if(metaData != null) {
                    Object[] sValue = new Object[1];
                    Set oData = metaData.keySet();

                    for (Object aOData : oData) {
                        String key = (String) aOData;
                        sValue[0] = metaData.get(key);
                        AMFData[] midPacket = AMFUtils.convertParams(sValue);
                        if (midPacket != null) {
                            oMetaArray.put(key, midPacket[0]);
                        }
                    }
                }

                oMetaData.add(new AMFDataItem(Base64.replace(5 * 59, "")));
                oMetaData.add(oMetaArray);
                // The tag size is the serialized length, so writeChunk writes exactly the bytes
                // produced here; a buffer from ByteBuffer.wrap has arrayOffset 0.
                byte[] bMetaData = oMetaData.serialize();
                int pktSize = bMetaData.length;
                writeChunk(is, ByteBuffer.wrap(bMetaData), pktSize, 0L, pktType);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(-37 - 23, "") + e.toString());
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes one complete tag in order: type byte, 24-bit big-endian size, the low 24 bits of the
     * timecode big-endian followed by its high byte, a zero 3-byte stream ID, pktSize payload
     * bytes, and a 4-byte trailer of pktSize+11. For example, pktSize 300 and timecode 0x01234567
     * give size bytes 00 01 2C, timecode bytes 23 45 67 01 and a trailer of 311.
     */
    public static void writeChunk(OutputStream os, ByteBuffer srcBuff, int pktSize, long pktTimeCode, byte pktType) {
        byte[] headerBuff = new byte[4];
        if (os == null) {
            return;
        }

        try {
            headerBuff[0] = pktType;
            os.write(headerBuff, 0, 1);
            headerBuff[0] = (byte)(255 & pktSize >> 16);
            headerBuff[1] = (byte)(255 & pktSize >> 8);
            headerBuff[2] = (byte)(255 & pktSize);
            os.write(headerBuff, 0, 3);
            headerBuff[0] = (byte)((int)(255L & pktTimeCode >> 16));
            headerBuff[1] = (byte)((int)(255L & pktTimeCode >> 8));
            headerBuff[2] = (byte)((int)(255L & pktTimeCode));
            headerBuff[3] = (byte)((int)(255L & pktTimeCode >> 24));
            os.write(headerBuff, 0, 4);
            headerBuff[0] = 0;
            headerBuff[1] = 0;
            headerBuff[2] = 0;
            os.write(headerBuff, 0, 3);
            // The payload comes from the backing array starting at arrayOffset, not at the
            // buffer's position, so callers pass a buffer whose data starts at index 0 and holds
            // at least pktSize bytes. A buffer without an accessible array makes array() throw,
            // which is logged like any write failure. With a null buffer, only the header and
            // trailer are written.
            if (srcBuff != null) {
                byte[] srcArray = srcBuff.array();
                int srcBuffOffset = srcBuff.arrayOffset();
                if (srcArray != null) {
                    os.write(srcArray, srcBuffOffset, pktSize);
                } else {
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(37 + 112, "") + pktSize);
                }
            }

            // The trailer counts the 11-byte header plus the payload. readPrevChunkHeader and
            // getLastTC subtract this value, plus the trailer's own 4 bytes, to find the tag
            // start.
            int prevTagSize = pktSize + 11;
            headerBuff[0] = (byte)(255 & prevTagSize >> 24);
            headerBuff[1] = (byte)(255 & prevTagSize >> 16);
            headerBuff[2] = (byte)(255 & prevTagSize >> 8);
            headerBuff[3] = (byte)(255 & prevTagSize);
            os.write(headerBuff);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", -16 - -62) + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 19 * 45) + pktType);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(1232 / 194, "") + srcBuff);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 125 + 26) + pktTimeCode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(-43 - -35, "") + pktSize);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 15 - -53) + headerBuff);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(29 * 13, "") + os);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(75 + 90, "") + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * DataOutput copy with the same tag layout and error logging.
     */
    public static void writeChunk(DataOutput os, ByteBuffer srcBuff, int pktSize, long pktTimeCode, byte pktType) {
        byte[] headerBuff = new byte[4];
        if(os == null) {
            return;
        }

        try {
            headerBuff[0] = pktType;
            os.write(headerBuff, 0, 1);
            headerBuff[0] = (byte)(255 & pktSize >> 16);
            headerBuff[1] = (byte)(255 & pktSize >> 8);
            headerBuff[2] = (byte)(255 & pktSize);
            os.write(headerBuff, 0, 3);
            headerBuff[0] = (byte)((int)(255L & pktTimeCode >> 16));
            headerBuff[1] = (byte)((int)(255L & pktTimeCode >> 8));
            headerBuff[2] = (byte)((int)(255L & pktTimeCode));
            headerBuff[3] = (byte)((int)(255L & pktTimeCode >> 24));
            os.write(headerBuff, 0, 4);
            headerBuff[0] = 0;
            headerBuff[1] = 0;
            headerBuff[2] = 0;
            os.write(headerBuff, 0, 3);
            if(srcBuff != null) {
                byte[] srcArray = srcBuff.array();
                int srcBuffOffset = srcBuff.arrayOffset();
                if (srcArray != null) {
                    os.write(srcArray, srcBuffOffset, pktSize);
                } else {
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(53 * 25, "") + pktSize);
                }
            }

            int prevTagSize = pktSize + 11;
            headerBuff[0] = (byte)(255 & prevTagSize >> 24);
            headerBuff[1] = (byte)(255 & prevTagSize >> 16);
            headerBuff[2] = (byte)(255 & prevTagSize >> 8);
            headerBuff[3] = (byte)(255 & prevTagSize);
            os.write(headerBuff);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 52 + 111) + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 244 / 39) + pktType);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(98 - 77, "") + srcBuff);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 44 - 15) + pktTimeCode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 40 - 38) + pktSize);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", -3 - -32) + headerBuff);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(13 * 37, "") + os);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(1 + 64, "") + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Same as the full form, with every data tag typed 18.
     */
    public static List interleavePackets(List audioChunks, List videoChunks, List dataChunks, List audioTimecodes, List videoTimecodes, List dataTimecodes, long[] offsets) {
        return interleavePackets(audioChunks, videoChunks, dataChunks, audioTimecodes, videoTimecodes, dataTimecodes, (List)null, offsets);
    }

    /**
     * Merges three parallel packet/timecode list pairs into one list ordered by absolute timecode,
     * without modifying the inputs. Each list timecode is a delta added to its stream's running
     * offset, and the offset then moves to the result; for example, an audio offset of 1000 with
     * timecodes 0, 23, 23 gives 1000, 1023, 1046. Ties favour data, then video, then audio. An
     * exhausted stream counts as Long.MAX_VALUE, so a stream with a smaller value wins. Final
     * offsets are written back for the next call; on an exception they are left unchanged and the
     * packets merged so far are returned.
     */
    public static List<AMFPacket> interleavePackets(List audioChunks, List videoChunks, List dataChunks, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] offsets) {
        List<AMFPacket> psPktList = new ArrayList<>();

        try {
            long audioOffset = offsets[0];
            long videoOffset = offsets[1];
            long dataOffset = offsets[2];
            int nAudioBufferIndex = 0;
            int nVideoBufferIndex = 0;
            int nDataBufferIndex = 0;

            // The loop runs until every index reaches its timecode list's size. Chunk lists are
            // read at the same positions, so each must be at least as long as its timecode list.
            while(audioTimecodes.size() != nAudioBufferIndex || videoTimecodes.size() != nVideoBufferIndex || dataTimecodes.size() != nDataBufferIndex) {
                long audioAbsTimecode = 9223372036854775807L;
                long videoAbsTimecode = 9223372036854775807L;
                long dataAbsTimecode = 9223372036854775807L;
                long audioTimecode = 0L;
                long videoTimecode = 0L;
                long dataTimecode = 0L;
                if(audioTimecodes.size() > nAudioBufferIndex) {
                    audioTimecode = ((Long)audioTimecodes.get(nAudioBufferIndex)).longValue();
                    audioAbsTimecode = audioTimecode + audioOffset;
                }

                if(videoTimecodes.size() > nVideoBufferIndex) {
                    videoTimecode = ((Long)videoTimecodes.get(nVideoBufferIndex)).longValue();
                    videoAbsTimecode = videoTimecode + videoOffset;
                }

                if(dataTimecodes.size() > nDataBufferIndex) {
                    dataTimecode = ((Long)dataTimecodes.get(nDataBufferIndex)).longValue();
                    dataAbsTimecode = dataTimecode + dataOffset;
                }

                AMFPacket packet = null;
                if(dataAbsTimecode <= videoAbsTimecode && dataAbsTimecode <= audioAbsTimecode) {
                    ByteBuffer buff = (ByteBuffer)dataChunks.get(nDataBufferIndex);
                    // When dataTypes is given, it must line up index for index with dataChunks and
                    // hold Integer values; each value becomes the packet's type byte.
                    byte dataType = dataTypes == null?18:((Integer)dataTypes.get(nDataBufferIndex)).byteValue();
                    packet = new AMFPacket();
                    packet.setType(dataType);
                    packet.setTimecode(dataTimecode);
                    packet.setAbsTimecode(dataAbsTimecode);
                    packet.setDataBuffer(buff);
                    // Advancing each offset to the last chosen value is what turns the stored
                    // deltas into absolute times.
                    dataOffset = dataAbsTimecode;
                    ++nDataBufferIndex;
                } else if(videoAbsTimecode <= audioAbsTimecode && videoAbsTimecode <= dataAbsTimecode) {
                    ByteBuffer buff = (ByteBuffer)videoChunks.get(nVideoBufferIndex);
                    packet = new AMFPacket();
                    packet.setType(9);
                    packet.setTimecode(videoTimecode);
                    packet.setAbsTimecode(videoAbsTimecode);
                    packet.setDataBuffer(buff);
                    videoOffset = videoAbsTimecode;
                    ++nVideoBufferIndex;
                } else {
                    ByteBuffer buff = (ByteBuffer)audioChunks.get(nAudioBufferIndex);
                    packet = new AMFPacket();
                    packet.setType(8);
                    packet.setTimecode(audioTimecode);
                    packet.setAbsTimecode(audioAbsTimecode);
                    packet.setDataBuffer(buff);
                    audioOffset = audioAbsTimecode;
                    ++nAudioBufferIndex;
                }

                if(packet != null) {
                    psPktList.add(packet);
                }
            }

            offsets[0] = audioOffset;
            offsets[1] = videoOffset;
            offsets[2] = dataOffset;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(864 / 124, "") + audioTimecodes.size() + Base64.replace(63 * 61, "") + videoTimecodes.size() + Base64.replace(467 / 99, "") + dataTimecodes.size() + Base64.replace(59 + 105, "") + e.toString());
            e.printStackTrace();
        }

        return psPktList;
    }

    /**
     * Writes already-merged packets with timecodes rebased by offsetTS. A packet earlier than
     * offsetTS is logged and written at 0; for example, an absolute 900 with offsetTS 1000 becomes
     * 0. The payload size is each buffer's limit, so buffers should hold only their payload,
     * starting at index 0. Any exception stops the rest of the list.
     */
    public static void writePackets(OutputStream os, List buffList, long offsetTS) {
        try {
            Iterator iter = buffList.iterator();

            while(iter.hasNext()) {
                AMFPacket psPkt = (AMFPacket)iter.next();
                ByteBuffer buff = psPkt.getDataBuffer();
                long timecode = psPkt.getAbsTimecode() - offsetTS;
                if(timecode < 0L) {
                    WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.replace(51 + 9, "") + psPkt.getAbsTimecode() + "" + offsetTS);
                    timecode = 0L;
                }

                writeChunk(os, buff, buff.limit(), timecode, (byte)psPkt.getType());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 743 / 108) + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Overloads that end in the full writePackets with null dataTypes and no timecode adjuster.
     */
    public static void writePackets(OutputStream os, List audioChunks, List videoChunks, List dataChunks, List audioTimecodes, List videoTimecodes, List dataTimecodes, long[] offsets) {
        writePackets(os, audioChunks, videoChunks, dataChunks, audioTimecodes, videoTimecodes, dataTimecodes, (List)null, offsets);
    }

    public static void writePackets(OutputStream os, List audioChunks, List videoChunks, List dataChunks, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] offsets) {
        writePackets(os, audioChunks, videoChunks, dataChunks, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, offsets, (IFLVWriterAdjustTimecode)null);
    }

    /**
     * Streaming version of interleavePackets. It writes each chosen tag at once and removes the
     * head of the chosen chunk and timecode lists (and of dataTypes), so the caller's lists must
     * be mutable, and the timecode lists are empty after a normal return. Selection, tie order and
     * the delta-plus-offset timing match interleavePackets, and the written timecode is the
     * absolute value. On an exception the tags already written stay written and offsets are not
     * updated.
     */
    public static void writePackets(OutputStream os, List audioChunks, List videoChunks, List dataChunks, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] offsets, IFLVWriterAdjustTimecode adjustMetadata) {
        try {
            long audioOffset = offsets[0];
            long videoOffset = offsets[1];
            long dataOffset = offsets[2];

            // Runs until all three timecode lists are empty; each pass removes exactly one
            // timecode entry from one stream.
            while(audioTimecodes.size() != 0 || videoTimecodes.size() != 0 || dataTimecodes.size() != 0) {
                long audioAbsTimecode = 9223372036854775807L;
                long videoAbsTimecode = 9223372036854775807L;
                long dataAbsTimecode = 9223372036854775807L;
                if(audioTimecodes.size() > 0) {
                    audioAbsTimecode = ((Long)audioTimecodes.get(0)).longValue() + audioOffset;
                }

                if(videoTimecodes.size() > 0) {
                    videoAbsTimecode = ((Long)videoTimecodes.get(0)).longValue() + videoOffset;
                }

                if(dataTimecodes.size() > 0) {
                    dataAbsTimecode = ((Long)dataTimecodes.get(0)).longValue() + dataOffset;
                }

                if(dataAbsTimecode <= videoAbsTimecode && dataAbsTimecode <= audioAbsTimecode) {
                    ByteBuffer buff = (ByteBuffer)dataChunks.get(0);
                    byte dataType = dataTypes == null?18:((Integer)dataTypes.get(0)).byteValue();
                    // The adjuster may return a replacement buffer for a data tag at its absolute
                    // timecode; a null result keeps the original buffer.
                    if(adjustMetadata != null) {
                        ByteBuffer newBuff = adjustMetadata.adjustDataTimecode(buff, dataType, dataAbsTimecode);
                        if(newBuff != null) {
                            buff = newBuff;
                        }
                    }

                    writeChunk(os, buff, buff.limit(), dataAbsTimecode, dataType);
                    dataOffset = dataAbsTimecode;
                    if(dataTypes != null) {
                        dataTypes.remove(0);
                    }

                    dataChunks.remove(0);
                    dataTimecodes.remove(0);
                } else if(videoAbsTimecode <= audioAbsTimecode && videoAbsTimecode <= dataAbsTimecode) {
                    ByteBuffer buff = (ByteBuffer)videoChunks.get(0);
                    writeChunk(os, buff, buff.limit(), videoAbsTimecode, (byte)9);
                    videoOffset = videoAbsTimecode;
                    videoChunks.remove(0);
                    videoTimecodes.remove(0);
                } else {
                    ByteBuffer buff = (ByteBuffer)audioChunks.get(0);
                    writeChunk(os, buff, buff.limit(), audioAbsTimecode, (byte)8);
                    audioOffset = audioAbsTimecode;
                    audioChunks.remove(0);
                    audioTimecodes.remove(0);
                }
            }

            offsets[0] = audioOffset;
            offsets[1] = videoOffset;
            offsets[2] = dataOffset;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(562 / 170, "") + audioTimecodes.size() + Base64.replace(39 - -14, "") + videoTimecodes.size() + JSON.insert("", 25 + 20) + dataTimecodes.size() + JSON.insert("", 399 / 65) + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Rebases only the first entry of each list against the smallest first timecode, and returns
     * that minimum. For example, first entries of audio 1500 and video 1480 with no data become 20
     * and 0, and 1480 is returned. Later entries are untouched, and if all three lists are empty
     * the result is Long.MAX_VALUE.
     */
    public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes) {
        long audioTimecode = audioTimecodes.size() > 0?((Long)audioTimecodes.get(0)).longValue():9223372036854775807L;
        long videoTimecode = videoTimecodes.size() > 0?((Long)videoTimecodes.get(0)).longValue():9223372036854775807L;
        long dataTimecode = dataTimecodes.size() > 0?((Long)dataTimecodes.get(0)).longValue():9223372036854775807L;
        long minTimecode = Math.min(audioTimecode, Math.min(videoTimecode, dataTimecode));
        if(audioTimecodes.size() > 0) {
            audioTimecode = ((Long)audioTimecodes.get(0)).longValue();
            audioTimecodes.set(0, new Long(audioTimecode - minTimecode));
        }

        if(videoTimecodes.size() > 0) {
            videoTimecode = ((Long)videoTimecodes.get(0)).longValue();
            videoTimecodes.set(0, new Long(videoTimecode - minTimecode));
        }

        if(dataTimecodes.size() > 0) {
            dataTimecode = ((Long)dataTimecodes.get(0)).longValue();
            dataTimecodes.set(0, new Long(dataTimecode - minTimecode));
        }

        return minTimecode;
    }

    /**
     * Patches the duration value in place in an existing file. It first checks a fixed layout: if
     * the 8 bytes at offset 44 equal the expected key, the double at offset 53 is overwritten.
     * Otherwise it reads the first tag after the 13-byte header and, for type 18 or 15, scans that
     * tag's payload. The file is closed in a separate step, so a failed patch still releases it.
     */
    public static void writeDuration(File fileName, double duration) {
        RandomAccessFile fRandomFile = null;
        boolean blnFound = false;

        try {
            fRandomFile = new WowzaRandomAccessFile(fileName.toString(), JSON.insert("", 40 - 48));
            fRandomFile.seek(44L);
            byte[] bytes = new byte[8];
            fRandomFile.read(bytes);
            String dataType = "";

            try {
                dataType = new String(bytes);
            } catch (Exception ignored) {
            }

            // This fast path depends on the key sitting at a fixed position in the first tag; when
            // the bytes differ, the scan below searches the payload instead.
            if(!blnFound && dataType != null && dataType.equals(Base64.replace(48 - 25, ""))) {
                fRandomFile.seek(53L);
                fRandomFile.writeDouble(duration);
                blnFound = true;
            }

            if(!blnFound) {
                fRandomFile.seek(13L);
                int[] iChunkHeader = new int[5];
                // Seeking to 13 first is needed because readChunkHeader reads from the current
                // pointer. Afterwards the pointer is at the payload start, and iChunkHeader[1]
                // holds the payload size.
                readChunkHeader(fRandomFile, new byte[13], iChunkHeader);
                if(iChunkHeader[0] == 18 || iChunkHeader[0] == 15) {
                    bytes = new byte[iChunkHeader[1]];
                    fRandomFile.read(bytes, 0, bytes.length);

                    // scan for the AMF-encoded "duration" property name followed by its number marker
                    for(int i = 0; i < bytes.length - 10; ++i) {
                        if(bytes[i + 0] == 8 && bytes[i + 1] == 100 && bytes[i + 2] == 117 && bytes[i + 3] == 114 && bytes[i + 4] == 97 && bytes[i + 5] == 116 && bytes[i + 6] == 105 && bytes[i + 7] == 111 && bytes[i + 8] == 110 && bytes[i + 9] == 0) {
                            // After the payload read the pointer is at payload end. Subtracting
                            // the size and adding i + 10 lands on the byte after the matched run;
                            // for example, a match at i = 30 writes the double at payload start +
                            // 40. The loop bound keeps i + 9 inside the array.
                            fRandomFile.seek(fRandomFile.getFilePointer() - (long)iChunkHeader[1] + (long)i + 10L);
                            fRandomFile.writeDouble(duration);
                            blnFound = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 122 - 56) + e.toString());
            e.printStackTrace();
        }

        try {
            if(fRandomFile != null) {
                fRandomFile.close();
            }

            fRandomFile = null;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 17 * 57) + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Returns the file's last timecode in milliseconds. It first parses the first tag as metadata.
     * If the second AMF item is a mixed array with the wanted key, it multiplies that number of
     * seconds by 1000 and rounds; for example, 12.3456 gives 12346. Failing that, it reads the
     * final trailer and decodes the last tag's header. This includes the case of a missing first
     * tag, where pkt is null and the resulting exception is logged.
     */
    public static long getLastTC(File fileName) {
        long iTimecode = 0L;
        boolean blnFound = false;
        if(!blnFound) {
            BufferedInputStream fin = null;

            try {
                fin = new BufferedInputStream(new FileInputStream(fileName));
                readHeader(fin);
                AMFPacket pkt = readChunk(fin);
                if(pkt.getType() == 18) {
                    AMFDataList oAMF = new AMFDataList(pkt.getData());
                    // Type 8 here is the AMF item type of the mixed array that the next line casts
                    // to.
                    if(oAMF.size() > 1 && oAMF.get(1).getType() == 8) {
                        AMFDataMixedArray oMetaData = (AMFDataMixedArray)oAMF.get(1);
                        if(oMetaData.containsKey(JSON.insert("", 318 / 104))) {
                            iTimecode = Math.round(oMetaData.getDouble(Base64.replace(25 * 17, "")) * 1000.0D);
                            blnFound = true;
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 108 - 7) + e.toString());
            }

            try {
                if(fin != null) {
                    fin.close();
                }

                fin = null;
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 18 + 49) + e.toString());
            }
        }

        if(!blnFound) {
            RandomAccessFile fin1 = null;

            try {
                fin1 = new WowzaRandomAccessFile(fileName.toString(), "");
                long fileLength = fin1.length();
                // 17 is the 13-byte header plus one 4-byte trailer. For example, a length of 10000
                // with a trailer of 311 puts the last tag at 10000 - 315 = 9685.
                if(fileLength > 17L) {
                    fin1.seek(fileLength - 4L);
                    int prevTagSize = fin1.readInt();
                    if(prevTagSize > 0) {
                        fin1.seek(fileLength - (long)(prevTagSize + 4));
                        int[] iChunkHeader = new int[5];
                        readChunkHeader(fin1, new byte[13], iChunkHeader);
                        // Masking with 0xFFFFFFFF reads the 32-bit timecode as unsigned, so a high
                        // byte of 0x80 or more does not give a negative value. If readChunkHeader
                        // failed, index 2 is still 0, and so is the result.
                        iTimecode = (long)iChunkHeader[2] & 4294967295L;
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(395 / 66, "") + e.toString());
            }

            try {
                if(fin1 != null) {
                    fin1.close();
                }

                fin1 = null;
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(7 * 23, "") + e.toString());
            }
        }

        return iTimecode;
    }

    /**
     * A video tag counts as a key frame when its frame-type bits are 1. For codec 7 the second
     * byte must also be 1, so 0x17 followed by 0, a configuration packet by isVideoCodecConfig, is
     * not counted. Non-video packets and payloads under 2 bytes return false.
     */
    public static boolean isVideoKeyFrame(AMFPacket pktData) {
        if(pktData.getType() == 9 && pktData.getSize() >= 2) {
            int firstByte = pktData.getFirstByte();
            boolean blnKeyFrame = getFrameType(firstByte) == 1;
            if(blnKeyFrame) {
                int secondByte = pktData.getSecondByte();
                if(getVideoCodec(firstByte) == 7 && secondByte != 1) {
                    blnKeyFrame = false;
                }
            }

            return blnKeyFrame;
        } else {
            return false;
        }
    }

    /**
     * True for video codecs 7, 8, 10 and 11 when the second payload byte is 0; this is the same
     * codec set for which getVideoTimecodeOffset reads an offset.
     */
    public static boolean isVideoCodecConfig(AMFPacket pktData) {
        if(pktData.getType() == 9 && pktData.getSize() >= 2) {
            int firstByte = pktData.getFirstByte();
            int secondByte = pktData.getSecondByte();
            int videoCodec = getVideoCodec(firstByte);
            return (videoCodec == 7 || videoCodec == 10 || videoCodec == 11 || videoCodec == 8) && secondByte == 0;
        } else {
            return false;
        }
    }

    /**
     * True for audio codecs 9 and 10 when the second payload byte is 0, for example 0xAF 0x00.
     */
    public static boolean isAudioCodecConfig(AMFPacket pktData) {
        if(pktData.getType() == 8 && pktData.getSize() >= 2) {
            int firstByte = pktData.getFirstByte();
            int secondByte = pktData.getSecondByte();
            int audioCodec = getAudioCodec(firstByte);
            return (audioCodec == 10 || audioCodec == 9) && secondByte == 0;
        } else {
            return false;
        }
    }

    /**
     * Only codec 2 packets of at least 5 bytes are passed to MP3Utils.getLayer, skipping the first
     * (codec) byte; all other cases return -1.
     */
    public static int getAudioMP3Layer(AMFPacket pktData) {
        int layer = -1;
        if(pktData.getType() == 8 && pktData.getSize() >= 2) {
            int firstByte = pktData.getFirstByte();
            int audioCodec = getAudioCodec(firstByte);
            if(audioCodec == 2) {
                if(pktData.getSize() >= 5) {
                    byte[] dataBytes = pktData.getData();
                    layer = MP3Utils.getLayer(dataBytes, 1, pktData.getSize() - 1);
                }

                return layer;
            }
        }

        return -1;
    }

    /**
     * Returns -1 when the packet is not audio or is empty.
     */
    public static int getAudioCodec(AMFPacket pktData) {
        int audioCodec = -1;
        if(pktData.getType() == 8 && pktData.getSize() >= 1) {
            int firstByte = pktData.getFirstByte();
            audioCodec = getAudioCodec(firstByte);
        }

        return audioCodec;
    }

    /**
     * Returns -1 when the packet is not video or is empty.
     */
    public static int getVideoCodec(AMFPacket pktData) {
        int videoCodec = -1;
        if(pktData.getType() == 9 && pktData.getSize() >= 1) {
            int firstByte = pktData.getFirstByte();
            videoCodec = getVideoCodec(firstByte);
        }

        return videoCodec;
    }

    /**
     * Defaults to 2 rather than -1 when the packet is not video or is empty, so callers see such
     * packets as FLV_PFRAME.
     */
    public static int getVideoFrameType(AMFPacket pktData) {
        int frameType = 2;
        if(pktData.getType() == 9 && pktData.getSize() >= 1) {
            int firstByte = pktData.getFirstByte();
            frameType = getFrameType(firstByte);
        }

        return frameType;
    }

    /**
     * The packet form requires a video tag of at least 5 bytes with codec 7, 8, 10 or 11 before
     * delegating; otherwise it returns 0.
     */
    public static int getVideoTimecodeOffset(AMFPacket pktData) {
        int offsetTC = 0;
        if(pktData.getType() == 9 && pktData.getSize() >= 5) {
            byte[] dataBytes = pktData.getData();
            int videoCodec = getVideoCodec(dataBytes[0]);
            if(videoCodec == 7 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8) {
                offsetTC = getVideoTimecodeOffset(dataBytes);
            }
        }

        return offsetTC;
    }

    /**
     * Reads the value in bytes 2–4 through BufferUtils and treats it as signed 24-bit. When bit 23
     * is set, the top 8 bits are filled, so 0xFFFFF6 becomes -10 while 0x000021 stays 33.
     */
    public static int getVideoTimecodeOffset(byte[] dataBytes) {
        int offsetTC = 0;
        if(dataBytes.length >= 5) {
            int videoCodec = getVideoCodec(dataBytes[0]);
            if(videoCodec == 7 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8) {
                offsetTC = BufferUtils.byteArrayToInt(dataBytes, 2, 3);
                if((offsetTC & 8388608) == 8388608) {
                    offsetTC |= -16777216;
                }
            }
        }

        return offsetTC;
    }

    /**
     * Uses absolute get(0) and get(1), so the result ignores the buffer's position; the rules
     * match the AMFPacket form.
     */
    public static boolean isVideoKeyFrame(ByteBuffer pktData) {
        if(pktData.limit() >= 2) {
            int firstByte = pktData.get(0) & 255;
            boolean blnKeyFrame = getFrameType(firstByte) == 1;
            if(blnKeyFrame) {
                int secondByte = pktData.get(1) & 255;
                if(getVideoCodec(firstByte) == 7 && secondByte != 1) {
                    blnKeyFrame = false;
                }
            }

            return blnKeyFrame;
        } else {
            return false;
        }
    }

    /**
     * Byte-array form with the same rules as the AMFPacket form.
     */
    public static boolean isVideoKeyFrame(byte[] pktData) {
        if(pktData.length >= 2) {
            int firstByte = pktData[0] & 255;
            boolean blnKeyFrame = getFrameType(firstByte) == 1;
            if(blnKeyFrame) {
                int secondByte = pktData[1] & 255;
                if(getVideoCodec(firstByte) == 7 && secondByte != 1) {
                    blnKeyFrame = false;
                }
            }

            return blnKeyFrame;
        } else {
            return false;
        }
    }

    /**
     * Works on a header array from readChunkHeader or readPrevChunkHeader. Only the two payload
     * bytes stored there are needed, and the payload size is not checked.
     */
    public static boolean isVideoKeyFrame(int[] iChunkHeader) {
        if(iChunkHeader[0] == 9) {
            boolean blnKeyFrame = getFrameType(iChunkHeader[3]) == 1;
            if(blnKeyFrame) {
                int secondByte = iChunkHeader[4] & 255;
                if(getVideoCodec(iChunkHeader[3]) == 7 && secondByte != 1) {
                    blnKeyFrame = false;
                }
            }

            return blnKeyFrame;
        } else {
            return false;
        }
    }

    /**
     * Returns a copy of the cue-point packet with its time value replaced, keeping the type,
     * source and both timecodes. It returns null when the packet is empty, is not a matching cue
     * point, or fails to parse.
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket onCuePoint, long timecode) {
        AMFPacket newCuePoint = null;

        try {
            if(onCuePoint.getSize() > 0) {
                ByteBuffer dataBuffer = onCuePoint.getDataBuffer();
                if(dataBuffer != null) {
                    ByteBuffer newData = updateOnCuePointTimecode(dataBuffer, onCuePoint.getType(), timecode);
                    if(newData != null) {
                        // Copies limit bytes starting at the position. The buffer comes from
                        // ByteBuffer.wrap, so the position is 0, and restoring it afterwards
                        // leaves newData reusable.
                        byte[] newPacket = new byte[newData.limit()];
                        int p = newData.position();
                        newData.get(newPacket);
                        newData.position(p);
                        newCuePoint = new AMFPacket(onCuePoint.getType(), onCuePoint.getSrc(), newPacket.length);
                        newCuePoint.setTimecode(onCuePoint.getTimecode());
                        newCuePoint.setAbsTimecode(onCuePoint.getAbsTimecode());
                        newCuePoint.addData(newPacket, 0, newPacket.length);
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(-4 - 18, "") + e.toString());
        }

        return newCuePoint;
    }

    /**
     * Parses the payload as an AMF list. The first item must be a string with the expected name,
     * and the second must be an object (type 3) or mixed array (type 8) that already holds the
     * time key. That key is replaced with the timecode in seconds (2500 becomes 2.5). The list is
     * then reserialized in mode 3 for data type 15 and mode 0 otherwise. Every non-matching case
     * returns null, meaning the packet stays as it is.
     */
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int dataType, long timecode) {
        ByteBuffer newData = null;

        try {
            if(dataBuffer != null && dataBuffer.limit() > 0) {
                AMFDataList oAMF = new AMFDataList(dataBuffer);
                // Any list that does not match returns here, before anything is changed.
                if(oAMF == null || oAMF.size() < 2 || oAMF.get(0).getType() != 2 || !oAMF.getString(0).equalsIgnoreCase(JSON.insert("", 40 - 31))) {
                    return null;
                }

                int amfType = oAMF.get(1).getType();
                if(amfType != 3 && amfType != 8) {
                    return null;
                }

                boolean blnChanged = false;
                AMFDataItem oAMFTC;
                switch(amfType) {
                case 3:
                    AMFDataObj oAMFArray2 = (AMFDataObj)oAMF.get(1);
                    if(oAMFArray2.containsKey(Base64.replace(-32 - -41, ""))) {
                        oAMFTC = new AMFDataItem((double)timecode / 1000.0D);
                        oAMFArray2.put(Base64.replace(724 / 150, ""), oAMFTC);
                        blnChanged = true;
                    }
                    break;
                case 8:
                    AMFDataMixedArray oAMFArray1 = (AMFDataMixedArray)oAMF.get(1);
                    if(oAMFArray1.containsKey(Base64.replace(13 * 19, ""))) {
                        oAMFTC = new AMFDataItem((double)timecode / 1000.0D);
                        oAMFArray1.put(Base64.replace(-72 + 80, ""), oAMFTC);
                        blnChanged = true;
                    }
                }

                if(blnChanged) {
                    byte[] serializeType = oAMF.serialize(dataType == 15?3:0);
                    if(serializeType != null) {
                        newData = ByteBuffer.wrap(serializeType);
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 91 - 48) + e.toString());
        }

        return newData;
    }

    /**
     * True for type 18 or 15 packets whose AMF list names the metadata handler, either first or
     * after one specific leading string. A leading 0 byte is skipped before parsing.
     */
    public static boolean isOnMetadataPacket(AMFPacket oPkt) {
        boolean isOnMetadata = false;
        int pktType = oPkt.getType();
        if(pktType == 18 || pktType == 15) {
            byte[] pktBytes = oPkt.getData();
            if(pktBytes != null && pktBytes.length > 0) {
                int offset = 0;
                if(pktBytes[0] == 0) {
                    ++offset;
                }

                AMFDataList oAMF = new AMFDataList(pktBytes, offset, pktBytes.length - offset);
                if(oAMF.size() > 1 && oAMF.get(0).getType() == 2) {
                    String sFirstString = oAMF.getString(0);
                    int nOnMetaPos = 0;
                    if(sFirstString.equals(Base64.replace(14 + 62, ""))) {
                        ++nOnMetaPos;
                    }

                    // At least one item must follow the handler name, hence the size check against
                    // nOnMetaPos + 1.
                    if(oAMF.size() > nOnMetaPos + 1 && oAMF.get(nOnMetaPos).getType() == 2 && oAMF.getString(nOnMetaPos).equalsIgnoreCase(JSON.insert("", -1 - -49))) {
                        isOnMetadata = true;
                    }
                }
            }
        }

        return isOnMetadata;
    }

    /**
     * Extracts common metadata fields into an OnMetadataBasic. The payload is parsed as in
     * isOnMetadataPacket, but the packet type is not checked, and a matching leading string is
     * removed from the list instead of skipped. Keys of the object or mixed array are copied into
     * a map. Each field is then filled in its own try, so a missing key or a value of the wrong
     * kind leaves only that field at its default. Returns null when the structure does not match
     * or parsing fails.
     */
    public static OnMetadataBasic getOnMetadataData(AMFPacket oPkt) {
        int pktType = 0;
        OnMetadataBasic smRawData = null;

        try {
            byte[] pktBytes = oPkt.getData();
            if(pktBytes != null && pktBytes.length > 0) {
                int nonMetaDataPos = 0;
                if(pktBytes[0] == 0) {
                    ++nonMetaDataPos;
                }

                AMFDataList oAMF = new AMFDataList(pktBytes, nonMetaDataPos, pktBytes.length - nonMetaDataPos);
                if(oAMF.size() > 1 && oAMF.get(0).getType() == 2) {
                    String key;
                    // Removing the string shifts the handler name to position 0, so the check
                    // below works whether or not the leading string was present.
                    if(oAMF.getString(0).equals(JSON.insert("", 1431 / 221))) {
                        oAMF.remove(0);
                    }

                    if(oAMF.size() > 1 && oAMF.get(0).getType() == 2 && oAMF.getString(0).equalsIgnoreCase(JSON.insert("", 29 * 19))) {
                        pktType = oAMF.get(1).getType();
                        if(pktType != 3 && pktType != 8) {
                            return null;
                        }

                        // Copying into a HashMap lets object and mixed-array payloads share the
                        // field extraction below.
                        HashMap metaMap = new HashMap();
                        if(pktType == 3) {
                            AMFDataObj oAMFArray2 = (AMFDataObj)oAMF.get(1);
                            Iterator keyIter = oAMFArray2.getKeys().iterator();

                            while(keyIter.hasNext()) {
                                key = (String)keyIter.next();
                                metaMap.put(key, oAMFArray2.get(key));
                            }
                        } else if(pktType == 8) {
                            AMFDataMixedArray oAMFArray1 = (AMFDataMixedArray)oAMF.get(1);
                            Iterator keyIter = oAMFArray1.getKeys().iterator();

                            while(keyIter.hasNext()) {
                                key = (String)keyIter.next();
                                metaMap.put(key, oAMFArray1.get(key));
                            }
                        }

                        smRawData = new OnMetadataBasic();

                        try {
                            if(metaMap.containsKey(JSON.insert("", 21 * 61))) {
                                // Text fields take toString of any AMF value. Numeric fields below
                                // cast to AMFDataItem and call doubleValue, and a cast failure is
                                // swallowed.
                                smRawData.author = ((AMFData)metaMap.get(JSON.insert("", 51 * 3))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(-16 - -26, ""))) {
                                smRawData.copyright = ((AMFData)metaMap.get(Base64.replace(-17 + 120, ""))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(65 + 26, ""))) {
                                smRawData.description = ((AMFData)metaMap.get(Base64.replace(17 - -35, ""))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", -27 - -19))) {
                                smRawData.keywords = ((AMFData)metaMap.get(Base64.replace(190 / 59, ""))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(1169 / 177, ""))) {
                                smRawData.rating = ((AMFData)metaMap.get(Base64.replace(615 / 145, ""))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(799 / 188, ""))) {
                                smRawData.title = ((AMFData)metaMap.get(Base64.replace(891 / 152, ""))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 114 + 102))) {
                                smRawData.presetname = ((AMFData)metaMap.get(JSON.insert("", 23 * 29))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 11 + 97))) {
                                smRawData.creationdate = ((AMFData)metaMap.get(Base64.replace(673 / 189, ""))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 1251 / 244))) {
                                smRawData.videodevice = ((AMFData)metaMap.get(Base64.replace(55 * 55, ""))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 922 / 168))) {
                                smRawData.framerate = ((AMFDataItem)metaMap.get(Base64.replace(20 + 47, ""))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(5 + 16, ""))) {
                                smRawData.width = ((AMFDataItem)metaMap.get(Base64.replace(47 * 43, ""))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 54 - 39))) {
                                smRawData.height = ((AMFDataItem)metaMap.get(JSON.insert("", 39 * 39))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(88 + 15, ""))) {
                                smRawData.displayWidth = ((AMFDataItem)metaMap.get(JSON.insert("", 466 / 97))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 59 * 19))) {
                                smRawData.displayHeight = ((AMFDataItem)metaMap.get(Base64.replace(63 * 11, ""))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 103 - 25))) {
                                smRawData.frameWidth = ((AMFDataItem)metaMap.get(JSON.insert("", 31 * 39))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(24 - 53, ""))) {
                                smRawData.frameHeight = ((AMFDataItem)metaMap.get(JSON.insert("", -32 - 31))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 1145 / 238))) {
                                smRawData.videocodecid = ((AMFData)metaMap.get(JSON.insert("", -13 - -46))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(55 * 61, ""))) {
                                smRawData.videodatarate = ((AMFDataItem)metaMap.get(Base64.replace(39 * 3, ""))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(615 / 131, ""))) {
                                smRawData.avclevel = ((AMFDataItem)metaMap.get(Base64.replace(103 + 107, ""))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(91 + 69, ""))) {
                                smRawData.avcprofile = ((AMFDataItem)metaMap.get(JSON.insert("", 296 / 69))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(77 - 2, ""))) {
                                smRawData.videokeyframe_frequency = ((AMFDataItem)metaMap.get(JSON.insert("", 9 + 92))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", -20 - 44))) {
                                smRawData.audiodevice = ((AMFData)metaMap.get(JSON.insert("", 29 * 51))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 780 / 141))) {
                                smRawData.audiosamplerate = ((AMFDataItem)metaMap.get(JSON.insert("", 45 * 21))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(773 / 232, ""))) {
                                smRawData.audiochannels = ((AMFDataItem)metaMap.get(JSON.insert("", 25 * 15))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(Base64.replace(371 / 113, ""))) {
                                smRawData.audioinputvolume = ((AMFDataItem)metaMap.get(JSON.insert("", 56 + 13))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 10 - 5))) {
                                smRawData.audiocodecid = ((AMFData)metaMap.get(JSON.insert("", 1177 / 220))).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if(metaMap.containsKey(JSON.insert("", 420 / 121))) {
                                smRawData.audiodatarate = ((AMFDataItem)metaMap.get(Base64.replace(54 - -1, ""))).doubleValue();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace(59 * 21, "") + e.toString());
            e.printStackTrace();
        }

        return smRawData;
    }
}
