// Stands in for the network library's RuntimeIOException (org.apache.mina.common.RuntimeIOException).
package org.apache.mina.common;

public class RuntimeIOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RuntimeIOException(Throwable cause)
	{
		super(cause);
	}
}
