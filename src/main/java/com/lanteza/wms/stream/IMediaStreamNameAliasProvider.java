/*
 * Resolves a play name or a stream name to an alias within one application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
