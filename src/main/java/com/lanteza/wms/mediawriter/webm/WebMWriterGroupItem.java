/*
 * Created by WebMWriterUtils.pushGroupStart and handed to popGroupStart, which rewrites the size
 * at sizeOffset.
 */
package com.lanteza.wms.mediawriter.webm;

/*
 * an open master element: where its 8 byte size field is in the output
 */
public class WebMWriterGroupItem
{
	public long id = 0;
	public int sizeOffset = 0;

	public WebMWriterGroupItem(long id, int sizeOffset)
	{
		this.id = id;
		this.sizeOffset = sizeOffset;
	}
}
