// Stands in for the network library's ProtocolDecoder (org.apache.mina.filter.codec.ProtocolDecoder).
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Has no dispose method, unlike the library's ProtocolDecoder.
 */
public interface ProtocolDecoder
{
	void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
