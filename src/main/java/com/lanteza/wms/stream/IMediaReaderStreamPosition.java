/*
 * Opaque reader position; isValid reports whether it holds a usable position.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
