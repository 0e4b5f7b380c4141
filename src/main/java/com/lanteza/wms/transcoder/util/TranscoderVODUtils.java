/*
 * Builds a VOD transcoder session for an HTTP streaming session. It returns null when the
 * application has no transcoder context or template name, or when the transcoder is unavailable or
 * fails to construct. A new session is registered with the vhost's VOD context, whose watchdog
 * later shuts down idle sessions.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.VHost;

public class TranscoderVODUtils
{
	public static final int TRANSCODERTYPE_VOD = 2;

	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
		// A template name that is blank or only whitespace counts as no template.
		if (transcoderContext == null || transcoderContext.getTemplateName() == null || transcoderContext.getTemplateName().trim().length() == 0)
			return null;

		LiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			if (!LiveStreamTranscoder.isTranscoderAvailable(false))
				return null;
			liveStreamTranscoder = new LiveStreamTranscoder();
		}
		catch (Exception | LinkageError e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).warn("TranscoderVODUtils.createTranscoderVODSession[" + appInstance.getContextStr() + "]: " + e.getMessage());
			return null;
		}
		// Marks the transcoder as a VOD transcoder using this class's type constant.
		liveStreamTranscoder.setTranscoderType(TRANSCODERTYPE_VOD);

		TranscoderVODSession session = new TranscoderVODSession(appInstance, httpSession, liveStreamTranscoder);
		((VHost)appInstance.getVHost()).getTranscoderVODContext().addSession(session);
		return session;
	}
}
