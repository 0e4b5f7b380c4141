/*
 * Listener for the DVR stream manager lifecycle, called with the manager on create, init and
 * destroy.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
