/*
 * Bundles the media reader, application instance, stream, file location parts and caption request
 * that a timed-text provider uses to resolve and read captions for one media item. The constructor
 * fills every public field, and the getters return those fields unchanged with no checks or
 * copying.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public class TimedTextMediaReaderContext implements ITimedTextContext
{
	public IMediaReader mediaReader;	
	public IApplicationInstance appInstance;
	public IMediaStream stream;
	public String randomAccessReaderClass;
	public String basePath;
	public String mediaName;
	public String mediaExtension;
	public TimedTextRequest captionRequest;
	
	/**
	 * rarClass is stored in randomAccessReaderClass and mediaStream in stream, and the argument
	 * order differs from the field order, so check positions when calling.
	 */
	public TimedTextMediaReaderContext(IMediaReader mediaReader, String rarClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream mediaStream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = rarClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = mediaStream;
		this.captionRequest = captionRequest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IMediaStream getMediaStream()
	{
		return stream;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return captionRequest;
	}
}
