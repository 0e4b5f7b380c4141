/*
 * Plain value object for one container manifest entry: each attribute parsed from the XML is held
 * in a public field, with no checks or conversion, so later code can build a typed manifest entry
 * from it.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.JSON;

public class DvrEntryHolder {
	
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;	// base64 encoded
	public String videoCodec;	// base64 encoded
	public String metadata; 	// base64 encoded
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	public String encBase64;

	public DvrEntryHolder(int _index, int _type, long _start, long _stop, int _size, String _path, String _audioCodec, String _videoCodec, String _metadata, long _dvrTime, long _packetTime, int _chunkIndex, long _utcTime, String _name, String _encBase64)
	{
		index = _index;
		type = _type;
		start = _start;
		stop = _stop;
		size = _size;
		path = _path;
		audioCodec = _audioCodec;
		videoCodec = _videoCodec;
		metadata = _metadata;
		dvrTime = _dvrTime;
		packetTime = _packetTime;
		chunkIndex = _chunkIndex;
		utcTime = _utcTime;
		name = _name;
		encBase64 = _encBase64;
	}
	
	public String toString()
	{
		// The fields are passed in an order that differs from their declaration order, so this
		// argument list must stay in step with the placeholders in the format pattern.
		return String.format(JSON.insert("", 646 / 94), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}
