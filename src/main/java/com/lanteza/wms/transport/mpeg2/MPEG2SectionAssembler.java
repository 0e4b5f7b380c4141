package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
    public static final int INVALID = -1;
    private MPEG2Section currentSection = null;
    private boolean headerNotified = false;
    private boolean discontinuity = false;
    private int lastContinuityCounter = INVALID;
    private int headerLengthMin = 3; // minimum number of bytes required on current section before any header listeners are notified
    private boolean adaptationFieldPresent = false; // adaptation fields are passed to listeners only when set
    public List<IMPEG2SectionListener> listeners = new ArrayList<>();

    /**
     * 
     * @param sectionNumberOffset values below 3 are raised to 3 - must be enough to include the section beginning ID and length. 
     */
    public void setHeaderLengthMin(int sectionNumberOffset)
    {
    	if (sectionNumberOffset < 3)
    		sectionNumberOffset = 3;
        this.headerLengthMin = sectionNumberOffset;
    }
 
    private final void handleAdaptationField(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet)
    {
        if (adaptationFieldPresent)
        {
        	AdaptationField ad = mpeg2Packet.adaptationFieldRead();
    		for(IMPEG2SectionListener listener : listeners)
    			listener.adaptationHeader(ad);    		
        }
        else
        {
        	int ret = mpeg2Packet.payloadRead();
        	if (ret > 0) //skip adaptation field if exists
        		mpeg2Packet.payloadSkip(ret);        		
        }
    }
    
    private final void notifyHeaderListeners()
    {
    	boolean wanted = false;
        if (currentSection.bytesWritten() >= headerLengthMin)
        {
            if (!headerNotified)
            {
            	for(ListIterator<IMPEG2SectionListener> iter = listeners.listIterator() ; iter.hasNext() ; )
    				wanted |= (iter.next()).headerNotify( currentSection ); // notice wanted will be true if listener is wanted.
    			headerNotified = true;
            }
            // clear current section if no header listener is interested in it
            if (!wanted)
            {
        		currentSection = null;
        		headerNotified = false;
            }
        }
    }

    private final void notifySectionIfComplete()
    {
        if (currentSection != null && currentSection.getSectionLength() != INVALID
                && currentSection.getSectionLength() + 3 <= currentSection.bytesWritten())
        {
            for (ListIterator<IMPEG2SectionListener> iter = listeners.listIterator(); iter.hasNext();)
                iter.next().sectionNotify(currentSection, discontinuity);
            currentSection = null;
            headerNotified = false;
            discontinuity = false;
        }
    }

    private final void checkContinuity(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet)
    {
        // If this is first packet of section then the continuity counter from the previous section would have set lastContinuityCounter hence okay to check for match.
        if (lastContinuityCounter != INVALID || currentSection != null)
        {
            if (mpeg2Packet.continuityCounter != (lastContinuityCounter + 1) % 16)
                discontinuity = true;
        }
        lastContinuityCounter = mpeg2Packet.continuityCounter;        
    }
    
    public void notifyAdaptationHeaders(boolean value)
    {
    }

    @Override
    public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet) throws IOException
    {
        checkContinuity(mpeg2Packet);
      
        if ( (mpeg2Packet.adaptationFieldControl & 0x2) == 0x2)
        {
            handleAdaptationField(mpeg2Packet);
            if (mpeg2Packet.adaptationFieldControl == 0x2)
                return; // no payload in packet
        }

        if (mpeg2Packet.PUSI)
        {
            // finish off section - if available
            int avail = mpeg2Packet.payloadRead();
            if (currentSection != null)
            {
                if (avail > 0)
                {
                    byte[] ioBuffer = new byte[avail];
                    mpeg2Packet.payloadRead(ioBuffer, 0, avail);
                    currentSection.write(ioBuffer);
                }
                if (!headerNotified) // if still need to notify listeners
                    notifyHeaderListeners();
                notifySectionIfComplete();
            }
            else
                mpeg2Packet.payloadSkip(avail);
        }
        // there should be no more data for the current section - if there is, it's a discontinuity or new sections appearing in the packet
        final int avail = mpeg2Packet.payloadAvailable();
        if (avail > 0)
        {
            int start = 0;
            byte[] ioBuffer = new byte[avail];
            mpeg2Packet.payloadRead(ioBuffer, start, avail - start);
            do
            {
                // next section(s) in data
                if (mpeg2Packet.PUSI && currentSection == null)
                    currentSection = new MPEG2Section();
                
                if (currentSection == null)
                	break;
                
                start += currentSection.write(Arrays.copyOfRange(ioBuffer, start, avail));
                if (!headerNotified) // if still need to notify listeners
                    notifyHeaderListeners();
                notifySectionIfComplete();
            }
            // section is complete - continue with next one
            while ((start < avail) && ioBuffer[start] != (byte) 0xFF); // loop while data remains and the next byte is not 0xFF stuffing
        }
    }
}
