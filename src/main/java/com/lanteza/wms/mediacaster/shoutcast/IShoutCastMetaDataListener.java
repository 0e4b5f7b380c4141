/*
 * Registry of metadata listeners; removing a listener returns a boolean result.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
