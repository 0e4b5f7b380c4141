/*
 * Callback fired for a single slot when a value is set on it or it is deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
