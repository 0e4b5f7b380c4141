// Stands in for the network library's ProtocolEncoder (org.apache.mina.filter.codec.ProtocolEncoder).
package org.apache.mina.filter.codec;

import org.apache.mina.common.IoSession;

/**
 * Has no dispose method, unlike the library's ProtocolEncoder.
 */
public interface ProtocolEncoder
{
	void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
