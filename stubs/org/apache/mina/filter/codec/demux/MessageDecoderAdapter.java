// Stands in for the network library's MessageDecoderAdapter (org.apache.mina.filter.codec.demux.MessageDecoderAdapter).
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public abstract class MessageDecoderAdapter implements MessageDecoder
{
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
	{
	}
}
