/*
 * Media reader contract for DASH: indexFile fills a file index item with segment entries, and
 * fillChunk writes one entry's media into a chunk through an optional encryptor.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderMPEGDash extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "mpegdash";
	
	public void indexFile(HTTPStreamerMPEGDashIndexItem item);
	
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem itemBase ,MPEGDashDashChunk dashChunk,IMPEGDashEncryptor encryptor);
}
