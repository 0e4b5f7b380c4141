/*
 * Checks whether a byte range holds well-formed Speex packets by walking frame headers bit by bit,
 * without decoding audio. validatePacket wraps the bytes in a bit reader and calls validateFrame
 * repeatedly until fewer than 43 bits remain. Each call consumes one narrowband frame together
 * with its wideband layers, or skips in-band data, and returns a result code. Frame sizes come
 * from the skip tables, indexed by submode numbers read from the stream.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public final static int SPEEX_MODES_NARROWBAND = 0;
	public final static int SPEEX_MODES_WIDEBAND = 1;
	public final static int SPEEX_MODES_ULTRAWIDEBAND = 2;
	
	public final static int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public final static int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	
	public final static int SPEEX_CHANNELS_MONO = 1;
	
	/**
	 * The 4 and 3 bit widths match the narrowband mode read and the wideband submode read in
	 * validateFrame.
	 */
	public final static int NB_SUBMODES       = (16);
	public final static int NB_SUBMODE_BITS   = (4);
	
	public final static int SB_SUBMODES       = (8);

	public final static int SB_SUBMODE_BITS   = (3);
	
	/**
	 * Indexed by submode: the wideband table by a 3-bit value, the narrowband table by a mode 0–8,
	 * and the in-band table by a 4-bit value. A negative wideband entry marks an invalid frame.
	 */
	public final static int INBAND_SKIP_TABLE[] = {};
	public final static int WB_SKIP_TABLE[] = {};
	public final static int NB_SKIP_TABLE[] = {};
	
    public final static int VALIDFRAMERESULT_ERROR = -1;
    public final static int VALIDFRAMERESULT_OK = 0;
    public final static int VALIDFRAMERESULT_GOODFRAME = 1;
    public final static int VALIDFRAMERESULT_ENDSEQUENCE = 2;

    /*
     * returns    1 if valid frame
     * 			   0 if no frame
     * 			  -1 if invalid frame 
     * 			   2 if end sequence 
     * 
     */
	public static int validateFrame(IBitReader reader)
	{
		// On entry, fewer than 5 bits is an error; inside the loop the same shortfall returns OK
		// once something has been consumed.
		if (reader.remaining() < 5)
		{
			return VALIDFRAMERESULT_ERROR;
		}
		
		boolean isEndSequenceFrame = false;
		int goodFrameCount = 0;
		
		while (true)
		{
			if (reader.remaining() < 5)
			{
				return VALIDFRAMERESULT_OK;
			}
			
			// Check if we're dealing with a good WideBand frame
			int sub = 0;
			int bits = 0;
			// Check for still more sub-modes
			
			while (true)
			{
				// Each wideband layer starts with a 1-bit flag set to 1, then a 3-bit submode. Its
				// table size counts those 4 bits, hence the subtraction. A third layer is
				// rejected.
				if (reader.remaining() < 4)
					break;
				
				int advanceBy = reader.getInt(1);
				
				if (advanceBy == 0)
					break;
				
				int skip = SpeexUtils.WB_SKIP_TABLE[reader.getInt(3)];
				
				if (skip < 0)
					return VALIDFRAMERESULT_ERROR;
				
				skip -= 4;
				if (reader.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
				
				reader.skip(skip);
				sub++;
				if (sub > 2)
					return VALIDFRAMERESULT_ERROR;
				
				if (reader.remaining() < 1)
					break;

				if (reader.peekInt(1) == 0)
					break;
			}
			
			boolean isGoodFrame = false;

			// After one narrowband frame is counted, the next pass reads only its wideband layers
			// and stops here, so one call covers one frame.
			if (goodFrameCount > 0)
			{
				isGoodFrame = true;
				break;
			}

			//Check if we're dealing with a good NarrowBand frame
			if (reader.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;
			
			int advanceBy = reader.getInt(4);
			
			// Mode 15 ends the sequence, 14 skips in-band data, 13 skips user data, above 8 is
			// invalid, and 0–8 are narrowband frames.
			if (advanceBy == 15)
			{
				isEndSequenceFrame = true;
				break;
			}

			if (advanceBy == 14)
			{
				if (reader.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;
				
				// Skip in-band data
				int skip = SpeexUtils.INBAND_SKIP_TABLE[reader.getInt(4)];
				
				if (reader.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;

				reader.skip(skip);
				continue;
			}
			else if (advanceBy == 13)
			{
				// Skip data whose length in bytes is given by the next 5 bits
				if (reader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				
				// The 5-bit byte count is shifted into bits; for example, 3 gives 24 bits skipped.
				int skip = reader.getInt(5) << 3;  
				if (reader.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
				
				reader.skip(skip);
				continue;
			}
			else if (advanceBy > 8)
			{
				return VALIDFRAMERESULT_ERROR;
			}
			
			int skip = SpeexUtils.NB_SKIP_TABLE[advanceBy];
			// The table size includes the 1 flag bit and 4 mode bits already read.
			skip -= 5;

			if (reader.remaining() < skip)
				return VALIDFRAMERESULT_ERROR;
			
			reader.skip(skip);
			goodFrameCount++;
			
			if (reader.remaining() < 1)
				break;
			
			if (reader.peekInt(1) == 0)
				break;
		}
			
		if (isEndSequenceFrame)
			return VALIDFRAMERESULT_ENDSEQUENCE;
		
		if (goodFrameCount > 0)
			return VALIDFRAMERESULT_GOODFRAME;
		
		return VALIDFRAMERESULT_OK;
	}
	

	/*
	 * Packet data contains 0 to n frames. Buffer contains 1-8 bits of trailing padding data (frame data of 0x00's followed by zero padding to make packet a byte boundary length).
	 * 
	 */
    public static boolean validatePacket(byte[] data, int off, int len)
	{
    	boolean validPacket = true;
    	
    	try
    	{
    		IBitReader reader = new BitReaderFast(data, off, len);
    		
			int goodFrameCount = 0;
			boolean isEndSequence = false;
			while (true)
			{
				// Below 43 bits, the tail may only be padding of at most 8 bits; more than that
				// marks the packet invalid.
				if (reader.remaining() < 43)
				{
					if (reader.remaining() > 8)
						validPacket = false;
					break;
				}
					
				// Codes 0 and 2 do not count as good frames; the loop continues until the bit
				// threshold or an error.
				int result = SpeexUtils.validateFrame(reader);
				if (result == -1)
				{
					validPacket = false;
					break;
				}
				else if (result == 2)
				{
					isEndSequence = true;
				}
				else if (result == 1)
				{
					goodFrameCount++;
				}
			}
    	}
    	catch (Exception e)
    	{
    		// An exception is logged and the current flag is returned.
    		WMSLoggerFactory.getLogger(SpeexUtils.class).error(JSON.insert("", 648 / 180) + e.toString());
    		e.printStackTrace();
    	}
    	return validPacket;
	} 
	
}
