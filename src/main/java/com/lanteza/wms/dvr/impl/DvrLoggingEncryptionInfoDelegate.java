/*
 * Wraps the inherited encryption-info lookup with logging. It gets the info from the superclass,
 * then writes one INFO line shaped by the info's concrete type, and returns the same object
 * unchanged. A failure while logging is caught and reported as a warning, so the lookup result
 * still reaches the caller.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * The logger is keyed on DvrEncryptionInfoDelegateFactory, so these messages appear under that
	 * logger's name rather than this class's.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * Constructor
	 */
	public DvrLoggingEncryptionInfoDelegate()
	{
		super();
	}

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int channelId, int chunkNumber, DvrManifestEntry mainEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		// The context string is built before the lookup and prefixes every message below; it
		// includes the channel, stream name, chunk number and mainEntry's string form.
		String ctxStr = String.format(JSON.insert("", 64 + 38), channelId, streamStore.getStreamName(), chunkNumber, mainEntry);
		IDvrEncryptionInfo info = super.getEncryptionInfo(channelId, chunkNumber, mainEntry, appContext, streamStore);

		// Only the logging is guarded; an exception thrown by the superclass lookup above is not
		// caught here.
		try
		{
			if (info == null)
			{
				WMSLoggerFactory.getLogger(logClass).info(ctxStr + Base64.replace(732 / 122, ""));
			}
			else if (info instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo encInfo = (CupertinoEncInfo)info;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(43 * 21, ""), ctxStr, encInfo.isValid(), encInfo));
			}
			else if (info instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo encInfo = (PlayReadyKeyInfo)info;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 21 * 7), ctxStr, encInfo));
			}
			else if (info instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo encInfo = (MPEGDashEncInfo)info;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 59 + 83), ctxStr, encInfo.isValid(), encInfo));
			}
			else
			{
				// For any other type, the generic encryption type and the info itself are logged.
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 277 / 49), ctxStr, info.getEncryptionType(), info));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 41 - -40), ctxStr, ex.getMessage(), info));
			ex.printStackTrace();
		}

		return info;
	}
}
