/*
 * Reader that opens a media name under a base path and exposes the result as a MediaList. init
 * takes the application instance, stream, read type and HTTP streamer session. open returns a
 * boolean success, unlike IMediaReader.open.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public boolean open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public MediaList getMediaList();
}
