/*
 * Holds a frame body as an uninterpreted byte copy, used by the base parser for ids it does not
 * otherwise recognise, and writes that copy back unchanged.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase {
	private byte[] rawData = null;

	public ID3V2FrameRawBytes(String idStr, int flags) {
		super(idStr, flags);
	}
	
	public ID3V2FrameRawBytes(String idStr) {
		super(idStr, FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buffer, int startIndex) {
		int byteCount = 0;
		try
		{
			if (rawData != null)
			{
				System.arraycopy(rawData, 0, buffer, startIndex+byteCount, rawData.length);
				byteCount += rawData.length;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 26 - 61) + e.toString());
		}
		
		return byteCount;
	}

	@Override
	public void deserializeBody(byte[] buffer, int startIndex, int maxIndex) {
		
		// An empty body leaves rawData as it was. Unlike the other frames there is no try/catch
		// here, so a copy failure propagates to the caller.
		int len = maxIndex-startIndex;
		if (startIndex < maxIndex)
		{
			rawData = new byte[len];
			System.arraycopy(buffer, startIndex, rawData, 0, len);
		}
		
	}

	@Override
	public int getBodySize() {
		// Null data counts as an empty body, so the frame is then just its 10-byte header.
		return (rawData==null?0:rawData.length);
	}
	
	
}
