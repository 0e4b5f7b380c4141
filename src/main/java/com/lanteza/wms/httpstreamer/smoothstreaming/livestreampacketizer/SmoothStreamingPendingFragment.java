/*
 * A pending fragment extended with an accumulated duration, audio or video media info, and
 * PlayReady sample data; all are zero or null until assigned.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	public long durationAccum = 0;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
