/*
 * Callback that receives each log event with its level, category, stream, event name, extra data,
 * count and message.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String event, String extraData, int logCount, String logMessage);
}
