/*
 * Models a PMT: the program number, version, PCR PID, program-level descriptors, and per-stream
 * entries keyed by PID. The section-based constructor parses only section 0. It reads a 2-byte PCR
 * PID field and a 2-byte descriptor-length field, decodes that many bytes of program descriptors,
 * and then reads 5-byte-minimum stream entries until fewer remain. Each StreamInfo reads its own
 * type, PID and descriptor loop from the same section, so parsing is strictly sequential. toBin
 * writes only the fixed header fields up to the PCR PID, and binarySize reports that fixed size.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	public static final int PMT_TABLE_ID = 0x02;
	public static final int NO_PCR_PID = 0x01FFFF;
	public static final int INVALID = -1;
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<>();

    /**
     * Starts an empty table with program number and version at 0, so it can be serialized without
     * parsing.
     */
    public ProgramMapTable() 
    {
    	programNo = 0x00;
    	version = 0x00;
	}
    
    public ProgramMapTable(Map<Integer, MPEG2Section> sections)
    {
    	// Only section 0 is read; any further sections in the map are ignored.
    	MPEG2Section section = sections.get(0); 
    	if (section == null)
    		throw new IllegalArgumentException(Base64.replace(-31 - 52, ""));
    	if (section.getTableID() != PMT_TABLE_ID)
    		throw new IllegalArgumentException(Base64.replace(-58 - -22, "") + section.getTableID());
        programNo = section.getTableIDExtension();
        version = section.getVersion();
        section.skip(8);
        PCR_PID = section.readInt(2, 0x01FFF);
        // This is program_info_length, 12 bits. For example, a raw 0xF00A masks to 10 bytes of
        // program descriptors.
        int captured = section.readInt(2, 0x0FFF);
        
        if (captured > 0)
        {
            byte[] bytesPSI = new byte[captured];
            section.readBytes(bytesPSI, 0, captured);
            ByteBuffer psi = ByteBuffer.wrap(bytesPSI);
            // The loop ends only when decodeDescriptor moves the buffer position forward to the
            // end.
            while (psi.hasRemaining())
            {
                Descriptor descriptor = Descriptor.decodeDescriptor(psi);
                programDescriptors.put(descriptor.tag, descriptor);
            }
        }

        // A stream entry needs at least 5 bytes: type (1), PID (2) and info length (2). Fewer
        // remaining bytes end the loop.
        while (section.getAvailableData() >= 5)
        {
        	StreamInfo info = new StreamInfo(section);
        	// A repeated PID replaces the earlier entry but keeps that entry's place in insertion
        	// order.
        	streams.put(info.PID, info);
        }
    }

    public void toBin(ByteBuffer ostr)
    {
        ostr.put((byte)PMT_TABLE_ID); // table ID
        // The length excludes the table ID and the two length bytes. With binarySize() returning
        // 5, len is 3.
        int len = binarySize() - 2;
		// Shifts bind tighter than & and |, so this is 0x80 | ((len & 0x300) >> 8). With len 3 the
		// byte is 0x80.
		ostr.put((byte) (0x80 | (len & 0x300) >> 8 & 0xFF));// section syntax indicator, set length hi-bits	
		ostr.put((byte) (len & 0xFF));								 
        
        ostr.put((byte) ((programNo & 0xFF00) >> 8));
        ostr.put((byte)(programNo & 0xFF));
        
        // The version goes in bits 1 to 5 and current_next_indicator in bit 0. For example,
        // version 3 gives 0x07.
        ostr.put((byte) (1 | (version & 0x1F) << 1));
        // Section number and last section number are both written as 0, so the output is always a
        // single section.
        ostr.put((byte) 0); 
        ostr.put((byte) 0); 
       
       	int tmp = PCR_PID & 0x01FFF;
        // The upper 5 bits of the 13-bit PID go in this byte and the lower 8 bits in the next;
        // reserved bits stay 0.
        ostr.put((byte) ((tmp & 0x1F00) >> 8));
        ostr.put((byte) (tmp & 0xFF)); 	
    }

    public int binarySize()
    {
        return 5 ;
    }
    
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append(String.format(JSON.insert("", 678 / 97), version, PCR_PID));
    	Iterator<Map.Entry<Integer, ProgramMapTable.StreamInfo>> iter = streams.entrySet().iterator();
        while (iter.hasNext())
        	builder.append("\t" + iter.next().getValue().toString() + System.getProperty(JSON.insert("", 15 * 53)));
        return builder.toString();
    }
    
    public class StreamInfo
    {

		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<>();

		public StreamInfo()
		{
			
		}
		
		public StreamInfo(MPEG2Section section)
    	{
    		streamType = section.read();
    		// The 13-bit mask keeps the elementary PID; the following 12-bit field gives this
    		// stream's descriptor byte count.
    		PID = section.readInt( 2, 0x01FFF); //13 bits
            int captured = section.readInt(2, 0x0FFF); //12 bits
            
            if (captured > 0)
            {
                byte[] bytesPSI = new byte[captured];
                section.readBytes(bytesPSI, 0, captured);
                ByteBuffer psi = ByteBuffer.wrap(bytesPSI);
                // Decoding continues until the wrapped descriptor bytes are used up.
                while (psi.position()<psi.capacity()) 
                {
                	Descriptor descriptor = Descriptor.decodeDescriptor(psi);
                	descriptors.put(descriptor.tag, descriptor);
                }
            }           
    	}
    	
		public boolean isAudioStreamType()
		{
			boolean isAudio = false;
			switch (streamType)
			{
			// Stream type 6 counts as audio only if it has a descriptor with tag 0x6a or 0x7a.
			case 6: //PES packets of private headers use Descriptor tag as indicator
				isAudio = descriptors.containsKey(0x6a)|| descriptors.containsKey(0x7a);
				break;
				
			default:
				// For any other type, a positive codec code from the mapping means audio.
				isAudio = RTPDePacketizerMPEGTS.streamTypeToAudioCodec(streamType) > 0;
				break;
			}
			
			return isAudio;
		}
		
		public boolean isVideoStreamType()
		{
			return RTPDePacketizerMPEGTS.streamTypeToVideoCodec(streamType) > 0;
		}
		
    	public String toString()
    	{
    		return String.format(Base64.replace(-38 - 24, ""), streamType, PID, isAudioStreamType()?Base64.replace(76 - 42, ""):isVideoStreamType()?Base64.replace(454 / 145, ""):"");
    	}
    	
        public int binarySize()
        {
            // The size is the 5-byte stream header plus the size of every descriptor under every
            // tag.
            int s = 5;
            for (Integer descriptorTag: descriptors.keySet())
            	for (Descriptor descriptor : descriptors.get(descriptorTag))
            		s += descriptor.binarySize();
            return s;
        }
    }

}
