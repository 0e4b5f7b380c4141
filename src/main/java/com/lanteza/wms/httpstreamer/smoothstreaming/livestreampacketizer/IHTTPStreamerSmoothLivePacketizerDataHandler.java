/*
 * Callback that receives AMF packets through onFillChunkDataPacket.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(AMFPacket packet);
}
