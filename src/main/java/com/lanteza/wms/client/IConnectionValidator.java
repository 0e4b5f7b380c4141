/*
 * Declares a boolean check of a connection against its counter, using a byte array key.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key);
}
