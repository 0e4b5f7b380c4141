/*
 * MINA demux encoder for raw outbound buffers. It advertises ByteBuffer as its single message
 * type, and encode writes the given buffer to the output unchanged. The constructor, encode and
 * getMessageTypes each log a fixed info message.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	private static final Set messageTypes;
	
	static
	{
		Set types = new HashSet();
		types.add(ByteBuffer.class);
		// Wrapped unmodifiable so callers of getMessageTypes cannot alter the one shared static
		// set.
		messageTypes = Collections.unmodifiableSet(types);
	}

	public MediaCasterEncoder()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace(-41- 5,""));
    }
    
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace(61 * 31,""));
    	// The demux factory routes only the advertised ByteBuffer type here; any other object
    	// would fail this cast.
    	ByteBuffer buffer = (ByteBuffer)message;
    	out.write(buffer);
    }

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.replace(1095 / 229,""));
		return messageTypes;
	}
}
