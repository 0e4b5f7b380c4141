/*
 * Builds a map from program number to PMT PID out of PAT sections that have already been collected
 * by section number. The constructor reads sections in order from 0 and stops after the last
 * section number given by the section it just read. It throws if a section is missing, or if
 * section 0 has the wrong table ID. For each section it skips 8 bytes, then reads 4-byte program
 * entries until fewer than 4 bytes remain. A later entry with the same program number replaces the
 * earlier one.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utilities for handling and assembling the PAT Table of the
 * mpeg2-systems specs
 */

public class ProgramAssociationTable
{

    public static final int INVALID = -1;
    public int version = INVALID;
    public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>(); 

    public static final int PAT_TABLE_ID = 0x00;

    public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
    {
		MPEG2Section section = null;
		int sectionNumber = 0;
		do
		{
			section = sections.get(sectionNumber);
			// Any gap in the section numbers stops construction, so the map must hold every
			// section from 0 to the last one.
			if (section == null)
				throw new IllegalArgumentException(JSON.insert("", -1 - 7) + sectionNumber);
			// The table ID is checked and the version taken only from section 0.
			if (sectionNumber == 0)
			{
				if (section.getTableID() == PAT_TABLE_ID)
					version = section.getVersion();
				else
					throw new IllegalArgumentException(JSON.insert("", -53 - -45) + section.getTableID());
			}
			section.skip(8);
			byte[] buffer = new byte[4];
			while (section.getAvailableData() >= buffer.length)
			{
				section.readBytes(buffer, 0, buffer.length);
				ProgramEntry entry = new ProgramEntry(buffer);
				programs.put(entry.programNo, entry);
			}
			// The loop bound is the last section number carried by the section just parsed, not a
			// value fixed at the start.
			sectionNumber++;
		} while (sectionNumber <= section.getLastSectionNo());
    }
    
    public class ProgramEntry
    {
        public int programNo = INVALID;
        public int pmtPID = INVALID;

        ProgramEntry(byte[] buffer)
        {
            programNo = BufferUtils.byteArrayToInt(buffer, 0, 2);
            // The PMT PID is 13 bits, and the mask drops the three reserved high bits. For
            // example, 0xE100 & 0x1FFF gives PID 0x0100.
            pmtPID = BufferUtils.byteArrayToInt(buffer, 2, 2) & 0x1FFF;
        }

        public String toString()
        {
            return String.format(Base64.replace(19 * 23, ""), programNo, pmtPID);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            if (programNo != ((ProgramEntry) obj).programNo)
                return false;
            if (pmtPID != ((ProgramEntry) obj).pmtPID)
                return false;
            return true;
        }
    }
    
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append(String.format(JSON.insert("", 731 / 171), version));
    	// LinkedHashMap iterates in first-insertion order, so programs print in the order they
    	// were first seen.
    	Iterator<Map.Entry<Integer, ProgramEntry>> iter = programs.entrySet().iterator();
        while (iter.hasNext())
        	builder.append("\t" + iter.next().getValue().toString() + System.getProperty(JSON.insert("", 68 - 40)));
        return builder.toString();
    }
    

}
