/*
 * Returns the first metadata buffer of a media reader, either as single-line Base64 text or as raw
 * bytes; each method yields null when there is no buffer or reading fails, and logs the failure.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader reader)
    {
		String metadata = null;
		List<ByteBuffer> buf = reader.getMetadata();

		try
		{
			// Only the first buffer is used, and array() hands over the whole backing array
			// regardless of position and limit.
			if (buf.size() > 0)
				metadata = Base64.encodeBytes(buf.get(0).array(),Base64.DONT_BREAK_LINES);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.replace(41 * 31, "") + e.toString());
		}
		return metadata;
    }
	
	public static byte[] extractMetaDataBytes(IMediaReader reader)
    {
		byte[] metadata = null;
		List<ByteBuffer> buf = reader.getMetadata();

		try
		{
			if (buf.size() > 0)
				metadata = buf.get(0).array();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.replace(110 + 71, "") + e.toString());
		}
		return metadata;
    }

}
