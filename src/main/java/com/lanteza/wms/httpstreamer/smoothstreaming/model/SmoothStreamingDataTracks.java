/*
 * Keeps a lock object handed in by the caller and an initially empty list of data tracks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
