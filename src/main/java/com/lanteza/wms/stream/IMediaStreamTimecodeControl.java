/*
 * Lets a caller reset a stream's timecodes through one no-argument method.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
