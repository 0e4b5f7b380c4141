/*
 * A MINA demuxing codec factory that registers the RTMP request decoder and the response encoder.
 * Server installs it as each host port's rtmpCodec filter.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
