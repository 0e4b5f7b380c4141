// Stands in for the network library's ProtocolCodecFactory (org.apache.mina.filter.codec.ProtocolCodecFactory).
package org.apache.mina.filter.codec;

public interface ProtocolCodecFactory
{
	ProtocolEncoder getEncoder() throws Exception;

	ProtocolDecoder getDecoder() throws Exception;
}
