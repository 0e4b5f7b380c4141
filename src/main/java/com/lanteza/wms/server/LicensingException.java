/*
 * A checked exception that carries only a message, with serialVersionUID fixed at 1.
 */
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
