/*
 * HTTP request wrapper that exposes the underlying request message and parses the Range header
 * lazily, once, keeping the result even when it is null.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	private HTTPStreamerByteRange byteRange = null;
	private boolean byteRangeParsed = false;

	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	public boolean isByteRangeRequest()
	{
		return getByteRange() != null;
	}

	public HTTPStreamerByteRange getByteRange()
	{
		// The flag is set before parsing, so a missing or unparsable header is not parsed again on
		// later calls. Nothing here is synchronized.
		if (!byteRangeParsed)
		{
			byteRangeParsed = true;
			byteRange = parseByteRange(getHeader("range"));
		}
		return byteRange;
	}

	public static HTTPStreamerByteRange parseByteRange(String rangeStr)
	{
		if (rangeStr == null)
			return null;
		// Lowercasing makes the "bytes=" prefix match regardless of case.
		rangeStr = rangeStr.trim().toLowerCase();
		if (!rangeStr.startsWith("bytes="))
			return null;
		rangeStr = rangeStr.substring(6).trim();
		int comma = rangeStr.indexOf(',');
		// Only the first of several ranges is kept: "bytes=0-9,20-29" becomes 0-9.
		if (comma >= 0)
			rangeStr = rangeStr.substring(0, comma).trim();
		int dash = rangeStr.indexOf('-');
		if (dash < 0)
			return null;
		try
		{
			String startStr = rangeStr.substring(0, dash).trim();
			String endStr = rangeStr.substring(dash + 1).trim();
			HTTPStreamerByteRange range = new HTTPStreamerByteRange();
			if (startStr.length() == 0)
			{
				if (endStr.length() == 0)
					return null;
				// Suffix form: "bytes=-500" gives start -1 and length 500, meaning the last 500
				// bytes.
				range.setRangeStart(-1);
				range.setRangeLen(Long.parseLong(endStr));
			}
			else
			{
				long start = Long.parseLong(startStr);
				range.setRangeStart(start);
				// With no end given, as in "bytes=100-", the length is left unset on the range.
				if (endStr.length() > 0)
				{
					long end = Long.parseLong(endStr);
					if (end < start)
						return null;
					// The end is inclusive: "bytes=100-199" gives length 199 - 100 + 1 = 100.
					range.setRangeLen(end - start + 1);
				}
			}
			return range;
		}
		catch (NumberFormatException e)
		{
			// Any non-numeric part makes the whole header count as no range.
			return null;
		}
	}
}
