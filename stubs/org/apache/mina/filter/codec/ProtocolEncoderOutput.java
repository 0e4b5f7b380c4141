// Stands in for the network library's ProtocolEncoderOutput (org.apache.mina.filter.codec.ProtocolEncoderOutput).
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;

/**
 * Has no mergeAll or flush, unlike the library's interface.
 */
public interface ProtocolEncoderOutput
{
	void write(ByteBuffer encoded);
}
