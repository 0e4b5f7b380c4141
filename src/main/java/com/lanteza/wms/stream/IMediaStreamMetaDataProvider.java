/*
 * Hook called at stream start with a raw list of metadata packets and a timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataPackets, long timecode);
}
