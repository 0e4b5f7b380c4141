/*
 * Writes movie files made of size-prefixed atoms, and reads an existing file's metadata back so
 * that new samples can be appended to it. Each atom is written by reserving an 8-byte header with
 * startAtom, writing the body, then filling in size and type with stopAtom. Container atoms push
 * their start onto the QTWriterContext stack and pop it when they close, so starts and stops must
 * nest. For appending, loadForAppend copies the old moov atom into a temp file, parses it in open
 * mode through the loadForAppendParse* chain, and truncates the output after the mdat. Later,
 * flushForAppend parses each loaded track again in close mode, and writeMOOVAtom then writes the
 * new moov from the combined tables.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterUtils
{
    /**
     * Mode for the first pass, run by loadForAppend over the copied moov. It reads header timing,
     * handler types, sample descriptions and the entries behind getSTTS and getSTSC into the track
     * objects.
     */
    public final static int PARSETEMP_OPEN = 0;
    /**
     * Mode for the second pass, run by flushForAppend. It registers the old file's STSS, STSZ,
     * CTTS and STCO entry blocks by their offsets in the temp file, without copying the bytes.
     */
    public final static int PARSETEMP_CLOSE = 1;
    
    /**
     * Piece size used when loadForAppend copies the old moov into the temp file: 48 * 1024 = 49152
     * bytes.
     */
    public final static int MOOVCOPYBUFFERSIZE = 48 * 1024;
	
	/**
	 * Finishes the atom whose body began at offset, the value startAtom returned, and leaves the
	 * pointer at the end of the body. size is the body length. When size + 8 fits in 32 bits, the
	 * reserved 8-byte header is rewritten in place. Larger atoms need a 16-byte header (size field
	 * 1, type, 64-bit size), so the 8 bytes in front of the reserved header are taken over, but
	 * only when their type field matches one of two accepted strings.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext context, String atomName, long offset)
	{
		try
        {
			long size = out.getFilePointer() - offset;
			byte[] buffer = context.getWorkBuffer();
			// Example: a 4,294,967,290-byte body plus 8 exceeds 0xFFFFFFFF and takes this path,
			// while a 1 MB body stays on the 32-bit path.
			if (size+8 > 0xFFFFFFFFL)
			{
				// Lands at offset - 12, the type field of the 8 bytes in front of the reserved
				// header. When the media data atom opened by writeNewFileHeader is closed here,
				// those 8 bytes hold the empty atom from writeAtomWIDE.
				out.seek(out.getFilePointer()-size-8-8+4);
				// check to make sure we're in the right place
				byte bytes[] = new byte[4];
				// Fallback kept if decoding the four bytes throws, so that the comparison below
				// still has a string to test.
				String precedingType = Base64.replace(2 - -54, "");
				out.read(bytes, 0, 4);
				try
				{
					precedingType = new String(bytes, Base64.replace(-22 - 49, ""));
				} catch (Exception e) {}
				
				// The read left the pointer at offset - 8. Stepping back 8 more reaches offset -
				// 16, where the 16-byte header is written.
				out.seek(out.getFilePointer()-8);
				
				if (precedingType.equals(Base64.replace(856 / 162, "")) || precedingType.equals(JSON.insert("", -8 - 60)))
				{
					// go to the start of the atom with size of 1, type of atom name, size of 64 bit length of atom
					BufferUtils.intToByteArray(1, buffer, 0, 4);
					System.arraycopy(atomName.getBytes(), 0, buffer, 4, 4);
					// The 64-bit size counts the body plus the 16-byte header, so it is size + 16.
					BufferUtils.longToByteArray(size+8+8, buffer, 8, 8);
					out.write(buffer, 0, 16);
					// After the 16 header bytes the pointer is at offset again, so adding size
					// reaches the end of the body.
					out.seek(out.getFilePointer()+size); 
				}
				else
				{
					// unexpected preceding atom; leave the header as it is and go to the end of the atom
					out.seek(out.getFilePointer()+size+8+8); 
					// The size fields stay as the zeros startAtom wrote; the log gives the output
					// path and the type that was found there.
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace(558 / 173, "")+context.getOutPath()+Base64.replace(9 * 61, "")+precedingType);
				}
			}
			else
			{
				// go to the start of the atom
				out.seek(out.getFilePointer()-size-8); 
				// The pointer is now at offset - 8. The size written counts the 8-byte header, so
				// a 100-byte body gets size 108.
				BufferUtils.intToByteArray((int)(size+8), buffer, 0, 4);
				System.arraycopy(atomName.getBytes(), 0, buffer, 4, 4);
				out.write(buffer, 0, 8);
				// go back to the end of the atom
				out.seek(out.getFilePointer()+size); 
			}
        }
        catch (Exception e)
        {
        	// Errors are logged with the output path and are not rethrown, so the caller goes on
        	// writing after a failed header update.
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(404 / 127, "")+context.getOutPath()+Base64.replace(5 + 73, "")+e.toString());
            e.printStackTrace();
        }
    }
	
	/**
	 * Reserves the 8-byte header of a new atom and returns the position just past it. Every caller
	 * hands that position back to stopAtom, either directly or through the context's start stack.
	 * Returns 0 if the write throws.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext context)
	{
		long result = 0;
	    try
	    {
	    	// leave 8 bytes open to fill in the atom size later
			out.writeLong(0);
			result = out.getFilePointer();
	    }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 74 - 30)+context.getOutPath()+JSON.insert("", 5 + 68)+e.toString());
            e.printStackTrace();
        }
	    return result;
	}
	
	/**
	 * Writes the file-type atom: the major brand's bytes, its 32-bit version, then each compatible
	 * brand's bytes in context order, with no count field. The brand strings go in through
	 * getBytes with their lengths unchecked.
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context)
	{
        try
        {
    		long offset = startAtom(out, context);
    		out.write(context.getMajorBrand().getBytes());
        	out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
    		String[] compatibleBrands = context.getCompatibleBrands();
        	for(int i=0; i<compatibleBrands.length; i++)
        	{
        		out.write(compatibleBrands[i].getBytes());
        	}
    		stopAtom(out,context,Base64.replace(49 * 27, ""),offset);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 363 / 96)+context.getOutPath()+Base64.replace(71 - 30, "")+e.toString());
        }
	}
	
	/**
	 * Writes an atom with an empty body, 8 bytes in all. In writeNewFileHeader it sits directly
	 * before the media data header, which gives stopAtom and writeAppendMDAT the 8 bytes they take
	 * over when the media data outgrows a 32-bit size.
	 */
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context)
	{
        try
        {
    		long offset = startAtom(out, context);
    		stopAtom(out,context,JSON.insert("", 45 * 23),offset);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(552 / 100, "")+context.getOutPath()+Base64.replace(115 - 75, "")+e.toString());
        }
	}
	
	/**
	 * Opens the media data atom and leaves it open. Its body start is pushed for writeStopMDAT to
	 * pop, and the same position is stored as the mdat location, which is the first byte of sample
	 * data.
	 */
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context)
	{
	    try
	    {
    		long position = startAtom(out, context);
    		context.pushStartLoc(position);
			context.setMdatLocation(out.getFilePointer());
	    }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(-12 - 34, "")+context.getOutPath()+Base64.replace(8 - 24, "")+e.toString());
        }
	}
	
	/**
	 * Used when appending. Rewrites the size of the mdat atom found by loadForAppend so that it
	 * reaches the current pointer, then returns the pointer there. getOffset is treated as the
	 * atom's first header byte, which matches how loadForAppend computes the atom's end.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// This position is both the end used for the new size and the place the pointer
			// returns to, whichever branch runs.
			long position = out.getFilePointer();
			
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				// Total atom length including its header. Example: a header at 32 and the pointer
				// at 1,000,040 give 1,000,008.
				long mdatsize = position-mdatAppendAtom.getOffset();
				// A header longer than 8 bytes already has a 64-bit size at header start + 8, so
				// only that field changes.
				if(mdatAppendAtom.getHeaderSize() > 8)
				{
					// 64 bit atom
					out.seek(mdatAppendAtom.getOffset()+8);
					byte bytes[] = new byte[8];
					BufferUtils.longToByteArray(mdatsize, bytes, 0, 8);
					out.write(bytes);							
				}
				else
				{
					// The 32-bit header can't hold the size, so it grows to 16 bytes by taking
					// over the 8 bytes before it, in the same way stopAtom does.
					if (mdatsize > 0xFFFFFFFFL)
					{
						// 64 bit atom
						out.seek(mdatAppendAtom.getOffset()-4);
						// check to make sure we're in the right place
						byte bytes[] = new byte[4];
						// Fallback type used when the four bytes read below can't be decoded.
						String precedingType = Base64.replace(-9 + 45, "");
						out.read(bytes, 0, 4);
						try
						{
							precedingType = new String(bytes, Base64.replace(820 / 220, ""));
						} catch (Exception e) {}
						
						bytes = new byte[16];
						// After the read the pointer is at the mdat header start. Minus 8 reaches
						// the preceding 8-byte atom, which the 16-byte header overwrites.
						out.seek(out.getFilePointer()-8);
						
						if (precedingType.equals(Base64.replace(118 - 29, "")) || precedingType.equals(Base64.replace(16 - -42, "")))
						{
							// go to the start of the atom with size of 1, type of atom name, size of 64 bit length of atom
							BufferUtils.intToByteArray(1, bytes, 0, 4);
							System.arraycopy(Base64.replace(35 - -34, "").getBytes(), 0, bytes, 4, 4);
							// The header now starts 8 bytes earlier, so the recorded size is
							// mdatsize + 8.
							BufferUtils.longToByteArray(mdatsize+8, bytes, 8, 8);
							out.write(bytes, 0, 16);
						}
						else
						{
							// unexpected preceding atom; leave the header as it is
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 61 - -33)+context.getOutPath()+Base64.replace(21 * 21, "")+precedingType);
						}
					}
					else
					{
						// 32 bit atom
						out.seek(mdatAppendAtom.getOffset());
						byte bytes[] = new byte[4];
						// Only the 4-byte size field is replaced; the type after it is left as it
						// was.
						BufferUtils.longToByteArray(mdatsize, bytes, 0, 4);
						out.write(bytes);							
					}
				}
			}
			// restore the append location
			out.seek(position);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(61 * 43, "")+context.getOutPath()+JSON.insert("", 496 / 116)+e.toString());
		}
	}
	
	/**
	 * Closes the media data atom with the start pushed by writeStartMDAT. The size comes from the
	 * current pointer, so all sample data must be written before this call. An unpopped start
	 * pushed later would be used instead.
	 */
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context)
	{
        try
        {
        	stopAtom(out,context,Base64.replace(61 * 49, ""),context.popStartLoc());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(31 * 45, "")+context.getOutPath()+Base64.replace(7 * 5, "")+e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Opens the movie atom and pushes its start. writeStopMOOV pops it, so every start pushed in
	 * between must already be popped by then.
	 */
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context)
	{
        try
        {
    		long position = startAtom(out, context);
    		context.pushStartLoc(position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", -33 - 27)+context.getOutPath()+Base64.replace(57 * 37, "")+e.toString());
        }
	}
	
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			stopAtom(out,context,JSON.insert("", 862 / 156),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 57 - 23)+context.getOutPath()+JSON.insert("", -29 - 63)+e.toString());
		}
	}
	
	/**
	 * Writes the MVHD atom. Version 0 stores the times and duration in 32 bits. A duration of 2^32
	 * or more switches to version 1 with 64-bit fields, and the context records the highest
	 * version so that writeMOOVAtom can warn. Example: a duration of 5,000,000,000 selects version
	 * 1.
	 */
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long position = startAtom(out, context);
			long time = context.getTime();
			long duration = context.getDuration();
			int version = (duration >= 0x100000000L) ? 1 : 0;		// version 1 needs 64 bit numbers
			context.updateHighestAtomVersion(version);
			// RandomAccessFile.write(int) writes only the low byte, so this is the one-byte
			// version field.
			out.write(version);	
			out.write(BufferUtils.intToByteArray(0, 3));		// flags
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(time));	// create time
				out.write(BufferUtils.longToByteArray(time));	// modified time
			}
			else
			{
				out.write(BufferUtils.longToByteArray(time, 4));	// create time
				out.write(BufferUtils.longToByteArray(time, 4));	// modified time
			}
			// The int cast keeps only the low 32 bits of the context timescale.
			out.write(BufferUtils.intToByteArray((int)context.getTimescale()));	// time scale
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));	// duration
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration, 4));	// duration
			}
			
			// 65536 is 1.0 in 16.16 fixed point; the 256 on the next line is 1.0 in 8.8.
			out.write(BufferUtils.intToByteArray(65536));		// rate fixed point
			out.write(BufferUtils.intToByteArray(256, 2));	    // volume fixed point
	        out.write(BufferUtils.intToByteArray(0, 2));		// reserved
	        out.write(BufferUtils.intToByteArray(0));	        // reserved
	        out.write(BufferUtils.intToByteArray(0));	        // reserved
	        // Identity matrix: 65536 is 1.0 in 16.16, and 1073741824 is 2^30, which is 1.0 in the
	        // 2.30 form used by the last entry.
	        out.write(BufferUtils.intToByteArray(65536));	    // matrix 1
	        out.write(BufferUtils.intToByteArray(0));	        // matrix 2
	        out.write(BufferUtils.intToByteArray(0));	        // matrix 3
	        out.write(BufferUtils.intToByteArray(0));	        // matrix 4
	        out.write(BufferUtils.intToByteArray(65536));	    // matrix 5
	        out.write(BufferUtils.intToByteArray(0));	        // matrix 6
	        out.write(BufferUtils.intToByteArray(0));	        // matrix 7
	        out.write(BufferUtils.intToByteArray(0));	        // matrix 8
	        out.write(BufferUtils.intToByteArray(1073741824));	// matrix 9
	        out.write(BufferUtils.intToByteArray(0));	        // predefined 1
	        out.write(BufferUtils.intToByteArray(0));	        // predefined 2
	        out.write(BufferUtils.intToByteArray(0));	        // predefined 3
	        out.write(BufferUtils.intToByteArray(0));	        // predefined 4
	        out.write(BufferUtils.intToByteArray(0));	        // predefined 5
	        out.write(BufferUtils.intToByteArray(0));	        // predefined 6
	        // next track id
	        out.write(BufferUtils.intToByteArray(context.getNextTrackId()));	
	        stopAtom(out,context,Base64.replace(201 / 56, ""),position);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", -56 - 20)+context.getOutPath()+JSON.insert("", 544 / 102)+e.toString());
		}
	}
	
	/**
	 * Opens a track atom; the track argument is not used here. The start is pushed, and
	 * writeStopTRAK pops it after the track's children are closed.
	 */
	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
    		long position = startAtom(out, context);
    		context.pushStartLoc(position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(63 - 21, "")+context.getOutPath()+JSON.insert("", 53 * 19)+e.toString());
        }
	}
	
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	stopAtom(out,context,Base64.replace(88 + 115, ""),context.popStartLoc());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 45 - 35)+context.getOutPath()+JSON.insert("", 59 * 31)+e.toString());
        }
	}
	
	/**
	 * Writes the TKHD atom for one track. The duration is taken from the track in the movie
	 * timescale, so the version choice follows that length. trackId is the zero-based write index
	 * from writeTracks and is stored plus 1, so the first track written gets ID 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
        try
        {
        	long position = startAtom(out, context);
        	
    		long time = context.getTime();
    		long duration = track.getDuration(context.getTimescale());
    		int version = (duration >= 0x100000000L) ? 1 : 0;		// version 1 needs 64 bit numbers
    		context.updateHighestAtomVersion(version);
        	out.write(version);	
        	// Flag 0x01 is always set. Track types 0 and 1 also get 0x02 and 0x04, giving 0x07,
        	// while other types keep 0x01.
        	int flags = 0x01;
        	// video and sound tracks are marked as in movie/preview
        	if (track.getTrackType() == 0 || track.getTrackType() == 1)
        		flags |= 0x04 | 0x02;
        	out.write(BufferUtils.intToByteArray(flags, 3));	// flags
        	if (version > 0)
        	{
	        	out.write(BufferUtils.longToByteArray(time));		// create time
	        	out.write(BufferUtils.longToByteArray(time));		// modified time
        	}
        	else
        	{
	        	out.write(BufferUtils.longToByteArray(time, 4));		// create time
	        	out.write(BufferUtils.longToByteArray(time, 4));		// modified time
        	}
        	out.write(BufferUtils.intToByteArray(trackId+1));		// track ID
        	out.write(BufferUtils.intToByteArray(0));				// reserved
        	if (version > 0)
        	{
	        	// according to the ISO media spec, this version has a 64 bit duration
	        	out.write(BufferUtils.longToByteArray(duration));	// duration
        	}
        	else
        	{
	        	out.write(BufferUtils.longToByteArray(duration, 4));	// duration
        	}
        	out.write(BufferUtils.intToByteArray(0));	// reserved
        	out.write(BufferUtils.intToByteArray(0));	// reserved
        	// Layer and alternate group, two 16-bit zeros written as one 32-bit zero.
        	out.write(BufferUtils.intToByteArray(0));	// layer, alternate group
        	// 256 is 1.0 in 8.8 fixed point, and it is written for every track type.
        	out.write(BufferUtils.intToByteArray(256, 2));		// audio volume fixed point

        	out.write(BufferUtils.intToByteArray(0, 2));			// reserved

        	out.write(BufferUtils.intToByteArray(65536));	// matrix 1
        	out.write(BufferUtils.intToByteArray(0));		// matrix 2
        	out.write(BufferUtils.intToByteArray(0));		// matrix 3
        	out.write(BufferUtils.intToByteArray(0));		// matrix 4
        	out.write(BufferUtils.intToByteArray(65536));	// matrix 5
        	out.write(BufferUtils.intToByteArray(0));		// matrix 6
        	out.write(BufferUtils.intToByteArray(0));		// matrix 7
        	out.write(BufferUtils.intToByteArray(0));		// matrix 8
        	out.write(BufferUtils.intToByteArray(1073741824));	// matrix 9
        	// Only type 0 tracks carry a size. It is shifted into 16.16 fixed point, so a width of
        	// 1280 becomes 0x05000000. loadForAppendParseTRAK shifts it back down by 16.
        	if (track.getTrackType() == 0)
        	{
	        	int width = track.getWidth();
	        	int height = track.getHeight();
	        	out.write(BufferUtils.intToByteArray(width<<16));		// qt width 16.16fixed point
	        	out.write(BufferUtils.intToByteArray(height<<16));		// qt height 16.16 point
        	}
        	else
        	{
	        	out.write(BufferUtils.intToByteArray(0));		// qt width 16.16fixed point
	        	out.write(BufferUtils.intToByteArray(0));		// qt height 16.16 point
        	}
        	stopAtom(out,context,JSON.insert("", 35 * 27),position);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 27 + 111)+context.getOutPath()+Base64.replace(41 * 45, "")+e.toString());
        }
	}
	
	/**
	 * Opens the media atom; its start is popped by writeStopMDIA after the MDHD, handler and MINF
	 * children are written.
	 */
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	context.pushStartLoc(position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 1 + 36)+context.getOutPath()+Base64.replace(586 / 192, "")+e.toString());
        }
	}
	
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	stopAtom(out,context,Base64.replace(894 / 223, ""),context.popStartLoc());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 46 - -44)+context.getOutPath()+Base64.replace(-47 - -34, "")+e.toString());
        }
	}
	
	/**
	 * Writes the MDHD atom from the track's own timescale and duration, unlike writeAtomTKHD,
	 * which uses the movie timescale. The version rule is the same as in writeAtomMVHD: 2^32 ticks
	 * or more selects 64-bit fields. loadForAppendParseMDIA reads the timescale back 12 bytes into
	 * the body for version 0 and 20 bytes in for version 1.
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	
        	long time = context.getTime();
    		long duration = track.getDuration();
    		int version = (duration >= 0x100000000L) ? 1 : 0;		// version 1 needs 64 bit numbers
    		context.updateHighestAtomVersion(version);
        	out.write(version);	
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
        	if (version > 0)
        	{
	        	out.write(BufferUtils.longToByteArray(time));	// create time
	        	out.write(BufferUtils.longToByteArray(time));	// modified time
        	}
        	else
        	{
	        	out.write(BufferUtils.longToByteArray(time, 4));	// create time
	        	out.write(BufferUtils.longToByteArray(time, 4));	// modified time
        	}
        	out.write(BufferUtils.intToByteArray((int)track.getTimescale()));	// time scale
        	if (version > 0)
        	{
	        	out.write(BufferUtils.longToByteArray(duration));	// duration
        	}
        	else
        	{
	        	out.write(BufferUtils.longToByteArray(duration, 4));	// duration
        	}
        	
        	out.write(BufferUtils.intToByteArray(5575, 2));	// language (eng)
        	out.write(BufferUtils.intToByteArray(0, 2));	// reserved
        	stopAtom(out,context,JSON.insert("", 17 * 57),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 61 + 110)+context.getOutPath()+JSON.insert("", 236 / 66)+e.toString());
        }
	}
	
	/**
	 * Writes the handler atom: version and flags, a zero component type, a four-byte handler
	 * string picked by track type (0, 1, or anything else), three zero words, a name string and a
	 * zero terminator. loadForAppendParseMDIA reads the handler string back at body offset 8 to
	 * restore the track type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
        	out.write(BufferUtils.intToByteArray(0));	// quicktime component type
        	
        	switch(track.getTrackType())
        	{	
        		case 0: 	out.write(Base64.replace(80 + 7, "").getBytes());
        					break;
        		case 1: 	out.write(JSON.insert("", 284 / 58).getBytes());
        					break;
        		default: 	out.write(Base64.replace(55 * 7, "").getBytes());
        					break;
        	}
        	out.write(BufferUtils.intToByteArray(0));		// quicktime component manufacturer
        	out.write(BufferUtils.intToByteArray(0));		// quicktime component flags
        	out.write(BufferUtils.intToByteArray(0));		// quicktime component flags mask
        	out.write(JSON.insert("", -62 - 21).getBytes());	// quicktime component name
        	
        	out.write(0);	// quicktime component name null terminate
	        stopAtom(out,context,Base64.replace(702 / 193, ""),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 1161 / 212)+context.getOutPath()+JSON.insert("", 943 / 165)+e.toString());
        }
	}
	
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	context.pushStartLoc(position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(337 / 65, "")+context.getOutPath()+Base64.replace(-4 - -40, "")+e.toString());
        }
	}
	
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	stopAtom(out,context,JSON.insert("", 454 / 104),context.popStartLoc());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 109 + 91)+context.getOutPath()+JSON.insert("", 1286 / 212)+e.toString());
        }
	}
	
	/**
	 * Body for type 1 tracks: zero version and flags, a zero balance and two reserved bytes, 8
	 * bytes in all.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
        	out.write(BufferUtils.intToByteArray(0, 2));	// audio balance
        	out.write(BufferUtils.intToByteArray(0, 2));	// reserved
        	stopAtom(out,context,JSON.insert("", 111 + 48),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(-17 - 17, "")+context.getOutPath()+Base64.replace(38 - 33, "")+e.toString());
        }
	}
	
	/**
	 * Body for type 0 tracks. Its flags are 1, unlike the other media headers in this class, and
	 * the mode and colour fields are all zero.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(1, 3));	// flags
        	// always write these values to 0
        	out.write(BufferUtils.intToByteArray(0, 2));	// graphics mode
    		out.write(BufferUtils.intToByteArray(0, 2));	// red
    		out.write(BufferUtils.intToByteArray(0, 2));	// green
    		out.write(BufferUtils.intToByteArray(0, 2));	// blue
        	stopAtom(out,context,JSON.insert("", 984 / 154),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(15 * 3, "")+context.getOutPath()+Base64.replace(29 - 62, "")+e.toString());
        }
	}
	
	/**
	 * Body for type 2 tracks in writeTracks: only a zero version and zero flags, 4 bytes.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
        	stopAtom(out,context,JSON.insert("", 192 / 53),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(47 * 61, "")+context.getOutPath()+JSON.insert("", 37 - -51)+e.toString());
        }
	}
	
	/**
	 * Writes three nested atoms in one call: an outer container, a table with one entry, and that
	 * entry with flag 0x01. Each stopAtom returns the pointer to the same end, so each atom's size
	 * runs from its own body start to that shared end.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long dinfPosition = startAtom(out, context);
        	long referencePosition = startAtom(out, context);
        	
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
        	// Entry count of the middle atom; the single entry atom follows it.
        	out.write(BufferUtils.intToByteArray(0x01));	// one entry
        	long entryPosition = startAtom(out, context);
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0x01, 3));	// flags 0x01 - data kept in this file
        	stopAtom(out,context,JSON.insert("", 222 / 39),entryPosition);
        	
        	stopAtom(out,context,Base64.replace(1315 / 196, ""),referencePosition);
        	stopAtom(out,context,Base64.replace(488 / 114, ""),dinfPosition);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 903 / 234)+context.getOutPath()+JSON.insert("", 45 * 53)+e.toString());
        }
	}
	
	/**
	 * Opens the sample table atom; in writeTracks, every table writer called before writeStopSTBL
	 * lands inside it.
	 */
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	long position = startAtom(out, context);
        	context.pushStartLoc(position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(-53 - 38, "")+context.getOutPath()+Base64.replace(590 / 126, "")+e.toString());
        }
	}
	
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	stopAtom(out,context,Base64.replace(17 * 45, ""),context.popStartLoc());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 229 / 70)+context.getOutPath()+Base64.replace(71 + 62, "")+e.toString());
        }
	}
	
	/**
	 * Writes one sample description entry per codec config. i counts the entries actually built
	 * and gives each one data reference index i+1; null and pre-formatted configs leave i
	 * unchanged. Pre-formatted configs are copied byte for byte. For sample types 3 and 4, one
	 * atom is written per data type, all sharing the same index. Other types cast the config to
	 * the matching codec class, and a config of another class throws ClassCastException, which the
	 * catch logs.
	 */
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
        try
        {
        	long position = startAtom(out, context);
        	
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
        	// Taken from the track before iterating; entries are written in the order
        	// getCodecConfigs returns them.
        	out.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));	// entry count
        	
        	Iterator<QTWriterTrackCodecConfig> it = track.getCodecConfigs().iterator();
        	
        	int i = 0;
        	while(it.hasNext())
        	{
        		QTWriterTrackCodecConfig codecConfig = it.next();
        		if (codecConfig == null)
        			continue;
        		
        		if (codecConfig.isPreFormatted())
        		{
        			// preformatted entries do not advance the data reference index
        			out.write(codecConfig.getBytes());
        			continue;
        		}
        		else if (track.getSampleType() == 3 
        				|| track.getSampleType() == 4)
        		{
        			QTWriterTrackCodecConfigData codecConfigData = (QTWriterTrackCodecConfigData)codecConfig;
        			Iterator<String> it2 = codecConfigData.getDataTypes().iterator();
            		while(it2.hasNext())
            		{
        		    	// Each data type becomes its own atom, named by that type string, whose
        		    	// body is only the reserved bytes and the index.
        		    	long configOffset = startAtom(out, context);
        		    	out.write(BufferUtils.intToByteArray(0));
        		    	// reserved 6 bytes
        		    	out.write(BufferUtils.intToByteArray(0, 2));
           		    	// data reference index 
        		    	out.write(BufferUtils.intToByteArray(i+1, 2));
        		    	
        		    	stopAtom(out,context,it2.next(),configOffset);            		
            		}            		
        		}
        		else if (track.getSampleType() == 0)
        		{
        			QTWriterCodecConfigH264 h264CodecConfig = (QTWriterCodecConfigH264)codecConfig;
	            	String sampleEntryType = JSON.insert("", 117 - 52);
	            	long sampleEntryPosition = startAtom(out, context);
	            	out.write(BufferUtils.intToByteArray(0));
	            	// reserved 6 bytes
	            	out.write(BufferUtils.intToByteArray(0, 2));
	            	// data reference index 
	            	out.write(BufferUtils.intToByteArray(i+1, 2));
	            	
	            	// write the h264 information here
	            	out.write(h264CodecConfig.getBytes());
	            	
	            	// The codec configuration goes into a child atom after the fixed fields from
	            	// getBytes. Both stopAtom calls end at the same pointer, so the child's size
	            	// covers only its own body, while the entry's size covers both.
	            	long configPosition = startAtom(out, context);
	            	
	            	// write the h264 codec config here
	            	out.write(h264CodecConfig.getH264CodecConfig());
	            	
	            	stopAtom(out,context,JSON.insert("", 97 + 96),configPosition);
	            	stopAtom(out,context,sampleEntryType,sampleEntryPosition);
        		}
        		else if (track.getSampleType() == 1)
        		{
	            	QTWriterCodecConfigAAC aacCodecConfig = (QTWriterCodecConfigAAC)codecConfig;
	            	
	            	long sampleEntryPosition = startAtom(out, context);
	            	out.write(BufferUtils.intToByteArray(0));
	            	// reserved 6 bytes
	            	out.write(BufferUtils.intToByteArray(0, 2));
	            	// data reference index 
	            	out.write(BufferUtils.intToByteArray(i+1, 2));
	            	
	            	// write the atom here
	            	out.write(aacCodecConfig.getBytes());

	            	// This child atom's data gets trackId + 1, the same ID writeAtomTKHD writes
	            	// for this track.
	            	long configPosition = startAtom(out, context);
	            	
	            	// write the esds data here
	            	out.write(aacCodecConfig.getESDSData(trackId+1));
	            	stopAtom(out,context,JSON.insert("", 9 * 57),configPosition);

	            	stopAtom(out,context,Base64.replace(696 / 114, ""),sampleEntryPosition);
        		}
        		else if (track.getSampleType() == 2)
        		{
	            	QTWriterCodecConfigMP3 codecConfigMP3 = (QTWriterCodecConfigMP3)codecConfig;
	            	
	            	long sampleEntryPosition = startAtom(out, context);
	            	out.write(BufferUtils.intToByteArray(0));
	            	// reserved 6 bytes
	            	out.write(BufferUtils.intToByteArray(0, 2));
	            	// data reference index 
	            	out.write(BufferUtils.intToByteArray(i+1, 2));
	            	
	            	// write the atom here
	            	out.write(codecConfigMP3.getBytes());

	            	// MP3 and Speex entries have no child atom; getBytes supplies the whole body
	            	// after the index.
	            	stopAtom(out,context,Base64.replace(535 / 118, ""),sampleEntryPosition);
        		}
        		else if (track.getSampleType() == 5)
        		{
	            	QTWriterCodecConfigSpeex codecConfigSpeex = (QTWriterCodecConfigSpeex)codecConfig;
	            	
	            	long sampleEntryPosition = startAtom(out, context);
	            	out.write(BufferUtils.intToByteArray(0));
	            	// reserved 6 bytes
	            	out.write(BufferUtils.intToByteArray(0, 2));
	            	// data reference index 
	            	out.write(BufferUtils.intToByteArray(i+1, 2));
	            	
	            	// write the atom here
	            	out.write(codecConfigSpeex.getBytes());

	            	stopAtom(out,context,JSON.insert("", 87 - 76),sampleEntryPosition);
        		}
        		
        		// Reached only by the branches that build an entry, since null and pre-formatted
        		// configs continue before it.
        		i++;
        	}
        	
        	stopAtom(out,context,Base64.replace(15 * 51, ""),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 1555 / 248)+context.getOutPath()+JSON.insert("", 12 - -14)+e.toString());
            e.printStackTrace();
        }
	}

	/**
	 * Writes the STTS table of 8-byte entries (sample count, sample duration) from blocks held by
	 * the track's STTS object. When appending, the blocks loaded from the old file come first. If
	 * the old track is shorter than the old movie duration, the gap is added to the last old entry
	 * so that the new samples start at the right time.
	 */
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
	    	long position = startAtom(out, context);
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
        		
        	QTWriterContextTrackSTTS stts = track.getSTTS();
        		
        	// check to see if there is an appended block on record so we can update the last record
        	// before writing this new value
        	long newDurationExtra = 0;
        	byte modifiedAppendBlock[] = null;
        	int modifiedAppendBlockExtra = 0;
        	
        	if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
        	{
        		long appendDuration = track.getAppendDuration();
        		long contextAppendDuration = context.getAppendDuration();
        		// Converts the old movie duration into track ticks. Example: movie timescale 1000
        		// and duration 10,000, with track timescale 90,000, give 900,000 ticks; an old
        		// track duration of 899,000 then leaves a gap of 1,000.
        		long contextAppendDurationLocalTicks = (contextAppendDuration * track.getTimescale()) / context.getTimescale();
        		long localAppendMissingDuration = contextAppendDurationLocalTicks - appendDuration;
        		// A track longer than the movie gives a negative gap, which is clamped to 0, so
        		// nothing changes.
        		if (localAppendMissingDuration < 0)
        			localAppendMissingDuration = 0;

        		
        		if (localAppendMissingDuration > 0)
        		{
        			// get the last block
        			modifiedAppendBlock = stts.getBlock(stts.getAppendBlockCount()-1);
        			
	        		// The last loaded block's final entry is the old file's last entry, at byte
	        		// (entryCount - 1) * 8.
	        		int entryCount = modifiedAppendBlock.length / 8;
	        		long sampleCount = BufferUtils.byteArrayToLong(modifiedAppendBlock, ((entryCount-1)<<3)+0, 4); 
	        		long sampleDuration = BufferUtils.byteArrayToLong(modifiedAppendBlock, ((entryCount-1)<<3)+4, 4); 
	        		// When several samples share the duration, the last one is split off. With a
	        		// gap of 1,000, (30, 3000) becomes (29, 3000) and (1, 4000), adding one entry.
	        		// A lone sample just takes the longer duration.
	        		if (sampleCount > 1)
	        		{
	        			modifiedAppendBlockExtra = 1;
	        			
	        			// The new array is 8 bytes longer to hold the extra entry, and the old
	        			// contents are copied in first.
	        			byte expandedBlock[] = new byte[modifiedAppendBlock.length + 8];
	        			System.arraycopy(modifiedAppendBlock, 0, expandedBlock, 0, modifiedAppendBlock.length);
	        			modifiedAppendBlock = expandedBlock;
	        			
	        			// change last count to this count - 1
	        			BufferUtils.longToByteArray(sampleCount-1, modifiedAppendBlock, ((entryCount-1)<<3)+0, 4);
	        			
	        			// write the new entry
	        			BufferUtils.longToByteArray(1, modifiedAppendBlock, (entryCount<<3)+0, 4);
	        			BufferUtils.longToByteArray(sampleDuration+localAppendMissingDuration, modifiedAppendBlock, (entryCount<<3)+4, 4);
	        		}
	        		else
	        		{
	        			// just alter the duration
	        			BufferUtils.longToByteArray(sampleDuration+localAppendMissingDuration, modifiedAppendBlock, ((entryCount-1)<<3)+4, 4);
	        		}
        		}
        		
        		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(-59 - 29, "")+context.getOutPath()+JSON.insert("", 16 + 101)+appendDuration+""+contextAppendDurationLocalTicks+""+localAppendMissingDuration+""+track.getTrackType());
        	}
       		
    		// Entry count: new entries plus loaded entries, plus 1 when an entry was split off.
    		int itemCount = stts.getItemCount() + stts.getAppendCount() + modifiedAppendBlockExtra;
    		if (itemCount > 0)
    		{
            	
        		out.write(BufferUtils.intToByteArray(itemCount));	// entry count
        		
        		int blockCount = stts.getBlockCount();
        		int appendBlockCount = stts.getAppendBlockCount();
        		for(int b=0; b<blockCount; b++)
        		{
        			byte block[] = stts.getBlock(b);
        			if (block == null)
        				continue;
        			
        			// The last loaded block is replaced by the adjusted copy. Every other block is
        			// written as stored, and null blocks are skipped.
        			if (modifiedAppendBlock != null && b==appendBlockCount-1)
        			{
	            		out.write(modifiedAppendBlock);
        			}
        			else
        			{
	            		out.write(block);
        			}
        		}
    		}
    		else
    		{
        		out.write(BufferUtils.intToByteArray(0));	// entry count
    		}
    		
        	stopAtom(out,context,Base64.replace(45 * 33, ""),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(99 + 33, "")+context.getOutPath()+Base64.replace(612 / 101, "")+e.toString());
        }
	}
	
	/**
	 * Writes the STSC table: the entry count (loaded plus new), then each stored block as is.
	 * Unlike writeAtomSTTS, no loaded entry is adjusted.
	 */
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
	    	long position = startAtom(out, context);
        	out.write(0);	// version, flags
        	out.write(BufferUtils.intToByteArray(0, 3));	// flags
            
    		QTWriterContextTrackSTSC stsc = track.getSTSC();
    		
        	int itemCount = stsc.getItemCount() + stsc.getAppendCount();
    		out.write(BufferUtils.intToByteArray(itemCount));	// entry count

    		if (itemCount > 0)
    		{
	    		int blockCount = stsc.getBlockCount();
	    		for(int b=0; b<blockCount; b++)
	    		{
	    			byte block[] = stsc.getBlock(b);
	    			if (block == null)
	    				continue;
	        		out.write(block);
	    		}
    		}
    		
        	stopAtom(out,context,JSON.insert("", 37 * 29),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 54 + 64)+context.getOutPath()+Base64.replace(830 / 218, "")+e.toString());
        }
	}
	
	/**
	 * Writes the STSZ table in one of two layouts. When loadForAppendParseSTBL has set
	 * setAppendNeedToExpand, the old file's fixed size is spelled out as one 4-byte entry per old
	 * sample, followed by the stored blocks. Otherwise the size field is 0 and the loaded and new
	 * blocks are written under their combined count.
	 */
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
	    	long position = startAtom(out, context);
		    out.write(0);	// version, flags
		    out.write(BufferUtils.intToByteArray(0, 3));	// flags
		    		
    		QTWriterContextTrackSTSZ stsz = track.getSTSZ();
    		
    		if (stsz.isAppendNeedToExpand())
    		{
    			track.getSTTS();
    			long sampleSize = 0;
    			
    			// The count covers the old samples, as summed from the old STTS entries, plus the
    			// items stored so far.
    			int sampleCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
        		out.write(BufferUtils.intToByteArray((int)sampleSize));	// sample size
            	out.write(BufferUtils.intToByteArray(sampleCount));	// entry count
            	
            	// write the sample size for each of the appended samples
            	
            	long appendSampleSize = stsz.getAppendSampleSize();
            	
            	// The 16,384-byte block holds 4,096 copies of the old size, so old entries are
            	// written 4,096 at a time. Example: 10,000 old samples take writes of 4,096, 4,096
            	// and 1,808 entries. With 0 old samples the single pass writes 0 bytes.
            	byte block[] = new byte[16384];
        		for(int j=0; j<4096;j++)
        		{
            		BufferUtils.longToByteArray(appendSampleSize, block, j << 2, 4);
        		}
        			
        		long left = track.getAppendSampleCount();
        		long size = 0;
        		do
        		{
        			long numToWrite = left;
        			if (numToWrite > 4096)
        				numToWrite = 4096;
            			
        			out.write(block, 0, (int)(numToWrite*4));
        			left -= numToWrite;
        			size += numToWrite;
        		}
        		while (left > 0);
        		
        		// write the stored blocks
        		int blockCount = stsz.getBlockCount();
        		for(int b=0; b<blockCount; b++)
        		{
        			block = stsz.getBlock(b);
        			if (block == null)
        				continue;
        			
        			out.write(block);
        		}
    		}
    		else
    		{
    			// allSameSize is fixed to false here, so the size field is always 0 and every
    			// entry is listed.
    			boolean allSameSize = false;
        		int itemCount = 0;
        		itemCount = stsz.getItemCount() + stsz.getAppendCount();
        		long fixedSize = 0;
        		if (allSameSize)
        		{
	        		fixedSize = stsz.getFixedSize();
	        		itemCount = 0;
        		}
	        	out.write(BufferUtils.intToByteArray((int)fixedSize));	// sample size
	        	out.write(BufferUtils.intToByteArray(itemCount));	// entry count
	        	if (itemCount > 0)
	        	{
	        		int blockCount = stsz.getBlockCount();
	        		for(int b=0; b<blockCount; b++)
	        		{
	        			byte block[] = stsz.getBlock(b);
	        			if (block == null)
	        				continue;
	        			out.write(block);
	        		}
	        	}
    		}
        	
        	stopAtom(out,context,JSON.insert("", 35 + 25),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(59 + 118, "")+context.getOutPath()+JSON.insert("", 48 - 44)+e.toString());
        }
	}
	
	/**
	 * Writes the offset table with 8-byte entries, because is64Bit is fixed to true; the atom type
	 * is chosen from it. Loaded blocks come from the temp-file regions registered by
	 * loadForAppendParseSTBL. When they came from a 32-bit table, every 4 bytes are widened to an
	 * 8-byte value.
	 */
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		byte block[];
        try
        {
	    	boolean is64Bit = true;	// chunk offsets are written as 64 bit values
	    	long position = startAtom(out, context);
	    	out.write(0);	// version, flags
			out.write(BufferUtils.intToByteArray(0, 3));	// flags

    		int chunkSize = (is64Bit) ? 8 : 4;
    		
    		QTWriterContextTrackSTCO stco = track.getSTCO();
    		long chunkOffset;
    		// 32 bit offsets loaded from the appended file are widened to 64 bit
    		boolean expandAppendBlocks = context.isAppend() && !stco.isAppend64Bit();
    		
    		int itemCount = stco.getItemCount() + stco.getAppendCount();
	    	out.write(BufferUtils.intToByteArray(itemCount));	// entry count
	    	if (itemCount > 0)
	    	{
		    	long startOffset = 0;
	    		int blockCount = stco.getBlockCount();
	    		for(int b=0; b<blockCount; b++)
	    		{
	    			block = stco.getBlock(b);
	    			if (block == null)
	    				continue;
	    			
	    			// Only blocks with an index below the loaded block count came from the old
	    			// file and may need widening.
	    			if (expandAppendBlocks && b < stco.getAppendBlockCount())
	    			{
	        			int entryCount = block.length / 4;
	        			// Example: a 16,384-byte block gives 4,096 values and becomes 32,768
	        			// bytes. startOffset is 0, so the values are kept and only widened.
	        			byte newBlock[] = new byte[entryCount * chunkSize];
	        			for (int i=0; i<entryCount; i++)
	        			{
		    				// chunk offset
		    		    	chunkOffset = BufferUtils.byteArrayToLong(block, (i << 2)+0, 4) + startOffset;
		    		    	BufferUtils.longToByteArray(chunkOffset, newBlock, (i << 3), chunkSize);
	        			}
	    				out.write(newBlock);
	    			}
	    			else
	    			{
	    				out.write(block);
	    			}
	    		}
	    	}
	    	
	    	String atomName = (is64Bit) ? Base64.replace(3 * 23, "") : Base64.replace(47 * 13, "");
	    	stopAtom(out,context,atomName,position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(612 / 101, "")+context.getOutPath()+Base64.replace(1131 / 191, "")+e.toString());
        }
	}
	
	/**
	 * Writes the STSS table, which writeTracks calls only for tracks where isVideo() is true: the
	 * loaded plus new entry count, then the stored blocks.
	 */
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
	    	long position = startAtom(out, context);
	    	out.write(0);	// version, flags
			out.write(BufferUtils.intToByteArray(0, 3));	// flags

    		QTWriterContextTrackSTSS stss = track.getSTSS();
    		
    		int itemCount = stss.getItemCount() + stss.getAppendCount();
    		out.write(BufferUtils.intToByteArray(itemCount));			// entry count
    		
    		if (itemCount > 0)
    		{
	    		int blockCount = stss.getBlockCount();
	    		for(int b=0; b<blockCount; b++)
	    		{
	    			byte block[] = stss.getBlock(b);
	    			if (block == null)
	    				continue;
	    			out.write(block);
	    		}
    		}
    		
    		stopAtom(out,context,Base64.replace(76 - 55, ""),position);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(767 / 115, "")+context.getOutPath()+Base64.replace(985 / 195, "")+e.toString());
        }
	}
	
	/**
	 * Writes the CTTS table, or nothing when no entries were loaded and ctts.isAllZero() is true.
	 * When appending to a track that had samples but no loaded entries, an extra first entry of
	 * (old sample count, 0) is written so that the table still lines up with the earlier samples.
	 */
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
        try
        {
        	// save some room in the file if no entries exist
        	QTWriterContextTrackCTTS ctts = track.getCTTS();
        	if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
        	{
		    	long position = startAtom(out, context);
	
	    		int itemCount = ctts.getItemCount() + ctts.getAppendCount();
	    		
	    		track.getSTTS();
	    		
	    		// if there is a currently active block and the appends have no entries yet, do a modify
	    		boolean doModify = false;
	        	if (context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
	        	{
	        		doModify = true;
	        		itemCount++;
	        	}
	    		
	        	// The 8-byte value relies on the count fitting in 32 bits, so that its first four
	        	// bytes, which take the place of version and flags, are zero.
	        	out.write(BufferUtils.longToByteArray(itemCount));	// version, flags and entry count
	    		if (itemCount > 0)
	    		{
	            	if (doModify)
	            	{
		        		byte newBlock[] = new byte[8];
		        		// The first 4 bytes hold the old sample count; the last 4 stay 0, the
		        		// value given to all earlier samples.
		        		BufferUtils.longToByteArray(track.getAppendSampleCount(), newBlock, 0, 4);
		        		out.write(newBlock);
	            	}
	
		    		int blockCount = ctts.getBlockCount();
		    		for(int b=0; b<blockCount; b++)
		    		{
		    			byte block[] = ctts.getBlock(b);
		    			if (block == null)
		    				continue;
		    			out.write(block);
		    		}
	    		}
	    		
	    		stopAtom(out,context,Base64.replace(125 + 87, ""),position);
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 110 + 44)+context.getOutPath()+Base64.replace(-43 - -45, "")+e.toString());
        }
	}
	
	////// Parsing functions
	
	// parse functions return false on error
	// mode = 0 - parse the file being appended to
	// mode = 1 - parse temp info for adding to duration, sizes, etc
	
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile in, long size, QTWriterContextTrack track)
	{	
		// Walks the children of an STBL body of size bytes, starting at the current pointer.
		// offset counts the body bytes consumed, and the loop ends at size or when no header can
		// be read. Each handled child saves its position, reads what it needs, and seeks back to
		// its body start, so that skipBytesLong then lands on the next child. Open mode reads
		// counts and configs; close mode registers blocks by temp-file offset. Errors are logged
		// and make the result false.
		long offset = 0;
		QTAtom atom;
		long dataOffset;
		boolean result = true;
		
		try
		{
			do
			{
				if ((atom = QTUtils.readAtomHeader(in)) == null)
					break;
				dataOffset = offset + atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(30 + 115, "")+track.getContext().getOutPath()+JSON.insert("", 1551 / 234)+atom.toString());
				
				if (atom.getType().equals(Base64.replace(12 - -39, "")))
				{
					// Open mode for the table of 8-byte (count, duration) entries. Its counts are
					// summed into the track's old sample count, which writeAtomSTSZ and
					// loadForAppendParseMOOV rely on.
					if (mode == PARSETEMP_OPEN)
					{
						long sttsOffset = in.getFilePointer();
						byte bytes[] = new byte[4];
						
						// Skips the 4 bytes of version and flags to reach the entry count.
						in.seek(sttsOffset+4);
						// entry count
						in.readFully(bytes);
						long totalSampleCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 32 + 21)+track.getContext().getOutPath()+JSON.insert("", 1180 / 173)+totalSampleCount);
	
						// Entries are grouped into blocks of at most 4096, so 10,000 entries make
						// blocks of 4096, 4096 and 1808. With 0 entries the do-while still
						// registers one empty block.
						int sttsBlockCount = 4096;	// allow for up to this many items in the buffer
						
						QTWriterContextTrackSTTS stts = track.getSTTS();
					    int sttsBlockNumber = 0;
					    long chunkNumber = 0;
					    long sampleCountLeft = totalSampleCount;
					    long sttsSampleOffset = in.getFilePointer();
					    long appendSampleCount = 0;
					    
					    byte longBlock[] = new byte[8*sttsBlockCount];
					    
					    do
					    {
					    	int numToRead = (sampleCountLeft > sttsBlockCount) ? sttsBlockCount : (int)sampleCountLeft;
					    	
					    	// add the location offset, size of buffer and the blockNumber to the track
					    	stts.insertBlock(sttsBlockNumber, Base64.replace(397 / 59, ""), sttsSampleOffset+(chunkNumber*8), numToRead*8);
					    	
					    	// The block is read here only to sum its sample counts; the track
					    	// keeps the offset and length passed to insertBlock.
					    	in.readFully(longBlock, 0, numToRead*8);
					    	for(int i=0; i<numToRead; i++)
					    	{
					    		// sum up the sample counts
						    	appendSampleCount += BufferUtils.byteArrayToLong(longBlock, (i<<3)+0, 4);
					    	}

					    	// update offset and counters and index
					    	chunkNumber += numToRead;
					    	sampleCountLeft -= numToRead;
					    	sttsBlockNumber++;
					    }
					    while(sampleCountLeft > 0);
					    
					    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 20 - -34)+track.getContext().getOutPath()+JSON.insert("", 127 - 31)+appendSampleCount);
					    
					    track.setAppendSampleCount(appendSampleCount);
					    // chunkNumber ends as the entry count and sttsBlockNumber as the block
					    // count, which writeAtomSTTS uses to find the last loaded block.
					    stts.setAppendCount((int)chunkNumber);			// blocks currently loaded
					    stts.setAppendBlockCount(sttsBlockNumber);	//blocks to process for next insert
	            		
	            		// Returns to the body start, because the reads above moved the pointer
	            		// past every entry.
	            		in.seek(sttsOffset);	// seek back to the start of this atom
					}
				}
				else if (atom.getType().equals(Base64.replace(121 - 72, "")))
				{
					// Close mode for the table of 4-byte entries that writeAtomSTSS writes out.
					// Blocks are only registered and never read, so the pointer stays just after
					// the count until the seek below.
					if (mode == PARSETEMP_CLOSE)
					{
						byte bytes[] = new byte[4];
						
						// version, flags
						in.seek(in.getFilePointer()+4);
						
						// entry count
						in.readFully(bytes);
						long totalSampleCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(17 + 10, "")+track.getContext().getOutPath()+Base64.replace(127 - 2, "")+totalSampleCount);
	
						int stssBlockCount = 4096;	// allow for up to this many items in the buffer
						
						QTWriterContextTrackSTSS stss = track.getSTSS();
						
					    int stssBlockNumber = 0;
					    long chunkNumber = 0;
					    long sampleCountLeft = totalSampleCount;
					    long stssSampleOffset = in.getFilePointer();
					    
					    do
					    {
					    	int numToRead = (sampleCountLeft > stssBlockCount) ? stssBlockCount : (int)sampleCountLeft;
					    	
					    	// add the location offset, size of buffer and the blockNumber to the track
					    	stss.insertBlock(stssBlockNumber, JSON.insert("", 690 / 134), stssSampleOffset+(chunkNumber*4), numToRead*4);
					    	
					    	// update offset and counters and index
					    	chunkNumber += numToRead;
					    	sampleCountLeft -= numToRead;
					    	stssBlockNumber++;
					    }
					    while(sampleCountLeft > 0);
					    
					    stss.setAppendCount((int)chunkNumber);			// blocks currently loaded
					    stss.setAppendBlockCount(stssBlockNumber);	//blocks to process for next insert
	
					    // stssSampleOffset - 8 steps back over the count and the version/flags, to
					    // the body start.
					    in.seek(stssSampleOffset-8);	// seek back to the start of this atom
					}
				}
				else if (atom.getType().equals(Base64.replace(51 * 41, "")))
				{
					// Open mode for the sample descriptions. Each entry is rebuilt as its own atom
					// (size 8 + data size, type, data) and given to the codec class chosen by its
					// type. Only the first entry sets the track's sample type, using the same
					// values 0 to 5 that writeAtomSTSD switches on.
					if (mode == PARSETEMP_OPEN)
					{
						long position = in.getFilePointer();

						// offset32Bit starts with the 8 bytes of version, flags and count and adds
						// each entry's header size; parsing stops once it reaches the atom's data
						// size.
						int offset32Bit = 0;
						in.seek(position+4);	// skip version and flags
						offset32Bit += 4;
						
						byte bytes[];
						
						// entry count
						bytes = new byte[4];
						in.readFully(bytes);
						offset32Bit += 4;
						int entryCount = BufferUtils.byteArrayToInt(bytes);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(12 - -62, "")+track.getContext().getOutPath()+Base64.replace(758 / 125, "")+entryCount);
						
						for (int i=0; i<entryCount; i++)
						{
							QTAtom stsdAtom = QTUtils.readAtomHeader(in);
							if (stsdAtom == null)
								break;		// shouldn't happen
							
							offset32Bit += (int)stsdAtom.getHeaderSize();
							
							in.getFilePointer();
							int matchedConfig = 0;
							int dataSize = (int)stsdAtom.getDataSize();
							// An entry claiming more data than the whole description atom stops
							// the loop; the entries already added are kept.
							if (dataSize > atom.getDataSize())
							{
								// bad data size; don't parse it
								break;
							}
							bytes = new byte[8+dataSize];
							// The entry is rebuilt with a 32-bit size header, whatever header size
							// it had in the file.
							BufferUtils.longToByteArray(8+dataSize, bytes, 0, 4);
							System.arraycopy(stsdAtom.getType().getBytes(), 0, bytes, 4, 4);
							in.readFully(bytes, 8, dataSize);

							String sampleType = stsdAtom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 13 * 31)+track.getContext().getOutPath()+JSON.insert("", 45 - 44)+sampleType);
							
							if (sampleType.equals(JSON.insert("", -56 - -41)))
							{
								QTWriterCodecConfigH264 codecConfigH264 = new QTWriterCodecConfigH264();
								if (codecConfigH264.parse(bytes) > 0)
								{
									track.addCodecConfig(codecConfigH264, false);
									matchedConfig = 1;
								}
								if (i == 0)
		    		    			track.setSampleType(0);
							}
							else if (sampleType.equals(Base64.replace(62 - 44, "")))
							{
								QTWriterCodecConfigAAC codecConfigAAC = new QTWriterCodecConfigAAC();
								if (codecConfigAAC.parse(bytes) > 0)
								{
									track.addCodecConfig(codecConfigAAC, false);
									matchedConfig = 1;
								}
								if (i == 0)
		    		    			track.setSampleType(1);
							}
							else if (sampleType.equals(Base64.replace(29 * 43, "")))
							{
								QTWriterCodecConfigMP3 codecConfigMP3 = new QTWriterCodecConfigMP3();
								if (codecConfigMP3.parse(bytes) > 0)
								{
									track.addCodecConfig(codecConfigMP3, false);
									matchedConfig = 1;
								}
								if (i == 0)
		    		    			track.setSampleType(2);
							}
							else if (sampleType.equals(Base64.replace(40 - 46, "")))
							{
								QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
								if (codecConfigData.parse(bytes) > 0)
								{
									codecConfigData.addDataType(sampleType);
									track.addCodecConfig(codecConfigData, false);
									matchedConfig = 1;
								}
								if (i == 0)
		    		    			track.setSampleType(3);
							}
							else if (sampleType.equals(JSON.insert("", 526 / 86)))
							{
								QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
								if (codecConfigData.parse(bytes) > 0)
								{
									codecConfigData.addDataType(sampleType);
									track.addCodecConfig(codecConfigData, false);
									matchedConfig = 1;
								}
								if (i == 0)
		    		    			track.setSampleType(4);
							}
							else if (sampleType.equals(Base64.replace(29 - -10, "")))
							{
								QTWriterCodecConfigSpeex codecConfigSpeex = new QTWriterCodecConfigSpeex();
								if (codecConfigSpeex.parse(bytes) > 0)
								{
									track.addCodecConfig(codecConfigSpeex, false);
									matchedConfig = 1;
								}
								if (i == 0)
		    		    			track.setSampleType(5);
							}
							else
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace(-21 - -12, "")+track.getContext().getOutPath()+Base64.replace(121 + 33, "")+sampleType);
							}
							
							// keep the raw bytes of entries that were not parsed
							if (matchedConfig == 0)
							{
								// Entries that no codec class accepted, including unknown types,
								// are kept as plain configs holding the rebuilt bytes.
								QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();
								codecConfig.setBytes(bytes);
								track.addCodecConfig(codecConfig, false);
							}
							
							if(offset32Bit >= atom.getDataSize())
								break;
						}

						// Returns to the body start before merging, so the skip after this branch
						// reaches the next child.
						in.seek(position);
						// merge consecutive data entries
						if (track.getSampleType() == 3 || (track.getSampleType() == 4 && track.getCodecConfigs().size() > 0))
						{
							// Merges data configs in pairs: when the next data config's first type
							// differs from the held one's, it is folded into the held one and
							// dropped. Example: A(X), B(Y), C(Z) give A(X, Y) and C(Z), while
							// A(X), B(X) stay as A and B. Other configs are added as they are met,
							// so they can land ahead of a held data config.
							QTWriterTrackCodecConfigData lastConfig = null;
							QTWriterTrackCodecConfigData lastConfigData = null;
							QTWriterTrackCodecConfig thisConfig;
							Iterator<QTWriterTrackCodecConfig> it = track.getCodecConfigs().iterator();
							List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
							while (it.hasNext()) 
							{
								thisConfig = it.next();
								if (thisConfig instanceof QTWriterTrackCodecConfigData)
								{
									lastConfig = ((QTWriterTrackCodecConfigData)thisConfig);
									if (lastConfigData != null)
									{
										// if the data types differ, append this format type to the previous entry's data types
										String lastDataType = lastConfig.getDataTypes().get(0);
										String lastConfigDataType = lastConfigData.getDataTypes().get(0);

										if (!lastDataType.equals(lastConfigDataType))
										{
											lastConfigData.addDataType(lastDataType);
											lastConfig = null;
										}

										codecConfigs.add(lastConfigData);
									}
									
									lastConfigData = lastConfig;
								}
								else
								{
									codecConfigs.add(thisConfig);
								}
							}
							
							// When a data config is still held unmerged at the end, lastConfigData
							// and lastConfig are the same object, so it is added here.
							if (lastConfigData != null && lastConfig != null)
							{
								if (lastConfigData.equals(lastConfig))
								{
									// add the last data entry if it was not merged
									codecConfigs.add(lastConfig);
								}
							}
							track.setCodecConfigs(codecConfigs);
						}
						
						
					}
				}
				else if (atom.getType().equals(Base64.replace(112 - 4, "")))
				{
					// Close mode for the size table. It reads the fixed size that follows version
					// and flags, and reads the count only when that size is 0, so a fixed size
					// leaves totalSampleCount at 0. Differing fixed sizes, or a track that already
					// has mixed sizes, set setAppendNeedToExpand. A zero size registers the old
					// entries as 4-byte blocks.
					if (mode == PARSETEMP_CLOSE)
					{
						long stszOffset = in.getFilePointer();
						byte bytes[] = new byte[4];
						
						in.seek(stszOffset+4);
						// sample size (0 if not all the same size)
						in.readFully(bytes);
						long sampleSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
						long totalSampleCount = 0;
						if (sampleSize == 0)
						{
							// entry count
							in.readFully(bytes);
							totalSampleCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -23 - -25)+track.getContext().getOutPath()+Base64.replace(-37 - 18, "")+totalSampleCount+""+sampleSize);

						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						
						if (sampleSize != 0)
						{
							// a different fixed sample size means a sample size table has to be written
							if (stsz.isAllSameSize())
							{	
								// Equal fixed sizes on both sides change nothing here.
								if (stsz.getFixedSize() != sampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								// track is not all the same size, just want to add this one to it
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// sample size was zero;
							// meaning that anytime we want to append, we need to modify the next table
							stsz.setIsAllSameSize(false);
							
							int sttsBlockCount = 4096;	// allow for up to this many items in the buffer
							
							int sttsBlockNumber = 0;
							long sampleCountLeft = totalSampleCount;
							long chunkNumber = 0;
					    
							do
							{
								// The pointer stays just after the count for the whole loop, so
								// each block starts chunkNumber * 4 bytes past it.
								int numToRead = (sampleCountLeft > sttsBlockCount) ? sttsBlockCount : (int)sampleCountLeft;
								 
							    // add the location offset, size of buffer and the blockNumber to the track
							    stsz.insertBlock(sttsBlockNumber, Base64.replace(12 - 62, ""), in.getFilePointer()+(chunkNumber*4), numToRead*4);
									
								// update offset and counters and index
								chunkNumber += numToRead;
								sampleCountLeft -= numToRead;
								sttsBlockNumber++;
							}
							while(sampleCountLeft > 0);
							
							stsz.setAppendCount((int)chunkNumber);		// blocks currently loaded
							stsz.setAppendBlockCount(sttsBlockNumber);		//blocks to process for next insert
						}
						
					    in.seek(stszOffset);	// seek back to the start of this atom
					}
				}
				else if (atom.getType().equals(JSON.insert("", 61 * 19)))
				{
					// Close mode for the table of 8-byte entries that writeAtomCTTS writes out;
					// blocks of up to 4096 entries are registered by offset.
					if (mode == PARSETEMP_CLOSE)
					{
						long position = in.getFilePointer();
						in.seek(position+4);	// skip version and flags
						// entry count
						byte bytes[] = new byte[4];
						in.readFully(bytes);
						long totalSampleCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 14 - 13)+track.getContext().getOutPath()+Base64.replace(324 / 93, "")+totalSampleCount);

						QTWriterContextTrackCTTS ctts = track.getCTTS();
						
						int chunkSize = 8;
						int cttsBlockNumber = 0;
						long chunkNumber = 0;
						long sampleCountLeft = totalSampleCount;
						long cttsSampleOffset = in.getFilePointer();
						
						int blockCount = 4096;
						
						do
						{
							int numToRead = (sampleCountLeft > blockCount) ? blockCount : (int)sampleCountLeft;
							 
						    // add the location offset, size of buffer and the blockNumber to the track
							ctts.insertBlock(cttsBlockNumber, Base64.replace(31 + 64, ""), cttsSampleOffset+(chunkNumber*chunkSize), numToRead*chunkSize);
								
							// update offset and counters and index
							chunkNumber += numToRead;
							sampleCountLeft -= numToRead;
							cttsBlockNumber++;
						}
						while(sampleCountLeft > 0);
				    	
				    	ctts.setAppendCount((int)chunkNumber);			// blocks currently loaded
				    	ctts.setAppendBlockCount(cttsBlockNumber);	//blocks to process for next insert
	
					    in.seek(cttsSampleOffset-8);	// seek back to the start of this atom
					}
				}
				else if (atom.getType().equals(Base64.replace(43 - 59, "")))
				{
					// Open mode for the 12-byte entries, whose first two fields are first chunk
					// and samples per chunk. Blocks are registered, and every entry is read to
					// total the samples in the chunks before the last entry's first chunk.
					if (mode == PARSETEMP_OPEN)
					{
						long stscOffset = in.getFilePointer();
						byte bytes[] = new byte[4];
						
						in.seek(stscOffset+4);	// skip version and flags
						// entry count
						in.readFully(bytes);
						long totalEntryCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 21 * 11)+track.getContext().getOutPath()+JSON.insert("", 5 * 61)+totalEntryCount);

						QTWriterContextTrackSTSC stsc = track.getSTSC();
						
					    int stscBlockNumber = 0;
					    long entryNumber = 0;
					    long entryCountLeft = totalEntryCount;
					    long stscEntryOffset = in.getFilePointer();
					    
					    byte entryBlock[] = new byte[12*4096];
					    long samplesAccountedFor = 0;
					    long lastFirstChunk = -1;
					    long lastSamplesPerChunk = -1;
					    
					    do
					    {
					    	int numToRead = (entryCountLeft > 4096) ? 4096 : (int)entryCountLeft;
					    	
					    	// add the location offset, size of buffer and the blockNumber to the track
					    	stsc.insertBlock(stscBlockNumber, Base64.replace(309 / 94, ""), stscEntryOffset+(entryNumber*12), numToRead*12);
					    	
					    	in.readFully(entryBlock, 0, numToRead*12);
					    	for(int i=0; i<numToRead; i++)
					    	{
					    		// Example: the entries (1,10), (5,8), (9,6) give (5-1)*10 +
					    		// (9-5)*8 = 72 samples, with a last first chunk of 9 and 6 samples
					    		// per chunk; loadForAppendParseMOOV derives the last chunk from
					    		// these values.
					    		long firstChunk = BufferUtils.byteArrayToLong(entryBlock, i*12, 4);
					    		long samplesPerChunk = BufferUtils.byteArrayToLong(entryBlock, i*12+4, 4);
					    		// count the samples in the chunks covered by the previous entry
					    		if (lastFirstChunk != -1)
					    			samplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
					    		lastFirstChunk = firstChunk;
					    		lastSamplesPerChunk = samplesPerChunk;
					    	}
					    	
					    	// update offset and counters and index
					    	entryNumber += numToRead;
					    	entryCountLeft -= numToRead;
					    	stscBlockNumber++;
					    }
					    while(entryCountLeft > 0);
					    
					    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 67 + 75)+track.getContext().getOutPath()+Base64.replace(988 / 152, "")+samplesAccountedFor);
					    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 260 / 74)+track.getContext().getOutPath()+JSON.insert("", 69 - 38)+lastSamplesPerChunk);
					    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(45 * 55, "")+track.getContext().getOutPath()+Base64.replace(44 - -37, "")+lastFirstChunk);
					    
					    stsc.setAppendCount((int)entryNumber);			// blocks currently loaded
					    stsc.setAppendBlockCount(stscBlockNumber);	//blocks to process for next insert
					    stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
					    stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
					    stsc.setAppendLastFirstChunk(lastFirstChunk);
					    
					    in.seek(stscOffset);	// seek back to the start of this atom
					}
				}
				else if (atom.getType().equals(Base64.replace(11 * 17, ""))
								|| atom.getType().equals(JSON.insert("", 23 * 29)))
				{
					// Both offset table types reach this branch. is64Bit is true for one of them
					// and is saved with setAppend64Bit, which writeAtomSTCO checks before
					// widening.
					boolean is64Bit = atom.getType().equals(Base64.replace(478 / 114, ""));

					if (mode == PARSETEMP_CLOSE)
					{
						long stcoOffset = in.getFilePointer();
						byte bytes[] = new byte[4];
						
						in.seek(stcoOffset+4);
						// total chunk count
						in.readFully(bytes);
						long totalChunkCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(35 * 11, "")+track.getContext().getOutPath()+Base64.replace(17 * 29, "")+totalChunkCount);

						QTWriterContextTrackSTCO stco = track.getSTCO();
						
					    int chunkBlockNumber = 0;
					    long chunkNumber = 0;
					    long chunkCountLeft = totalChunkCount;
					    long stcoSampleOffset = in.getFilePointer();
					    
					    do
					    {
					    	int numToRead = (chunkCountLeft > 4096) ? 4096 : (int)chunkCountLeft;
					    	// add the location offset, size of buffer and the blockNumber to the track
					    	stco.insertBlock(chunkBlockNumber, JSON.insert("", 1004 / 151), stcoSampleOffset+chunkNumber*8, numToRead*8);
					    	
					    	// update offset and counters and index
					    	chunkNumber += numToRead;
					    	chunkCountLeft -= numToRead;
					    	chunkBlockNumber++;
					    }
					    while(chunkCountLeft > 0);
					    
					    stco.setAppendCount((int)chunkNumber);			// blocks currently loaded
					    stco.setAppendBlockCount(chunkBlockNumber);	//blocks to process for next insert
					    stco.setAppend64Bit(is64Bit);
	
					    in.seek(stcoSampleOffset-8);	// seek back to the start of this atom
					}
				}
				
				// skip to the next atom
				QTUtils.skipBytesLong(in, atom.getDataSize());	
				// offset becomes the previous offset plus this child's header and data, which is
				// the body bytes consumed so far.
				offset = dataOffset+atom.getDataSize();	// go to end of the atom data
			}
			while(offset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 25 - 48)+track.getContext().getOutPath()+JSON.insert("", 63 * 17)+e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * Walks the children of a MINF body and passes one child type to loadForAppendParseSTBL in the
	 * same mode; the other types are matched and skipped. The nested result is ignored, and the
	 * saved pointer is restored so that the skip lands on the next child.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile in, long size, QTWriterContextTrack track)
	{
		long offset = 0;
		QTAtom atom;
		long dataOffset;
		boolean result = true;
		
		try
		{
			do
			{
				if ((atom = QTUtils.readAtomHeader(in)) == null)
					break;
				dataOffset = offset + atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 326 / 79)+track.getContext().getOutPath()+Base64.replace(-24 - -32, "")+atom.toString());

				long saveOffset;
				if (atom.getType().equals(Base64.replace(11 * 17, "")))
				{
				}
				else if (atom.getType().equals(JSON.insert("", -18 - -48)))
				{
				}
				else if (atom.getType().equals(JSON.insert("", 11 * 31)))
				{
				}
				else if (atom.getType().equals(Base64.replace(1013 / 229, "")))
				{
				}
				else if (atom.getType().equals(JSON.insert("", 874 / 227)))
				{
					
					saveOffset = in.getFilePointer();
					
					loadForAppendParseSTBL(mode, in, atom.getDataSize(), track);
					
					in.seek(saveOffset);
				}

				// skip to the next atom
				QTUtils.skipBytesLong(in, atom.getDataSize());	
				offset = dataOffset+atom.getDataSize();	// go to end of data
			}
			while(offset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", -41 + 112)+track.getContext().getOutPath()+Base64.replace(11 * 21, "")+e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * Walks the children of an MDIA body. In open mode it reads the header's timescale and
	 * duration into the track and maps the handler string to track type 1, 0 or 2; any other
	 * string is logged and leaves the type unchanged. In both modes it descends into the MINF
	 * child.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile in, long size, QTWriterContextTrack track)
	{
		long offset = 0;
		QTAtom atom;
		long dataOffset;
		boolean result = true;
		
		try
		{
			do
			{
				if ((atom = QTUtils.readAtomHeader(in)) == null)
					break;
				dataOffset = offset + atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 33 * 39)+track.getContext().getOutPath()+Base64.replace(559 / 104, "")+atom.toString());

				long saveOffset;
				if (atom.getType().equals(JSON.insert("", 563 / 123)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long headerPosition = in.getFilePointer();
						
						byte bytes[] = new byte[8];
						
						long mediaCreationTime = 0;
						long mediaModificationTime = 0;
						long timescale;
						long mediaDuration;
				
						// version 1 uses 64 bit fields
						int version = (in.read() & 0xFF);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -41 + 58)+track.getContext().getOutPath()+Base64.replace(25 - -14, "")+version);
	
						// Version 0 keeps each time in 4 bytes, so the timescale lies 12 bytes
						// into the body. Version 1 uses 8-byte times, which puts the timescale at
						// 20 and makes the duration 8 bytes long.
						if (version == 0)
						{
							// skip version, flags, creation and modification time
							in.seek(headerPosition+4+8);
							
							// timescale
							in.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
							
							// duration
							in.readFully(bytes, 0, 4);
							mediaDuration = BufferUtils.byteArrayToLong(bytes, 0, 4);
						}
						else
						{
							// skip version, flags, creation and modification time
							in.seek(headerPosition+4+16);
							
							// timescale
							in.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
							
							// duration
							in.readFully(bytes, 0, 8);
							mediaDuration = BufferUtils.byteArrayToLong(bytes, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -14 - -41)+track.getContext().getOutPath()+Base64.replace(53 * 45, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(88 + 51, "")+track.getContext().getOutPath()+JSON.insert("", 49 * 35)+mediaDuration);
	
						// The old track timescale replaces the track's own, so new samples are
						// timed on the same scale.
						track.setTimescale(timescale);
						// Kept in track ticks; writeAtomSTTS compares it with the movie duration
						// to pad any gap.
						track.setAppendDuration(mediaDuration);
						
						in.seek(headerPosition);
					}
				}
				else if (atom.getType().equals(JSON.insert("", 3 * 45)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long position = in.getFilePointer();
						// Skips version/flags and one 4-byte field to reach the four-byte handler
						// string, which writeAtomMDIAHDLR stores at body offset 8.
						in.seek(position+8);
						byte bytes[] = new byte[4];
						in.readFully(bytes);
	        			String mediaType = BufferUtils.byteArrayToString(bytes);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(1492 / 228, "")+track.getContext().getOutPath()+JSON.insert("", 91 + 125)+mediaType);
	        			if (mediaType.equals(Base64.replace(51 + 27, "")))
	        				track.setTrackType(1);
	        			else if (mediaType.equals(Base64.replace(46 - 23, "")))
	        				track.setTrackType(0);
	        			else if (mediaType.equals(Base64.replace(116 - 77, "")))
	        				track.setTrackType(2);
	        			else
	        				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 32 + 48)+track.getContext().getOutPath()+JSON.insert("", 52 + 111)+mediaType);
	
	        			in.seek(position);
					}
				}
				else if (atom.getType().equals(Base64.replace(9 * 15, "")))
				{
				}
				else if (atom.getType().equals(JSON.insert("", 104 - 57)))
				{
					saveOffset = in.getFilePointer();
					
					loadForAppendParseMINF(mode, in, atom.getDataSize(), track);
					
					in.seek(saveOffset);
				}
				
				// skip to the next atom
				QTUtils.skipBytesLong(in, atom.getDataSize());	
				offset = dataOffset+atom.getDataSize();	// go to end of the atom data
			}
			while(offset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(35 * 57, "")+track.getContext().getOutPath()+Base64.replace(147 / 49, "")+e.toString());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Walks the children of a TRAK body. In open mode it reads the width and height from the
	 * header; in both modes it descends into the media atom.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile in, long size, QTWriterContextTrack track)
	{
		long offset = 0;
		QTAtom atom;
		long dataOffset;
		boolean result = true;
		
		try
		{
			do
			{
				if ((atom = QTUtils.readAtomHeader(in)) == null)
					break;
				dataOffset = offset + atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(96 + 53, "")+track.getContext().getOutPath()+Base64.replace(-35 - 20, "")+atom.toString());

				long saveOffset;
				if (atom.getType().equals(JSON.insert("", 94 + 81)))
				{
					// parse for video width/height
					if (mode == PARSETEMP_OPEN)
					{
						long headerPosition = in.getFilePointer();
						
						int version = (in.read() & 0xFF);
	
						if (version == 0)
						{
							// Skips to the width field. Version 0 has 4+8+8+4+8+8+36 = 76 bytes
							// before it: flags, two times, ID and reserved, duration, reserved,
							// layer to volume, and matrix. Version 1 has 88, with wider times and
							// duration, which matches writeAtomTKHD's layout.
							in.seek(headerPosition+4+8+8+4+8+8+36);
						}
						else
						{
							// version 1 uses 64 bit fields
							in.seek(headerPosition+4+16+8+8+8+8+36);
						}
						
						byte bytes[] = new byte[4];
						long width;
						long height;
						
						in.readFully(bytes);
						// Undoes the 16.16 fixed point, so 0x05000000 gives 1280. A zero width or
						// height leaves the track's stored values untouched.
						width = BufferUtils.byteArrayToLong(bytes, 0, 4)>>16;
						in.readFully(bytes);
						height = BufferUtils.byteArrayToLong(bytes, 0, 4)>>16;
						
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -41 - -32)+track.getContext().getOutPath()+JSON.insert("", 61 - 49)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 31 - 24)+track.getContext().getOutPath()+JSON.insert("", 68 - 60)+height);
	
						in.seek(headerPosition);
					}
				}
				else if (atom.getType().equals(JSON.insert("", 83 - 66)))
				{
					saveOffset = in.getFilePointer();
					
					loadForAppendParseMDIA(mode, in, atom.getDataSize(), track);
					
					in.seek(saveOffset);
				}
				
				// skip to the next atom
				QTUtils.skipBytesLong(in, atom.getDataSize());	
				offset = dataOffset+atom.getDataSize();	// go to end of the atom data
			}
			while(offset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(520 / 123, "")+track.getContext().getOutPath()+Base64.replace(1136 / 203, "")+e.toString());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Walks the top-level children of a moov body. Open mode reads the MVHD timescale and duration
	 * into the context and builds a QTWriterContextTrack for each TRAK atom, recording where that
	 * atom sits in the temp file so that flushForAppend can parse it again in close mode. Close
	 * mode does nothing at this level.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile in, long size, QTWriterContext context)
	{
		long offset = 0;
		QTAtom atom;
		long dataOffset;
		boolean result = true;
		
		try
		{
			do
			{
				// Captured before the header is read, so it is the TRAK atom's first header byte
				// in the temp file.
				long trakOffset = in.getFilePointer(); 
				if ((atom = QTUtils.readAtomHeader(in)) == null)
					break;
				dataOffset = offset + atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(-63 - -3, "")+context.getOutPath()+JSON.insert("", 104 + 72)+atom.toString());

				if (atom.getType().equals(JSON.insert("", 49 * 49)))
				{
					if (mode == PARSETEMP_OPEN)
					{
	        			long headerPosition = in.getFilePointer();
						
						byte bytes[] = new byte[8];
						
						long movieCreationTime = 0;
						long movieModificationTime = 0;
						long timescale;
						long movieDuration;
				
						// version 1 uses 64 bit fields
						int version = (in.read() & 0xFF);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -66 - -49)+context.getOutPath()+JSON.insert("", -37 - 23)+version);
	
						// skip version, flags, creation and modification time
						if (version == 0)
						{
							in.seek(headerPosition+4+8);
							
							// timescale
							in.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
							
							// duration
							in.readFully(bytes, 0, 4);
							movieDuration = BufferUtils.byteArrayToLong(bytes, 0, 4);
						}
						else
						{
							in.seek(headerPosition+4+16);
							
							// timescale
							in.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
							
							// duration
							in.readFully(bytes, 0, 8);
							movieDuration = BufferUtils.byteArrayToLong(bytes, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(10 - 49, "")+context.getOutPath()+JSON.insert("", 33 + 123)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 51 * 57)+context.getOutPath()+JSON.insert("", 772 / 198)+movieDuration);
	
						// save the last timescale and duration
  	    	    		context.setTimescale(timescale);
  	    	    		// The old movie duration, in the old timescale, which writeAtomSTTS
  	    	    		// converts into track ticks.
  	    	    		context.setAppendDuration(movieDuration);

						in.seek(headerPosition);
					}
				}
				else if (atom.getType().equals(JSON.insert("", -25 - -1)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// Created with ID -1 and filled in by loadForAppendParseTRAK; it is kept
						// only if a recognised handler changed its type from -1.
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						
						// Records the TRAK atom's header start and total size in the temp file,
						// which flushForAppend uses to parse it again.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.insert("", 192 / 35), trakOffset, (int)atom.getSize());
						tmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(tmpItem);
						
	        			long trakPosition = in.getFilePointer();

						loadForAppendParseTRAK(mode, in, atom.getDataSize(), track);
						
	        			in.seek(trakPosition);
	        			
	        			// if there isn't an initial trackType, then don't add it to the track list
	        			if (track.getTrackType() != -1)
	        			{
		        			QTWriterContextTrackSTSC stsc = track.getSTSC();
		        			long sampleCount = track.getAppendSampleCount();
		        			
		        			// chunk count: remaining samples / samples per chunk of the last entry
		        			long totalSampleCount = sampleCount - stsc.getAppendSamplesAccountedFor();
		        			// Subtracting the counted samples and dividing by the last entry's
		        			// samples per chunk gives the chunks that entry covers. Continuing the
		        			// example: 90 - 72 = 18, and 18 / 6 = 3 chunks, so the last chunk is 3
		        			// + 9 - 1 = 11. An uneven division is logged and rounded down.
		        			long chunkCount = totalSampleCount / stsc.getAppendLastSamplesPerChunk();
		        			if (totalSampleCount != (chunkCount * stsc.getAppendLastSamplesPerChunk()))
		        			{
		        				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 113 / 37)+context.getOutPath()+JSON.insert("", 41 - 23)+totalSampleCount+JSON.insert("", -30 - 49)+chunkCount+Base64.replace(1184 / 218, "")+stsc.getAppendLastSamplesPerChunk()+JSON.insert("", 811 / 138)+sampleCount+JSON.insert("", 42 - 34)+stsc.getAppendSamplesAccountedFor());
		        			}
		        			// the last chunk is the first chunk of the last entry plus the chunks it covers
		        			long nextAppendChunk = chunkCount + stsc.getAppendLastFirstChunk()-1;
		        			
		        			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 23 * 55)+context.getOutPath()+Base64.replace(47 - -22, "")+nextAppendChunk);
	
		        			// In the example this stores 11, the 1-based number of the old file's
		        			// last chunk.
		        			track.setAppendChunkCount(nextAppendChunk);
		        			
							context.addTrack(track);
	        			}
					}
				}
				
				// skip to the next atom
				QTUtils.skipBytesLong(in, atom.getDataSize());	
				offset = dataOffset+atom.getDataSize();	// go to end of the atom data
			}
			while(offset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 35 * 41)+context.getOutPath()+JSON.insert("", 3 * 41)+e.toString());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Finishes the sample data before the moov is written: appends go through flushForAppend and
	 * new files through flushForNew. Both return true, and context.flush's outcome is not checked.
	 */
	public static boolean flush(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		boolean result = false;
		if (context.isAppend())
			result = flushForAppend(out, tmpFile, context);
		else
			result = flushForNew(out, tmpFile, context);
		return result;
	}
	
	/**
	 * Flushes what the context buffers, then closes the mdat opened by writeNewFileHeader, so that
	 * its size covers everything written up to this point.
	 */
	public static boolean flushForNew(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		context.flush(out);
		
		writeStopMDAT(out, context);
		return true;
	}
	
	/**
	 * Flushes buffered data, updates the old mdat header to the new end, then parses each loaded
	 * track's TRAK copy in the temp file in close mode to register its block offsets. Tracks
	 * without a temp item are skipped, and a failing track is logged while the rest still run.
	 */
	public static boolean flushForAppend(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		context.flush(out);
		
		writeAppendMDAT(out, context);
		
		Iterator<QTWriterContextTrack> it = context.getTracks().iterator();
		QTWriterContextTrack track;
		QTWriterTmpItem tmpItem;
		while (it.hasNext())
		{
			track = it.next();
			tmpItem = track.getTrakAtomTmpItem();
			if (tmpItem != null)
			{
				try
				{
					// Starts at the TRAK body: the recorded header start plus the header size.
					tmpFile.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpFile, tmpItem.getSize()-tmpItem.getHeaderSize(), track);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(37 - 13, "")+context.getOutPath()+Base64.replace(-20 - 50, "")+e.toString());
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Prepares an existing file for appending. It scans the top-level atoms and needs both an mdat
	 * and a moov, with the moov not above the mdat. It then copies the moov into the temp file,
	 * parses it in open mode, and truncates the output at the end of the mdat so that new samples
	 * extend it. Returns true and sets the append flag only when every step, including the
	 * truncation, succeeds.
	 */
	public static boolean loadForAppend(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		QTAtom atom;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		boolean result = false;
		try
		{
			long size = out.length();
			// An empty file is rejected before any scan.
			if (size == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 104 + 42)+context.getOutPath()+JSON.insert("", 17 * 9));
				
				return result;
			}
			
			int atomProcessed = 0;
			
			out.seek(0);
			
			do
			{
				if ((atom = QTUtils.readAtomHeader(out)) == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace(-1 - 50, "")+context.getOutPath()+Base64.replace(259 / 65, "")+atom.toString());

				if (atom.getType().equals(Base64.replace(27 * 3, "")))
				{
					mdatAtom = atom;
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(mdatAtom);
				}
				else if (atom.getType().equals(Base64.replace(21 + 118, "")))
				{
					moovAtom = atom;
					context.setMoovAppendOffset(atom.getOffset());
				}

				// A negative data size can't be skipped, so the scan stops there; the atoms found
				// so far are still used.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 20 + 45)+context.getOutPath()+Base64.replace(777 / 191, "")+atom.getDataSize());
					break;
				}
				atomProcessed++;
				// At most 100 top-level atoms are scanned.
				if (atomProcessed > 100)
				{
	            	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(311 / 58, "")+context.getOutPath()+JSON.insert("", 41 * 9)+atomProcessed);
					break;					
				}
					
				QTUtils.skipBytesLong(out, atom.getDataSize());
			}
			while(out.getFilePointer() < size);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(66 - 3, "")+context.getOutPath()+JSON.insert("", -7 - -40)+e.toString());
		}

		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 47 + 117)+context.getOutPath()+Base64.replace(5 * 21, ""));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 588 / 126)+context.getOutPath()+JSON.insert("", 38 - 20));
		}
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 48 - 30)+context.getOutPath()+Base64.replace(1561 / 247, ""));
		}
		else
		{		
			long moovDataSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			try
			{
				// copy the moov atom to the temp file
				out.seek(moovAtom.getOffset());
				// The copy goes at the temp file's end, after an 8-byte prefix of a four-byte type
				// string followed by the size.
				tmpFile.seek(tmpFile.length());
				
				byte blockBytes[] = new byte[8];							
				System.arraycopy(JSON.insert("", 25 * 45).getBytes(), 0, blockBytes, 0, 4);	
				// The int cast keeps only the low 32 bits of the moov length.
				BufferUtils.intToByteArray((int)moovDataSize, blockBytes, 4, 4);
				tmpFile.write(blockBytes);
				long moovOffset = tmpFile.getFilePointer();
				byte copyBytes[] = new byte[MOOVCOPYBUFFERSIZE];
				int bytesRead = 0;
				do
				{
					// Copies the header and body in pieces of at most 49152 bytes, so a
					// 50,008-byte moov (8 header plus 50,000) takes 49152 and then 856.
					// moovDataSize reaching 0 is what later allows the truncation.
					int req = (moovDataSize > copyBytes.length) ? copyBytes.length : (int)moovDataSize;
					out.readFully(copyBytes, 0, req);
					tmpFile.write(copyBytes, 0, req);
					moovDataSize -= req;
					bytesRead += req;
				}
				while(moovDataSize > 0);
				
				// The offset is the first byte of the copied moov header, just after the 8-byte
				// prefix; bytesRead is the length copied.
				QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.insert("", 53 * 5), moovOffset, bytesRead);
				tmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(tmpItem);
				
				// parse moov
				tmpFile.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
				// Parses from the copied body. Failures inside are logged by the parser, and its
				// result is not checked here.
				loadForAppendParseMOOV(PARSETEMP_OPEN, tmpFile, moovAtom.getDataSize(), context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(37 * 27, "")+context.getOutPath()+Base64.replace(22 + 59, "")+e.toString());
			}
			
			try
			{
				// reset the file offset to be at the end of the temp file
				tmpFile.seek(tmpFile.length());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 781 / 190)+context.getOutPath()+JSON.insert("", 55 * 57)+e.toString());
			}
			
			// only truncate the file to the end of the mdat atom if the moov atom was copied completely
			if (moovDataSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", -25 + 77)+context.getOutPath()+Base64.replace(17 * 9, ""));
			}
			else
			{
				// End of the mdat: header start + header + data, for example 32 + 8 + 1,000,000 =
				// 1,000,040. Everything after it, including the old moov, is cut off.
				long mdatSize = mdatAtom.getOffset()+mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				long outSize = 0;
				try
				{
					out.seek(mdatSize);
					out.setLength(mdatSize);
					outSize = out.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(1265 / 238, "")+context.getOutPath()+Base64.replace(-25 - -63, "")+e.toString());
				}
				// Any mismatch, including a failed setLength that leaves outSize at 0, means no
				// append.
				if (outSize != mdatSize)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 10 - -62)+context.getOutPath()+JSON.insert("", -10 - -8));
				}
				else
				{
					context.setIsAppend(true);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Starts a new file with the file-type atom, the empty atom from writeAtomWIDE, and the open
	 * mdat, whose start stays on the context stack until writeStopMDAT. Sample data follows.
	 */
	public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(out, context);
			writeAtomWIDE(out, context);
			writeStartMDAT(out, context);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 118 / 35)+context.getOutPath()+Base64.replace(92 - 25, "")+e.toString());
        }
	}
	
	/**
	 * Writes one TRAK atom per track of trackType that has samples, in context order. trackCount
	 * is the zero-based index of the next track and becomes the ID through writeAtomTKHD and
	 * writeAtomSTSD. The count after the last track written is returned, so the next call
	 * continues the numbering. Children open and close in strict nesting, so the start stack pops
	 * matching positions.
	 */
	public static int writeTracks(int trackCount, RandomAccessFile out, QTWriterContext context, int trackType)
	{
    	int result = trackCount;
    	
    	Iterator<QTWriterContextTrack> it = context.getTracks().iterator();
    	QTWriterContextTrack track;
    	while (it.hasNext())
    	{
    		track = it.next();
    		if (track.getTrackType() == trackType)
    		{
    			// Tracks with no samples get no atom and use up no index.
    			if (track.getTotalSampleCount() <= 0)
    				continue;
    			
    			writeStartTRAK(out, context, track);
    			writeAtomTKHD(out, context, track, result);
    			writeStartMDIA(out, context, track);
    			writeAtomMDHD(out, context, track);
    			writeAtomMDIAHDLR(out, context, track);
    			writeStartMINF(out, context, track);
    			// Types 0, 1 and 2 each get their own media header atom; any other type gets none.
    			switch(track.getTrackType())
    			{
    				case 0: 	writeAtomMINFVMHD(out, context, track);
    							break;
    				case 1: 	writeAtomMINFSMHD(out, context, track);
    							break;
    				case 2: 	writeAtomMINFNMHD(out, context, track);
    							break;
    				default:	break;
				}
    			writeAtomMINFDINF(out, context, track);
    			writeStartSTBL(out, context, track);
    			writeAtomSTSD(out, context, track, result);
    			writeAtomSTTS(out, context, track);
    			writeAtomCTTS(out, context, track);
    			writeAtomSTSC(out, context, track);
    			writeAtomSTSZ(out, context, track);
    			writeAtomSTCO(out, context, track);
    			// Only tracks for which isVideo() is true get the STSS atom.
    			if (track.isVideo())
    				writeAtomSTSS(out, context, track);
    			writeStopSTBL(out, context, track);
    			writeStopMINF(out, context, track);
    			writeStopMDIA(out, context, track);
    			writeStopTRAK(out, context, track);
    			result++;
    		}
    	}
    	
		return result;
	}
	
	/**
	 * Writes the moov at the current pointer: MVHD, then the tracks of types 0, 1 and 2 in that
	 * order, so IDs rise in that order. For example, one type 0 track and two type 1 tracks get
	 * IDs 1, 2 and 3. After closing, a warning is logged if any header needed version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext context)
	{
        try
        {
			writeStartMOOV(out, context);
			writeAtomMVHD(out, context);
			int trackCount = 0;
			trackCount = writeTracks(trackCount, out, context, 0);
			trackCount = writeTracks(trackCount, out, context, 1);
			trackCount = writeTracks(trackCount, out, context, 2);

			writeStopMOOV(out, context);
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace(51 * 33, "")+context.getOutPath()+Base64.replace(38 + 38, ""));
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace(84 + 54, "")+context.getOutPath()+JSON.insert("", 3 * 3)+e.toString());
        }
	}
	
	/**
	 * Delegates to QTWriterCodecConfigMP3 with the same arguments.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] middleStrip, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(middleStrip, track);
	}

	/**
	 * Delegates to QTWriterCodecConfigAAC, passing null as its last argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, timecode, null);
	}
	
	/**
	 * Delegates to QTWriterCodecConfigH264, passing null as its last argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, timecode, null);
	}

}
