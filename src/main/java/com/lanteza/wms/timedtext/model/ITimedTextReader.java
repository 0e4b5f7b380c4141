/*
 * Reader for the timed text of one media item of a stream. It is initialised with the application,
 * stream, read type, base path and media name, reports whether its source exists and whether its
 * contents are valid, opens and closes the source, and returns the parsed text as a
 * representation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void setProperties(WMSProperties props);

	public boolean exists();

	public void open();

	public void close();

	public boolean isOpen();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();
}
