/*
 * Builds a transcoder from its definition by loading the definition's class by name and calling
 * its no-argument constructor. When the stream's application is an ApplicationInstance, it is told
 * of the creation before init runs and of the initialization after it, so create listeners see a
 * transcoder that is not yet initialized. Any failure is logged with the definition name and type,
 * and null is returned.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem, int transcoderType)
	{
		ILiveStreamTranscoder transcoder = null;
		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class<?> baseClass = Class.forName(transcoderItem.getBaseClass());
			transcoder = (ILiveStreamTranscoder)baseClass.newInstance();

			ApplicationInstance notifier = appInstance instanceof ApplicationInstance ? (ApplicationInstance)appInstance : null;
			if (notifier != null)
				notifier.notifyLiveStreamTranscoderCreate(transcoder, stream);
			transcoder.init(streamName, stream, transcoderItem.getName(), appInstance, transcoderItem);
			if (notifier != null)
				notifier.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Exception e)
		{
			// transcoderType is used only here, in the log text.
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + transcoderItem.getName() + "/" + transcoderType + "]: " + e.toString());
			transcoder = null;
		}
		return transcoder;
	}
}
