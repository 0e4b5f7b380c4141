/*
 * Supplies a data track's description and, through getTrackData, the track's data as a string for
 * a given timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();
	public String getTrackData(long timecode);
}
