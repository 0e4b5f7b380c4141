/*
 * Answers media-list questions for a stream name and extension. It builds a disconnected stream,
 * hands it to the media-list reader registered for that extension, and opens the reader against
 * the application's storage path. parseMediaList extracts the resulting list, and
 * doesMediaListExist only checks whether the open succeeded. Both run the same init, setName,
 * reader init and open sequence.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{
	/**
	 * Returns null when no reader is registered for streamExt. Unlike doesMediaListExist, it has
	 * no catch, so exceptions from init or open propagate to the caller.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession session)
	{
		MediaList mediaLlist = null;
		
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();
		
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), streamExt);
		if(reader != null)
		{
			// The disconnected stream gets the application's stream map, empty properties and the
			// caller's session before it is named, so the reader sees a fully set up stream.
			IMediaStream mediaStream=new MediaStreamDisconnected();
			mediaStream.init(streams, 0, new WMSProperties());
			mediaStream.setHTTPStreamerSession(session);
			mediaStream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);

			String mediaPath=appInstance.getStreamStoragePath();
			reader.init(appInstance,mediaStream,streamExt,mediaPath,streamName,session);
			reader.open(mediaPath, streamName);
			// The list is taken before close, while the reader is still open.
			mediaLlist = reader.getMediaList();
			reader.close();
		}
		
		return mediaLlist;
	}
	
	/**
	 * Returns true only when a reader exists and reports itself open after open(). Any exception
	 * yields false, and the finally block closes the reader in every case, including after that
	 * early return.
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession session)
	{
		IVHost vhost;
		MediaStreamMap streams;
		IMediaListReader reader = null;
		boolean isOpen = false;
		
		try
		{
			vhost = appInstance.getVHost();
			streams = appInstance.getStreams();
			
			reader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), streamExt);
			if(reader != null)
			{
				IMediaStream mediaStream=new MediaStreamDisconnected();
				mediaStream.init(streams, 0, new WMSProperties());
				mediaStream.setHTTPStreamerSession(session);
				mediaStream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
	
				String mediaPath=appInstance.getStreamStoragePath();
				reader.init(appInstance,mediaStream,streamExt,mediaPath,streamName,session);
				reader.open(mediaPath, streamName);
				isOpen = reader.isOpen();
			}
			
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			if(reader != null)
				reader.close();
		}
		
		return isOpen;
	}
}
