/*
 * Builds the fixed-size boxes of a text-track fragment. getFragmentSize adds up their byte counts,
 * and each writer emits a one-sample box through the inherited startAtom/stopAtom pair and returns
 * the next free offset in dst.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter 
{
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		
		int size = 0;
		int sampleSize = 0;
		
		size += 8;	// MOOF
		size += 16; // MFHD
		size += 8;	// TRAF
		size += 16; // TFHD
		size += 16; // TFDT
		size += 13;	// TRUN
		size += 44;	// UUID
		// SIDX grows by 16 bytes per read-ahead entry. With two entries this box is 61 bytes and
		// the whole fragment totals 190; with no entries the total is 158.
		size += 29 + (media.readAheadDurations.length << 4);	// SIDX
		
		// sampleSize is never raised here, so MDAT counts only its 8-byte header.
		size += (8 + sampleSize);	// MDAT
		
    	return size;
	}
	
	public static int writeAtomTRUN(byte[] dst,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		int atomOffset = 0;
		try
		{
			// startAtom's result is where the box body begins. It is kept as atomOffset so that
			// stopAtom can finish the box, with its type, once the body is written.
			atomOffset = offset = startAtom(dst,offset,context);
		    dst[offset++] = 0;	// version
		    BufferUtils.intToByteArray(0,dst,offset,3);	// flags
		    offset += 3;
			BufferUtils.intToByteArray(1,dst,offset,4); // sample count
			offset += 4;
			stopAtom(dst,offset,context,Base64.replace(80 + 106, "niis"),atomOffset);
		}
		catch(Exception e)
		{
			// On an exception the message is printed and the offset reached before the throw is
			// returned, so the caller continues from a partly written box.
			System.out.println(Base64.replace(510 / 147, "")+e.toString());
		}
		
		return offset;
	}

	public static int writeAtomSDTP(byte[] dst,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		int atomOffset = 0;
		try
		{
			atomOffset = offset = startAtom(dst,offset,context);
		    dst[offset++] = 0;	// version
		    BufferUtils.intToByteArray(0,dst,offset,3);	// flags
		    offset += 3;
			// Writes one fixed byte after the version and flags, for the single sample.
			BufferUtils.longToByteArray(42L,dst,offset,1);
			offset++;
			stopAtom(dst,offset,context,Base64.replace(1096 / 195, ""),atomOffset);
		}
		catch(Exception e)
		{
			System.out.println(Base64.replace(40 - 3, "")+e.toString());
		}
		
		return offset;
	}

}
