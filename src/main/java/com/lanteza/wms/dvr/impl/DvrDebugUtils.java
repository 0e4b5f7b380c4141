/*
 * Writes packet holders and chunk summaries to a logger at a chosen level, one line per holder.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	public static void logPacketHolder(WMSLogger logger, Level level, String label, DvrPacketHolder holder)
	{
		// A null holder still gets one line, so every label appears in the output.
		if (holder == null)
		{
			logger.log(level, label + " holder: null");
			return;
		}
		logger.log(level, label + " holder: " + holder);
		// A group holder also lists its sub-holders on their own lines with a zero-based position,
		// as in "label   [0] ...".
		if (holder.isGroup() && holder.getHolders() != null)
		{
			int i = 0;
			for (DvrPacketHolder subHolder : holder.getHolders())
			{
				logger.log(level, label + "   [" + i++ + "] " + subHolder);
			}
		}
	}

	/**
	 * Logs the three durations on one line, then the video, audio and data holders in that order,
	 * each labelled with its track kind.
	 */
	public static void logChunk(WMSLogger logger, Level level, String label, int videoDuration, DvrPacketHolder vPacketHolder, int audioDuration, DvrPacketHolder aPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder)
	{
		logger.log(level, label + " chunk: videoDuration=" + videoDuration + " audioDuration=" + audioDuration + " dataDuration=" + dataDuration);
		logPacketHolder(logger, level, label + " video", vPacketHolder);
		logPacketHolder(logger, level, label + " audio", aPacketHolder);
		logPacketHolder(logger, level, label + " data", dataPacketHolder);
	}
}
