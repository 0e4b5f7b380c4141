/*
 * Callback interface through which a handler fills ID3 frames from an AMF data packet while a
 * chunk is being built.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
