/*
 * Callback set for VOD index events: creation, init, open, indexing and destroy, plus the start
 * and end of filling each chunk. The lifecycle calls receive the index, the application context,
 * the session, the raw and resolved stream names and the extension. The chunk calls receive the
 * index, the item, the chunk and whether the chunk is audio-only, so an implementation can inspect
 * or change the chunk around filling. onDestroy receives only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String rawStreamName, String streamExt, String streamName);
	public void onInit(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String rawStreamName, String streamExt, String streamName);
	public void onOpen(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String rawStreamName, String streamExt, String streamName);
	public void onIndex(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String rawStreamName, String streamExt, String streamName);
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onDestroy(IHTTPStreamerCupertinoIndex fileIndex);
}
