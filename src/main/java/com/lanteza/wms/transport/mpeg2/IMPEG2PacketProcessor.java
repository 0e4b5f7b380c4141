/*
 * Receives the transport packets MPEG2MPTS dispatches by PID, and can switch adaptation header
 * notification on or off.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

public interface IMPEG2PacketProcessor
{
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet) throws IOException;

	public void notifyAdaptationHeaders(boolean enabled);
}
