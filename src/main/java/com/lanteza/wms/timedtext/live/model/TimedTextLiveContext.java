/*
 * Wraps the application instance as the timed-text context passed to a live provider's init. The
 * instance is reachable through getAppInstance and also through the public field.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance;
	
	public TimedTextLiveContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}	
}
