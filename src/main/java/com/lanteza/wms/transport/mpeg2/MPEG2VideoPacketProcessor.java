/*
 * Sends PES data for one PID to the stream listener's video callback, with the inherited current
 * packet and the PES header.
 */
package com.lanteza.wms.transport.mpeg2;

public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int PID, IMPEG2StreamListener listener)
	{
		this.PID = PID;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int PID, MPEG2PESPacket.PESHeader pesHeader)
	{
		listener.videoAvailable(currentPacket, PID, pesHeader);
	}
}
