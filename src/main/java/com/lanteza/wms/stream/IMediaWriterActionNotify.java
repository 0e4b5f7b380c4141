/*
 * Listener that gets the metadata map when FLV metadata is added and the written File once writing
 * completes.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata);
	public void onWriteComplete(IMediaStream stream, File file);
}
