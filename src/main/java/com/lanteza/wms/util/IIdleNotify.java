/*
 * Client of the idle workers, called back through onIdle with a time in milliseconds.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long ms);
}
