/*
 * Lets a reader hand out a MediaReaderEncInfo to callers that test for this interface.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
}
