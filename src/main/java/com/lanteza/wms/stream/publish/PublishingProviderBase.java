/*
 * Base that keeps the send-metadata flag for providers; the flag starts out true.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
