/*
 * Live play stream whose constructor installs a LivePlayer bound to itself.
 */
package com.lanteza.wms.stream.live;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		player = new LivePlayer(this);
	}
}
