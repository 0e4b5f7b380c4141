/*
 * San Jose media reader. indexFile indexes the file for an index item, and fillChunk fills a chunk
 * for a stream item and index item with a given packet size.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);

	public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunkData, int packetSize);
}
