/*
 * Hooks called with an application instance when it starts and stops.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

public interface IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance);
	public void onAppStop(IApplicationInstance appInstance);
}
