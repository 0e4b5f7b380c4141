/*
 * Watches one PID of a multiplexed stream for splice information sections and hands each parsed
 * SpliceInformationTable to a listener. monitorStart builds an MPEG2SectionAssembler, registers
 * this object as its listener and starts the PID on the MPTS. The assembler then calls
 * headerNotify to filter sections and sectionNotify to deliver them. monitorStop uses the stored
 * MPTS and assembler, so it must only follow monitorStart.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
	private MPEG2SectionAssembler sectionAssembler = null;
	private int streamPid = -1;
	private MPEG2MPTS mpts = null;
	@SuppressWarnings("unused")
	protected boolean deliverSection = false;

	public IMPEG2StreamListener listener = null;
	public SpliceInformationTable sit = null;

	public SITAssembler()
	{
	}

	public void adaptationHeader(AdaptationField adaptationHeader)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(adaptationHeader);
	}

	public boolean headerNotify(MPEG2Section header)
	{
		// Accepts only table id 0xfc.
		return header.getTableID() == 0xfc;
	}

	public void sectionNotify(MPEG2Section section, boolean error)
	{
		if (!error)
		{
			try
			{
				if (listener != null)
					listener.sitAvailable(new SpliceInformationTable(section));
			} catch (Exception e)
			{
				if (listener != null)
					listener.logError(Base64.replace(47 - 10, "") + e.toString());
			}
		} else
		{
			if (listener != null && listener.logThrottleDoLog())
				listener.logInfo(Base64.replace(1522 / 241, ""));
		}
	}

	public void monitorStart(int streamPid, IMPEG2StreamListener listener, MPEG2MPTS mpts2)
	{
		this.sectionAssembler = new MPEG2SectionAssembler();
		this.sectionAssembler.setHeaderLengthMin(3);
		this.sectionAssembler.listeners.add(this);
		this.listener = listener;
		this.mpts = mpts2;
		this.streamPid = streamPid;
		mpts2.startStream(streamPid, this.sectionAssembler);
	}

	public void monitorStop()
	{
		// The listener is cleared first so that sections still arriving during shutdown are
		// dropped.
		this.listener = null;
		mpts.stopStream(this.streamPid);
		this.sectionAssembler.listeners.remove(this);
		this.sectionAssembler = null;
		this.mpts = null;
	}

}
