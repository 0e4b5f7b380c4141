/*
 * Callback pair for application creation and destruction events.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication app);
	public void onApplicationDestroy(IApplication app);
}
