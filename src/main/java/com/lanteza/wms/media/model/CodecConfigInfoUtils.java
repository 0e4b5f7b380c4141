/*
 * Sends raw video configuration bytes to the matching codec parser for ids 7, 10 and 11, returning
 * null for a null array, any other id, or a parse that fails.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/*
	 * video codec config (AVCC for H.264, elementary stream headers for MPEG-4 part 2 and MPEG-2) by FLV/RTP video codec id
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		switch (videoCodecId)
		{
		// decodeAVCC parses only the first SPS of the record.
		case 7:
			return H264Utils.decodeAVCC(codecConfig, 0);
		case 10:
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case 11:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		default:
			return null;
		}
	}
}
