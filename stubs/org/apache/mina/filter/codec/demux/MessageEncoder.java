// Stands in for the network library's MessageEncoder (org.apache.mina.filter.codec.demux.MessageEncoder): encodes the
// message types it names.
package org.apache.mina.filter.codec.demux;

import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public interface MessageEncoder
{
	void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;

	Set getMessageTypes();
}
