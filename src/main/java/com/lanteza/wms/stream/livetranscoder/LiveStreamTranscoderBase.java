/*
 * Shared state for transcoder implementations. init records the stream name, the transcoder name,
 * the application and the definition. It then builds this instance's own property set by copying
 * the application's transcoder properties first and the definition's properties second, so the
 * definition's values are applied last. The getters expose the stream name, the application and
 * the merged properties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem transcoderItem = null;
	/**
	 * One set per transcoder, filled only by init; a missing application set or a null definition
	 * just leaves those entries out.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.transcoderItem = transcoderItem;

		WMSProperties transcoderProperties = appInstance.getTranscoderProperties();
		if (transcoderProperties != null)
			properties.putAll(transcoderProperties);
		if (transcoderItem != null)
			properties.putAll(transcoderItem.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
