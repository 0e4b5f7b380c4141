/*
 * A MediaStream whose publish and trim have empty bodies, so calling them has no effect.
 */
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
