/*
 * Adds to a media reader the two steps that segmented HTTP serving needs. The first fills an index
 * from the file. The second writes one index item's media into a chunk, taking flags for audio,
 * the chunk duration, ID3 frames for audio and video, an optional encryptor and client
 * segmentation.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean addAudio, long chunkDuration, ID3Frames audioTag, ID3Frames videoTag, ICupertinoEncryptor encryptor, boolean isClientSegmented);
}
