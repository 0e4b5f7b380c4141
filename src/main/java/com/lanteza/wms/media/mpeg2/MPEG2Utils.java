/*
 * Parses MPEG-2 video carried in RTP packets by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads the sequence header and optional sequence extension into an
 * MPEG2CodecConfigInfo, and extractCodecBytes copies those same units out of a packet as codec
 * config. The list form of formatPacket splits a packet into one packet per picture, tags each
 * with a frame type taken from its picture coding type, and spaces their timestamps using the
 * frame rate from the sequence header. The byte[] form only tags the packet by its first picture.
 * debugPacket prints where each known start code sits.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils 
{
	/**
	 * This table is empty, so decodeConfigBytes never sets aspect_num or aspect_den, and the
	 * display size ends up equal to the frame size.
	 */
	static public final int ff_mpeg2_aspect[][] = {};
	
	static public final double ff_mpeg1_aspect[] = 
		new double[] 
		{ 
			0.0, 1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935,
			0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015
		};
	
	/**
	 * Indexed by the 4-bit frame rate code; each row is numerator then denominator, so code 4
	 * gives 30000/1001, about 29.97. Row 0 has denominator 0 and codes 9 to 15 run past the end;
	 * callers guard against both.
	 */
	static public final int ff_frame_rate_tab[][] = 
		new int[][] 
		{ 
			{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001},
			{30, 1}, {50, 1}, {60000, 1001}, {60, 1}
		};
	
	static long lastTimestamp = -1;
	
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data,int offset,int length)
    {
		MPEG2CodecConfigInfo info = new MPEG2CodecConfigInfo();
		
		int i,j;
		// Scanning continues after a parsed header, so when a packet holds several sequence
		// headers the values from the last one win.
		for(i=0;i<length-5;i++)
		{
			// check for sequence header                                                                
			if (	data[i+offset+0] != 0 ||
					data[i+offset+1] != 0 ||
					data[i+offset+2] != 1 ||
					data[i+offset+3] != (byte)0xB3)
				continue;

			// These are the bytes after the four-byte start code. They are copied so that
			// BitReader begins at the header's first bit.
			int sz = length - (i+4);
			if (sz <= 0)
				break;
			
			byte[] tmpConfig = new byte[sz];
			System.arraycopy(data,i+offset+4,tmpConfig,0,tmpConfig.length);
					
			BitReader r = new BitReader(tmpConfig);
	
			// Width and height are 12 bits each; the sequence extension can later add two high
			// bits to each.
			info.frameWidth = r.getInt(12);
			info.frameHeight = r.getInt(12);
			info.aspect_ratio_info = r.getInt(4);
			if (info.aspect_ratio_info < ff_mpeg2_aspect.length)
			{
				info.aspect_num = ff_mpeg2_aspect[info.aspect_ratio_info][0];
				info.aspect_den = ff_mpeg2_aspect[info.aspect_ratio_info][1];
			}
			info.frame_rate_index = r.getInt(4);
			if (info.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[info.frame_rate_index][1] > 0)
				info.frameRate = ((double)ff_frame_rate_tab[info.frame_rate_index][0] / (double)ff_frame_rate_tab[info.frame_rate_index][1]);
					
			// skip the rest of the header
			j = 0;
			// Together these skip 29 bits: 18 of bit rate, one marker bit and 10 of buffer size.
			j += 18; // bit_rate
			j += 1; // marker
			j += 10; // buffer_size
			r.skip(j);
			r.skip(1); // constrained_parameter_flag
			
			// Each of the two quantiser-matrix flags, when set, is followed by a 64-byte matrix
			// that is skipped.
			j=r.getInt(1);
			if (j>0)
			{
				j = 0;
				j += 8*64;
				r.skip(j);				
			}
			
			j=r.getInt(1);
			if (j>0)
			{
				j = 0;
				j += 8*64;
				r.skip(j);				
			}
			
			// A header with nothing after it ends the scan before any extension read.
			if (r.remaining() <= 0)
				break;
	
			// The 32-bit extension start code is read as two 16-bit halves: 0x0000 is discarded
			// here and 0x01B5 is checked next.
			r.getInt(16); // extension start
	
			j = r.getInt(16);
			if (j == 0x1B5) // sequence extension start
			{
				j = 0;
				j += 4; // sequence extension id
				r.skip(j);
			
				info.escx = r.getInt(1);
				info.profile = r.getInt(3);
				info.level = r.getInt(4);
				info.progressive = r.getInt(1) > 0;
				
				j = 0;
				j += 2; // chroma format
				r.skip(j);
				
				// A nonzero 2-bit extension supplies bits 12 and 13, so width 0x780 with extension
				// 1 becomes 0x1780.
				j = r.getInt(2); // horizontal_size_value_ext
				if (j > 0)
					info.frameWidth = (j << 12) | info.frameWidth;
				
		        j = r.getInt(2); //vertical_size_value_ext                                                                     
		        if (j > 0)
		        	info.frameHeight = (j << 12) | info.frameHeight;
			}
		}
		
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_num > 0 && info.aspect_den > 0)
			info.displayWidth = (info.displayHeight * info.aspect_num) / info.aspect_den;

		return info;
    }

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return null;

		boolean headerFound = false;
		
		PacketFragment fs;
		int   fsOffset = -1;
		List<PacketFragment> nalList = new ArrayList<PacketFragment>();
		int   totalLen = 0;
		int   pos = 0;
		
		int   offset = 0;
		int   len = size;
		
		boolean foundHeader = false;
		
		// Each start code of type 0xB0 to 0xBF, 0x00, 0x01 or 0xAF closes the segment begun at
		// fsOffset. A segment is kept if it is a sequence header (B3), or an extension (B5)
		// directly after a kept header. foundHeader is true only right after a B3, so at most one
		// extension is kept per header.
		for (pos = 0; pos < offset+len-5; pos++)
		{
			if (data[pos+0] == 0 && 
				data[pos+1] == 0 && 
				data[pos+2] == 1 &&
				((data[pos+3]&0xF0) == 0xB0 || data[pos+3] == 0x00 || data[pos+3] == 0x01 || data[pos+3] == (byte)0xAF))
			{
				if (fsOffset >= 0)
				{
					if (data[fsOffset+0] == 0 && 
						data[fsOffset+1] == 0 && 
						data[fsOffset+2] == 1 &&
						(data[fsOffset+3] == (byte)0xB3 || data[fsOffset+3] == (byte)0xB5))
					{
						if (data[fsOffset+3] == (byte)0xB3)
							headerFound = true;
						
						if (data[fsOffset+3] == (byte)0xB3 || foundHeader)
						{
							fs = new PacketFragment(data,fsOffset,pos-fsOffset);
							nalList.add(fs);
							
							totalLen += pos-fsOffset;
						}
						
						if (data[fsOffset+3] == (byte)0xB3)
							foundHeader = true;
						else
							foundHeader = false;
					}
					else
						foundHeader = false;
				}
				
				fsOffset = pos;
			}
		}
		
		// Inside the loop a segment is closed only when the next start code appears, so the final
		// segment, which runs to the packet end, is checked here with the same rules.
		if (fsOffset >= 0 && 
			data[fsOffset+0] == 0 && 
			data[fsOffset+1] == 0 && 
			data[fsOffset+2] == 1 &&
			(data[fsOffset+3] == (byte)0xB3 || data[fsOffset+3] == (byte)0xB5))
		{
			if (data[fsOffset+3] == (byte)0xB3)
				headerFound = true;
			
			if (data[fsOffset+3] == (byte)0xB3 || foundHeader)
			{
				fs = new PacketFragment(data,fsOffset,size-fsOffset);
				nalList.add(fs);
				
				totalLen += size-fsOffset;
			}
		}
		
		byte[] config = null;
		// Null unless a sequence header was found. For a packet holding B3, B5, B8 and then 00
		// units, the result is the B3 and B5 units joined in order.
		if (headerFound && nalList.size() >= 1)
		{
			config = new byte[totalLen];
			
			int configOffset = 0;
			Iterator<PacketFragment> nals = nalList.iterator();
			while(nals.hasNext())
			{
				fs = nals.next();
				System.arraycopy(fs.getBuffer(),fs.getOffset(),config,configOffset,fs.getLen());
				configOffset += fs.getLen();
			}
		}
		return config;
	}

	public static void debugPacket(RTPPacket packet)
	{
		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return;
		
		// Keys are the four start-code bytes read as one number, so a hit at offset i reports
		// where that start code sits.
		Map<Long,String> dbgMap = new HashMap<Long,String>();
		dbgMap.put(new Long(0x1B7),Base64.replace(3 - -25, ""));
		dbgMap.put(new Long(0x1B3),JSON.insert("", 25 * 45));
		dbgMap.put(new Long(0x1B8),JSON.insert("", 27 * 29));
		dbgMap.put(new Long(0x100),Base64.replace(90 + 64, ""));
		dbgMap.put(new Long(0x101),Base64.replace(555 / 151, ""));
		dbgMap.put(new Long(0x1AF),Base64.replace(57 * 31, ""));
		dbgMap.put(new Long(0x1B5),JSON.insert("", 9 * 29));
		dbgMap.put(new Long(0x1B2),JSON.insert("", -41 - 58));
		
		int i = 0;
		long x;
		StringBuffer dbg = new StringBuffer();
		dbg.append(Base64.replace(12 - 20, "") + packet.getTimecode() + Base64.replace(63 * 17, "") + packet.getTimeoffset() + JSON.insert("", 1105 / 203));
		String dbgEntry = null;
		int frameType = 2; // interframe
		for(i=0;i<size-3;i++)
		{
			x = BufferUtils.byteArrayToLong(data, i, 4);
			dbgEntry = dbgMap.get(new Long(x));
			if (dbgEntry != null)
			{
				dbg.append(dbgEntry + JSON.insert("", 27 * 41) + i + "\n");
			}
			
			// At each picture start code, the 10-bit temporal reference is skipped and the 3-bit
			// coding type is read: 1 is a keyframe, 3 or 4 is disposable, anything else an
			// interframe. A later picture overwrites the type found earlier.
			if (data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == 0)
			{
				BitReader bitCoder = new BitReader(data,i+4, data.length-(i+4));
				bitCoder.skip(10); // temporal-ref
				int picCodingType = bitCoder.getInt(3);
				if (picCodingType == 1)
					frameType = 1; // keyframe
				else if (picCodingType == 3 || picCodingType == 4)
					frameType = 3; // disposable interframe
			}
		}
		
		dbg.append(JSON.insert("", 241 / 47));
		// One placeholder substring in the built text is replaced with FLVUtils' name for the last
		// frame type found.
		System.out.println(
				dbg.toString().replace(
					Base64.replace(288 / 70, ""),
					FLVUtils.frameTypeToString(frameType)
				)
			);
	}
	
	public static List<RTPPacket> formatPacket(RTPPacket packet, long baseTimestamp)
	{
		List<RTPPacket> newList = new ArrayList<RTPPacket>();
		
		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return newList;
		
		boolean bIsStartCode = false;
		int i = 0;
		int j = 0;
		
		int fpsnom = 0;
		int fpsden = 0;

		int pktStart = 0;
		int frameStart = -1;
		int frameType = 2; // interframe
		int frameCount = 0;
	    
	    // Steps three bytes at a time. Every 00 00 01 start code has a byte of 0 or 1 in each run
	    // of three positions, so larger bytes are skipped. A hit is confirmed by looking back up
	    // to two bytes, and i is moved to the start of the code.
	    for(i = 0; i < size - 3; i+=3 )
		{
			if((data[i]&0x0FF)>1)
				continue;
			
			bIsStartCode = false;
			for (j=0; j<=2; j++)
			{
				if(i-j<0)
					break;

				if((data[i-j+0] == 0x0 && 
					data[i-j+1] == 0x0 && data[i-j+2] == 0x1))
				{
					bIsStartCode = true;
					i-=j;
					break;
				}
			}
						
			if(bIsStartCode)
			{
				if (data[i+0] == 0x0 && data[i+1] == 0x0 && data[i+2] == 0x1 && data[i+3] == (byte)0xB3)
				{
					if (size-i>=8)
					{
						// Byte 7 of a sequence header holds the aspect code in its high nibble and
						// the frame rate code in its low one; 0x13 gives code 3, which is 25/1.
						byte r = data[i+7];
						int val = (r&0x0F);
						if (val < ff_frame_rate_tab.length) {
							fpsnom = ff_frame_rate_tab[val][0];
							fpsden = ff_frame_rate_tab[val][1];							
						}
					}
					frameStart = i;
				}
				
				if (data[i+0] == 0x0 && data[i+1] == 0x0 && data[i+2] == 0x1 && data[i+3] == (byte)0x00)
				{
					int newFrameType = 2; // interframe
					if (size-i>=6)
					{
						// Byte 4 and the top two bits of byte 5 hold the temporal reference, so
						// the next three bits are the coding type.
						int picCodingType = (data[i+5]>>3) & 0x07;
						if (picCodingType == 1)
							newFrameType = 1; // keyframe
						else if (picCodingType == 3 || picCodingType == 4)
							newFrameType = 3; // disposable interframe
					}

					// process previous frame
					// write packet into a new packet list
					frameCount++;
					// Each picture start after the first closes the previous frame, spanning
					// [pktStart, i), as a clone. If a sequence header was seen since, the frame
					// starts at that header instead, so a header at offset 0 travels with the
					// first frame.
					if(frameCount>1)
					{
						RTPPacket newPacket = packet.clone();
						
						if (frameStart >= 0)
							pktStart = frameStart;
						
						frameStart = -1;
						
						newPacket.setFrameType(frameType);
						newPacket.clearFragments();
						newPacket.addFragment(new PacketFragment(data,pktStart,i-pktStart));
						newList.add(newPacket);
					}
					
					pktStart = i;
					frameType = newFrameType;
				}
				

			}
		}
		
	    
	    // With one picture, the original packet is reused whole. With no picture start code, the
	    // list stays empty.
	    if(frameCount==1) // still need to process first frame
	    {
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(data,0,size));
			
			newList.add(packet);
	    }
	    else if(frameCount>1) // still need to process last frame
	    {
			// The last frame runs from its start to the end of the packet.
			RTPPacket newPacket = packet.clone();
			newPacket.setFrameType(frameType);
			newPacket.clearFragments();
			newPacket.addFragment(new PacketFragment(data,pktStart,size-pktStart));
			newList.add(newPacket);
			
	    	// adjust timestamps of frames
			if (fpsnom <= 0 || fpsden <= 0)
			{
				fpsnom = 25;
				fpsden = 1;
			}
			
			int dtsBFrameCount = 0;
			
			RTPPacket nextPacket = null;
	    	// Walks from the last frame down to index 1; index 0 keeps whatever timing
	    	// packet.clone() gave it. DTS is i frames after baseTimestamp, in milliseconds, so i=3
	    	// at 25/1 gives 120 ms.
	    	for(i=newList.size()-1;i>=1;i--)
	    	{
	    		nextPacket = newList.get(i);
	    		frameType = nextPacket.getFrameType();
	    		
				long dtsFrameOffset = (i * fpsden * 1000) / fpsnom;
				long ptsFrameOffset = dtsFrameOffset;
				
				// Walking backward, the code counts each run of disposable frames and gives them
				// PTS equal to DTS. The reference frame just before a run of k such frames gets a
				// PTS k+1 frames later. For I,P,B,B at 25 fps, the P at index 1 has DTS 40 ms and
				// PTS 160 ms, an offset of 120.
				if (frameType == 3)
				{
					dtsBFrameCount++;
				}
				else
				{
		    		int offsetBFrames = 0;
		    		if (dtsBFrameCount > 0)
		    			offsetBFrames = dtsBFrameCount+1;
		    		dtsBFrameCount = 0;
		    		
		    		ptsFrameOffset = ((i + offsetBFrames) * fpsden * 1000) / fpsnom;
				}
				
	    		nextPacket.setTimecodeMillis(baseTimestamp + dtsFrameOffset);
	    		nextPacket.setTimeoffset(ptsFrameOffset - dtsFrameOffset);
	    	}
	    }
		
		return newList;
	}

	public static boolean formatPacket(RTPPacket packet, byte[] data)
	{
		int size = packet.getSize();
		byte[] dataIn = packet.toArray();
		if (dataIn == null)
			return false;
		
		int frameType = 2; // interframe
		
		int i = 0;
	
	    // Only the first picture start code decides the type. Afterwards the packet keeps a single
	    // fragment covering its whole buffer, and false is returned only when the packet yields no
	    // array.
	    for(i = 0; i < size - 5; i++ )
		{
			if (dataIn[i+0] == 0x0 && dataIn[i+1] == 0x0 && dataIn[i+2] == 0x1 && dataIn[i+3] == 0x00)
			{
				if (size-i>=6)
				{
					int picCodingType = (dataIn[i+5]>>3) & 0x07;
					if (picCodingType == 1)
						frameType = 1; // keyframe
					else if (picCodingType == 3 || picCodingType == 4)
						frameType = 3; // disposable interframe
				}
				break;
			}
		}
	    	    
		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(dataIn,0,size));
			
		return true;
	}
	
}
