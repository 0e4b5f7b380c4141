/*
 * Encryption info that reports its type and serialized size, and that can be serialized and
 * cloned.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();

	public Object clone() throws CloneNotSupportedException;
}
