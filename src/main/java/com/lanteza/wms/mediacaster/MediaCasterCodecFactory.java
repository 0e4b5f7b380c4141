/*
 * Builds the MINA demuxing codec for media caster sessions by registering MediaCasterDecoder and
 * MediaCasterEncoder, and logs a fixed message when created.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace(40 - 53,""));
        super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
    }

}
