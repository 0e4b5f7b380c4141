/*
 * Result of decoding a picture header: frame type, temporal reference, source format and picture
 * size.
 */
package com.lanteza.wms.media.h263;

public class H263Frame
{
	public int frameType = 2;
	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int width = 0;
	public int height = 0;
}
