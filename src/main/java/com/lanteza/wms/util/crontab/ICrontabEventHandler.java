/*
 * Callback that receives the CrontabEvent it is meant to handle.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent event);
}
