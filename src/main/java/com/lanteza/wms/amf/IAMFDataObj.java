/*
 * Declares a name-keyed store of AMFData values, with a put overload that takes a plain String.
 */
package com.lanteza.wms.amf;

import java.util.List;

public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData data);

	public void put(String name, String value);

	public AMFData remove(String name);

	public boolean containsKey(String name);

	public List<String> getKeys();

	public int size();
}
