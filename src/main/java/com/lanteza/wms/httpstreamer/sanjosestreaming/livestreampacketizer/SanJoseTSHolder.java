/*
 * A CupertinoTSHolder built from a type, codec, byte range and timecode, always passing 0 as the
 * last constructor argument.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;

public class SanJoseTSHolder extends CupertinoTSHolder
{
	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		super(type, codec, block, offset, len, timecode, 0);
	}
}
