/*
 * Extends the VOD callbacks with a call per data packet during chunk filling, passing the packet
 * and its ID3 frames along with the index, item, chunk and audio-only flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, AMFPacket packet, ID3Frames id3Frames);
}
