/*
 * Lets a reader receive separate performance counters for client and stream I/O.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter counter);

	public void setStreamIOTracker(IOPerformanceCounter counter);
}
