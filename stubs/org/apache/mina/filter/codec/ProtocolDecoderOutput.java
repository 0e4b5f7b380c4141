// Stands in for the network library's ProtocolDecoderOutput (org.apache.mina.filter.codec.ProtocolDecoderOutput).
package org.apache.mina.filter.codec;

/**
 * Has no flush, unlike the library's interface.
 */
public interface ProtocolDecoderOutput
{
	void write(Object message);
}
