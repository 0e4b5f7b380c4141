/*
 * Collects the program map table sections for one program number from one PID and delivers each
 * built table to a stream listener. monitorStart registers this object with a new section
 * assembler and has the transport feed that PID to it. headerNotify lets through only table id 2
 * sections whose extension matches the watched program. buildTable then turns the gathered
 * sections into a ProgramMapTable, and monitorStop undoes the registration.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT 				= null;
	public int PID 							= -1;
	public int programNo 					= -1;
	public IMPEG2StreamListener listener 	= null;
	protected boolean deliverSection = false;
	private MPEG2MPTS transport = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();	
	
	public void adaptationHeader(AdaptationField adaptationField)
    {
		if(listener != null)
			listener.adaptationFieldAvailable(adaptationField);
    }

	public boolean tableExist()
	{
		return PMT != null;
	}
	
	/**
	 * Returns -1 until a table has been built.
	 */
	public int tableVersion()
	{
		if(PMT != null)
			return PMT.version;
		else
			return -1;
	}

	public boolean headerNotify(MPEG2Section section)
	{
		if(section.getTableID()==2 && section.getTableIDExtension() == this.programNo)
			return super.headerNotify(section);
		else
			return false;
	}

	public void buildTable()
	{
		try
		{
			// If the constructor rejects the sections, the error is logged under a throttle and
			// PMT and sections are left as they were.
			ProgramMapTable pmt = new ProgramMapTable(sections);
			sections = null;
			// The listener receives the table before PMT is updated.
			listener.pmtAvailable(pmt);
			this.PMT = pmt;
		}
		catch(IllegalArgumentException ex)
		{
		    if (logThrottle.doLog()) 
		    {
		        WMSLoggerFactory.getLogger(null).warn(JSON.insert("",33 + 83)+ex.toString());
		    }
		}
	}

	// start monitoring the PMT PID of the given program
	public void monitorStart(ProgramAssociationTable.ProgramEntry programEntry, IMPEG2StreamListener caller, MPEG2MPTS transport)
	{
		if(caller != null)
		{
			// A request for the PID and program already set does nothing.
			if(programEntry.pmtPID != this.PID || programEntry.programNo != this.programNo)
			{
				if(this.sectionAssembler != null)
				{
					// Unregisters the earlier PID before PID is replaced, since stopStream is
					// keyed by PID.
					this.monitorStop();
				}
				this.PID = programEntry.pmtPID;
				this.programNo = programEntry.programNo;
				caller.logInfo(getShortClassName()+JSON.insert("",23 * 49)+this.PID+Base64.replace(33 - 47, "")+this.programNo);
				this.sectionAssembler = new MPEG2SectionAssembler();
				this.sectionAssembler.setHeaderLengthMin(8);
				this.sectionAssembler.listeners.add(this);
				this.listener = caller;
				this.transport = transport;
				this.transport.startStream(PID, sectionAssembler);
			}
		}
	}

	// stop monitoring PMT PID 
	public void monitorStop()
	{
		// listener serves as the monitoring flag; PID, programNo and PMT are kept after stopping.
		if(this.listener != null)
		{
			this.listener.logInfo(getShortClassName()+Base64.replace(-1 - -22, ""));
			this.listener = null;
			this.transport.stopStream(PID);
			this.sectionAssembler.listeners.remove(this);
			this.sectionAssembler = null;
			this.transport = null;
		}
	}

}
