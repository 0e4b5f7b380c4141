/*
 * Mutable fragment record: an id, a start time (-1 when unset), a duration, a size and an untyped
 * list of frames.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerPendingFragment
{
	public long fragmentId = 0;
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
	public List frames = new ArrayList();
}
