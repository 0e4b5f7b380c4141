/*
 * Options and shared state for one parse: client id, buffer size for index tables, which track
 * kinds to parse, the reader that index tables read through with a count of its users, and a
 * running track index. The count only ever increases here.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.FastTypeBuffer;

public class QTParseContext
{
	/**
	 * -1 until a caller sets it.
	 */
	private int clientId = -1;
	private int indexBufferSize = FastTypeBuffer.DEFAULT_BUFFER_SIZE;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	/*
	 * reader that large sample tables stay on (read in buffers as needed instead of loaded)
	 */
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	/*
	 * number of tables that still read through the index reader; it is kept open while this is above zero
	 */
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Returns the value before the increment, so calls hand out 0, 1, 2 in order.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
