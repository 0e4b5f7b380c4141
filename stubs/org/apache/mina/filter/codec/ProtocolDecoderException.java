// Stands in for the network library's ProtocolDecoderException (org.apache.mina.filter.codec.ProtocolDecoderException).
package org.apache.mina.filter.codec;

/**
 * Has no hexdump or cause-taking constructors, unlike the library's class.
 */
public class ProtocolDecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProtocolDecoderException(String message)
	{
		super(message);
	}
}
