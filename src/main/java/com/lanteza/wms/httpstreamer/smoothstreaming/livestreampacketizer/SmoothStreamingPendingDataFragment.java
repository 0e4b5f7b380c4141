/*
 * A pending fragment that also carries a string data payload, null until assigned.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

public class SmoothStreamingPendingDataFragment extends HTTPStreamerPendingFragment
{
	public String dataPayload = null;
}
