/*
 * Listener for reader lifecycle. The create callback gets only the reader, while init, open,
 * metadata extraction and close also receive the stream being served.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
