/*
 * Receives the results of demultiplexing a transport stream. These are parsed PAT, PMT and splice
 * information tables, adaptation fields, and audio or video payloads with their packet, payload
 * length and PES header. The remaining methods let the parsing code log through the listener and
 * check logThrottleDoLog first.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);

	public void pmtAvailable(ProgramMapTable pmt);

	public void sitAvailable(SpliceInformationTable sit);

	public void adaptationFieldAvailable(AdaptationField adaptationField);

	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHdr);

	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHdr);

	public boolean logThrottleDoLog();

	public void logError(String msg);

	public void logWarn(String msg);

	public void logInfo(String msg);

	public void logDebug(String msg);
}
