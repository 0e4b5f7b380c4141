/*
 * Callback whose executeIORequest does the work of one queued I/O request.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
