// Stands in for the network library's MessageDecoder (org.apache.mina.filter.codec.demux.MessageDecoder): tells whether
// the buffered bytes are its kind of message and decodes one. The buffer starts at position 0 with the bytes not yet decoded.
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public interface MessageDecoder
{
	MessageDecoderResult OK = MessageDecoderResult.OK;
	MessageDecoderResult NEED_DATA = MessageDecoderResult.NEED_DATA;
	MessageDecoderResult NOT_OK = MessageDecoderResult.NOT_OK;

	MessageDecoderResult decodable(IoSession session, ByteBuffer in);

	MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
