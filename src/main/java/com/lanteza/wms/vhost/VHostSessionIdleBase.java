/*
 * Abstract base that keeps the VHostSessionHolder given to its constructor for subclasses to use.
 */
package com.lanteza.wms.vhost;

public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
